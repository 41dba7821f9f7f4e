/*
 * Holds three strings read at construction from a JSON object's value, opt and timestamp keys.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value with an option and a timestamp, parsed from a JSON object
 */
public class TimestampedOption {
    public static final String KEY_OPT = "opt";
    public static final String KEY_VALUE = "value";
    public static final String KEY_TIMESTAMP = "timestamp";

    private String opt;
    private String value;
    private String timestamp;

    public TimestampedOption(JSONObject jobj) {
        parseJson(jobj);
    }

    public String getValue() {
        return value;
    }

    public String getOpt() {
        return opt;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Keys are read in the order value, opt, timestamp. A missing key stops there and leaves the
     * later fields as they were, which is null on the first parse, and the exception is only
     * printed.
     */
    public void parseJson(JSONObject jobj) {
        try {
            value = jobj.getString(KEY_VALUE);
            opt = jobj.getString(KEY_OPT);
            timestamp = jobj.getString(KEY_TIMESTAMP);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
