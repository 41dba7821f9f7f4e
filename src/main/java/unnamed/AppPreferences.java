/*
 * Keeps the app's account, login, server, connection, streaming and user-setting values in one
 * private SharedPreferences file, mostly through static getter/setter pairs that reopen the file
 * through DeviceInfo.context on every call. DeviceInfo.context must therefore be set before any
 * method here runs. Enums are stored by ordinal, and the password and auth token are stored as hex
 * text after passing through DeviceInfo cipher helpers, then decoded by the matching getters.
 * setLoginStatus(UNLINKED) removes the account, credential and some session keys in a single
 * commit. createLoginChannel rebuilds a login Request from the stored login method and the
 * credentials saved by the other setters.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * All members are static, so the class is used without instances. Every public method other than
 * load and createLoginChannel is static synchronized, so within this class reads and edits of the
 * file run one at a time on the class lock.
 */
public class AppPreferences {
    /**
     * Name of the file every accessor opens in MODE_PRIVATE. Android returns one shared
     * SharedPreferences instance per name within a process, so all calls here see the same
     * in-memory values.
     */
    private static final String PREFERENCES_NAME = "TalkBoxData";

    // Accounts
    private static final String LOGIN_STATUS_KEY = "LoginStatus";
    /**
     * The string values, not the constant names, identify data already saved on a device. Editing
     * a value leaves whatever was stored under the old string unreachable. Every key from here
     * through SEARCH_SETTING_KEY is among those setLoginStatus removes on unlinking.
     */
    private static final String TB_ID_KEY = "TbId";
    private static final String USERNAME_KEY = "Username";
    /**
     * Shared by setEncryptedPassword and setRawPassword, so whichever ran last decides what both
     * getDecryptedPassword and getRawPassword read.
     */
    private static final String PASSWORD_KEY = "Password";
    private static final String FIRST_NAME_KEY = "FirstName";
    private static final String LAST_NAME_KEY = "LastName";
    private static final String PERSONAL_EMAIL_KEY = "PersonalEmail";
    private static final String WORK_EMAIL_KEY = "WorkEmail";
    private static final String AVATAR_URL_KEY = "Avatar_Url";
    private static final String LOCATION_KEY = "location";
    private static final String COMPANY_NAME_KEY = "company_name";
    private static final String JOB_TITLE_KEY = "job_title";
    private static final String EDUCATION_KEY = "education";
    private static final String ABOUT_ME_KEY = "about_me";
    private static final String PRIVACY_SETTING_KEY = "privacy_setting";
    private static final String SEARCH_SETTING_KEY = "search_setting";
    /**
     * Not removed by setLoginStatus(UNLINKED), so the chosen login method survives unlinking. It
     * reads back as NORMAL_CHANNEL when unset.
     */
    private static final String CURRENT_LOGIN_METHOD_KEY = "CURRENT_LOGIN_METHOD";

    private static final String DATE_KEY = "Date";
    private static final String STORAGE_TYPE_KEY = "StorageType";
    private static final String PHONE_NUMBER_KEY = "PhoneNumber";
    private static final String FIRST_LAUNCH_KEY = "IS_FIRST_LAUNCH";
    private static final String TOS_ACCEPTED_KEY = "IS_TOS_ACCEPTED";
    private static final String LOGIN_BEFORE_KEY = "IS_LOGIN_BEFORE";
    private static final String APP_VERSION_KEY = "APP_VERSION";

    // preferences
    private static final String POPUP_NOTIFICATION_KEY = "Setting_Popup_Notification";
    private static final String SOUND_NOTIFICATION_KEY = "Setting_Sound_Notification";
    private static final String VIBRATION_NOTIFICATION_KEY = "Setting_Vibration_Notification";
    private static final String AUTO_SCREEN_ON_KEY = "Setting_Auto_ScreenOn";
    private static final String PREVIEW_TEXT_MESSAGE_KEY = "Setting_Preview_Text_Message";
    private static final String ROAMING_KEY = "Setting_Roaming";

    /**
     * Holds the boolean passed to setStreamingChannelPreference as isNormal. It is removed on
     * unlinking, after which it reads false.
     */
    private static final String STREAMING_CHANNEL_PREFERENCE_KEY = "STREAMING_CHANNEL_PERFERENCE";
    private static final String STREAMING_MUTE_KEY = "STREAMING_IS_MUTE";
    private static final String STREAMING_AUDIO_TYPE_KEY = "STREAMING_AUDIO_TYPE";
    /**
     * The session id is removed on unlinking and then reads -1. The group flag under the next key
     * is not removed, so it keeps its last value.
     */
    private static final String STREAMING_SESSION_ID_KEY = "STEAMING_SESSION_ID";
    private static final String STREAMING_SESSION_GROUP_KEY = "STEAMING_SESSION_IS_GROUP";
    /**
     * When unset, the three interval keys up to TCP_FOREGROUND fall back to ConnectionConfig
     * constants. The TCP background key falls back to the literal 30 * 1000 in its getter.
     */
    private static final String UDP_KEEPALIVE_INTERVAL_KEY = "UDP_KEEPALIVE_HEART_BEAT_INTERVAL";
    private static final String UDP_IDENTITY_INTERVAL_KEY = "UDP_IDENTITY_HEART_BEAT_INTERVAL";
    private static final String TCP_FOREGROUND_INTERVAL_KEY = "TCP_HEART_BEAT_INTERVAL_FG";
    private static final String TCP_BACKGROUND_INTERVAL_KEY = "TCP_HEART_BEAT_INTERVAL_BG";

