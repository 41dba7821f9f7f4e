/*
 * Keeps the app's main TCP or TLS link to a chat server alive. A worker thread logs in again when
 * the session is missing or more than a day old, fetches a server list and tries each listed
 * server in turn. On each socket it runs a two-step handshake, then reads framed packets,
 * reassembles them into messages and hands them to the session. Outgoing data goes through a
 * SendThread that drains the shared sendQueue, and heartbeats and handshake replies are written
 * directly. Failures on any thread only set readFailed and wake the worker, which reconnects,
 * waits for an alarm-driven retry or closes. The volatile connected flag means the connection is
 * wanted, not that a socket is open; closing can happen on another thread, so most steps check it
 * again under the object lock.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Base64;

import com.torvedor.talkbox.service.AlarmTimerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Runs as its own worker thread through run() and gets alarm callbacks through fire(). The fields
 * below are shared by the worker, the SendThread, the handshake executor, the watchdog Timer and
 * callers of the public methods.
 */
public class TcpConnection extends BaseConnection implements AlarmTimerService.TimerCallback, Runnable {

    public TcpConnection(TalkBoxSession handler) {
        super(handler);
    }

    /**
     * Also the bounds of the random retry delay while longHeartbeatMode is on: 60,000 to 480,000
     * ms.
     */
    private final static int HEARTBEAT_MIN_INTERVAL = 60 * 1000; // 1 minute
    private final static int HEARTBEAT_MAX_INTERVAL = 480 * 1000; // 8 minutes
    /**
     * Used as the delay of the handshake watchdog in startHeartbeat: if the handshake is not
     * complete 10 s after the socket opens, the worker is told to reconnect.
     */
    private final static int CONNECT_TIMEOUT = 10 * 1000; // 10 seconds
    /**
     * Passed to retryConnect by the worker loop and reset to 0 by disconnect(); retryConnect only
     * increments its own parameter, so retries never advance this field.
     */
    private int retryCount;
    private final static int STATE_DISCONNECTED2 = 0;
    private final static int STATE_CONNECTED2 = 1;
    private final static int MAX_RETRY_INTERVAL_BASE = 3;
    private final static int MAX_RETRY_COUNT = 10;
    private final static int READ_TIMEOUT = 1000 * 10;
    private final static String RECONNECT_WAKELOCK_TAG = "TALKBOX_RECONNECT_WAKELOCK";
    private Thread workerThread;
    private Socket socket;
    private BufferedInputStream socketInput;
    private BufferedOutputStream socketOutput;
    /**
     * Protocol version: the first byte of the server greeting and one field of the session-info
     * string sent back.
     */
    private final static int VERSION_FLAG = 1;
    private boolean firstConnect;
    private final static long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Written only under the object lock, in connect, disconnect and closeWithError, but read
     * without the lock in many places, hence volatile.
     */
    private volatile boolean connected;
    private Timer heartbeatTimer;
    private final static int HEARTBEAT_TIMEOUT = 1000 * 30; // 30 seconds
    private String logTag = "TCPConnection";
    /**
     * First frame expected from the server on a new socket: VERSION_FLAG followed by a zero byte,
     * i.e. {1, 0}.
     */
    private static final byte[] HANDSHAKE_HEADER = new byte[] { VERSION_FLAG, 0 };
    /**
     * Monitor the worker waits on while a retry alarm is pending; disconnect, closeWithError,
     * retryConnect and notifyNetworkProblem notify it to wake the worker.
     */
    private final Object reconnectLock = new Object();
    /**
     * Guards the handover of workerThread: connect and disconnect wait here until the old worker's
     * run() has cleared workerThread and called notifyAll.
     */
    private final Object threadLock = new Object();
    /**
     * Single thread, so the session-info reply and the first heartbeat are written off the reading
     * worker thread and in the order they were submitted.
     */
    private ExecutorService handshakeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Candidate servers in the order they are tried; null means connectSocket must fetch a new
     * list from ChatApi first.
     */
    private Vector<PageRange> serverList;
    // Current state of the introduction
    private ConnectionState connectionState = ConnectionState.stateNotStart;
    // Byte buffer to store current message
    private byte[] pendingBytes = null;
    // Read buffer
    private byte[] readBuffer = new byte[1024];
    /**
     * Data length taken from an 8-byte packet header whose body has not fully arrived yet, or -1
     * when the next header still has to be parsed; it persists across reads.
     */
    private int expectedPacketLength = -1;
    /**
     * Partly received multi-chunk messages, keyed by packet token and then by chunk number; a new
     * map is made for every new socket.
     */
    private Map<Integer, Map<Integer, TalkBoxPacket>> pendingChunks;
    /**
     * Foreground retry delays run from RETRY_MIN_DELAY to RETRY_DELAY_STEP, i.e. 3,000 to 5,000 ms
     * inclusive.
     */
    private final static int RETRY_MIN_DELAY = 3000;
    private final static int RETRY_DELAY_STEP = 5000;
    private SendThread sendThread;
    /**
     * Heartbeats sent since the last echo was received; onHeartbeat reports a failure once this
     * exceeds 2.
     */
    private int missedHeartbeats;
    private long lastHeartbeatTime;
    /**
     * True after setKeepAlive(true); selects the background heartbeat interval and the 1 to 8
     * minute retry delay range.
     */
    private boolean longHeartbeatMode;
    final TrustManager[] platformTrustManagers = defaultTrustManagers();

    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            // SSLContext.init falls back to the platform trust managers for null
            return null;
        }
    }
    /**
     * Set while a start or restart is under way, so further connect or disconnect calls return
     * early; cleared when the handshake completes, when a retry is scheduled, or on close.
     */
    private AtomicBoolean reconnectPending = new AtomicBoolean(false);
    /**
     * Set from any thread when the current socket has failed; the worker loop sees it, reconnects
     * and clears it. While it is set, writeBuffer drops writes and notifyNetworkProblem ignores
     * further reports.
     */
    private AtomicBoolean readFailed = new AtomicBoolean(false);
    /**
     * True when every server failed or the login failed, and the worker should wait for the retry
     * alarm before trying again.
     */
    private AtomicBoolean retryScheduled = new AtomicBoolean(false);
    /**
     * Index of the next entry in serverList to try; connectSocket advances it, and it returns to 0
     * after a completed handshake, after the list runs out, or on close.
     */
    private int serverIndex = 0;
    private DataUsageManager trafficMonitor = DataUsageManager.getInstance();

    /**
     * Worker thread body. It makes one connection attempt and routes failures to retryConnect or
     * closeWithError. It then loops while connected, and on each pass it either reconnects after a
     * reported failure, waits for a retry alarm, or reads one chunk of socket data. On exit it
     * tears down the socket and wakes any thread blocked in connect or disconnect.
     */
    @Override
    public void run() {
        try {
            // Check status of network connection and Login by HTTP
            if (checkReady()) {
                setState(STATE_HANDSHAKE, null);
                connectSocket();
                // connectSocket returns without opening a socket if the connection was closed
                // meanwhile, so connected is checked before relying on this.socket.
                if (connected == true) {
                    Logger.info("TalkBox main connection established to " + this.socket.getInetAddress() + ":" + this.socket.getPort());
                    pendingBytes = null;
                    synchronized (this) {
                        if (connected) {
                            retryScheduled.set(false);
                            // Arms the 10 s handshake watchdog; the handshake itself is driven by
                            // readData in the loop below.
                            startHeartbeat();
                        }
                    }
                }
            }
        } catch (ErrorException e) {
            if (e != null) {
                // No network, a rejected session or a refused login closes the connection; any
                // other error starts walking the server list.
                if (DeviceInfo.isNetworkConnected() && shouldRetry(e))
                    retryConnect(1);
                else
                    closeWithError(e.getErrorInfo());
            }
        } catch (Exception e) {
            // Other failures, such as an IOException while opening the socket, are retried while
            // the network is up.
            if (DeviceInfo.isNetworkConnected())
                retryConnect(1);
            else
                closeWithError(new ErrorInfo(2));
        }

        while (connected) {
            // A failure was reported: check the login again, then reconnect. If checkReady returns
            // false, the login path has already scheduled a retry or the connection is closed.
            if (readFailed.get()) {
                try {
                    if (checkReady()) {
                        retryConnect(retryCount);
                    }
                } catch (ErrorException e) {
                    closeWithError(e.getErrorInfo());
                    break;
                }

                // readFailed is cleared only while the connection is still wanted; if
                // closeWithError ran meanwhile, the loop ends instead.
                synchronized (this) {
                    if (connected) {
                        readFailed.set(false);
                    } else {
                        break;
                    }
                }
            }

            // Sleeps until reconnectLock is notified, for example by the retry alarm through
            // fire(). The continue makes the next pass check again which case applies.
            if (retryScheduled.get()) {
                if (connected && !readFailed.get()) {
                    Logger.debug(logTag, "failRetrying get! Schedule reconnect..");
                    scheduleRetry();
                    synchronized (reconnectLock) {
                        try {
                            reconnectLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                continue;
            }

            try {
                // readData blocks on the socket. Closing the input stream from another thread
                // makes it throw, and that is how failures reported elsewhere end the wait.
                if (connected) {
                    if (!readFailed.get()) {
                        // TCP Read
                        readData();
                    }
                } else
                    break;
            } catch (Exception e) {
                e.printStackTrace();
                // Read errors, including end of stream, become a reconnect request unless the
                // connection was closed on purpose.
                if (connected)
                    notifyNetworkProblem(1);
                else
                    break;
            }
        }
        // Runs after every loop exit, so the socket is released and waiting connect or disconnect
        // callers are woken.
        synchronized (threadLock) {
            Logger.debug(logTag, "Main Thread Exit");
            stopConnection();
            workerThread = null;
            threadLock.notifyAll();
        }
    }

    /**
     * Checks whether current client/state is ready for communicating with TalkBox servers. Performs
     * login if necessary
     * 
     * @return True when client is ready to connect, false if connect is initiated, but is
     *         cancelled due to exceptions.
     * @throws ErrorException when error cannot be recovered
     */
    private boolean checkReady() throws ErrorException {
        // Error code 2 is the no-network case, which shouldRetry treats as final.
        if (!DeviceInfo.isNetworkConnected()) {
            throw new ErrorException(new ErrorInfo(2));
        }

        firstConnect = true;
        // Logs in again when there is no session id, no recorded login, or the last login is more
        // than ONE_DAY_MILLIS (86,400,000 ms) ago.
        if (handler.getSessionId() == null
                || AppPreferences.getLastLoginDate() == -1
                || new Date().getTime() - AppPreferences.getLastLoginDate() > ONE_DAY_MILLIS) {
            // The old socket is torn down before logging in; if the connection was closed in the
            // meantime, nothing is attempted.
            synchronized (this) {
                if (!connected)
                    return false;
                stopConnection();
                setState(STATE_CONNECTING, null);
            }
            LoginConfig config = handler.login(handler.getCurrentRequest(), true, true);
            if (config == null || config.isSuccess() == false) {
                // Login error code 1 becomes ErrorInfo code 5, which shouldRetry treats as final,
                // so the caller closes the connection.
                if (config != null && config.getErrorCode() == 1) {
                    throw new ErrorException(new ErrorInfo(5, config.getMessage()));
                }
                // Client remains in disconnected state, will try reconnecting after given backoff
                synchronized (this) {
                    if (connected) {
                        reconnectPending.set(false);
                        retryScheduled.set(true);
                        setState(STATE_DISCONNECTED, new ErrorInfo(1));
                    }
                    return false;
                }
            }
            firstConnect = false;
        }
        return true;
    }

    /**
     * Initiate new connection to server
     */
    @Override
    public void connect() {
        // Returns at once when already connected or while another start or restart is pending.
        // Otherwise it claims reconnectPending so concurrent calls back off.
        synchronized (this) {
            if (connected) {
                return;
            } else if (reconnectPending.get()) {
                return;
            }
            reconnectPending.set(true);
        }

        // Blocks until a previous worker's run() has finished its teardown and called notifyAll,
        // so a new worker does not reuse the socket fields too early.
        synchronized (threadLock) {
            if (workerThread != null) {
                try {
                    threadLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            workerThread = null;
        }

        // Reconnect worker thread
        synchronized (this) {
            // connected is set before the thread starts because run(), checkReady and
            // connectSocket all stop early when it is false.
            retryScheduled.set(false);
            connected = true;
            connectionState = ConnectionState.stateNotStart;
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    /**
     * Restarts the connection. With a live connection it flags a read failure, resets retryCount
     * and wakes the worker, which reconnects from the current serverIndex. Otherwise it waits for
     * any old worker to exit and starts a new one, as connect() does.
     */
    @Override
    public void disconnect() {
        synchronized (this) {
            if (reconnectPending.get()) {
                return;
            }
            reconnectPending.set(true);
            if (connected) {
                readFailed.set(true);
                retryCount = 0;// start new failure sequence
                synchronized (reconnectLock) {
                    reconnectLock.notify();
                }
                return;
            }
        }

        synchronized (threadLock) {
            if (workerThread != null) {
                try {
                    threadLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            workerThread = null;
        }

        // Reconnect worker thread
        synchronized (this) {
            retryScheduled.set(false);
            connected = true;
            connectionState = ConnectionState.stateNotStart;
            firstConnect = true;
            workerThread = new Thread(this);
            workerThread.start();
            Logger.info("Start reconnect main connection");
        }
    }

    /**
     * Closes the connection with no error info; it neither sends nor checks a heartbeat.
     */
    @Override
    public synchronized void heartbeat() {
        closeWithError((ErrorInfo) null);
    }

    /**
     * Closes the connection with specific error info for bookkeeping
     *
     * @param error Error info
     */
    private synchronized void closeWithError(ErrorInfo error) {
        // Acts once per connection: connected turns false, every retry flag is reset, and the
        // state listener gets STATE_DISCONNECTED with the given error.
        if (connected) {
            Logger.debug("TalkBox", "main connection closed");
            connected = false;
            serverIndex = 0;
            reconnectPending.set(false);
            retryScheduled.set(false);
            readFailed.set(false);
            setState(STATE_DISCONNECTED, error);
            // Closing the socket makes a blocked read throw, the interrupt breaks other waits, and
            // the notify wakes a worker parked for a retry alarm, so the worker sees connected is
            // false and exits.
            if (workerThread != null) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                    Logger.debug(logTag, "");
                    e.printStackTrace();
                }
                workerThread.interrupt();
                synchronized (reconnectLock) {
                    reconnectLock.notify();
                }
            }
            Logger.info("main connection closed");
        }
    }

    /**
     * Opens a socket to the next server in serverList, fetching the list first when it is null. It
     * throws ErrorException with code 2 when there is no network, code 4 when the connector call
     * returns error code 1 (the session is cleared), and code 3 for other connector failures. On
     * success the buffered streams and a new SendThread, not yet started, are ready.
     */
    private void connectSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException,
            ErrorException {
        // JVM-wide properties that make address lookups prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");

        if (connected) {
            // get server ips
            if (!DeviceInfo.isNetworkConnected()) {
                Logger.warn("No network connection. Please check and reconnect.");
                throw new ErrorException(new ErrorInfo(2));
            }
            if (serverList == null) {
                ConnectionListResponse response = ChatApi.getConnector(handler.getSessionId(), false);
                if (response.isSuccess() != true) {
                    serverAddress = null;
                    ErrorInfo errorInfo;
                    if (response.getErrorCode() == 1) {
                        errorInfo = new ErrorInfo(4, response.getMessage());
                        handler.clearSession();
                    } else {
                        errorInfo = new ErrorInfo(3, response.getMessage());
                    }
                    throw new ErrorException(errorInfo);
                }
                handler.setConnectionList(response.getConnections());
                // The list is stored on the session handler and here, and trying starts again at
                // the first entry.
                setServerList(response.getConnections());
                serverIndex = 0;
                if (serverList == null) {
                    throw new ErrorException(new ErrorInfo(
                            3, response.getMessage()));
                }
            }
        }
        synchronized (this) {
            if (!connected) {
                return;
            }

            PageRange server = serverList.get(serverIndex++);
            String ip = server.title.replace("http://", "");
            setServerAddress(ip, server.startIndex);
            // In PTT mode the same host is also registered with the session's UDP connection, on
            // the port held in endIndex.
            if (ClientMode.currentType == ClientMode.ClientType.PTT) {
                handler.getUdpConnection().addConnection(
                        new InetSocketAddress(ip, server.endIndex));
            }
        }

        // Chunks from a previous socket are discarded, so a message split across a reconnect
        // cannot be completed.
        pendingChunks = new HashMap<Integer, Map<Integer, TalkBoxPacket>>();

        // TLS path: every cipher suite and protocol the platform supports is enabled, and the TLS
        // handshake finishes here, before any application bytes are read.
        if (AppPreferences.isSslEnabled()) {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, platformTrustManagers, new SecureRandom());
            SSLSocketFactory factory = sc.getSocketFactory();
            socket = factory.createSocket(((InetSocketAddress) serverAddress).getAddress().getHostAddress(),
                    ((InetSocketAddress) serverAddress).getPort());
            socket.setTcpNoDelay(true);

            String[] ciphers = ((SSLSocket) socket).getSupportedCipherSuites();
            for (String str : ciphers) {
                Logger.debug(logTag, str);
            }
            ((SSLSocket) socket).setEnabledCipherSuites(ciphers);
            String[] protocols = ((SSLSocket) socket).getSupportedProtocols();
            for (String str : protocols) {
                Logger.debug(logTag, str);
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols);
            Logger.debug(logTag, "TCP SSL start handshake");
            ((SSLSocket) socket).startHandshake();

            ((SSLSocket) socket).addHandshakeCompletedListener(
                new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        Logger.debug(logTag, "TCP SSL handshake complete");
                        Logger.debug(logTag, "SSL ciphers - " + event.getCipherSuite());
                    }
                }
            );
            Logger.debug(logTag, "TCP SSL pass handshake");
        } else {
            // No SSL
            Logger.debug(logTag, "TCP normal socket connect");
            socket = new Socket();
            socket.connect(serverAddress);
            Logger.debug(logTag, "TCP normal socket connect finish");
        }

        // The SendThread constructor expects socket to be set, so it is built only after the
        // streams exist; it is started later, when the application handshake completes.
        socketInput = new BufferedInputStream(this.socket.getInputStream());
        socketOutput = new BufferedOutputStream(this.socket.getOutputStream());
        sendThread = new SendThread();
    }

    /**
     * Returns a uniformly random delay in ms with inclusive bounds, since nextInt(max - min + 1) +
     * min yields min..max. Foreground example: nextInt(2001) + 3000 gives 3000..5000 ms.
     */
    private int randomRetryDelay() {
        Random rand = new Random();
        if (longHeartbeatMode) {
            // In case under the background, set retry delay to 1~8 minutes
            return rand.nextInt(HEARTBEAT_MAX_INTERVAL - HEARTBEAT_MIN_INTERVAL + 1) + HEARTBEAT_MIN_INTERVAL;
        } else {
            return rand.nextInt(RETRY_DELAY_STEP - RETRY_MIN_DELAY + 1) + RETRY_MIN_DELAY;
        }
    }

    /**
     * Schedules alarm id 1 on the app's AlarmTimerService to call fire() after randomRetryDelay();
     * nothing is scheduled when the service is unavailable. setKeepAlive and setNetworkType also
     * call it after the delay range may have changed.
     */
    private void scheduleRetry() {
        AlarmTimerService timerService = ServiceManager.getInstance2().getAlarmTimerService();
        if (timerService != null) {
            timerService.schedule(this, 1, randomRetryDelay(), false);
        }
    }

    /**
     * Cancels alarm id 1; stopConnection calls it, so a retry alarm from an old socket does not
     * fire against a new one.
     */
    private void cancelRetry() {
        AlarmTimerService timerService = ServiceManager.getInstance2().getAlarmTimerService();
        if (timerService != null) {
            timerService.cancel(this, 1);
        }
    }

    /**
     * Alarm callback. Id 1 is the retry alarm; it is reported as a network problem, which sets
     * readFailed and wakes the worker to reconnect, or closes the connection if there is no
     * network.
     */
    @Override
    public void fire(int alarmId) {
        if (alarmId == 1) {
            notifyNetworkProblem(6);
        }
    }

    /**
     * Tears down the current socket and connects to the next server. Each retryable failure
     * recurses with retryCount + 1, so one call walks the rest of serverList. Example with three
     * servers: attempts on entries 0, 1 and 2 leave serverIndex at 3, and the next call takes the
     * exhausted branch. In that branch the list is discarded and retryScheduled is set, so the
     * worker waits for the alarm and later fetches a new list.
     */
    private void retryConnect(int retryCount) {
        if (!connected) {
            return;
        }
        stopConnection();
        if (serverList != null) {
            if (serverIndex >= serverList.size()) {
                // No more server can retry
                synchronized (this) {
                    if (connected) {
                        reconnectPending.set(false);
                        retryScheduled.set(true);
                        // The list is cleared on the handler too, so the next attempt asks ChatApi
                        // for a new one.
                        handler.setConnectionList((Vector<PageRange>) null);
                        setServerList((Vector<PageRange>) null);
                        serverIndex = 0;
                        setState(STATE_DISCONNECTED, new ErrorInfo(1));
                    }
                }
                synchronized (reconnectLock) {
                    reconnectLock.notify();
                }
                return;
            } else {
                Logger.info("[Try connection " + (serverIndex + 1) + "] ip: " + serverList.get(serverIndex).title +
                        " port: " + serverList.get(serverIndex).startIndex);
            }
        }

        // reconnect
        synchronized (this) {
            if (!connected) {
                return;
            }

            setState(STATE_HANDSHAKE, null);
        }
        try {
            connectSocket();
            if (connected == true) {
                Logger.info("TalkBox main connection established to " + this.socket.getInetAddress() + ":" + this.socket.getPort());
                pendingBytes = null;
                synchronized (this) {
                    if (connected) {
                        retryScheduled.set(false);
                        startHeartbeat();
                    }
                }
            }
        } catch (ErrorException e) {
            if (shouldRetry(e)) {
                // Without a server list (the connector call itself failed) there is nothing to
                // walk, so the worker falls back to the retry alarm.
                if (serverList == null) {
                    synchronized (this) {
                        if (connected) {
                            reconnectPending.set(false);
                            retryScheduled.set(true);
                            setState(STATE_DISCONNECTED, new ErrorInfo(1));
                        }
                    }
                    synchronized (reconnectLock) {
                        reconnectLock.notify();
                    }
                } else {
                    retryConnect(retryCount + 1);
                }
            } else {
                closeWithError(e.getErrorInfo());
            }
        } catch (Exception e) {
            // Socket errors move on to the next server while the network is up.
            if (DeviceInfo.isNetworkConnected()) {
                retryConnect(retryCount + 1);
            } else {
                closeWithError(new ErrorInfo(2));
            }
        }
    }

    /**
     * Common failure path for every thread; the argument only appears in the log. With a network
     * it acts once per failure: it sets readFailed, closes the input stream so a blocked read
     * returns, and wakes a worker waiting on reconnectLock. Without a network it closes the
     * connection with error code 2.
     */
    private void notifyNetworkProblem(int where) {
        Logger.debug("SSLTest", "NotifyNetworkProblem - " + where);
        if (DeviceInfo.isNetworkConnected()) {
            synchronized (this) {
                if (connected && !readFailed.get()) {
                    reconnectPending.set(true);
                    readFailed.set(true);
                    try {
                        if (socketInput != null) {
                            socketInput.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    synchronized (reconnectLock) {
                        reconnectLock.notify();
                    }
                }
            }
        } else {
            closeWithError(new ErrorInfo(2));
        }
    }

    /**
     * Releases everything tied to the current socket: the handshake watchdog, cancelReconnect, the
     * retry alarm, the heartbeat counters, the SendThread and both streams. It then empties
     * sendQueue and resets the handshake state. It also works when no socket is open.
     */
    private void stopConnection() {
        Logger.debug(logTag, "stop main network connection");
        cancelHeartbeat();
        cancelReconnect();
        cancelRetry();
        synchronized (this) {
            missedHeartbeats = 0;
            lastHeartbeatTime = 0;
        }
        if (sendThread != null) {
            sendThread.stopSending();
            sendThread = null;
        }

        if (socket != null) {
            synchronized (socket) {
                // shutdownInput and shutdownOutput are skipped for TLS because SSLSocket does not
                // support them; on plain sockets they end a pending read or the output before the
                // streams close.
                if (AppPreferences.isSslEnabled() == false) {
                    try {
                        socket.shutdownInput();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (socketInput != null) {
                    try {
                        socketInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        socketInput = null;
                    }
                }
                if (AppPreferences.isSslEnabled() == false) {
                    try {
                        socket.shutdownOutput();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (socketOutput != null) {
                    try {
                        socketOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        socketOutput = null;
                    }
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.debug(logTag, "Socket Close Error");
                    e.printStackTrace();
                } finally {
                    socket = null;
                }
            }
        }
        // Unsent packets are dropped rather than sent on the next socket.
        sendQueue.clear();
        connectionState = ConnectionState.stateNotStart;
    }

    /*
     * No retry when the network is gone, the session was invalidated or the login was refused
     */
    private boolean shouldRetry(ErrorException e) {
        // A null ErrorInfo counts as retryable, and so does any code other than 2, 4 or 5; for
        // example, code 3 from a failed connector call leads to another attempt.
        ErrorInfo ei = e.getErrorInfo();
        if (ei != null) {
            switch (ei.getCode()) {
                case 2:
                case 4:
                case 5:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * A change of mode sets the heartbeat timeout to the background or foreground interval from
     * preferences. If a retry alarm is pending, it is scheduled again with the new delay range: 1
     * to 8 minutes in keep-alive mode, 3 to 5 seconds otherwise.
     */
    @Override
    public synchronized void setKeepAlive(boolean keepAlive) {
        if (longHeartbeatMode != keepAlive) {
            longHeartbeatMode = keepAlive;
            setTimeout(keepAlive ?
                    AppPreferences.getTcpHeartBeatIntervalBackground() :
                    AppPreferences.getTcpHeartBeatIntervalForeground());
            if (retryScheduled.get() && connected && !readFailed.get()) {
                scheduleRetry();
            }
        }
    }

    /**
     * Setting null makes connectSocket fetch a new list on the next attempt.
     */
    public void setServerList(Vector<PageRange> serverList) {
        this.serverList = serverList;
    }

    /**
     * Read data from network into buffer
     *
     * @throws Exception
     */
    private void readData() throws Exception {
        // Performs one blocking read of up to 1024 bytes, puts any bytes left over from the last
        // read in front, and passes the result to processBytes, whose leftover becomes the new
        // pendingBytes. End of stream becomes an IOException, so the worker treats it as a
        // failure. Example: 3 pending bytes plus a 10-byte read give a 13-byte array.
        Logger.debug(logTag, "TCP process read");
        int bytes_this_loop = 0;
        // A new array for each read; only its first bytes_this_loop bytes are meaningful.
        readBuffer = new byte[1024];

        try {
            bytes_this_loop = socketInput.read(readBuffer, 0, readBuffer.length);
            Logger.debug(logTag, "TCP read bytes - " + bytes_this_loop);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        if (bytes_this_loop == -1) {
            throw new IOException();
        }

        byte[] currentPendingBytes = null;
        if (pendingBytes != null) {
            currentPendingBytes = pendingBytes.clone();
        }
        byte[] readBufferClone = readBuffer.clone();
        byte[] targetBytes;
        if (currentPendingBytes != null) {
            targetBytes = new byte[currentPendingBytes.length + bytes_this_loop];
            System.arraycopy(currentPendingBytes, 0, targetBytes, 0, currentPendingBytes.length);
            System.arraycopy(readBufferClone, 0, targetBytes, currentPendingBytes.length, bytes_this_loop);
        } else {
            targetBytes = new byte[bytes_this_loop];
            System.arraycopy(readBufferClone, 0, targetBytes, 0, bytes_this_loop);
        }

        byte[] resultBytes = processBytes(targetBytes);
        if (resultBytes != null) {
            pendingBytes = resultBytes.clone();
        } else {
            pendingBytes = null;
        }
    }

    /**
     * Process the incoming bytes received on this TcpConnection and convert them to
     * TalkBoxPackets. Data that cannot be processed because there are too few bytes will be saved
     * in the pendingBytes
     *
     * @param targetBytes the incoming bytes from current connection
     * @return the bytes to store to pendingBytes, or null
     * @throws Exception
     */
    private byte[] processBytes(byte[] targetBytes) throws Exception {
        // Consumes complete frames from the front of targetBytes according to connectionState and
        // returns what remains. It loops while at least 2 bytes remain, and stops with a remainder
        // when the next frame is incomplete or not recognised. Handshake: the server sends {1, 0},
        // and the client answers with a 2-byte length plus the session-info string. The server
        // then confirms with the heartbeat bytes on plain sockets, or with a 24-byte header and
        // key over TLS. After that, heartbeat echoes and packets with 8-byte headers follow.
        if (targetBytes == null || !connected) {
            return null;
        }
        // Fewer than 2 bytes cannot hold any frame, so they are kept whole for the next read.
        if (targetBytes.length < 2) {
            return targetBytes;
        }

        byte[] incomingBytes = targetBytes.clone();
        while (incomingBytes.length >= 2) {
            byte[] part = null;
            byte[] received = incomingBytes.clone();
            if (connectionState == ConnectionState.stateNotStart) {
                part = new byte[2];
                System.arraycopy(received, 0, part, 0, 2);
                // If the first two bytes are not the greeting, control falls to the final return
                // and the bytes stay unconsumed.
                if (isFirstHandshake(part)) {
                    Logger.debug("TalkBox", "start first handshaking");
                    connectionState = ConnectionState.stateReceivedFirstHandshake;
                    part = new byte[received.length - 2];
                    System.arraycopy(received, 2, part, 0, received.length - 2);
                    incomingBytes = part;

                    // Semicolon-separated fields: session id, network id, protocol version, device
                    // id, app version, locale, app key and a final "true".
                    String sessionInfo = handler.getSessionId() + ";" + handler.getNetworkId() + ";" +
                            Integer.toString(VERSION_FLAG) + ";" +
                            DeviceInfo.getDeviceId(String.valueOf(handler.getNetworkId())) + ";" +
                            ApiConfig.APP_VERSION_NAME + ";" +
                            DeviceInfo.getLocale() + ";" + AppPreferences.getAppKey() + ";" +
                            "true";
                    byte[] sessionInfoBytes = ByteEncoder.stringToBytes(sessionInfo);
                    // Frame is a 2-byte length from ByteEncoder followed by the string bytes; for
                    // a 40-byte string the frame is 42 bytes.
                    byte[] sendBytes = new byte[2 + sessionInfoBytes.length];
                    byte[] headerBytes = ByteEncoder.shortToBytes(ByteEncoder.intToShort(sessionInfoBytes.length));
                    System.arraycopy(headerBytes, 0, sendBytes, 0, 2);
                    System.arraycopy(sessionInfoBytes, 0, sendBytes, 2, sessionInfoBytes.length);
                    // The state moves on before the write is queued, so the server's reply is
                    // parsed as the confirmation even if it arrives quickly.
                    connectionState = ConnectionState.stateSendHandshakeInfo;
                    // The write runs on handshakeExecutor and calls sendThread.writeBuffer
                    // directly, because the SendThread has not been started yet.
                    handshakeExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            sendThread.writeBuffer(ByteBuffer.wrap(sendBytes));
                        }
                    });

                    continue;
                }
            } else if (connectionState == ConnectionState.stateSendHandshakeInfo) {
                if (AppPreferences.isSslEnabled()) {
                    // The TLS confirmation is 24 bytes: an 8-byte fixed header (see isSslHeader)
                    // followed by a 16-byte key. With fewer than 24 bytes buffered, or a different
                    // header, the bytes are returned and checked again after the next read.
                    if (incomingBytes.length >= 24) {
                        part = new byte[8];
                        System.arraycopy(received, 0, part, 0, 8);
                        if (isSslHeader(part)) {
                            part = new byte[16];
                            System.arraycopy(received, 8, part, 0, 16);
                            try {
                                // The 16 key bytes are stored Base64-encoded with NO_WRAP, which
                                // gives 24 characters, through setSslUdpEncryptionKey.
                                String key = Base64.encodeToString(part, Base64.NO_WRAP);
                                if (!TextUtils.isEmpty(key)) {
                                    Logger.debug(logTag, "SSL key get");
                                    AppPreferences.setSslUdpEncryptionKey(key);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new Exception();
                            }
                            part = new byte[received.length - 24];
                            System.arraycopy(received, 24, part, 0, received.length - 24);
                            incomingBytes = part;

                            // Handshake complete: the watchdog is cancelled, trying starts again
                            // at the first server for future failures, and reconnectPending is
                            // released. Listeners then get STATE_CONNECTED and reconnect() is
                            // called. Finally the first heartbeat is queued on handshakeExecutor
                            // and the SendThread starts draining sendQueue.
                            synchronized (this) {
                                if (connected) {
                                    Logger.debug(logTag, "finish second handshake (SSL accept header)");
                                    cancelHeartbeat();
                                    connectionState = ConnectionState.stateHandshakeComplete;
                                    serverIndex = 0;
                                    reconnectPending.set(false);
                                    setState(STATE_CONNECTED, null);
                                    reconnect();
                                    handshakeExecutor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            onHeartbeat();
                                        }
                                    });
                                    sendThread.start();
                                }
                            }
                            continue;
                        }
                    }
                } else {
                    // Plain sockets confirm with the same 2 bytes that are used for heartbeats.
                    part = new byte[2];
                    System.arraycopy(received, 0, part, 0, 2);
                    if (isSecondHandshake(part)) {
                        part = new byte[received.length - 2];
                        System.arraycopy(received, 2, part, 0, received.length - 2);
                        incomingBytes = part;

                        // Same completion steps as in the TLS branch above.
                        synchronized (this) {
                            if (connected) {
                                Logger.debug(logTag, "finish second handshake");
                                cancelHeartbeat();
                                connectionState = ConnectionState.stateHandshakeComplete;
                                serverIndex = 0;
                                reconnectPending.set(false);
                                setState(STATE_CONNECTED, null);
                                reconnect();
                                handshakeExecutor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        onHeartbeat();
                                    }
                                });
                                sendThread.start();
                            }
                        }
                        continue;
                    }
                }
            } else if (connectionState == ConnectionState.stateHandshakeComplete) {
                Logger.debug(logTag, "handshake complete - check what next");
                part = new byte[2];
                System.arraycopy(received, 0, part, 0, 2);
                // A 2-byte heartbeat echo between packets resets the missed-heartbeat counter.
                if (isSecondHandshake(part)) {
                    part = new byte[received.length - 2];
                    System.arraycopy(received, 2, part, 0, received.length - 2);
                    incomingBytes = part;
                    synchronized (this) {
                        if (connected) {
                            lastHeartbeatTime = System.currentTimeMillis();
                            Logger.debug(logTag, "TCP first heartBeat received");
                            missedHeartbeats = 0;
                        }
                    }
                    continue;
                } else {
                    Logger.debug(logTag, "check packet bytes completeness");

                    // Each packet takes two passes: the first needs only the 8-byte header to
                    // learn the data length, and the second needs 8 plus that length. Example: a
                    // header announcing 20 data bytes needs 8 bytes, then 28. With 15 buffered,
                    // the bytes are returned as leftover and expectedPacketLength keeps 20 for the
                    // next read.
                    int totalLen = 0;
                    if (expectedPacketLength != -1) {
                        totalLen += expectedPacketLength;
                    }
                    totalLen += 8;

                    if (incomingBytes.length >= totalLen) {
                        part = new byte[8];
                        System.arraycopy(incomingBytes, 0, part, 0, 8);
                        TalkBoxPacket packet = TalkBoxPacket.fromBytes(part);
                        // A header that cannot be parsed is treated as a broken stream: the worker
                        // is told to reconnect and the buffered bytes are dropped.
                        if (packet == null) {
                            if (connected) {
                                notifyNetworkProblem(3);
                            }
                            return null;
                        }
                        // Only the header is known so far: keep its length and loop to check
                        // whether the body is already buffered.
                        if (expectedPacketLength == -1) {
                            expectedPacketLength = packet.getDataLength();
                            continue;
                        }

                        byte[] dataBytes = new byte[packet.getDataLength()];
                        System.arraycopy(incomingBytes, 8, dataBytes, 0, packet.getDataLength());
                        packet.setData(dataBytes);

                        // The server ended the session: the session and both server lists are
                        // cleared, then the connection closes with code 4 so that no retry
                        // follows.
                        if (packet.getMode() == TalkBoxPacket.PacketMode.SESSION_INVALIDATE) {
                            handler.clearSession();
                            handler.setConnectionList((Vector<PageRange>) null);
                            setServerList((Vector<PageRange>) null);
                            closeWithError(new ErrorInfo(4, null));
                            return null;
                        }

                        // Chunks of a multi-chunk message are held until the set is complete; only
                        // then is a message returned and queued.
                        MessageHeader message = assemblePacket(packet);
                        if (message != null) {
                            Logger.debug("Log_TBNetwork", "[TCP] receive type =" + (int) message.getMessageType() + "/" +
                                    message.getAppMsgId());
                            handler.queueTcpMessage(message);
                        }

                        // The size of the consumed frame comes from the header's reserved field:
                        // that many bytes are dropped from the front, and if that covers the whole
                        // buffer an empty array remains and the loop ends.
                        if ((incomingBytes.length - packet.getReserved()) > 0) {
                            part = new byte[incomingBytes.length - packet.getReserved()];
                            System.arraycopy(incomingBytes, packet.getReserved(), part, 0,
                                    incomingBytes.length - packet.getReserved());
                            incomingBytes = part.clone();
                        } else {
                            incomingBytes = new byte[0];
                        }
                        // Back to -1 so the next header is parsed from scratch.
                        expectedPacketLength = -1;
                        continue;
                    }
                }
            } else {
                continue;
            }
            // Leave with bytes to prepend to next message
            return incomingBytes;
        }

        // Fewer than two bytes left, keep them for the next read
        return incomingBytes;
    }

    private boolean isFirstHandshake(byte[] bytes) {
        return Arrays.equals(bytes, HANDSHAKE_HEADER);
    }

    /**
     * The heartbeat bytes serve as the plain-socket handshake confirmation and as the server's
     * heartbeat echo.
     */
    private boolean isSecondHandshake(byte[] bytes) {
        return Arrays.equals(bytes, ConnectionConfig.HEARTBEAT_BYTES);
    }

    /**
     * Builds the expected TLS header from the little-endian shorts 2, 0, 4 and 128, which gives
     * the bytes 2, 0, 0, 0, 4, 0, -128, 0 (0x80 as a signed byte), and compares it with the 8
     * received bytes.
     */
    private boolean isSslHeader(byte[] bytes) {
        ByteBuffer headerBytes = ByteBuffer.allocate(8);
        headerBytes.put(shortToBytes((short) 2));
        headerBytes.put(shortToBytes((short) 0));
        headerBytes.put(shortToBytes((short)4));
        headerBytes.put(shortToBytes((short) 128));

        return Arrays.equals(bytes, headerBytes.array());
    }

    /**
     * Little-endian, low byte first. Example: 0x0102 becomes {0x02, 0x01}, and 128 becomes {(byte)
     * 0x80, 0}.
     */
    public byte[] shortToBytes(short value) {
        byte[] ret = new byte[2];
        ret[0] = (byte)(value & 0xff);
        ret[1] = (byte)((value >> 8) & 0xff);
        return ret;
    }

    /**
     * Assemble a full message by retrieving and adding packets to pendingChunks, returns null if
     * not sufficient packets for message is arrived
     *
     * @param packet The incoming packet which is then added to the current chunks
     * @return The assembled message header (if complete) or null if incomplete
     */
    private MessageHeader assemblePacket(TalkBoxPacket packet) {
        // Groups chunks by token in pendingChunks. A message is complete when the number of
        // distinct chunk numbers stored for its token equals the packet's total count, which is
        // checked from the second chunk on. A repeated chunk number replaces the earlier packet
        // without raising the count. Example with a total of 3: chunks 1, 3, 3, 2 complete on the
        // fourth packet.
        assert packet != null;
        Map<Integer, TalkBoxPacket> subChunks = pendingChunks.get(packet.getToken());
        if (subChunks == null) {
            if (packet.getTotalCount() == 1 && packet.getChunkNum() == 1) {
                // Only a single chunk, assemble directly as it is complete
                List<TalkBoxPacket> chunkList = new ArrayList<TalkBoxPacket>();
                chunkList.add(packet);
                return MessageParser.parsePackets(chunkList);
            }

            // Chunk is first chunk received for this token, add it to pendingChunks
            subChunks = new HashMap<Integer, TalkBoxPacket>();
            subChunks.put(packet.getChunkNum(), packet);
            pendingChunks.put(packet.getToken(), subChunks);
        } else {
            // Continuing chunk, its token has already been assigned a bin
            if (subChunks.containsKey(packet.getChunkNum())) {
                Logger.warn("Replacing existing packet with token : " + packet.getToken()
                        + " and chunkNum : " + packet.getChunkNum());
            }
            subChunks.put(packet.getChunkNum(), packet);

            if (subChunks.size() == packet.getTotalCount()) {
                // Packet is final chunk, construct message and remove from pendingChunks
                Map<Integer, TalkBoxPacket> removed = pendingChunks.remove(packet.getToken());
                List<TalkBoxPacket> chunkList = new ArrayList<TalkBoxPacket>(removed.values());
                return MessageParser.parsePackets(chunkList);
            }
        }

        return null;
    }

    /**
     * Arms a one-shot watchdog rather than a repeating heartbeat: if the application handshake is
     * not complete CONNECT_TIMEOUT (10 s) after the socket opened, onHeartbeatTimeout reports a
     * network problem. Each call cancels the previous Timer and creates a new Timer thread.
     */
    private void startHeartbeat() {
        cancelHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onHeartbeatTimeout();
            }
        }, CONNECT_TIMEOUT);
    }

    /**
     * Called when the handshake completes and from stopConnection, so the watchdog covers only the
     * handshake.
     */
    private void cancelHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Runs on the Timer thread. The check is made under the object lock, the same lock under which
     * processBytes completes the handshake and cancels the timer.
     */
    private void onHeartbeatTimeout() {
        synchronized (this) {
            if (connectionState != ConnectionState.stateHandshakeComplete && connected) {
                notifyNetworkProblem(5);
            }
        }
    }

    private void reportHeartbeatFailure() {
        if (connected) {
            notifyNetworkProblem(4);
        }
    }

    /**
     * After the base class records the network type, the heartbeat timeout is read again from
     * preferences for the current mode, and a pending retry alarm is scheduled again.
     */
    @Override
    public synchronized void setNetworkType(ConnectionConfig.NetworkType networkType) {
        super.setNetworkType(networkType);
        Logger.debug("TBNetwork", "[TCP] Reset Heartbeat Interval");
        setTimeout(longHeartbeatMode ?
                AppPreferences.getTcpHeartBeatIntervalBackground() :
                AppPreferences.getTcpHeartBeatIntervalForeground());
        if (retryScheduled.get() && connected && !readFailed.get()) {
            scheduleRetry();
        }
    }

    /**
     * Only a changed value has an effect; with a live connection and heartbeats enabled it calls
     * reconnect(), which is also called when the handshake completes.
     */
    @Override
    public synchronized void setTimeout(int timeout) {
        if (this.timeout != timeout) {
            this.timeout = timeout;
            if (connected && heartbeatEnabled) {
                reconnect();
            }
        }
    }

    /**
     * Sends one heartbeat and counts it as outstanding; the server's echo, parsed in processBytes,
     * resets the count. A failure is reported once more than 2 are unanswered: sends at counts 0,
     * 1 and 2 raise it to 3, and the next call reports problem 4 instead of sending. Returns
     * whether a heartbeat was written.
     */
    @Override
    public boolean onHeartbeat() {
        synchronized (this) {
            if (!connected) {
                return false;
            }

            if (missedHeartbeats != 0) {
                Logger.debug("TalkBox", "heartbeat counter = " + missedHeartbeats + "Suppose to reconnect at old logic!!!");
            }

            if (missedHeartbeats > 2) {
                Logger.debug("TalkBox", "heartbeat counter = " + missedHeartbeats);
                reportHeartbeatFailure();
                missedHeartbeats = 0;
                return false;
            }
        }

        boolean sent = false;

        // writeBuffer refuses to write while readFailed is set or the sender is stopped, and then
        // nothing is counted.
        if (sendThread != null) {
            sent = sendThread.queueHeartbeat();
        }

        if (sent) {
            Logger.debug("TBNetwork", "[TCP] send heartbeat");
            synchronized (this) {
                if (connected) {
                    missedHeartbeats++;
                }
            }
        }

        return sent;
    }

    /**
     * Sends packets taken from the parent's packet queue to the server on this thread
     */
    class SendThread extends Thread {

        /**
         * Cleared by stopSending; both the send loop and writeBuffer check it, so writes stop once
         * teardown starts.
         */
        private volatile boolean running;

        /**
         * Created by connectSocket right after the socket opens, with running already true, so
         * writeBuffer works before start().
         */
        public SendThread() {
            assert (socket != null);
            this.running = true;
        }

        /**
         * Takes one queued packet at a time under the sendQueue lock, then writes it outside the
         * lock so producers are not blocked during socket I/O. The second isEmpty check covers
         * wake-ups with nothing queued, such as stopSending's notifyAll.
         */
        @Override
        public void run() {
            while (running && !isInterrupted()) {
                ByteBuffer buffer;
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty()) {
                        try {
                            sendQueue.wait();
                        } catch (InterruptedException e) {
                            // An interrupt that carries a message ends the loop; otherwise the
                            // interrupt flag is set again, so the loop condition ends it.
                            if (e.getMessage() != null)
                            {
                                Logger.warn(e.getMessage());
                                break;
                            }
                            else
                                Thread.currentThread().interrupt();
                        }
                    }
                    if (sendQueue.isEmpty()) {
                        continue;
                    }
                    buffer = sendQueue.poll().toBuffer();
                }
                Logger.debug("TBNetwork", "Send packets to server");
                writeBuffer(buffer);
            }
        }

        /**
         * Writes the whole backing array of the buffer and flushes. It holds the SendThread's
         * monitor, so queued packets, the handshake reply and heartbeats, which come from
         * different threads, do not interleave. Nothing is written once readFailed is set or the
         * connection is closed. A failed write reports problem 2 and returns false.
         */
        private boolean writeBuffer(ByteBuffer buffer) {
            assert buffer != null;
            boolean sent = false;
            if (running) {
                synchronized (this) {
                    try {
                        Logger.debug(logTag, "TCP process write" );
                        if (buffer.hasRemaining() && running &&
                                readFailed.get() == false && connected) {
                            byte[] bytes = buffer.array();
                            Logger.debug(logTag, "TCP write bytes - " + bytes.length);
                            socketOutput.write(bytes);
                            socketOutput.flush();

                            // Sent bytes are added to the data-usage counter, split by whether the
                            // active network is Wi-Fi.
                            trafficMonitor.addSentBytes(bytes.length, DeviceInfo.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI);
                            sent = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(logTag, "TCP write error");
                        if (running) {
                            notifyNetworkProblem(2);
                        }
                    }
                }
            }
            return sent;
        }

        /**
         * running is cleared under the sendQueue lock, and notifyAll wakes a waiting run() so it
         * sees that the queue is empty and stops; the interrupt also sets the flag that the loop
         * condition checks.
         */
        public void stopSending() {
            synchronized (sendQueue) {
                running = false;
                sendQueue.notifyAll(); // Signal to stop waiting
                interrupt();
            }
        }

        /**
         * Heartbeats skip sendQueue and are written directly on the calling thread.
         */
        public boolean queueHeartbeat() {
            return writeBuffer(ByteBuffer.wrap(ConnectionConfig.HEARTBEAT_BYTES));
        }
    }

    /**
     * Handshake progress on the current socket; connect, disconnect and stopConnection reset it to
     * stateNotStart. On the greeting, processBytes moves it to stateSendHandshakeInfo, passing
     * through stateReceivedFirstHandshake in the same step. It then moves to
     * stateHandshakeComplete when the server confirms.
     */
    enum ConnectionState {
        stateNotStart,
        stateReceivedFirstHandshake,
        stateSendHandshakeInfo,
        stateHandshakeComplete;
    }
}
