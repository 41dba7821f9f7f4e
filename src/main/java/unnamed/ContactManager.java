/*
 * Abstract base for contact management that owns the listener lists, an id-to-contact map and a
 * 15-entry LRU cache for subclasses, and a list of online user ids. Connection, group-change and
 * sync listeners are each registered once through synchronized add methods. The matching notify
 * method then calls them in order. Subclasses supply contact loading and the private-message
 * permission check.
 */
package unnamed;

import android.util.LruCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContactManager
{
    protected ArrayList<Date> timestamps = new ArrayList<Date>();
    protected ArrayList<Integer> onlineIds = new ArrayList<Integer>();
    protected CopyOnWriteArrayList<ContactListener> contactListeners = new CopyOnWriteArrayList<ContactListener>();
    protected CopyOnWriteArrayList<ContactUpdateListener> updateListeners = new CopyOnWriteArrayList<ContactUpdateListener>();
    protected CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    protected LruCache<Integer, Contact> contactCache;
    protected CopyOnWriteArrayList<GroupChangeListener> statusListeners = new CopyOnWriteArrayList<GroupChangeListener>();
    protected CopyOnWriteArrayList<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();
    protected ConcurrentHashMap<Integer, Contact> contactMap = new ConcurrentHashMap<Integer, Contact>();

    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, so the cache holds at most 15
     * contacts.
     */
    private static final int CACHE_SIZE = 15;

    public ContactManager() {
        contactCache = new LruCache<Integer, Contact>(CACHE_SIZE);
    }

    public synchronized void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            if (!connectionListeners.contains(listener)) {
                connectionListeners.add(listener);
            }
        }
    }

    public synchronized void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public synchronized void addGroupChangeListener(GroupChangeListener listener) {
        if (listener != null) {
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
    }

    public synchronized void removeGroupChangeListener(GroupChangeListener listener) {
        statusListeners.remove(listener);
    }

    public synchronized void addSyncListener(SyncListener listener) {
        if (listener != null) {
            if (!syncListeners.contains(listener)) {
                syncListeners.add(listener);
            }
        }
    }

    public synchronized void removeSyncListener(SyncListener listener) {
        syncListeners.remove(listener);
    }

    /**
     * The notify methods are not synchronized. Each loop runs over a snapshot of the copy-on-write
     * list, so a listener added during the loop is not called that round.
     */
    public void notifyConnectionListeners() {
        for (ConnectionListener listener : connectionListeners) {
            listener.onChanged();
        }
    }

    public void notifyStatusListeners() {
        for (GroupChangeListener observer : statusListeners) {
            observer.onGroupsChanged();
        }
    }

    public void notifySyncListeners() {
        for (SyncListener listener : syncListeners) {
            listener.onOnlineStatusUpdated();
        }
    }

    public abstract Contact loadContact(int targetId);

    public abstract boolean hasPrivateMessagePermission(int id);

    /**
     * Returns the live list, so callers see, and can change, the same ids that addOnline and
     * removeOnline edit.
     */
    public ArrayList<Integer> getOnlineIds() {
        return onlineIds;
    }

    /**
     * Keeps ids unique: with onlineIds [3] and list [3, 5, 5], the result is [3, 5]. Each contains
     * check scans the whole list.
     */
    public void addOnline(ArrayList<Integer> list) {
        for (Integer uid : list) {
            if (!onlineIds.contains(uid)) {
                onlineIds.add(uid);
            }
        }
    }

    public void removeOnline(ArrayList<Integer> list) {
        for (Integer uid : list) {
            // Because uid is an Integer, this calls remove(Object) and removes the value, not the
            // index: removing 5 from [3, 5] leaves [3]. Ids that are absent are ignored.
            onlineIds.remove(uid);
        }
    }
}
