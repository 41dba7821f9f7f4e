/*
 * Base for the user, group and admin permission maps: permission keys mapped to lists of level
 * numbers, names for levels, and id-to-contact tables for members and pending members. Writes are
 * synchronized on the instance; reads use the concurrent maps without locking, and the list
 * getters return fresh copies built from a snapshot of the values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PermissionMap {
    protected ConcurrentHashMap<String, ArrayList<Integer>> permissionLevels = new ConcurrentHashMap();
    protected ConcurrentHashMap<Integer, String> levelNames = new ConcurrentHashMap();
    protected ConcurrentHashMap<String, ContactInfo> members = new ConcurrentHashMap();
    protected ConcurrentHashMap<String, ContactInfo> pendingMembers = new ConcurrentHashMap();

    /**
     * The given list itself is stored, so later addLevel and removeLevel calls change the caller's
     * list as well.
     */
    public synchronized void putLevels(String key, ArrayList<Integer> levels)
    {
      this.permissionLevels.put(key, levels);
    }

    /**
     * Does nothing for a key without a list, so putLevels has to run first; a level already
     * present is appended again.
     */
    public synchronized void addLevel(String key, int level)
    {
      if (this.permissionLevels.containsKey(key))
        ((ArrayList)this.permissionLevels.get(key)).add(Integer.valueOf(level));
    }

    public synchronized void removeLevel(String key, int level)
    {
      // Integer.valueOf selects remove(Object), deleting the first entry equal to level rather
      // than the element at index level.
      if (this.permissionLevels.containsKey(key))
        ((ArrayList)this.permissionLevels.get(key)).remove(Integer.valueOf(level));
    }

    /**
     * Example: with "CREATE_GROUP" mapped to [1, 3], level 3 gives true while level 2 or an
     * unknown key gives false. Reads without the lock the writers hold.
     */
    public boolean hasLevel(String key, int level)
    {
      boolean bool;
      if (!this.permissionLevels.containsKey(key))
        bool = false;
      else
        bool = ((ArrayList)this.permissionLevels.get(key)).contains(Integer.valueOf(level));

      return bool;
    }

    public synchronized void putLevelName(int level, String name)
    {
      this.levelNames.put(Integer.valueOf(level), name);
    }

    public synchronized void removeLevelName(int level)
    {
      this.levelNames.remove(Integer.valueOf(level));
    }

    public synchronized void putMember(String id, ContactInfo contact)
    {
      this.members.put(id, contact);
    }

    public synchronized void removeMember(String id)
    {
      this.members.remove(id);
    }

    public ContactInfo getMember(String id)
    {
      return (ContactInfo)this.members.get(id);
    }

    public ArrayList<ContactInfo> getMembers()
    {
      return new ArrayList(this.members.values());
    }

    /**
     * Order follows the map's iteration; names and ids fetched in separate calls may not line up
     * if members change in between.
     */
    public ArrayList<String> getMemberNames()
    {
      ArrayList list = new ArrayList();
      // Copying the values first gives the loop a fixed set while other threads update members.
      Iterator iterator = new ArrayList(this.members.values()).iterator();
      while (iterator.hasNext())
      {
        ContactInfo contact = (ContactInfo)iterator.next();
        list.add(contact.getName());
      }
      return list;
    }

    public ArrayList<String> getMemberIds()
    {
      ArrayList list = new ArrayList();
      Iterator iterator = new ArrayList(this.members.values()).iterator();
      while (iterator.hasNext())
      {
        ContactInfo contact = (ContactInfo)iterator.next();
        list.add(contact.getId());
      }
      return list;
    }

    public synchronized void putPendingMember(String id, ContactInfo contact)
    {
      this.pendingMembers.put(id, contact);
    }

    public synchronized void removePendingMember(String id)
    {
      this.pendingMembers.remove(id);
    }

    public ContactInfo getPendingMember(String id)
    {
      return (ContactInfo)this.pendingMembers.get(id);
    }

    public ArrayList<ContactInfo> getPendingMembers()
    {
      return new ArrayList(this.pendingMembers.values());
    }

    public ArrayList<String> getPendingMemberNames()
    {
      ArrayList list = new ArrayList();
      Iterator iterator = new ArrayList(this.pendingMembers.values()).iterator();
      while (iterator.hasNext())
      {
        ContactInfo contact = (ContactInfo)iterator.next();
        list.add(contact.getName());
      }
      return list;
    }

    public ArrayList<String> getPendingMemberIds()
    {
      ArrayList list = new ArrayList();
      Iterator iterator = new ArrayList(this.pendingMembers.values()).iterator();
      while (iterator.hasNext())
      {
        ContactInfo contact = (ContactInfo)iterator.next();
        list.add(contact.getId());
      }
      return list;
    }
}
