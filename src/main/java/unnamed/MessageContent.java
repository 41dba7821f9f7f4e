package unnamed;

/**
 * Metadata a message carries: its kind and raw bytes.
 */
public abstract class MessageContent {

	protected MetaDataType type;
	protected byte[] data;

	public MessageContent(MetaDataType type, byte[] data) {
		// The array is kept as given, not copied, so later changes by the caller show through.
		this.type = type;
		this.data = data;
	}

	/**
	 * Returns the bytes as a hex string, the form the message table stores and parse reads back.
	 */
	public String toBase64() {
		return HexUtils.toHexString(data, false);
	}

	/**
	 * Image metadata is stored in its own text form, so stored bytes read back as HTML metadata.
	 */
	public static MessageContent parse(byte[] data) {
		return new HtmlMetaData(data);
	}
}
