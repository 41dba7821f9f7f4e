package unnamed;

import com.torvedor.talkbox.service.AlarmTimerService;
import com.torvedor.talkbox.service.TBConnectService;

import android.telephony.TelephonyManager;

import java.io.File;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The helper class for managing the related session objects and
 * scheduled callbacks to be executed on the specified managed session.
 */
public class TalkBoxSession implements AlarmTimerService.TimerCallback {

  /**
   * Maximum login attempts.
   */
  private static final int MAX_LOGIN_ATTEMPTS = 3;

  /**
   * The login attempt identifier.
   */
  private static final int LOGIN_ATTEMPT = 1;

  /**
   * Flag to check whether the service is enabled.
   */
  protected boolean enabled = false;

  /**
   * Flag to check whether the service is ready.
   */
  protected boolean ready = false;

  /**
   * Flag to check the whether the session is busy.
   */
  protected boolean busy = false;

  /**
   * ID of user.
   */
  protected int networkId;

  /**
   * Provided session ID.
   */
  protected String sessionId;

  /**
   * Name of current logged in user.
   */
  protected String serverName;

  /**
   * Channel name.
   */
  protected String channelName;

  /**
   * List of sockets used to connect to server.
   */
  protected Vector<PageRange> connectionList;

  protected int status;

  protected Timer timer;

  protected Timer secondaryTimer;

  /**
   * Last request executed.
   */
  protected Request currentRequest;

  /**
   * Connectivity service.
   */
  protected TBConnectService connectService;

  /**
   * UDP connection manager.
   */
  protected UdpConnectionManager udpConnection;

  /**
   * Contact manager.
   */
  protected DataStore dataStore;

  /**
   * Instance of contact list manager.
   */
  protected MessageDao messageDao;

  /**
   * Profile holder.
   */
  protected Contact userRecord;

  /**
   * The statistics collector.
   */
  protected FavoritesDao favoritesDao;

  protected String serverAddress;

  /**
   * TCP connection manager.
   */
  protected BaseConnection tcpConnection;

  /**
   * Event hub for receiving messages.
   */
  protected ConfigUpdater configUpdater;

  /**
   * Packet queue for communicating with connections.
   */
  protected MessageRouter messageRouter;

  /**
   * Status manager for retrieving online status.
   */
  protected ConversationManager conversationManager;

  /**
   * Status manager for retrieving transaction status.
   */
  protected OnlineStatusManager onlineStatusManager;

  /**
   * The network monitor.
   */
  protected NetworkMonitor networkMonitor;

  /**
   * The authentication manager.
   */
  protected AuthManager authManager;

  /**
   * The heartbeat scheduler.
   */
  protected AudioLengthLimiter audioLengthLimiter;

  protected CopyOnWriteArrayList<SessionListener> sessionListeners;

  protected CopyOnWriteArrayList<StateListener> stateListeners;

  /**
   * Whether a login is in process to avoid duplicate login operations.
   * 是否有登入的程序在進行中，以避免重複登入動作
   */
  protected boolean loggingIn;

  /**
   * Constructor.
   *
   * @param tbId the talkbox id.
   * @param service the connect service.
   * @param enabled whether the session is enabled.
   */
  public TalkBoxSession(int tbId, TBConnectService service, boolean enabled) {

    networkId = tbId;
    connectService = service;
    this.enabled = enabled;

    ready = true;

    // The cached token and server list are loaded only when the stored id matches this session's
    // id, so another id starts with no token and a null server list.
    if (AppPreferences.getTbId() == tbId) {
      sessionId = AppPreferences.getAuthToken();
      loadConnectionList();
    }

    TcpConnection conn = new TcpConnection(this);
    conn.setServerList(connectionList);

    tcpConnection = conn;

    messageRouter = new MessageRouter();
    configUpdater = new ConfigUpdater(this);
    audioLengthLimiter = new AudioLengthLimiter(this, true, 15, 15, 10);

    conversationManager = new ConversationManager(this);
    onlineStatusManager = new OnlineStatusManager(this);
    networkMonitor = new NetworkMonitor(this);
    authManager = new AuthManager(this);

    sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    stateListeners = new CopyOnWriteArrayList<StateListener>();

    conversationManager.init();

    dataStore = new DataStore(tbId, service, this);

    // The constructor blocks until the contact thread counts down, so the data store is opened or
    // checked before its ids are read below.
    final CountDownLatch latch = new CountDownLatch(1);

    Thread contactThread = new Thread(new Runnable() {

      @Override
      public void run() {
        if (!dataStore.downloadAndOpen(sessionId)) {
          dataStore.checkDataFiles();
        }
        latch.countDown();

      }
    });

    contactThread.start();

    try {
      // If interrupted, the constructor carries on and may read contact ids before the data store
      // has opened.
      latch.await();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }

    // Adding first and then removing with the same ids keeps the status store in step with the
    // current contacts and groups.
    conversationManager.getStore().add(dataStore.getContactIds(), dataStore.getUserGroupIds(),
        conversationManager.getDefaultKey());

    conversationManager.getStore().remove(dataStore.getContactIds(), dataStore.getUserGroupIds());

    userRecord = dataStore.getUserRecord();

    if (userRecord != null) {
      serverName = userRecord.getAlias();
    }

    messageDao = new MessageDao(tbId, service);
    favoritesDao = new FavoritesDao(tbId, service);

    // Listens for TCP connection changes to start or stop the UDP heartbeat.
    getTcpConnection().addListener(eventListener);

    // udpConnection stays null outside PTT mode, so the UDP methods below need PTT mode.
    if (ClientMode.currentType == ClientMode.ClientType.PTT) {
      udpConnection = new UdpConnectionManager(this);
    }

    initDefaults();
  }

