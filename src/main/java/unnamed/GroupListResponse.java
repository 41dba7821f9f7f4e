/*
 * Parses a list of groups into a map of Group objects keyed by each group's item id. The base
 * parse runs first. The map is created only when that parse succeeds and the body is present, so
 * getGroups returns null on failure and an empty map when "data" is missing or empty. Each group
 * object is read key by key, with known keys copied into the Group and unknown ones logged.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListResponse extends ApiResponse {

	private HashMap<Integer, Group> groups;

	public static ApiResponse parseGroupList(JSONObject body) {
		ApiResponse response = parseGroups(body);
		return response;
	}

	public static ApiResponse parseGroupListOrNull(JSONObject body,
			boolean isFromCache) {
		ApiResponse response = parseGroupsWith(body, isFromCache);
		return response;
	}

	/**
	 * Marks the result as coming from cache; parseGroupsWith takes that flag from the caller
	 * instead.
	 */
	public static GroupListResponse parseGroups(JSONObject body) {
		GroupListResponse resp = parseGroupsWith(body, true);
		return resp;
	}

	public static GroupListResponse parseGroupsWith(JSONObject body,
			boolean isFromCache) {
		GroupListResponse resp = new GroupListResponse();
		resp.setFromCache(isFromCache);
		resp.parseBody(body);
		return resp;
	}

	public void parseBody(JSONObject body) {
		super.parseBody(body, false);

		if (success) {
			if (body != null) {
				groups = new HashMap<Integer, Group>();
				JSONArray groupArray = body
						.optJSONArray("data");
				if (groupArray != null && groupArray.length() > 0) {
					JSONObject groupObject;
					Group group;

					String key;
					Iterator<String> iterator;
					
					// groups
					for (int i = 0; i < groupArray.length(); i++) {
						groupObject = groupArray.optJSONObject(i);

						if (groupObject != null) {
							group = new Group();

							// parse group attributes
							iterator = groupObject.keys();
							// Dispatching on the keys actually present means a missing attribute
							// keeps the Group's own default instead of being overwritten with zero
							// or "".
							while (iterator.hasNext()) {
								key = String.valueOf(iterator.next());

								if (key.equals("groupId")) {
									group.setGroupId(groupObject
											.optInt("groupId"));

								} else if (key.equals("name")) {
									group.setGroupName(groupObject
											.optString("name"));

								} else if (key.equals("logo")) {
									// The "logo" value is stored with setDescription.
									group.setDescription(groupObject
											.optString("logo"));

								} else if (key.equals("user")) {
									// parse group user array
									JSONArray userArray = groupObject
											.optJSONArray("user");
									if (userArray != null
											&& userArray.length() > 0) {

										// Each user entry maps its "tbId" to its
										// "permissionLevel", and a repeated tbId keeps the last
										// level:
										// [{"tbId":7,"permissionLevel":1},{"tbId":7,"permissionLevel":3}]
										// gives 7 with 3. Missing numbers read as 0.
										HashMap<Integer, Integer> userInfo = new HashMap<Integer, Integer>();
										JSONObject userObject;
										int userId;
										int permissionLevel;

										for (int j = 0; j < userArray.length(); j++) {

											userObject = userArray
													.optJSONObject(j);

											userId = userObject
													.optInt("tbId");
											permissionLevel = userObject
													.optInt("permissionLevel");

											userInfo.put(userId,
													permissionLevel);
										}

										group.putAllMemberLevels(userInfo);
									}

								} else if (key
										.equals("properties")) {

									// parse group properties
									JSONObject groupPropertiesObject = groupObject
											.optJSONObject("properties");

									if (groupPropertiesObject != null) {
										String k;
										Iterator<String> propertyKeys = groupPropertiesObject
												.keys();
										while (propertyKeys.hasNext()) {
											k = String
													.valueOf(propertyKeys.next());
											
											group.putProperty(
													k,
													groupPropertiesObject
															.optString(k));
										}
									}
									
								} else if (key
										.equals("customFields")) {

									JSONObject fieldJSONObject = groupObject.optJSONObject("customFields");
									if(fieldJSONObject != null) {
										String k;
										Iterator<String> fieldKeys = fieldJSONObject.keys();
										while(fieldKeys.hasNext()) {
											k = String.valueOf(fieldKeys.next());
											// Custom field values are copied as strings through
											// optString, whatever their JSON type.
											group.putExtra(k, fieldJSONObject.optString(k));
										}
									}

								} else {
									// Unknown attributes are logged at info level and otherwise
									// ignored, so a new server attribute does not fail the parse.
									Log.i("JSONUpdate", "Group API response, unhandled tag = " + key);
								}
							}

							// The key comes from getItemId after all attributes are applied, so
							// two groups with the same item id leave only the later one in the
							// map.
							groups.put(group.getItemId(), group);
						}
					}
				}
			}
		}
	}

	public HashMap<Integer, Group> getGroups() {
		return groups;
	}
}
