/*
 * Callbacks for a contact being added, removed or changed, or changing status.
 */
package unnamed;

public interface ContactUpdateListener
{
    public void onContactAdded(Contact contact);

    public void onContactRemoved(Contact contact);

    public void onContactChanged(Contact contact);

    public void onContactStatusChanged(Contact contact);
}