  /**
   * Constructor.
   *
   * @param service the connect service.
   * @param enabled whether the session is enabled.
   */
  public TalkBoxSession(TBConnectService service, boolean enabled) {
    connectService = service;
    this.enabled = enabled;

    ready = true;

    tcpConnection = new TcpConnection(this);

    messageRouter = new MessageRouter();
    configUpdater = new ConfigUpdater(this);
    audioLengthLimiter = new AudioLengthLimiter(this, true, 15, 15, 10);

    conversationManager = new ConversationManager(this);
    onlineStatusManager = new OnlineStatusManager(this);
    networkMonitor = new NetworkMonitor(this);
    authManager = new AuthManager(this);

    sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    stateListeners = new CopyOnWriteArrayList<StateListener>();

    getTcpConnection().addListener(eventListener);

    if (ClientMode.currentType == ClientMode.ClientType.PTT) {
      udpConnection = new UdpConnectionManager(this);
    }
  }

  /**
   * Initializes the default talkbox configuration.
   */
  private void initDefaults() {
    // A stored id of zero or less means no default channel; the first user group is then chosen
    // and marked as a group.
    if (AppPreferences.getStreamingSessionId() <= 0) {
      ArrayList<Group> list = getDataStore().getUserGroups();
      if (list != null && list.size() > 0) {
        AppPreferences.setStreamingSessionId(list.get(0).getItemId());
        AppPreferences.setSessionIsGroup(true);
      } else {
        Logger.info("Talkbox", "No channel available!");
      }
    }

    getConversationManager().loadDefaults();
  }

  /**
   * Gets the name of talkbox server.
   *
   * @return the name of talkbox server.
   */
  public String getServerName() {
    return serverName;
  }

  /**
   * Gets the talkbox id.
   *
   * @return the talkbox id.
   */
  public int getNetworkId() {
    return networkId;
  }

  /**
   * Set the tbId.
   * @param tbId The tbId.
   */
  public void setNetworkId(int tbId) {
    networkId = tbId;
  }

  /**
   * Gets the name of current channel.
   *
   * @return the name of current channel.
   */
  public String getChannelName() {
    return channelName;
  }

  /**
   * Gets the current login request object.
   *
   * @return the current login request object.
   */
  public Request getCurrentRequest() {
    return currentRequest;
  }

  /**
   * Checks whether the service is enabled.
   *
   * @return true for enabling the service otherwise false.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Check whether this session is busy or not.
   *
   * @return true for being busy otherwise false.
   */
  public synchronized boolean isBusy() {
    return busy;
  }

  /**
   * Sets the busy flag.
   *
   * @param flag
   *        set true to mark as busy otherwise false
   */
  public synchronized void setBusy(boolean flag) {
    busy = flag;
  }


  /**
   * Checks whether this session is ready to login.
   *
   * @return true if the session is ready to login.
   */
  public synchronized boolean isReady() {
    return ready;
  }

  /**
   * Sets the ready flag and enables or disables the TCP connection accordingly.
   *
   * @param flag
   *        set true to mark as ready otherwise false
   */
  public synchronized void setReady(boolean flag) {
    // Only a change of value acts; when readiness is lost the session sends the disconnect code
    // before the TCP connection is disabled.
    if (ready != flag) {
      ready = flag;
      if (!ready) {
        disconnectIfConnected();
        tcpConnection.setEnabled(false);
      } else {
        tcpConnection.setEnabled(true);
      }
    }
  }

