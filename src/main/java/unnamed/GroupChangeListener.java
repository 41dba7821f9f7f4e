/*
 * A single callback with no arguments, so it carries no details of what changed.
 */
package unnamed;

public interface GroupChangeListener {
    void onGroupsChanged();
}
