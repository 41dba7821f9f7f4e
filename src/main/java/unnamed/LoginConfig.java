/*
 * Parses a login response into session settings: app key, host, token, a list of server endpoints,
 * user profile fields, and push and SSL flags. The static factories record the HTTP status code
 * and cache flag before calling parseResponse. parseResponse reads the base envelope first and
 * fills fields only when the inherited success flag is set and a data object is present. Every
 * setter except setSslEnabled is private, so within this class only parsing and setSslEnabled
 * write these values.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginConfig extends ApiResponse {
    protected String token;
    protected String host;
    protected String username;
    protected String displayName;
    protected String avatar;
    protected int tbId;
    protected int permission;
    protected String phone;
    protected String title;
    protected boolean sslEnabled;
    protected String pushSound;
    protected boolean pushDisable;
    protected boolean pushTextPreview;
    protected String appKey;

    /**
     * Null unless data has a connectionList array. Each PageRange holds an ip in title, the tcp
     * port in startIndex and the udp port in endIndex.
     */
    protected Vector<PageRange> connections;

    /**
     * Unlike the list parsers, the plain factory marks the result as not from cache.
     */
    public static LoginConfig create(JSONObject json, int statusCode) {
        return createWithFlag(json, statusCode, false);
    }

    public static LoginConfig createWithFlag(JSONObject json, int statusCode, boolean cached) {
        LoginConfig obj = new LoginConfig();
        obj.setStatusCode(statusCode);
        obj.setFromCache(cached);
        obj.parseResponse(json);
        return obj;
    }

    public void parseResponse(JSONObject json) {
        super.parseBody(json, false);

        if (success && json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // optString yields "" for an absent key, so a missing appKey, host or token is
                // stored as "" rather than left null. Surrounding spaces are trimmed, so " abc "
                // becomes "abc".
                String str = data.optString("appKey");
                if (str != null) {
                    str = str.trim();
                    setAppKey(str);
                }

                str = data.optString("host");
                if (str != null) {
                    str = str.trim();
                    setHost(str);
                }

                JSONArray jArray = data.optJSONArray("connectionList");
                if (jArray != null) {
                    // A present connectionList always gives a non-null Vector, though it may be
                    // empty.
                    connections = new Vector<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        // process each element of the array
                        JSONObject elem = jArray.optJSONObject(i);
                        // Elements that are not objects are skipped.
                        if (elem == null)
                            continue;
                        try {
                            // getString throws when ip is missing, so that endpoint is printed and
                            // dropped, while missing tcp or udp ports become 0 through optInt.
                            String ip = elem.getString("ip");
                            int tcpPort = elem.optInt("tcp");
                            int udpPort = elem.optInt("udp");
                            PageRange ipEntry = new PageRange();
                            // For example, {ip: h, tcp: 8000, udp: 9000} becomes title h,
                            // startIndex 8000 and endIndex 9000.
                            ipEntry.title = ip;
                            ipEntry.startIndex = tcpPort;
                            ipEntry.endIndex = udpPort;
                            connections.add(ipEntry);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }


                str = data.optString("token");
                if (str != null) {
                    str = str.trim();
                    setToken(str);
                }
                // All profile, push and SSL fields below are read only when a user object is
                // present.
                JSONObject userInfo = data.optJSONObject("user");
                if (userInfo != null) {
                    // Only phone is trimmed; title, username, avatar and displayName are stored as
                    // given.
                    str = userInfo.optString("phone");
                    if (str != null) {
                        str = str.trim();
                        setPhone(str);
                    }
                    str = userInfo.optString("title");
                    if (str != null) {
                        setTitle(str);
                    }
                    str = userInfo.optString("username");
                    if (str != null) {
                        setUsername(str);
                    }
                    // An absent tbId or permission becomes 0.
                    setTbId(userInfo.optInt("tbId"));
                    setPermission(userInfo.optInt("permission"));
                    str = userInfo.optString("avatar");
                    if (str != null) {
                        setAvatar(str);
                    }
                    str = userInfo.optString("displayName");
                    if (str != null) {
                        setDisplayName(str);
                    }
                    JSONObject userConfigure = userInfo.optJSONObject("configure");
                    if (userConfigure != null) {
                        str = userConfigure.optString("PUSH_SOUND");
                        if (str != null) {
                            setPushSound(str);
                        }
                        str = userConfigure.optString("PUSH_DISABLE");
                        if (str != null) {
                            // Any value other than "true" in any letter case sets the flag to
                            // false, and so does an absent value.
                            setPushDisable(str.equalsIgnoreCase("true"));
                        }
                        str = userConfigure.optString("PUSH_TEXT_PREVIEW");
                        if (str != null) {
                            setPushTextPreview(str.equalsIgnoreCase("true"));
                        }
                    }

                    // This value is read from data, not from user, but it sits inside the user
                    // block, so it is set only when user is present. An empty or absent value
                    // leaves the field unchanged, and only an exact lowercase "true" enables it,
                    // so "TRUE" gives false.
                    str = data.optString("sslEnabled");
                    if (!TextUtils.isEmpty(str)) {
                        if (str.equals("true")) {
                            sslEnabled = true;
                        } else {
                            sslEnabled = false;
                        }
                    }

                }
            }
        }
    }

    public String getToken() {
        return token;
    }

    private void setToken(String token) {
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the Vector itself; it is null when connectionList was absent or parsing failed.
     */
    public Vector<PageRange> getConnections() {
        return connections;
    }

    public String getUsername() {
        return username;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    private void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getTbId() {
        return tbId;
    }

    private void setTbId(int tbId) {
        this.tbId = tbId;
    }

    public int getPermission() {
        return permission;
    }

    private void setPermission(int permission) {
        this.permission = permission;
    }


    public String getPhone() {
        return phone;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getPushSound() {
        return pushSound;
    }

    private void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }

    public boolean isPushDisable() {
        return pushDisable;
    }

    private void setPushDisable(boolean pushDisable) {
        this.pushDisable = pushDisable;
    }

    public boolean isPushTextPreview() {
        return pushTextPreview;
    }

    private void setPushTextPreview(boolean pushTextPreview) {
        this.pushTextPreview = pushTextPreview;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * The only public setter, so callers can override the parsed SSL flag.
     */
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getAppKey() {
        return appKey;
    }

    private void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