  private int toMinutes(int millis) {
    // Integer division truncates: 90000 ms gives 1 minute.
    return millis / 60 / 1000;
  }

  /**
   * Gets the talkbox service.
   *
   * @return the talkbox service.
   */
  public TBConnectService getConnectService() {
    return connectService;
  }

  /**
   * Enabled/disabled this session.
   *
   * @param flag
   *          pass true to enable.
   */
  public void setEnabled(boolean flag) {
    enabled = flag;
  }

  /**
   * Gets the holder for current Talk Box instance.
   *
   * @return the holder for current Talk Box instance.
   */
  public ConversationManager getConversationManager() {
    return conversationManager;
  }

  /**
   * Gets the transaction manager.
   *
   * @return the transaction manager.
   */
  public OnlineStatusManager getOnlineStatusManager() {
    return onlineStatusManager;
  }

  /**
   * Gets the contact manager, the same object as the transaction manager.
   *
   * @return the contact manager.
   */
  public OnlineStatusManager getContactManager() {
    return onlineStatusManager;
  }

  /**
   * Gets the network monitor.
   *
   * @return the network monitor.
   */
  public NetworkMonitor getNetworkMonitor() {
    return networkMonitor;
  }

  /**
   * Gets the authentication manager.
   *
   * @return the authentication manager.
   */
  public AuthManager getAuthManager() {
    return authManager;
  }

  /**
   * Gets the TCP connection manager.
   *
   * @return the TCP connection manager.
   */
  public BaseConnection getTcpConnection() {
    return tcpConnection;
  }

  /**
   * Gets the UDP connection manager.
   *
   * @return the UDP connection manager.
   */
  public UdpConnectionManager getUdpConnection() {
    return udpConnection;
  }

  /**
   * Clears the session.
   */
  public void clearSession() {
    sessionId = null;
    AppPreferences.setSessionValid(false);
    AppPreferences.clearAuthToken();
  }

  /**
   * Gets the session exchange token.
   *
   * @return the session exchange token.
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Sets the selected route.
   *
   * @param route the selected route.
   */
  private synchronized void setUserRecord(Contact route) {
    userRecord = route;
  }

  /**
   * Gets the selected route.
   *
   * @return the selected route.
   */
  public Contact getUserRecord() {
    // This reads from the data store, not the userRecord field, and throws if dataStore is null.
    return getDataStore().getUserRecord();
  }

  /**
   * Gets the network info returned by the server.
   *
   * @return the network info returned by server.
   */
  public ConfigBundle getNetworkInfo() {
    return dataStore.getAppConfig();
  }

  /**
   * Gets the contact added within current session.
   *
   * @return the contact added within current session.
   */
  public DataStore getDataStore() {
    return dataStore;
  }

  /**
   * Gets the instance of contact list manager.
   *
   * @return the instance of contact list manager.
   */
  public MessageDao getMessageDao() {
    return messageDao;
  }

  /**
   * Gets the statistics collector.
   *
   * @return the statistics collector.
   */
  public FavoritesDao getFavoritesDao() {
    return favoritesDao;
  }

  /**
   * Gets the network event hub mapped to current session.
   *
   * @return the network event hub mapped to current session.
   */
  public ConfigUpdater getConfigUpdater() {
    return configUpdater;
  }

  /**
   * Gets the heartbeat scheduler.
   *
   * @return the heartbeat scheduler.
   */
  public AudioLengthLimiter getAudioLengthLimiter() {
    return audioLengthLimiter;
  }

  /**
   * Gets the packet queue.
   *
   * @return the packet queue.
   */
  public MessageRouter getMessageRouter() {
    return messageRouter;
  }

  /**
   * Gets the list of server IP addresses.
   *
   * @return the list of server IP addresses.
   */
  public Vector<PageRange> getConnectionList() {
    return connectionList;
  }

  /**
   * Adds a listener to be notified on events.
   *
   * @param listener
   *          the listener to be notified on events.
   */
  public void addSessionListener(SessionListener listener) {
    // Null and duplicate listeners are ignored; the copy-on-write list allows listeners to change
    // while being notified.
    if (listener != null && !sessionListeners.contains(listener)) {
      sessionListeners.add(listener);
    }
  }

  /**
   * Removes the specified listener.
   *
   * @param listener
   *          the listener to be removed.
   */
  public void removeSessionListener(SessionListener listener) {
    sessionListeners.remove(listener);
  }

  /**
   * Adds a listener to be notified on state changed.
   *
   * @param listener
   *          the listener to be notified on state changed.
   */
  public void addStateListener(StateListener listener) {
    if (listener != null && !stateListeners.contains(listener)) {
      stateListeners.add(listener);
    }
  }

