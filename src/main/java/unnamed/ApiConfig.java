/*
 * Central store of server endpoints, page URLs and JSON field names used when building requests
 * and reading responses. Relative paths are joined to apiBaseUrl, which stays null until
 * setBaseUrl runs, so a path joined to it before then would start with "null". Paths ending in "?"
 * are shaped so that whatever is appended reads as the query string, while paths containing
 * "?action=" already carry one parameter. Most members are compile-time constants, but the
 * BASE_URL_* fields, apiBaseUrl and DEFAULT_SCHEME are mutable statics shared by the whole
 * process, and the device fields are read once when the class is first loaded.
 */
package unnamed;

public class ApiConfig {
	
	// API paths

    public static final String UNBIND_DEVICE_PATH = "user?action=unbindDevice";

    /**
     * Paths carry no leading slash; they rely on apiBaseUrl always ending in "api/" after
     * setBaseUrl, so a path added with its own "/" would produce a double slash.
     */
    public static final String LOGOUT_PATH = "user/logout";
    public static final String UPDATE_USER_PATH = "user/update";
    public static final String GROUP_PATH = "group?";
    public static final String GROUP_SEARCH_PATH = "group/search?";
    public static final String GROUP_JOIN_PATH = "group/join?";
    public static final String GROUP_LEAVE_PATH = "group/leave";
    public static final String GROUP_ADD_PATH = "group/add";
    public static final String GROUP_UPDATE_PATH = "group/update";
    public static final String GROUP_DELETE_PATH = "group/delete";
    public static final String MESSAGE_RETRIEVE_PATH = "message/retrieve";

    /**
     * MESSAGE_SEND_IMAGE_PATH uses the action-query form while MESSAGE_SEND_PATH below is a plain
     * sub-path; both are joined to apiBaseUrl the same way.
     */
    public static final String MESSAGE_SEND_IMAGE_PATH = "message?action=sendImage";
    public static final String PTT_MESSAGE_LIST_PATH = "ptt/message/list";
    public static final String PTT_MESSAGE_RETRIEVE_PATH = "ptt/message/retrieve?";
    public static final String PTT_MESSAGE_PEEK_PATH = "ptt/message/peek";
    public static final String PTT_DISCRETE_PEEK_PATH = "ptt/discreteMsg/peek";
    public static final String PTT_DISCRETE_LIST_PATH = "ptt/discreteMsg/list";
    public static final String PTT_DISCRETE_SEND_PATH = "ptt/discreteMsg/send";
    public static final String CHECK_PROVISION_PATH = "login/checkProvision";
    public static final String SELF_AUTH_REQUEST_PATH = "selfAuthentication/request";
    public static final String SELF_AUTH_COMPLETE_PATH = "selfAuthentication/complete";
    public static final String LOGIN_MSISDN_PATH = "login/msisdn?";
    public static final String LOGIN_VNUM_PATH = "login/vNum?";
    public static final String LOGIN_PATH = "login";
    public static final String MESSAGE_SEND_PATH = "message/send";

    
    /**
     * APP_SITE_URL also prefixes APK_INSTALL_URL, and since both are compile-time constants, other
     * classes inline their values and must be recompiled to see a change.
     */
    public static final String APP_SITE_URL = "http://vendor.example";
    
    /**
     * Bare host names without scheme or path, unlike the full base URLs that follow.
     */
    public static final String HOST_MAIN = "chat.client.example";
    public static final String HOST_SH = "chat-sh.client.example";
    public static final String HOST_CD = "chat-cd.client.example";
    /**
     * Full base URLs that already include the scheme and end in "api/"; they are not final, so any
     * code may reassign them at runtime.
     */
    public static String BASE_URL_PRIMARY = "https://api2.vendornet.example/a/api/";
    public static String BASE_URL_PTT ="https://ptt.telco.example/a/api/";
    public static String BASE_URL_STAGING = "https://ptt-staging.telco.example/a/api/";
    /**
     * Written only by setBaseUrl in this class and null until that call.
     */
    public static String apiBaseUrl = null;

    /**
     * These page URLs contain the same "%@" token as PLACEHOLDER where a path segment belongs;
     * nothing in this class substitutes it.
     */
    public static final String FAQ_URL = "http://e.vendor.example/%@/faq/android/";
    public static final String TERMS_URL = "http://e.vendor.example/%@/terms/android/";
    public static final String RESET_PASSWORD_URL = "http://support.vendor.example/app/settings/resetPassword";
    public static final String ADDRESS_BOOK_HELP_URL = "http://e.vendor.example/%@/addressbook_help/android/";
    public static final String APK_INSTALL_URL = APP_SITE_URL
			+ "/en/install/apk";
    public static final String TOOLTIPS_URL = "http://e.vendor.example/%@/tooltips/android/";

