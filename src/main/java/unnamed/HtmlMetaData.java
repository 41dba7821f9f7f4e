package unnamed;

/**
 * HTML tag metadata.
 */
public class HtmlMetaData extends MessageContent {

	private String html;
	
	/**
	 * Constructor.
	 * @param metaData
	 */
	public HtmlMetaData(byte[] metaData) {
		super(MetaDataType.MetaDataTypeHTML, metaData);
		// With null bytes the html field stays null while the base content keeps the null bytes.
		if (metaData != null) {
			this.html = ByteEncoder.bytesToString(metaData);
		}
	}
	
	/**
	 * Constructor.
	 * @param html
	 */
	public HtmlMetaData(String html) {
		super(MetaDataType.MetaDataTypeHTML, ByteEncoder.stringToBytes(html));
		this.html = html;
	}
	
	/**
	 * Returns html content.
	 * @return
	 */
	public String getHtml() {
		return html;
	}

}