  /**
   * Removes the specified listener.
   *
   * @param listener
   *          the listener to be removed.
   */
  public void removeStateListener(StateListener listener) {
    stateListeners.remove(listener);
  }

  /**
   * Sets the request object.
   *
   * @param request the request object.
   */
  public void setRequest(Request request) {
    // While the app is active a request is stored only if no connection is up, and storing it
    // triggers a connect; otherwise it is just stored for later.
    if (AppPreferences.isAppActive()) {
      if (!tcpConnection.isConnected() && request != null) {
        currentRequest = request;
        tcpConnection.connect();
      }
    } else {
      if (request != null) {
        currentRequest = request;
      }
    }
  }

  /**
   * Executes login request.
   *
   * @param request the request object to login.
   * @param restore the flag to determine whether to resume session.
   * @param async The flag to indicate whether session starts asynchronously.
   * @return the login result, or null if a login is already in progress.
   */
  public LoginConfig login(final Request request, final boolean restore, final boolean async) {
    // The check and set happen under one lock so a second concurrent call returns null instead of
    // starting a second login.
    synchronized (this) {
      if (loggingIn) {
        return null;
      }

      setLoggingIn(true);
    }

    notifyLoginStart();

    LoginConfig result;
    try {
      result = attemptLogin(LOGIN_ATTEMPT, request);
    } catch (RuntimeException ex) {
      setLoggingIn(false);
      throw ex;
    }

    // Asynchronous restore may still be running when listeners get the result.
    if (result != null && result.isSuccess() && restore) {
      if (async) {
        new Thread(new Runnable() {

          @Override
          public void run() {
            restoreSession();
          }
        }).start();
      } else {
        restoreSession();
      }
    }

    notifyLoginResult(result);

    // If attemptLogin throws, loggingIn is reset above before the error propagates.
    setLoggingIn(false);

    return result;
  }

  /**
   * Executes login request.
   *
   * @param request The request object to login.
   * @param restore The flag to determine whether to resume session.
   */
  public void loginAsync(final Request request, final boolean restore) {
    // Returns with no callback when a login is already running, so callers get no result for that
    // call.
    synchronized (this) {
      if (loggingIn) {
        return;
      }

      setLoggingIn(true);
    }

    notifyLoginStart();

    new Thread(new Runnable() {

      @Override
      public void run() {
        LoginConfig result;
        try {
          result = attemptLogin(LOGIN_ATTEMPT, request);
        } catch (RuntimeException ex) {
          setLoggingIn(false);
          throw ex;
        }

        if (result != null && result.isSuccess() && restore) {
          // Unlike login, this path saves the app key before restoring the session.
          if (result.getAppKey() != null) {
            AppPreferences.setAppKey(result.getAppKey());
          }

          restoreSession();
        }

        notifyLoginResult(result);
        setLoggingIn(false);
      }
    }).start();
  }

