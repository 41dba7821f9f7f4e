/*
 * A bound, sticky Android service that owns the app's login sessions, keyed by network id, and
 * keeps their sockets in step with device connectivity. onCreate fills the static device and API
 * settings, creates the session map and listener list, and only then registers a connectivity
 * receiver. On a changed address or a lost connection, that receiver closes session sockets, and
 * on a connection it reconnects enabled sessions. connect and connectSync log in a fresh session,
 * keep it only when login succeeds and its data store is ready, and report each stage to
 * registered ConnectionCallback listeners. onDestroy unregisters the receiver, closes every socket
 * and empties the map.
 */
package com.torvedor.talkbox.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiConfig;
import unnamed.ClientMode;
import unnamed.ConnectionCallback;
import unnamed.DataUsageManager;
import unnamed.DeviceInfo;
import unnamed.LoginConfig;
import unnamed.Logger;
import unnamed.NetworkMonitor;
import unnamed.Request;
import unnamed.ServiceManager;
import unnamed.SessionListener;
import unnamed.AppPreferences;
import unnamed.TalkBoxSession;
import unnamed.LocationProvider;

public class TBConnectService extends Service {

  public class LocalBinder extends Binder {
    public TBConnectService getService() {
      return TBConnectService.this;
    }
  }

  /**
   * Marks intents fired by the battery alarm; onStartCommand logs the battery level only for this
   * action and only in client mode.
   */
  private static final String ACTION_RECORD_BATTERY_LEVEL = "com.torvedor.talkbox.service.RECORD_BATTERY_LEVEL";
  /**
   * 15 * 60 * 1000 = 900000 ms, fifteen minutes, used both as the first delay and as the repeat
   * interval.
   */
  private static final int BATTERY_CHECK_INTERVAL_MS = 15 * 60 * 1000;

  private IBinder binder = new LocalBinder();

  /**
   * Copy-on-write, so the notify loops iterate a snapshot even if a listener is added or removed
   * during a callback.
   */
  private CopyOnWriteArrayList<ConnectionCallback> listeners;
  /**
   * Filled by getOrCreateSession and by successful connect results, emptied one entry at a time by
   * closeSession and wholly by releaseSessions.
   */
  private ConcurrentHashMap<Integer, TalkBoxSession> sessions;
  private NetworkMonitor monitor;
  /**
   * Last address seen by the connectivity receiver; null before the first broadcast or when no
   * usable address was found.
   */
  private String lastAddress;

  /**
   * Keeps its previous value when a broadcast carries no NetworkInfo.
   */
  private int networkType;

  /**
   * Null whenever no battery alarm is scheduled, which makes cancelBatteryAlarm a no-op.
   */
  private PendingIntent alarmIntent;

  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Locks the service so overlapping broadcasts update networkType and lastAddress one after
      // another.
      synchronized (TBConnectService.this) {
        NetworkInfo info = intent
            .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // A broadcast without NetworkInfo counts as disconnected.
        boolean connected = info != null ? info.isConnected() : false;
        int oldType = networkType;
        networkType = info != null ? info.getType() : oldType;

        Logger.debug("Connecting changed: connected = " + connected);
        Logger.debug("Connecting changed: old network type = " + oldType);
        Logger.debug("Connecting changed: new network type = " + networkType);
        String address = getLocalIpAddress();
        // Both addresses must be known; a switch, say from Wi-Fi to mobile data, closes the old
        // sockets first, and the connected branch below then reconnects them.
        if ((address != null && lastAddress != null)
            && !address.equals(lastAddress)) {
          pauseSessions();

        }
        // Stored even when null, so the next broadcast skips the address comparison.
        lastAddress = address;

        if (connected) {
          resumeSessions();
        } else {
          pauseSessions();
        }
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.debug("TBConnectService created.");

    // These static fields are set before any session exists, since later code reads them through
    // DeviceInfo.
    DeviceInfo.context = this.getApplicationContext();
    DeviceInfo.locationProvider = new LocationProvider(this);
    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
    DeviceInfo.density = metrics.density;
    DeviceInfo.locationProvider.init();
    DeviceInfo.locationProvider.start();
    // In client mode the staging preference picks the host pair; a saved host wins and the
    // built-in constant is used only when it is null.
    if (ClientMode.enabled) {
      boolean staging = AppPreferences.isStagingServer();
      ApiConfig.apiBaseUrl = staging ? AppPreferences.getStagingHost()
          : AppPreferences.getProductionHost();

      if (ApiConfig.apiBaseUrl == null) {
        ApiConfig.apiBaseUrl = staging ? ApiConfig.BASE_URL_STAGING
            : ApiConfig.BASE_URL_PTT;
      }
    } else {
      // Outside client mode only the production host applies, with the same null fallback.
      ApiConfig.apiBaseUrl = AppPreferences.getProductionHost();

      if (ApiConfig.apiBaseUrl == null) {
        ApiConfig.apiBaseUrl = ApiConfig.BASE_URL_PTT;
      }
    }

    ServiceManager.getInstance2().setContext(this);

    DataUsageManager.getInstance().load();

    // Created before the receiver is registered, because the receiver's pause and resume loops
    // iterate this map.
    sessions = new ConcurrentHashMap<Integer, TalkBoxSession>();
    listeners = new CopyOnWriteArrayList<ConnectionCallback>();

    this.registerReceiver(connectivityReceiver, new IntentFilter(
        ConnectivityManager.CONNECTIVITY_ACTION));

  }

