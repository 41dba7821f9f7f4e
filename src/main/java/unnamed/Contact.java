/*
 * Holds one contact's id, alias, name and number, plus two string maps (properties and extras) and
 * a list of ContactObserver listeners that copyFrom notifies after overwriting the fields. Field
 * and property accessors synchronize on the instance; copyFrom, compareByName and the extras
 * methods do not. Ordering compares the stored names, while getName returns a label derived from
 * the id.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Contact extends NamedItem implements Comparable
{
    private String alias = null;
    private String name = null;
    private String number = null;

    private HashMap<String, String> extras = new HashMap<String, String>();
    /**
     * Created only by the no-argument constructor; the four-argument constructor leaves it null.
     */
    private CopyOnWriteArrayList<ContactObserver> listeners = null;
    private HashMap<String, String> properties = new HashMap<String, String>();

    @Override
    public int compareTo(Object another) {
        // A non-Contact argument throws ClassCastException from this cast.
        return compareByName((Contact) another);
    }

    public Contact() {
        this.properties = new HashMap<String, String>();
        listeners = new CopyOnWriteArrayList<ContactObserver>();
    }

    public Contact(int id, String alias, String name, String number) {
        itemId = id;
        this.name = name;
        this.number = number;
        this.alias = alias;
        extras = new HashMap<String, String>();
        properties = new HashMap<String, String>();
    }

    @Override
    public synchronized int getItemId() {
        return itemId;
    }

    public synchronized void setId(int id) {
        this.itemId = id;
    }

    /**
     * Returns a name built from the id, not the stored name; use getContactName for that.
     */
    @Override
    public String getName() {
        return Contact.defaultDisplayName(itemId);
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    public synchronized String getContactName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized String getNumber() {
        return number;
    }

    public synchronized void setNumber(String number) {
        this.number = number;
    }

    public synchronized HashMap<String, String> getProperties() {
        return properties;
    }

    public synchronized void putProperty(String key, String value) {
        properties.put(key, value);
    }

    public synchronized void removeProperty(String key) {
        properties.remove(key);
    }

    public synchronized String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Null and an already registered listener (by equals) are ignored, so each listener is called
     * once per change.
     */
    public synchronized void addListener(ContactObserver listener) {
        if (listener != null) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public synchronized void removeListener(ContactObserver listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live list; because it is copy-on-write, callers can iterate it while listeners
     * are added or removed.
     */
    public CopyOnWriteArrayList<ContactObserver> getListeners() {
        return listeners;
    }

    /**
     * Reads id, alias, name and number through the source's synchronized getters, one at a time.
     * It shares the source's properties map object rather than copying its entries, and leaves
     * extras untouched. Then it tells this contact's listeners, not the source's, and passes them
     * the source contact.
     */
    public void copyFrom(Contact contact) {
        this.itemId = contact.getItemId();
        this.alias = contact.getAlias();
        this.name = contact.getContactName();
        this.number = contact.getNumber();
        this.properties = contact.getProperties();

        for (ContactObserver listener : listeners) {
            listener.onContactChanged(contact);
        }
    }

    public int compareByName(Contact other) {
        // Uses String.compareTo, which is case-sensitive: "Bob" sorts before "alice" because 'B'
        // (66) is below 'a' (97).
        return this.name.compareTo(other.name);
    }

    public void putExtra(String key, String val) {
        extras.put(key, val);
    }

    public void removeExtra(String key) {
        extras.remove(key);
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    /**
     * For example, 42 gives "contact_42".
     */
    public static String defaultDisplayName(int networkId) {
        String name = "contact_"+networkId;
        return name;
    }
}
