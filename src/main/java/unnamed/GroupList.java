/*
 * Parses a response whose data field is an array of group objects into a map of Group values keyed
 * by Group.getId(). For each element it walks every key and dispatches on its name. The id, name,
 * logo, member levels, properties and custom fields each go to their own Group method, and any
 * other key is only logged. The factories set the cache flag before parseResponse, which reads the
 * base envelope first and builds the map only on success.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupList extends ApiResponse {
    /**
     * Null until a successful parse; empty when data is missing or empty.
     */
    private HashMap<Integer, Group> groups;

    public static ApiResponse create(JSONObject json) {
        return createList(json);
    }

    public static ApiResponse createWithFlag(JSONObject json, boolean cached) {
        return createListWithFlag(json, cached);
    }

    /**
     * The cache flag defaults to true.
     */
    public static GroupList createList(JSONObject json) {
        return createListWithFlag(json, true);
    }

    public static GroupList createListWithFlag(JSONObject json, boolean cached) {
        GroupList obj = new GroupList();
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {

        super.parseBody(json, false);

        if (success && json != null) {
            groups = new HashMap<>();

            JSONArray jArray = json.optJSONArray("data");
            if (jArray != null && jArray.length() > 0) {
                int size = jArray.length();

                for (int i = 0; i < size; i++) {
                    JSONObject elem = jArray.optJSONObject(i);
                    if (elem != null) {
                        Group g = new Group();

                        // Each key is handled on its own, so the order of keys in the JSON does
                        // not change the result.
                        Iterator<String> iter = elem.keys();
                        while (iter.hasNext()) {
                            String tag = String.valueOf(iter.next());
                            if (tag.equals("groupId")) {
                                g.setGroupId(elem.optInt("groupId"));
                            } else if (tag.equals("name")) {
                                g.setGroupName(elem.optString("name"));
                            } else if (tag.equals("logo")) {
                                // The logo value is stored as the group description.
                                g.setDescription(elem.optString("logo"));
                            } else if (tag.equals("user")) {
                                // Each member object maps tbId to permissionLevel, and a tbId that
                                // appears twice keeps the last level:
                                // [{tbId:5,permissionLevel:1},{tbId:5,permissionLevel:3}] stores 5
                                // -> 3.
                                JSONArray arr = elem.optJSONArray(tag);
                                // An empty user array calls putAllMemberLevels not at all.
                                if (arr != null && arr.length() > 0) {
                                    int s = arr.length();
                                    HashMap<Integer, Integer> map = new HashMap<>();
                                    for (int j = 0; j < s; j++) {
                                        JSONObject obj = arr.optJSONObject(j);
                                        int tbId = obj.optInt("tbId");
                                        int permId = obj.optInt("permissionLevel");
                                        map.put(tbId, permId);
                                    }
                                    g.putAllMemberLevels(map);
                                }
                            } else if (tag.equals("properties")) {
                                JSONObject obj = elem.optJSONObject("properties");
                                if (obj != null) {
                                    // Every properties value is read as a string, so a number or
                                    // nested object is stored as its JSON text.
                                    Iterator<String> it = obj.keys();
                                    while (it.hasNext()) {
                                        String k = String.valueOf(it.next());
                                        String v = obj.optString(k);
                                        g.putProperty(k, v);
                                    }
                                }
                            } else if (tag.equals("customFields")) {
                                // customFields go to putExtra, while properties above go to
                                // putProperty.
                                JSONObject obj = elem.optJSONObject("customFields");
                                if (obj != null) {
                                    Iterator<String> it = obj.keys();
                                    while (it.hasNext()) {
                                        String k = String.valueOf(it.next());
                                        String v = obj.optString(k);
                                        g.putExtra(k, v);
                                    }
                                }
                            } else {
                                Log.i("JSONUpdate", "Group API response, unhandled tag = " + tag);
                            }
                        }
                        // Groups with equal getId() values replace each other, and the later
                        // element in the array wins.
                        groups.put(g.getId(), g);
                    }
                }
            }
        }
    }

    public HashMap<Integer, Group> getGroups() {
        return groups;
    }
}
