/*
 * Parses a list of messages into DiscreteMessage objects, keeping the order of the "data" array.
 * The base parse runs first, and the list is created only on success with a present body.
 * getMessages therefore returns null on failure and an empty list when "data" is missing or empty.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListResponse extends ApiResponse {
	
	private ArrayList<DiscreteMessage> messages;

	public static ApiResponse parseList(JSONObject body) {
		ApiResponse response = parseMessages(body);
		return response;
	}

	public static ApiResponse parseListOrNull(JSONObject body, boolean isFromCache) {
		ApiResponse response = parseMessageList(body, isFromCache);
		return response;
	}

	/**
	 * Marks the result as coming from cache; parseMessageList takes that flag from the caller.
	 */
	public static MessageListResponse parseMessages(JSONObject body) {
		MessageListResponse resp = parseMessageList(body, true);
		return resp;
	}
	
	public static MessageListResponse parseMessageList(JSONObject body, boolean isFromCache) {
		MessageListResponse resp = new MessageListResponse();
		resp.setFromCache(isFromCache);
		resp.parseBody(body);
		return resp;
	}
	
	public void parseBody(JSONObject body) {
		super.parseBody(body, false);
		
		if (success) {
			if (body != null) {
				messages = new ArrayList<DiscreteMessage>();
				JSONArray messageArray = body
						.optJSONArray("data");
				if (messageArray != null && messageArray.length() > 0) {
					JSONObject messageObject;
					DiscreteMessage message;					
					
					int senderId;
					JSONObject messageHeader;
					String messageId;
					long datetime;
					
					//messages
					for (int i = 0; i < messageArray.length(); i++) {
						messageObject = messageArray.optJSONObject(i);
						
						// Entries that are not JSON objects are skipped rather than added as empty
						// messages.
						if (messageObject != null) {
							message = new DiscreteMessage();

							senderId = messageObject.optInt("senderId");
							// The header is kept as the raw JSON object for DiscreteMessage's
							// getters to read later. A missing "jsonHeader" leaves it null, so
							// those getters return their defaults, and a missing senderId or
							// datetime reads as 0.
							messageHeader = messageObject.optJSONObject("jsonHeader");
							messageId = messageObject.optString("id");
							datetime = messageObject.optLong("datetime");
							
							message.senderId = senderId;
							message.header = messageHeader;
							message.id = messageId;
							message.datetime = datetime;
							
							messages.add(message);
						}
					}
				}
			}
		}
	}

	public ArrayList<DiscreteMessage> getMessages() {
		return messages;
	}
}
