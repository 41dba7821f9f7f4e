/*
 * Groups one AppConfig with the user, group and admin permission maps so they travel as a single
 * object; the references are set in the constructor and only read through getters.
 */
package unnamed;

public class ConfigBundle {
	/**
	 * A file name constant; nothing in this class reads it.
	 */
	public static final String APP_CONFIG_FILE = "appconfig.json";
	
	private AppConfig appConfig;
	private UserPermissions userPermissions;
	private GroupPermissions groupPermissions;
	private AdminPermissions adminPermissions;
	
	public ConfigBundle(AppConfig appConfig, UserPermissions userPermissions, 
			GroupPermissions groupPermissions, AdminPermissions adminPermissions) {
		this.appConfig = appConfig;
		this.userPermissions = userPermissions;
		this.groupPermissions = groupPermissions;
		this.adminPermissions = adminPermissions;
	}
	
	public AppConfig getAppConfig() {
		return appConfig;
	}
	
	public UserPermissions getUserPermissions() {
		return userPermissions;
	}
	
	public GroupPermissions getGroupPermissions() {
		return groupPermissions;
	}
	
	public AdminPermissions getAdminPermissions() {
		return adminPermissions;
	}

}
