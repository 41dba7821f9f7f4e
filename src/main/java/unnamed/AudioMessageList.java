/*
 * Parses a response whose data field is a flat array of audio messages into an ordered list of
 * AudioMessage values. The factories create an instance, set the cache flag and call
 * parseResponse, which reads the base envelope first and fills the list only on success.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioMessageList extends ApiResponse {
    /**
     * Null until a successful parse; after that it keeps the array order, minus the skipped
     * entries.
     */
    private ArrayList<AudioMessage> audioMessages;

    public static ApiResponse create(JSONObject json) {
        return createList(json);
    }

    public static ApiResponse createWithFlag(JSONObject json, boolean cached) {
        return createListWithFlag(json, cached);
    }

    /**
     * The cache flag defaults to true here.
     */
    public static AudioMessageList createList(JSONObject json) {
        return createListWithFlag(json, true);
    }

    public static AudioMessageList createListWithFlag(JSONObject json, boolean cached) {
        AudioMessageList obj = new AudioMessageList();
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {

        super.parseBody(json, false);

        if (success && json != null) {
            audioMessages = new ArrayList<>();

            JSONArray jArray = json.optJSONArray("data");
            // A missing or empty data array leaves an empty list, not null.
            if (jArray != null && jArray.length() > 0) {
                int size = jArray.length();

                for (int i = 0; i < size; i++) {
                    // Elements that are not objects are skipped without any message.
                    JSONObject elem = jArray.optJSONObject(i);
                    if (elem != null) {
                        AudioMessage m = new AudioMessage();
                        int senderId = elem.optInt("senderId");
                        // An entry with a missing or non-numeric duration is skipped.
                        float duration;
                        try {
                            // For example, "duration": "4" gives 4.0f, while "duration": "" throws
                            // and drops only that entry.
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
                        audioMessages.add(m);
                    }
                }
            }
        }
    }

    public ArrayList<AudioMessage> getAudioMessages() {
        return audioMessages;
    }
}