  /**
   * Try to log in, and retry later if failed. 嘗試登陸，如果失敗則會在之後重試。
   *
   * @param attemptNumber
   *          current login attempt number爲第幾次嘗試
   * @param request
   *          the login data要登陸的數據
   */
  private LoginConfig attemptLogin(int attemptNumber, Request request) {
    LoginConfig result = null;

    // Attempts 1 to 3 are logged; attempt 4 still runs one more request, and attempts above 4
    // return null, ending the recursion.
    if (attemptNumber <= MAX_LOGIN_ATTEMPTS) {
      Logger.debug("RETRYING LOGIN: " + attemptNumber + " retries");
    } else if (attemptNumber != MAX_LOGIN_ATTEMPTS + 1) {
      return result;
    }

    if (DeviceInfo.isNetworkConnected()) {
      // Without network the method returns null at once, with no request sent.
      LoginConfig resp = request.execute();
      // A status of 400 or more retries with the next number; if the retries give nothing, this
      // response is returned, so callers see the failure rather than null.
      if (resp.getStatusCode() >= 400) {
        result = attemptLogin(++attemptNumber, request);
        if (result == null) {
          result = resp;
        }
      } else if (resp.isSuccess()) {
        // Changes application server.
        String host = resp.getHost();
        if (host != null) {
          String apiUrl;
          // Builds the API base with exactly one slash: "h" and "h/" both become "h/api/".
          if (host.endsWith("/")) {
            apiUrl = host + "api/";
          } else {
            apiUrl = host + "/" + "api/";
          }

          // The staging host is updated only when both staging mode and the staging preference are
          // set; every other case overwrites the production host.
          if (ClientMode.staging && AppPreferences.isStagingServer()) {
            AppPreferences.setStagingHost(apiUrl);
          } else {
            AppPreferences.setProductionHost(apiUrl);
          }

          AppPreferences.setSslEnabled(resp.isSslEnabled());

          ApiConfig.apiBaseUrl = apiUrl;
        }

        Vector<PageRange> servers = resp.getConnections();

        // The list is cached to a file before the TCP connection is given it, so a later session
        // with the same id can restore it.
        setConnectionList(servers);
        ((TcpConnection) tcpConnection).setServerList(servers);

        currentRequest = request;
        // networkId is updated before the stores are created below, so they use the id from the
        // response.
        networkId = resp.getTbId();
        serverName = resp.getUsername();
        sessionId = resp.getToken();

        AppPreferences.setAuthToken(sessionId);
        AppPreferences.setSessionValid(true);
        AppPreferences.setLastLoginDate(new Date().getTime());

        conversationManager.init();

        // Stores are created only when missing, so a session made by the id constructor keeps the
        // stores it opened for the old id.
        if (dataStore == null) {
          dataStore = new DataStore(networkId, connectService, this);
        }

        if (messageDao == null) {
          messageDao = new MessageDao(networkId, connectService);
        }

        if (favoritesDao == null) {
          favoritesDao = new FavoritesDao(networkId, connectService);
        }

        result = resp;
      } else {
        // 211: login rejected for now, wait and start over
        if (resp.getMsgCode().intValue() == 211) {
          // Code 211 waits 10 seconds and restarts from attempt 1 with no limit, so repeated 211
          // responses keep this thread looping.
          notifyLoginRetry();

          try {
            Thread.sleep(10000L);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }

          result = attemptLogin(LOGIN_ATTEMPT, request);
        } else {
          result = resp;
        }
      }
    }

    return result;
  }

  /**
   * Checks whether the login is in progress.
   *
   * @return true if login is in progress otherwise false.
   */
  public synchronized boolean isLoggingIn() {
    return loggingIn;
  }

  /**
   * Sets the value of being logged in.
   *
   * @param value the value of being logged in.
   */
  public synchronized void setLoggingIn(boolean value) {
    loggingIn = value;
  }

  /**
   * Called when start login the specified talk box instance.
   */
  private void notifyLoginStart() {
    for (SessionListener lis : sessionListeners) {
      lis.onConnecting();
    }
  }

  /**
   * Called when retry login the specified talk box instance.
   */
  private void notifyLoginRetry() {
    for (SessionListener lis : sessionListeners) {
      lis.onDisconnecting();
    }
  }

  /**
   * Notify the login result.
   *
   * @param loginInfo the login result.
   */
  private void notifyLoginResult(LoginConfig loginInfo) {
    for (SessionListener lis : sessionListeners) {
      lis.onResult(loginInfo);
    }
  }

  /**
   * Sets the server connection list and caches it to a file, or deletes the
   * cache file if the list is null.
   *
   * @param servers
   *          the server connection list.
   */
  public void setConnectionList(Vector<PageRange> servers) {
    // The cache path is built from networkId, so setNetworkId first changes which file is written
    // or deleted.
    File cacheFile = new File(connectService.getFilesDir().getAbsolutePath()
        + ClientMode.CACHE_DIR + networkId + File.separator + "connection_list" + ".cache");

    if (servers != null) {
      FileUtils.writeObject(servers, cacheFile);
    } else {
      // A null list deletes the cache so a later start does not reload stale servers.
      cacheFile.delete();
    }

    connectionList = servers;
  }



  /**
   * Loading cache file into memory.
   */
  private void loadConnectionList() {
    File cacheFile = new File(connectService.getFilesDir().getAbsolutePath()
        + ClientMode.CACHE_DIR + networkId + File.separator + "connection_list" + ".cache");

    Object file = FileUtils.readObject(cacheFile);

    if (file != null) {
      // The cast is unchecked; a file holding another type only fails when elements are used.
      connectionList = (Vector<PageRange>) file;
    }
  }

  /**
   * Download CF files and open CF files database. 下載cf文件列表並打開cf文件數據庫。
   *
   * @return true/false if open successfully
   */
  public boolean restoreSession() {
    boolean result = false;

    // Needs both a token and a data store; otherwise returns false with no side effects.
    if (sessionId != null && dataStore != null) {
      result = dataStore.downloadAndOpen(sessionId);
      if (result) {
        setUserRecord(dataStore.getUserRecord());

        onlineStatusManager.start();
        conversationManager.getStore().add(dataStore.getContactIds(), dataStore.getUserGroupIds(),
            conversationManager.getDefaultKey());

        conversationManager.getStore().remove(dataStore.getContactIds(), dataStore.getUserGroupIds());
      }
    }

    return result;
  }