    private static final String SSL_ENABLED_KEY = "SSL_IS_ENABLE";
    /**
     * Stored and returned exactly as given, with none of the encoding used for the password and
     * token.
     */
    private static final String SSL_UDP_ENCRYPTION_KEY_KEY = "SSL_UDP_ENCRYPTION_KEY";

    /**
     * Read with default true, so removing it (clearAppActive or unlinking) makes isAppActive
     * report true rather than false.
     */
    private static final String APP_ACTIVE_KEY = "APP_IS_ACTIVE";
    private static final String DOMAIN_KEY = "DOMAIN";
    private static final String APP_KEY_KEY = "APP_KEY";

    /**
     * setPhoneAccount writes COUNTRY_CODE, PHONE, VIRTUAL_NUMBER and PHONE_SIM_IDENTIFIER
     * together, and setPasscode writes PASSCODE. All five are removed on unlinking.
     * createLoginChannel reads all of them except the SIM identifier.
     */
    private static final String COUNTRY_CODE_KEY = "COUNTRY_CODE_KEY";
    private static final String PHONE_KEY = "PHONE_KEY";
    private static final String PASSCODE_KEY = "PASSCODE_KEY";
    private static final String VIRTUAL_NUMBER_KEY = "IS_VIRTUAL_NUMBER_KEY";

    /**
     * getPhoneMcc and getPhoneMnc return null until a value is stored under these keys. Neither
     * key is removed on unlinking.
     */
    private static final String PHONE_MCC_KEY = "PHONE_MCC";
    private static final String PHONE_MNC_KEY = "PHONE_MNC";
    private static final String PHONE_SIM_IDENTIFIER_KEY = "PHONE_SIM_IDENTIFIER";


    private static final String STREAMING_AUDIO_GAIN_KEY = "STREAMING_AUDIO_GAIN";
    private static final String STREAMING_AUDIO_RECORD_GAIN_KEY = "STREAMING_AUDIO_RECORD_GAIN";

    private static final String AUTO_STREAMING_AUDIO_TUNING_KEY = "IS_AUTO_STREAMING_AUDIO_TUNING";

    private static final String REQUIRE_SIM_KEY = "APP_REQUIRE_SIM";

    /**
     * Stored as a string set, so the id list loses duplicates and order on its way through
     * storage.
     */
    private static final String MESSAGE_HISTORY_IDS_KEY = "MESSAGE_RECEIVE_HISTORY_ID_LIST";

    /**
     * Holds a TalkStyle ordinal, so the order of TalkStyle's constants is part of the stored
     * format.
     */
    private static final String TALK_STYLE_KEY = "Setting_Talk_Style";
    /**
     * Read with Android's KeyEvent.KEYCODE_HEADSETHOOK as the default when nothing is stored.
     */
    private static final String CONTROL_KEY_CODE_KEY = "Setting_Control_Key_Code";
    private static final String AUTO_PLAY_KEY = "Setting_Auto_Play";
    private static final String INACTIVE_ENABLED_KEY = "Setting_Inactive_Enabled";
    private static final String FIRST_RINGTONE_KEY = "Setting_First_Ringtone";
    private static final String SECOND_RINGTONE_KEY = "Setting_Second_Ringtone";
    private static final String THIRD_RINGTONE_KEY = "Setting_Third_Ringtone";

    /**
     * Bounds of the range setStorageType accepts. Any int below LOCAL or above REMOTE is dropped
     * without writing.
     */
    public static final int STORAGE_TYPE_LOCAL = 0;
    public static final int STORAGE_TYPE_REMOTE = 1;

    /**
     * The only two strings under CURRENT_LOGIN_METHOD_KEY that createLoginChannel turns into a
     * request. Any other stored string makes it return null.
     */
    public static final String NORMAL_CHANNEL = "normal_channel";
    public static final String MSISDN_CHANNEL = "msisdn_channel";


    /**
     * Public, unlike most keys, so code outside the class can name them. The staging flag reads
     * true when unset.
     */
    public static final String IS_STAGING_SERVER_KEY = "IS_STAGING_SERVER";
    public static final String STAGING_HOST_KEY = "STAGING_HOST";
    public static final String PRODUCTION_HOST_KEY = "PRODUCTION_HOST";

    public static final String API_DOMAIN_KEY = "API_DOMAIN";
    public static final String STAGING_API_DOMAIN_KEY = "STAGING_API_DOMAIN";

    /**
     * Holds the hex text produced by setAuthToken, not the token itself. It is removed by
     * clearAuthToken and by unlinking.
     */
    public static final String AUTH_TOKEN_KEY = "TALKBOX_TOKEN";

    /**
     * Read with default true and removed on unlinking, so after unlinking the session reads as
     * valid until setSessionValid(false) is called.
     */
    public static final String IS_SESSION_VALID_KEY = "IS_SESSION_VALID";

