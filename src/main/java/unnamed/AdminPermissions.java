/*
 * Holds admin permission keys and three profile field names on top of PermissionMap's level and
 * member tables, adding no behavior of its own.
 */
package unnamed;

public class AdminPermissions extends PermissionMap {

    public static final String ADMIN_LOGIN_VIEW_ALL = "ADMIN_LOGIN_VIEW_ALL";
    public static final String ADMIN_LOGIN_VIEW_NETWORK = "ADMIN_LOGIN_VIEW_NETWORK";
    public static final String ADMIN_LOGIN_VIEW_SELF = "ADMIN_LOGIN_VIEW_SELF";
	public static final String GENDER = "gender";
	public static final String TITLE = "title";
	public static final String PHONE = "phone";
}