  @Override
  public void onDestroy() {
    Logger.event("onDestroy");

    // If the receiver was not registered, the exception also skips cancelBatteryAlarm.
    try {
      this.unregisterReceiver(connectivityReceiver);
      if (ClientMode.enabled) {
        cancelBatteryAlarm();
      }
    } catch (IllegalArgumentException e) {
      // the receiver was already unregistered
    }

    // Sockets are closed and the map cleared before the shared services stop.
    releaseSessions();

    ServiceManager.getInstance2().stopServices();

    stopForeground(true);

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.debug("TBConnectService onStartCommand.");
    super.onStartCommand(intent, flags, startId);
    if (ClientMode.enabled && intent != null && intent.getAction() != null &&
        intent.getAction().equals(ACTION_RECORD_BATTERY_LEVEL)) {
      logBatteryLevel();
    }
    startForeground(0, null);
    // START_STICKY lets the system recreate the service after killing it, passing a null intent,
    // which is why onStartCommand checks for null.
    return Service.START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only a bind intent without an action gets the local binder; any other gets null.
    if (intent.getAction() == null) {
      return binder;
    }

    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Restart the service as soon as possible
    Intent restartServiceIntent = new Intent(getApplicationContext(),
        this.getClass());
    restartServiceIntent.setPackage(getPackageName());

    // Request code 1 keeps this one-shot restart separate from the battery alarm's code 0; it
    // fires 1000 ms later on the non-waking elapsed clock.
    PendingIntent restartServicePendingIntent = PendingIntent.getService(
        getApplicationContext(), 1, restartServiceIntent,
        PendingIntent.FLAG_ONE_SHOT);
    AlarmManager alarmService =
        (AlarmManager) getApplicationContext().getSystemService(
            Context.ALARM_SERVICE);
    alarmService.set(AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + 1000,
        restartServicePendingIntent);

    super.onTaskRemoved(rootIntent);
  }

  public void startBatteryAlarm() {
    // Cancelling first means a repeated call restarts the fifteen-minute schedule from now.
    cancelBatteryAlarm();
    Intent i = new Intent();
    i.setClass(this, TBConnectService.class);
    i.setAction(ACTION_RECORD_BATTERY_LEVEL);
    alarmIntent = PendingIntent.getService(this, 0, i, 0);

    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    am.setRepeating(
        AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + BATTERY_CHECK_INTERVAL_MS,
        BATTERY_CHECK_INTERVAL_MS, alarmIntent);
  }

  public void cancelBatteryAlarm() {
    if (alarmIntent != null) {
      AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      am.cancel(alarmIntent);
      alarmIntent = null;
    }
  }

  private void logBatteryLevel() {
    // Registering a null receiver just returns the current sticky battery intent without keeping a
    // registration.
    Intent batteryIntent = registerReceiver(null, new IntentFilter(
        Intent.ACTION_BATTERY_CHANGED));
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // Missing extras give -1, logged as -1%; otherwise, for example, level 45 with scale 50 gives
    // 45 * 100 / 50 = 90, with integer division truncating.
    if (level < 0 || scale <= 0) {
      level = -1;
    } else {
      level = level * 100 / scale;
    }
    Logger.record("Battery Level Remaining: " + level + "%");
  }

