/*
 * Parses a response whose data object holds audio message lists per group id and per user id into
 * one map from a display key to a list of AudioMessage values. The static factories build an empty
 * instance, set its cache flag, then call parseResponse. parseResponse first lets the base class
 * read the common envelope, and it fills the map only when the inherited success flag is set and
 * the JSON is not null. Group ids become keys through Group.keyFor and user ids through
 * Contact.defaultDisplayName, so both kinds share a single map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioChatHistory extends ApiResponse {
    /**
     * Null until a successful parse; then it holds one entry per id that parsed, and an entry may
     * have an empty list.
     */
    private HashMap<String, ArrayList<AudioMessage>> audioMessagesByTarget;

    public static ApiResponse create(JSONObject json) {
        return createList(json);
    }

    public static ApiResponse createWithFlag(JSONObject json, boolean cached) {
        return createListWithFlag(json, cached);
    }

    /**
     * Defaults the cache flag to true; createListWithFlag lets the caller choose it.
     */
    public static AudioChatHistory createList(JSONObject json) {
        return createListWithFlag(json, true);
    }

    public static AudioChatHistory createListWithFlag(JSONObject json, boolean cached) {
        AudioChatHistory obj = new AudioChatHistory();
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {

        // Reads the shared envelope first; the success flag tested below comes out of this call.
        super.parseBody(json, false);

        if (success && json != null) {
            // A new map is made on each successful parse, so parsing again with the same instance
            // drops earlier results.
            audioMessagesByTarget = new HashMap<>();

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONObject g = data.optJSONObject("groups");
                if (g != null) {
                    // Each key of groups is expected to be a numeric group id whose value is an
                    // array of message objects.
                    Iterator<String> iter = g.keys();
                    while (iter.hasNext()) {
                        // Any exception for one id, such as the NumberFormatException that
                        // Integer.valueOf throws for a key like "abc", is printed, and only that
                        // id is skipped; the loop goes on with the next key.
                        try {
                            String gId = String.valueOf(iter.next());
                            String representer = Group.keyFor(Integer.valueOf(gId).intValue());
                            ArrayList<AudioMessage> mlist = new ArrayList<>();
                            JSONArray jArray = g.optJSONArray(gId);
                            // An absent or empty array still stores an empty list under the key.
                            if (jArray != null && jArray.length() > 0) {
                                int size = jArray.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject elem = jArray.optJSONObject(i);
                                    if (elem != null) {
                                        AudioMessage m = new AudioMessage();
                                        int senderId = elem.optInt("senderId");
                                        // An entry with a missing or non-numeric duration is skipped.
                                        float duration;
                                        try {
                                            // optString returns the value as text, so both
                                            // "duration": 2.5 and "duration": "2.5" give 2.5f.
                                            duration = Float.valueOf(elem.optString("duration"));
                                        } catch (NumberFormatException e) {
                                            continue;
                                        }
                                        String id = elem.optString("id");
                                        long datetime = elem.optLong("datetime");
                                        m.senderId = senderId;
                                        m.duration = duration;
                                        m.messageId = id;
                                        m.datetime = datetime;
                                        mlist.add(m);
                                    }
                                }
                            }
                            // Two ids that map to the same key overwrite each other; the one put
                            // last wins.
                            audioMessagesByTarget.put(representer, mlist);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Users are added after groups into the same map, so a user key equal to a group
                // key replaces that group's list.
                JSONObject u = data.optJSONObject("users");
                if (u != null) {
                    Iterator<String> iter = u.keys();
                    while (iter.hasNext()) {
                        try {
                            String uId = String.valueOf(iter.next());
                            // User ids become keys through Contact.defaultDisplayName instead of
                            // Group.keyFor; the rest of the loop matches the groups loop.
                            String representer = Contact.defaultDisplayName(Integer.valueOf(uId).intValue());
                            ArrayList<AudioMessage> mlist = new ArrayList<>();
                            JSONArray jArray = u.optJSONArray(uId);
                            if (jArray != null && jArray.length() > 0) {
                                int size = jArray.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject elem = jArray.optJSONObject(i);
                                    if (elem != null) {
                                        AudioMessage m = new AudioMessage();
                                        int senderId = elem.optInt("senderId");
                                        float duration;
                                        try {
                                            // As in the groups loop, an entry whose duration does
                                            // not parse is dropped, not the whole list.
                                            duration = Float.valueOf(elem.optString("duration"));
                                        } catch (NumberFormatException e) {
                                            continue;
                                        }
                                        String id = elem.optString("id");
                                        long datetime = elem.optLong("datetime");
                                        m.senderId = senderId;
                                        m.duration = duration;
                                        m.messageId = id;
                                        m.datetime = datetime;
                                        mlist.add(m);
                                    }
                                }
                            }
                            audioMessagesByTarget.put(representer, mlist);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the map itself, not a copy; it is null if no parse has succeeded.
     */
    public HashMap<String, ArrayList<AudioMessage>> getAudioMessagesByTarget() {
        return audioMessagesByTarget;
    }
}
