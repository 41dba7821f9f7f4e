/*
 * Combines two roles. As a ChatGroupCache it answers group lookups from an in-memory map, then the
 * session's data store, then the remote group API, and it acknowledges incoming messages of types
 * 3 and 4 through the session's MessageRouter. As a connectivity monitor built with the Context
 * constructor, start registers a connectivity broadcast receiver and a data-roaming settings
 * observer. Each event recomputes a process-wide NetworkState through updateState and reports it
 * to the StateListener. Each constructor sets up only its own role's fields.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Group cache that checks the local store before the remote group API.
 *
 * Monitor state of network connectivity.
 */
public class NetworkMonitor extends ChatGroupCache implements MessageHandler {
    private TalkBoxSession client;

    /**
     * Registers this object as handler for types 3 and 4; it leaves context, listener and the
     * connectivity fields unset, so start and stop need the other constructor.
     */
    public NetworkMonitor(TalkBoxSession client) {
        this.client = client;
        MessageRouter router = client.getMessageRouter();
        router.setHandler(Short.valueOf((short) 3), this);
        router.setHandler(Short.valueOf((short) 4), this);
    }

    @Override
    public void onMessage(MessageHeader header) {
        // Both types are only logged and confirmed back through MessageSender; any other type is
        // ignored.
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
     * Asks ChatApi with the session id and the pending and current member ids from the group
     * permissions, then picks groupId out of the response; a null or unsuccessful response gives
     * null, and a found group is cached.
     */
    public Group fetchGroupRemote(int groupId) {
        GroupListResponse groupListResponse = ChatApi.getGroups(groupId, this.client.getSessionId(), this.client.getNetworkInfo().getGroupPermissions().getPendingMemberIds(), this.client.getNetworkInfo().getGroupPermissions().getMemberIds());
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
     * Checks the memory map and then the data store under the groups lock, caching a store hit so
     * later lookups skip the store.
     */
    public Group fetchGroupLocal(int groupId) {
        Group group;
        synchronized (this.groups) {
            group = this.groups.get(groupId);
            if (group == null) {
                group = this.client.getDataStore().getGroup(groupId);
                if (group != null) {
                    this.groups.put(groupId, group);
                    Logger.log("TalkBox", "Get ChatGroup By Local:" + group.getItemId() + "/" + group.getGroupName());
                }
            }
        }
        return group;
    }

    /**
     * Holds the groups lock for the whole lookup, so concurrent callers queue even while a remote
     * fetch is in flight. With remoteOnly the API is asked directly; otherwise a local miss starts
     * a worker thread for the remote fetch and blocks on a latch until it finishes.
     */
    public Group getGroup(final int groupId, boolean remoteOnly) {
        Group filtered = null;
        synchronized (this.groups) {
            if (remoteOnly) {
                filtered = fetchGroupRemote(groupId);
            } else {
                filtered = fetchGroupLocal(groupId);
                if (filtered == null) {
                    // fetchGroupRemote takes no lock on groups, so the worker can complete while
                    // this thread holds it; if the wait is interrupted the map is read anyway and
                    // may still hold nothing.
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
                    // Reads the map rather than a returned value, so a null remote result makes
                    // the method return null.
                    filtered = this.groups.get(groupId);
                }
            }
        }
        return filtered;
    }

    public ArrayList<Group> getAllGroups() {
        return this.client.getDataStore().getGroupList();
    }

    /**
     * Returns an empty list when the group cannot be found; otherwise one contact per active
     * member, looked up through the online status manager.
     */
    public ArrayList<Contact> getGroupMembers(int groupId) {
        Group group = getGroup(groupId);
        ArrayList<Contact> contacts = new ArrayList<>();
        if (group == null) {
            return contacts;
        }
        for (Integer contactId : group.getActiveIds()) {
            contacts.add(this.client.getOnlineStatusManager().getContact(contactId));
        }
        return contacts;
    }

    /**
     * True only when the contact is a member and the group permissions accept its level for
     * origin; getGroup may block on a remote fetch.
     */
    public boolean hasVolumeFor(int groupId, int contactId, String origin) {
        Group group = getGroup(groupId);
        if (group != null && group.getMembers().containsKey(contactId)) {
            int volume = group.getMembers().get(contactId);
            return this.client.getNetworkInfo().getGroupPermissions().hasLevel(origin, volume);
        }
        return false;
    }

    /**
     * Overwrites any cached entry with the same id.
     */
    public void cacheGroups(ArrayList<Group> groups) {
        for (Group group : groups) {
            this.groups.put(group.getItemId(), group);
        }
    }

	public static int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
	public static int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
	/**
	 * Stands for no previous network in the receiver's logging.
	 */
	public static int TYPE_NONE = -1;
	
	public enum NetworkState {
		CONNECTED,
		DISCONNECTED,
		UNKNOWN
	}
	
	public interface StateListener {	
		/**
		 * Get called when network state changes.
		 * @param connected whether the device has network connectivity
		 * @param networkType the active network type
		 */
		void onNetworkStateChanged(boolean connected, int networkType);
	}
	
	/**
	 * Watches one Settings.Secure entry and forwards changes to onSettingChanged; register does
	 * nothing and isEnabled reports false when resolver is null.
	 */
	class DataRoamingObserver extends ContentObserver {
		private String settingName;
				
		private DataRoamingObserver(String settingName) {
			super(new Handler());
			this.settingName = settingName;
		}
		
		private void register() {
			if (resolver != null) {
				resolver.registerContentObserver(Settings.Secure.getUriFor(settingName), true, this);
			}
		}
		
		private void unregister() {
			if (resolver != null) {
				resolver.unregisterContentObserver(this);
			}
		}
		
		@Override
		public void onChange(boolean selfChange) {
			onSettingChanged(this.settingName);
		}
		
		/**
		 * A missing setting counts as disabled, as does a stored value of 0.
		 */
		public boolean isEnabled() {
			boolean enabled = false;
			if (resolver != null) {
				try {
					enabled = Settings.Secure.getInt(resolver, settingName) != 0;
				} catch (Settings.SettingNotFoundException e) {
				}
			}
			return enabled;
		}
	}

	/**
	 * Static, so every instance shares the last state set and getState reads it without an
	 * instance.
	 */
	private static NetworkState state = NetworkState.UNKNOWN;
	
	private int activeType;
	private boolean wifiAvailable;
	private boolean mobileAvailable;
	private boolean roaming;
	private boolean dataRoamingAllowed;
	private boolean connected;
	private boolean started;
		
	private Context context;
	private ContentResolver resolver;
	private ConnectivityManager connectivityManager;
	private StateListener listener;
	private NetworkInfo activeInfo = null;
	private DataRoamingObserver roamingObserver;
	
	public NetworkMonitor(Context context, StateListener listener) {
		this.context = context;
		this.listener = listener;
		resolver = context.getContentResolver();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		roamingObserver = new DataRoamingObserver(Settings.Secure.DATA_ROAMING);
	}
	
	/**
	 * Calling start while already started does nothing. The current active network seeds
	 * connected, the type flags and roaming, but updateState is not called here, so state changes
	 * only when the receiver or the observer fires.
	 */
	public void start() {
		if (!started) {
			if (roamingObserver == null) {
				roamingObserver = new DataRoamingObserver(Settings.Secure.DATA_ROAMING);
			}
			roamingObserver.register();
			dataRoamingAllowed = roamingObserver.isEnabled();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(receiver, filter);
			
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				connected = info.getState() == NetworkInfo.State.CONNECTED;
				wifiAvailable = info.getType() == TYPE_WIFI;
				mobileAvailable = info.getType() == TYPE_MOBILE;
				roaming = info.isRoaming();
			}
			started = true;
		}
	}
	
	/**
	 * Does nothing unless started; otherwise unregisters both the receiver and the observer.
	 */
	public void stop() {
		// The observer is set to null here, so calling start again after stop creates a new
		// observer.
		if (started) {
			context.unregisterReceiver(receiver);
			roamingObserver.unregister();
			roamingObserver = null;
			started = false;
		}
	}
	
	/**
	 * Synchronized like the receiver's update, so the roaming flag and state are recomputed
	 * without interleaving with a connectivity change.
	 */
	private synchronized void onSettingChanged(String settingName) {
		if (settingName.equals(Settings.Secure.DATA_ROAMING) && roamingObserver != null) {
			dataRoamingAllowed = roamingObserver.isEnabled();
			updateState();
		}
	}
	
	/**
	 * Roaming blocks the connection only when data roaming is disabled and the network is not
	 * Wi-Fi; e.g. roaming on mobile with the setting off gives DISCONNECTED even while connected
	 * is true.
	 */
	private void updateState() {
		//Determine network state.
		if (roaming && !dataRoamingAllowed && !wifiAvailable) {
			//Roaming not allowed
			Logger.debug("Network Agent : Romaing is not allowed");
			setState(NetworkState.DISCONNECTED);
		} else if (!connected) {
			//No Connectivity
			setState(NetworkState.DISCONNECTED);
		} else {
			setState(NetworkState.CONNECTED);
		}
	}
	
	public static NetworkState getState() {
		// Return current state.
		return state;
	}
	
	/**
	 * Updates the static state and always calls the listener, even when the state is unchanged,
	 * passing the last active type; listener must be non-null.
	 */
	private void setState(NetworkState state) {
		NetworkMonitor.state = state;
		listener.onNetworkStateChanged(NetworkMonitor.state==NetworkState.CONNECTED, activeType);
	}
	
	/**
	 * Each connectivity broadcast clears both availability flags and rebuilds them from the
	 * NetworkInfo extra, if any; a missing extra leaves activeType and roaming as they were and
	 * sets connected false.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("Network Agent: Connectivity changed");
			int previousType = TYPE_NONE;
			synchronized (NetworkMonitor.this) {
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				activeInfo = info;
				wifiAvailable = false;
				mobileAvailable = false;
				boolean noNetworkAvailable = false;
				if (info != null) {
					previousType = activeType;
					// Any non-Wi-Fi type is treated as mobile, and the flag for that type is true
					// only when its state is CONNECTED.
					if (info.getType() == TYPE_WIFI) {
						wifiAvailable = info.getState() == NetworkInfo.State.CONNECTED;
						activeType = TYPE_WIFI;
					} else {
						mobileAvailable = info.getState() == NetworkInfo.State.CONNECTED;
						activeType = TYPE_MOBILE;
					}
					// True here means the reported network is connected; e.g. a connected Wi-Fi
					// extra sets it, so connected becomes true and updateState reports CONNECTED
					// unless roaming blocks it.
					noNetworkAvailable = info.isConnected();
					Logger.debug("Network Agent: Connectivity changed from " + typeName(previousType) + " to " + typeName(activeType));
					roaming = info.isRoaming();
				}
				if (noNetworkAvailable) {
					connected = wifiAvailable || mobileAvailable;
					Logger.debug("Network Agent: Internet connected = " + connected 
				    		+ ", wifiNetworkAvailable = " + wifiAvailable 
				    		+ ", mobileNetwokrAvailable = " + mobileAvailable);
				} else {
					Logger.debug("Network Agent: No connectivity found!");
					connected = false;
				}
				updateState();
			}
		}
	};
	
	/**
	 * Maps a type to a log label; any value other than the two types, including TYPE_NONE, reads
	 * as No network.
	 */
	private String typeName(int networkType) {
		if (networkType == TYPE_WIFI) {
			return "Wifi";
		} else if (networkType == TYPE_MOBILE) {
			return "Cellular";
		} else {
			return "No network";
		}
	}
}
