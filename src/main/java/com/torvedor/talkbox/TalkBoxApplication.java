/*
 * Keeps the process-wide state of the push-to-talk client and connects the Android platform to the
 * active TalkBoxSession. onCreate sets up caches, sounds, telephony and broadcast receivers. It
 * then uses postWhenReady to defer session loading until TBConnectService is bound and the data
 * and audio stores have been opened on a worker thread. Once a session is loaded or connected, the
 * inner listener objects are registered on it and drive notifications, voice-list pruning and a
 * playback state machine on the conversation manager: Normal, PrePlay, Playing and Sending.
 * Headset and Bluetooth broadcasts update the audio route, which is stored in AppPreferences and
 * applied through AudioManager and the hidden AudioSystem.setForceUse, called by reflection. Media
 * and volume keys reach handleMediaKey, which can start or stop sending; state such as
 * currentSession, currentActivity and the playback task is shared between receivers, handler
 * runnables and callbacks.
 */
package com.torvedor.talkbox;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torvedor.talkbox.receiver.MediaButtonIntentReceiver;
import com.torvedor.talkbox.service.TBConnectService;
import com.pccw.ptt.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.AudioConfig;
import unnamed.AudioLengthLimiter;
import unnamed.ConnectionCallback;
import unnamed.ConnectionConfig;
import unnamed.ConnectionEventListener;
import unnamed.ConnectionListener;
import unnamed.Contact;
import unnamed.ChatSession;
import unnamed.ConversationManager;
import unnamed.ConversationSummary;
import unnamed.ChatEventListener;
import unnamed.DataMessage;
import unnamed.DataUsageManager;
import unnamed.ErrorInfo;
import unnamed.FileLogger;
import unnamed.Group;
import unnamed.GroupChangeListener;
import unnamed.ImageStore;
import unnamed.LocationProvider;
import unnamed.Logger;
import unnamed.LoginConfig;
import unnamed.MemberChangeListener;
import unnamed.NamedItem;
import unnamed.Notifier;
import unnamed.OutputTypeListener;
import unnamed.PlaybackTask;
import unnamed.BubbleImageCache;
import unnamed.RecentsCallback;
import unnamed.ReceivedMessage;
import unnamed.Request;
import unnamed.AppPreferences;
import unnamed.ServiceHolder;
import unnamed.SessionListener;
import unnamed.SoundPlayer;
import unnamed.StarredMessage;
import unnamed.StreamingSessionManager;
import unnamed.TalkBoxSession;
import unnamed.UdpPacket;
import unnamed.AudioCodec;

/**
 * Application Instance of TalkBox Client
 */
public class TalkBoxApplication extends Application {
	/**
	 * Intent action shared by the alarm that scheduleSessionTimeout sets and by the filter of
	 * sessionTimeoutReceiver. The two must use the same string, or the alarm fires without
	 * reaching onSessionTimeout.
	 */
	private static final String SESSION_TIMEOUT_ACTION = "com.torvedor.talkbox.intent.action.SESSION_TIMEOUT";
	/**
	 * Set to true in onCreate when AppPreferences reports a first launch. Nothing in this class
	 * sets it back to false.
	 */
	public boolean firstRun = false;

	/**
	 * Set by onActivityResumed and cleared by onActivityPaused. The accessors are synchronized,
	 * but the playback and listener code below reads the field directly.
	 */
	private TalkBoxActivity currentActivity;
	/**
	 * True while no TalkBoxActivity is resumed: onCreate and onActivityPaused set it, and
	 * onActivityResumed clears it. Listeners use it to choose a status-bar notification (true)
	 * over showing the event inside the current activity (false).
	 */
	private boolean active;

	/**
	 * Obtained in onCreate; it must exist before scheduleSessionTimeout or cancelSessionTimeout is
	 * called.
	 */
	private AlarmManager alarmManager;
	/**
	 * Holds the one scheduled timeout broadcast so cancelSessionTimeout can cancel exactly that
	 * alarm. It is null when no timeout is pending.
	 */
	private PendingIntent timeoutIntent;
	
	/**
	 * Created in onCreate on the main thread, so every runnable posted or delayed through it runs
	 * on the main looper, in posting order for equal delays.
	 */
	public Handler handler;
	/**
	 * Registered handlers, kept free of nulls and duplicates by addHandler.
	 */
	private List<Handler> handlers = new ArrayList<Handler>();
	/**
	 * Non-null only between onServiceConnected and a disconnect or unbind. isServiceConnected
	 * tests it under the instance lock, and most session operations are skipped while it is null.
	 */
	private TBConnectService connectService;
	/**
	 * Kept so that unbindConnectService stops the same service that bindConnectService started.
	 */
	private Intent connectIntent;
	/**
	 * The single active session. loadSession, the success path of requestSession and
	 * connectSession set it; unlinkSession clears it. registerSessionListeners must follow each
	 * non-null assignment for notifications and playback to react.
	 */
	private TalkBoxSession currentSession;
	/**
	 * Supplies the data store and audio store that initializeServices opens on its worker thread.
	 */
	private ServiceHolder serviceHolder;
	private ImageStore avatarCache;
	private ImageStore groupImageCache;
	/**
	 * Created lazily per session by getPreviewImageCache. unlinkSession releases it and sets it to
	 * null, so the next session builds its own cache under its own network id.
	 */
	private BubbleImageCache previewImageCache;

	/**
	 * Clipboard service fetched once in onCreate and handed out by getClipboard.
	 */
	private ClipboardManager clipboard;

	/**
	 * Messages queued by postWhenReady while the service is unbound or the stores are not yet
	 * open. Both onServiceConnected and the initializeServices thread may flush it; each flushes
	 * only when the other part is finished, so whichever completes second delivers the queue.
	 */
	private ArrayList<Message> pendingMessages = new ArrayList<Message>();
	/**
	 * True only while the initializeServices worker thread is running; it stops a second thread
	 * from starting.
	 */
	private boolean initializing;
	/**
	 * Set once the data store and audio store have been opened. Nothing here clears it.
	 */
	private boolean ready;
	/**
	 * True from the bindService call until onServiceConnected; it stops bindConnectService from
	 * binding twice.
	 */
	private boolean connectPending;
	/**
	 * Public, but it should change through setForeground so Logger and the service are told about
	 * the change.
	 */
	public boolean foreground;
	/**
	 * Result of the class lookup done in onCreate.
	 */
	private boolean hasMapLibrary;

	/**
	 * A value of -1 means no incoming-message notification is tracked. clearNotification compares
	 * both this and notifyOngoingFlag before it cancels anything.
	 */
	private int notifyId = -1;
	private boolean notifyOngoingFlag = false;
	/**
	 * Created on first use by getPendingRecents.
	 */
	private LinkedList<String> pendingRecents;
	/**
	 * When true, the next connection state 3 calls restoreSession once and then clears the flag.
	 */
	private boolean pendingSessionSetup = false;
	/**
	 * Public debug switch; nothing in this class reads it.
	 */
	public boolean debugMode;

	/**
	 * Shows status, speaking, alert and unread notifications; created in onCreate.
	 */
	private Notifier notifier;
	/**
	 * Stored so that unregisterMediaButton removes the same component that registerMediaButton
	 * added.
	 */
	private ComponentName mediaButtonReceiver;
	
	/**
	 * Atomic because connection callbacks and session listeners set it from their own call paths.
	 * It is true while a login is in flight: onRequest and onConnecting set it, onResponse and
	 * onResult clear it.
	 */
	private AtomicBoolean sessionFlag;

	/**
	 * The listener instances are created once for the application lifetime.
	 * registerSessionListeners and unregisterSessionListeners add and remove them as a set, and
	 * reusing the same objects lets each remove call find the instance that was added.
	 */
	private RecordListener recordListener = new RecordListener();

	private SessionStateListener sessionListener = new SessionStateListener();
	private ConnectionStateListener connectionListener = new ConnectionStateListener();
	private DiscreteUpdateListener discreteListener = new DiscreteUpdateListener();
	private VoiceUpdateListener voiceListener = new VoiceUpdateListener();
	private RecentsListener recentsListener = new RecentsListener();
	private VoiceListUpdater sessionChangeListener = new VoiceListUpdater();
	private ContactListUpdater contactChangeListener = new ContactListUpdater();

	// Audio Output Routing
	private AudioPlaybackTask playbackTask;
	/**
	 * Fetched in onCreate. initAudioRouting, registerMediaButton and startBluetoothSco check it
	 * for null; the other routing methods expect it to be set.
	 */
	private AudioManager audioManager;

	/**
	 * Updated from the headset-plug broadcast. Together with bluetoothConnected it decides whether
	 * volume keys and playback use the voice-call stream or the music stream.
	 */
	private boolean headsetPlugged = false;
	/**
	 * Seeded by initAudioRouting from the A2DP state and then tracked from Bluetooth headset
	 * connection broadcasts. switchAudioRoute refuses the Bluetooth route while it is false.
	 */
	private boolean bluetoothConnected = false;
	/**
	 * Created near the end of onCreate, so addListener must not be called earlier. Copy-on-write
	 * lets notifyRouteListeners iterate while listeners add or remove themselves.
	 */
	private CopyOnWriteArrayList<OutputTypeListener> listeners;
	
	/**
	 * Last call state reported by telephony. Any value other than idle blocks media keys, the
	 * volume mirroring in globalReceiver and the start of buffered playback.
	 */
	private int phoneState = TelephonyManager.CALL_STATE_IDLE;
	
	/**
	 * Only stores the value. onPhoneStateChanged compares the old value with the new one before it
	 * calls this.
	 */
	public void setPhoneState(int state){
		phoneState = state;
	}
	
	public int getPhoneState(){
		return phoneState;
	}
	
	/**
	 * Registered in onCreate for call-state and data-connection events, and unregistered in
	 * onTerminate with LISTEN_NONE.
	 */
	private PhoneStateListener phoneListener = new PhoneStateListener(){
		
		// Starts at 0, the unknown network type, so the first connected report with a real type
		// counts as a change.
		public int lastNetworkType = 0;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
            Logger.debug("PhoneState", "State: " + state);
            // Call-state changes go to onPhoneStateChanged, which also applies them to playback
            // and sending.
            onPhoneStateChanged(state);
		}
		
