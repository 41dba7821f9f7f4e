package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the session's networks by id and answers what the user's network levels permit.
 */
public class AuthManager {
    private TalkBoxSession session;
    /**
     * get is synchronized, so on a miss an id is read from the data store only once.
     */
    private ConcurrentHashMap<Integer, Network> networks = new ConcurrentHashMap<>();

    public AuthManager(TalkBoxSession session) {
        this.session = session;
    }

    /**
     * Returns the cached network, taking it from the data store on first use; null if unknown.
     */
    public synchronized Network get(int networkId) {
        Network network = networks.get(networkId);
        if (network == null) {
            network = session.getDataStore().getNetwork(networkId);
            if (network != null) {
                // Unknown ids are not cached, so each call asks the data store again.
                networks.put(networkId, network);
            }
        }
        return network;
    }

    /**
     * True when the user's level in one of the user's networks has CREATE_GROUP.
     */
    public boolean isGroupCreationEnabled() {
        DataStore store = session.getDataStore();
        UserPermissions permissions = store.getAppConfig().getUserPermissions();
        for (Network network : store.getNetworksOfUser(session.getNetworkId())) {
            // Uses the user's level as mapped in each network. With no networks the answer is
            // false.
            if (permissions.hasLevel(UserPermissions.CREATE_GROUP, network.getMapping(session.getNetworkId()))) {
                return true;
            }
        }
        return false;
    }
}
