/*
 * Keeps a per-user cache of JSON files in the app's files directory: app config, networks, groups,
 * contacts and the current user's own record. downloadAndOpen fetches each one from ChatApi in
 * turn, feeding permission ids from the config it just wrote into the later requests, and stores
 * each through writeJson. checkDataFiles instead accepts files already on disk if they parse.
 * Every getter re-reads and deserializes its file on each call through readJson, so results always
 * reflect the last write, and one read-write lock keeps each single read or write from overlapping
 * a write. The contact views are limited to network members the current user may message, as
 * decided by filterSendableUserIds.
 */
package unnamed;

import android.content.Context;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataStore {
    // File names
    public static final String APP_CONFIG_FILE = "appconfig.json";

    /**
     * Bare file names; getFilePath places each one inside the current user's own directory.
     */
    public static final String NETWORK_LIST_FILE = "networklist.json";
    public static final String GROUP_LIST_FILE = "grouplist.json";
    public static final String CONTACT_LIST_FILE = "contactlist.json";
    public static final String USER_RECORD_FILE = "userrecord.json";

    public static final String FAV_INDIVIDUAL = "fav_individual";
    public static final String FAV_GROUP = "fav_group";

    public static final String GENDER = "gender";
    public static final String TITLE = "title";
    public static final String PHONE = "phone";

    public HashMap<Integer, Network> networks;
    public HashMap<Integer, Group> groups;
    public HashMap<Integer, Contact> contacts;

    private Context context;
    /**
     * The signed-in user: picks the cache directory, is left out of the contact id lists, and
     * decides which groups count as the user's.
     */
    private int userId;
    /**
     * Set only by checkDataFiles and downloadAndOpen, and cleared by markNotReady; it is not tied
     * to the file contents afterwards.
     */
    private boolean ready = false;
    /**
     * Shared by readJson and writeJson for every file.
     */
    private JsonSerializer serializer;
    private TalkBoxSession session;

    /**
     * The lock guards only one file operation at a time, so a read followed by a write, such as a
     * get and then a save, can still interleave with another thread.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Only stores its arguments; no file is touched until a method reads or writes.
     */
    public DataStore(int userId, Context context, TalkBoxSession session) {
        this.userId = userId;
        this.context = context;
        this.session = session;
        serializer = new JsonSerializer();
    }

    public boolean isReady() {
        return ready;
    }

    public void markNotReady() {
        ready = false;
    }

    // check whether cache files exist and can be read
    public boolean checkDataFiles() {
        // The contact file is only logged. The user record must exist but is not parsed, and only
        // the config, network and group files must parse to a non-null value. A false result
        // leaves ready as it was.
        boolean flag = true;
        File appConfigFile, networkListFile, groupListFile, contactListFile, userRecordFile;
        try {
            appConfigFile = new File(getFilePath(APP_CONFIG_FILE));
            networkListFile = new File(getFilePath(NETWORK_LIST_FILE));
            groupListFile = new File(getFilePath(GROUP_LIST_FILE));
            contactListFile = new File(getFilePath(CONTACT_LIST_FILE));
            userRecordFile = new File(getFilePath(USER_RECORD_FILE));

            Logger.log("Talkbox", "appConfig exist :" + appConfigFile.exists());
            Logger.log("Talkbox", "networkListFile exist :" + networkListFile.exists());
            Logger.log("Talkbox", "groupListFile exist :" + groupListFile.exists());
            Logger.log("Talkbox", "contactListFile exist :" + contactListFile.exists());
            Logger.log("Talkbox", "userRecordFile exist :" + userRecordFile.exists());

            if (appConfigFile.exists() && networkListFile.exists() &&
                    groupListFile.exists() && userRecordFile.exists()) {
                try {
                    // Parse errors are not IOExceptions, so readJson passes them on, and they land
                    // in the catch below as false.
                    if (getAppConfig() == null ||
                            getNetworks() == null ||
                            getGroups() == null)
                        flag = false;
                    else {
                        ready = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    flag = false;
                }
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    public boolean downloadAndOpen(String dataToken) {
        // Has no effect unless assertions are enabled at run time, so a null token simply reaches
        // the requests.
        assert (dataToken != null);

        Logger.log("TalkBox", "ContactsJSONAdapter downloadAndOpen()");

        boolean isFetchSuccessful = false;

        // When offline, returns false before any file or the ready flag is touched.
        if (!DeviceInfo.isNetworkConnected()) {
            Logger.log("TalkBox", "ContactsJSONAdapter downloadAndOpen() fail - Device not online!");

            return isFetchSuccessful;
        }

        // Each request runs only if the one before it succeeded. Files already written stay
        // written when a later step fails, so the cache can end up mixing new and old files while
        // ready keeps its earlier value.
        try {
            // app config: groups, networks, app permissions
            GroupInfoResponse infoResponse = ChatApi.getApplications(dataToken);

            if (infoResponse != null && infoResponse.isSuccess()) {
                // group + network configs
                ConfigBundle appConfig = new ConfigBundle(
                        infoResponse.getGroupInfo(),
                        infoResponse.getNetworkPermissions(),
                        infoResponse.getGroupPermissions(),
                        infoResponse.getUserPermissions());

                // A failed write does not stop the sequence; it only keeps ready and the result
                // false at the end.
                boolean appConfigWritten = writeJson(appConfig, APP_CONFIG_FILE);

                /** network list */
                NetworkList networks = ChatApi.getAllNetworks(dataToken,
                        appConfig.getUserPermissions().getPendingMemberIds(),
                        appConfig.getUserPermissions().getMemberIds());

                // The network request used the user-permission pending and member ids from the
                // config just built.
                if (networks != null && networks.isSuccess()) {
                    boolean networksWritten = writeJson(networks.getNetworks(), NETWORK_LIST_FILE);

                    /** group list */
                    GroupListResponse groups = ChatApi.getAllGroups(dataToken,
                            appConfig.getGroupPermissions().getPendingMemberIds(),
                            appConfig.getGroupPermissions().getMemberIds());

                    if (groups != null && groups.isSuccess()) {
                        // The group file must be written before downloadContactList, because that
                        // method reads the network and group files back from disk. Its own outcome
                        // is not checked and does not affect the result.
                        boolean groupsWritten = writeJson(groups.getGroups(), GROUP_LIST_FILE);

                        /** contact list */
                        // The contact list will be created with entries from network list & group list
                        downloadContactList(dataToken);

                        /** user record */
                        UserList ul = ChatApi.getUsers(userId, dataToken,
                                appConfig.getAdminPermissions().getPendingMemberIds(),
                                appConfig.getAdminPermissions().getMemberIds());

                        if (ul != null && ul.isSuccess()) {
                            // The user list is a map keyed by user id, and only the current user's
                            // entry is stored.
                            Contact userRecord = ul.getUsers().get(userId);
                            boolean userRecordWritten = writeJson(userRecord, USER_RECORD_FILE);

                            // The contact file is not part of this check, so a failed contact
                            // download still allows success.
                            if (appConfigWritten && networksWritten && groupsWritten && userRecordWritten) {
                                Logger.log("TalkBox", "Config obj" + appConfig.getAppConfig().toString() +
                                        "Network config" + appConfig.getUserPermissions().toString() +
                                        "Group config" + appConfig.getGroupPermissions().toString());
                                ready = true;
                                isFetchSuccessful = true;
                                Logger.log("TalkBox", "ContactsJSONAdapter downloadAndOpen() success");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception along the way, including a missing permission block in the config,
            // ends here with false, and the files written so far are kept.
            e.printStackTrace();
            isFetchSuccessful = false;
            Logger.log("TalkBox", "ContactsJSONAdapter downloadAndOpen() fail - Exception occurs!");
        }
        return isFetchSuccessful;
    }

    // get application and setup
    public void downloadAppConfig(String dataToken) {
        // As in downloadAndOpen, a failed request leaves the stored config as it was.
        GroupInfoResponse infoResponse = ChatApi.getApplications(dataToken);
        if (!infoResponse.isSuccess()) {
            return;
        }
        // update app config
        writeJson(new ConfigBundle(
                infoResponse.getGroupInfo(),
                infoResponse.getNetworkPermissions(),
                infoResponse.getGroupPermissions(),
                infoResponse.getUserPermissions()), APP_CONFIG_FILE);
    }

    // download all contacts again
    public void downloadContactList(String dataToken) {
        // The config, network and group files must already exist and parse, since their results
        // are used without null checks.
        ConfigBundle appConfig = getAppConfig();
        ArrayList<Integer> networkUserIds = getReachableNetworkIds();
        ArrayList<Integer> userIdsInGroups = getGroupMemberIds();

        // Example: network members [5, 7] and group members [7, 9] merge to 5, 7 and 9 in no fixed
        // order.
        List<Integer> overallUserList = mergeUnique(networkUserIds, userIdsInGroups);
        Logger.log("Talkbox", "overalluserList = " + overallUserList.toString());

        // With no ids at all, no request is made and the contact file stays as it is.
        if (overallUserList.size() > 0) {
            UserList ul = ChatApi.getUsersByIds(new ArrayList<Integer>(overallUserList), dataToken,
                    appConfig.getAdminPermissions().getPendingMemberIds(),
                    appConfig.getAdminPermissions().getMemberIds());
            // Overwrites the whole contact file, so contacts not in this response are dropped. A
            // failed request leaves the file as it was.
            if (ul.isSuccess()) {
                // The online status manager is synced only after a successful download, so it
                // always sees the new list.
                writeJson(ul.getUsers(), CONTACT_LIST_FILE);

                // after downloading the latest user list, sync the transaction manager
                session.getOnlineStatusManager().sync();
            }
        }
    }

    /**
     * Obtains ids of the users reachable through all known networks
     */
    public ArrayList<Integer> getReachableNetworkIds() {
        // Despite the name, the result holds member user ids, taken from every network in the file
        // and filtered for messaging.
        ArrayList<Integer> originalIds = new ArrayList<Integer>(getNetworks().keySet());

        return filterSendableUserIds(originalIds);
    }

    /**
     * Given a list of network ids, collect the ids of their members that may be sent private messages
     *
     * @param userIds ids of the networks to scan
     * @return ids of the reachable members
     */
    public ArrayList<Integer> filterSendableUserIds(ArrayList<Integer> userIds) {
        // Network ids not found in the file are skipped, and so are networks where the current
        // user has no entry or a negative type. If the user's own type has the SEND_PRIVATE_MSG
        // level, every other member is added. Otherwise only members whose own type has that level
        // are added, which never includes the user, whose type just failed. Example: in {10:2,
        // 11:1, 12:3} with the current user 10, a passing type 2 gives [11, 12], and a failing one
        // gives only those of 11 and 12 whose types pass.
        assert (userIds != null);

        // The network and config files must both be readable; a null config fails at the log line
        // below.
        HashMap<Integer, Network> networks = getNetworks();
        HashMap<Integer, Integer> memberList;
        ArrayList<Integer> validUserIds = new ArrayList<Integer>();
        ConfigBundle appConfig = getAppConfig();

        Logger.log("talkbox", "appconfig " + appConfig.toString());
        Logger.log("Talkbox", "target networks =" + userIds.toString());

        for (Integer id : userIds) {
            if (networks.containsKey(id)) {
                memberList = networks.get(id).getMappings();

                // Does current user belong to this network?
                if (memberList.get(userId) != null) {
                    int userTypeInNetwork = memberList.get(userId);

                    // A negative type shuts the user out of this network. Zero still counts here,
                    // although the group and network membership scans below require a value above
                    // zero.
                    if (userTypeInNetwork >= 0) {
                        // User has send message permission
                        if (appConfig.getUserPermissions().hasLevel("SEND_PRIVATE_MSG", userTypeInNetwork)) {
                            for (HashMap.Entry<Integer, Integer> _entry : memberList.entrySet()) {
                                int _userId = _entry.getKey();
                                // The contains check keeps ids unique across networks, at a cost
                                // of a linear scan for each member.
                                if (!validUserIds.contains(_userId) && _userId != userId)
                                    validUserIds.add(_userId);
                            }
                        }
                        // No send message permission for network, determine by member's type
                        else {
                            for (HashMap.Entry<Integer, Integer> _entry : memberList.entrySet()) {
                                int _userId = _entry.getKey();
                                int _usertype = _entry.getValue();

                                // user has permission to send message & not currently in the list yet
                                if (appConfig.getUserPermissions().hasLevel("SEND_PRIVATE_MSG", _usertype)
                                        && !validUserIds.contains(_userId))
                                    validUserIds.add(_userId);
                            }
                        }
                    }
                }
            }
        }
        return validUserIds;
    }


    /**
     * Takes every member of every group whatever their member value, unlike getUserGroups, which
     * needs a value above zero. The local userId hides the field, so the field is compared as
     * this.userId.
     */
    public ArrayList<Integer> getGroupMemberIds() {
        HashMap<Integer, Group> groups = getGroups();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        for (HashMap.Entry<Integer, Group> _gEntry : groups.entrySet()) {
            HashMap<Integer, Integer> memberList = _gEntry.getValue().getMembers();
            for (HashMap.Entry<Integer, Integer> _mEntry : memberList.entrySet()) {
                int userId = _mEntry.getKey();
                if (!ids.contains(userId) && userId != this.userId)
                    ids.add(userId);
            }
        }

        return ids;
    }

    public ConfigBundle getAppConfig() {
        // Returns null if the file is missing or cannot be read.
        return readJson(APP_CONFIG_FILE, ConfigBundle.class);
    }

    /**
     * Replaces the whole file with the given map; changes made to a map from getNetworks are not
     * stored until it is passed back here.
     */
    public boolean saveNetworks(HashMap<Integer, Network> networks) {
        return writeJson(networks, NETWORK_LIST_FILE);
    }

    /**
     * The parameter hides the field, so this checks the given user, and only a member value above
     * zero counts.
     */
    public ArrayList<Network> getNetworksOfUser(int userId) {
        HashMap<Integer, Integer> memberList;
        ArrayList<Network> groupList = new ArrayList<Network>();

        ArrayList<Network> networks = new ArrayList<Network>(getNetworks().values());

        // scan each network
        for (Network net : networks) {
            memberList = net.getMappings();
            if (memberList.containsKey(userId) && memberList.get(userId) > 0) {
                groupList.add(net);
            }
        }

        return groupList;
    }

    public HashMap<Integer, Network> getNetworks() {
        // The anonymous TypeToken subclass keeps the generic map type so the JSON can be read back
        // into Integer keys and Network values. Each call returns a new map, or null if the file
        // is missing.
        return readJson(NETWORK_LIST_FILE, new TypeToken<HashMap<Integer, Network>>() {
        }.getType());
    }

    public ArrayList<Network> getNetworkList() {
        // Needs the network file present, since the null from a missing file is not checked here
        // or in the next two methods.
        return new ArrayList<Network>(getNetworks().values());
    }

    public ArrayList<Integer> getNetworkIds() {
        return new ArrayList<Integer>(getNetworks().keySet());
    }

    public Network getNetwork(int networkId) {
        // Null for an id that is not in the file.
        return getNetworks().get(networkId);
    }

    public boolean saveGroups(HashMap<Integer, Group> groups) {
        return writeJson(groups, GROUP_LIST_FILE);
    }

    public HashMap<Integer, Group> getGroups() {
        return readJson(GROUP_LIST_FILE, new TypeToken<HashMap<Integer, Group>>() {
        }.getType());
    }

    public ArrayList<Group> getGroupList() {
        return new ArrayList<Group>(getGroups().values());
    }

    public Group getGroup(int groupId) {
        // Reads and parses the group file twice; null if the file is missing or the id is unknown.
        return (getGroups() != null) ? getGroups().get(groupId) : null;
    }

    public ArrayList<Contact> getGroupContacts(int groupId) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // The group must exist. Members keep the order of getMemberIds, the current user is
        // replaced by the stored user record, and ids with no contact give null entries.
        ArrayList<Integer> memberIds = getGroup(groupId).getMemberIds();

        for (int _id : memberIds) {
            if (_id == userId) {
                contacts.add(getUserRecord());
            } else
                contacts.add(getContact(_id));
        }
        return contacts;
    }


    /**
     * Only groups where the current user's member value is above zero; a missing group file gives
     * an empty list.
     */
    public ArrayList<Group> getUserGroups() {
        HashMap<Integer, Integer> memberList;
        ArrayList<Group> groupList = new ArrayList<Group>();

        // scan each group
        if (getGroups() != null) {
            ArrayList<Group> allGroups = new ArrayList<Group>(getGroups().values());

            for (Group group : allGroups) {
                memberList = group.getMembers();
                if (memberList.containsKey(userId) && memberList.get(userId) > 0) {
                    groupList.add(group);
                }
            }
        }

        return groupList;
    }

    /**
     * Same test as getUserGroups, but returns group ids.
     */
    public ArrayList<Integer> getUserGroupIds() {
        HashMap<Integer, Integer> memberList;
        ArrayList<Integer> groupList = new ArrayList<Integer>();

        // scan each group
        if (getGroups() != null) {
            ArrayList<Group> allGroups = new ArrayList<Group>(getGroups().values());

            for (Group group : allGroups) {
                memberList = group.getMembers();
                if (memberList.containsKey(userId) && memberList.get(userId) > 0) {
                    groupList.add(group.getId());
                }
            }
        }

        return groupList;
    }

    /**
     * The parameter hides the field, and unlike getUserGroups, the group file must exist.
     */
    public ArrayList<Group> getGroupsOfUser(int userId) {
        HashMap<Integer, Integer> memberList;
        ArrayList<Group> groupList = new ArrayList<Group>();

        ArrayList<Group> allGroups = new ArrayList<Group>(getGroups().values());

        // scan each group
        for (Group group : allGroups) {
            memberList = group.getMembers();
            if (memberList.containsKey(userId) && memberList.get(userId) > 0) {
                groupList.add(group);
            }
        }

        return groupList;
    }

    public Contact getUserRecord() {
        return readJson(USER_RECORD_FILE, Contact.class);
    }

    public void saveUserRecord(Contact user) {
        // Ignored without notice when the record is null or belongs to another user, so only the
        // current user's own record is stored.
        if (user != null)
            if (user.getItemId() == userId)
                writeJson(user, USER_RECORD_FILE);
    }

    /**
     * Replaces the whole contact file.
     */
    public boolean saveContacts(HashMap<Integer, Contact> contacts) {
        return writeJson(contacts, CONTACT_LIST_FILE);
    }

    public HashMap<Integer, Contact> getContacts() {
        return readJson(CONTACT_LIST_FILE, new TypeToken<HashMap<Integer, Contact>>() {
        }.getType());
    }

    public ArrayList<Contact> getContactList() {
        return new ArrayList<Contact>(getContacts().values());
    }

    public Contact getContact(int contactId) {
        // Parses the contact file twice per call.
        return (getContacts() != null) ? getContacts().get(contactId) : null;
    }

    /**
     * Keeps reachable ids that have a contact and sorts by the contacts' own natural order. Null
     * entries are logged and left out.
     */
    public ArrayList<Contact> getSortedContacts() {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        ArrayList<Integer> reachableIds = getReachableNetworkIds();
        HashMap<Integer, Contact> contactMap = getContacts();

        for (int id : reachableIds) {
            // Bypass non-existing entries in contact list
            if (contactMap.containsKey(id)) {
                Contact c = contactMap.get(id);

                if (c != null)
                    contacts.add(c);
                else
                    Logger.log("TalkBox", "empty contact = " + id);
            }
        }
        Collections.sort(contacts);

        return contacts;
    }

    /**
     * Same filter as getSortedContacts, but keyed by id and unsorted; missing and null contacts
     * are both dropped without a log.
     */
    public HashMap<Integer, Contact> getContactMap() {
        HashMap<Integer, Contact> contacts = new HashMap<Integer, Contact>();

        ArrayList<Integer> reachableIds = getReachableNetworkIds();
        HashMap<Integer, Contact> contactList = getContacts();

        for (int id : reachableIds) {
            Contact c = contactList.get(id);
            if (c != null)
                contacts.put(id, c);
        }

        return contacts;
    }

    /**
     * Ids keep the order returned by getReachableNetworkIds. Each id parses the contact file three
     * times: once here and twice inside getContact.
     */
    public ArrayList<Integer> getContactIds() {
        ArrayList<Integer> contactIds = new ArrayList<Integer>();
        ArrayList<Integer> reachableIds = getReachableNetworkIds();

        for (int id : reachableIds) {
            // Bypass non-existing entries in contact list
            if (getContacts().containsKey(id)) {
                Contact c = getContact(id);
                if (c != null)
                    contactIds.add(id);
                else
                    Logger.log("TalkBox", "empty contact = " + id);
            }
        }

        return contactIds;
    }

    /**
     * Returns the contacts reachable through the given networks, sorted by name
     */
    public ArrayList<Contact> getSortedContactsByIds(ArrayList<Integer> ids) {
        // Expects network ids, since they pass through filterSendableUserIds. Every contact found
        // must have a non-null name for the case-insensitive sort below.
        ArrayList<Contact> sortedContacts = new ArrayList<Contact>();
        ArrayList<Integer> sendableIds = filterSendableUserIds(ids);

        for (int id : sendableIds) {
            // Each match re-reads the contact file several times, so the cost grows with both the
            // number of ids and the file size.
            if (getContacts().containsKey(id))
                sortedContacts.add(getContact(id));
        }

        // Sort contact list by name
        Collections.sort(sortedContacts, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareNames((Contact) o1, (Contact) o2);
            }

            int compareNames(Contact c1, Contact c2) {
                String _name1 = c1.getContactName();
                String _name2 = c2.getContactName();

                return _name1.compareToIgnoreCase(_name2);
            }
        });

        return sortedContacts;
    }

    // Reads and writes to files are initiated by file name only, for example, appconfig.json
    public <T> T readJson(String fileName, Type clazz) {
        // The read lock lets several reads run together but waits while a write holds the lock.
        // Missing files and I/O errors give null. Other exceptions from the serializer propagate,
        // but the finally block still releases the lock. The caller's type decides the unchecked
        // cast to T.
        T object = null;
        InputStreamReader isr;
        FileInputStream fis;
        BufferedReader reader;
        readLock.lock();

        try {
            File file = new File(getFilePath(fileName));
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);
            object = serializer.fromJson(reader, clazz);

            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            object = null;
        } catch (IOException e) {
            e.printStackTrace();
            object = null;
        } finally {
            readLock.unlock();
        }

        return object;
    }

    public boolean writeJson(Object object, String fileName) {
        boolean isWritten = false;

        writeLock.lock();
        FileOutputStream fos;

        try {
            // Serializing before opening the file means a serializer error leaves the old contents
            // untouched.
            String jsonStr = serializer.toJson(object);
            File file = new File(getFilePath(fileName));
            // Opening the stream empties the existing file, so an I/O error after this point can
            // leave it empty or partial, and the method returns false.
            fos = new FileOutputStream(file);
            fos.write(jsonStr.getBytes());
            fos.close();
            isWritten = true;
        } catch (IOException e) {
            e.printStackTrace();
            isWritten = false;
        } finally {
            writeLock.unlock();
        }

        return isWritten;
    }


    /**
     * Example: userId 42 and networklist.json give filesDir, then userDirPrefix, 42 and
     * userDirSuffix, then a separator and the name. The directory is created on every call if
     * absent, and the result of mkdirs is ignored.
     */
    protected String getFilePath(String fileName) {
        String filePath = context.getFilesDir().getAbsolutePath() + ClientMode.userDirPrefix + userId
                + ClientMode.userDirSuffix;
        (new File(filePath)).mkdirs();
        filePath += File.separator + fileName;

        return filePath;
    }

    /**
     * Same per-user directory as getFilePath, with temp_ added before the file name.
     */
    protected String getTempFilePath(String fileName) {
        String filePath = context.getFilesDir().getAbsolutePath() + ClientMode.userDirPrefix + userId
                + ClientMode.userDirSuffix;
        (new File(filePath)).mkdirs();
        filePath += File.separator + "temp_" + fileName;

        return filePath;
    }

    /**
     * Merges both lists without duplicates; order is not kept
     */
    private <T> List<T> mergeUnique(List<T> original, List<T> newOne) {
        // Duplicates are found through equals and hashCode, which Integer ids provide.
        Set<T> set = new HashSet<T>();

        set.addAll(original);
        set.addAll(newOne);

        return new ArrayList<T>(set);
    }

    /***************** DEBUG START *******************/
    public void printNetworks() {
        // Needs the network file to exist; the same holds for the group and contact files in the
        // two methods below.
        Collection<Network> networks = getNetworks().values();

        for (Network net : networks) {
            Logger.log("Talkbox", "network id:" + net.getItemId() + " name:" + net.getName()
                    + " url:" + net.getDescription()
                    + "\nmemeber list = " + net.getMappings().toString()
                    + "\nextra field list = " + net.getProperties().toString());
        }
    }

    public void printGroups() {
        Collection<Group> groups = getGroups().values();

        for (Group g : groups) {
            Logger.log("Talkbox", "group id:" + g.getId() + " name:" + g.getName() + " url:" + g.getDescription()
                    + "\nmemeber list = " + g.getMembers().toString()
                    + "\nproperties list = " + g.getProperties().toString()
                    + "\nextra field list = " + g.getExtras().toString());
        }
    }

    public void printContacts() {
        Collection<Contact> contacts = getContacts().values();

        for (Contact c : contacts) {
            Logger.log("Talkbox", "tbId:" + c.getItemId() + " name:" + c.getContactName()
                    + " username: " + c.getAlias() + "url:" + c.getNumber()
                    + "\nproperties list = " + c.getExtras().toString()
                    + "\nextra field list = " + c.getProperties().toString());
        }
    }

    /***************** DEBUG END *******************/

    /**
     * Get user from server and update the local user record file
     */
    public void refreshUserRecord(int id, String dataToken,
                                  ArrayList<String> requestFields, ArrayList<String> ids) {
        // Unlike saveUserRecord, there is no check that id is the current user; whatever entry
        // comes back for id goes into the user record file.
        UserList ul = ChatApi.getUsers(id, dataToken, requestFields, ids);
        if (ul != null && ul.isSuccess()) {
            Contact userRecord = ul.getUsers().get(id);
            writeJson(userRecord, USER_RECORD_FILE);
        }
    }
}
