/*
 * Tracks which user ids are online from JSON that the message router delivers. It also serves
 * contacts from an in-memory map backed by the session's data store and, when both miss, by a
 * blocking server fetch. A lookup tries contactMap, then the data store (the user record for the
 * session's own network id), then ChatApi, and puts any hit from a later source into contactMap.
 * start and sync refill the map from the data store, and stop empties it. Each online-status
 * message is parsed on a new thread, applied to onlineIds and announced to sync listeners.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineStatusManager extends ContactManager implements MessageHandler
{
    private TalkBoxSession app;

    public OnlineStatusManager(TalkBoxSession app) {
        this.app = app;

        // Registers this object for seven message types, but onMessage acts only on type 28; the
        // other types reach the default branch and are ignored here.
        MessageRouter networkQueue = app.getMessageRouter();
        networkQueue.setHandler(Short.valueOf((short) 1), this);
        networkQueue.setHandler(Short.valueOf((short) 2), this);
        networkQueue.setHandler(Short.valueOf((short) 22), this);
        networkQueue.setHandler(Short.valueOf((short) 23), this);
        networkQueue.setHandler(Short.valueOf((short) 204), this);
        networkQueue.setHandler(Short.valueOf((short) 205), this);

        networkQueue.setHandler(Short.valueOf((short) 28), this);
    }

    @Override
    public void onMessage(final MessageHeader message) {
        switch (message.getMessageType()) {
            // online status update carried as JSON
            case 28:
                // Each type-28 message gets its own thread, so parsing and logging run off the
                // router's calling thread, and several updates may edit onlineIds at once.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (message instanceof DataMessage) {
                            DataMessage msg = (DataMessage) message;
                            byte data[] = msg.getData();
                            String jsonData = null;
                            try {
                                // Java always supports UTF-8, so this catch does not run in
                                // practice.
                                jsonData = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject json = new JSONObject(jsonData);

                                Logger.info("Talkbox", "Online JSON Object = " + json.toString(3));
                                // Sync listeners hear only about updates whose type was
                                // recognised.
                                if (applyOnlineStatus(json)) {
                                    Logger.info("Talkbox", "online status updated");
                                    notifySyncListeners();
                                } else {
                                    Logger.info("Talkbox", "online status update fail!");
                                }

                                Logger.info("Talkbox", "Online User List =" + onlineIds.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;

            default:
                break;
        }
    }

    /**
     * Expects an object such as {"type":"online_status","online":[3,5],"offline":[7]}: 3 and 5 are
     * added to onlineIds if absent, 7 is removed, and it returns true. It returns true for the
     * right type even with neither array. It returns false when type is missing or different, or
     * when a JSON error occurs. Online ids are applied before the offline array is read, so an
     * error there leaves the online part applied yet returns false.
     */
    public boolean applyOnlineStatus(JSONObject json) {
        boolean rvalue = false;
        try {
            Logger.info("Talkbox", "online status json = " + json.toString(3));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        if (json.has("type")) {
            try {
                String type = (String) json.get("type");
                if (type.equals("online_status")) {
                    if (json.has("online")) {
                        JSONArray onlineUids = json.getJSONArray("online");
                        ArrayList<Integer> onlineList = new ArrayList<Integer>();
                        if (onlineUids != null) {
                            for (int i = 0, lim = onlineUids.length(); i < lim; i++) {
                                // Elements must be held as Integer for this cast to succeed.
                                Number userId = (Number) onlineUids.get(i);
                                onlineList.add((Integer) userId);
                            }
                        }
                        // An empty array skips addOnline; the same holds for removeOnline below.
                        if (onlineList.size() > 0) {
                            addOnline(onlineList);
                        }
                    }

                    if (json.has("offline")) {
                        JSONArray offlineUids = json.getJSONArray("offline");
                        ArrayList<Integer> offlineList = new ArrayList<Integer>();
                        if (offlineUids != null) {
                            for (int i = 0, lim = offlineUids.length(); i < lim; i++) {
                                Number userId = (Number) offlineUids.get(i);
                                offlineList.add((Integer) userId);
                            }
                        }
                        if (offlineList.size() > 0) {
                            removeOnline(offlineList);
                        }
                    }
                    rvalue = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rvalue;
    }

    private static final long ONLINE_TIMEOUT_MS = 3600000; // 1hr

    public void reloadContacts() {
        // Between clear and putAll the map is empty, so a lookup in that gap misses it and falls
        // back to the data store or the server.
        if (contactMap != null) {
            contactMap.clear();
            contactMap.putAll(app.getDataStore().getContactMap());
        }
    }

    @Override
    public Contact loadContact(int targetId) {
        // Both this and getContact(int) take the local path, with a server fetch only when the map
        // and the data store both miss.
        return getContact(targetId, false);
    }

    public Contact getContact(int targetId) {
        return getContact(targetId, false);
    }

    public Contact getOwnContact() {
        // Uses the session's network id as the contact id, which getLocalContact answers from the
        // data store's user record.
        return getContact(app.getNetworkId());
    }

    /**
     * Keeps a contact already held, so that its listeners hear the update made through getContact.
     */
    public void cache(Contact contact) {
        contactMap.putIfAbsent(contact.getItemId(), contact);
    }

    /**
     * Reloads the contacts after the server data was downloaded again.
     */
    public void sync() {
        reloadContacts();
    }

    /**
     * Reloads the contacts and tells the listeners that contacts and groups changed.
     */
    public void start() {
        reloadContacts();
        notifyConnectionListeners();
        notifyStatusListeners();
    }

    /**
     * Drops the held contacts, so later lookups read them again.
     */
    public void stop() {
        contactMap.clear();
    }

    /**
     * Asks ChatApi for the target using the session id and the admin permissions' pending and
     * member id lists. It caches a contact found in a successful result. On failure or a missing
     * entry it returns null and leaves the map alone.
     */
    public Contact fetchContactFromServer(int targetId) {
        Contact contact = null;

        UserList userList = ChatApi.getUsers(targetId, app.getSessionId(), app.getNetworkInfo().getAdminPermissions().getPendingMemberIds(), app.getNetworkInfo().getAdminPermissions().getMemberIds());
        if (userList != null && userList.isSuccess()) {
            contact = (Contact) userList.getUsers().get(targetId);
            if (contact != null) {
                contactMap.put(targetId, contact);
                Logger.info("TalkBox", "Get contact by API: " + contact.getItemId() + "/" + contact.getContactName());
            }
        }

        return contact;
    }

    public Contact getLocalContact(int targetId) {
        // Holding the map's monitor makes check, load and put one step among callers that take the
        // same lock, so two of them do not both load the same id.
        synchronized (contactMap) {
            Contact contact = null;

            contact = contactMap.get(targetId);
            if (contact == null) {
                if (targetId == app.getNetworkId()) {
                    contact = app.getDataStore().getUserRecord();
                } else {
                    contact = app.getDataStore().getContact(targetId);
                }
                if (contact != null) {
                    contactMap.put(targetId, contact);
                    Logger.info("TalkBox", "Get contact by Local: " + contact.getItemId() + "/" + contact.getContactName() + "/" + contact.getNumber());
                }
            }

            return contact;
        }
    }

    /**
     * With remote set, it goes straight to the server and skips the map. Otherwise it tries
     * getLocalContact and, on a miss, fetches on a new thread while the caller waits.
     */
    protected Contact getContact(final int targetId, boolean remote) {
        synchronized (contactMap) {
            Contact contact = null;

            if (remote) {
                contact = fetchContactFromServer(targetId);
                return contact;
            } else {
                contact = getLocalContact(targetId);
            }

            if (contact == null) {
                // The caller blocks with no timeout until the fetch thread counts down, and keeps
                // the contactMap monitor meanwhile, so other locked lookups and updateContact wait
                // too. The worker's put does not need that monitor, since ConcurrentHashMap does
                // not lock on itself.
                final CountDownLatch latch = new CountDownLatch(1);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Contact lastContact = fetchContactFromServer(targetId);
                        if (lastContact != null) {
                            contactMap.put(targetId, lastContact);
                        }
                        latch.countDown();
                    }

                }).start();

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Null here means the server had no contact or the fetch failed. An interrupt also
                // reaches this line, possibly before the fetch has finished.
                contact = contactMap.get(targetId);

            }

            return contact;
        }
    }

    public void updateContact(Contact contact) {
        synchronized (contactMap) {
            // replace changes only an id that is already present; an unknown contact is not added.
            contactMap.replace(contact.getItemId(), contact);
        }
    }

    @Override
    public boolean hasPrivateMessagePermission(int id) {
        // Collects the mappings of the own id and of the target id from every network that has
        // one. It returns true if SEND_PRIVATE_MSG is granted at any of those ids, and false when
        // there is no mapping.
        DataStore groupset = app.getDataStore();
        ArrayList<Integer> list = new ArrayList<Integer>();
        ArrayList<Integer> tlist = new ArrayList<Integer>();
        for (Network n : groupset.getNetworkList()) {
            if (n.hasMapping(app.getNetworkId())) {
                list.add(n.getMapping(app.getNetworkId()));
            }
            if (n.hasMapping(id)) {
                tlist.add(n.getMapping(id));
            }
        }
        for (Integer networkId : list) {
            if (app.getDataStore().getAppConfig().getUserPermissions().hasLevel("SEND_PRIVATE_MSG", networkId)) {
                return true;
            }
        }
        for (Integer networkId : tlist) {
            if (app.getDataStore().getAppConfig().getUserPermissions().hasLevel("SEND_PRIVATE_MSG", networkId)) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<Contact> getContacts(ArrayList<Integer> members) {
        ArrayList<Contact> mContacts = new ArrayList<Contact>();

        for (Integer id : members) {
            // Ids with no contact are left out, so the result can be shorter than members; the
            // rest keep their order.
            if (app.getOnlineStatusManager().getContact(id) != null) {
                mContacts.add(app.getOnlineStatusManager().getContact(id));
            }
        }

        return mContacts;
    }
}
