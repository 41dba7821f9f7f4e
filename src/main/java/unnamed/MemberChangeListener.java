/*
 * Callback for member additions, level changes and removals.
 */
package unnamed;

public interface MemberChangeListener {
	public void onMemberAdded(String memberId, int levelToAdd);
	public void onMemberChanged(String memberId, int levelToAdd);
	public void onMemberRemoved(String memberId);
}