  /**
   * Starts the transaction manager.
   */
  public void startTransactions() {
    onlineStatusManager.start();
  }

  /**
   * Stops transaction manager.
   * 停止交易管理器
   */
  public void stopTransactions() {
    onlineStatusManager.stop();
  }

  /**
   * Connects to server if there is a session and no connection yet.
   *
   * @return true if a connection was started.
   */
  public boolean connect() {
    boolean result = false;
    Logger.info("Talkbox", "connect to server");

    // Returns false when there is no token or the link is already up; true means a connection was
    // started, not that it succeeded.
    if (sessionId != null && !tcpConnection.isConnected()) {
      tcpConnection.connect();

      result = true;
    }

    return result;
  }

  /**
   * Send packets to server.
   *
   * @param header
   *          - the message header
   * @return true if packet send successfully, otherwise false
   */
  public boolean sendTcpMessage(MessageHeader header) {
    boolean result;

    // Returns false without queuing when disconnected; the message is dropped, not saved.
    if (!tcpConnection.isConnected()) {
      result = false;
    } else {
      Logger.info("TBNetwork", "Send TCP message type = " + (int) header.getMessageType() + "/" + header.getAppMsgId());

      // The header is split into packets sent in order on the TCP connection.
      List<TalkBoxPacket> packets = PacketSplitter.packetize(header);
      tcpConnection.sendPackets(packets);

      result = true;
    }

    return result;
  }

  /**
   * Registers the specified UDP address.
   *
   * @param addr
   *          the specified UDP address.
   * @param isDefault
   *          the specified UDP address to be default.
   */
  public void registerUdpAddress(SocketAddress addr, boolean isDefault) {
    if (addr != null) {
      // A null address is ignored here, but removeUdpAddress passes null straight through.
      udpConnection.startConnection(addr, isDefault);
    }
  }

  /**
   * Removes registration of the specified UDP address.
   *
   * @param addr
   *          the UDP address to be removed.
   */
  public void removeUdpAddress(SocketAddress addr) {
    udpConnection.stopConnection(addr);
  }

  /**
   * Adds UDP target to be sent to.
   *
   * @param packet
   *          the UDP packet to be sent.
   *
   * @return true if success queuing UDP packet.
   */
  public boolean addUdpTarget(Packet packet) {
    return udpConnection.sendStreamingPacket(packet);
  }

  /**
   * Adds list of UDP targets to be sent to.
   *
   * @param packets
   *          list of UDP targets to be sent to.
   *
   * @return true if success queuing list of UDP targets.
   */
  public boolean addUdpTargets(ArrayList<Packet> packets) {
    return udpConnection.sendStreamingPackets(packets);
  }

  /**
   * Has the status manager report the conversations with messages not yet heard.
   */
  public void requestPendingRecents() {
    conversationManager.requestPendingRecents();
  }

  /**
   * Called for each packet received over UDP.
   *
   * @param packet the received packet.
   */
  public void onUdpPacketReceived(UdpPacket packet) {
    conversationManager.onUdpPacketReceived(packet);
  }

  /**
   * Disconnects from connected server.
   * 中斷與服務器的連接
   */
  public void disconnectIfConnected() {
    if (tcpConnection.isConnected()) {
      // Only sends the code when connected; it does not close the TCP connection itself.
      MessageSender.sendCode(this, networkId);
    }
  }

  /**
   * Reconnect to talkbox server.
   */
  public void reconnect() {
    // Needs a stored request, a valid session and an active app; the disconnect runs on its own
    // thread so the caller does not block.
    if (currentRequest == null || !AppPreferences.isSessionValid()
        || !AppPreferences.isAppActive()) {
      return;
    }

    Logger.info("TalkBox", "Reconnect() -- Reconnect to talkbox server.");

    Thread reconnectThread = new Thread(new Runnable() {

      @Override
      public void run() {
        tcpConnection.disconnect();
      }
    });

    reconnectThread.start();
  }

  /**
   * Reconnect to talkbox server.
   */
  public void reconnectMain() {
    if (!AppPreferences.isSessionValid() || !AppPreferences.isAppActive()) {
      return;
    }

    Logger.info("TalkBox", "ReconnectMainConnection() -- Reconnect to talkbox server.");

    // The SIM check is skipped in staging mode or when the app does not require a SIM.
    if (ClientMode.staging || !AppPreferences.isAppRequireSim() || DeviceInfo.isSimReady()) {
      if (!tcpConnection.isConnected()) {
        Thread reconnectThread = new Thread(new Runnable() {

          @Override
          public void run() {
            tcpConnection.disconnect();
          }
        });

        reconnectThread.start();
      }
    }
  }

