/*
 * Parses a response whose data field is an array of network objects into a map of Network values
 * keyed by getItemId(). Each element's keys are dispatched by name to Network setters, and member
 * permission levels are collected into a map. Every other key is kept as a string property, so no
 * key is dropped. The factories set the cache flag and call parseResponse, which builds the map
 * only when the base envelope reports success.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkList extends ApiResponse {
    private HashMap<Integer, Network> networks;

    public static ApiResponse create(JSONObject json) {
        return createList(json);
    }

    public static ApiResponse createWithFlag(JSONObject json, boolean cached) {
        return createListWithFlag(json, cached);
    }

    public static NetworkList createList(JSONObject json) {
        // The cache flag defaults to true.
        return createListWithFlag(json, true);
    }

    public static NetworkList createListWithFlag(JSONObject json, boolean cached) {
        NetworkList obj = new NetworkList();
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {

        super.parseBody(json, false);

        if (success && json != null) {
            networks = new HashMap<>();

            JSONArray jArray = json.optJSONArray("data");
            if (jArray != null && jArray.length() > 0) {
                int size = jArray.length();

                for (int i = 0; i < size; i++) {
                    JSONObject elem = jArray.optJSONObject(i);
                    if (elem != null) {
                        Network n = new Network();

                        Iterator<String> iter = elem.keys();
                        while (iter.hasNext()) {
                            String tag = String.valueOf(iter.next());
                            if (tag.equals("networkId")) {
                                n.setId(elem.optInt("networkId"));
                            } else if (tag.equals("name")) {
                                n.setName(elem.optString("name"));
                            } else if (tag.equals("logo")) {
                                // The logo value is stored as the description.
                                n.setDescription(elem.optString("logo"));
                            } else if (tag.equals("user")) {
                                JSONArray arr = elem.optJSONArray(tag);
                                if (arr != null && arr.length() > 0) {
                                    int s = arr.length();
                                    // Maps tbId to permissionLevel; a repeated tbId keeps its last
                                    // level.
                                    HashMap<Integer, Integer> map = new HashMap<>();
                                    for (int j = 0; j < s; j++) {
                                        JSONObject obj = arr.optJSONObject(j);
                                        int tbId = obj.optInt("tbId");
                                        int permId = obj.optInt("permissionLevel");
                                        map.put(tbId, permId);
                                    }
                                    n.putAllMappings(map);
                                }
                            } else {
                                // Unknown keys are stored through optString, so a value like 42
                                // becomes "42" and a nested object becomes its JSON text.
                                String v = elem.optString(tag);
                                n.putProperty(tag, v);
                            }
                        }
                        // Entries with equal getItemId() values overwrite each other, and the
                        // later array element wins.
                        networks.put(n.getItemId(), n);

                    }
                }
            }
        }
    }

    public HashMap<Integer, Network> getNetworks() {
        return networks;
    }
}