    /**
     * Keys for JSON fields. ConnectionListResponse reads "data", "connectionList", "ip", "tcp" and
     * "udp" as literals equal to DATA_KEY, CONNECTION_LIST_KEY, IP_KEY, TCP_KEY and UDP_KEY, so
     * changing a value here does not change that parser.
     */
    public static final String STATUS_KEY = "status";
    public static final String MESSAGE_KEY = "message";
    public static final String TOKEN_KEY = "token";
    public static final String USER_KEY = "user";
    public static final String TB_ID_KEY = "tbId";
    public static final String FB_ID_KEY = "fbId";
    public static final String RENREN_ID_KEY = "renrenId";
    public static final String USERNAME_KEY = "username";
    public static final String FIRST_NAME_KEY = "firstname";
    public static final String LAST_NAME_KEY = "lastname";
    public static final String ACTUAL_NAME_KEY = "actualName";
    public static final String AVATAR_KEY = "avatar";
    public static final String AVATAR_URL_KEY = "avatarUrl";
    public static final String REGISTER_DATE_KEY = "registerDate";

    public static final String COUNTRY_KEY = "country";
    public static final String LAST_LOGIN_DATE_KEY = "lastLoginDate";
    public static final String EMAIL_KEY = "email";
    public static final String IP_KEY = "ip";
    public static final String PORT_KEY = "port";

    public static final String TCP_KEY = "tcp";
    public static final String UDP_KEY = "udp";
    public static final String GP_MAP_KEY = "gpMap";
    public static final String GROUP_NAME_KEY = "groupName";
    public static final String ENTRY_KEY = "entry";
    public static final String LIST_KEY = "list";

    public static final String IN_GROUP_KEY = "inGroup";
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String USER_TYPE_KEY = "User";
    public static final String FROM_FACEBOOK_KEY = "fromFacebook";
    public static final String CODE_KEY = "code";
    public static final String MSG_CODE_KEY = "msgCode";
    public static final String NOTICE_KEY = "notice";
    public static final String TITLE_KEY = "title";
    public static final String URL_KEY = "url";

    public static final String CREATE_DATE_KEY = "createDate";
    public static final String THUMBNAIL_KEY = "thumbnail";
    public static final String MESSAGE_ID_KEY = "messageId";
    public static final String FULL_KEY = "full";
    /**
     * THUMBNAIL_URL_KEY holds the same "thumbnail" value as THUMBNAIL_KEY, so both look up one
     * field.
     */
    public static final String THUMBNAIL_URL_KEY = "thumbnail";
    public static final String PHONE_KEY = "phone";
    public static final String FROM_NETWORK_KEY = "fromNetwork";
    public static final String LATEST_VERSION_KEY = "latestVersion";
    public static final String LATEST_VERSION_DESC_KEY = "latestVersionDescription";
    public static final String HOST_KEY = "host";
    public static final String USER_PROFILE_KEY = "userProfile";
    public static final String COMPANY_KEY = "company";
    public static final String JOB_TITLE_KEY = "jobTitle";
    public static final String SCHOOL_KEY = "school";

    public static final String CITY_KEY = "city";
    public static final String ABOUT_ME_KEY = "aboutMe";
    public static final String PRIVACY_SETTING_KEY = "privacySetting";
    public static final String SEARCH_KEY = "search";
    public static final String PROFILE_EMAIL_KEY = "profileEmail";
    public static final String WORK_EMAIL_KEY = "workEmail";
    public static final String SUGGEST_FRIENDS_KEY = "suggestFriends";

    public static final String SUGGEST_FRIEND_KEY = "suggestFriend";
    public static final String MUTUAL_FRIENDS_KEY = "mutualFriends";
    public static final String MUTUAL_FRIEND_KEY = "mutualFriend";
    public static final String INT_TYPE_KEY = "int";
    public static final String CONNECTION_LIST_KEY = "connectionList";
    public static final String STRING_TYPE_KEY = "string";
    public static final String STAFF_ID_KEY = "staffId";
    public static final String IS_AGENT_KEY = "isAgent";
    public static final String CAN_SEND_KEY = "canSend";
    /**
     * TITLE_FIELD_KEY equals TITLE_KEY ("title"), the same string as AdminPermissions.TITLE.
     */
    public static final String TITLE_FIELD_KEY = "title";

    public static final String RESPONSE_ROOT_KEY = "TalkBoxResponse";
    public static final String LOGIN_RESPONSE_KEY = "loginResponse";
    public static final String APPLICATION_OBJECT_KEY = "application";
    public static final String CONFIGURATION_KEY = "configuration";
    public static final String LOGO_KEY = "logo";
    public static final String FIELDS_KEY = "fields";
    public static final String DESC_KEY = "desc";

