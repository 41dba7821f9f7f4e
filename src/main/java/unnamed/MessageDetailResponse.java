/*
 * Parses the reply for a single message, reading its numeric id and its full and thumbnail URLs
 * from "data" only after the base parse reports success.
 */
package unnamed;

import android.text.TextUtils;

import java.math.BigInteger;

import org.json.JSONObject;

public class MessageDetailResponse extends ApiResponse {

	private BigInteger messageId;
	private String fullUrl;
	private String thumbnailUrl;

	public static ApiResponse parseMessage(JSONObject body) {
		ApiResponse response = parseMessageDetail(body);
		return response;
	}

	public static MessageDetailResponse parseMessageDetail(JSONObject body) {
		MessageDetailResponse resp = new MessageDetailResponse();
		resp.parseBody(body);
		return resp;
	}

	public void parseBody(JSONObject body) {
		super.parseBody(body, false);

		if (success) {
			if (body != null) {
				JSONObject dataObject = body
						.optJSONObject("data");
				if (dataObject != null) {
					// parse data
					String temp = dataObject.optString("messageId");
					if (!TextUtils.isEmpty(temp)) {
						// The id goes through Long.parseLong, so it must fit a signed 64-bit
						// value; larger or non-numeric text throws NumberFormatException.
						setMessageId(BigInteger.valueOf(Long.parseLong(temp
								.trim())));
					}
					temp = dataObject.optString("full");
					// optString gives "" for a missing key, so an absent URL is stored as ""
					// rather than left null.
					if (temp != null) {
						setFullUrl(temp.trim());
					}
					temp = dataObject.optString("thumbnail");
					if (temp != null) {
						setThumbnailUrl(temp.trim());
					}
				}
			}
		}
	}

	public BigInteger getMessageId() {
		return messageId;
	}

	public void setMessageId(BigInteger messageId) {
		this.messageId = messageId;
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
