/*
 * Wraps a REST service for logins, connection lookup, user, group and network queries, profile and
 * group updates, and message send, list and peek calls. Most public methods append a path to
 * ApiConfig.apiBaseUrl, fill a parameter map with the token, the app key from AppPreferences and a
 * clientType of "1", and send it through ApiClient.fetchJson, ApiClient.fetchJsonWithStatus or one
 * of the HttpUtils multipart posts. The JSON reply, with the HTTP status where the call returns
 * one, then goes to a static factory on the matching response type. The class keeps no state of
 * its own; config, preferences and device data are read fresh on each call. Many public methods
 * only fill in defaults (a one-element or empty id list, a limit of -1, null credentials) and
 * delegate to a more general method.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the REST endpoints. Each one builds a parameter map on top of
 * ApiConfig.apiBaseUrl and turns the JSON reply into a typed response object.
 */
public class ChatApi {

    /**
     * Queries availablePort with the session token and returns the reply as a
     * ConnectionListResponse. loginType and clientType travel in the URL query, while token, app
     * key and the background flag go in the parameter map.
     */
    public static ConnectionListResponse getAvailablePort( String token, boolean background ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        // The path is appended straight to apiBaseUrl with no separator added, giving for example
        // <base>availablePort?loginType=2&clientType=1.
        builder.append( "availablePort?" ).append( "loginType=2&clientType=" ).append( "1" );
        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        // The flag is sent as the text "true" or "false" rather than as a Boolean object, the same
        // encoding the other flags in this class use.
        params.put( "background", background ? "true" : "false" );

        // The result is handed to fromJson as is, with no null check at this level.
        JSONObject result = ApiClient.fetchJson( url, params );

        return ConnectionListResponse.fromJson( result );
    }

