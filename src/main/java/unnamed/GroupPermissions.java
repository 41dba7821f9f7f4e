/*
 * Group-scope permission keys plus three group property names used with PermissionMap's tables.
 */
package unnamed;

public class GroupPermissions extends PermissionMap {

    public static final String MANAGE_LEAVE = "MANAGE_LEAVE";
    public static final String MANAGE_UPDATE = "MANAGE_UPDATE";
    public static final String HIDE_INFO = "HIDE_INFO";
    public static final String VIEW_ALL = "VIEW_ALL";
    public static final String BLOCK_VOICE = "BLOCK_VOICE";
    public static final String BLOCK_TEXT = "BLOCK_TEXT";
    public static final String BLOCK_IMAGE = "BLOCK_IMAGE";
    /**
     * These three hold camelCase field names, unlike the upper-case permission keys above.
     */
    public static final String GROUP_CREATOR_ID = "groupCreatorID";
    public static final String FREE_TO_JOIN = "freeToJoin";
    public static final String GROUP_PASSWORD_ENABLED = "groupPasswordEnabled";
}
