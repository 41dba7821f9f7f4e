/*
 * Holds per-session state: session and account ids, a map of known users by id, and a
 * string-to-string settings map that typed getters interpret. Writers are synchronized, while
 * getters read the concurrent maps directly. Each settings getter uses a literal key equal to one
 * of the constants below and falls back to a default when the key is absent or its value does not
 * parse.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public class AppConfig {
    /**
     * Result of getVoiceLimit: UNLIMIT for a missing or zero limit, otherwise SOFT_LIMIT or
     * HARD_LIMIT depending on VOICE_MAX_SECONDS_SOFT.
     */
    public static enum VoiceLimit
    {
      UNLIMIT, HARD_LIMIT, SOFT_LIMIT;
    }

    private String sessionId;
    private String accountId;
    private ConcurrentHashMap<String, ContactInfo> usersById = new ConcurrentHashMap();
    private ConcurrentHashMap<String, String> settings = new ConcurrentHashMap();

    public static final String DEFAULT_NETWORK = "DEFAULT_NETWORK";
    public static final String UNREAD_DAYS = "UNREAD_DAYS";
    public static final String UNREAD_COUNT = "UNREAD_COUNT";
    public static final String DEFAULT_GROUP_PERMISSION_LEVEL = "DEFAULT_GROUP_PERMISSION_LEVEL";
    public static final String DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL = "DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL";
    public static final String VOICE_MAX_SECONDS = "VOICE_MAX_SECONDS";
    public static final String VOICE_MAX_SECONDS_SOFT = "VOICE_MAX_SECONDS_SOFT";
    public static final String MAX_GROUP_SIZE = "MAX_GROUP_SIZE";
    public static final String OPEN_GROUP_ENABLED = "OPEN_GROUP_ENABLED";

    public synchronized String getSessionId()
    {
      return this.sessionId;
    }

    public synchronized void setSessionId(String sessionId)
    {
      this.sessionId = sessionId;
    }

    public synchronized String getAccountId()
    {
      return this.accountId;
    }

    public synchronized void setAccountId(String accountId)
    {
      this.accountId = accountId;
    }

    /**
     * Values are kept as strings and parsed on every read; ConcurrentHashMap rejects a null key or
     * value with NullPointerException.
     */
    public synchronized void putSetting(String key, String value)
    {
      this.settings.put(key, value);
    }

    public synchronized void removeSetting(String key)
    {
      this.settings.remove(key);
    }

    /**
     * Returns -1 when the setting is missing or not an integer, e.g. "abc" gives -1 while "3"
     * gives 3; a stored "-1" cannot be told apart from a missing setting.
     */
    public int getDefaultGroupPermissionLevel()
    {
      int i;
      if (!this.settings.containsKey("DEFAULT_GROUP_PERMISSION_LEVEL"))
        i = -1;
      else {
        String str = this.settings.get("DEFAULT_GROUP_PERMISSION_LEVEL");
        
        i = -1;
        try
        {
          i = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
        }
      }
      return i;
    }

    /**
     * Same parsing and -1 fallback as getDefaultGroupPermissionLevel, for the creator's level.
     */
    public int getDefaultGroupCreatorPermissionLevel()
    {
      int i;
      if (!this.settings.containsKey("DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL"))
        i = -1;
      else {
        String str = this.settings.get("DEFAULT_GROUP_CREATOR_PERMISSION_LEVEL");
        
        i = -1;
        try
        {
          i = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
        }
      }
      return i;
    }

    /**
     * Trace: "30" with VOICE_MAX_SECONDS_SOFT "true" gives SOFT_LIMIT, "30" alone gives
     * HARD_LIMIT, and "0" or "abc" gives UNLIMIT because a failed parse leaves i at 0. A negative
     * value counts as a limit.
     */
    public VoiceLimit getVoiceLimit()
    {
      VoiceLimit voiceLimit;
      if (!this.settings.containsKey("VOICE_MAX_SECONDS"))
        voiceLimit = VoiceLimit.UNLIMIT;
      else {
        int i = 0;
        try {
          i = Integer.parseInt(this.settings.get("VOICE_MAX_SECONDS"));
        }
        catch (NumberFormatException e) {
        }
        if (i == 0)
          voiceLimit = VoiceLimit.UNLIMIT;
        else if (isVoiceMaxSecondsSoft())
          voiceLimit = VoiceLimit.SOFT_LIMIT;
        else
          voiceLimit = VoiceLimit.HARD_LIMIT;
      }
      return voiceLimit;
    }

    /**
     * Exact, case-sensitive match, so "TRUE" or "yes" read as false.
     */
    private boolean isVoiceMaxSecondsSoft()
    {
      boolean bool;
      if (!this.settings.containsKey("VOICE_MAX_SECONDS_SOFT"))
        bool = false;
      else
        bool = this.settings.get("VOICE_MAX_SECONDS_SOFT").equals("true");

      return bool;
    }

    /**
     * Missing or unparsable values give 0, the value getVoiceLimit treats as unlimited.
     */
    public int getVoiceMaxSeconds()
    {
      int i;
      if (!this.settings.containsKey("VOICE_MAX_SECONDS"))
        i = 0;
      else {
        String str = this.settings.get("VOICE_MAX_SECONDS");
        i = 0;
        try {
          i = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
        }
      }
      return i;
    }

    /**
     * Only the exact string "true" enables open groups; a missing key means disabled.
     */
    public boolean isOpenGroupEnabled()
    {
      boolean bool;
      if (!this.settings.containsKey("OPEN_GROUP_ENABLED")) {
        bool = false;
      } else {
        String str = this.settings.get("OPEN_GROUP_ENABLED");
        bool = false;
        if (str != null)
          bool = str.equals("true");
      }

      return bool;
    }

    public synchronized void putUser(String id, ContactInfo contact)
    {
      this.usersById.put(id, contact);
    }

    public synchronized void removeUser(String id)
    {
      this.usersById.remove(id);
    }

    public ContactInfo getUser(String id)
    {
      return (ContactInfo)this.usersById.get(id);
    }

    /**
     * Returns the live map, not a copy, so changes made through it bypass the synchronized putUser
     * and removeUser.
     */
    public ConcurrentHashMap<String, ContactInfo> getUsers()
    {
      return this.usersById;
    }
}
