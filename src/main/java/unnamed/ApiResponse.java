/*
 * Holds the common result of a JSON API call: whether it succeeded, an error message and codes,
 * the HTTP status, a server timestamp and whether the data came from cache. The static factories
 * create an instance and run parseResponse. That method derives success from whether the body has
 * an "error" object. It takes the message from a local table keyed by the message code and falls
 * back to the server's text. Subclasses call parseBody first and read their own payload only when
 * success is true, so that order decides what they see.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class ApiResponse {

	/**
	 * Set by subclass factories such as parseGroupsWith; nothing in the parsing changes it.
	 */
	protected boolean fromCache;
	/**
	 * Stays 0 unless parseWithStatus sets it before parsing; of all values, only 204 changes the
	 * outcome.
	 */
	protected int statusCode;
	protected boolean success;
	protected String message;
	protected Integer errorCode;
	protected Integer msgCode;
	/**
	 * Parsed from the body's top-level "timestamp" string whether or not the call failed; stays 0
	 * when absent.
	 */
	protected long timestamp;

	public ApiResponse() {
		// These defaults matter to parsing. Message starts as "", so the fallback to the server
		// message can run. MsgCode starts as 0 rather than null, so the local lookup runs for
		// every error, and code 0, which has no table entry, yields null.
		this(false, "", 0, 0);
	}

	public ApiResponse(boolean success, String message, Integer errorCode,
			Integer msgCode) {
		this.success = success;
		this.message = message;
		this.errorCode = errorCode;
		this.msgCode = msgCode;
	}

	/**
	 * Parse a response.
	 */
	public static ApiResponse parse(JSONObject body) {
		return ApiResponse.parseFlagged(body, false);
	}

	/**
	 * Parse a response received with the given status code.
	 */
	public static ApiResponse parseWithStatus(JSONObject body, Integer status) {
		ApiResponse response = new ApiResponse();
		// The status is stored before parsing because parseResponse checks it for 204 at its
		// start; setting it afterwards would leave success unaffected.
		response.setStatusCode(status);
		response.parseBody(body, false);
		return response;
	}

	/**
	 * Parse a response.
	 */
	public static ApiResponse parseFlagged(JSONObject body, boolean onlyMsgCode) {
		ApiResponse response = new ApiResponse();
		response.parseResponse(body, onlyMsgCode, null);
		return response;
	}

	/**
	 * Parse a response, passing errorMsg on to the message lookup.
	 */
	public static ApiResponse parseWithMessage(JSONObject body, String errorMsg) {
		ApiResponse response = new ApiResponse();
		response.parseResponse(body, true, errorMsg);
		return response;
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public Integer getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(Integer msgCode) {
		this.msgCode = msgCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Parse a response body.
	 */
	public void parseBody(JSONObject body, boolean onlyMsgCode) {
		parseResponse(body, onlyMsgCode, null);
	}

	/**
	 * Parse the response.
	 */
	public void parseResponse(JSONObject body, boolean onlyMsgCode,
			String errorMsg) {

		// With a null body this is the only way to succeed: status 204 with a null body gives
		// success true, while status 200 with a null body keeps the default false.
		if ( getStatusCode( ) == 204) {
			setSuccess(true);
		}

		if (body != null) {

			// When a body exists, its "error" object decides success and overrides the 204 result:
			// {"error":{...}} means failure even under 204, and any body without that key means
			// success.
			JSONObject err = body.optJSONObject("error");

			if (err == null) {
				setSuccess(true);
			} else {
				setSuccess(false);
			}

			String name;

			if (err != null) {

				// always parse message code
				name = err.optString("msgCode");
				// A non-numeric msgCode makes Integer.parseInt throw NumberFormatException, which
				// propagates out of this method and out of the factory that called it.
				if (!TextUtils.isEmpty(name)) {
					setMsgCode(Integer.parseInt(name.trim()));
				}

				// use the local message for the message code, if any
				if (getMsgCode() != null) {
					// The local text takes precedence over the server's: for msgCode "200" the
					// message becomes the local wrong-credentials text even if the server also
					// sent a "message".
					String msg = getErrorMessage(getMsgCode(), errorMsg);
					if (!TextUtils.isEmpty(msg)) {
						setMessage(msg);
					}
				}

				// if the above doesn't work, check if an error message exist
				if (TextUtils.isEmpty(getMessage())) {
					name = err.optString("message");
					if (!TextUtils.isEmpty(name)) {
						setMessage(name.trim());
					}
				}

				// grab error code
				name = err.optString("code");
				if (!TextUtils.isEmpty(name)) {
					setErrorCode(Integer.parseInt(name.trim()));
				}
			}

			// grab the timestamp
			name = body.optString("timestamp");
			if (!TextUtils.isEmpty(name)) {
				// Long.valueOf accepts only a plain decimal, and unlike the codes above this
				// string is not trimmed, so surrounding spaces throw NumberFormatException.
				setTimestamp(Long.valueOf(name));
			}

		}
	}

	/**
	 * Maps a message code to a local error message, or null if there is none.
	 */
	private String getErrorMessage(int code, String customMsg) {
		// Looks the code up in a fixed table of user-facing texts, grouped in the 100s and 200s
		// with gaps such as 104, 212 and 214; any code not listed, including 0, returns null so
		// that the caller falls back to the server's message.
		String msg = null;
		switch (code) {
		case 100:
			msg = "You have logged in from another device. Please do re-login from this device.";
			break;
		case 101:
			msg = "Server busy (101). Please try again in a few minutes.";
			break;
		case 102:
			msg = "Server error (102). Please try again later.";
			break;
		case 103:
			msg = "Contact not found";
			break;
		case 105:
			msg = "User %1$@ not found";
			break;
		case 106:
			msg = "You cannot send friend request to yourself";
			break;
		case 107:
			msg = "Already in your contact list";
			break;
		case 108:
			msg = "Request already been sent before";
			break;
		case 109:
			msg = "Request not made";
			break;
		case 110:
			msg = "This group does not exist.";
			break;
		case 111:
			msg = "There is already too many member in this group.";
			break;
		case 112:
			msg = "There are too many users in this group";
			break;
		case 113:
			msg = "User has left this group.";
			break;
		case 114:
			msg = "User does not belongs to this group.";
			break;
		case 115:
			msg = "Sender has cancelled the message, or it was not successfully sent.";
			break;
		case 116:	//Your friend is not in your contact list
			msg = "Your friend is not in your contact list";
			break;
		case 117:
			msg = "You are currently not in this group.";
			break;
		case 118:
			msg = "We are unable to send you the activation code. Please try again later.";
			break;
		case 119:
			msg = "You have reached the maximum activation count. In order to activate your new phone, please email us (support@orbit.example) with your username.";
			break;
		case 120: 
			msg = "The activation code is not correct. Please check your SMS inbox for the activation code.";
			break;
		case 121:
			msg = "No verification is needed";
			break;
		case 122:
			msg = "User not found";
			break;
		case 200:	//Authentication Failed
			msg = "The username or password you've entered is not correct.";
			break;
		case 201:	//Incorrect Username Format
			msg = "Username should contain alphabets, numbers, or \"_\" only";
			break;
		case 202:	//Username already in use
			msg = "The username has been used by another Orbit user. Please try using another username.";
			break;
		case 203:	//Username character limit exceeded
			msg = "Your username is too long, please shorten it to 100 characters.";
			break;
		case 204:	//Incorrect Display Name Format
			msg = "Display name should contain alphabets, space, \"_\" or \"-\" only";
			break;
		case 205:	//Display Name Character Limit Exceeded
			msg = "Your display name is too long, please shorten it to 100 characters,";
			break;
		case 206:
			msg = "Last name should contain alphabets only, space, \"_\" or \"-\" only";
			break;
		case 207:
			msg = "Your last name is too long, please shorten it to 100 characters,";
			break;
		case 208:	//Incorrect Email Format
			msg = "Please enter a valid email address.";
			break;
		case 209:	//Email Character Limit Exceeded
			msg = "Email address is too long";
			break;
		case 210:	//Email address has been used before
			msg = "The email address has been used by another Orbit user. Please try using another email address.";
			break;
		case 211:
			msg = "Change of region is detected. To ensure the best Orbit performance, we are proceeding with your account's migration. It would take a few minutes, please try logging in again later.";
			break;
		case 213: //Account deactivated
			msg = "Your account has been deactivated. Please contact your system administrator.";
			break;
		case 216: //Wrong Group Password
			msg = "Group password not correct. Please contact your group administrator.";
			break;
		case 217: //Account Suspended
			msg = "Your account has been suspended. Please contact your system administrator.";
			break;
		case 218: //Operation not allowed
			msg = "You are not allowed to do so.";
			break;
		case 219:
			msg = "Your account do not have enough user license.";
			break;
		case 220:
			msg = "Id have already been used.";
			break;
		case 221:
			msg = "Id cannot be found.";
			break;
		case 230:
			msg = "Your account license is expired. Please contact your administrator to renew your license.";
			break;
		default:
			msg = null;
			break;
		}
		return msg;
	}

}