    /**
     * Read as a long with -1 when unset. It is removed on unlinking.
     */
    public static final String LAST_LOGIN_DATE_KEY = "LAST_LOGIN_DATE";

    /**
     * Key bytes passed with the token or password to DeviceInfo.reverseBitsXor and xorReverseBits.
     * getBytes() without a charset uses the platform default charset, so these bytes depend on it.
     * Changing either array makes values stored before the change decode differently through the
     * getters.
     */
    private static final byte[] TOKEN_CIPHER_KEY = "TOKEN_CIPHER_KEY_PLACEHOLDER".getBytes();
    private static final byte[] PASSWORD_CIPHER_KEY = "PASSWORD_CIPHER_KEY_PLACEHOLDER".getBytes();

    /**
     * Stored by ordinal under LOGIN_STATUS_KEY, so inserting or reordering constants changes how
     * saved values read back.
     */
    public static enum AccountLinkState {
        UNLINKED, LINKED
    }

    public static enum LoginMethod {
        PASSWORD_LOGIN, FACEBOOK_LOGIN, RENREN_LOGIN
    }

    /**
     * getTalkMode maps a TalkStyle to this enum by ordinal, so both must keep the same constants
     * in the same order. Today HoldToTalk is 0 and TapToTalk is 1 in both.
     */
    public static enum TalkMode {
        HoldToTalk, TapToTalk
    }

    /**
     * In the order of the string-array array_talk_style.
     */
    public static enum TalkStyle {
        /**
         * An ordinal read from storage that lies past these constants makes getTalkStyle throw
         * ArrayIndexOutOfBoundsException.
         */
        HoldToTalk, TapToTalk
    }

    /**
     * Copies the list into a HashSet because SharedPreferences stores string sets, not lists.
     * Duplicates collapse and order is lost, e.g. ["7","3","7"] is stored as {"3","7"}. A null
     * list throws NullPointerException at addAll, before anything is written.
     */
    public static synchronized void setMessageHistoryIds(ArrayList<String> ids) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();

