/*
 * Callbacks for contacts being added or removed, with a single-contact form and a list form of
 * each.
 */
package unnamed;

import java.util.ArrayList;

public interface ContactListener
{
    public abstract void onContactsAdded(ArrayList<Contact> contacts);
    public abstract void onContactAdded(Contact updatedContact);
    public abstract void onContactsRemoved(ArrayList<Contact> contacts);
    public abstract void onContactRemoved(Contact deletedContact);
}
