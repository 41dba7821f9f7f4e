/*
 * User-scope permission keys; VIEW_ALL's value has a space, unlike GroupPermissions.VIEW_ALL.
 */
package unnamed;

public class UserPermissions extends PermissionMap {

    public static final String MANAGE_USERS = "MANAGE_USERS";
    public static final String CREATE_GROUP = "CREATE_GROUP";
    public static final String HIDE_INFO = "HIDE_INFO";
    public static final String VIEW_ALL = "VIEW ALL";
    public static final String SEND_PRIVATE_MSG = "SEND_PRIVATE_MSG";
}
