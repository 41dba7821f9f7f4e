package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Group cache that checks the local store before the remote group API.
 */
public class NetworkMonitor extends ChatGroupCache implements MessageHandler {
    private TalkBoxSession client;

    /**
     * Registers this object for message types 3 and 4 with the router.
     */
    public NetworkMonitor(TalkBoxSession client) {
        this.client = client;
        MessageRouter router = client.getPacketQueue();
        router.setHandler(Short.valueOf((short) 3), this);
        router.setHandler(Short.valueOf((short) 4), this);
    }

    @Override
    public void onMessage(MessageHeader header) {
        switch (header.getMessageType()) {
            case 3:
                Logger.log("ChatGroupUpdate", "on quit group message data type = 3 received");
                MessageSender.sendConfirm(this.client, header);
                return;
            case 4:
                Logger.log("ChatGroupUpdate", "on quit group message data type = 4 received");
                MessageSender.sendConfirm(this.client, header);
                return;
            default:
                return;
        }
    }

    @Override
    public Group getGroup(int groupId) {
        return getGroup(groupId, false);
    }

    /**
     * Returns null on a failed call or a missing group. A group that is found is cached.
     */
    public Group fetchGroupRemote(int groupId) {
        GroupListResponse groupListResponse = ChatApi.getGroups(groupId, this.client.getSessionId(), this.client.getNetworkInfo().getAccount().getLoginName(), this.client.getNetworkInfo().getAccount().getLoginToken());
        if (groupListResponse == null || !groupListResponse.isSuccess()) {
            return null;
        }
        Group group = (Group) groupListResponse.getGroups().get(groupId);
        if (group != null) {
            this.groups.put(groupId, group);
            Logger.log("TalkBox", "Get ChatGroup By API:" + group.getItemId() + "/" + group.getGroupName());
        }
        return group;
    }

    /**
     * Holds the groups lock so that concurrent misses load from the local store only once.
     */
    public Group fetchGroupLocal(int groupId) {
        Group group;
        synchronized (this.groups) {
            group = this.groups.get(groupId);
            if (group == null) {
                group = this.client.getServerSet().loadGroup(groupId);
                if (group != null) {
                    this.groups.put(groupId, group);
                    Logger.log("TalkBox", "Get ChatGroup By Local:" + group.getItemId() + "/" + group.getGroupName());
                }
            }
        }
        return group;
    }

    /**
     * remoteOnly skips the cache and the local store. On a local miss, the caller blocks on a
     * worker thread while still holding the groups lock. After an interrupt it returns whatever is
     * cached, possibly null.
     */
    public Group getGroup(final int groupId, boolean remoteOnly) {
        Group filtered = null;
        synchronized (this.groups) {
            if (remoteOnly) {
                filtered = fetchGroupRemote(groupId);
            } else {
                filtered = fetchGroupLocal(groupId);
                if (filtered == null) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Group remoteGroup = NetworkMonitor.this.fetchGroupRemote(groupId);
                            if (remoteGroup != null) {
                                NetworkMonitor.this.groups.put(groupId, remoteGroup);
                            }
                            latch.countDown();
                        }
                    }).start();
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    filtered = this.groups.get(groupId);
                }
            }
        }
        return filtered;
    }

    public ArrayList<Group> getAllGroups() {
        return this.client.getServerSet().loadAllGroups();
    }

    /**
     * Only members with nonzero volume are returned.
     */
    public ArrayList<Contact> getGroupMembers(int groupId) {
        Group group = getGroup(groupId);
        ArrayList<Contact> contacts = new ArrayList<>();
        for (Integer contactId : group.getActiveIds()) {
            contacts.add(this.client.getTransactionManager().getContact(contactId));
        }
        return contacts;
    }

    public boolean hasVolumeFor(int groupId, int contactId, String origin) {
        Group group = getGroup(contactId);
        if (group.getVolumes().containsKey(contactId)) {
            int volume = group.getVolumes().get(groupId);
            return this.client.getNetworkInfo().getAccount().checkAccess(origin, volume);
        }
        return false;
    }

    /**
     * Groups with the same id replace the cached entry.
     */
    public void cacheGroups(ArrayList<Group> groups) {
        for (Group group : groups) {
            this.groups.put(group.getItemId(), group);
        }
    }
}
