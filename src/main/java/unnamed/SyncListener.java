/*
 * Callback run when online status has been updated.
 */
package unnamed;

public interface SyncListener {
    void onOnlineStatusUpdated();
}
