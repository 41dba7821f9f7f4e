/*
 * Chat group model holding a name, a description, string properties, string extras and a map from
 * member id to level. Property and level methods synchronize on the group. copyFrom snapshots
 * another group's maps under that group's lock, swaps them in under its own, then tells each
 * registered GroupListener. Members whose level is nonzero count as active. getName returns a key
 * derived from the id through keyFor rather than the display name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Group extends NamedItem {
    private String groupName;
    private String description;
    /**
     * Guarded by this group's monitor, as is volumes; getProperties returns the live map rather
     * than a copy.
     */
    private HashMap<String, String> properties = new HashMap<>();
    /**
     * Extras methods take no lock, and copyFrom replaces this map with a new one.
     */
    private HashMap<String, String> extras = new HashMap<>();
    /**
     * Member id to level; a level of 0 marks a member who is present but not active.
     */
    private HashMap<Integer, Integer> volumes = new HashMap<>();
    /**
     * Copy-on-write, so copyFrom can iterate the listeners without holding the lock while other
     * threads add or remove.
     */
    private CopyOnWriteArrayList<GroupListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public int getItemId() {
        return this.itemId;
    }

    public int getId() {
        return this.itemId;
    }

    public void setGroupId(int id) {
        this.itemId = id;
    }

    /**
     * Returns keyFor(itemId), e.g. id 12 gives chatGroup_12, not the group name.
     */
    @Override
    public String getName() {
        return keyFor(this.itemId);
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String name) {
        this.groupName = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public synchronized HashMap<String, String> getProperties() {
        return this.properties;
    }

    public synchronized void putProperty(String key, String value) {
        this.properties.put(key, value);
    }

    public synchronized void removeProperty(String key) {
        this.properties.remove(key);
    }

    public synchronized String getProperty(String key) {
        return this.properties.get(key);
    }

    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }

    public void removeExtra(String key) {
        this.extras.remove(key);
    }

    public HashMap<String, String> getExtras() {
        return this.extras;
    }

    public synchronized void putMemberLevel(int memberId, int level) {
        this.volumes.put(memberId, level);
    }

    /**
     * Throws NullPointerException for an id with no level entry.
     */
    public synchronized int getMemberLevel(int memberId) {
        return this.volumes.get(memberId).intValue();
    }

    public synchronized HashMap<Integer, Integer> getMembers() {
        return this.volumes;
    }

    /**
     * Returns a fresh list, so callers may change it without touching the group.
     */
    public synchronized ArrayList<Integer> getMemberIds() {
        return new ArrayList<>(this.volumes.keySet());
    }

    /**
     * A member counts as active when its level is nonzero.
     */
    public synchronized ArrayList<Integer> getActiveIds() {
        ArrayList<Integer> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : this.volumes.entrySet()) {
            int contactId = entry.getKey().intValue();
            if (entry.getValue().intValue() != 0) {
                list.add(Integer.valueOf(contactId));
            }
        }

        return list;
    }

    public synchronized void putAllMemberLevels(HashMap<Integer, Integer> levels) {
        this.volumes.putAll(levels);
    }

    public synchronized void removeMember(int id) {
        this.volumes.remove(Integer.valueOf(id));
    }

    /**
     * Rebuilds the active list on each call, so the cost grows with the member count.
     */
    public synchronized boolean isActive(int id) {
        return getActiveIds().contains(id);
    }

    /**
     * Ignores null and any listener already registered, so each listener is notified once per
     * update.
     */
    public synchronized void addListener(GroupListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public synchronized void removeListener(GroupListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Copies the source group's maps, so later edits to either group do not show in the other.
     * Listeners are not copied, and each is notified with the source group.
     */
    public void copyFrom(Group group) {
        this.itemId = group.getItemId();
        this.groupName = group.getGroupName();
        this.description = group.getDescription();
        HashMap<String, String> propertiesCopy;
        HashMap<Integer, Integer> volumesCopy;
        synchronized (group) {
            propertiesCopy = new HashMap<>(group.getProperties());
            volumesCopy = new HashMap<>(group.getMembers());
        }
        this.extras = new HashMap<>(group.getExtras());
        synchronized (this) {
            this.properties = propertiesCopy;
            this.volumes = volumesCopy;
        }
        for (GroupListener listener : this.listeners) {
            listener.onGroupUpdated(group);
        }
    }

    /**
     * Joins the prefix, an underscore and the id; a negative id keeps its minus sign, e.g. -3
     * gives chatGroup_-3.
     */
    public static String keyFor(int groupId) {
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroup");
        builder.append("_");
        builder.append(groupId);
        return builder.toString();
    }
}
