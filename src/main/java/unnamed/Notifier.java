package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.pccw.ptt.R;
import com.torvedor.talkbox.NotificationPopupActivity;

/**
 * Status-bar notifications. One ongoing notification carries the connection status; the speaking
 * texts replace it until the next status is shown. Unread conversations and alerts have their own.
 */
public class Notifier {
	/**
	 * STATUS_ID and ALERT_ID are also the PendingIntent request codes. The unread notification
	 * uses code 0 under its own tag, so the three content intents never overwrite each other.
	 */
	public static final int STATUS_ID = 1;
	public static final int ALERT_ID = 2;
	private static final String UNREAD_TAG = "INCOMING_MESSAGE";
	private static final String CHANNEL_ID = "talkbox";

	private Context context;
	private NotificationManager manager;
	private int statusIcon = R.drawable.status_bar_offline_icon_pccw;
	private int notifIcon = R.drawable.notification_offline_pccw;

	public Notifier(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from Android O on. Creating one that already exists is allowed, so each
		// Notifier may do it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.Android_app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	public static void cancelAll(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * Removes the status notification; the next status or speaking text brings it back.
	 */
	public void cancel() {
		manager.cancel(STATUS_ID);
	}

	/**
	 * Shows a connection status; its icons stay for the speaking texts that follow.
	 */
	public void showStatus(String text, int statusIcon, int notifIcon) {
		this.statusIcon = statusIcon;
		this.notifIcon = notifIcon;
		show(text, statusIcon, notifIcon, false, false, null);
	}

	public void showSpeaking(String text, int icon, int largeIcon, boolean ticker, boolean popup, Intent intent) {
		show(text, icon, largeIcon, ticker, popup, intent);
	}

	/**
	 * Puts text in the status notification; an icon of -1 keeps that of the last status. With popup,
	 * the text also opens in NotificationPopupActivity when the user enabled popups.
	 */
	public void show(String text, int icon, int largeIcon, boolean ticker, boolean popup, Intent intent) {
		// -1 selects the icons of the last showStatus, which start as the offline icons.
		Notification.Builder builder = builder(STATUS_ID, text, icon != -1 ? icon : statusIcon,
				largeIcon != -1 ? largeIcon : notifIcon, intent).setOngoing(true);
		if (ticker) builder.setTicker(text);
		manager.notify(STATUS_ID, builder.build());
		// -1 as id: the popup is not handed the ongoing status notification to clear.
		if (popup) alert(text, -1, null, null, intent);
	}

	/**
	 * A notification of its own that opens intent; negative and positive name the popup's buttons,
	 * null for their defaults.
	 */
	public void showAlert(String text, String negative, String positive, Intent intent) {
		manager.notify(ALERT_ID, builder(ALERT_ID, text, statusIcon, notifIcon, intent).setTicker(text)
				.setAutoCancel(true).build());
		alert(text, ALERT_ID, negative, positive, intent);
	}

	/**
	 * Count of conversations with unread voice history (hasActive) or wall messages (hasHidden);
	 * alert announces a new arrival, otherwise the count is only refreshed.
	 */
	public void updateUnread(int count, boolean hasActive, boolean hasHidden, boolean alert) {
		// Zero or a negative count removes the unread notification instead of showing it.
		if (count <= 0) {
			manager.cancel(UNREAD_TAG, 0);
			return;
		}
		// Example: count 3 with both flags gives "history title, wall title (3)"; with neither
		// flag, "history title (3)".
		String text = context.getString(hasActive || !hasHidden ? R.string.Messages_History : R.string.Message_Wall)
				+ (hasActive && hasHidden ? ", " + context.getString(R.string.Message_Wall) : "") + " (" + count + ")";
		Notification.Builder builder = builder(0, text, R.drawable.section_icon, -1, null).setAutoCancel(true);
		if (alert) {
			builder.setTicker(text);
			// The screen wakes only for a new arrival, not for a refreshed count.
			if (AppPreferences.isAutoScreenOnEnabled()) DeviceInfo.wakeScreen();
		}
		manager.notify(UNREAD_TAG, 0, builder.build());
	}

	private Notification.Builder builder(int id, String text, int icon, int largeIcon, Intent intent) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(icon).setContentTitle(context.getString(R.string.Android_app_name))
				.setContentText(text).setWhen(System.currentTimeMillis());
		if (largeIcon != -1) builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		// With no intent, the app's launch intent opens; if even that is null, tapping does
		// nothing.
		if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			// FLAG_UPDATE_CURRENT puts this call's extras into an existing pending intent with the
			// same request code.
			builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder;
	}

	private void alert(String text, int id, String negative, String positive, Intent intent) {
		if (AppPreferences.isAutoScreenOnEnabled()) DeviceInfo.wakeScreen();
		if (AppPreferences.isPopupNotificationEnabled()) {
			Intent popup = new Intent(context, NotificationPopupActivity.class)
					.putExtra(NotificationPopupActivity.EXTRA_MESSAGE, text)
					.putExtra(NotificationPopupActivity.EXTRA_NOTIFICATION_ID, id)
					.putExtra(NotificationPopupActivity.EXTRA_REDIRECT_INTENT, intent)
					.putExtra(NotificationPopupActivity.EXTRA_NEGATIVE_BUTTON_NAME, negative)
					.putExtra(NotificationPopupActivity.EXTRA_POSITIVE_BUTTON_NAME, positive)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// NEW_TASK is required to start an activity from a context that is not an activity.
			context.startActivity(popup);
		}
	}
}
