package unnamed;

import java.util.ArrayList;

/**
 * Remembers which history messages were played, by message id, in the app preferences.
 */
public class UnreadTracker {
    private ArrayList<String> readIds;

    public UnreadTracker() {
        readIds = AppPreferences.getMessageHistoryIds();
        // When no list has been saved yet, the tracker starts empty.
        if (readIds == null) {
            readIds = new ArrayList<String>();
        }
    }

    public synchronized boolean isRead(String msgId) {
        return readIds.contains(msgId);
    }

    public synchronized void markRead(String msgId) {
        // A repeated id is neither added nor saved. Each new id rewrites the whole list to
        // preferences.
        if (!readIds.contains(msgId)) {
            readIds.add(msgId);
            AppPreferences.setMessageHistoryIds(readIds);
        }
    }
}
