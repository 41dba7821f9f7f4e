/*
 * Parses a response whose data field is an array of user objects into a map of Contact values
 * keyed by getItemId(). For each element it walks every key. Known keys go to Contact setters,
 * custom fields go to putProperty, a fixed set of profile properties goes to putExtra, and any
 * other key is logged. The factories set the cache flag and call parseResponse, which builds the
 * map only when the base envelope reports success.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList extends ApiResponse {
    private HashMap<Integer, Contact> users;

    public static ApiResponse create(JSONObject json) {
        return createList(json);
    }

    public static ApiResponse createWithFlag(JSONObject json, boolean cached) {
        return createListWithFlag(json, cached);
    }

    /**
     * The cache flag defaults to true.
     */
    public static UserList createList(JSONObject json) {
        return createListWithFlag(json, true);
    }

    public static UserList createListWithFlag(JSONObject json, boolean cached) {
        UserList obj = new UserList();
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {

        super.parseBody(json, false);

        if (success && json != null) {
            users = new HashMap<>();

            JSONArray jArray = json.optJSONArray("data");
            if (jArray != null && jArray.length() > 0) {
                int size = jArray.length();

                for (int i = 0; i < size; i++) {

                    JSONObject elem = jArray.optJSONObject(i);
                    if (elem != null) {
                        Contact c = new Contact();

                        Iterator<String> iter = elem.keys();
                        while (iter.hasNext()) {
                            String tag = String.valueOf(iter.next());
                            JSONObject temp;

                            if (tag.equals("tbId")) {
                                c.setId(elem.optInt("tbId"));
                            } else if (tag.equals("username")) {
                                // username is stored as the alias, and displayName as the name.
                                c.setAlias(elem.optString("username"));
                            } else if (tag.equals("displayName")) {
                                c.setName(elem.optString("displayName"));
                            } else if (tag.equals("profilePic")) {
                                // The profilePic value goes into the number field.
                                c.setNumber(elem.optString("profilePic"));
                            } else if (tag.equals("customFields")) {
                                temp = elem.optJSONObject("customFields");
                                if (temp != null) {
                                    // Every custom field is copied as a string property.
                                    Iterator<String> it = temp.keys();
                                    while (it.hasNext()) {
                                        String k = String.valueOf(it.next());
                                        String v = temp.optString(k);
                                        c.putProperty(k, v);
                                    }
                                }
                            } else if (tag.equals("properties")) {
                                temp = elem.optJSONObject("properties");
                                if (temp != null) {
                                    // The three reads run in order, and getString throws on a
                                    // missing key. So a missing gender stores none of them, a
                                    // missing title keeps only gender, and a missing phone keeps
                                    // gender and title.
                                    try {
                                        c.putExtra("gender", temp.getString("gender"));
                                        c.putExtra("title", temp.getString("title"));
                                        c.putExtra("phone", temp.getString("phone"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Log.i("ChatClient", "User API response, unhandled tag = " + tag);
                            }
                        }
                        // Users with equal getItemId() values overwrite each other, and the later
                        // array element wins.
                        users.put(c.getItemId(), c);
                    }
                }
            }
        }
    }

    public HashMap<Integer, Contact> getUsers() {
        return users;
    }
}
