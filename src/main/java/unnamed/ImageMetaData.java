package unnamed;

/**
 * Image tag metadata.
 */
public class ImageMetaData extends MessageContent{
	
	private String type;
	private String name;
	private int size;
	
	/**
	 * Constructor.
	 * @param metaData
	 */
	public ImageMetaData(byte[] metaData) {
		super(MetaDataType.MetaDataTypeImage, metaData);
		if (metaData != null) {
			String metaString = ByteEncoder.bytesToString(metaData);
			parseMetaString(metaString);
		}
	}
	
	/**
	 * Constructor.
	 * @param metaString semicolon-separated type, name and size
	 */
	public ImageMetaData(String metaString) {
		super(MetaDataType.MetaDataTypeImage, ByteEncoder.stringToBytes(metaString));
		parseMetaString(metaString);
	}
	
	/**
	 * Internal helper for parsing metadata.
	 * @param metaString
	 */
	private void parseMetaString(String metaString){
		// Format is "type;name;size". For example, "png;photo.png;2048" gives type png, name
		// photo.png and size 2048. split drops trailing empty fields, so missing fields keep their
		// defaults of null, null and 0.
		String[] parts = metaString.split(";");
		if(parts.length > 0){
		    this.type = parts[0];
		}
		if(parts.length > 1){
		    this.name = parts[1];
		}
		if(parts.length > 2){
			try{
		      this.size = Integer.parseInt(parts[2]);
			}catch(NumberFormatException e){
				
			}
		}
	}
	
	/**
	 * Returns the metadata as a semicolon-separated string of type, name and size.
	 */
	@Override
	public String toBase64() {
		// Rebuilds the "type;name;size" form. A field that was never set appears as the text
		// "null".
		StringBuilder builder = new StringBuilder();
		builder.append(type);
		builder.append(";");
		builder.append(name);
		builder.append(";");
		builder.append(size);
		return builder.toString();
	}
	
	/**
	 * Returns type information for an image.
	 * @return
	 */
	public String getType() {
		return type;
	}
	
	public String getName(){
		return name;
	}
	
	public int getSize(){
		return size;
	}

}
