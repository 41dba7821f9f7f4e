package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pccw.ptt.R;
import com.torvedor.talkbox.dialog.AdvanceSettingDialogFragment;

import unnamed.AppPreferences;
import unnamed.ChatSession;
import unnamed.ConnectionCallback;
import unnamed.DeviceInfo;
import unnamed.Group;
import unnamed.LoginConfig;
import unnamed.LoginRequest;
import unnamed.NamedItem;
import unnamed.Request;
import unnamed.StreamingSessionManager;
import unnamed.TalkBoxSession;

/**
 * Base of every screen: tells the application which activity is in front, logs in, and shows the
 * PTT status overlay while live voice is played or sent.
 */
public abstract class TalkBoxActivity extends FragmentActivity implements PTTStatusFragment.PTTStatusFragmentListener {

	private static final String PTT_STATUS_TAG = "ptt_status";

	/** The owning application */
	protected TalkBoxApplication app;

	/** Set once the base onCreate has run */
	protected boolean created;

	/** Cleared when the base could not set up, e.g. under another Application class */
	protected boolean initialized;

	private Handler baseHandler = new Handler();

	private PTTStatusFragment pttStatus;

	private boolean pttLive;

	private AlertDialog roamingDialog;

	public TalkBoxApplication getApp() {
		return app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is false when another Application class runs this activity. Each later use of app
		// checks initialized, or checks app for null.
		initialized = getApplication() instanceof TalkBoxApplication;
		if (initialized) {
			app = (TalkBoxApplication) getApplication();
		}
		// Subclasses check created and return from their onCreate when it is false.
		created = initialized;
		if (initialized && Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			createShortcut();
			// A shortcut request finishes at once, so subclasses must not build their screen.
			created = false;
		}
	}

