/*
 * Parses a response whose data object holds message lists keyed by group id and by user id into
 * one map from a display key to lists of DiscreteMessage. The factories build an instance, set its
 * cache flag and call parseResponse, which reads the base envelope and builds the map only when
 * the inherited success flag is set. Group ids pass through Group.keyFor and user ids through
 * Contact.defaultDisplayName, and both write into the same map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHistory extends ApiResponse {
    /**
     * Null until a successful parse; afterwards it has one entry per id that parsed as an integer.
     */
    private HashMap<String, ArrayList<DiscreteMessage>> messagesByTarget;

    public static ApiResponse create(JSONObject json) {
        return createList(json);
    }

    public static ApiResponse createWithFlag(JSONObject json, boolean cached) {
        return createListWithFlag(json, cached);
    }

    /**
     * The cache flag defaults to true.
     */
    public static ChatHistory createList(JSONObject json) {
        return createListWithFlag(json, true);
    }

    public static ChatHistory createListWithFlag(JSONObject json, boolean cached) {
        ChatHistory obj = new ChatHistory();
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {

        super.parseBody(json, false);

        if (success && json != null) {
            // A new map is made on every successful parse.
            messagesByTarget = new HashMap<>();

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONObject g = data.optJSONObject("groups");
                if (g != null) {
                    Iterator<String> iter = g.keys();
                    while (iter.hasNext()) {
                        // A non-numeric id key makes Integer.valueOf throw NumberFormatException;
                        // the catch prints it, and only that id is skipped.
                        try {
                            String gId = String.valueOf(iter.next());
                            String representer = Group.keyFor(Integer.valueOf(gId).intValue());
                            ArrayList<DiscreteMessage> mlist = new ArrayList<>();
                            JSONArray jArray = g.optJSONArray(gId);
                            // An empty or absent array still stores an empty list for the id.
                            if (jArray != null && jArray.length() > 0) {
                                int size = jArray.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject elem = jArray.optJSONObject(i);
                                    if (elem != null) {
                                        DiscreteMessage m = new DiscreteMessage();
                                        // Unlike the audio parsers, no field can drop an entry
                                        // here: optInt and optLong give 0 for absent values, and
                                        // optJSONObject gives null for a missing or non-object
                                        // header.
                                        m.senderId = elem.optInt("senderId");
                                        m.header = elem.optJSONObject("jsonHeader");
                                        m.id = elem.optString("id");
                                        m.datetime = elem.optLong("datetime");
                                        mlist.add(m);
                                    }
                                }
                            }
                            // When two ids give the same key, the later put replaces the earlier
                            // list.
                            messagesByTarget.put(representer, mlist);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Users go into the same map after groups, so a user key equal to a group key
                // overwrites that group's list.
                JSONObject u = data.optJSONObject("users");
                if (u != null) {
                    Iterator<String> iter = u.keys();
                    while (iter.hasNext()) {
                        try {
                            String uId = String.valueOf(iter.next());
                            String representer = Contact.defaultDisplayName(Integer.valueOf(uId).intValue());
                            ArrayList<DiscreteMessage> mlist = new ArrayList<>();
                            JSONArray jArray = u.optJSONArray(uId);
                            if (jArray != null && jArray.length() > 0) {
                                int size = jArray.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject elem = jArray.optJSONObject(i);
                                    if (elem != null) {
                                        DiscreteMessage m = new DiscreteMessage();
                                        m.senderId = elem.optInt("senderId");
                                        m.header = elem.optJSONObject("jsonHeader");
                                        m.id = elem.optString("id");
                                        m.datetime = elem.optLong("datetime");
                                        mlist.add(m);
                                    }
                                }
                            }
                            messagesByTarget.put(representer, mlist);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the internal map itself; it is null when parsing did not succeed.
     */
    public HashMap<String, ArrayList<DiscreteMessage>> getMessagesByTarget() {
        return messagesByTarget;
    }
}
