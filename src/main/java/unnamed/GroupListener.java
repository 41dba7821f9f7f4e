/*
 * Callbacks for one group's update and for a refresh of all groups.
 */
package unnamed;

public interface GroupListener {
    public void onGroupUpdated(Group group);

    public void onGroupsRefreshed();
}