    /**
     * Sends the same parameters as getAvailablePort and parses the reply into the same type; only
     * the path differs, "connector" followed by "?loginType=2&clientType=1".
     */
    public static ConnectionListResponse getConnector( String token, boolean background ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "connector" ).append( "?loginType=2&clientType=" ).append( "1" );
        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "background", background ? "true" : "false" );

        JSONObject result = ApiClient.fetchJson( url, params );

        return ConnectionListResponse.fromJson( result );
    }

    /**
     * Each of the three public login entry points fills one credential slot of requestLogin and
     * leaves the others null, which picks the branch that puts that credential in the map.
     */
    public static LoginConfig loginWithFacebook( String fbSession ) {
        return requestLogin( null, null, fbSession, null );
    }

    public static LoginConfig loginWithRenren( String renrenSession ) {
        return requestLogin( null, null, null, renrenSession );
    }

    public static LoginConfig loginWithPassword( String username, String password ) {
        return requestLogin( username, password, null, null );
    }

    /**
     * Shared body for the password and session logins. It picks one credential set in this order:
     * username and password together, then fbSession, then renrenSession. It then adds device,
     * locale, version and app key fields, posts to user?action=login, and turns the JSON and HTTP
     * status into a LoginConfig. If no credential is usable, the request still goes out with only
     * the device fields.
     */
    private static LoginConfig requestLogin( String username, String password, String fbSession, String renrenSession ) {
        // udId and lang are read from DeviceInfo on each call, so repeated logins pick up whatever
        // locale DeviceInfo reports at that moment.
        String udId = DeviceInfo.getDeviceId( null );
        String lang = DeviceInfo.getLocale();

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "user?action=login" ).append( "&loginType=2&clientType=" ).append( "1" );
        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        // Username and password are sent only as a pair. For example, username "a" with a null
        // password and null sessions matches none of the branches, so no credential key is sent at
        // all.
        if( username != null && password != null ) {
            params.put( "username", username );
            params.put( "password", password );
        } else if( fbSession != null ) {
            params.put( "fbSession", fbSession );
        } else if( renrenSession != null ) {
            params.put( "renrenSession", renrenSession );
        }
        params.put( "udId", udId );
        params.put( "appKey", AppPreferences.getAppKey() );
        // version and appVersion get the same value, as do device and deviceName; both keys of
        // each pair are sent.
        params.put( "version", ApiConfig.APP_VERSION_NAME );
        params.put( "appVersion", ApiConfig.APP_VERSION_NAME );
        params.put( "lang", lang );
        params.put( "device", ApiConfig.DEVICE_MODEL );
        params.put( "deviceName", ApiConfig.DEVICE_MODEL );
        params.put( "system", ApiConfig.OS_VERSION );
        // The literal YES for getPort is sent by requestLogin, loginWithPhoneCode and
        // loginWithComId alike.
        params.put( "getPort", "YES" );

        // clientID is added only for the PTT client type; other types leave the key out rather
        // than sending an empty value.
        if( ClientMode.getClientType() == ClientMode.ClientType.PTT ) {
            params.put( "clientID", "PTT" );
        }

        // getDate is called twice; the key is left out when it returns null.
        if( AppPreferences.getDate() != null ) {
            params.put( "date", AppPreferences.getDate() );
        }

        // These defaults apply when fetchJsonWithStatus returns null: LoginConfig then receives a
        // null response and a status of -1.
        JSONObject response = null;
        int statusCode = -1;
        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair != null ) {
            response = pair.first;
            statusCode = pair.second;
        }
        // hasNetwork is fixed at true on this path, so createWithFlag is never passed false from
        // here.
        boolean hasNetwork = true;
        return LoginConfig.createWithFlag( response, statusCode, hasNetwork );
    }

    /**
     * Logs in with a phone number and pass code. It uses login/msisdn when vNum is false and
     * login/vNum when it is true, and parses the reply with SimpleLoginConfig.createLite instead
     * of LoginConfig.createWithFlag. Unlike the other logins it sends no appKey.
     */
    public static LoginConfig loginWithPhoneCode( String countryCode, String phone, boolean vNum, String passCode ) {
        // Java assert statements take effect only when assertions are enabled at run time; the
        // null check below also covers phone.
        assert phone != null;

        String udId = DeviceInfo.getDeviceId( null );
        String lang = DeviceInfo.getLocale();

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        String url;

        if( !vNum ) {
            builder.append( "login/msisdn?" ).append( "loginType=2&clientType=" ).append( "1" );
            url = builder.toString();
        } else {
            builder.append( "login/vNum?" ).append( "loginType=2&clientType=" ).append( "1" );
            url = builder.toString();
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The three identity fields are sent all or nothing: if any of countryCode, phone or
        // passCode is null, none goes in the map and only device data is sent.
        if( phone != null && countryCode != null && passCode != null ) {
            params.put( "countryCode", countryCode );
            params.put( "phone", phone );
            params.put( "passCode", passCode );
        }
        params.put( "udId", udId );
        params.put( "version", ApiConfig.APP_VERSION_NAME );
        params.put( "appVersion", ApiConfig.APP_VERSION_NAME );
        params.put( "lang", lang );
        params.put( "device", ApiConfig.DEVICE_MODEL );
        params.put( "deviceName", ApiConfig.DEVICE_MODEL );
        params.put( "system", ApiConfig.OS_VERSION );
        params.put( "getPort", "YES" );

        if( ClientMode.getClientType() == ClientMode.ClientType.PTT ) {
            params.put( "clientID", "PTT" );
        }

        if( AppPreferences.getDate() != null ) {
            params.put( "date", AppPreferences.getDate() );
        }

        // As in requestLogin, a null pair leaves the response null and the status at -1 for
        // createLite.
        JSONObject response = null;
        int statusCode = -1;
        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair != null ) {
            response = pair.first;
            statusCode = pair.second;
        }

        return SimpleLoginConfig.createLite( response, statusCode );
    }

    /**
     * Password login against the plain login path with an optional comID. It sends the same device
     * fields as requestLogin but no appKey, and it drops username and password unless both are
     * non-null.
     */
    public static LoginConfig loginWithComId( String username, String password, String comId ) {
        String udId = DeviceInfo.getDeviceId( null );
        String lang = DeviceInfo.getLocale();

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "login" ).append( "?loginType=2&clientType=" ).append( "1" );
        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        if( username != null && password != null ) {
            params.put( "username", username );
            params.put( "password", password );
        }
        params.put( "udId", udId );
        params.put( "version", ApiConfig.APP_VERSION_NAME );
        params.put( "appVersion", ApiConfig.APP_VERSION_NAME );
        params.put( "lang", lang );
        params.put( "device", ApiConfig.DEVICE_MODEL );
        params.put( "deviceName", ApiConfig.DEVICE_MODEL );
        params.put( "system", ApiConfig.OS_VERSION );
        params.put( "getPort", "YES" );

        if( ClientMode.getClientType() == ClientMode.ClientType.PTT ) {
            params.put( "clientID", "PTT" );
        }

        // TextUtils.isEmpty treats both null and "" as empty, so comID is sent only when it has at
        // least one character.
        if( !TextUtils.isEmpty( comId ) ) {
            params.put( "comID", comId );
        }

        if( AppPreferences.getDate() != null ) {
            params.put( "date", AppPreferences.getDate() );
        }

        JSONObject response = null;
        int statusCode = -1;
        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair != null ) {
            response = pair.first;
            statusCode = pair.second;
        }
        // As in requestLogin, the flag passed to createWithFlag is always true here.
        boolean hasNetwork = true;
        return LoginConfig.createWithFlag( response, statusCode, hasNetwork );
    }

    /**
     * Fetches the application list for a token. clientType goes in the map rather than the URL
     * query, and the path has no trailing "?".
     */
    public static GroupInfoResponse getApplications( String token ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "application" );
        final String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        return GroupInfoResponse.fromJson( ApiClient.fetchJson( url, params ) );
    }

    /**
     * Wraps the single id in a one-element list, so the request matches getUsersByIds called with
     * that one id.
     */
    public static UserList getUsers( int tbId, String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        ArrayList<Integer> tbIds = new ArrayList<Integer>();
        tbIds.add( tbId );
        return getUsersByIds( tbIds, token, fields, customFields );
    }

    /**
     * Sends the ids, field names and custom field names as comma-joined strings under tbId, fields
     * and customFields. All three lists must be non-null because size() is called on each. An
     * empty list sends an empty string rather than leaving its key out.
     */
    public static UserList getUsersByIds( ArrayList<Integer> tbIds, String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );
        builder.append( "user?" );
        final String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        String paramStr = "";
        // The first element gets no leading comma and each later one does, so [3, 17, 42] becomes
        // "3,17,42".
        for( int i = 0; i < tbIds.size(); i++ ) {
            if( i == 0 ) {
                paramStr = paramStr + tbIds.get( i );
            } else {
                paramStr = paramStr + "," + tbIds.get( i );
            }
        }
        params.put( "tbId", paramStr );

        // paramStr is reset before each join so one key's value does not run into the next.
        paramStr = "";
        for( int i = 0; i < fields.size(); i++ ) {
            if( i == 0 ) {
                paramStr = paramStr + fields.get( i );
            } else {
                paramStr = paramStr + "," + fields.get( i );
            }
        }
        params.put( "fields", paramStr );

        paramStr = "";
        for( int i = 0; i < customFields.size(); i++ ) {
            if( i == 0 ) {
                paramStr = paramStr + customFields.get( i );
            } else {
                paramStr = paramStr + "," + customFields.get( i );
            }
        }
        params.put( "customFields", paramStr );

        // All list and history parsers in this class are called with false as their second
        // argument.
        return UserList.createListWithFlag( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Posts notification settings for one member: a sound name and two flags encoded as "true" or
     * "false". tbId goes into the Object map as a boxed int, not a String; turning it into text is
     * left to ApiClient.
     */
    public static ApiResponse updateSettings( String token, int memberId, String soundName, boolean disableLog, boolean hasContentPreview ) {
        // The return value is discarded. The call is kept only for any side effect of getDeviceId
        // with this member id.
        DeviceInfo.getDeviceId( String.valueOf( memberId ) );

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );
        builder.append( "user?action=setting" );
        final String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "tbId", memberId );
        // A null soundName is stored as a null map value, which HashMap accepts.
        params.put( "PUSH_SOUND", soundName );
        params.put( "PUSH_DISABLE", disableLog ? "true" : "false" );
        params.put( "PUSH_TEXT_PREVIEW", hasContentPreview ? "true" : "false" );

        return ApiResponse.parse( ApiClient.fetchJson( url, params ) );
    }

    /**
     * Routes through updateProfileDetails with only the password pair set. With a null name,
     * picture and maps, only oldPassword and password, each when non-empty, join the base fields.
     */
    public static ApiResponse changePassword( String token, String currentPassword, String newPassword ) {
        return updateProfileDetails( token, null, null, null, null, currentPassword, newPassword );
    }

    /**
     * Passes null for properties and both passwords, so no password keys are added.
     */
    public static ApiResponse updateProfile( String token, String displayName, byte[] profilePic, HashMap<String, String> customFields ) {
        return updateProfileDetails( token, displayName, profilePic, customFields, null, null, null );
    }

    /**
     * Builds a multipart POST to user/update: string fields go in params and the picture bytes go
     * in a part named profilePic. Optional text fields are sent only when non-empty, and the two
     * maps are sent as JSON text. If the multipart call returns no stream the result is null;
     * otherwise the body is read, the stream is closed, and the body and status become an
     * ApiResponse.
     */
    public static ApiResponse updateProfileDetails( String token, String displayName, byte[] profilePic, HashMap<String, String> customFields, HashMap<String, String> properties, String oldPassword, String newPassword ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "user/update" ).toString();

        // Typed String to String because postMultipartFile takes string parameters, unlike the
        // Object maps used with fetchJson.
        Map<String, String> params = new HashMap<String, String>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        if( !TextUtils.isEmpty( displayName ) ) {
            params.put( "displayName", displayName );
        }
        // For example, customFields {"city":"Oslo"} is sent under customFieldsJson as the text
        // {"city":"Oslo"}. An empty or null map leaves the key out, so it is present only when
        // something is set.
        if( customFields != null && customFields.size() > 0 ) {
            JSONObject customFieldsObj = new JSONObject();
            Iterator<Entry<String, String>> it = customFields.entrySet().iterator();
            while( it.hasNext() ) {
                Entry<String, String> entry = it.next();
                try {
                    // putOpt stores nothing when the key or value is null, so such entries are
                    // dropped instead of failing the whole map. Any JSONException is printed and
                    // the loop goes on with the next entry.
                    customFieldsObj.putOpt( entry.getKey(), entry.getValue() );
                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
            params.put( "customFieldsJson", customFieldsObj.toString() );
        }
        // properties are serialized the same way, in a local that is also named customFieldsObj,
        // and go under propertiesJson.
        if( properties != null && properties.size() > 0 ) {
            JSONObject customFieldsObj = new JSONObject();
            Iterator<Entry<String, String>> it = properties.entrySet().iterator();
            while( it.hasNext() ) {
                Entry<String, String> entry = it.next();
                try {
                    customFieldsObj.putOpt( entry.getKey(), entry.getValue() );
                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
            params.put( "propertiesJson", customFieldsObj.toString() );
        }
        // The new password goes under the key password, not newPassword.
        if( !TextUtils.isEmpty( oldPassword ) ) {
            params.put( "oldPassword", oldPassword );
        }
        if( !TextUtils.isEmpty( newPassword ) ) {
            params.put( "password", newPassword );
        }

        // Whether a null profilePic still adds a part is decided inside postMultipartFile; it is
        // passed through unchanged.
        Pair<InputStream, Integer> pair = HttpUtils.postMultipartFile( url, params, "profilePic", profilePic );
        InputStream stream = pair.first;
        Integer statusCode = pair.second;
        // Returning null here means callers of this method, changePassword and updateProfile must
        // handle a null result as well as a failed ApiResponse.
        if( stream == null ) {
            return null;
        }

        // The body is read into JSON before the stream is closed; a failure to close is only
        // logged and does not change the result.
        JSONObject response = ApiClient.readJson( stream );
        try {
            stream.close();
        } catch( IOException e ) {
            if( e.getMessage() != null ) {
                Logger.d( e.getMessage() );
            }
        }

        return ApiResponse.parseWithStatus( response, statusCode );
    }

    /**
     * Asks the server to drop the device binding for a member, sending the token, the member id
     * and the member-derived udId through fetchJson.
     */
    public static ApiResponse unbindDevice( String token, int memberId ) {
        // The udId is derived from the member id, while login uses getDeviceId(null).
        String udId = DeviceInfo.getDeviceId( String.valueOf( memberId ) );

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "user?action=unbindDevice" );
        final String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "udId", udId );
        params.put( "token", token );
        params.put( "tbId", memberId );

        return ApiResponse.parse( ApiClient.fetchJson( url, params ) );
    }

    /**
     * Logs out the device named by the member-derived udId. Only appKey, clientType and udId are
     * sent; the token and the member id itself are not part of the request.
     */
    public static ApiResponse logout( String token, int memberId ) {
        String udId = DeviceInfo.getDeviceId( String.valueOf( memberId ) );

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "user/logout" );
        final String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "udId", udId );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * One-id wrapper over getGroupsByIds.
     */
    public static GroupListResponse getGroups( int tbId, String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        ArrayList<Integer> tbIds = new ArrayList<Integer>();
        tbIds.add( tbId );
        return getGroupsByIds( tbIds, token, fields, customFields );
    }

    /**
     * Passes an empty id list, which makes getGroupsByIds leave groupId out so the request is not
     * limited to given ids.
     */
    public static GroupListResponse getAllGroups( String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        ArrayList<Integer> tbIds = new ArrayList<Integer>();
        return getGroupsByIds( tbIds, token, fields, customFields );
    }

    /**
     * Requests groups by id, with the field list prefixed by user. An empty id list leaves groupId
     * out, while fields and customFields must be non-null lists.
     */
    public static GroupListResponse getGroupsByIds( ArrayList<Integer> tbIds, String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );
        builder.append( "group?" );
        final String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        // For example, ids [] send no groupId key and ids [5, 9] send groupId "5,9".
        if( tbIds.size() > 0 ) {
            String paramStr = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + tbIds.get( i );
                } else {
                    paramStr = paramStr + "," + tbIds.get( i );
                }
            }
            params.put( "groupId", paramStr );
        }

        // fields always starts with user and each added field gets a leading comma, so an empty
        // list sends "user" and ["name", "logo"] sends "user,name,logo".
        String paramStr = "user";
        for( int i = 0; i < fields.size(); i++ ) {
            paramStr = paramStr + "," + fields.get( i );
        }
        params.put( "fields", paramStr );

        // customFields uses the plain join with no prefix, so an empty list sends an empty string.
        paramStr = "";
        for( int i = 0; i < customFields.size(); i++ ) {
            if( i == 0 ) {
                paramStr = paramStr + customFields.get( i );
            } else {
                paramStr = paramStr + "," + customFields.get( i );
            }
        }
        params.put( "customFields", paramStr );

        return GroupListResponse.parseGroupsWith( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Searches groups by name and filter. It joins fields and custom fields the same way
     * getGroupsByIds does, but parses the reply into a GroupList rather than a GroupListResponse.
     */
    public static GroupList searchGroups( String token, String groupName, ArrayList<String> fields, ArrayList<String> customFields, String filter ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );
        builder.append( "group/search?" );
        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        // groupName and filter are put in the map even when null or empty; no emptiness check is
        // made for them.
        params.put( "groupName", groupName );
        params.put( "filter", filter );

        String paramStr = "user";
        for( int i = 0; i < fields.size(); i++ ) {
            paramStr = paramStr + "," + fields.get( i );
        }
        params.put( "fields", paramStr );

        paramStr = "";
        for( int i = 0; i < customFields.size(); i++ ) {
            if( i == 0 ) {
                paramStr = paramStr + customFields.get( i );
            } else {
                paramStr = paramStr + "," + customFields.get( i );
            }
        }
        params.put( "customFields", paramStr );

        return GroupList.createListWithFlag( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Multipart POST to group/update with the logo bytes in a part named logo. properties and
     * customFields are flattened into comma-joined key:value pairs rather than the JSON text used
     * by updateProfileDetails. A null stream returns null.
     */
    public static ApiResponse updateGroup( String token, int groupId, String groupName, byte[] logo, HashMap<String, String> properties, HashMap<String, String> customFields ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "group/update" ).toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "groupId", String.valueOf( groupId ) );

        if( !TextUtils.isEmpty( groupName ) ) {
            params.put( "groupName", groupName );
        }

        // An entry is skipped when its key is null or empty or its value is null, and
        // propertyCount counts only written pairs, so the first written pair gets no leading
        // comma. For example, entries a=1, ""=2, b=3 in that iteration order give "a:1,b:3"; the
        // order follows HashMap iteration.
        if( ( properties != null ) && ( properties.size() > 0 ) ) {
            String paramStr = "";
            int propertyCount = 0;
            Iterator<Entry<String, String>> it = properties.entrySet().iterator();
            while( it.hasNext() ) {
                Entry<String, String> entry = it.next();

                if( !TextUtils.isEmpty( entry.getKey() ) && entry.getValue() != null ) {
                    if( propertyCount == 0 ) {
                        paramStr = paramStr + entry.getKey() + ":" + entry.getValue();
                    } else {
                        paramStr = paramStr + "," + entry.getKey() + ":" + entry.getValue();
                    }
                    propertyCount++;
                }
            }
            // If every entry is skipped, properties is still sent, as an empty string.
            params.put( "properties", paramStr );
        }

        if( ( customFields != null ) && ( customFields.size() > 0 ) ) {
            String paramStr = "";
            // firstPair plays the same role as propertyCount above: it stays zero until the first
            // pair is written.
            int firstPair = 0;
            Iterator<Entry<String, String>> it1 = customFields.entrySet().iterator();
            while( it1.hasNext() ) {
                Entry<String, String> entry = it1.next();

                if( !TextUtils.isEmpty( entry.getKey() ) && entry.getValue() != null ) {
                    if( firstPair == 0 ) {
                        paramStr = paramStr + entry.getKey() + ":" + entry.getValue();
                    } else {
                        paramStr = paramStr + "," + entry.getKey() + ":" + entry.getValue();
                    }
                    firstPair++;
                }
            }
            params.put( "customFields", paramStr );
        }

        // The group id and fields above go as string parts; the logo bytes are attached under the
        // part name logo.
        Pair<InputStream, Integer> pair = HttpUtils.postMultipartFile( url, params, "logo", logo );
        InputStream stream = pair.first;
        Integer statusCode = pair.second;
        if( stream == null ) {
            return null;
        }

        // As in updateProfileDetails, the stream is closed after reading, and a close failure is
        // only logged.
        JSONObject response = ApiClient.readJson( stream );
        try {
            stream.close();
        } catch( IOException e ) {
            if( e.getMessage() != null ) {
                Logger.d( e.getMessage() );
            }
        }

        return ApiResponse.parseWithStatus( response, statusCode );
    }

    /**
     * Multipart POST to group/add. Unlike updateGroup, properties and customFields arrive as lists
     * of ready-made strings joined with commas, and member ids go under tbId. A null or empty list
     * leaves its key out, and a null stream returns null.
     */
    public static ApiResponse addGroup( String token, int groupId, String groupName, byte[] logo, ArrayList<String> properties, ArrayList<String> customFields, ArrayList<Integer> tbIds ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "group/add" ).toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "groupId", String.valueOf( groupId ) );

        if( !TextUtils.isEmpty( groupName ) ) {
            params.put( "groupName", groupName );
        }
        if( ( properties != null ) && ( properties.size() > 0 ) ) {
            String paramStr = "";
            for( int i = 0; i < properties.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + properties.get( i );
                } else {
                    paramStr = paramStr + "," + properties.get( i );
                }
            }
            params.put( "properties", paramStr );
        }
        if( ( customFields != null ) && ( customFields.size() > 0 ) ) {
            String paramStr = "";
            for( int i = 0; i < customFields.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + customFields.get( i );
                } else {
                    paramStr = paramStr + "," + customFields.get( i );
                }
            }
            params.put( "customFields", paramStr );
        }
        if( ( tbIds != null ) && ( tbIds.size() > 0 ) ) {
            String paramStr = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + tbIds.get( i );
                } else {
                    paramStr = paramStr + "," + tbIds.get( i );
                }
            }
            params.put( "tbId", paramStr );
        }

        Pair<InputStream, Integer> pair = HttpUtils.postMultipartFile( url, params, "logo", logo );
        InputStream stream = pair.first;
        Integer statusCode = pair.second;
        if( stream == null ) {
            return null;
        }

        JSONObject response = ApiClient.readJson( stream );
        try {
            stream.close();
        } catch( IOException e ) {
            if( e.getMessage() != null ) {
                Logger.d( e.getMessage() );
            }
        }

        return ApiResponse.parseWithStatus( response, statusCode );
    }

    /**
     * Uses the same group/add path as addGroup but without a multipart body, sending only the
     * group id and the comma-joined member ids. A null pair from fetchJsonWithStatus returns null.
     */
    public static ApiResponse addGroupMembers( String token, int groupId, ArrayList<Integer> tbIds ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "group/add" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "groupId", String.valueOf( groupId ) );

        if( ( tbIds != null ) && ( tbIds.size() > 0 ) ) {
            String paramStr = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + tbIds.get( i );
                } else {
                    paramStr = paramStr + "," + tbIds.get( i );
                }
            }
            params.put( "tbId", paramStr );
        }

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair == null ) {
            return null;
        }

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * Joins a group by id. groupPassword and groupIdentifier are added only when non-empty, and
     * the method returns null when no status pair comes back.
     */
    public static ApiResponse joinGroup( String token, int groupId, String password, String groupIdentifier ) {
        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );

        builder.append( "group/join?" );

        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "groupId", String.valueOf( groupId ) );

        if( !TextUtils.isEmpty( password ) ) {
            params.put( "groupPassword", password );
        }
        if( !TextUtils.isEmpty( groupIdentifier ) ) {
            params.put( "groupIdentifier", groupIdentifier );
        }

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair == null ) {
            return null;
        }

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * Passes null ids, so leaveGroupByIds sends no tbId key.
     */
    public static ApiResponse leaveGroup( String token, int groupId, String groupIdentifier ) {
        return leaveGroupByIds( token, groupId, groupIdentifier, null );
    }

    /**
     * Leaves a group, or with a non-empty id list sends those ids as tbId. groupIdentifier is
     * added only when non-empty, and a null pair returns null.
     */
    public static ApiResponse leaveGroupByIds( String token, int groupId, String groupIdentifier, ArrayList<Integer> tbIds ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "group/leave" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "groupId", String.valueOf( groupId ) );

        if( !TextUtils.isEmpty( groupIdentifier ) ) {
            params.put( "groupIdentifier", groupIdentifier );
        }
        if( ( tbIds != null ) && ( tbIds.size() > 0 ) ) {
            String paramStr = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + tbIds.get( i );
                } else {
                    paramStr = paramStr + "," + tbIds.get( i );
                }
            }
            params.put( "tbId", paramStr );
        }

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair == null ) {
            return null;
        }

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * Deletes a group by id, then turns the JSON body and HTTP status from the pair into an
     * ApiResponse.
     */
    public static ApiResponse deleteGroup( String token, int groupId ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "group/delete" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "groupId", String.valueOf( groupId ) );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * One-id wrapper over getNetworksByIds.
     */
    public static NetworkList getNetworks( int tbId, String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        ArrayList<Integer> tbIds = new ArrayList<Integer>();
        tbIds.add( tbId );
        return getNetworksByIds( tbIds, token, fields, customFields );
    }

    /**
     * Passes an empty id list, which leaves networkId out of the request.
     */
    public static NetworkList getAllNetworks( String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        ArrayList<Integer> tbIds = new ArrayList<Integer>();
        return getNetworksByIds( tbIds, token, fields, customFields );
    }

    /**
     * Same shape as getGroupsByIds, with the ids under networkId, the fields prefixed by user, and
     * the reply parsed into a NetworkList.
     */
    public static NetworkList getNetworksByIds( ArrayList<Integer> tbIds, String token, ArrayList<String> fields, ArrayList<String> customFields ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "network?" ).toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        if( tbIds.size() > 0 ) {
            String paramStr = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    paramStr = paramStr + tbIds.get( i );
                } else {
                    paramStr = paramStr + "," + tbIds.get( i );
                }
            }
            params.put( "networkId", paramStr );
        }

        // A second name, paramStr2, is used because paramStr belongs to the if block above. The
        // fields value starts with user here as well.
        String paramStr2 = "user";
        for( int i = 0; i < fields.size(); i++ ) {
            paramStr2 = paramStr2 + "," + fields.get( i );
        }
        params.put( "fields", paramStr2 );

        paramStr2 = "";
        for( int i = 0; i < customFields.size(); i++ ) {
            if( i == 0 ) {
                paramStr2 = paramStr2 + customFields.get( i );
            } else {
                paramStr2 = paramStr2 + "," + customFields.get( i );
            }
        }
        params.put( "customFields", paramStr2 );

        return NetworkList.createListWithFlag( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Asks for one message by id and returns null when no status pair comes back.
     */
    public static ApiResponse retrieveMessage( String token, BigInteger messageId ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "message/retrieve" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        // BigInteger.longValue keeps only the low 64 bits, so only ids that fit in a long are sent
        // unchanged.
        params.put( "messageId", String.valueOf( messageId.longValue() ) );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );
        if( pair == null ) {
            return null;
        }

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * Multipart POST to message/send with the data bytes in a part named imageFile. receiverType
     * is 1 for a group and 0 otherwise. A missing stream yields a MessageDetailResponse with
     * success false rather than null, unlike updateGroup and addGroup.
     */
    public static MessageDetailResponse sendMessage( String token, int receiverId, boolean isGroup, byte[] data ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "message/send" ).toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "receiverId", String.valueOf( receiverId ) );
        params.put( "receiverType", String.valueOf( isGroup ? 1 : 0 ) );

        MessageDetailResponse resp;
        Pair<InputStream, Integer> pair = HttpUtils.postMultipartFile( url, params, "imageFile", data );
        InputStream stream = pair.first;
        Integer statusCode = pair.second;
        if( stream == null ) {
            resp = new MessageDetailResponse();
            resp.setSuccess( false );
        } else {
            JSONObject response = ApiClient.readJson( stream );
            try {
                stream.close();
            } catch( IOException e ) {
                if( e.getMessage() != null ) {
                    Logger.d( e.getMessage() );
                }
            }
            // The cast needs the object returned by MessageDetailResponse.parseWithStatus to be a
            // MessageDetailResponse at run time; otherwise a ClassCastException is thrown.
            resp = (MessageDetailResponse) MessageDetailResponse.parseWithStatus( response, statusCode );
        }
        return resp;
    }

    /**
     * Calls getPttMessageList with a limit of -1, so no size key is sent.
     */
    public static AudioMessageList getPttMessages( String token, int tbId, boolean isGroup, String cursor, long timeLimit ) {
        return getPttMessageList( token, tbId, isGroup, -1, cursor, timeLimit );
    }

    /**
     * A value of -1 means "not set" for tbId, limit and timeLimit. The id goes under groupId or
     * tbId according to isGroup, and the two paging keys are sent only together.
     */
    public static AudioMessageList getPttMessageList( String token, int tbId, boolean isGroup, int limit, String cursor, long timeLimit ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "ptt/message/list" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        if( tbId != -1 ) {
            if( isGroup ) {
                params.put( "groupId", String.valueOf( tbId ) );
            } else {
                params.put( "tbId", String.valueOf( tbId ) );
            }
        }

        if( limit != -1 ) {
            params.put( "size", String.valueOf( limit ) );
        }
        // For example, cursor "abc" with timeLimit -1 sends neither lastId nor lastDatetime, while
        // cursor "abc" with timeLimit 1700 sends both.
        if( !TextUtils.isEmpty( cursor ) && ( timeLimit != -1 ) ) {
            params.put( "lastId", cursor );
            params.put( "lastDatetime", String.valueOf( timeLimit ) );
        }

        return AudioMessageList.createListWithFlag( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Peeks at several users and groups in one request, with direction fixed to r, where
     * peekDiscreteMessages sends a. Both id lists must be non-null; an empty one leaves its key
     * out, and a limit of -1 leaves size out.
     */
    public static AudioChatHistory peekPttMessages( String token, ArrayList<Integer> tbIds, ArrayList<Integer> groupIds, int limit ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "ptt/message/peek" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "direction", "r" );

        if( tbIds.size() > 0 ) {
            String tbIdsParam = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    tbIdsParam = tbIdsParam + tbIds.get( i );
                } else {
                    tbIdsParam = tbIdsParam + "," + tbIds.get( i );
                }
            }
            params.put( "tbIds", tbIdsParam );
        }

        if( groupIds.size() > 0 ) {
            String groupIdsParam = "";
            for( int i = 0; i < groupIds.size(); i++ ) {
                if( i == 0 ) {
                    groupIdsParam = groupIdsParam + groupIds.get( i );
                } else {
                    groupIdsParam = groupIdsParam + "," + groupIds.get( i );
                }
            }
            params.put( "groupIds", groupIdsParam );
        }

        if( limit != -1 ) {
            params.put( "size", String.valueOf( limit ) );
        }

        return AudioChatHistory.createListWithFlag( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Sends only the country code and phone, with no token, appKey or clientType, then parses the
     * body and status.
     */
    public static ApiResponse checkProvision( String countryCode, String phoneNumber ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "login/checkProvision" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "countryCode", countryCode );
        params.put( "phone", phoneNumber );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * Starts self authentication for a phone, sending the udId derived from memberId. The reply
     * comes from VerificationRequest.create and is returned through the ApiResponse type. A null
     * memberId becomes the text "null" through String.valueOf(Object) before it reaches
     * getDeviceId.
     */
    public static ApiResponse requestSelfAuthentication( String countryCode, String phoneNumber, Integer memberId ) {
        String udId = DeviceInfo.getDeviceId( String.valueOf( memberId ) );

        StringBuilder builder = new StringBuilder( ApiConfig.apiBaseUrl );
        builder.append( "selfAuthentication/request" );
        String url = builder.toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "countryCode", countryCode );
        params.put( "phone", phoneNumber );
        params.put( "udId", udId );
        params.put( "clientType", "1" );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );

        return VerificationRequest.create( pair.first, pair.second );
    }

    /**
     * Finishes the flow by sending the code under verCode. No udId is sent here, and the declared
     * return type is VerificationRequest.
     */
    public static VerificationRequest completeSelfAuthentication( String countryCode, String phoneNumber, String verifyCode ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "selfAuthentication/complete" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "countryCode", countryCode );
        params.put( "phone", phoneNumber );
        params.put( "verCode", verifyCode );
        params.put( "clientType", "1" );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );

        return VerificationRequest.create( pair.first, pair.second );
    }

    /**
     * Calls getDiscreteMessageList with a limit of -1, so no size key is sent.
     */
    public static MessageListResponse getDiscreteMessages( String token, int tbId, boolean isGroup, String cursor, long timeLimit ) {
        return getDiscreteMessageList( token, tbId, isGroup, -1, cursor, timeLimit );
    }

    /**
     * Follows the same -1 and paging rules as getPttMessageList against ptt/discreteMsg/list, and
     * parses with MessageListResponse.parseMessageList.
     */
    public static MessageListResponse getDiscreteMessageList( String token, int tbId, boolean isGroup, int limit, String cursor, long timeLimit ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "ptt/discreteMsg/list" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );

        if( tbId != -1 ) {
            if( isGroup ) {
                params.put( "groupId", String.valueOf( tbId ) );
            } else {
                params.put( "tbId", String.valueOf( tbId ) );
            }
        }

        if( limit != -1 ) {
            params.put( "size", String.valueOf( limit ) );
        }
        // lastId and lastDatetime are sent together only when the cursor is non-empty and
        // timeLimit is not -1.
        if( !TextUtils.isEmpty( cursor ) && ( timeLimit != -1 ) ) {
            params.put( "lastId", cursor );
            params.put( "lastDatetime", String.valueOf( timeLimit ) );
        }

        return MessageListResponse.parseMessageList( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Same shape as peekPttMessages against ptt/discreteMsg/peek, with direction a and the reply
     * parsed into a ChatHistory.
     */
    public static ChatHistory peekDiscreteMessages( String token, ArrayList<Integer> tbIds, ArrayList<Integer> groupIds, int limit ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "ptt/discreteMsg/peek" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "direction", "a" );

        if( tbIds.size() > 0 ) {
            String tbIdsParam = "";
            for( int i = 0; i < tbIds.size(); i++ ) {
                if( i == 0 ) {
                    tbIdsParam = tbIdsParam + tbIds.get( i );
                } else {
                    tbIdsParam = tbIdsParam + "," + tbIds.get( i );
                }
            }
            params.put( "tbIds", tbIdsParam );
        }

        if( groupIds.size() > 0 ) {
            String groupIdsParam = "";
            for( int i = 0; i < groupIds.size(); i++ ) {
                if( i == 0 ) {
                    groupIdsParam = groupIdsParam + groupIds.get( i );
                } else {
                    groupIdsParam = groupIdsParam + "," + groupIds.get( i );
                }
            }
            params.put( "groupIds", groupIdsParam );
        }

        if( limit != -1 ) {
            params.put( "size", String.valueOf( limit ) );
        }

        return ChatHistory.createListWithFlag( ApiClient.fetchJson( url, params ), false );
    }

    /**
     * Multipart send of one or more files under part name file, with optional preview images and a
     * push key. receiverType follows isGroup as in sendMessage. A missing stream yields an
     * ApiResponse with success false instead of null.
     */
    public static ApiResponse sendDiscreteMessage( String token, int tbId, boolean isGroup, ArrayList<byte[]> images, ArrayList<String> contentTypes, ArrayList<String> fileNames, ArrayList<byte[]> previewImages, String pushKey ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "ptt/discreteMsg/send" ).toString();

        ApiResponse resp;
        Map<String, String> params = new HashMap<String, String>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "receiverId", String.valueOf( tbId ) );
        params.put( "receiverType", String.valueOf( isGroup ? 1 : 0 ) );

        // The image, content type, file name and preview lists are handed to postMultipart as they
        // are. Any rule about matching lengths is left to that method.
        Pair<InputStream, Integer> pair = HttpUtils.postMultipart( url, params, "file", images, contentTypes, fileNames, previewImages, pushKey );
        InputStream stream = pair.first;
        Integer statusCode = pair.second;
        if( stream == null ) {
            resp = new ApiResponse();
            resp.setSuccess( false );
        } else {
            // The stream is read before it is closed, and a close failure is only logged.
            JSONObject response = ApiClient.readJson( stream );
            try {
                stream.close();
            } catch( IOException e ) {
                if( e.getMessage() != null ) {
                    Logger.d( e.getMessage() );
                }
            }

            resp = ApiResponse.parseWithStatus( response, statusCode );
        }

        return resp;
    }

    /**
     * Sends text to the same ptt/discreteMsg/send path as sendDiscreteMessage, but as plain
     * parameters through fetchJsonWithStatus instead of multipart. textContent and pushContent are
     * put even when null.
     */
    public static ApiResponse sendDiscreteTextMessage( String token, int tbId, boolean isGroup, String text, String pushContent ) {
        String url = new StringBuilder( ApiConfig.apiBaseUrl ).append( "ptt/discreteMsg/send" ).toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "token", token );
        params.put( "appKey", AppPreferences.getAppKey() );
        params.put( "clientType", "1" );
        params.put( "receiverId", String.valueOf( tbId ) );
        params.put( "receiverType", String.valueOf( isGroup ? 1 : 0 ) );
        params.put( "pushContent", pushContent );
        params.put( "textContent", text );

        Pair<JSONObject, Integer> pair = ApiClient.fetchJsonWithStatus( url, params );

        return ApiResponse.parseWithStatus( pair.first, pair.second );
    }

    /**
     * Passes the format and arguments to DeviceInfo.replacePlaceholders with "%@" as the
     * placeholder token and returns its result unchanged.
     */
    private static String formatMessage( String format, String[] messageArgs ) {
        return DeviceInfo.replacePlaceholders( "%@", format, messageArgs );
    }

}
