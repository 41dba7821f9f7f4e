/*
 * Callbacks for one network's update and for a refresh of all networks.
 */
package unnamed;

public interface NetworkListener {
    public void onNetworkUpdated(Network network);

    public void onNetworksRefreshed();
}
