/*
 * LookupResultRunnable calls this with the task's key and result.
 */
package unnamed;

public interface LookupCallback {
    void onLookupResult(String key, Object value);
}