  /**
   * Closes the talkbox session. 關閉talkbox會話
   */
  public void close() {
    // The socket closes first; the background work then runs after conversationManager.clear() may
    // already have returned.
    closeSocket();
    new Thread(new Runnable() {

      @Override
      public void run() {
        conversationManager.disconnectAll();
        stopServices();
      }
    }).start();

    conversationManager.clear();
  }

  /**
   * Stops the data store and closes the message store.
   */
  private void stopServices() {
    if (dataStore != null) {
      dataStore.markNotReady();
    }

    if (messageDao != null) {
      messageDao.close();
    }
  }

  /**
   * Closes current TCP connection.
   */
  public void closeSocket() {
    Logger.debug("Close connection socket.");
    tcpConnection.heartbeat();
  }

  /**
   * Refresh status.
   */
  public void refreshStatus() {
    new Thread(new Runnable() {

      @Override
      public void run() {
        conversationManager.disconnectAll();
      }
    }).start();
  }

  /**
   * Queues the talk box message to be dispatched to connected server. Messages
   * sent in sequence are in order.
   * @param header the message header.
   */
  public void queueTcpMessage(MessageHeader header) {
    messageRouter.dispatchMessage(header);
  }

  /**
   * Queues the talk box packet to be sent to remote peer over UDP. Messages
   * sent in sequence is in order.
   * @param packet the packet to be sent over UDP.
   */
  public void queueUdpTarget(Packet packet) {
    messageRouter.sendPacket(packet);
  }

  /**
   * Sends identity packet.
   */
  public void sendIdentityPacket() {
    AuthPacket packet = AuthPacket.create(getNetworkId(), getSessionId());
    udpConnection.sendPacket(packet, null);
    Logger.info("TBNetwork", "[UDP] Send Identity Packet");
  }

  /**
   * Schedules UDP Heartbeat.
   */
  public void scheduleUdpHeartbeat() {
    // The identity packet is sent twice right away, then repeats on the alarm interval.
    for (int i = 0; i < 2; i++) {
      sendIdentityPacket();
    }

    AlarmTimerService service = ServiceManager.getInstance2().getAlarmTimerService();
    if (service != null) {
      // The UDP alarm uses the identity interval, while the TCP alarm below uses the UDP keepalive
      // interval.
      service.schedule(this, UDP_ALARM_ID, AppPreferences.getUdpIdentityHeartBeatInterval(),
          true);
    }
  }

  /**
   * Cancels scheduled UDP Heartbeat.
   */
  public void cancelUdpAlarm() {
    AlarmTimerService service = ServiceManager.getInstance2().getAlarmTimerService();
    if (service != null) {
      service.cancel(this, UDP_ALARM_ID);
    }
  }

  /**
   * Schedules TCP Heartbeat.
   */
  public void scheduleTcpHeartbeat() {
    AlarmTimerService service = ServiceManager.getInstance2().getAlarmTimerService();
    if (service != null) {
      service.schedule(this, HEARTBEAT_ALARM_ID,
          AppPreferences.getUdpKeepaliveHeartBeatInterval(), true);
    }
  }

  /**
   * Cancels scheduled TCP Heartbeat.
   */
  public void cancelTcpAlarm() {
    AlarmTimerService service = ServiceManager.getInstance2().getAlarmTimerService();
    if (service != null) {
      service.cancel(this, HEARTBEAT_ALARM_ID);
    }
  }

  /**
   * Disables the network.
   */
  public void disableNetwork() {
    if (AppPreferences.isAppActive()) {
      AppPreferences.setAppActive(false);

      // Re-reads the preference after writing it, so the socket closes only if the change took
      // effect.
      if (!AppPreferences.isAppActive()) {
        closeSocket();
      }

      for (StateListener listener : stateListeners) {
        listener.onStateChanged(false);
      }
    }
  }

  /**
   * Enables the network.
   */
  public void enableNetwork() {
    if (!AppPreferences.isAppActive()) {
      AppPreferences.setAppActive(true);

      if (AppPreferences.isAppActive()) {
        connect();
      }

      for (StateListener listener : stateListeners) {
        listener.onStateChanged(true);
      }
    }
  }

