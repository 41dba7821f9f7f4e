/*
 * Subclass of LoginConfig whose factories create a SimpleLoginConfig, set its status code and
 * cache flag, and parse through the inherited LoginConfig logic.
 */
package unnamed;

import org.json.JSONObject;

public class SimpleLoginConfig extends LoginConfig {

    /**
     * create2 and createWithFlag2 return the same objects as createLite and createLiteWithFlag,
     * typed as LoginConfig.
     */
    public static LoginConfig create2(JSONObject json, int statusCode) {
        return createLite(json, statusCode);
    }

    public static LoginConfig createWithFlag2(JSONObject json, int statusCode, boolean cached) {
        return createLiteWithFlag(json, statusCode, cached);
    }

    /**
     * Defaults the cache flag to false, as LoginConfig.create does.
     */
    public static SimpleLoginConfig createLite(JSONObject json, int statusCode) {
        return createLiteWithFlag(json, statusCode, false);
    }

    public static SimpleLoginConfig createLiteWithFlag(JSONObject json, int statusCode, boolean cached) {
        SimpleLoginConfig obj = new SimpleLoginConfig();
        obj.setStatusCode(statusCode);
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);

        if (success && json == null) {

        }
    }

}
