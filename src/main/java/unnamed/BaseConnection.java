/*
 * Provides the shared base for a connection: server address, timeout, an outgoing packet queue,
 * state-change listeners and reconnect scheduling through the platform HeartBeat. Subclasses
 * supply connect, disconnect and heartbeat and report progress through setState. setState
 * publishes each real change to the listeners on a single-thread executor, so they receive changes
 * in the order they were set, off the caller's thread. scheduleReconnect and cancelReconnect are
 * synchronized on the instance and share the reconnectScheduled flag, so a cancel only reaches the
 * HeartBeat after something was scheduled.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseConnection implements HeartBeat.Callback {
    public static final int STATE_DISCONNECTED = 0;

    public static final int STATE_CONNECTING = 1;

    public static final int STATE_HANDSHAKE = 2;

    public static final int STATE_CONNECTED = 3;

    protected SocketAddress serverAddress;

    protected boolean keepAlive;

    protected int timeout;

    public abstract void connect();

    public abstract void disconnect();

    public abstract void heartbeat();

    /**
     * LinkedList is not thread-safe, so each producer locks on the queue itself and calls
     * notifyAll so that a consumer waiting on the same monitor wakes up.
     */
    protected Queue<TalkBoxPacket> sendQueue = new LinkedList<TalkBoxPacket>();

    /**
     * A single thread runs the listener notifications one at a time, in the order setState
     * submitted them.
     */
    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    protected TalkBoxSession handler;

    protected CopyOnWriteArrayList<ConnectionEventListener> listeners;

    /**
     * Volatile so getState and isConnected see the latest value without taking the lock that
     * setState holds.
     */
    protected volatile int state;

    protected int retryDelay;

    protected long lastConnectTime;

    protected boolean reconnectScheduled;

    protected boolean heartbeatEnabled = true;

    public BaseConnection(TalkBoxSession handler) {
        this.handler = handler;
        listeners = new CopyOnWriteArrayList<ConnectionEventListener>();
        state = STATE_DISCONNECTED;
        // The timeout starts at the stored foreground TCP heartbeat interval; reconnect() also
        // uses it as the reconnect delay.
        timeout = AppPreferences.getTcpHeartBeatIntervalForeground();
        keepAlive = true;
    }

    public void addListener(ConnectionEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    protected synchronized void setState(final int newState, final ErrorInfo error) {
        // An out-of-range state is only logged; it is still stored and announced below.
        if (newState < STATE_DISCONNECTED || newState > STATE_CONNECTED) {
            Logger.error("Invalid state : " + newState);
        }
        // Setting the same state again sends no notification, even when a different error is
        // passed.
        if (state != newState) {
            state = newState;
            Logger.debug("TalkBox", "TCP Connection State changed: " + newState);
            // The listeners run later on the executor thread. The error is passed through
            // unchanged, so it may be null.
            executor.submit(new Runnable() {
                public void run() {
                    for (ConnectionEventListener listener : listeners) {
                        listener.onStateChanged(newState, error);
                    }
                }
            });
        }
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public int getStatus() {
        return state;
    }

    /**
     * Turns the heartbeat of the connection off, or back on while connected.
     */
    public synchronized void setEnabled(boolean enabled) {
        heartbeatEnabled = enabled;
        // Disabling cancels any pending schedule. Enabling reschedules only while connected;
        // enabling while disconnected schedules nothing.
        if (!enabled) {
            cancelReconnect();
        } else if (isConnected()) {
            reconnect();
        }
    }

    public void sendPacket(TalkBoxPacket p) {
        assert p != null;
        synchronized (sendQueue) {
            sendQueue.add(p);
            sendQueue.notifyAll();
        }
    }

    public void sendPackets(List<TalkBoxPacket> packets) {
        assert packets != null;
        synchronized (sendQueue) {
            sendQueue.addAll(packets);
            sendQueue.notifyAll();
        }
    }

    public TalkBoxSession getHandler() {
        return handler;
    }

    public void setServerAddress(String address, int port) {
        serverAddress = new InetSocketAddress(address, port);
    }

    public SocketAddress getServerAddress() {
        return serverAddress;
    }

    public void setKeepAlive(boolean enabled) {
        keepAlive = enabled;
    }

    public void setNetworkType(ConnectionConfig.NetworkType networkType) {
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected synchronized void reconnect() {
        scheduleReconnect(timeout);
    }

    /**
     * Shortens the first delay by the time already passed since the last connect. Example: with
     * delay 60000 and a connect 20000 ms ago, when is 40000. With a connect 70000 ms ago, when
     * stays 0. With no connect yet (lastConnectTime 0), when is the full delay. reconnectScheduled
     * becomes true even when no HeartBeat exists.
     */
    protected synchronized void scheduleReconnect(int delay) {
        long when = 0;
        // Clears any earlier schedule first, so at most one schedule for this instance is pending.
        cancelReconnect();
        HeartBeat hb = Platform.getInstance().getHeartBeat();
        if (hb != null) {
            if (lastConnectTime != 0) {
                long current = System.currentTimeMillis();
                long lastDelay = current - lastConnectTime;
                if (lastDelay < delay) {
                    when = delay - lastDelay;
                }
            } else {
                when = delay;
            }
            hb.schedule(this, when, delay);
        }
        reconnectScheduled = true;
    }

    /**
     * Without a prior schedule this does nothing, so it is safe to call repeatedly.
     */
    protected synchronized void cancelReconnect() {
        if (reconnectScheduled) {
            HeartBeat hb = Platform.getInstance().getHeartBeat();
            if (hb != null) {
                hb.cancel(this);
            }
            reconnectScheduled = false;
        }
    }
}
