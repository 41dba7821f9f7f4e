/*
 * Declares two callbacks: one with no arguments, and one that receives a single Contact.
 */
package unnamed;

public interface ContactObserver {
    void onContactsChanged();
    void onContactChanged(Contact contact);
}
