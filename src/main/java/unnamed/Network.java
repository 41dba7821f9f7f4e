/*
 * Holds a network's id, name, description, string properties and a map from member id to
 * permission level. The map accessors are synchronized on the Network object itself. update takes
 * that same lock on the source network while copying its maps, so both copies come from one
 * consistent state.
 */
package unnamed;

import java.util.HashMap;

/**
 * A network: id, name, logo (kept as the description), string properties and the permission
 * level of each member, keyed by member id.
 */
public class Network {
    private int itemId;
    private String name;
    private String description;
    private HashMap<String, String> properties = new HashMap<>();
    private HashMap<Integer, Integer> mappings = new HashMap<>();

    public int getItemId() {
        return this.itemId;
    }

    public void setId(int id) {
        this.itemId = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live map, not a copy. Code that iterates it must hold this network's lock, as
     * update does, to avoid racing with putProperty.
     */
    public synchronized HashMap<String, String> getProperties() {
        return this.properties;
    }

    public synchronized void putProperty(String key, String value) {
        this.properties.put(key, value);
    }

    public synchronized void putMapping(int memberId, int level) {
        this.mappings.put(memberId, level);
    }

    public synchronized void putAllMappings(HashMap<Integer, Integer> levels) {
        this.mappings.putAll(levels);
    }

    public synchronized HashMap<Integer, Integer> getMappings() {
        return this.mappings;
    }

    /**
     * Null when memberId has no entry.
     */
    public synchronized Integer getMapping(int memberId) {
        return this.mappings.get(memberId);
    }

    public synchronized boolean hasMapping(int memberId) {
        return this.mappings.containsKey(memberId);
    }

    /**
     * Takes over the fields of the given network, copying its maps as Group.copyFrom does.
     */
    public void update(Network network) {
        this.itemId = network.getItemId();
        this.name = network.getName();
        this.description = network.getDescription();
        // Holding the source's lock keeps its synchronized putters from changing the maps
        // mid-copy. The new HashMaps mean later puts on either network do not show up in the
        // other.
        synchronized (network) {
            this.properties = new HashMap<>(network.getProperties());
            this.mappings = new HashMap<>(network.getMappings());
        }
    }
}