        // Only a change of network type reported while DATA_CONNECTED is passed to the session.
        // For example, LTE changing to a 3G type while connected sends HB_3G, and any type other
        // than LTE maps to HB_3G. A disconnected report does not update lastNetworkType, so
        // reconnecting on the same type sends nothing.
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            Logger.debug("Network", "Network State: " + state + "/" + networkType);
            // Switch between 4G/3G
            if ((networkType != lastNetworkType && state == TelephonyManager.DATA_CONNECTED)) {
                lastNetworkType = networkType;
                if (currentSession != null) {
                    if (lastNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        currentSession.onNetworkTypeChanged(ConnectionConfig.NetworkType.HB_4G);
                    } else {
                        currentSession.onNetworkTypeChanged(ConnectionConfig.NetworkType.HB_3G);
                    }
                }
            }
        }
		
	};

	/**
	 * Does nothing without a session or a current chat session, and then phoneState is not updated
	 * either. With a session there are three cases. When a call ends (non-idle to idle), the new
	 * state is stored and playback of buffered voices is retried after a delay. When a call starts
	 * (idle to non-idle), incoming playback is stopped, or sending is ended. Any other change is
	 * only stored.
	 */
	public void onPhoneStateChanged(int state) {
		if (currentSession == null || currentSession.getConversationManager().getCurrentSession() == null) {
			return;
		}
		if (phoneState != TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_IDLE){
			setPhoneState(state);
			// After 3000 ms, tryStartPrePlay starts the next buffered voice, provided the state is
			// Normal and the phone is still idle at that moment.
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					tryStartPrePlay();					
				}
			}, 3000);
		} else if (phoneState == TelephonyManager.CALL_STATE_IDLE && state != TelephonyManager.CALL_STATE_IDLE){
			setPhoneState(state);
			// Stop playing if received message is playing
			if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Playing 
					&& getPlayingVoiceSession() != null){
				// Keeps the conversation (discard false) and marks the buffer as done without
				// playing it (silent true), so the interrupted voice is not resumed after the
				// call.
				stopBufferedPlayback(getPlayingVoiceSession(), false, true);
			} else if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Sending){
				// End sending voice stream message
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs later on the handler. The argument true plays the end-of-sending
						// sound unless streaming is muted.
						stopVoiceStreaming(true);
					}
				});
			}
		} else {
			setPhoneState(state);
		}
	}
	
	/**
	 * Ignores null events, a missing session or chat session, and any key pressed during a call.
	 * Volume keys change the music stream when nothing is plugged in and the voice-call stream
	 * otherwise, then forward the event to the activity. Every other key counts only if it matches
	 * the configured control key, and then only on ACTION_DOWN in HoldToTalk or TapToTalk mode.
	 * Because key-up is ignored, each press toggles between starting and stopping, even in
	 * HoldToTalk.
	 */
	protected void handleMediaKey(KeyEvent event) {
		if (event != null && currentSession != null && currentSession.getConversationManager().getCurrentSession() != null) {
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			Logger.debug("MediaButton", "Receive Key code [" + keyCode + "] [" + action + "] @ TalkBoxApplication");

			// Any active or ringing call disables every key handled below.
			if (phoneState != TelephonyManager.CALL_STATE_IDLE)
				return;
			
			// The volume branches choose the stream from the accessory flags rather than from the
			// stored route preference.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!headsetPlugged && !bluetoothConnected){
					getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, 
							AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				} else {
					getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 
							AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				}
				if (getCurrentActivity() != null && getCurrentActivity() instanceof TalkBoxActivity) {
					getCurrentActivity().onKeyEvent(event);
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (!headsetPlugged && !bluetoothConnected){
					getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, 
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				} else {
					getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				}
				if (getCurrentActivity() != null && getCurrentActivity() instanceof TalkBoxActivity) {
					getCurrentActivity().onKeyEvent(event);
				}
			} else {
				// Set when the pressed key is the configured push-to-talk key.
				boolean control_onpress_arg = false;
				
				// With the headset hook configured, the hook and the play/pause, play and pause
				// media keys all count; for example, MEDIA_PLAY_PAUSE triggers talk. With any
				// other configured code, only that exact key code counts.
				if (AppPreferences.getControlKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK){ // For Walkie Button
					if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
							|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
							|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
							|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) control_onpress_arg = true;
				} else { 
					if (keyCode == AppPreferences.getControlKeyCode()) control_onpress_arg = true; // For Volume Button
				}
				
				Logger.debug("MediaButton", "Control_onpress_arg" + control_onpress_arg);
				// Walkie Handle HardKey
				if (control_onpress_arg
						&& (AppPreferences.getTalkMode() == AppPreferences.TalkMode.HoldToTalk 
								|| AppPreferences.getTalkMode() == AppPreferences.TalkMode.TapToTalk)
								&& action == KeyEvent.ACTION_DOWN && currentSession != null) { // For Walkie Button & Volume Button 

					// start streaming voice
					if (currentSession.getConversationManager().getState() != StreamingSessionManager.PlaybackState.Sending
							&& !currentSession.getConversationManager().isPreparing()) {
						// Start path: taken only when neither sending nor waiting for a prepared
						// stream. A press while isPreparing is true, but state is not Sending,
						// falls through both branches and does nothing.
						Logger.debug("TalkBox",
								"Request Voice Streaming on TalkBoxApplication ActionDown Event (TapToTalk)");
						currentSession.getConversationManager().getCurrentSession().checkSync(false);
						if (getCurrentActivity() != null && getCurrentActivity() instanceof TalkBoxActivity) {
							getCurrentActivity().onKeyEvent(event);
						}
					} else if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Sending) {
						// Stop path: a second press while Sending ends the stream with the end
						// sound and then forwards the event.
						Logger.debug("TalkBox", "Stop Voice Streaming on TalkBoxApplication ActionDown Event (TapToTalk)");
						stopVoiceStreaming(true);
						if (getCurrentActivity() != null && getCurrentActivity() instanceof TalkBoxActivity) {
							getCurrentActivity().onKeyEvent(event);
						}
					}

				}
			}
		}
	}
	
	/**
	 * Single receiver for every action in the filter built in onCreate. The checks are independent
	 * ifs, so an intent is matched against every block. The early returns inside the headset and
	 * Bluetooth blocks end the whole onReceive.
	 */
	private BroadcastReceiver globalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("GlobalBroadcastReceiver", "GlobalBroadcastReceiver: Intent Received - " + action);
			
			// When Wi-Fi reaches CONNECTED, the conversation manager is asked to refresh its
			// state; other Wi-Fi states are only logged.
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				Logger.debug("TBWifi", "Wifi network state changed - "+networkInfo.getState().name());
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED && currentSession != null) {
					currentSession.getConversationManager().refreshState();
				}
			}
			
			// Volume changes are handled only while no call is active. The three extras are read
			// by their framework key names and unboxed, so they must be present.
			if (action.equals("android.media.VOLUME_CHANGED_ACTION")){
				if (phoneState == TelephonyManager.CALL_STATE_IDLE){
					int streamType = (Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_TYPE");
					int volumeOld = (Integer)intent.getExtras().get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE");
					int volumeNew = (Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
					Logger.debug("TalkBox", "VolumeChange: " + streamType + "/" + volumeOld + "/" + volumeNew);
			
					// Mirror music stream volume changes to the Bluetooth SCO stream (6)
					if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
						// Acts only on real changes of the music stream; changes to other streams
						// are ignored here.
						if (streamType == AudioManager.STREAM_MUSIC && volumeOld != volumeNew){
							int musicMax = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							int voiceMax = getAudioManager().getStreamMaxVolume(6);
							int voiceVol = getAudioManager().getStreamVolume(6);
							// Scales the new music volume to the range of stream 6. For example, a
							// music maximum of 15, a stream-6 maximum of 7 and a new music volume
							// of 10 give 10/15*7 = 4.67, truncated to 4. A result of 0 is skipped
							// by the next check, so low music volumes leave stream 6 where it is.
							int musicNew = (int)((double)volumeNew/musicMax*voiceMax);
							if (voiceVol != musicNew && musicNew != 0){
								Logger.debug("TalkBox", "BTVol: " + voiceVol + "/" + musicNew);
								getAudioManager().setStreamVolume(6, musicNew, -1);
							}
						}
					}
					
					// Feedback Music Stream Volume 
					if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER
							|| AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH
							|| AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET){
						// Shows the toast only on a change down to 0 of the music stream, for any
						// of the three output types.
						if (streamType == AudioManager.STREAM_MUSIC && volumeOld != volumeNew && volumeNew == 0){
							// Alert due to volume is 0 
							Toast.makeText(getApplicationContext(), getString(R.string.Alert_Music_Volume_Minimum), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				Logger.debug("HeadsetConnection", "Intent ACTION_HEADSET_PLUG received.");
				
				// The state extra is read with a default of -1, so an intent without a usable
				// value returns at once; only the values 1 and 0 change the route.
				if (intent.hasExtra("state")){
					int isPlugged = intent.getIntExtra("state", -1);
					Logger.debug("HeadsetConnection", "Headset isPlugged = " + isPlugged);
					if (isPlugged == -1) return;
					
					if (isPlugged == 1){ // plugged
						headsetPlugged = true;
						setAudioRoute(AudioConfig.OutputType.TYPE_HEADESET);
						
					} else if (isPlugged == 0){ // unplugged
						headsetPlugged = false;
						// On unplug the route falls back to Bluetooth if a headset is still
						// connected, otherwise to the speaker; setAudioRoute notifies listeners in
						// both cases.
						if (bluetoothConnected){
							setAudioRoute(AudioConfig.OutputType.TYPE_BLUETOOTH);
						} else {
							setAudioRoute(AudioConfig.OutputType.TYPE_SPEAKER);
						}
					}
				}
				
			} else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				Logger.debug("HeadsetConnection", "Intent ACTION_CONNECTION_STATE_CHANGED received.");
				
				if (intent.hasExtra(BluetoothHeadset.EXTRA_STATE)){
					int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
					Logger.debug("HeadsetConnection", "BT Headset connectionState = " + connectionState);
					if (connectionState == -1) return;
					
					// A newly connected Bluetooth headset takes the route even when a wired
					// headset is plugged in.
					if (connectionState == BluetoothHeadset.STATE_CONNECTED){ // connected
						bluetoothConnected = true;
						setAudioRoute(AudioConfig.OutputType.TYPE_BLUETOOTH);
						
					} else if (connectionState == BluetoothHeadset.STATE_DISCONNECTED){ // disconnected						
						bluetoothConnected = false;
						// On Bluetooth disconnect the fallback asks AudioManager whether a wired
						// headset is on, rather than using the headsetPlugged field.
						if (getAudioManager().isWiredHeadsetOn()){
							setAudioRoute(AudioConfig.OutputType.TYPE_HEADESET);
						} else {
							setAudioRoute(AudioConfig.OutputType.TYPE_SPEAKER);
						}						
					}		
				}
			}
			// Both the app's own media-button broadcast and the system one deliver a KeyEvent
			// extra. handleMediaKey ignores the intent when that extra is null.
			if (action.equals("com.torvedor.talkbox.broadcast.ACTION_MEDIA_BUTTON") || action.equals(Intent.ACTION_MEDIA_BUTTON)) {
				Logger.debug("MediaButton", "MediaButton " + action + " received.");
				
				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				handleMediaKey(event);
			}
			
			
			// Relevant only while Bluetooth is the stored route. Connected and connecting are only
			// logged. On disconnect, an outgoing stream is ended on the handler without the end
			// sound (false), because the Bluetooth audio path is gone.
			if (intent.getAction() == BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED && AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
				int oldState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
				int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				Logger.debug("BTAudioState", "Bluetooth audio state: " + oldState + " to " + newState);
				if (newState == -1) return;
				if (newState == BluetoothHeadset.STATE_AUDIO_CONNECTED){
					Logger.debug("BTAudioState", "Bluetooth audio state CONNECTED.");
					
				}else if (newState == BluetoothHeadset.STATE_AUDIO_CONNECTING){
					Logger.debug("BTAudioState", "Bluetooth audio state CONNECTING.");
					
				} else if (newState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
					Logger.debug("BTAudioState", "Bluetooth audio state DISCONNECTED.");
					
					if (currentSession != null && currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Sending) {
						Logger.debug("TalkBox", "Stop Voice Streaming");
						handler.post(new Runnable() {
							@Override
							public void run() {
								stopVoiceStreaming(false);								
							}
						});
					}
				}
			}
			
			// SCO audio state broadcasts are only logged.
			if (intent.getAction() == AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) {
				int oldState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
				int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				Logger.debug("BTAudioState", "BluetoothSCO state updated from (" + oldState + "->" + newState + ")");
			} else if (intent.getAction() == AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED) {
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				Logger.debug("BTAudioState", "BluetoothSCO state changed to " + state);
			}	
			
		}		
	};
	
	/* ----- Audio Focus (Start) ----- */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		// Only a permanent loss of focus has an effect: the focus is abandoned. Transient loss and
		// gain do nothing.
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				audioManager.abandonAudioFocus(audioFocusListener);
			}
		}
	};
	/* ----- Audio Focus (End) ----- */
	
	private ServiceConnection connection = new ServiceConnection() {
		// Stores the bound service and clears connectPending under the application lock. Queued
		// messages are flushed only if initializeServices is not running; if it is, that thread
		// flushes them when it finishes, since by then connectPending is false. The lock order,
		// application then pendingMessages, matches postWhenReady and the init thread.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (TalkBoxApplication.this) {
				connectService = ((TBConnectService.LocalBinder) binder).getService();
				Logger.info("TBConnectService connected.");
				connectPending = false;
				if (!initializing) {
					synchronized (pendingMessages) {
						for (Message message : pendingMessages) message.sendToTarget();
						pendingMessages.clear();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (TalkBoxApplication.this) {
				connectService = null;
			}
			Logger.info("TBConnectService disconnected");
		}
	};
	
	/**
	 * Receives the alarm broadcast set by scheduleSessionTimeout. It was registered in onCreate
	 * for this action alone; the action check repeats that filter.
	 */
	private BroadcastReceiver sessionTimeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SESSION_TIMEOUT_ACTION)) {
				Logger.info("session timeout");
				onSessionTimeout();
			}
		}
	};
	
	public AudioManager getAudioManager(){
		return audioManager;
	}
	
	public boolean isHeadsetPlugged(){
		return headsetPlugged;
	}
	
	public boolean isBluetoothConnected(){
		return bluetoothConnected;
	}
	
	/**
	 * Adding output audio type listener
	 */
	public synchronized void addListener(OutputTypeListener l) {
	    // Null and duplicate listeners are ignored. The method is synchronized so the contains
	    // check and the add cannot interleave with another add.
	    if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	/**
	 * Remove output audio type listener
	 */
	public synchronized void removeListener(OutputTypeListener l) {
	    // Removing a listener that was never added has no effect.
	    listeners.remove(l);
	}
	
	/**
	 * Notifies all of the receivers about the audio route change.
	 */
	private void notifyRouteListeners(AudioConfig.OutputType route) {
		// Called from setAudioRoute while its lock is held, so listeners run on the thread that
		// delivered the broadcast.
		for(OutputTypeListener listener : listeners) {
			listener.onOutputChanged(route);
		}
	}
	
	/**
	 * Initial Audio Routing to Proper Output Type
	 */
	private void initAudioRouting(){
		// Called from onCreate, and broadcasts are delivered on the main thread only after
		// onCreate returns, so headsetPlugged is still false here. The initial route is therefore
		// Bluetooth if A2DP is on, otherwise the speaker; a plugged headset is picked up when its
		// broadcast arrives.
		if (audioManager != null){
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			// Force switching audio routing 
			try {
				@SuppressWarnings("rawtypes")
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
				// setForceUse is hidden from the public SDK, so it is looked up and invoked by
				// reflection. Any failure, such as a missing class or method, is printed and
				// routing carries on.
				setForceUse.invoke(null, 0, 4);
				setForceUse.invoke(null, 1, 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (audioManager.isBluetoothA2dpOn()) bluetoothConnected = true;
			// Makes the same two reflective calls with 0, straight after the forced values above.
			resetAudioForcing();
			// Initialize output type
			if (bluetoothConnected) {
				AppPreferences.setStreamingAudioType(AudioConfig.OutputType.TYPE_BLUETOOTH);
			} else if (headsetPlugged) {
				AppPreferences.setStreamingAudioType(AudioConfig.OutputType.TYPE_HEADESET);
			} else {
				AppPreferences.setStreamingAudioType(AudioConfig.OutputType.TYPE_SPEAKER);
			}
		}
	}
	
	/**
	 * Listeners are notified in both branches, so a repeated route, such as a second plug event,
	 * still reaches them. The preference is written only when the value differs.
	 */
	public synchronized void setAudioRoute(AudioConfig.OutputType outputType) {
		if (AppPreferences.getStreamingAudioType() == outputType) {
			notifyRouteListeners(outputType);
		} else {
			AppPreferences.setStreamingAudioType(outputType);
			notifyRouteListeners(outputType);
		}
	}

	/**
	 * Switch Audio Routing
	 */
	public synchronized void switchAudioRoute() {
		// Applies the stored route preference to the hardware. Speaker and headset first stop SCO
		// and set normal mode; the headset path also turns the speakerphone off. Bluetooth is
		// applied only while bluetoothConnected is true; otherwise a toast is shown and nothing
		// changes. Each branch ends with its own reflective setForceUse pair.
		AudioConfig.OutputType outputType = AppPreferences.getStreamingAudioType();
		
		if (outputType == AudioConfig.OutputType.TYPE_SPEAKER){
			stopBluetoothSco();			
			audioManager.setMode(AudioManager.MODE_NORMAL);
			// Force switching audio routing 
			try {
				@SuppressWarnings("rawtypes")
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
				setForceUse.invoke(null, 0, 1);
				setForceUse.invoke(null, 1, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (outputType == AudioConfig.OutputType.TYPE_HEADESET){
			stopBluetoothSco();			
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			// Force switching audio routing 
			try {
				@SuppressWarnings("rawtypes")
				Class audioSystemClass = Class.forName("android.media.AudioSystem");
				Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
				setForceUse.invoke(null, 0, 0x0a);
				setForceUse.invoke(null, 1, 0x0a);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (outputType == AudioConfig.OutputType.TYPE_BLUETOOTH){
			if (bluetoothConnected){
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(false);
				// Force switching audio routing 
				try {
					@SuppressWarnings("rawtypes")
					Class audioSystemClass = Class.forName("android.media.AudioSystem");
					Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
					setForceUse.invoke(null, 0, 4);
					setForceUse.invoke(null, 1, 4);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(this, "Your bluetooth headset is not ready.", Toast.LENGTH_SHORT).show();
			}
		}		
		Logger.debug("SwitchAudio", "Switch to "+ outputType.name());
		Logger.debug("SwitchAudio", "A2DP: "+ bluetoothConnected);
		Logger.debug("SwitchAudio", "SCO: "+ audioManager.isBluetoothScoOn());
		Logger.debug("SwitchAudio", "Speaker: "+ audioManager.isSpeakerphoneOn());
		Logger.debug("SwitchAudio", "WiredHeadset: "+ audioManager.isWiredHeadsetOn());

	}
	
	/**
	 * Clears any forced audio routing
	 */
	public void forceDefaultAudioRoute(int type){
		// Makes the same two reflective setForceUse calls with 0 as resetAudioForcing.
		try {
			@SuppressWarnings("rawtypes")
			Class audioSystemClass = Class.forName("android.media.AudioSystem");
			Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
			setForceUse.invoke(null, 0, 0);
			setForceUse.invoke(null, 1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Clears any forced audio routing
	 */	
	public void resetAudioForcing(){
		// Called by initAudioRouting, resetAudioRoute and restoreAudioMode to undo the values set
		// by switchAudioRoute.
		try {
			@SuppressWarnings("rawtypes")
			Class audioSystemClass = Class.forName("android.media.AudioSystem");
			Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
			setForceUse.invoke(null, 0, 0);
			setForceUse.invoke(null, 1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Does nothing if SCO is already on, so repeated calls before sending do not restart the link.
	 */
	private void startBluetoothSco(){
		if (audioManager != null){
			if (!audioManager.isBluetoothScoOn()){
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();		
			}			
		}
	}
	
	/**
	 * Mirrors startBluetoothSco: it acts only when SCO is on.
	 */
	private void stopBluetoothSco(){
		if (audioManager != null){
			if (audioManager.isBluetoothScoOn()){
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();		
			}			
		}
	}
	
	/**
	 *  Applying Audio Routing
	 */
	public void applyAudioRoute(){
		// Switch Audio Routing
		switchAudioRoute();
		
		// Runs after switchAudioRoute, just before recording in onSessionChanged. Only the
		// Bluetooth route also starts SCO, because the outgoing voice needs the headset microphone
		// link; resetAudioRoute undoes this once sending stops.
		if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER
				|| AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET){
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}else if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
			audioManager.setMode(AudioManager.MODE_NORMAL); 
			startBluetoothSco();
		}		
		Logger.debug("SwitchAudio", "A2DP: "+ bluetoothConnected);
		Logger.debug("SwitchAudio", "SCO: "+ audioManager.isBluetoothScoOn());
		Logger.debug("SwitchAudio", "Speaker: "+ audioManager.isSpeakerphoneOn());
		Logger.debug("SwitchAudio", "WiredHeadset: "+ audioManager.isWiredHeadsetOn());
	}
	
	/**
	 *  Resetting Audio Routing
	 */
	public void resetAudioRoute(){
		// Counterpart of applyAudioRoute, called from stopVoiceStreaming. For Bluetooth it stops
		// SCO, and for every route it clears the forced routing.
		if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER
				|| AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET){
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}else if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
			stopBluetoothSco();		
			audioManager.setMode(AudioManager.MODE_NORMAL); 
		}
		resetAudioForcing();
		Logger.debug("SwitchAudio", "A2DP: "+ bluetoothConnected);
		Logger.debug("SwitchAudio", "SCO: "+ audioManager.isBluetoothScoOn());
		Logger.debug("SwitchAudio", "Speaker: "+ audioManager.isSpeakerphoneOn());	
		Logger.debug("SwitchAudio", "WiredHeadset: "+ audioManager.isWiredHeadsetOn());
	}	
	
	/**
	 * Called before incoming audio plays. The route is switched again only when an accessory is
	 * connected, so speaker-only playback just sets normal mode. With Bluetooth stored but not
	 * connected, no mode change is made.
	 */
	public void prepareAudioForVoice() {
		// Switch Audio Routing if Wired Headset or Bluetooth connected
		if (headsetPlugged || bluetoothConnected){
			switchAudioRoute();
		}
		if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}else if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET){
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}else if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH && bluetoothConnected) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} 
		Logger.debug("SwitchAudio", "A2DP: "+ bluetoothConnected);
		Logger.debug("SwitchAudio", "SCO: "+ audioManager.isBluetoothScoOn());
		Logger.debug("SwitchAudio", "Speaker: "+ audioManager.isSpeakerphoneOn());		
		Logger.debug("SwitchAudio", "WiredHeadset: "+ audioManager.isWiredHeadsetOn());
	}

	/**
	 * Called after playback and when a voice is picked in onVoicePlayed. Forcing is cleared only
	 * when an accessory is present, which pairs with the switch in prepareAudioForVoice.
	 */
	public void restoreAudioMode() {
		if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}else if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET){
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}else if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH) {
			stopBluetoothSco();
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		
		if(headsetPlugged || bluetoothConnected){
			resetAudioForcing();
		}
		
		Logger.debug("SwitchAudio", "A2DP: "+ bluetoothConnected);
		Logger.debug("SwitchAudio", "SCO: "+ audioManager.isBluetoothScoOn());
		Logger.debug("SwitchAudio", "Speaker: "+ audioManager.isSpeakerphoneOn());
		Logger.debug("SwitchAudio", "WiredHeadset: "+ audioManager.isWiredHeadsetOn());
	}
	
	
	/**
	 * The playing session comes from playbackTask, which startBufferedPlayback creates and
	 * stopBufferedPlayback sets back to null; null means nothing is playing.
	 */
	public ConversationManager.PlaybackSession getPlayingVoiceSession() {
		return playbackTask != null ? playbackTask.getSession() : null;
	}
	
	public PlaybackTask getPlaybackTask() {
		return playbackTask;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs an empty task at startup
	    AsyncTask<Void, Void, Void> dummyCall = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				return null;
			}
		};
		// An empty AsyncTask executed from onCreate; its body does nothing.
		dummyCall.execute();
		
		// The static AppUtils fields are filled before any other step, because helpers used later
		// in onCreate read them.
		AppUtils.context = getApplicationContext();
		AppUtils.application = AppUtils.talkBoxApplication = this;
		AppUtils.locationProvider = new LocationProvider(this);
		AppUtils.density = getResources().getDisplayMetrics().density;
		AppUtils.locationProvider.start();
		AppUtils.locationProvider.stop();
		
		Logger.info("Screen density = " + AppUtils.density);
		
		Logger.info("TalkBox Application created.");
		if (AppPreferences.isFirstLaunch()) {
			firstRun = true;
		}
		
		FileLogger.startLogging();
		
		DataUsageManager.getInstance().load();
		sessionFlag = new AtomicBoolean(false);
		File avatarStorage = new File(getFilesDir().getAbsolutePath()+"/AvatarImages");
		avatarStorage.mkdirs();
		File avatarCacheFile = new File(getFilesDir().getAbsolutePath()+File.separator+"imagestore.cache");
		// Avatars are stored under AvatarImages, and their index lives in a separate file.
		// loadIndex reads it now, and onActivityPaused writes it back with saveIndex.
		avatarCache = new ImageStore(this, avatarStorage, "user_avatar_", avatarCacheFile, 10);
		avatarCache.loadIndex();
		Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.walkie_default_profile);
		avatarCache.setDefaultBitmap(defaultAvatar);		
		// currentSession is always null at this point in onCreate, so this call creates nothing.
		// The preview cache is built on the first call made after a session exists.
		getPreviewImageCache();
		
		File groupImageStorage = new File(getFilesDir().getAbsolutePath()+"/GroupImages");
		groupImageStorage.mkdirs();
		File groupImageCacheFile = new File(getFilesDir().getAbsolutePath()+File.separator+"groupimagestore.cache");
		// Same setup as the avatar cache, with its own directory, file prefix and index file.
		groupImageCache = new ImageStore(this, groupImageStorage, "group_images_", groupImageCacheFile, 10);
		groupImageCache.loadIndex();
		Bitmap defaultGroupImage = BitmapFactory.decodeResource(getResources(), R.drawable.walkie_default_profile);
		groupImageCache.setDefaultBitmap(defaultGroupImage);
		// The sound player is created, given the application context and preloaded here, so later
		// playForRoute calls do not wait for loading.
		SoundPlayer.getInstance();
		SoundPlayer.init(getApplicationContext());
		SoundPlayer.loadAllSounds();
		serviceHolder = new ServiceHolder(this);
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		handler = new Handler();
		Logger.info("app version code : " + AppUtils.getAppVersionCode());
		
		// Detects the map library by class lookup. Any exception, including a missing class,
		// records it as absent.
		try {
			// check for the map library directly
			Class.forName("com.google.android.maps.MapActivity");
			hasMapLibrary = true;
		} catch (Exception ee) {
			hasMapLibrary = false;
			Logger.info("No google map library is found!");
		}
		
		notifier = new Notifier(this);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		// For audio routing
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// No activity has resumed yet, so the application starts in the active (background) state
		// that listeners test with isActive.
		setActive(true);
		AppPreferences.setAppRequireSim(true);
		
		// Queued until the service is bound and the stores are open. It then restores a linked
		// account with a nonzero slot, shows the offline status and loads the session. The session
		// is unlinked if its data store is not ready, or if the SIM is ready and settings changed.
		// Otherwise it is marked ready and, when the stored session is valid, gets the saved login
		// request and is logged.
		postWhenReady(handler, new Runnable() {
			@Override
			public void run() {
				AppPreferences.AccountLinkState linkState = AppPreferences.getLoginStatus();
				int slot = AppPreferences.getTbId();
				if (linkState == AppPreferences.AccountLinkState.LINKED && slot != 0) {
					getNotifier().showStatus(getString(R.string.Offline), R.drawable.status_bar_offline_icon_pccw,
							R.drawable.notification_offline_pccw);
					Logger.debug("TalkBox", "App Open Process - Application Linked");
					TalkBoxSession session = loadSession(slot);
					if (session != null) {
						Logger.debug("TalkBox", "App Open Process - Session created");
						if (!session.getDataStore().isReady()) {
							Logger.debug("TalkBox", "App Open Process - JSON Adapter not open, unlink TalkBox");
							unlinkSession();
						} else {
							if (AppUtils.isSimReady() && AppUtils.isSettingChanged()) {
								Logger.debug("TalkBox", "SIM changed, unbind Talkbox");
								unlinkSession();
							} else {
								session.setReady(true);
								if (AppPreferences.isSessionValid()) {
									session.setRequest(AppPreferences.createLoginChannel());
									FileLogger.logUsername(AppPreferences.getUsername());
									FileLogger.logApiHost(AppPreferences.getProductionHost(),
											Integer.toString(AppPreferences.getTbId()), session.getSessionId());
									FileLogger.logLocation(AppUtils.getCountryName());
								}
							}
						}
					}
				}
			}
		});
		registerMediaButton();
		
		// Headset Plug
		IntentFilter headsetfilter = new IntentFilter();
		// A single filter collects headset, media-button, Bluetooth, SCO, Wi-Fi and volume actions
		// for globalReceiver.
		headsetfilter.addAction(Intent.ACTION_HEADSET_PLUG);
		
		// Register Media Button Event
		headsetfilter.addAction("android.intent.action.MEDIA_BUTTON");
		headsetfilter.addAction(Intent.ACTION_VOICE_COMMAND);
		headsetfilter.addAction(Intent.ACTION_CALL_BUTTON);
		headsetfilter.addAction("com.torvedor.talkbox.broadcast.ACTION_MEDIA_BUTTON");
			
		// BT Headset
		headsetfilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);	
		headsetfilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		headsetfilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
				
		// BT Audio State Changed
		headsetfilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		headsetfilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
	
		// Wifi State
		headsetfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		// Volume Change
		headsetfilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		// The highest priority places this receiver first for ordered broadcasts such as media
		// buttons.
		headsetfilter.setPriority(Integer.MAX_VALUE);

		// RECEIVER_NOT_EXPORTED exists from API 33, so earlier versions use the two-argument
		// registerReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(globalReceiver, headsetfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(globalReceiver, headsetfilter);
		}
		registerReceiver(sessionTimeoutReceiver, new IntentFilter(SESSION_TIMEOUT_ACTION));
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only call-state and data-connection events are requested; they arrive at phoneListener.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
		// Created just before initAudioRouting, so addListener and setAudioRoute work only after
		// this point of onCreate.
		listeners = new CopyOnWriteArrayList<OutputTypeListener>();
		initAudioRouting();
		
	}
	
	/**
	 * Registers the manifest receiver component with AudioManager and keeps the ComponentName for
	 * unregisterMediaButton.
	 */
	public void registerMediaButton() {
		if (audioManager != null) {
			mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}
	
	public void unregisterMediaButton() {
		if (audioManager != null) {
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}
	
	/**
	 * Does nothing without a session. Each non-null assignment of currentSession in this class is
	 * followed by this call, which attaches all eight listener objects.
	 */
	private void registerSessionListeners() {
		if (currentSession != null) {
			currentSession.addSessionListener(sessionListener);
			currentSession.getConversationManager().addSessionListener(voiceListener);
			currentSession.getConversationManager().addLogListener(discreteListener);
			currentSession.getTcpConnection().addListener(connectionListener);
			currentSession.getAudioLengthLimiter().addListener(recordListener);
			currentSession.getConversationManager().addEventListener(recentsListener);
			currentSession.getOnlineStatusManager().addConnectionListener(contactChangeListener);
			currentSession.getOnlineStatusManager().addGroupChangeListener(sessionChangeListener);
		}
	}

	/**
	 * Used by unlinkSession before currentSession is cleared, so the old session stops calling
	 * back into this class.
	 */
	private void unregisterSessionListeners() {
		if (currentSession != null) {
			currentSession.removeSessionListener(sessionListener);
			currentSession.getConversationManager().removeSessionListener(voiceListener);
			currentSession.getConversationManager().removeLogListener(discreteListener);
			currentSession.getTcpConnection().removeListener(connectionListener);
			currentSession.getAudioLengthLimiter().removeListener(recordListener);
			currentSession.getConversationManager().removeEventListener(recentsListener);
			currentSession.getOnlineStatusManager().removeConnectionListener(contactChangeListener);
			currentSession.getOnlineStatusManager().removeGroupChangeListener(sessionChangeListener);
		}	
	}
	
	/**
	 * Recreates the holder if it is null, so callers get a holder even before onCreate has set
	 * one.
	 */
	public ServiceHolder getServiceHolder() {
		if (serviceHolder == null) serviceHolder = new ServiceHolder(this);
		return serviceHolder;
	}

	public ClipboardManager getClipboard() {
		return clipboard;
	}
	/**
	 * Flag current activity in foreground
	 * @param foreground
	 */
	public void setForeground(boolean foreground) {
		// Acts only on a real change. Entering the foreground enables and starts Logger and calls
		// onForeground on the service; leaving disables Logger and calls onBackground. Without a
		// bound service, only the Logger part runs.
		if (this.foreground != foreground) {
			this.foreground = foreground;
			Logger.enabled = foreground;
			if (foreground) {
				Logger.start();
				if (connectService != null) connectService.onForeground();
			} else {
				if (connectService != null) connectService.onBackground();
			}
		}
	}
	
	/**
	 * Determines if this application back to foreground
	 * @return app in foreground
	 */
	public boolean isForeground() {
		return foreground;
	}
	
	/**
	 * Determines if Google Map Library exists in the current instance
	 * @return has map library
	 */
	public boolean hasMapLibrary() {
		return hasMapLibrary;
	}
	
	/**
	 * Set current activity
	 * @param current
	 */
	private synchronized void setCurrentActivity(TalkBoxActivity current) {
		currentActivity = current;
	}
	
	public ComponentName getMediaButtonReceiver() {
		return mediaButtonReceiver;
	}
	
	/**
	 * Gets current activity
	 */
	public synchronized TalkBoxActivity getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * Get service connector
	 * @return TBConnectService
	 */
	public synchronized TBConnectService getConnectService() {
		return connectService;
	}
	
	@Override
	public void onTerminate() {
		// The platform calls onTerminate only in emulated processes, so this cleanup is not a
		// reliable shutdown path on devices. Each unregister step is wrapped separately so one
		// failure does not skip the rest.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		
		try {
			unregisterMediaButton();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			unregisterReceiver(globalReceiver);
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
		
		SoundPlayer.release();
	}
	
	public void addHandler(Handler handler) {
		// Null and duplicate handlers are ignored.
		if (handler != null && !handlers.contains(handler)) handlers.add(handler);
	}
	
	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}
	
	/**
	 * Posts the runnable once the service is connected and the stores are initialised
	 */
	public synchronized void postWhenReady(Handler handler, Runnable runnable) {
		// Wraps the runnable in a Message for the given handler. If the service is bound and the
		// stores are ready, it is sent at once. Otherwise binding and initialization are started;
		// both are no-ops when already running. The message is then queued for onServiceConnected
		// or the init thread to flush.
		Message message = Message.obtain(handler, runnable);
		if (isServiceConnected() && isReady()) {
			message.sendToTarget();
		} else {
			bindConnectService();
			initializeServices();
			synchronized (pendingMessages) {
				pendingMessages.add(message);
			}
		}
	}
	
	/**
	 * Becomes true only after the worker thread in initializeServices has opened both stores.
	 */
	public synchronized boolean isReady() {
		return ready;
	}
	
	public synchronized void initializeServices() {
		// Starts at most one worker thread: it is skipped when ready or already initializing. The
		// stores are opened outside the lock; ready is then set and, if no bind is pending, the
		// queued messages are flushed under the same lock order as onServiceConnected.
		if (!ready && !initializing) {
			initializing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					serviceHolder.getDataStore().open();
					serviceHolder.getAudioStore().initialize();
					synchronized (TalkBoxApplication.this) {
						ready = true;
						initializing = false;

						if (!connectPending) {
							synchronized (pendingMessages) {
								for (Message message : pendingMessages) message.sendToTarget();
								pendingMessages.clear();
							}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Bind connect service
	 */
	public synchronized void bindConnectService() {
		// No-op while bound or while a bind is pending. startService is called as well as
		// bindService, so the service stays started when the binding ends; for that reason
		// unbindConnectService also calls stopService.
		if (!isServiceConnected() && !connectPending) {
			connectPending = true;
			Logger.info("Connect TBConnectService.");
			connectIntent = new Intent(this, TBConnectService.class);
			startService(connectIntent);
			bindService(connectIntent, connection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Unbind connect service
	 */
	public synchronized void unbindConnectService() {
		// Acts only when bound; a pending bind is left alone. connectService is cleared here
		// because an explicit unbind does not call onServiceDisconnected.
		if (isServiceConnected()) {
			Logger.info("Disconnect TBConnectService.");
			unbindService(connection);
			stopService(connectIntent);
			connectService = null;
		}
	}
	
	/**
	 * Unlink this session
	 */
	public void unlinkSession() {
		// With a session present, it detaches the listeners, asks the service to close the session
		// by network id and marks the account unlinked, all under the instance lock.
		// connectService must then be bound. The preview cache release, data-usage save and
		// cancelling of all notifications run even when no session exists.
		if (currentSession != null) {
			synchronized (this) {
				unregisterSessionListeners();
				connectService.closeSession(currentSession.getNetworkId());
				AppPreferences.setLoginStatus(AppPreferences.AccountLinkState.UNLINKED);
				currentSession = null;
			}
		}
		if (previewImageCache != null) {
			previewImageCache.release();
			previewImageCache = null;
		}
		//clean up
		DataUsageManager.getInstance().save();
		Notifier.cancelAll(this);
	}
	
	/**
	 * When Time out, Disable the current session 
	 */
	public void onSessionTimeout(){
		// Disables the session, closes its socket and refreshes its status, but keeps the object.
		// Without a session it does nothing.
		if (currentSession != null){
			currentSession.setEnabled(false);
			currentSession.closeSocket();
			currentSession.refreshStatus();
			DataUsageManager.getInstance().save();
		}
	}
	
	/**
	 * Refresh the session data
	 */
	public void refreshSessionData() {
		// Reconnects only with a session and a connected network; otherwise the call is ignored.
		if (currentSession != null && AppUtils.isNetworkConnected()) {
			currentSession.reconnect();
		}
	}
	
	/**
	 * Determines if this services has connected
	 * @return service connected
	 */
	public synchronized boolean isServiceConnected() {
		return connectService != null;
	}
	
	/**
	 * Get avatar image cache
	 * @return ImageStore
	 */
	public ImageStore getAvatarCache() {
		return avatarCache;
	}
	
	/**
	 * Get group image cache
	 */
	public ImageStore getGroupImageCache() {
		return groupImageCache;
	}
	
	/**
	 * Get preview image cache
	 */
	public BubbleImageCache getPreviewImageCache() {
		// Built only on the first call that finds a session, under AccountData followed by the
		// network id. For example, network id 42 gives files/AccountData42/Images with
		// imagestore.cache inside it. It returns null while no session exists.
		if (previewImageCache == null && currentSession != null) {
			File previewStorage = new File(getFilesDir().getAbsolutePath() + "/AccountData" + currentSession.getNetworkId() + "/Images");
			previewStorage.mkdirs();
			File avatarCacheFile = new File(getFilesDir().getAbsolutePath() + "/AccountData" + currentSession.getNetworkId() + "/Images" + File.separator + "imagestore.cache");
			previewImageCache = new BubbleImageCache(this, previewStorage, "preview_images_", avatarCacheFile, 5);
			previewImageCache.loadIndex();
		}
		return previewImageCache;
	}
	
	/**
	 * Get session id of current talkbox session
	 * @return session id
	 */
	public String getSessionKey() {
		return currentSession != null ? currentSession.getSessionId() : null;
	}
	
	/**
	 * Get current TalkBox session
	 * @return TalkBoxSession
	 */
	public TalkBoxSession getCurrentSession() {
		return currentSession;
	}
	
	/**
	 * A resumed activity makes the application inactive in the isActive sense. The session is told
	 * it is busy and not ready, which onActivityPaused reverses.
	 */
	public void onActivityResumed(TalkBoxActivity activity) {
		setActive(false);

		setCurrentActivity(activity);

		Logger.info("current activity : " + activity.getClass().getName());

		if (currentSession != null) {
			currentSession.setReady(false);
			currentSession.setBusy(true);
		}
	}
	
	/**
	 * Ignored unless the paused activity is still the current one, so a stale pause cannot clear a
	 * newer activity. On a match, the image indexes and data usage are saved and the session is
	 * set back to ready and not busy.
	 */
	public void onActivityPaused(TalkBoxActivity activity) {
		if (activity == getCurrentActivity()) {
			setActive(true);

			setCurrentActivity(null);

			Logger.info("Talkbox application enter background");

			avatarCache.saveIndex();
			groupImageCache.saveIndex();
			DataUsageManager.getInstance().save();

			if (currentSession != null) {
				currentSession.setReady(true);
				currentSession.refreshStatus();
				currentSession.setBusy(false);
			}
		}
	}
	
	/**
	 * @return the active
	 */
	public synchronized boolean isActive() {
		return active;
	}
	
	/**
	 * @param active the active to set
	 */
	public synchronized void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isSessionFlagSet() {
		return sessionFlag.get();
	}
	
	public void setSessionFlag(boolean state) {
		sessionFlag.set(state);
	}
	
	/**
	 * Schedule the session timeout, that is 10min
	 */
	public void scheduleSessionTimeout() {
		// Replaces any earlier timeout: it cancels first, then sets one RTC_WAKEUP alarm 600000 ms
		// (10 minutes) from the current wall-clock time.
		cancelSessionTimeout();
		
		Intent intent = new Intent(SESSION_TIMEOUT_ACTION);
		timeoutIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, timeoutIntent);
	}
	
	/**
	 * Cancel scheduled timer timeout
	 */
	public void cancelSessionTimeout() {
		// A second call, or a call with nothing scheduled, does nothing.
		if (timeoutIntent != null) {
			alarmManager.cancel(timeoutIntent);
			timeoutIntent = null;
		}
	}
	
	/**
	 * Make Connection Request to TBConnectService
	 * @param request
	 * @param callback
	 */
	public void requestSession(Request request, ConnectionCallback callback) {
		// Runs only when the service is bound and no session exists; otherwise the call returns
		// without contacting the service. An internal callback is added before the caller's
		// callback. It sets sessionFlag on request and, on response, clears the flag and removes
		// itself; on success it adopts the new session only if none was set meanwhile.
		if (isServiceConnected() && currentSession == null) {
			connectService.addListener(new ConnectionCallback() {
				@Override
				public void onRequest(Request request) {
					setSessionFlag(true);
				}
				@Override
				public void onFailure(Request request) {
				}
				@Override
				public void onResponse(Request request, LoginConfig login, TalkBoxSession session) {
					setSessionFlag(false);
					connectService.removeListener(this);
					if (login != null && login.isSuccess()) {
						synchronized (TalkBoxApplication.this) {
							if (currentSession == null) {
								currentSession = session;
								registerSessionListeners();
								currentSession.setRequest(request);
							}
						}
					}
				}
			});
			connectService.addListener(callback);
			connectService.connect(request);
		}
	}
	
	/**
	 * Synchronous Connection
	 * @param request
	 * @return LoginConfig
	 */
	public LoginConfig connectSession(Request request) {
		// Blocking variant. It returns null when not bound or when a session already exists, and
		// also when login succeeds but the service holds no session for the returned id. Otherwise
		// it returns the login result, successful or not; only success installs the session, under
		// the lock and only if none exists.
		LoginConfig login = null;
		if (isServiceConnected() && currentSession == null) {
			login = connectService.connectSync(request);
			if (login != null && login.isSuccess()) {
				TalkBoxSession newSession = connectService.getSession(login.getTbId());
				if (newSession == null) return null;
				synchronized (TalkBoxApplication.this) {
					if (currentSession == null) {
						currentSession = newSession;
						registerSessionListeners();
						currentSession.setRequest(request);
					}
				}
			}
		}
		return login;
	}
	
	/**
	 * Records which notification id and ongoing flag are current, for the matching test in
	 * clearNotification.
	 */
	public synchronized void setNotification(int nid, boolean ongoing) {
		notifyId = nid;
		notifyOngoingFlag = ongoing;
	}
	
	public synchronized int getNotifyId() {
		return notifyId;
	}
	
	public synchronized boolean isNotifyOngoing() {
		return notifyOngoingFlag;
	}
	
	public void clearNotification(int nid, boolean ongoing) {
		// Acts only when both values match the recorded pair. It then cancels the notification
		// tagged INCOMING_MESSAGE with id 0 and resets the pair to -1 and false.
		if (nid == getNotifyId() && ongoing == isNotifyOngoing()) {
			NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel("INCOMING_MESSAGE", 0);
			setNotification(-1, false);
		}
	}
	
	/**
	 * Load a stored Session
	 * @param slot
	 */
	public TalkBoxSession loadSession(int slot) {
		// When bound, currentSession is replaced by the service's session for the slot, and is set
		// to null if the service returns null. When unbound, the existing value is returned
		// unchanged.
		if (isServiceConnected()) {
			currentSession = connectService.getOrCreateSession(slot);
			if (currentSession != null) {
				registerSessionListeners();
			}
		}
		return currentSession;
	}
	
	public Notifier getNotifier() {
		return notifier;
	}
	
	/**
	 * Has an empty body.
	 */
	private void onUnknownEvent(ChatSession conv, String target, int code, int retries) {

	}
	
	/**
	 * Refresh the voice list
	 */
	private void refreshVoiceList() {
		// Updates the session tracker with the contact ids, then goes through the received
		// buffers. Active or hidden entries that fail isVisibleEntry are removed from the
		// conversation manager; the rest are counted for the unread badge. For example, with one
		// visible active entry, one hidden entry of a removed contact and one plain entry, the
		// hidden one is removed and updateUnread gets 1, true, false.
		if (currentSession == null) {
			return;
		} else {
			currentSession.getConversationManager().getSessionTracker().setItems(currentSession.getDataStore().getContactIds(), currentSession.getDataStore().getContactIds().size());
			List<ConversationSummary> msgs = currentSession.getConversationManager().getReceivedBuffers();
			List<ConversationSummary> filtered = new ArrayList<ConversationSummary>();
			boolean hasActive = false;
			boolean hasHidden = false;
			for (ConversationSummary msg : msgs) {
				if (msg.isActive() || msg.isHidden()) {
					if (!isVisibleEntry(msg)) {
						currentSession.getConversationManager().removeConversation(msg);
						continue;
					} else {
						filtered.add(msg);
					}
					if (msg.isActive() && !hasActive) hasActive = true;
					if (msg.isHidden() && !hasHidden) hasHidden = true;
				}
			}
			getNotifier().updateUnread(filtered.size(), hasActive, hasHidden, false);
		}
	}
	
	/**
	 * Group entries are visible unless the group is known and the own network id is missing from
	 * its members or maps to 0 or less; an unknown group stays visible. Contact entries are hidden
	 * only when the contact is known and its item id is not in the contact id list.
	 */
	private boolean isVisibleEntry(ConversationSummary msg) {
		List<Integer> ids = currentSession.getDataStore().getContactIds();
		if (msg.isGroup()) {
			Group group = currentSession.getNetworkMonitor().getGroup(msg.getConversationId());
			if (group != null) {
				if (!group.getMembers().containsKey(currentSession.getNetworkId())) {
					return false;
				} else {
					if (group.getMembers().get(currentSession.getNetworkId()).intValue() <= 0) {
						return false;
					}
				}
			}
		} else {
			Contact contact = currentSession.getOnlineStatusManager().getContact(msg.getConversationId());
			if (contact != null && !ids.contains(contact.getItemId())) {
				return false;
			}
		}
		return true;
	}
	
	public void setPendingSessionSetup(boolean pending) {
		pendingSessionSetup = pending;
	}
	
	/**
	 * Get Pending Recents
	 * @return linked list
	 */
	public LinkedList<String> getPendingRecents() {
		if (pendingRecents == null) pendingRecents = new LinkedList<String>();
		return pendingRecents;
	}
	
	/**
	 * Any target that is not a Contact is cast to Group, so other NamedItem types would fail here.
	 */
	String getDisplayName(ChatSession c) {
		NamedItem item = c.getTarget();
		return item instanceof Contact ? ((Contact) item).getContactName() : ((Group) item).getGroupName();
	}
	
	/**
	 * Shows the speaking notification
	 */
	public void showSpeakingNotification() {
		// Gives the speaking text followed by @ and the target name, or by ... when the name is
		// null. Without a current chat session, only the base text is shown.
		String text = getString(R.string.Speaking);
		if (currentSession.getConversationManager().getCurrentSession() != null) {
			String targetName = getDisplayName(currentSession.getConversationManager().getCurrentSession());
			if (targetName != null) {
				text += "@" + targetName;
			} else {
				text += "...";
			}
		}
		getNotifier().showSpeaking(text, -1, -1, true, false, null);
	}
	
	/**
	 * Hide the speaking notification
	 */
	public void hideSpeakingNotification() {
		getNotifier().cancel();
	}
	
	/**
	 * Update the status of the notification bar
	 */
	public void updateNotificationForStatus() {
		updateNotificationStatus(currentSession.getTcpConnection().getStatus());
	}
	
	/**
	 * Update the status of the notification bar depends on of the service status (eg online / offline / connecting)
	 * @param status
	 */
	public void updateNotificationStatus(int status) {
		// Maps connection states to the notification: 3 is online, with the chat target's name in
		// parentheses when one exists; 2 is connecting; 0 is offline; -1 is session expired. Other
		// values leave the notification as it is. A session must exist.
		String targetName = null;
		if (currentSession.getConversationManager().getCurrentSession() != null) {
			targetName = getDisplayName(currentSession.getConversationManager().getCurrentSession());
		}
		if (status == 3) {
			if (targetName != null) {
				getNotifier().showStatus(getString(R.string.Notification_Online) + " (" + targetName + ")", R.drawable.status_bar_online_icon_pccw, R.drawable.notification_online_pccw);
			} else {
				getNotifier().showStatus(getString(R.string.Notification_Online), R.drawable.status_bar_online_icon_pccw, R.drawable.notification_online_pccw);

			}
		} else if (status == 2) {
			getNotifier().showStatus(getString(R.string.Connecting), R.drawable.status_bar_online_icon_pccw, R.drawable.notification_connecting_pccw);
		} else if (status == 0) {
			getNotifier().showStatus(getString(R.string.Offline), R.drawable.status_bar_offline_icon_pccw, R.drawable.notification_offline_pccw);

		} else if (status == -1) {
			getNotifier().showStatus(getString(R.string.Session_Expired), R.drawable.status_bar_offline_icon_pccw, R.drawable.notification_offline_pccw);

		}
	}
	
	/**
	 * Start buffered audio playback
	 * STEP 1
	 */
	public boolean tryStartPrePlay() {
		// Don't play if activity is MessageHistoryActivity and has playing voice
		if(currentActivity != null && (currentActivity instanceof MessageHistoryActivity)){
			// While a history screen is playing its own voice, no buffered voice is started and
			// false is returned.
			MessageHistoryActivity activity = (MessageHistoryActivity) currentActivity;
			if(activity.isPlaybackActive() == true){
				return false;
			}
		}
		// Step 1 of incoming playback. It starts only from Normal with the phone idle, and only if
		// pickNextBufferedSession returns a session. The state moves to PrePlay at once, so a
		// second call before the posted step runs finds a state other than Normal and returns
		// false. True means a start was scheduled, not that audio is playing.
		if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Normal && phoneState == TelephonyManager.CALL_STATE_IDLE) {
			
			final ConversationManager.PlaybackSession session = currentSession.getConversationManager().pickNextBufferedSession();
			if (session != null) {
				currentSession.getConversationManager().setState(StreamingSessionManager.PlaybackState.PrePlay);
				if(currentActivity != null && (currentActivity instanceof TalkBoxActivity)){
					((TalkBoxActivity)currentActivity).onPlayerStateChanged();
				}
				
				handler.post(new Runnable(){
					@Override
					public void run() {
						startBufferedPlayback(session);
					}
				});
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * STEP 2
	 * @param session
	 */
	public void startBufferedPlayback(final ConversationManager.PlaybackSession session) {
		// Step 2. The PrePlay check is repeated because the state may change between posting and
		// running, for example when sending starts.
		if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.PrePlay) {
			Logger.debug("TalkBox", "Buffered: " + session.getBufferId() + "/" + session.getEntry().getLength());
			prepareAudioForVoice();
			// Creates the task with the iLBC codec for this buffered session. The task is not
			// started until the posted runnable below confirms the state is still PrePlay.
			playbackTask = new AudioPlaybackTask(getApplicationContext(), AudioConfig.ilbcCodec, session);
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Posted with no delay so the state change and start happen after the current
					// message finishes. Playing is set before start; when an accessory is
					// connected the task plays on the voice-call stream, otherwise on the music
					// stream.
					if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.PrePlay) {
						currentSession.getConversationManager().setState(StreamingSessionManager.PlaybackState.Playing);
						
						if(currentActivity != null && (currentActivity instanceof TalkBoxActivity)){
							((TalkBoxActivity)currentActivity).onPlayerStateChanged();
						}
						if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER
								|| AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET
								|| AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
							if (headsetPlugged || bluetoothConnected) {
								playbackTask.setStreamType(PlaybackTask.StreamType.VOICE_CALL);
							} else {
								playbackTask.setStreamType(PlaybackTask.StreamType.MUSIC);
							}
						}
						// A muted task plays silently, so the voice still ends and the next one follows.
						playbackTask.start();
					}
				}
			}, 0);			
		}
	}
	
	/**
	 * STEP 3
	 * 
	 * @param sess
	 * @param discardSession
	 * @param silentSession
	 */
	public void stopBufferedPlayback(final ConversationManager.PlaybackSession sess, boolean discardSession, boolean silentSession) {
		// Step 3. If a task is playing, it is stopped, dropped and the audio mode restored. Only a
		// Playing state moves back to Normal and lets the next buffered voice start. The buffer of
		// sess is then cleared in every case, so sess must not be null.
		Logger.debug("TalkBox", "stopBufferedAudioPlayback - getCurrentPlayingVoiceSession");
		if (getPlayingVoiceSession() != null) {
			Logger.debug("TalkBox", "***stopping audio playback at play state " + currentSession.getConversationManager().getState());
			playbackTask.stop();
        	playbackTask = null;
        	
        	restoreAudioMode();
        	
			if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Playing) {
				currentSession.getConversationManager().setState(StreamingSessionManager.PlaybackState.Normal);
				if(currentActivity != null && (currentActivity instanceof TalkBoxActivity)){
					((TalkBoxActivity)currentActivity).onPlayerStateChanged();
				}
				tryStartPrePlay();
			}
		}

		// With discardSession, the conversation of the current chat session is discarded as well.
		// With silentSession, progress is reported and the buffer is discarded, so the voice
		// counts as handled.
		currentSession.getConversationManager().clearBuffer(sess.getBufferId());
		if (discardSession) {
			currentSession.getConversationManager().discardConversation(currentSession.getConversationManager().getCurrentSession());
		}
		if (silentSession) {
			currentSession.getConversationManager().notifyProgress(sess.getBufferId());
			currentSession.getConversationManager().discardBufferAt(sess.getBufferId());
		}
	}
	
	/**
	 * The limiter start is posted, so it runs after the state below has become Sending, and only
	 * for a stream that is not finished. Any incoming playback is stopped silently first, so
	 * sending and playing never overlap.
	 */
	private void startSending(final int id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ConversationManager.VoiceEntry entry = (ConversationManager.VoiceEntry) currentSession.getConversationManager().getStreams().get(id);
				if (entry != null) {
					if (entry.getState() != ConversationManager.StreamingState.StreamingStateFinish) {
						currentSession.getAudioLengthLimiter().startLimit();
					}
				}
			}
		});
		
		if (getPlayingVoiceSession() != null) {
			stopBufferedPlayback(getPlayingVoiceSession(), false, true);
		}
		currentSession.getConversationManager().setState(StreamingSessionManager.PlaybackState.Sending);
		if(currentActivity != null && (currentActivity instanceof TalkBoxActivity)){
			((TalkBoxActivity)currentActivity).onPlayerStateChanged();
		}
	}
	
	/**
	 * Stop current voice streaming
	 * STEP 4
	 */
	public void stopVoiceStreaming(boolean playSOE) {
		// Step 4. The limiter and record counts are reset in every case. With a current chat
		// session, the stream is synced, the speaking notification is hidden, the status is
		// refreshed and the route reset. A Sending state then returns to Normal, optionally plays
		// the end sound and resumes any waiting buffered voices. The preparing flag is cleared at
		// the end whatever happened before.
		Logger.debug("TalkBox", "stopVoiceStreaming()");
		
		currentSession.getAudioLengthLimiter().stopLimit();
		
		recordListener.resetCounts();
		Logger.debug("AudioLength", "Stop AudioLengthCount");
		ChatSession speaking = currentSession.getConversationManager().getCurrentSession();
		if (speaking != null) {
			Logger.debug("AudioLength", "Stop AudioLengthCount Continue");
			speaking.syncNow();
			hideSpeakingNotification();
			updateNotificationStatus(currentSession.getTcpConnection().getStatus());
			
			resetAudioRoute();
			
			if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Sending) {
				currentSession.getConversationManager().setState(StreamingSessionManager.PlaybackState.Normal);
				if (!AppPreferences.isStreamingMuted() && playSOE) SoundPlayer
						.playForRoute(4, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);
				if(currentActivity != null && (currentActivity instanceof TalkBoxActivity)){
					((TalkBoxActivity)currentActivity).onPlayerStateChanged();
				}
				tryStartPrePlay();
			}
		}
		
		Logger.debug("TalkBox", "set prepare streaming voice = false by stopVoiceStreaming");
		currentSession.getConversationManager().setPreparing(false);
	}
	
	/**
	 * Called when a voice stream request does not lead to sending. If nothing is playing, the
	 * state returns to Normal and buffered playback is retried. If a voice is playing, the state
	 * is left as it is and only the walkie talk button is reset.
	 */
	private void failVoiceStreaming() {
		if (currentSession.getConversationManager().getState() != StreamingSessionManager.PlaybackState.Playing) {
			currentSession.getConversationManager().setState(StreamingSessionManager.PlaybackState.Normal);
			if(currentActivity != null && (currentActivity instanceof TalkBoxActivity)){
				((TalkBoxActivity)currentActivity).onPlayerStateChanged();
			}
			Logger.debug("TalkBox", "fail voice streaming");
			if (getPlayingVoiceSession() == null) {
				tryStartPrePlay();
			}
		} else {
			if (currentActivity != null && currentActivity instanceof WalkieActivity) {
				((WalkieActivity) currentActivity).resetTalkButton();
			}
		}
	}
	
	/**
	 * On TalkBoxApplication Resume
	 */
	public void onSessionResume(){
		// Checked only when mobile data is allowed and a current activity other than
		// SessionInactiveActivity is shown. With roaming enabled, pending recents are requested
		// and the roaming alert is shown.
		if (AppUtils.isMobileDataAllowed() && getCurrentActivity() != null &&
				getCurrentActivity().getClass() != SessionInactiveActivity.class){
			// Roaming Alert for Roaming Settings	
			if (AppPreferences.isRoamingEnabled()){
				if (getCurrentSession() != null){
					getCurrentSession().requestPendingRecents();	
				}
				getCurrentActivity().showRoamingAlert(true);
			}
		}
	}
	
    /**
     * Localization support
     * @param name
     * @param params
     * @return name
     */
	private String getLocalizedString(String name, Object... params) {
		// Looks up a string resource by its name in the app package. A missing name gives id 0,
		// and getString then throws NotFoundException, which is caught so the method returns null.
		String displayMessage = null;
		try {
    		String actualClass = getPackageName();
	        int stringId = getResources().getIdentifier(name, "string", actualClass);
	        displayMessage = getString(stringId, params);
    	} catch (Resources.NotFoundException e) {
    	}
		return displayMessage;
	}
	
	/**
	 * To get error code
	 * @param errorCode
	 * @param args
	 * @return error code
	 */
	public String getErrorMessage(Integer errorCode, Object... args) {
		// Builds the resource name from the code; for example, 42 becomes E42. A null code returns
		// null without a lookup.
		return errorCode == null ? null : getLocalizedString("E" + errorCode,	args);
	}
	
	/**
	 * Receives counts from the session's AudioLengthLimiter while sending. It plays reminder and
	 * countdown sounds and ends the stream when the limit is reached. resetCounts is called from
	 * stopVoiceStreaming so each stream starts from 0.
	 */
	class RecordListener implements AudioLengthLimiter.LimitListener {
		
		private int recordCount = 0;
		private int countDown = 0;
		
		private RecordListener() {}
		
		public void resetCounts() {
			recordCount = 0;
			countDown = 0;
		}

		/**
		 * Reminder sounds play only on headset or Bluetooth routes, at counts that are multiples
		 * of 15.
		 */
		@Override
		public void onElapsed(int count) {
			recordCount = count;
			Logger.debug("AudioLength", "Record Count: " + recordCount);
			
			// Plays a reminder beep every 15 counts
			if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_HEADESET || AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
				if (currentSession.getAudioLengthLimiter().getLimitType() == AppConfig.VoiceLimit.HARD_LIMIT) {
					// Under a hard limit, reminders also need countDown above 5; the last counts
					// get the countdown sound from onRemaining instead. After resetCounts,
					// countDown is 0, so no reminder plays until onRemaining has reported a value
					// above 5. For example, count 30 with countDown 12 beeps, and count 30 with
					// countDown 4 does not.
					if (recordCount % 15 == 0 && countDown > 5) {
						SoundPlayer.playForRoute(8, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);
					}
				} else {
					if (recordCount % 15 == 0) {
						SoundPlayer.playForRoute(8, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);
					}
				}
			}
		}

		@Override
		public void onRemaining(int count) {
			countDown = count;
			Logger.debug("AudioLength", "Record CountDown: " + countDown);
			
			// A countdown that arrives when not Sending stops the limiter, because the stream it
			// belonged to has already ended.
			if (currentSession.getConversationManager().getState() != StreamingSessionManager.PlaybackState.Sending) {
				currentSession.getAudioLengthLimiter().stopLimit();
			} else {
				// At 5 or fewer, the walkie screen shows the remaining count. A sound plays unless
				// streaming is muted or the route is the speaker.
				if (countDown <= 5) {
					if (currentActivity != null && currentActivity instanceof WalkieActivity) {
						((WalkieActivity) currentActivity).updateCurrentFragment(countDown);
					}
					
					if (!AppPreferences.isStreamingMuted() &&
							AppPreferences.getStreamingAudioType() != AudioConfig.OutputType.TYPE_SPEAKER) {
						SoundPlayer.playForRoute(8, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);
					}
				}
			}
		}

		@Override
		public void onLimitReached() {
			Logger.debug("AudioLength", "Record Finish");

			if (currentActivity != null && currentActivity instanceof WalkieActivity) {
				((WalkieActivity) currentActivity).updateCurrentFragment(0);
			}

			stopVoiceStreaming(true);
		}
	}

	/**
	 * Group changes rebuild the voice list and the unread badge.
	 */
	class VoiceListUpdater implements GroupChangeListener {
		
		private VoiceListUpdater() {}

		@Override
		public void onGroupsChanged() {
			refreshVoiceList();
		}
	}

	class ConnectionStateListener implements ConnectionEventListener {
		
		private ConnectionStateListener() {}

		/**
		 * States 3, 0 and 2 update the notification. State 3 first runs a pending restoreSession
		 * once. An error with code 4 while the application is active then overrides the
		 * notification with the session-expired text.
		 */
		@Override
		public void onStateChanged(int state, ErrorInfo error) {
			Logger.debug("ConnectionState", "State: " + state);
			if (state == 3) {
				if (pendingSessionSetup) {
					getCurrentSession().restoreSession();
					pendingSessionSetup = false;
				}
				updateNotificationStatus(state);
			} else if (state == 0) {
				updateNotificationStatus(state);
			} else if (state == 2) {
				updateNotificationStatus(state);
			}
			if (error != null && error.getCode() == 4 && isActive()) {
				updateNotificationStatus(-1);
			}
		}
	}

	/**
	 * Changes in online status rebuild the voice list, just like group changes.
	 */
	class ContactListUpdater implements ConnectionListener {
		
		private ContactListUpdater() {}

		@Override
		public void onChanged() {
			refreshVoiceList();
		}
	}

	class SessionStateListener implements SessionListener {
		
		private SessionStateListener() {}

		@Override
		public void onConnecting() {
			setSessionFlag(true);
		}

		@Override
		public void onDisconnecting() {

		}

		/**
		 * Clears the login flag. On failure while active (no activity resumed), error code 1, or
		 * else message code 104, unlinks the account and shows an alert with the localized
		 * E-prefixed message that opens WalkieActivity. Both codes must be non-null for the
		 * unboxing to succeed.
		 */
		@Override
		public void onResult(LoginConfig result) {
			setSessionFlag(false);

			if (result != null && !result.isSuccess()) {
				if (isActive()) {
					if (result.getErrorCode().intValue() == 1 || result.getMsgCode().intValue() == 104) {
						unlinkSession();

						ComponentName target = new ComponentName(getPackageName(), WalkieActivity.class.getName());
						Intent intent = new Intent().setComponent(target);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						String message = getErrorMessage(result.getErrorCode());
						notifier.showAlert(message, null, null, intent);
					}
				}
			}
		}

	}

	class VoiceUpdateListener implements ChatEventListener {
		
		private VoiceUpdateListener() {}

		/**
		 * Runs when an incoming voice starts. It returns early for a null buffer, a missing
		 * session or chat session, a Disable receiving mode, or, in single-channel mode, a voice
		 * for a different target. The identity is the group id for group voices and the sender id
		 * otherwise. It then shows who is speaking, may end the own stream, plays the incoming
		 * sound and starts playback if possible.
		 */
		@Override
		public void onVoicePlayed(ReceivedMessage buffer) {
			if (buffer == null){
				Logger.debug("TalkBox", "friend messages = null, on prepare receive streaming voice");
				return;
			}
			
			if (currentSession == null || currentSession.getConversationManager().getCurrentSession() == null) return;

			Logger.debug("StreamState", "on prepare receive streaming Voice");

			int targetId = buffer.getReceiverId();
			int senderId = buffer.getSenderId();			
			boolean group = buffer.isGroup();
			final int identity = group ? targetId : senderId;

			if (currentSession.getConversationManager().getMode() == StreamingSessionManager.ReceivingMode.Disable) return;
			if (currentSession.getConversationManager().getMode() == StreamingSessionManager.ReceivingMode.ReceivingSingleChannel
					&& currentSession.getConversationManager().getCurrentSession().getTarget().getItemId() != identity) {
				return;
			}

			// While no activity is resumed, a status-bar notification names the sender and, for
			// groups, the group. Otherwise the current TalkBoxActivity shows the receiving view.
			// Both paths expect the data store to know the sender and the group.
			if (isActive()) {
				Contact sender = currentSession.getDataStore().getContact(senderId);
				String speakText = null;
				if (group) {
					Group target = currentSession.getDataStore().getGroup(targetId);
					speakText = sender.getContactName() + " " + getString(R.string.IsSpeaking) + " @ " + target.getGroupName();
				} else {
					speakText = sender.getContactName() + " " + getString(R.string.IsSpeaking);
				}

				ComponentName target = new ComponentName(getPackageName(), WalkieActivity.class.getName());
				Intent intent = new Intent().setComponent(target);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("ISAUTODISAPPEAR", true);
				notifier.show(speakText, R.drawable.section_icon, -1, true, true, intent);
			} else {
				NamedItem info = group ?
						currentSession.getDataStore().getGroup(targetId) :
							currentSession.getDataStore().getContact(senderId);
				if (currentActivity != null && currentActivity instanceof TalkBoxActivity) {
					((TalkBoxActivity) currentActivity).showReceiving(senderId, info);
				}
			}
			
			if (currentSession.getConversationManager().getStreams().get(currentSession.getConversationManager().getStreamingId()) != null) {
				Logger.debug("TalkBox", "onprepare receive voice: " + ((ConversationManager.VoiceEntry) currentSession.getConversationManager().getStreams().get(currentSession.getConversationManager().getStreamingId())).getVoice().getContext().getKey() + "/" + buffer.getContext().getKey());
			}

			// Continues when the state is Normal, or when a soft-limited own stream is being sent
			// and has the same context key as the incoming buffer. For example, Sending under a
			// hard limit skips the whole block, so neither the stop nor the incoming sound
			// happens.
			if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Normal ||
					((currentSession.getAudioLengthLimiter().getLimitType() == AppConfig.VoiceLimit.SOFT_LIMIT &&
					currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Sending) &&
					currentSession.getConversationManager().getStreams().get(currentSession.getConversationManager().getStreamingId()) != null &&
					((ConversationManager.VoiceEntry) currentSession.getConversationManager().getStreams().get(currentSession.getConversationManager().getStreamingId()))
						.getVoice().getContext().getKey().equals(buffer.getContext().getKey()))) {
				
				if ((currentSession.getAudioLengthLimiter().getLimitType() == AppConfig.VoiceLimit.SOFT_LIMIT &&
						currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Sending) &&
						currentSession.getConversationManager().getStreams().get(currentSession.getConversationManager().getStreamingId()) != null &&
						((ConversationManager.VoiceEntry) currentSession.getConversationManager().getStreams().get(currentSession.getConversationManager().getStreamingId()))
							.getVoice().getContext().getKey().equals(buffer.getContext().getKey()))	{
				
					Logger.debug("TalkBox", "onprepare force end voice stream");
					stopVoiceStreaming(true);
					// The one-second sleep blocks the thread that delivered this callback before
					// the incoming sound is prepared.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Multi-channel mode allows the sound for any identity; single-channel mode allows
				// it only for the current target. Muted streaming suppresses it in both.
				boolean showNotification = !AppPreferences.isStreamingMuted() &&
						((currentSession.getConversationManager().getMode() == StreamingSessionManager.ReceivingMode.ReceivingSingleChannel &&
						currentSession.getConversationManager().getCurrentSession().getTarget().getItemId() == identity) ||
						currentSession.getConversationManager().getMode() == StreamingSessionManager.ReceivingMode.ReceivingMultiChannel);

				if (showNotification && getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
					prepareAudioForVoice();
				
					SoundPlayer.playForRoute(2, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);	// for all
				}
			}
			// tryStartPrePlay only posts startBufferedPlayback, so this restoreAudioMode runs
			// first, and the posted step calls prepareAudioForVoice again when it runs.
			if (tryStartPrePlay()) {
				restoreAudioMode();			
			}	
		}

		@Override
		public void onVoiceAddedWithExtra(ReceivedMessage message, UdpPacket packet) {
			Logger.debug("TalkBox", "onReceiving Streaming Voice Packet!! phoneState = " + getPhoneState());			
			tryStartPrePlay();
		}

		@Override
		public void onPendingTouched(StarredMessage pending) {}

		@Override
		public void onVoicePaused(ReceivedMessage message) {
			Logger.debug("StreamState", "on finish receiving Streaming Voice Packet!!");
			updateNotificationStatus(currentSession.getTcpConnection().getStatus());
			
			// Update Message History Display
			if (currentActivity != null && currentActivity instanceof MessageHistoryActivity) {
				boolean group = message.isGroup();
				String id = group ? Group.keyFor(message.getReceiverId()) : Contact.defaultDisplayName(message.getReceiverId());
				NamedItem chat = ((MessageHistoryActivity) currentActivity).getContact();
				if (chat != null && id.equals(chat.getName())) ((MessageHistoryActivity) currentActivity).showFooter();
			}
		}

		@Override
		public void onVoiceResumed(ReceivedMessage message) {}

		@Override
		public void onIdentityChanged(Contact contact) {}

		@Override
		public void onVoiceAdded(ReceivedMessage message) {}

		@Override
		public void onVoiceRemoved(ReceivedMessage message) {
			Logger.debug("TalkBox", "Discrete Update!!");
			if (currentActivity != null && currentActivity instanceof MessageWallActivity) {
				String name = Group.keyFor(message.getReceiverId());
				Group chat = ((MessageWallActivity) currentActivity).getChat();
				if (chat != null && name.equals(chat.getName())) {					
					((MessageWallActivity) currentActivity).showFooter();
				}
			}
		}

		@Override
		public void onVoiceUpdated(ReceivedMessage message) {}

		@Override
		public void onVoiceStarted(ReceivedMessage message) {}

		@Override
		public void onVoiceStopped(ReceivedMessage message) {}

		@Override
		public void onIdentityRemoved(Contact contact) {}

		@Override
		public void onVoiceFlagsChanged(ReceivedMessage message, boolean seen, boolean failed) {}

		@Override
		public void onPendingAdded(StarredMessage pending) {}

		@Override
		public void onPendingAddedAt(StarredMessage pending, int index) {}

		@Override
		public void onPendingQueued(StarredMessage pending) {}

		@Override
		public void onPendingStarted(StarredMessage pending) {}

		@Override
		public void onPendingUploading(StarredMessage pending) {}

		@Override
		public void onPendingUploaded(StarredMessage pending) {}

		@Override
		public void onPendingDownloading(StarredMessage pending) {}

		@Override
		public void onPendingDownloaded(StarredMessage pending) {}

		@Override
		public void onPendingPlayed(StarredMessage pending) {}

		@Override
		public void onPendingStopped(StarredMessage pending) {}

		/**
		 * Sets the preparing flag that onSessionChanged requires before it starts sending; the
		 * media-key handler also reads it to ignore presses meanwhile.
		 */
		@Override
		public void onPendingExpired(StarredMessage pending) {
			Logger.debug("StreamState", "onVoicePrepareStreaming! : TalkBoxActivity");			
			currentSession.getConversationManager().setPreparing(true);
		}

		@Override
		public void onSessionChanged(final DataMessage params) {
			Logger.debug("StreamState", "onVoiceSessionGranted! : TalkBoxActivity");
			if (currentSession.getConversationManager().isPreparing()) {
				currentSession.getConversationManager().setPreparing(false);
				
				final int id = params.getSessionId();
				ConversationManager.VoiceEntry entry = (ConversationManager.VoiceEntry) currentSession.getConversationManager().getStreams().get(id);
				if (entry == null) return;
				if (entry.getState() != ConversationManager.StreamingState.StreamingStateFinish) {
					showSpeakingNotification();
					startSending(id);
					// Request Control to Set Audio Routing
					applyAudioRoute();
					
					// The sound waits 500 ms on Bluetooth; the recording waits for the sound delay
					// plus 500 ms on the speaker plus 200 ms. So Bluetooth gives 500 and 700 ms,
					// the speaker 0 and 700 ms, and the headset 0 and 200 ms.
					int startTonePreDelay = 0;
					if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
						startTonePreDelay += 500;
					}
					int startTonePostDelay = startTonePreDelay;
					if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_SPEAKER){
						startTonePostDelay += 500;
					}
					startTonePostDelay += 200;
					
					Logger.debug("TalkBox", "delay " + startTonePostDelay + "ms for audio type: " + AppPreferences.getStreamingAudioType());
					
					// Play Tone
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if (!AppPreferences.isStreamingMuted()) SoundPlayer.playForRoute(1, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);
						}						
					}, startTonePreDelay);
					
					// Start Recording
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {						
							// Recording starts only after this delay, so the start sound scheduled
							// above plays first.
							currentSession.getConversationManager().startRecording(params);
						}						
					}, startTonePostDelay);				
				}
			} else {
				Logger.debug("TalkBox", "currently not prepare voice stream so recording not start");					
			}
		}

		@Override
		public void onPendingFailed(StarredMessage pending) {
			
		}

		@Override
		public void onPendingMoved(StarredMessage pending) {
			Logger.debug("StreamState", "onVoiceFailStreaming! : TalkBoxActivity");
			hideSpeakingNotification();
			updateNotificationStatus(currentSession.getTcpConnection().getStatus());
			if (!AppPreferences.isStreamingMuted()) {
				SoundPlayer.playForRoute(7, 1f, AppPreferences.getStreamingAudioType(), headsetPlugged);
			}
			Logger.debug("TBNetwork", "set prepare voice streaming = false");
			currentSession.getConversationManager().setPreparing(false);
			if (currentActivity != null && currentActivity instanceof WalkieActivity) ((WalkieActivity) currentActivity).showOccupiedGlow();
			
			// Check after 500ms whether the voice stream request was granted
			handler.postDelayed(new Runnable(){
				// 500 ms later, a state that is neither Sending nor preparing is treated as
				// failed; a grant or new request arriving in that window keeps failVoiceStreaming
				// from running.
				@Override
				public void run() {
					if (currentSession.getConversationManager().getState() != StreamingSessionManager.PlaybackState.Sending &&
							!currentSession.getConversationManager().isPreparing()){
						failVoiceStreaming();	
					}
				}				
			}, 500);
			
		}

		@Override
		public void onPendingDeleted(StarredMessage pending) {}

		@Override
		public void onPendingSent(StarredMessage pending) {}

		@Override
		public void onPendingReady(StarredMessage pending) {}

		@Override
		public void onPendingCancelled(StarredMessage pending) {}

		@Override
		public void onPendingRetried(StarredMessage pending) {}

		@Override
		public void onVolumeChanged(float volume) {}

		@Override
		public void onPendingPaused(StarredMessage pending) {}

		@Override
		public void onPendingResumed(StarredMessage pending) {}

		@Override
		public void onPendingCompleted(StarredMessage pending) {
			Logger.debug("TalkBox", "onVoiceFinishStreaming! : TalkBoxActivity");
		}
		
	}

	class RecentsListener implements RecentsCallback {
		
		private RecentsListener() {}

		/**
		 * Only event type 0 with a non-empty identity list updates the unread badge. The count is
		 * the list size, and the active and hidden flags are taken from all received buffers
		 * without the visibility filter that refreshVoiceList applies.
		 */
		@Override
		public void onEvent(int type, Bundle data) {
			switch (type) {
				case 0: {
					ArrayList<String> identities = data.getStringArrayList("RECENTS_IDENTITY_LIST");
					if (identities != null && identities.size() > 0) {
						boolean hasActive = false;
						boolean hasHidden = false;
						for (ConversationSummary msg : currentSession.getConversationManager().getReceivedBuffers()) {
							if (msg.isActive() && !hasActive) hasActive = true;
							if (msg.isHidden() && !hasHidden) hasHidden = true;
						}
						getNotifier().updateUnread(identities.size(), hasActive, hasHidden, true);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Member events are only logged on add; changes and removals do nothing.
	 */
	class DiscreteUpdateListener implements MemberChangeListener {
		
		private DiscreteUpdateListener() {}

		@Override
		public void onMemberAdded(String key, int value) {
			Logger.debug("TalkBox", "DiscreteUpdate Received!");
		}

		@Override
		public void onMemberChanged(String key, int value) {}

		@Override
		public void onMemberRemoved(String key) {}
	}
	
	public class AudioPlaybackTask extends PlaybackTask {
		/**
		 * Binds the buffered session at construction, so getSession inside onPlaybackStopped
		 * returns the session this task played.
		 */
		public AudioPlaybackTask(Context context, AudioCodec codec, ConversationManager.PlaybackSession session) {
			super(context, codec);
			setSession(session);
		}
		/**
		 * Called when playback ends; stops the buffered session
		 */
		@Override
		public void onPlaybackStopped() {
			// When the task ends, the session is stopped after 0 ms, or after 400 ms on Bluetooth.
			// The check for Playing skips this if stopBufferedPlayback has already moved the state
			// back to Normal. Stopping silently lets stopBufferedPlayback start the next buffered
			// voice.
			Logger.debug("TalkBox", "onPlaybackStopped - Stop Audio Task!");
			
			// Delay before stopping the session when using Bluetooth
			int postPlayDelay = 0;
			if (AppPreferences.getStreamingAudioType() == AudioConfig.OutputType.TYPE_BLUETOOTH){
				postPlayDelay += 400;
			}
			
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {					
					if (currentSession.getConversationManager().getState() == StreamingSessionManager.PlaybackState.Playing) {
						stopBufferedPlayback(getSession(), false, true);
					}					
				}				
			}, postPlayDelay);
		}
	}

}
