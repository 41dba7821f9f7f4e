/*
 * Parses a group-information reply into four parts. The first is an AppConfig built from the
 * group's logo, name, user fields and configuration map. The other three are permission sets for
 * the network, group and user scopes. Each set maps level numbers to names, maps each user id to
 * its list of levels and adds field definitions as members. Nothing is built unless the base parse
 * succeeds and the body has a "data" object; otherwise all four getters return null. Once the user
 * and group sets are stored, fixed profile and group fields are added to them as pending members.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInfoResponse extends ApiResponse {

	private UserPermissions networkPermissions;
	private AdminPermissions userPermissions;
	private GroupPermissions groupPermissions;
	private AppConfig groupInfo;

	/**
	 * Returns the same object as fromJson, typed as the base class for callers that only check the
	 * common result.
	 */
	public static ApiResponse parseGroupInfo(JSONObject body) {
		ApiResponse response = fromJson(body);
		return response;
	}

	public static GroupInfoResponse fromJson(JSONObject body) {
		GroupInfoResponse response = new GroupInfoResponse();
		response.parseBody(body);
		return response;
	}

	/**
	 * Overloads rather than overrides the two-argument base method; it runs the base parse first
	 * because the success flag it checks is set there.
	 */
	public void parseBody(JSONObject body) {
		super.parseBody(body, false);

		if (success) {
			if (body != null) {
				JSONObject dataObject = body
						.optJSONObject("data");
				if (dataObject != null) {
					// parse group info
					AppConfig groupConfig = new AppConfig();
					// optString yields "" for a missing key, never null, so these checks always
					// pass and an absent "logo" or "name" is stored as "".
					String logo = dataObject.optString("logo");
					if (logo != null) {
						groupConfig.setSessionId(logo);
					}

					String name = dataObject.optString("name");
					if (name != null) {
						groupConfig.setAccountId(name);
					}

					JSONArray fields = dataObject
							.optJSONArray("fields");
					if (fields != null && fields.length() > 0) {
						JSONObject field;

						String key;
						String displayName;
						String userValue;
						String userInputType;
						for (int i = 0; i < fields.length(); i++) {
							// Non-object entries in "fields" are skipped; each object becomes a
							// ContactInfo built from its id, name, value and type and registered
							// under that id.
							field = fields.optJSONObject(i);

							if (field != null) {
								// Parse field.
								key = field.optString("id");
								displayName = field
										.optString("name");
								userValue = field
										.optString("value");
								userInputType = field.optString("type");

								// Append user field.
								groupConfig
										.putUser(
												key,
												new ContactInfo(key,
														displayName, userValue,
														userInputType));
							}
						}
					}
					
					JSONObject configuration = dataObject.optJSONObject("configuration");
					if (configuration != null) {
						// Every configuration entry is copied as a string, so numbers and booleans
						// arrive as text; for example {"maxUsers":50} is stored as "maxUsers" with
						// "50".
						Iterator<String> iter = configuration.keys();
						String key;
						while(iter.hasNext()) {
							key = String.valueOf(iter.next());							
							groupConfig.putSetting(key, configuration.optString(key));
						}
					}

					setGroupInfo(groupConfig);

					// parse network user permission levels
					UserPermissions networkPermissions = new UserPermissions();
					JSONObject networkLevelsJson = dataObject
							.optJSONObject("networkPermissionLevels");
					if (networkLevelsJson != null) {
						// parse the object
						String key;
						Iterator<String> iterator = networkLevelsJson.keys();
						while (iterator.hasNext()) {
							key = String.valueOf(iterator.next());
							// Level keys must be decimal strings: {"1":"Member","2":"Admin"}
							// yields levels 1 and 2 with those names, while a key such as "x"
							// makes Integer.valueOf throw NumberFormatException and aborts the
							// parse.
							networkPermissions.putLevelName(Integer
									.valueOf(key), networkLevelsJson
									.optString(key));
						}
					}

					// add all network level users to each permission
					JSONObject networkUsersJson = dataObject
							.optJSONObject("networkPermissions");
					if (networkUsersJson != null) {
						Iterator<String> iterator = networkUsersJson.keys();
						String userId;
						ArrayList<Integer> levels;
						while (iterator.hasNext()) {
							userId = String.valueOf(iterator.next());
							levels = new ArrayList<Integer>();
							JSONArray levelsArray = networkUsersJson
									.optJSONArray(userId);
							// A user whose value is missing, empty or not an array still gets an
							// entry with an empty list. optInt reads a non-numeric element as 0,
							// so {"42":[1,"a"]} stores "42" with [1, 0].
							if (levelsArray != null && levelsArray.length() > 0) {
								for (int i = 0; i < levelsArray.length(); i++) {
									levels
											.add(Integer.valueOf(levelsArray
													.optInt(i)));
								}
							}
							networkPermissions.putLevels(userId, levels);
						}
					}
					
					JSONArray networkFieldsJSONArray = dataObject.optJSONArray("networkFields");
					if(networkFieldsJSONArray != null && networkFieldsJSONArray.length() > 0) {
						JSONObject field;
						String id;
						String fieldName;
						String fieldType;
						for(int i=0; i<networkFieldsJSONArray.length(); i++) {
							field = networkFieldsJSONArray.optJSONObject(i);
							if(field != null) {
								id 		 = field.optString("id");
								fieldName   = field.optString("name");
								fieldType = field.optString("type");
								
								//create a new config & add to permissions
								networkPermissions.putMember(id, new ContactInfo(id, fieldName, fieldType));
							}
						}
					}

					setNetworkPermissions(networkPermissions);

					// group permission levels
					GroupPermissions groupPermissions = new GroupPermissions();
					JSONObject groupLevelsJson = dataObject
							.optJSONObject("groupPermissionLevels");
					if (groupLevelsJson != null) {
						// parse the object
						String key;
						Iterator<String> iterator = groupLevelsJson.keys();
						while (iterator.hasNext()) {
							key = String.valueOf(iterator.next());
							groupPermissions.putLevelName(Integer.valueOf(key),
									groupLevelsJson.optString(key));
						}
					}

					// add all group level users to each permission
					JSONObject groupUsersJson = dataObject
							.optJSONObject("groupPermissions");
					if (groupUsersJson != null) {
						Iterator<String> iterator = groupUsersJson.keys();
						String userId;
						ArrayList<Integer> levels;
						while (iterator.hasNext()) {
							userId = String.valueOf(iterator.next());
							levels = new ArrayList<Integer>();
							JSONArray levelsArray = groupUsersJson
									.optJSONArray(userId);
							if (levelsArray != null && levelsArray.length() > 0) {
								for (int i = 0; i < levelsArray.length(); i++) {
									levels
											.add(levelsArray.optInt((i)));
								}
							}

							groupPermissions.putLevels(userId, levels);
						}
					}
					
					JSONArray groupFieldsJSONArray = dataObject.optJSONArray("groupFields");
					if(groupFieldsJSONArray != null && groupFieldsJSONArray.length() > 0) {
						JSONObject field;
						String id;
						String fieldName;
						String fieldType;
						for(int i=0; i<groupFieldsJSONArray.length(); i++) {
							field = groupFieldsJSONArray.optJSONObject(i);
							if(field != null) {
								id 		 = field.optString("id");
								fieldName   = field.optString("name");
								fieldType = field.optString("type");
								
								//create a new config & add to permissions
								groupPermissions.putMember(id, new ContactInfo(id, fieldName, fieldType));
							}
						}
					}

					setGroupPermissions(groupPermissions);

					// user permission levels
					AdminPermissions userPermissions = new AdminPermissions();
					JSONObject userLevelsJson = dataObject
							.optJSONObject("userPermissionLevels");
					if (userLevelsJson != null) {
						// parse the object
						String key;
						Iterator<String> iterator = userLevelsJson.keys();
						while (iterator.hasNext()) {
							key = String.valueOf(iterator.next());
							userPermissions.putLevelName(Integer.valueOf(key),
									userLevelsJson.optString(key));
						}
					}

					// add all user level users to each permission
					JSONObject userUsersJSONObject = dataObject
							.optJSONObject("userPermissions");
					if (userUsersJSONObject != null) {
						Iterator<String> iterator = userUsersJSONObject.keys();
						String scopeUserId;
						ArrayList<Integer> levels;
						while (iterator.hasNext()) {
							scopeUserId = String.valueOf(iterator.next());
							levels = new ArrayList<Integer>();
							JSONArray levelsArray = userUsersJSONObject
									.optJSONArray(scopeUserId);
							if (levelsArray != null && levelsArray.length() > 0) {
								for (int i = 0; i < levelsArray.length(); i++) {
									levels.add(levelsArray.optInt((i)));
								}
							}
							userPermissions.putLevels(scopeUserId, levels);
						}
					}

					JSONArray userFieldsJSONArray = dataObject.optJSONArray("userFields");
					if(userFieldsJSONArray != null && userFieldsJSONArray.length() > 0) {
						JSONObject field;
						String id;
						String fieldName;
						String fieldType;
						for(int i=0; i<userFieldsJSONArray.length(); i++) {
							field = userFieldsJSONArray.optJSONObject(i);
							if(field != null) {
								id 		 = field.optString("id");
								fieldName   = field.optString("name");
								fieldType = field.optString("type");
								
								//create a new config & add to permissions
								userPermissions.putMember(id, new ContactInfo(id, fieldName, fieldType));
							}
						}
					}

					setUserPermissions(userPermissions);					
					// These calls must come after setUserPermissions and setGroupPermissions,
					// because the methods write into those fields; the fixed entries are added as
					// pending members beside the server-supplied ones.
					addProfileFields();
					addGroupFields();
				}
			}
		}
	}
	
	/**
	 * Adds fixed text fields for gender, title and phone to the user permissions. It dereferences
	 * userPermissions, so calling it on a response whose parse failed or had no "data" throws
	 * NullPointerException.
	 */
	public void addProfileFields() {
		String key;
		String display;
		String type;
		
		key  		= "gender";
		display		= "Gender";
		type		= "FIELD_TEXT";
		ContactInfo ci = new ContactInfo(key, display, type);
		userPermissions.putPendingMember(key, ci);
		
		key			= "title";
		display		= "Title";
		type		= "FIELD_TEXT";
		ci = new ContactInfo(key, display, type);
		userPermissions.putPendingMember(key, ci);
		
		key			= "phone";
		display		= "Phone Number";
		type		= "FIELD_TEXT";
		ci = new ContactInfo(key, display, type);
		userPermissions.putPendingMember(key, ci);
	}
	
	/**
	 * Adds fixed text fields for the group creator, open membership and password protection to the
	 * group permissions, with the same null precondition on groupPermissions.
	 */
	public void addGroupFields() {
		String key;
		String display;
		String type;
		
		key  		= "groupCreatorID";
		display		= "Group Admin";
		type		= "FIELD_TEXT";
		ContactInfo ci = new ContactInfo(key, display, type);
		groupPermissions.putPendingMember(key, ci);
		
		key  		= "freeToJoin";
		display		= "Open Group";
		type		= "FIELD_TEXT";
		ci = new ContactInfo(key, display, type);
		groupPermissions.putPendingMember(key, ci);
		
		key  		= "groupPasswordEnabled";
		display		= "Password Protected";
		type		= "FIELD_TEXT";
		ci = new ContactInfo(key, display, type);
		groupPermissions.putPendingMember(key, ci);
	}

	public AppConfig getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(AppConfig groupInfo) {
		this.groupInfo = groupInfo;
	}

	public UserPermissions getNetworkPermissions() {
		return networkPermissions;
	}

	public void setNetworkPermissions(UserPermissions networkPermissions) {
		this.networkPermissions = networkPermissions;
	}

	public GroupPermissions getGroupPermissions() {
		return groupPermissions;
	}

	public void setGroupPermissions(GroupPermissions groupPermissions) {
		this.groupPermissions = groupPermissions;
	}

	public AdminPermissions getUserPermissions() {
		return userPermissions;
	}

	public void setUserPermissions(AdminPermissions userPermissions) {
		this.userPermissions = userPermissions;
	}

}