    public static final String NETWORK_PERMISSION_LEVELS_KEY = "networkPermissionLevels";
    public static final String NETWORK_PERMISSIONS_KEY = "networkPermissions";
    public static final String NETWORK_FIELDS_KEY = "networkFields";
    public static final String GROUP_PERMISSION_LEVELS_KEY = "groupPermissionLevels";
    public static final String GROUP_PERMISSIONS_KEY = "groupPermissions";
    public static final String GROUP_FIELDS_KEY = "groupFields";
    public static final String USER_PERMISSION_LEVELS_KEY = "userPermissionLevels";
    public static final String USER_PERMISSIONS_KEY = "userPermissions";
    public static final String USER_FIELDS_KEY = "userFields";
    public static final String NETWORKS_KEY = "networks";
    public static final String NETWORK_ID_KEY = "networkId";
    public static final String GROUPS_KEY = "groups";
    public static final String GROUP_ID_KEY = "groupId";
    public static final String USERS_KEY = "users";
    public static final String NETWORK_KEY = "network";
    public static final String GROUP_KEY = "group";
    public static final String APP_KEY = "appKey";
    public static final String PROFILE_PIC_KEY = "profilePic";

    public static final String DATA_KEY = "data";
    public static final String COUNTRY_CODE_KEY = "countryCode";
    public static final String PASS_CODE_KEY = "passCode";
    public static final String PERMISSION_LEVEL_KEY = "permissionLevel";
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String VALUE_KEY = "value";
    public static final String TYPE_KEY = "type";
    public static final String VER_CODE_KEY = "verCode";
    public static final String CUSTOM_FIELDS_KEY = "customFields";

    public static final String PROPERTIES_KEY = "properties";
    public static final String DELETE_INDIVIDUAL_KEY = "deleteIndvidual";
    public static final String DELETE_GROUP_KEY = "deleteGroup";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String SSL_ENABLED_KEY = "sslEnabled";
    public static final String SENDER_ID_KEY = "senderId";
    public static final String DURATION_KEY = "duration";
    public static final String DATETIME_KEY = "datetime";
    public static final String JSON_HEADER_KEY = "jsonHeader";
    public static final String ERROR_KEY = "error";

    /**
     * setBaseUrl appends API_PATH_PREFIX after the host, so every relative path in this class
     * lands under ".../api/".
     */
    public static final String API_PATH_PREFIX = "api/";
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    /**
     * Not final; setBaseUrl reads it on every call, so reassigning it, for example to HTTP_PREFIX,
     * changes both the prefix test and the scheme added to later base URLs.
     */
    public static String DEFAULT_SCHEME = ApiConfig.HTTPS_PREFIX;

    /**
     * Already absolute, so they do not depend on setBaseUrl or apiBaseUrl.
     */
    public static final String PUSH_API_URL = "http://androidpush.myvendor.example/android_push/api/";
    public static final String SOFTWARE_UPDATE_URL = "http://dev.vendornet.example/client/softwareUpdate_android.html";

    // URL Parameters
    public static final String PLACEHOLDER = "%@";
    /**
     * Filled by DeviceInfo calls during class initialization, so they are fixed once ApiConfig is
     * first used and are not compile-time constants; an exception thrown there would surface as
     * ExceptionInInitializerError on that first use.
     */
    public static final String DEVICE_MODEL = DeviceInfo.getDeviceModel();
    public static final String OS_VERSION = DeviceInfo.getOsVersion();
    public static final String DEFAULT_VERSION = "1";
    public static final String APP_VERSION_NAME = DeviceInfo.getAppVersionName();

    public static final String GET_PORT_ACTION = "getPort";
    public static final String USER_LOGIN_PATH = "user?action=login";
    /**
     * Paths ending in "?" take query parameters directly; USER_PATH and USER_SETTING_PATH share
     * the "user" resource, the latter with its action already set.
     */
    public static final String AVAILABLE_PORT_PATH = "availablePort?";
    public static final String CONNECTOR_PATH = "connector";
    
    public static final String CONFIG_PATH = "config?";
    
    /**
     * APPLICATION_PATH and CONNECTOR_PATH have no "?", so any query appended to them needs its own
     * separator.
     */
    public static final String APPLICATION_PATH = "application";
    public static final String NETWORK_PATH = "network?";
    public static final String USER_PATH = "user?";
    public static final String USER_SETTING_PATH = "user?action=setting";


    public static void setBaseUrl(String zoneCode)
    {
        String baseUrl = zoneCode;
        // Only a value already starting with DEFAULT_SCHEME is kept as given; every other value
        // gets DEFAULT_SCHEME put in front.
        if (!baseUrl.startsWith(DEFAULT_SCHEME)) {
            baseUrl = DEFAULT_SCHEME + baseUrl;
        }

        if(!baseUrl.endsWith("/"))
            apiBaseUrl = baseUrl + "/" + API_PATH_PREFIX;
        else
            apiBaseUrl = baseUrl + API_PATH_PREFIX;
    }
}
