/*
 * Gathers the connection settings: fixed timeouts, intervals, retry limits, user-facing error
 * messages, the wire byte order and a small set of static fields that can change at run time.
 * Several constants are aliases of others, so they move together when the source value changes.
 */
package unnamed;

import java.nio.ByteOrder;

public final class ConnectionConfig {
    public static enum NetworkType {
        HB_3G, HB_4G
    };

    /**
     * The port, limits and timeouts are compile-time constants, so code that uses them keeps the
     * value it was built with.
     */
    public static final int PORT = 30001;

    public static final short MAX_RETRY_DELAY = 10000;

    public static final short MAX_CONNECTIONS = 2;

    public static final int PACKET_SIZE = 40;

    public static final int CONNECT_TIMEOUT = 60000;

    public static final int SESSION_TIMEOUT = 1200000;

    public static final int HEARTBEAT_INTERVAL = 30000;

    public static final int IDLE_TIMEOUT = 1200000;

    public static final int RECONNECT_INTERVAL = 30000;

    public static final short MAX_RETRIES = 3;

    public static final String CONNECT_FAILED_MESSAGE = "Unable to connect server, please try again later.";

    public static final String NO_NETWORK_MESSAGE = "No network connection. Please check and reconnect.";

    public static final int LOGIN_TIMEOUT = 20000;

    public static final int SEND_TIMEOUT = 20000;

    public static final int SHORT_TIMEOUT = 10000;

    public static final int RECEIVE_TIMEOUT = 15000;

    public static final int MAX_ATTEMPTS = 5;

    public static final int MINUTE_SECONDS = 60;

    public static final int KEEPALIVE_INTERVAL = 20000;

    public static final int BACKGROUND_INTERVAL = 180000;

    /**
     * Defaults of the stored heartbeat intervals; the 3G values are the defaults.
     */
    public static final int UDP_KEEP_ALIVE_HEART_BEAT_INTERVAL = KEEPALIVE_INTERVAL;

    public static final int UDP_IDENTITY_HEART_BEAT_INTERVAL = 180000;

    public static final int TCP_HEART_BEAT_INTERVAL_FOREGROUND = 60000;

    /**
     * Chained aliases: this equals UDP_KEEP_ALIVE_HEART_BEAT_INTERVAL, which equals
     * KEEPALIVE_INTERVAL (20000), so editing KEEPALIVE_INTERVAL changes all three.
     */
    public static final int HB_3G_KEEPALIVE_INTERVAL = UDP_KEEP_ALIVE_HEART_BEAT_INTERVAL;

    public static final int HB_3G_IDENTITY_INTERVAL = UDP_IDENTITY_HEART_BEAT_INTERVAL;

    /**
     * Alias of IDLE_TIMEOUT, 1200000.
     */
    public static final int MAX_IDLE = IDLE_TIMEOUT;

    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    public static final int HOUR_MILLIS = 3600000;

    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    public static final byte[] PREFIX = new byte[2];

    /**
     * Heartbeat on the TCP link, and the server's handshake reply without SSL.
     */
    public static final byte[] HEARTBEAT_BYTES = new byte[] { 0, 0 };

    /**
     * These four are public, non-final statics: one shared value for the whole process, changeable
     * by any code.
     */
    public static NetworkType networkType = NetworkType.HB_3G;

    public static int heartbeatInterval = 60000;

    public static int foregroundInterval = 20000;

    public static int backgroundInterval = 180000;

}
