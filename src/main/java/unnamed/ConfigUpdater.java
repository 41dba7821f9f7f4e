/*
 * Handles configuration updates pushed by the server. Each message of type 40 is acknowledged with
 * a type 41 copy of its header, and its data payload is then decoded as UTF-8 JSON and passed to
 * applyUpdate. applyUpdate routes the optional application, network, group and user sections to
 * their update methods. Those methods merge fields into the data store's maps, fetch unknown ids
 * through ChatApi, save the maps, copy results into the session's live objects and notify the
 * matching listeners. When any entity section reports a change, the contact list is downloaded
 * again and onMessage restarts session transactions, which updateAppConfig stops.
 */
package unnamed;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUpdater implements MessageHandler {
    public static final String KEY_VALUE = "value";
    public static final String KEY_OPT = "opt";
    public static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Supplies the router, data store, managers and session id that every update path uses; it is
     * set once in the constructor.
     */
    private TalkBoxSession session;

    protected CopyOnWriteArrayList<NetworkListener> networkListeners;
    protected CopyOnWriteArrayList<GroupListener> groupListeners;
    protected CopyOnWriteArrayList<ContactObserver> contactObservers;

    /**
     * Registers this instance as the router's handler for message type 40 as soon as it is built,
     * so updates can arrive before any listener has been added.
     */
    public ConfigUpdater(TalkBoxSession session) {
        this.session = session;
        networkListeners = new CopyOnWriteArrayList<NetworkListener>();
        groupListeners = new CopyOnWriteArrayList<GroupListener>();
        contactObservers = new CopyOnWriteArrayList<ContactObserver>();
        // 40 is the config update message type
        session.getMessageRouter().setHandler(Short.valueOf((short) 40), this);
    }

    /**
     * Null and already registered listeners are ignored. Because add and remove are synchronized,
     * the contains check and the add act as one step with respect to the other add and remove
     * calls.
     */
    public synchronized void addNetworkListener(NetworkListener listener) {
        if (listener != null && !networkListeners.contains(listener))
            networkListeners.add(listener);
    }

    public synchronized void removeNetworkListener(NetworkListener listener) {
        networkListeners.remove(listener);
    }

    /**
     * Runs each callback on the caller's thread over a snapshot of the copy-on-write list, so a
     * listener added or removed during a callback does not change the current pass. A listener
     * that throws stops the listeners after it.
     */
    protected void notifyNetworksRefreshed() {
        for (NetworkListener listener : networkListeners) {
            listener.onNetworksRefreshed();
        }
    }

    public synchronized void addGroupListener(GroupListener listener) {
        if (listener != null && !groupListeners.contains(listener))
            groupListeners.add(listener);
    }

    public synchronized void removeGroupListener(GroupListener listener) {
        groupListeners.remove(listener);
    }

    protected void notifyGroupsRefreshed() {
        for (GroupListener listener : groupListeners) {
            listener.onGroupsRefreshed();
        }
    }

    public synchronized void addContactObserver(ContactObserver contactObserver) {
        if (contactObserver != null && !contactObservers.contains(contactObserver))
            contactObservers.add(contactObserver);
    }

    /**
     * Called at the end of updateUsers, after contacts have been saved and copied into the online
     * status manager.
     */
    protected void notifyContactsChanged() {

        for (ContactObserver contactObserver : contactObservers) {
            contactObserver.onContactsChanged();
        }


    }

    public synchronized void removeContactObserver(ContactObserver contactObserver) {
        contactObservers.remove(contactObserver);
    }


    @Override
    public void onMessage(MessageHeader header) {
        // Only type 40 is handled. Every such message is acknowledged before its payload is
        // checked, so the reply goes out even when the header carries no data or the JSON fails to
        // parse.
        switch (header.getMessageType()) {
            case 40:
                Logger.info("Talkbox", "Receive Config update type!");
                acknowledgeUpdate(header);

                if (header instanceof DataMessage) {
                    Logger.info("Talkbox", "Data message = " + ((DataMessage) header).getData());

                    String dataStr = null;
                    byte[] dataBytes = ((DataMessage) header).getData();
                    try {
                        // Every Java platform must support UTF-8, so this catch is not expected to
                        // run.
                        dataStr = new String(dataBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Logger.info("Talkbox", "Update Data = " + dataStr);
                    try {

                        // Malformed JSON throws a JSONException, which is caught below; the update
                        // is then dropped and transactions are not restarted.
                        JSONObject jsonObject = new JSONObject(dataStr);
                        Logger.info("Talkbox", "JSON Object = " + jsonObject.toString(3));
                        boolean success = applyUpdate(jsonObject);
                        if (success) {

                            Logger.info("Talkbox", "real time update success? YES");

                            // Transactions restart only when applyUpdate reports a change. An
                            // update that holds only an application section leaves them stopped by
                            // updateAppConfig.
                            session.startTransactions();

                        } else {
                            Logger.info("Talkbox", "real time update success? NO");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the network, group or user section caused a change. For example,
     * {"group":{"7":{...}}} runs updateGroups alone, which returns true for its one id, so the
     * contact list is downloaded and true is returned. {"group":{}} runs updateGroups, finds no
     * keys and returns false.
     */
    public boolean applyUpdate(JSONObject root) {
        boolean didChange = false;

        JSONObject application = root.optJSONObject("application");
        if (application != null) {
            // Runs first, so the app config download and the stop of transactions happen before
            // any entity section is merged. Its result is not counted toward didChange.
            updateAppConfig(application);
        }
        JSONObject network = root.optJSONObject("network");
        JSONObject group = root.optJSONObject("group");
        JSONObject user = root.optJSONObject("user");

        boolean networkChanged, groupChanged, userChanged;

        // Each section is evaluated in its own statement, so every present section runs even after
        // an earlier one has changed something. The && only skips sections that are absent.
        networkChanged = network != null && updateNetworks(network);
        groupChanged = group != null && updateGroups(group);
        userChanged = user != null && updateUsers(user);

        if (networkChanged || groupChanged || userChanged) {
            session.getDataStore().downloadContactList(session.getSessionId());
            didChange = true;
        }

        return didChange;
    }

    /**
     * Requests a fresh app config download for the current session and stops session transactions;
     * only onMessage restarts them, and only after an apply that reports a change. Always returns
     * false.
     */
    public boolean updateAppConfig(JSONObject data) {
        Logger.info("Talkbox", "Perfrom app config update");

        session.getDataStore().downloadAppConfig(session.getSessionId());

        session.stopTransactions();

        return false;
    }

    /**
     * Expects update to map network id strings to objects, and each of those objects to map field
     * names to option objects. Known networks have their fields merged. Unknown ids get a
     * placeholder and are fetched from ChatApi instead, so their fields in this update are not
     * applied. The whole map is then saved, each listed network is copied into the auth manager's
     * live object, and network listeners are notified. Returns true whenever update has at least
     * one key.
     */
    public boolean updateNetworks(JSONObject update) {

        boolean didChange = false;
        Logger.info("Talkbox", "Perfrom network update");


        ArrayList<Integer> unknownIds = new ArrayList<Integer>();
        HashMap<Integer, Network> networks = session.getDataStore()
                .getNetworks();

        Iterator<String> iteratorId = update.keys();
        JSONObject nodeId = null;
        JSONObject nodeField = null;

        try {
            while (iteratorId.hasNext()) {
                didChange = true;
                String id = iteratorId.next();

                // A value that is not a JSON object throws ClassCastException, and a non-numeric
                // id throws NumberFormatException. Neither is caught here, so both propagate to
                // the caller.
                nodeId = (JSONObject) update.get(id);

                Iterator<String> iteratorField = nodeId.keys();

                // The placeholder keeps the id findable by the copy-back pass below, even if the
                // fetch does not return that network.
                if (networks.get(Integer.parseInt(id)) == null) {
                    /**
                     * The network is not in memory; store its id in a list
                     * so it can be fetched from the server.
                     */
                    Network newNetwork = new Network();
                    newNetwork.setId(Integer.parseInt(id));

                    networks.put(Integer.parseInt(id), newNetwork);
                    unknownIds.add(Integer.parseInt(id));
                    didChange = true;

                } else {

                    while (iteratorField.hasNext()) {
                        String field = iteratorField.next();
                        Network network = networks.get(Integer.parseInt(id));

                        nodeField = (JSONObject) nodeId.get(field);
                        TimestampedOption nodeData = new TimestampedOption(
                                nodeField);

                        if (field.equals("logo")) {
                            Logger.info("Talkbox",
                                    "logo valueStr:" + nodeData.getValue()
                                            + " optStr:" + nodeData.getOpt()
                                            + " TS:" + nodeData.getTimestamp());
                            network.setDescription(nodeData.getValue());
                        } else if (field.equals("name")) {
                            Logger.info("Talkbox",
                                    "name valueStr:" + nodeData.getValue()
                                            + " optStr:" + nodeData.getOpt()
                                            + " TS:" + nodeData.getTimestamp());
                            network.setName(nodeData.getValue());

                        } else if (field.equals("user")) {
                            /**
                             * Loop over every user in the map and update the
                             * network's user mapping.
                             */

                            Iterator<String> iteratorUser = nodeField.keys();
                            // Each key is a user id and its option value is the mapped integer;
                            // for user 17 with value "2" this puts 17 → 2. Both must parse as
                            // integers, or a NumberFormatException escapes this method.
                            while (iteratorUser.hasNext()) {
                                String userId = iteratorUser.next();
                                Logger.info("Talkbox", "update user::" + userId);
                                JSONObject userData = (JSONObject) nodeField
                                        .get(userId);
                                TimestampedOption userOption = new TimestampedOption(
                                        userData);
                                if (userData != null) {
                                    network.putMapping(
                                            Integer.parseInt(userId),
                                            Integer.parseInt(userOption
                                                    .getValue()));
                                }

                            }
                        } else {
                            // Any other field is stored as a property.
                            network.putProperty(field, nodeData.getValue());
                        }

                    }
                    didChange = true;

                }

            }

            /**
             * Fetch the unknown networks from the server.
             */
            if (didChange) {
                // All unknown ids are fetched in one call that passes the app config's
                // user-permission pending and member id lists. Each returned network replaces its
                // placeholder, keyed by item id.
                if (unknownIds.size() > 0) {
                    Logger.info("Talkbox",
                            "call network api with ids" + unknownIds.toString());

                    // This check only runs when Java assertions are enabled; otherwise a null
                    // session id is passed on to ChatApi.
                    assert (session.getSessionId() != null);
                    ConfigBundle configBundle = session.getDataStore()
                            .getAppConfig();

                    for (Network network : ChatApi.getNetworksByIds(
                            unknownIds, session.getSessionId(),
                            configBundle.getUserPermissions().getPendingMemberIds(), configBundle
                                    .getUserPermissions().getMemberIds()).getNetworks().values()) {
                        networks.put(network.getItemId(), network);
                    }

                }

                // Reached whenever update had a key. It saves the entire map, including any
                // placeholder that the fetch did not replace.
                session.getDataStore().saveNetworks(networks);

            }

            // A second pass over the same ids, after saving. The auth manager's entry for each
            // found network is used without a null check, so the auth manager must know every
            // updated id.
            Iterator<String> iteratorN = update.keys();
            while (iteratorN.hasNext()) {

                String networkId = iteratorN.next();
                Network network = networks
                        .get(Integer.parseInt(networkId));
                if (network != null) {

                    Logger.info("TBUpdate", "network update : "
                            + network.getItemId() + "/" + network.getName());

                    session.getAuthManager().get(network.getItemId()).update(network);
                }
            }

            // Skipped if a JSONException is thrown earlier. In that case didChange may already be
            // true: an update with two ids that fails on the second returns true but saves and
            // notifies nothing.
            notifyNetworksRefreshed();

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return didChange;

    }

    /**
     * Follows the same three-pass flow as updateNetworks, applied to groups: merge known groups,
     * add a placeholder for each unknown id and fetch it, save, copy each group into the network
     * monitor's group and notify group listeners. Per-user options become member levels, and the
     * fetch uses the app config's group-permission id lists.
     */
    public boolean updateGroups(JSONObject update) {

        Logger.info("Talkbox", "Perfrom group update");

        HashMap<Integer, Group> groups = session.getDataStore()
                .getGroups();

        ArrayList<Integer> unknownIds = new ArrayList<Integer>();

        Iterator<String> iteratorId = update.keys();
        JSONObject nodeId = null;
        JSONObject nodeField = null;

        boolean didChange = false;

        try {
            while (iteratorId.hasNext()) {

                didChange = true;

                String id = iteratorId.next();

                nodeId = (JSONObject) update.get(id);

                Iterator<String> iteratorField = nodeId.keys();

                if (groups.get(Integer.parseInt(id)) == null) {
                    // The group is not in memory; store its id in a list so
                    // it can be fetched from the server.

                    Group newGroup = new Group();
                    newGroup.setGroupId(Integer.parseInt(id));
                    groups.put(Integer.parseInt(id), newGroup);
                    unknownIds.add(Integer.parseInt(id));
                    didChange = true;

                } else {

                    while (iteratorField.hasNext()) {

                        String field = iteratorField.next();
                        Group group = groups.get(Integer
                                .parseInt(id));

                        nodeField = (JSONObject) nodeId.get(field);

                        TimestampedOption nodeData = new TimestampedOption(
                                nodeField);
                        if (field.equals("logo")) {

                            Logger.info("Talkbox",
                                    "logo valueStr:" + nodeData.getValue()
                                            + " optStr:" + nodeData.getOpt()
                                            + " TS:" + nodeData.getTimestamp());
                            group.setDescription(nodeData.getValue());

                        } else if (field.equals("name")) {

                            Logger.info("Talkbox",
                                    "name valueStr:" + nodeData.getValue()
                                            + " optStr:" + nodeData.getOpt()
                                            + " TS:" + nodeData.getTimestamp());
                            group.setGroupName(nodeData.getValue());

                        } else if (field.equals("user")) {
                            // Loop over every user in the map and update the
                            // group's user mapping.
                            Iterator<String> iteratorUser = nodeField.keys();
                            // Example: user 42 with option value "1" records member level 1 for
                            // user 42.
                            while (iteratorUser.hasNext()) {

                                String userId = iteratorUser.next();
                                JSONObject userData = (JSONObject) nodeField
                                        .get(userId);

                                TimestampedOption userOption = new TimestampedOption(
                                        userData);

                                if (userData != null) {
                                    group.putMemberLevel(Integer.parseInt(userId),
                                            Integer.parseInt(userOption
                                                    .getValue()));
                                }

                            }
                        } else {
                            // Any other field is stored as a property.
                            group.putProperty(field, nodeData.getValue());
                        }
                    }
                    didChange = true;
                }
            }
            // Fetch the unknown groups from the server.

            if (didChange) {
                if (unknownIds.size() > 0) {

                    assert (session.getSessionId() != null);
                    ConfigBundle configBundle = session.getDataStore()
                            .getAppConfig();

                    for (Group group : ChatApi.getGroupsByIds(unknownIds, session.getSessionId(),
                            configBundle.getGroupPermissions().getPendingMemberIds(),
                            configBundle.getGroupPermissions().getMemberIds()).getGroups().values()) {
                        groups.put(group.getItemId(), group);
                    }

                }

                // Saved whenever the update had any id, even when every group was already known.
                session.getDataStore().saveGroups(groups);

            }
            Iterator<String> iteratorG = update.keys();
            while (iteratorG.hasNext()) {

                String groupId = iteratorG.next();
                Group group = groups.get(Integer.parseInt(groupId));
                if (group != null) {
                    Logger.info("TBUpdate",
                            "group update : " + group.getItemId() + "/"
                                    + group.getGroupName());

                    // The result of getGroup is used without a null check, so the network monitor
                    // must hold every updated group id.
                    session.getNetworkMonitor().getGroup(group.getItemId()).copyFrom(group);
                }

            }

            // Not reached when a JSONException aborts the loops above.
            notifyGroupsRefreshed();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return didChange;
    }

    /**
     * Works like updateNetworks but for contacts. An id equal to the data store user record's item
     * id is edited on the session's user record instead of the contacts map. Unknown ids get no
     * placeholder: they are only collected and fetched through ChatApi with the app config's
     * admin-permission id lists, so they appear in the map only if the fetch returns them.
     */
    public boolean updateUsers(JSONObject update) {
        Logger.info("Talkbox", "Perfrom user update");

        HashMap<Integer, Contact> users = session.getDataStore().getContacts();

        ArrayList<Integer> unknownIds = new ArrayList<Integer>();

        Iterator<String> iteratorId = update.keys();
        JSONObject nodeId = null;
        JSONObject nodeField = null;

        boolean didChange = false;

        try {

            while (iteratorId.hasNext()) {

                didChange = true;
                String id = iteratorId.next();
                nodeId = (JSONObject) update.get(id);

                Contact contact;
                if (Integer.parseInt(id) != session.getDataStore()
                        .getUserRecord().getItemId()) {
                    contact = users.get(Integer.parseInt(id));
                } else {
                    contact = session.getUserRecord();
                }

                if (contact != null) {
                    Iterator<String> iteratorField = nodeId.keys();
                    while (iteratorField.hasNext()) {
                        String field = iteratorField.next();

                        nodeField = (JSONObject) nodeId.get(field);

                        TimestampedOption nodeData = new TimestampedOption(
                                nodeField);

                        // displayName and profilePic are the only fields with dedicated setters;
                        // every other field becomes a property.
                        if (field.equals("displayName")) {

                            contact.setName(nodeData.getValue());

                        } else if (field.equals("profilePic")) {
                            contact.setNumber(nodeData.getValue());

                        } else {
                            // Any other field is stored as a property.
                            contact.putProperty(field, nodeData.getValue());
                        }
                    }
                    if (Integer.parseInt(id) == session.getDataStore()
                            .getUserRecord().getItemId()) {
                        Logger.info("TalkBox",
                                "Update current user:"
                                        + contact.getContactName()
                                        + " existing listener count = "
                                        + session.getDataStore()
                                        .getUserRecord().getListeners()
                                        .size());
                        // Only the signed-in user is saved here. Other contacts are saved below,
                        // as part of the whole map.
                        session.getDataStore().saveUserRecord(contact);
                    }
                    didChange = true;
                } else {
                    // The user is not in memory; store its id in a list so
                    // it can be fetched from the server.
                    unknownIds.add(Integer.parseInt(id));

                    didChange = true;

                }

            }

            if (didChange) {
                if (unknownIds.size() > 0) {
                    assert (session.getSessionId() != null);

                    ConfigBundle configBundle = session.getDataStore()
                            .getAppConfig();

                    for (Contact user : ChatApi.getUsersByIds(unknownIds, session.getSessionId(),
                            configBundle.getAdminPermissions().getPendingMemberIds(),
                            configBundle.getAdminPermissions().getMemberIds()).getUsers().values()) {
                        users.put(user.getItemId(), user);
                    }

                }

                // Saves the whole map, including fetched users, whenever the update had any id.
                session.getDataStore().saveContacts(users);

            }
            Iterator<String> iteratorU = update.keys();
            while (iteratorU.hasNext()) {

                String userId = iteratorU.next();
                Contact user;
                if (Integer.parseInt(userId) != session.getDataStore()
                        .getUserRecord().getItemId()) {
                    user = users.get(Integer.parseInt(userId));
                } else {
                    user = session.getUserRecord();
                }
                if (user != null) {
                    Logger.info("TBUpdate",
                            "user update : " + user.getItemId() + "/"
                                    + user.getContactName());
                    // Each found user is cached in the online status manager before getContact is
                    // called, and the result of getContact is used without a null check.
                    session.getOnlineStatusManager().cache(user);
                    session.getOnlineStatusManager().getContact(user.getItemId()).copyFrom(user);
                }
            }
            notifyContactsChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return didChange;
    }

    /**
     * Reads the deleteIndvidual and deleteGroup maps of conversation id to option. An entry whose
     * opt is 2 is passed to deleteConversation; all other opt values are ignored. Both keys are
     * required: a missing deleteIndvidual throws a JSONException before deleteGroup is read.
     * Always returns false.
     */
    public boolean updateMessages(JSONObject update) {
        Logger.info("Talkbox", "Perform message update");

        try {
            JSONObject IndvConv = update.getJSONObject("deleteIndvidual");
            Iterator<String> iteratorIndv = IndvConv.keys();
            while (iteratorIndv.hasNext()) {
                String keyId = iteratorIndv.next();
                JSONObject keyData = IndvConv.getJSONObject(keyId);
                TimestampedOption nodeOpt = new TimestampedOption(keyData);
                // A non-numeric opt throws NumberFormatException, which is not caught here.
                int opt = Integer.valueOf(nodeOpt.getOpt());

                switch (opt) {
                    case 2:
                        deleteConversation(Integer.valueOf(keyId), false);
                }
            }

            JSONObject GroupConv = update.getJSONObject("deleteGroup");
            Iterator<String> iteratorGroup = GroupConv.keys();
            while (iteratorGroup.hasNext()) {
                String keyId = iteratorGroup.next();
                JSONObject keyData = GroupConv.getJSONObject(keyId);
                TimestampedOption nodeOpt = new TimestampedOption(keyData);
                int opt = Integer.valueOf(nodeOpt.getOpt());

                switch (opt) {
                    case 2:
                        deleteConversation(Integer.valueOf(keyId), true);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Loads the summary for the id and group flag from the message DAO and publishes it to the
     * conversation manager when one is found. Always returns false.
     */
    public boolean deleteConversation(int id, boolean isGroup) {

        ConversationSummary convo = session.getMessageDao().loadConversation(session,
                id, isGroup);

        if (convo != null) {
            session.getConversationManager().publish(convo);
        }
        return false;
    }

    /**
     * Applies a bundled asset update the way onMessage does, but without acknowledging it,
     * checking the result or restarting transactions.
     */
    public void loadStandardUpdate() {

        AssetManager am = DeviceInfo.context.getAssets();

        try {
            byte[] data = new byte[30000];
            InputStream is = am.open("test/standardUpdate");

            // A single read call of at most 30000 bytes: longer content is cut off, and a short
            // read leaves the rest of the buffer zero-filled.
            is.read(data, 0, 30000);

            // Decoded with the platform default charset, whereas onMessage decodes the payload as
            // UTF-8.
            String dataStr = new String(data);

            JSONObject jsonObject = new JSONObject(dataStr);
            Logger.info("Talkbox", "Standard JSON Object = " + jsonObject.toString(3));

            applyUpdate(jsonObject);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns what sendTcpMessage reports. onMessage ignores this result, so a failed
     * acknowledgment does not stop the update from being applied.
     */
    public boolean acknowledgeUpdate(MessageHeader updateRequest) {
        boolean success = false;

        MessageHeader updateResponse = copyHeader(updateRequest);
        // 41 is the config update response type
        updateResponse.setMessageType((short) 41);
        updateResponse.logMessage();
        success = session.sendTcpMessage(updateResponse);

        return success;
    }


    /**
     * Builds the reply header. The sender and receiver ids, receiver type, location, message ids
     * and create date are copied unchanged, the chunk number is reset to 1, and the message type
     * is left for the caller to set.
     */
    private static MessageHeader copyHeader(MessageHeader other) {
        MessageHeader toReturn = new MessageHeader();
        toReturn.setSenderId(other.getSenderId());
        toReturn.setReceiverId(other.getReceiverId());
        toReturn.setReceiverType(other.getReceiverType());
        toReturn.setLat(other.getLat());
        toReturn.setLon(other.getLon());
        toReturn.setMessageId(other.getMessageId());
        toReturn.setAppMsgId(other.getAppMsgId());
        toReturn.setMsgChunkNum(1);
        toReturn.setCreateDate(other.getCreateDate());

        return toReturn;
    }

}
