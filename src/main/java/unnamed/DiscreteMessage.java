/*
 * Wraps one chat message from a message list: identity fields plus the raw JSON header, from which
 * the getters read the type, text and attached-file details on demand. File getters look only at
 * the first element of the header's "file" array, so further attachments are ignored. Each file
 * getter returns null when the header, the array or that element is missing. A selection flag is
 * kept alongside for the caller.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscreteMessage {

	/* HEADER KEYS */
	public static final String KEY_TYPE = "type";
	
	/* CONTENT KEYS */
	public static final String KEY_PUSH_CONTENT = "pushContent";
	/**
	 * The getters read these keys through string literals with the same values, so changing a key
	 * means changing both places.
	 */
	public static final String KEY_CONTENT = "content";
	
	/* FILE KEYS */
	public static final String KEY_FILE = "file";
	public static final String KEY_FILE_SIZE = "fileSize";
	public static final String KEY_NAME = "name";
	public static final String KEY_CONTENT_TYPE = "contentType";
	public static final String KEY_FILE_URL = "fileUrl";
	public static final String KEY_PREVIEW_URL = "previewUrl";
	public static final String KEY_PREVIEW_DIMENSION = "previewDimension";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_WIDTH = "width";
	
	
    /* TYPE CODES */
	public static final int TYPE_TEXT = 1;
	/**
	 * Compared against getType(), which yields -1 when there is no header and 0 when the header
	 * lacks "type"; neither matches these codes.
	 */
	public static final int TYPE_FILE = 3;
	
	/* ATTRIBUTES (FROM API RESPONSE) */
	public JSONObject header;
	/**
	 * These fields are assigned directly by MessageListResponse from each entry of its data array;
	 * header stays null when an entry has no "jsonHeader".
	 */
	public int senderId;
	public String id;
	public long datetime;
	
	private boolean selected;

	/* GETTERS */
	public int getType() {
		return header != null ? header.optInt("type") : -1;
	}
	
	public String getPushContent() {
		// optString returns "" for a missing key, so null here means there is no header at all,
		// while "" means only that the key is absent.
		return header != null ? header.optString("pushContent") : null;
	}
	
	public String getContent() {
		return header != null ? header.optString("content") : null;
	}
	
	public String getFileUrl() {
		String url = null;
		
		if(header != null) {
			JSONArray fileArray = header.optJSONArray("file");
			if(fileArray != null && fileArray.length() > 0) {
				JSONObject fileObject = fileArray.optJSONObject(0);
				if(fileObject != null)
					url = fileObject.optString("fileUrl");
			}
		}
		
		return url;
	}

	public String getFileName() {
		String filename = null;
		
		if(header != null) {
			JSONArray fileArray = header.optJSONArray("file");
			if(fileArray != null && fileArray.length() > 0) {
				JSONObject fileObject = fileArray.optJSONObject(0);
				if(fileObject != null)
					filename = fileObject.optString("name");
			}
		}

		return filename;
	}
	
	public String getContentType() {
		String type = null;
		
		if(header != null) {
			JSONArray fileArray = header.optJSONArray("file");
			if(fileArray != null && fileArray.length() > 0) {
				JSONObject fileObject = fileArray.optJSONObject(0);
				if(fileObject != null)
					type = fileObject.optString("contentType");
			}
		}
		
		return type;
	}

	/**
	 * Reads the same "fileUrl" key as getFileUrl, so both methods return the same value.
	 */
	public String getFileLink() {
		String fullLink = null;
		
		if(header != null) {
			JSONArray fileArray = header.optJSONArray("file");
			if(fileArray != null && fileArray.length() > 0) {
				JSONObject fileObject = fileArray.optJSONObject(0);
				if(fileObject != null)
					fullLink = fileObject.optString("fileUrl");
			}
		}
	
		return fullLink;
	}

	public String getPreviewUrl() {
		String previewLink = null;
		
		if(header != null) {
			JSONArray fileArray = header.optJSONArray("file");
			if(fileArray != null && fileArray.length() > 0) {
				JSONObject fileObject = fileArray.optJSONObject(0);
				if(fileObject != null)
					previewLink = fileObject.optString("previewUrl");
			}
		}
		
		return previewLink;
	}

	public int[] getPreviewDimensions() {
		// Index 0 holds the width and index 1 the height; {"width":320,"height":240} gives [320,
		// 240]. Both stay 0 when the header, the file entry or "previewDimension" is missing.
		int[] dimensions = new int[2];
		
		if(header != null) {
			JSONArray fileArray = header.optJSONArray("file");
			if(fileArray != null && fileArray.length() > 0) {
				JSONObject fileObject = fileArray.optJSONObject(0);
				if(fileObject != null) {
					JSONObject previewDimension = fileObject.optJSONObject("previewDimension");
					if(previewDimension != null) {
						dimensions[0] = previewDimension.optInt("width");
						dimensions[1] = previewDimension.optInt("height");
					}
				}
			}
		}
		
		return dimensions;
	}
	
	public synchronized void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
}