  /**
   * These ids tell fire() which alarm fired; the two must stay distinct.
   */
  private final int UDP_ALARM_ID = 11;
  private final int HEARTBEAT_ALARM_ID = 10;

  private ConnectionEventListener eventListener = new ConnectionEventListener() {

    @Override
    public void onStateChanged(int event, ErrorInfo err) {
      switch (event) {
      // connected
      case BaseConnection.STATE_CONNECTED:
        if (ClientMode.getCurrentType() == ClientMode.ClientType.PTT) {
          Logger.info("TalkBox", "TBSession - Start UDP Connection while TCP connected");
          udpConnection.startDefaultConnection();

          if (connectService != null) {
            // 4G network
            if (DeviceInfo.getPhoneNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
              AppPreferences.setTcpHeartBeatIntervalForeground(1200000);
              AppPreferences.setTcpHeartBeatIntervalBackground(1200000);
            } else {
              AppPreferences.setTcpHeartBeatIntervalForeground(60000);
              AppPreferences.setTcpHeartBeatIntervalBackground(30000);
            }
          }

          scheduleUdpHeartbeat();
          scheduleTcpHeartbeat();

          if (getConversationManager() != null) {
            getConversationManager().refresh();
          }
        }
        break;
      // disconnected
      case BaseConnection.STATE_DISCONNECTED:
        if (ClientMode.getCurrentType() == ClientMode.ClientType.PTT) {
          Logger.info("TalkBox", "TBSession - Stop UDP Connection while TCP disconnected");
          cancelUdpAlarm();
          cancelTcpAlarm();

          // Passing null stops the UDP connections when TCP drops.
          removeUdpAddress(null);
        }
        break;
      default:
        break;
      }
    }
  };

  /**
   * Called when network type changed.
   *
   * @param type the changed network type.
   */
  public synchronized void onNetworkTypeChanged(ConnectionConfig.NetworkType type) {
    if (type == ConnectionConfig.NetworkType.HB_3G) {
      AppPreferences.setTcpHeartBeatIntervalForeground(60000);
      AppPreferences.setTcpHeartBeatIntervalBackground(30000);

      // Alarms are rescheduled only when an interval changes, so repeated events do not reset a
      // running schedule.
      if (AppPreferences.getUdpKeepaliveHeartBeatInterval() != ConnectionConfig.HB_3G_KEEPALIVE_INTERVAL
            || AppPreferences.getUdpIdentityHeartBeatInterval() != ConnectionConfig.HB_3G_IDENTITY_INTERVAL) {
        AppPreferences.setUdpKeepaliveHeartBeatInterval(20000);
        AppPreferences.setUdpIdentityHeartBeatInterval(180000);

        scheduleUdpHeartbeat();
        scheduleTcpHeartbeat();
      }
    } else if (type == ConnectionConfig.NetworkType.HB_4G) {
      AppPreferences.setTcpHeartBeatIntervalForeground(1200000);
      AppPreferences.setTcpHeartBeatIntervalBackground(1200000);

      // 4G uses a 20-minute keepalive and a 1-hour identity interval.
      if (AppPreferences.getUdpKeepaliveHeartBeatInterval() != 1200000
            || AppPreferences.getUdpIdentityHeartBeatInterval() != 3600000) {
        AppPreferences.setUdpKeepaliveHeartBeatInterval(1200000);
        AppPreferences.setUdpIdentityHeartBeatInterval(3600000);

        scheduleUdpHeartbeat();
        scheduleTcpHeartbeat();
      }
    }

    // The TCP connection gets the new type even when intervals are unchanged or the type is
    // neither 3G nor 4G.
    tcpConnection.setNetworkType(type);
  }

  /**
   * Sends the UDP authentication packet to the specified address.
   */
  public void sendUdpLogin(BigInteger userId, int tbId, int sessionId, SocketAddress addr) {
    SessionPacket packet = SessionPacket.create(userId, tbId, sessionId);
    udpConnection.sendPacket(packet, addr);
  }

  /**
   * Timer fired callback.
   * @param id the timer id.
   */
  @Override
  public void fire(int id) {
    // The keepalive alarm sends a heartbeat; the identity alarm resends identity and syncs status.
    // Both need udpConnection, so PTT mode only.
    if (id == HEARTBEAT_ALARM_ID) {
      HeartbeatPacket hbPacket = new HeartbeatPacket();
      udpConnection.sendPacket(hbPacket, null);
      Logger.info("TBNetwork", "[UDP] Send UDP Heartbeat Packet - Alert Service");
    } else if (id == UDP_ALARM_ID) {
      sendIdentityPacket();
      getConversationManager().sync();
    }
  }
}
