package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * getName returns the cache key from keyFor, not groupName.
 */
public class Group extends NamedItem {
    private String groupName;
    private String description;
    private HashMap<String, String> properties = new HashMap<>();
    private HashMap<String, String> extras = new HashMap<>();
    private HashMap<Integer, Integer> volumes = new HashMap<>();
    private CopyOnWriteArrayList<GroupListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public int getItemId() {
        return this.itemId;
    }

    public int getId() {
        return this.itemId;
    }

    public void setGroupId(int i) {
        this.itemId = i;
    }

    @Override
    public String getName() {
        return keyFor(this.itemId);
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String str) {
        this.groupName = str;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    /**
     * Returns the live map. Callers that change it bypass this lock.
     */
    public synchronized HashMap<String, String> getProperties() {
        return this.properties;
    }

    public synchronized void putProperty(String str, String str2) {
        this.properties.put(str, str2);
    }

    public synchronized void removeProperty(String str) {
        this.properties.remove(str);
    }

    public synchronized String getProperty(String str) {
        return this.properties.get(str);
    }

    public void putExtra(String str, String str2) {
        this.extras.put(str, str2);
    }

    public void removeExtra(String str) {
        this.extras.remove(str);
    }

    public HashMap<String, String> getExtras() {
        return this.extras;
    }

    public synchronized void putVolume(int i, int i2) {
        this.volumes.put(i, i2);
    }

    /**
     * Throws NullPointerException for an id with no volume entry.
     */
    public synchronized int getVolume(int i) {
        return this.volumes.get(i).intValue();
    }

    public synchronized HashMap<Integer, Integer> getMembers() {
        return this.volumes;
    }

    public synchronized ArrayList<Integer> getMemberIds() {
        return new ArrayList<>(this.volumes.keySet());
    }

    /**
     * A member counts as active when its volume is nonzero.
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

    public synchronized void putAllVolumes(HashMap<Integer, Integer> volumeMap) {
        this.volumes.putAll(volumeMap);
    }

    public synchronized void removeVolume(int id) {
        this.volumes.remove(Integer.valueOf(id));
    }

    public synchronized boolean isActive(int id) {
        return getActiveIds().contains(id);
    }

    /**
     * Null and duplicate listeners are ignored. The copy-on-write list lets copyFrom iterate while
     * listeners change.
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
     * For example, keyFor(7) gives "chatGroup_7".
     */
    public static String keyFor(int groupId) {
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroup");
        builder.append("_");
        builder.append(groupId);
        return builder.toString();
    }
}