        Set<String> containList = new HashSet<String>();
        containList.addAll(ids);
        ePref.putStringSet(MESSAGE_HISTORY_IDS_KEY, containList);
        ePref.commit();
    }

    /**
     * Returns null, not an empty list, when nothing was ever stored. A stored empty set comes back
     * as an empty list. Otherwise it returns a new ArrayList in the set's iteration order, which
     * need not match the order given to setMessageHistoryIds.
     */
    public static synchronized ArrayList<String> getMessageHistoryIds() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        Set<String> result = sPref.getStringSet(MESSAGE_HISTORY_IDS_KEY, null);
        if (result != null) {
            return new ArrayList<String>(result);
        } else
            return null;
    }

    public static synchronized void setSslEnabled(boolean enabled) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(SSL_ENABLED_KEY, enabled);
        // commit() writes to storage on the calling thread before returning, unlike apply(). Every
        // setter here ends the same way, so each one blocks the caller for a disk write while
        // holding the class lock.
        ePref.commit();
    }

    public static synchronized boolean isSslEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // SSL reads as disabled until setSslEnabled(true) has been stored.
        return sPref.getBoolean(SSL_ENABLED_KEY, false);
    }

    public static synchronized void setSslUdpEncryptionKey(String key) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(SSL_UDP_ENCRYPTION_KEY_KEY, key);
        ePref.commit();
    }

    public static synchronized String getSslUdpEncryptionKey() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null until set. Unlinking does not remove it.
        return sPref.getString(SSL_UDP_ENCRYPTION_KEY_KEY, null);
    }

    public static synchronized void setAppRequireSim(boolean required) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(REQUIRE_SIM_KEY, required);
        ePref.commit();
    }

    public static synchronized boolean isAppRequireSim() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads false when unset.
        return sPref.getBoolean(REQUIRE_SIM_KEY, false);
    }

    public static synchronized void setStreamingAudioRecordGain(float gain) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putFloat(STREAMING_AUDIO_RECORD_GAIN_KEY, gain);
        ePref.commit();
    }

    public static synchronized float getStreamingAudioRecordGain() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // When unset, reads 1 as a float (1.0f). getStreamingAudioGain below uses the same
        // default.
        return sPref.getFloat(STREAMING_AUDIO_RECORD_GAIN_KEY, 1);
    }

    public static synchronized void setStreamingAudioGain(float gain) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putFloat(STREAMING_AUDIO_GAIN_KEY, gain);
        ePref.commit();
    }

    public static synchronized float getStreamingAudioGain() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getFloat(STREAMING_AUDIO_GAIN_KEY, 1);
    }

    public static synchronized void setAutoStreamingAudioTuning(boolean auto) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(AUTO_STREAMING_AUDIO_TUNING_KEY, auto);
        ePref.commit();
    }

    public static synchronized boolean isAutoStreamingAudioTuning() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Automatic tuning reads as off until enabled.
        return sPref.getBoolean(AUTO_STREAMING_AUDIO_TUNING_KEY, false);
    }

    public static synchronized void setAppKey(String key) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(APP_KEY_KEY, key);
        ePref.commit();
    }

    public static synchronized String getAppKey() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null until set, and null again after unlinking removes APP_KEY_KEY.
        return sPref.getString(APP_KEY_KEY, null);
    }

    public static synchronized void setAppActive(boolean active) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(APP_ACTIVE_KEY, active);
        ePref.commit();
    }

    public static synchronized boolean isAppActive() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // The true default means a fresh install, or one whose key was cleared, reports the app as
        // active.
        return sPref.getBoolean(APP_ACTIVE_KEY, true);
    }

    /**
     * Unlike setAppActive(false), this removes the key, so isAppActive afterwards falls back to
     * its default of true.
     */
    public static synchronized void clearAppActive() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.remove(APP_ACTIVE_KEY);
        ePref.commit();
    }

    public static synchronized void setUdpKeepaliveHeartBeatInterval(int interval) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(UDP_KEEPALIVE_INTERVAL_KEY, interval);
        ePref.commit();
    }

    public static synchronized int getUdpKeepaliveHeartBeatInterval() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Uses ConnectionConfig.UDP_KEEP_ALIVE_HEART_BEAT_INTERVAL only while no value is stored.
        // Once set, the stored int wins, even if that constant later changes.
        return sPref.getInt(UDP_KEEPALIVE_INTERVAL_KEY,
                ConnectionConfig.UDP_KEEP_ALIVE_HEART_BEAT_INTERVAL);
    }

    public static synchronized void setUdpIdentityHeartBeatInterval(int interval) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(UDP_IDENTITY_INTERVAL_KEY, interval);
        ePref.commit();
    }

    public static synchronized int getUdpIdentityHeartBeatInterval() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Uses the ConnectionConfig identity interval only while nothing is stored under this key.
        return sPref.getInt(UDP_IDENTITY_INTERVAL_KEY,
                ConnectionConfig.UDP_IDENTITY_HEART_BEAT_INTERVAL);
    }

    public static synchronized void setTcpHeartBeatIntervalForeground(int interval) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(TCP_FOREGROUND_INTERVAL_KEY, interval);
        ePref.commit();
    }

    public static synchronized int getTcpHeartBeatIntervalForeground() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Uses the ConnectionConfig foreground interval only while nothing is stored under this
        // key.
        return sPref.getInt(TCP_FOREGROUND_INTERVAL_KEY,
                ConnectionConfig.TCP_HEART_BEAT_INTERVAL_FOREGROUND);
    }

    public static synchronized void setTcpHeartBeatIntervalBackground(int interval) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(TCP_BACKGROUND_INTERVAL_KEY, interval);
        ePref.commit();
    }

    public static synchronized int getTcpHeartBeatIntervalBackground() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Unset reads 30 * 1000 = 30000, a literal here, while the other three interval getters
        // default to ConnectionConfig constants.
        return sPref.getInt(TCP_BACKGROUND_INTERVAL_KEY, 30 * 1000);
    }

    public static synchronized void setSessionIsGroup(boolean isGroup) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(STREAMING_SESSION_GROUP_KEY, isGroup);
        ePref.commit();
    }

    public static synchronized boolean isSessionIsGroup() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads true when unset. Unlinking does not remove it, so it keeps its last stored value
        // across accounts.
        return sPref.getBoolean(STREAMING_SESSION_GROUP_KEY, true);
    }

    public static synchronized void setStreamingSessionId(int sessionId) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(STREAMING_SESSION_ID_KEY, sessionId);
        ePref.commit();
    }

    public static synchronized int getStreamingSessionId() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // -1 marks no stored session id, both on a fresh install and after unlinking removes the
        // key.
        return sPref.getInt(STREAMING_SESSION_ID_KEY, -1);
    }

    public static synchronized void setStreamingChannelPreference(boolean isNormal) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // The stored boolean is the caller's isNormal argument. isStreamingChannelPreference reads
        // false when unset.
        ePref.putBoolean(STREAMING_CHANNEL_PREFERENCE_KEY, isNormal);
        ePref.commit();

    }

    public static synchronized boolean isStreamingChannelPreference() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getBoolean(STREAMING_CHANNEL_PREFERENCE_KEY, false);
    }

    public static synchronized void setStreamingMuted(boolean isMuted) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(STREAMING_MUTE_KEY, isMuted);
        ePref.commit();
    }

    public static synchronized boolean isStreamingMuted() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Unmuted by default, and back to unmuted after unlinking removes the key.
        return sPref.getBoolean(STREAMING_MUTE_KEY, false);
    }

    public static synchronized void setStreamingAudioType(AudioConfig.OutputType outputType) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Stores the ordinal of the OutputType constant, so reordering AudioConfig.OutputType
        // changes which type a saved value maps to. A null outputType throws NullPointerException
        // here.
        ePref.putInt(STREAMING_AUDIO_TYPE_KEY, outputType.ordinal());
        ePref.commit();

    }

    public static synchronized AudioConfig.OutputType getStreamingAudioType() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // -1 works as the "never stored" marker because ordinals start at 0. With nothing stored
        // this returns TYPE_SPEAKER. A stored 0 returns values()[0], and a stored index at or past
        // values().length throws ArrayIndexOutOfBoundsException.
        int index = sPref.getInt(STREAMING_AUDIO_TYPE_KEY, -1);
        if (index != -1) {
            return AudioConfig.OutputType.values()[index];
        }
        else {
            return AudioConfig.OutputType.TYPE_SPEAKER;
        }

    }

    public static synchronized AccountLinkState getLoginStatus() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        int ordinal = sPref.getInt(LOGIN_STATUS_KEY, AccountLinkState.UNLINKED.ordinal());
        // With nothing stored, the default UNLINKED.ordinal() = 0 maps back to UNLINKED. Any
        // stored int other than 0 or 1 throws ArrayIndexOutOfBoundsException, since the enum has
        // two constants.
        return AccountLinkState.values()[ordinal];
    }

    public static synchronized void setLoginStatus(AccountLinkState status) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // The ordinal write and every removal below go into one editor and one commit, so the new
        // status and the wiped account data are saved together. A null status throws
        // NullPointerException here, before anything is written.
        ePref.putInt(LOGIN_STATUS_KEY, status.ordinal());
        // Only UNLINKED clears data. Setting LINKED writes just the ordinal and leaves all other
        // keys as they were.
        if (status == AccountLinkState.UNLINKED) {
            // Clean up personal data
            ePref.remove(USERNAME_KEY);
            ePref.remove(PASSWORD_KEY);
            ePref.remove(TB_ID_KEY);
            ePref.remove(FIRST_NAME_KEY);
            ePref.remove(LAST_NAME_KEY);
            ePref.remove(PERSONAL_EMAIL_KEY);
            ePref.remove(WORK_EMAIL_KEY);
            ePref.remove(AVATAR_URL_KEY);
            ePref.remove(LOCATION_KEY);
            ePref.remove(COMPANY_NAME_KEY);
            ePref.remove(JOB_TITLE_KEY);
            ePref.remove(EDUCATION_KEY);
            ePref.remove(ABOUT_ME_KEY);
            ePref.remove(PRIVACY_SETTING_KEY);
            ePref.remove(SEARCH_SETTING_KEY);
            ePref.remove(AUTH_TOKEN_KEY);
            ePref.remove(LAST_LOGIN_DATE_KEY);
            ePref.remove(IS_SESSION_VALID_KEY);
            // These removals reset streaming and session state: afterwards isStreamingMuted and
            // isStreamingChannelPreference read false, getStreamingSessionId reads -1, and
            // isAppActive and isSessionValid read true. Keys not listed here stay, such as the
            // login method, hosts and domains, SSL settings, talk and notification settings,
            // PHONE_NUMBER_KEY, MCC and MNC.
            ePref.remove(STREAMING_MUTE_KEY);
            ePref.remove(STREAMING_CHANNEL_PREFERENCE_KEY);
            ePref.remove(STREAMING_SESSION_ID_KEY);
            ePref.remove(APP_ACTIVE_KEY);
            ePref.remove(APP_KEY_KEY);
            ePref.remove(COUNTRY_CODE_KEY);
            ePref.remove(PHONE_KEY);
            ePref.remove(PASSCODE_KEY);
            ePref.remove(VIRTUAL_NUMBER_KEY);
            ePref.remove(PHONE_SIM_IDENTIFIER_KEY);
        }
        ePref.commit();
    }

    public static synchronized String getCurrentLoginMethod() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Defaults to NORMAL_CHANNEL, so with nothing stored createLoginChannel builds a password
        // login.
        return sPref.getString(CURRENT_LOGIN_METHOD_KEY, NORMAL_CHANNEL);
    }

    public static synchronized void setLoginMethodForChannel(Request channel) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // PasswordLoginRequest is tested first, so a request that passes both instanceof checks is
        // stored as NORMAL_CHANNEL. Any other Request type, or null, returns before commit(), so
        // the editor is dropped and nothing is written.
        if (channel instanceof PasswordLoginRequest) {
            ePref.putString(CURRENT_LOGIN_METHOD_KEY, NORMAL_CHANNEL);
        } else if (channel instanceof LoginRequest) {
            ePref.putString(CURRENT_LOGIN_METHOD_KEY, MSISDN_CHANNEL);
        } else
            return;
        ePref.commit();
    }

    /**
     * Stores the string as given, with no check. createLoginChannel recognizes only NORMAL_CHANNEL
     * and MSISDN_CHANNEL and returns null for anything else.
     */
    public static synchronized void setCurrentLoginMethod(String channel) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(CURRENT_LOGIN_METHOD_KEY, channel);
        ePref.commit();
    }

    /**
     * The staging host, domain, production host and both API domains all read null until set.
     * Unlinking does not remove any of them.
     */
    public static synchronized String getStagingHost() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(STAGING_HOST_KEY, null);
    }

    public static synchronized void setStagingHost(String host) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(STAGING_HOST_KEY, host);
        ePref.commit();
    }

    public static synchronized String getDomain() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(DOMAIN_KEY, null);
    }

    public static synchronized void setDomain(String domain) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(DOMAIN_KEY, domain);
        ePref.commit();
    }

    public static synchronized String getProductionHost() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(PRODUCTION_HOST_KEY, null);
    }

    public static synchronized void setProductionHost(String host) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(PRODUCTION_HOST_KEY, host);
        ePref.commit();
    }

    public static synchronized void setTbId(int tbId) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(TB_ID_KEY, tbId);
        ePref.commit();
    }

    public static synchronized int getTbId() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads 0 when unset, including after unlinking removes TB_ID_KEY.
        return sPref.getInt(TB_ID_KEY, 0);
    }

    public static synchronized void setUsername(String username) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(USERNAME_KEY, username);
        ePref.commit();
    }

    public static synchronized String getUsername() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null until set and after unlinking.
        return sPref.getString(USERNAME_KEY, null);
    }

    public static synchronized void setEncryptedPassword(String password) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Converts the password to bytes with ByteEncoder.stringToBytes, combines them with
        // PASSWORD_CIPHER_KEY through DeviceInfo.reverseBitsXor, then stores
        // HexUtils.toHexString(..., false) of the result. getDecryptedPassword runs the mirror
        // steps in reverse order: fromHexString, xorReverseBits, bytesToString.
        ePref.putString(PASSWORD_KEY,
                HexUtils.toHexString(DeviceInfo.reverseBitsXor(
                        ByteEncoder.stringToBytes(password),
                        PASSWORD_CIPHER_KEY), false));
        ePref.commit();
    }

    public static synchronized String getDecryptedPassword() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null when no password is stored. If PASSWORD_KEY was last written by setRawPassword,
        // that plain string is what reaches fromHexString here, not hex text from
        // setEncryptedPassword.
        String encoded = sPref.getString(PASSWORD_KEY, null);
        if (encoded != null)
            return ByteEncoder.bytesToString(DeviceInfo.xorReverseBits(HexUtils.fromHexString(encoded), PASSWORD_CIPHER_KEY));
        else
            return null;
    }

    /**
     * Writes the four phone-login fields in one commit, so readers never see a new country code
     * paired with an old phone. The passcode is written separately, through setPasscode.
     */
    public static synchronized void setPhoneAccount(String countryCode, String phone,
            boolean isVirtualNumber, String simIdentifier)
    {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(COUNTRY_CODE_KEY, countryCode);
        ePref.putString(PHONE_KEY, phone);
        ePref.putBoolean(VIRTUAL_NUMBER_KEY, isVirtualNumber);
        ePref.putString(PHONE_SIM_IDENTIFIER_KEY, simIdentifier);
        ePref.commit();
    }

    public static synchronized String getPhoneMcc() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null until a value is stored under PHONE_MCC_KEY. The MNC getter below behaves the same
        // way.
        return sPref.getString(PHONE_MCC_KEY, null);
    }

    public static synchronized String getPhoneMnc() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(PHONE_MNC_KEY, null);
    }

    public static synchronized String getPhoneSimIdentifier() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Written by setPhoneAccount and removed on unlinking. createLoginChannel does not read
        // it.
        return sPref.getString(PHONE_SIM_IDENTIFIER_KEY, null);
    }

    public static synchronized String getCountryCode() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(COUNTRY_CODE_KEY, null);
    }

    public static synchronized String getPhoneKey() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Returns the phone string saved by setPhoneAccount under PHONE_KEY. This is a different
        // key from PHONE_NUMBER_KEY, which getPhoneNumber reads.
        return sPref.getString(PHONE_KEY, null);
    }

    public static synchronized void setPasscode(String passcode) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(PASSCODE_KEY, passcode);
        ePref.commit();
    }

    public static synchronized String getPasscode() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null until set. createLoginChannel passes it, along with the phone fields, to
        // LoginRequest for MSISDN login.
        return sPref.getString(PASSCODE_KEY, null);
    }

    public static synchronized void setVirtualNumber(boolean isVirtualNumber) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(VIRTUAL_NUMBER_KEY, isVirtualNumber);
        ePref.commit();
    }

    public static synchronized boolean isVirtualNumber() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads false when unset. setPhoneAccount also writes this key.
        return sPref.getBoolean(VIRTUAL_NUMBER_KEY, false);
    }

    public static synchronized void setRawPassword(String password) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Stores the password unchanged under the same key setEncryptedPassword uses, overwriting
        // any hex text stored there.
        ePref.putString(PASSWORD_KEY, password);
        ePref.commit();
    }

    public static synchronized String getRawPassword() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(PASSWORD_KEY, null);
    }

    public static synchronized void setDate(String date) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Stored as the given string, with no parsing. Unlinking does not remove DATE_KEY.
        ePref.putString(DATE_KEY, date);
        ePref.commit();
    }

    public static synchronized String getDate() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(DATE_KEY, null);
    }

    public static synchronized void setStorageType(int type) {
        // Rejects values outside STORAGE_TYPE_LOCAL..STORAGE_TYPE_REMOTE before opening the file.
        // For example, setStorageType(2) or setStorageType(-1) returns without writing and leaves
        // the previous value in place.
        if (type < STORAGE_TYPE_LOCAL || type > STORAGE_TYPE_REMOTE) {
            return;
        }

        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(STORAGE_TYPE_KEY, type);
        ePref.commit();
    }

    public static synchronized int getStorageType() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads STORAGE_TYPE_LOCAL (0) when unset.
        return sPref.getInt(STORAGE_TYPE_KEY, STORAGE_TYPE_LOCAL);
    }

    public static synchronized boolean isPopupNotificationEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Notification defaults differ: popup and sound read false when unset, vibration and auto
        // screen-on read true, and roaming reads false. Unlinking clears none of them.
        return sPref.getBoolean(POPUP_NOTIFICATION_KEY, false);
    }

    public static synchronized void setPopupNotificationEnabled(boolean enabled) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(POPUP_NOTIFICATION_KEY, enabled);
        ePref.commit();
    }

    public static synchronized boolean isSoundNotificationEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getBoolean(SOUND_NOTIFICATION_KEY, false);
    }

    public static synchronized void setSoundNotificationEnabled(boolean enabled) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(SOUND_NOTIFICATION_KEY, enabled);
        ePref.commit();
    }

    public static synchronized boolean isVibrationNotificationEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getBoolean(VIBRATION_NOTIFICATION_KEY, true);
    }

    public static synchronized void setVibrationNotificationEnabled(boolean enabled) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(VIBRATION_NOTIFICATION_KEY, enabled);
        ePref.commit();
    }

    public static synchronized boolean isAutoScreenOnEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getBoolean(AUTO_SCREEN_ON_KEY, true);
    }

    public static synchronized void setAutoScreenOnEnabled(boolean enabled) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(AUTO_SCREEN_ON_KEY, enabled);
        ePref.commit();
    }

    public static synchronized boolean isRoamingEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getBoolean(ROAMING_KEY, false);
    }

    public static synchronized void setRoamingEnabled(boolean enabled) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(ROAMING_KEY, enabled);
        ePref.commit();
    }

    /**
     * PHONE_NUMBER_KEY is separate from the PHONE_KEY written by setPhoneAccount, and unlinking
     * does not remove it. Only clearPhoneNumber removes it, after which this returns null.
     */
    public static synchronized String getPhoneNumber() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(PHONE_NUMBER_KEY, null);
    }

    public static synchronized void setPhoneNumber(String phoneNumber) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(PHONE_NUMBER_KEY, phoneNumber);
        ePref.commit();
    }

    public static synchronized void clearPhoneNumber() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.remove(PHONE_NUMBER_KEY);
        ePref.commit();
    }

    public static synchronized boolean isFirstLaunch() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // True until setFirstLaunch(false) is stored, so any install that never stores the flag
        // counts as a first launch on every call.
        return sPref.getBoolean(FIRST_LAUNCH_KEY, true);
    }

    public static synchronized void setFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(FIRST_LAUNCH_KEY, isFirstLaunch);
        ePref.commit();
    }

    public static synchronized boolean isTosAccepted() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads false until acceptance is stored.
        return sPref.getBoolean(TOS_ACCEPTED_KEY, false);
    }

    public static synchronized void setTosAccepted(boolean isTosAccepted) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(TOS_ACCEPTED_KEY, isTosAccepted);
        ePref.commit();
    }

    public static synchronized boolean isLoginBefore() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getBoolean(LOGIN_BEFORE_KEY, false);
    }

    public static synchronized void setLoginBefore(boolean isLoginBefore) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(LOGIN_BEFORE_KEY, isLoginBefore);
        ePref.commit();
    }

    public static synchronized int getAppVersion() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads 1 when no version has been stored.
        return sPref.getInt(APP_VERSION_KEY, 1);
    }

    public static synchronized void setAppVersion(int version) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putInt(APP_VERSION_KEY, version);
        ePref.commit();
    }

    public static synchronized boolean isStagingServer() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, so until setStagingServer(false) is stored the app reads itself as
        // pointed at staging.
        return sPref.getBoolean(IS_STAGING_SERVER_KEY, true);
    }

    public static synchronized void setStagingServer(boolean isStagingServer) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(IS_STAGING_SERVER_KEY, isStagingServer);
        ePref.commit();
    }

    public static synchronized String getApiDomain() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(API_DOMAIN_KEY, null);
    }

    public static synchronized void setApiDomain(String apiDomain) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(API_DOMAIN_KEY, apiDomain);
        ePref.commit();
    }

    public static synchronized String getStagingApiDomain() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getString(STAGING_API_DOMAIN_KEY, null);
    }

    public static synchronized void setStagingApiDomain(String stagingApiDomain) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putString(STAGING_API_DOMAIN_KEY, stagingApiDomain);
        ePref.commit();
    }

    public static synchronized long getLastLoginDate() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // -1 when no date is stored, including after unlinking.
        return sPref.getLong(LAST_LOGIN_DATE_KEY, -1);
    }

    public static synchronized void setLastLoginDate(long lastLoginDate) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putLong(LAST_LOGIN_DATE_KEY, lastLoginDate);
        ePref.commit();
    }

    public static synchronized String getAuthToken() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        String encoded = sPref.getString(AUTH_TOKEN_KEY, null);
        // Null when the key is absent, for example after clearAuthToken or unlinking. Otherwise it
        // decodes the hex text and reverses the cipher step with TOKEN_CIPHER_KEY, in the order
        // opposite to setAuthToken.
        if (encoded != null)
            return ByteEncoder.bytesToString(DeviceInfo.xorReverseBits(HexUtils.fromHexString(encoded), TOKEN_CIPHER_KEY));
        else
            return null;
    }

    public static synchronized void setAuthToken(String token) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Encodes the token the same way setEncryptedPassword encodes the password, but with
        // TOKEN_CIPHER_KEY, so the two values cannot be decoded with each other's key.
        ePref.putString(AUTH_TOKEN_KEY,
                HexUtils.toHexString(DeviceInfo.reverseBitsXor(
                        ByteEncoder.stringToBytes(token),
                        TOKEN_CIPHER_KEY), false));
        ePref.commit();
    }

    public static synchronized void clearAuthToken() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.remove(AUTH_TOKEN_KEY);
        ePref.commit();
    }

    public static synchronized boolean isSessionValid() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads true when unset or after unlinking, so a session counts as valid until
        // setSessionValid(false) is stored.
        return sPref.getBoolean(IS_SESSION_VALID_KEY, true);
    }

    public static synchronized void setSessionValid(boolean valid) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(IS_SESSION_VALID_KEY, valid);
        ePref.commit();
    }

    /**
     * Not synchronized itself, so each getter below takes the class lock separately. A setter on
     * another thread can run between two reads, for example between getUsername and
     * getDecryptedPassword. Fields that were never stored are passed as null, e.g. NORMAL_CHANNEL
     * with no saved password yields a PasswordLoginRequest with a null password.
     */
    public static Request createLoginChannel() {
        String methodChannel = getCurrentLoginMethod();
        Request loginRequest = null;
        // methodChannel is non-null here: getCurrentLoginMethod falls back to NORMAL_CHANNEL, and
        // on Android, putString with null removes the key rather than storing null. A stored
        // string matching neither channel skips both branches and returns null.
        if (methodChannel.equals(NORMAL_CHANNEL)) {
            loginRequest = new PasswordLoginRequest(getUsername(), getDecryptedPassword());
        }
        else if (methodChannel.equals(MSISDN_CHANNEL)) {
            loginRequest = new LoginRequest(getCountryCode(), getPhoneKey(), isVirtualNumber(),
                    getPasscode());
        }

        return loginRequest;
    }

    /**
     * Every accessor reads the SharedPreferences itself, so there is nothing to load ahead.
     */
    public static void load() {
    }

    /**
     * Nothing sets a talk mode of its own; it follows the talk style chosen in the settings.
     */
    public static synchronized TalkMode getTalkMode() {
        // Example: a stored talk style of 1 gives TalkStyle.TapToTalk, whose ordinal 1 selects
        // TalkMode.TapToTalk.
        return TalkMode.values()[getTalkStyle().ordinal()];
    }

    public static synchronized TalkStyle getTalkStyle() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // With nothing stored this reads HoldToTalk's ordinal, 0. Any stored int at or past
        // TalkStyle.values().length throws ArrayIndexOutOfBoundsException.
        return TalkStyle.values()[sPref.getInt(TALK_STYLE_KEY, TalkStyle.HoldToTalk.ordinal())];
    }

    public static synchronized void setTalkStyle(TalkStyle style) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Stores the ordinal, so the position of each constant in TalkStyle is what persists, not
        // its name. A null style throws NullPointerException before the write.
        ePref.putInt(TALK_STYLE_KEY, style.ordinal());
        ePref.commit();
    }

    public static synchronized int getControlKeyCode() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return sPref.getInt(CONTROL_KEY_CODE_KEY, KeyEvent.KEYCODE_HEADSETHOOK);
    }

    public static synchronized boolean isAutoPlay() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Auto-play reads as off until set.
        return sPref.getBoolean(AUTO_PLAY_KEY, false);
    }

    public static synchronized void setAutoPlay(boolean autoPlay) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        ePref.putBoolean(AUTO_PLAY_KEY, autoPlay);
        ePref.commit();
    }

    public static synchronized boolean isInactiveEnabled() {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Reads true when unset.
        return sPref.getBoolean(INACTIVE_ENABLED_KEY, true);
    }

    public static synchronized String getFirstRingtone() {
        // Each of the three ringtone slots goes through the same private helpers and differs only
        // by key. The synchronized public wrappers supply the class lock the helpers do not take
        // themselves.
        return getRingtone(FIRST_RINGTONE_KEY);
    }

    public static synchronized void setFirstRingtone(String uri) {
        setRingtone(FIRST_RINGTONE_KEY, uri);
    }

    public static synchronized String getSecondRingtone() {
        return getRingtone(SECOND_RINGTONE_KEY);
    }

    public static synchronized void setSecondRingtone(String uri) {
        setRingtone(SECOND_RINGTONE_KEY, uri);
    }

    public static synchronized String getThirdRingtone() {
        return getRingtone(THIRD_RINGTONE_KEY);
    }

    public static synchronized void setThirdRingtone(String uri) {
        setRingtone(THIRD_RINGTONE_KEY, uri);
    }

    private static String getRingtone(String key) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Null when no ringtone has been stored for that slot.
        return sPref.getString(key, null);
    }

    private static void setRingtone(String key, String uri) {
        SharedPreferences sPref = DeviceInfo.context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ePref = sPref.edit();
        // Stores the uri unchanged. On Android, putString with a null value removes the key, so
        // the slot then reads null again.
        ePref.putString(key, uri);
        ePref.commit();
    }
}