	/**
	 * Answers a launcher's shortcut request with a shortcut to the current channel.
	 */
	private void createShortcut() {
		TalkBoxSession session = app.getCurrentSession();
		ChatSession chat = session == null ? null : session.getConversationManager().getCurrentSession();
		if (chat == null || chat.getTarget() == null) {
			// With no current channel, the launcher is told no shortcut was made.
			setResult(RESULT_CANCELED);
		} else {
			NamedItem target = chat.getTarget();
			boolean isGroup = target instanceof Group;
			Intent shortcut = new Intent(Intent.ACTION_VIEW);
			shortcut.setClass(this, WalkieActivity.class);
			shortcut.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			shortcut.putExtra(WalkieActivity.EXTRA_INTENT_TBID, target.getItemId());
			shortcut.putExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, isGroup);
			Intent result = new Intent();
			result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
			result.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getDisplayName(chat));
			result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
					isGroup ? R.drawable.shortcut_group_icon_selector : R.drawable.shortcut_single_icon_selector));
			setResult(RESULT_OK, result);
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!initialized) return;
		// The flag is read before the resume is reported, so onSessionResume runs only when coming
		// back from background, not when moving between screens.
		boolean wasForeground = app.isForeground();
		app.onActivityResumed(this);
		app.setForeground(true);
		if (!wasForeground) {
			app.onSessionResume();
		}
		// This picks up playback changes that happened while the screen was paused.
		onPlayerStateChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (initialized) app.onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No other screen of the app came to the front: the app went to background.
		if (initialized && app.getCurrentActivity() == null) {
			app.setForeground(false);
		}
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showKeyboard(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * @param showAlert tell the user when there is no connection
	 * @return whether a network connection is up
	 */
	public boolean checkNetwork(boolean showAlert) {
		boolean connected = DeviceInfo.isNetworkConnected();
		if (!connected && showAlert && !isFinishing()) {
			new AlertDialog.Builder(this).setTitle(R.string.Alert_No_Network_Title).setMessage(R.string.Alert_No_Network_Desc)
					.setPositiveButton(R.string.OK, null).show();
		}
		return connected;
	}

	/**
	 * Logs in on a worker thread once the connect service is bound; the result comes to
	 * onLinkFinished.
	 */
	protected void login(final Request request) {
		app.postWhenReady(baseHandler, new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// connectSession blocks, so it runs off the UI thread. The link is saved
						// before the UI hears of the result.
						final LoginConfig config = app.connectSession(request);
						if (config != null && config.isSuccess()) saveLink(request, config);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLinkFinished(config, app.getCurrentSession());
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Links the account with the request once the connect service is bound; the result comes to
	 * onLinkFinished.
	 */
	protected void startLink(final Request request) {
		app.postWhenReady(baseHandler, new Runnable() {
			@Override
			public void run() {
				app.requestSession(request, new ConnectionCallback() {
					@Override
					public void onRequest(Request r) {
					}

					@Override
					public void onFailure(Request r) {
					}

					@Override
					public void onResponse(Request r, final LoginConfig response, final TalkBoxSession session) {
						// The callback removes itself, so a later response cannot save or report
						// again.
						app.getConnectService().removeListener(this);
						if (response != null && response.isSuccess()) saveLink(r, response);
						// onLinkFinished always runs on the UI thread, whatever thread delivered
						// the response.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLinkFinished(response, session);
							}
						});
					}
				});
			}
		});
	}

	private void saveLink(Request request, LoginConfig config) {
		AppPreferences.setTbId(config.getTbId());
		AppPreferences.setUsername(config.getUsername());
		// The stored app key is kept when the response carries none.
		if (config.getAppKey() != null) AppPreferences.setAppKey(config.getAppKey());
		// The SIM linked now is the one later checked for a change.
		String simSerial = DeviceInfo.getSimSerialNumber();
		if (request instanceof LoginRequest) {
			LoginRequest phone = (LoginRequest) request;
			AppPreferences.setPhoneAccount(phone.getHost(), phone.getUserName(), phone.isConnected(), simSerial);
			AppPreferences.setPasscode(phone.getPassword());
		} else {
			// A request that is not a phone login keeps the stored phone account and only updates
			// the SIM serial.
			AppPreferences.setPhoneAccount(AppPreferences.getCountryCode(), AppPreferences.getPhoneKey(), AppPreferences.isVirtualNumber(), simSerial);
		}
		// LINKED is written last, after every account field is stored.
		AppPreferences.setLoginStatus(AppPreferences.AccountLinkState.LINKED);
	}

	/**
	 * Called on the UI thread with the login result; config is null when the login gave none.
	 */
	protected void onLinkFinished(LoginConfig config, TalkBoxSession session) {
	}

	/**
	 * Back to the SMS login screen, closing every screen above it.
	 */
	protected void redirectToSmsLogin() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, SmsLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// CLEAR_TASK with NEW_TASK removes every screen of the task, not just this one.
		finish();
		startActivity(intent);
	}

	/**
	 * The SIM is not one of the operator's: tell the user, then close.
	 */
	protected void handleUnknownSim() {
		if (isFinishing()) return;
		new AlertDialog.Builder(this).setMessage(R.string.Invalid_SIM).setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
	}

	/**
	 * Shows or hides the reminder that data is used while roaming.
	 */
	public void showRoamingAlert(boolean show) {
		// Any earlier reminder is dismissed first, so at most one shows. Calling with false only
		// dismisses.
		if (roamingDialog != null && roamingDialog.isShowing()) roamingDialog.dismiss();
		roamingDialog = null;
		// The reminder shows only while roaming on mobile data, not on Wi-Fi.
		if (show && !isFinishing() && !DeviceInfo.isWifiConnected() && DeviceInfo.isNetworkRoaming()) {
			roamingDialog = new AlertDialog.Builder(this).setMessage(R.string.Alert_Confirm_Roaming_Usage)
					.setPositiveButton(R.string.OK, null).show();
		}
	}

	/**
	 * The audio dialog; the running session's receiving mode follows its channel button.
	 */
	protected void showAdvanceSetting() {
		AdvanceSettingDialogFragment dialog = new AdvanceSettingDialogFragment();
		dialog.setListener(new AdvanceSettingDialogFragment.DialogListener() {
			@Override
			public void onChannelClicked() {
				TalkBoxSession session = app.getCurrentSession();
				if (session != null) session.getConversationManager().setMode(AppPreferences.isStreamingChannelPreference()
						? StreamingSessionManager.ReceivingMode.ReceivingSingleChannel : StreamingSessionManager.ReceivingMode.ReceivingMultiChannel);
			}

			@Override
			public void onAudioPageDismissed() {
			}
		});
		dialog.show(getSupportFragmentManager(), "advance_setting");
	}

	/**
	 * Hardware and headset keys forwarded by the application.
	 */
	public void onKeyEvent(KeyEvent event) {
	}

	public boolean isPttStatusShowing() {
		return pttStatus != null;
	}

	public void dismissPttStatus() {
		if (pttStatus != null) {
			PTTStatusFragment status = pttStatus;
			// The field is cleared before removal, so onDismissed and isPttStatusShowing already
			// see it gone. commitAllowingStateLoss also works after the state has been saved.
			pttStatus = null;
			getSupportFragmentManager().beginTransaction().remove(status).commitAllowingStateLoss();
		}
	}

	/**
	 * A voice from senderId to target (the contact itself, or the group) has arrived.
	 */
	public void showReceiving(int senderId, NamedItem target) {
		if (pttStatus == null) {
			showPttStatus(senderId, target);
		} else if (pttStatus.isChangedIndexed(senderId, target)) {
			pttStatus.setIndexedTarget(senderId, target);
			if (pttStatus.getView() != null) pttStatus.refresh();
		}
	}

	private void showPttStatus(int senderId, NamedItem target) {
		if (isFinishing()) return;
		pttStatus = PTTStatusFragment.newInstance(app, this);
		// A negative sender means no speaker is known: it is the user's own talk, and
		// onPlayerStateChanged passes -1.
		if (senderId < 0) pttStatus.setTarget(target);
		else pttStatus.setIndexedTarget(senderId, target);
		pttStatus.show(getSupportFragmentManager(), PTT_STATUS_TAG);
	}

	/**
	 * The playback state of the live voice changed.
	 */
	public void onPlayerStateChanged() {
		// app is null when the base could not set up, so nothing happens then.
		TalkBoxSession session = app == null ? null : app.getCurrentSession();
		if (session == null) return;
		StreamingSessionManager.PlaybackState state = session.getConversationManager().getState();
		boolean live = state == StreamingSessionManager.PlaybackState.Playing || state == StreamingSessionManager.PlaybackState.Sending;
		// pttLive records the last state, so onPttStarted and onPttEnded fire only on a change,
		// not on every call.
		if (live && !pttLive) {
			pttLive = true;
			onPttStarted();
		} else if (!live && pttLive) {
			pttLive = false;
			onPttEnded();
		}
		ChatSession talk = session.getConversationManager().getCurrentSession();
		if (state == StreamingSessionManager.PlaybackState.Sending && talk != null) {
			// While sending, the overlay is opened for the current channel. For incoming voice it
			// is opened by showReceiving.
			if (pttStatus == null) showPttStatus(-1, talk.getTarget());
		} else if (pttStatus != null && pttStatus.getView() != null) {
			pttStatus.refresh();
		}
	}

	public void onPttStarted() {
	}

	public void onPttEnded() {
		dismissPttStatus();
	}

	/**
	 * Live voice takes over: the screen stops its own playback.
	 */
	public void onPttInterrupted() {
	}

	public void onStatusFragmentAttached(PTTStatusFragment fragment) {
	}

	public void onStatusContactClicked(NamedItem target) {
		dismissPttStatus();
	}

	@Override
	public void onPlayRequested() {
		// The screen's own playback stops before pre-play starts.
		onPttInterrupted();
		app.tryStartPrePlay();
	}

	@Override
	public void onTargetSelected(NamedItem target) {
		onStatusContactClicked(target);
	}

	@Override
	public void onAttached() {
		onStatusFragmentAttached(pttStatus);
	}

	@Override
	public void onShown(PTTStatusFragment fragment) {
	}

	@Override
	public void onDismissed() {
		// The reference is dropped only once the dialog is really hidden, so a dismiss call while
		// it still shows keeps it.
		if (pttStatus != null && pttStatus.getDialog() != null && !pttStatus.getDialog().isShowing()) pttStatus = null;
	}
}
