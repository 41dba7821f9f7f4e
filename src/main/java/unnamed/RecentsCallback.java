/*
 * Receives recents events as an int type and a Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface RecentsCallback {
    void onEvent(int type, Bundle data);
}
