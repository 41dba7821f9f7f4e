/*
 * Process-wide switches that any code can read or flip.
 */
package unnamed;

public class FeatureFlags {

	public static boolean LOGGING_ENABLED = true;
	
	public static boolean UPLOAD_ENABLED = true;
	
	public static boolean SYNC_ENABLED = true;
}