  /**
   * Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, in
   * enumeration order; returns null when none matches or on any exception.
   */
  private String getLocalIpAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface
          .getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
            .hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()
              && !inetAddress.isLinkLocalAddress()) {
            return inetAddress.getHostAddress().toString();
          }
        }
      }
    } catch (Exception ex) {
    }
    return null;
  }

  public void addListener(ConnectionCallback listener) {
    // Null and duplicate listeners are ignored, so each callback fires at most once per event.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ConnectionCallback listener) {
    listeners.remove(listener);
  }

  /**
   * The conversation manager of a new session is started before the session is stored.
   */
  public TalkBoxSession getOrCreateSession(int netId) {
    TalkBoxSession session = sessions.get(netId);
    if (session == null) {
      session = new TalkBoxSession(netId, this, true);
      session.getConversationManager().start();
      sessions.put(netId, session);
    }
    return session;
  }

  public void connect(final Request request) {
    assert (request != null);

    final TalkBoxSession session = new TalkBoxSession(this, true);
    // Runs on the login result: a success with a ready data store starts and stores the session; a
    // success with an unready store closes it and reports null config and session; a failure
    // reports the config as given with a null session. The listener then removes itself, so it
    // handles one result only.
    session.addSessionListener(new SessionListener() {

      @Override
      public void onConnecting() {
        notifyListenersConnecting(request);
      }

      @Override
      public void onDisconnecting() {
        notifyListenersDisconnecting(request);
      }

      @Override
      public void onResult(LoginConfig config) {
        if (config != null && config.isSuccess()) {
          if (session.getDataStore().isReady()) {
            session.getConversationManager().start();
            sessions.put(session.getNetworkId(), session);
            notifyListenersResult(request, config, session);
          } else {
            session.close();
            notifyListenersResult(request, null, null);
          }
        } else {
          notifyListenersResult(request, config, null);
        }
        session.removeSessionListener(this);
      }
    });
    session.loginAsync(request, true);

  }

  /**
   * Same result handling as connect, but the login runs on the calling thread and its config is
   * also returned directly.
   */
  public LoginConfig connectSync(final Request request) {
    assert (request != null);

    final TalkBoxSession session = new TalkBoxSession(this, true);
    session.addSessionListener(new SessionListener() {

      @Override
      public void onConnecting() {
        notifyListenersConnecting(request);
      }

      @Override
      public void onDisconnecting() {
        notifyListenersDisconnecting(request);
      }

      @Override
      public void onResult(LoginConfig config) {
        if (config != null && config.isSuccess()) {
          if (session.getDataStore().isReady()) {
            session.getConversationManager().start();
            sessions.put(session.getNetworkId(), session);
            notifyListenersResult(request, config, session);
          } else {
            session.close();
            notifyListenersResult(request, null, null);
          }
        } else {
          notifyListenersResult(request, config, null);
        }
        session.removeSessionListener(this);
      }
    });
    return session.login(request, true, false);

  }

  private void notifyListenersConnecting(Request request) {
    for (ConnectionCallback l : listeners) {
      l.onRequest(request);
    }
  }

  /**
   * A disconnecting stage is reported to listeners as onFailure.
   */
  private void notifyListenersDisconnecting(Request request) {
    for (ConnectionCallback l : listeners) {
      l.onFailure(request);
    }
  }

  private void notifyListenersResult(Request request,
                                     LoginConfig result, TalkBoxSession session) {
    for (ConnectionCallback l : listeners) {
      l.onResponse(request, result, session);
    }
  }

  public TalkBoxSession getSession(int netId) {
    return sessions.get(netId);
  }

  /**
   * Returns false when no session is stored under netId.
   */
  public boolean closeSession(int netId) {
    TalkBoxSession session = sessions.remove(netId);
    if (session != null) {
      session.close();
      return true;
    }
    return false;
  }

  /**
   * In background the TCP connections keep alive with the long heartbeat and retry delays.
   */
  public void onForeground() {
    for (TalkBoxSession session : sessions.values()) {
      session.getTcpConnection().setKeepAlive(false);
    }
  }

  public void onBackground() {
    for (TalkBoxSession session : sessions.values()) {
      session.getTcpConnection().setKeepAlive(true);
    }
  }

  private void resumeSessions() {
    // Locks the map so pause, resume and release loops never interleave with each other.
    synchronized (sessions) {
      for (TalkBoxSession session : sessions.values()) {
        // Only enabled sessions reconnect, while pauseSessions closes every socket.
        if (session.isEnabled()) {
          session.reconnectMain();
        }
      }
    }
  }

  private void pauseSessions() {
    synchronized (sessions) {
      for (TalkBoxSession session : sessions.values()) {
        session.closeSocket();
      }
    }
  }

  private void releaseSessions() {
    synchronized (sessions) {
      for (TalkBoxSession session : sessions.values()) {
        session.closeSocket();
      }
      // Sockets are closed here but session.close is not called, unlike in closeSession.
      sessions.clear();
    }
  }

}
