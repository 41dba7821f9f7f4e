/*
 * Keeps the UDP connections, one per remote address, plus a default connection for streaming.
 * Addresses match through InetSocketAddress.equals, which compares host and port, so an
 * ExtendedSocketAddress id makes no difference. startConnection does its work on a new thread and
 * returns before the connection runs, so a send made right after it may return false. Sends only
 * enqueue on running connections; a true result means the packets were queued, not delivered.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpConnectionManager {

    // Udp sessions
    protected CopyOnWriteArrayList<UdpConnection> connections;

    /**
     * Set by the first addConnection, by startConnection when setDefault is true, or by the first
     * streaming send that finds a running connection.
     */
    protected UdpConnection defaultConnection;

    protected TalkBoxSession listener;

    public UdpConnectionManager(TalkBoxSession handler) {
        connections = new CopyOnWriteArrayList<>();
        this.listener = handler;
        defaultConnection = null;
    }

    /**
     * Linear search that returns the first connection with an equal address; a stored address that
     * is not an InetSocketAddress (such as null) never matches.
     */
    private UdpConnection findConnection(SocketAddress address) {

        int id = -1;
        for (int i = 0; i < connections.size(); i++) {
            SocketAddress targetAddress = connections.get(i).getRemoteAddress();
            if(targetAddress instanceof InetSocketAddress && ((InetSocketAddress) targetAddress).equals(address)){
                id = i;
                break;
            }
        }
        if(id == -1 || id >= connections.size()){
            return null;
        }
        return connections.get(id);
    }

    /**
     * Returns the first running connection in list order, or null if none is running.
     */
    private UdpConnection findActiveConnection() {

        int id = -1;
        for (int i = 0; i < connections.size(); i++) {
            boolean targetAddress = connections.get(i).isRunning();
            if(targetAddress){
                id = i;
                break;
            }
        }
        if(id == -1 || id >= connections.size()){
            return null;
        }
        return connections.get(id);
    }

    /**
     * Registers a connection without starting it; an address that is already present is ignored.
     */
    public void addConnection(SocketAddress address) {
        UdpConnection connection = findConnection(address);
        if(connection == null){
            connection = new UdpConnection(listener, address);
            connections.add(connection);
            if (defaultConnection == null) {
                defaultConnection = connection;
            }
        }
    }

    /**
     * The result of start is ignored, so if the socket fails the default simply stays stopped.
     */
    public void startDefaultConnection() {
        if (defaultConnection != null) {
            Logger.debug("TBNetwork", "Set default streaming connection : " + ExtendedSocketAddress.formatAddress(defaultConnection.remoteAddress));
            if (defaultConnection.isRunning() == false) {
                Logger.debug("TBNetwork", "default udp streaming connection start");
                defaultConnection.start();
            }
        }
    }

    /**
     * Starts a connection to the target address on a new thread,
     * restarting it if it already exists and is stopped.
     *
     * @param address target address
     * @param setDefault whether the connection becomes the default one
     */
    public void startConnection(final SocketAddress address, final boolean setDefault) {
        // Socket creation and thread startup happen on a separate thread, so the caller is not
        // blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An address that is not an InetSocketAddress, including null, creates nothing but
                // still reaches the default fallback below.
                if (address instanceof InetSocketAddress) {
                    UdpConnection connection = findConnection(address);
                    if (connection != null) {
                        if (!connection.isRunning()) {
                            connection.start();
                            Logger.debug("TBNetwork", "start udp connection [old restart]= " + ExtendedSocketAddress.formatAddress(address));
                        } else {
                            Logger.debug("TBNetwork", "start udp connection [already started]= " + ExtendedSocketAddress.formatAddress(address));
                        }
                        if (setDefault) {
                            defaultConnection = connection;
                        }
                    } else {
                        // The new connection is started before it is added, and it is added even
                        // if start returned false; a later call for the same address can then
                        // restart it.
                        connection = new UdpConnection(listener, address);
                        connection.start();
                        connections.add(connection);
                        Logger.debug("TBNetwork", "start udp connection [new]= " + ExtendedSocketAddress.formatAddress(address));
                        if (setDefault) {
                            defaultConnection = connection;
                        }
                    }
                }
                // The fallback default is the first listed connection, which may not be running.
                if (defaultConnection == null && connections.size() > 0) {
                    defaultConnection = connections.get(0);
                }
            }
        }).start();
    }

    /**
     * Stops the connection to the target address; if null, stops all connections.
     *
     * @param address target address or null
     */
    public void stopConnection(SocketAddress address) {
        // formatAddress returns null for a null address, so the log shows "null".
        Logger.debug("TBNetwork", "stop udp connection = " + ExtendedSocketAddress.formatAddress(address));
        // A null address stops every running connection. They stay in the list and the default is
        // unchanged, so each can be started again.
        if (address == null) {
            for (int i = 0; i < connections.size(); i++) {
                UdpConnection connection = connections.get(i);
                if (connection.isRunning()) {
                    connection.stop();
                }
            }
        } else if (address instanceof InetSocketAddress) {
            UdpConnection connection = findConnection(address);
            if (connection != null && connection.isRunning()) {
                connection.stop();
            }
        }
    }

    /**
     * A null packet returns false at once; otherwise it is wrapped in a one-element list.
     */
    public boolean sendPacket(Packet packet, SocketAddress address) {
        if (packet == null) {
            return false;
        }
        ArrayList<Packet> packets = new ArrayList<>();
        packets.add(packet);
        return sendPackets(packets, address);
    }

    public boolean sendPackets(ArrayList<Packet> packets, SocketAddress address) {
        boolean sent = false;
        // A null address sends to every running connection. The result is true if at least one
        // connection queued the packets.
        if (address == null) {
            for (int i = 0; i < connections.size(); i++) {
                UdpConnection connection = connections.get(i);
                if (connection.isRunning()) {
                    connection.enqueueAll(packets);
                    sent = true;
                }
            }
        } else {
            UdpConnection connection = findConnection(address);
            if(connection != null && connection.isRunning()){
                connection.enqueueAll(packets);
                sent = true;
            } else {
                Logger.debug("TBNetwork", "send system udp without connection targetAddress:" + address);
            }
        }
        return sent;
    }

    /**
     * A null packet returns false before any connection is touched.
     */
    public boolean sendStreamingPacket(Packet packet) {
        if (packet == null) {
            return false;
        }
        ArrayList<Packet> packets = new ArrayList<>();
        packets.add(packet);
        return sendStreamingPackets(packets);
    }

    public boolean sendStreamingPackets(ArrayList<Packet> packets) {
        boolean sent = false;
        UdpConnection connection = null;
        // An existing default is used even when it is stopped; the method then returns false
        // without trying another running connection.
        if (defaultConnection != null) {
            connection = defaultConnection;
        }
        else {
            connection = findActiveConnection();
            // The connection found, possibly null, becomes the default; while it is null, each
            // call searches again.
            defaultConnection = connection;
        }
        if (connection != null && connection.isRunning()) {
            connection.enqueueAll(packets);
            Logger.debug("TBNetwork", "send streaming Packet: " + ExtendedSocketAddress.formatAddress(connection.getRemoteAddress()));
            sent = true;
        }

        return sent;
    }
}
