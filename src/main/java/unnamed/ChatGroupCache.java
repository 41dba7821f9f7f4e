/*
 * Base for group lookups: subclasses resolve a group id through getGroup and may fill the shared
 * groups map, a ConcurrentHashMap keyed by group id.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ChatGroupCache {
    protected ConcurrentHashMap<Integer, Group> groups = new ConcurrentHashMap<>();

    public abstract Group getGroup(int i);
}
