/*
 * Exercises the app's background behaviour under Robolectric. It covers connectivity broadcasts
 * that link and unlink a session, the status-bar and unread notifications, the alert popup, the
 * boot receiver and launcher shortcut, data-usage counting, and the file log started when an
 * activity opens. Tests that need a server log in through TestApp.logIn. They poll TestApp.server
 * or notification state with waitFor and a timeout rather than asserting at once. The shared
 * application is reached through app(), and closeSessions runs after every test to close sessions
 * 1001 to 1003 so a later test does not find them still online.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.pccw.ptt.R;
import com.torvedor.talkbox.receiver.PhoneBootCompleted;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.AppPreferences;
import unnamed.DataUsageManager;
import unnamed.Notifier;
import unnamed.PasswordLoginRequest;
import unnamed.TalkBoxSession;
import unnamed.TcpConnection;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Casts the Robolectric application, so every test here relies on the configured application
     * class being a TalkBoxApplication; any other class makes each call throw ClassCastException.
     */
    private TalkBoxApplication app() {
        return (TalkBoxApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Wraps the real NotificationManager in its Robolectric shadow, which lets tests read posted
     * notifications either by id or by tag and id.
     */
    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads the body text; a null notification or a missing EXTRA_TEXT makes this throw
     * NullPointerException, so it is only called once the notification is known to be posted.
     */
    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Fakes a network change by broadcasting CONNECTIVITY_ACTION with a Wi-Fi NetworkInfo whose
     * detailed state and connected flag both follow the argument; the tests rely on a receiver
     * registered by the app to react to it.
     */
    private void connectivity(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @After
    public void closeSessions() {
        // The loop condition re-reads getConnectService() on every pass and stops once it is null;
        // ids 1001 to 1003 are alice, bob and carol, the three accounts these tests log in.
        for (int id = 1001; app().getConnectService() != null && id <= 1003; id++) {
            app().getConnectService().closeSession(id);
        }
    }

    @Test
    public void connectivityChangesResumeAndPauseTheSessionLink() throws Exception {
        logIn("carol");
        // The connected broadcast comes right after login, and the server is then polled for up to
        // 10 s until it lists carol's id 1003.
        connectivity(true);
        waitFor(() -> TestApp.server.online().contains(1003), 10000);
        assertTrue(TestApp.server.online().contains(1003));

        // The disconnected broadcast must make the server stop listing 1003 within 5 s.
        connectivity(false);
        waitFor(() -> !TestApp.server.online().contains(1003), 5000);
        assertFalse(TestApp.server.online().contains(1003));
    }

    @Test
    public void statusBarShowsTheLinkStateAndTheUnreadCount() throws Exception {
        logIn("alice");
        TalkBoxSession alice = app().getCurrentSession();
        alice.connect();
        // The poll matches a literal "Online" prefix while the assertion uses
        // R.string.Notification_Online, so both must agree under the test locale.
        waitFor(() -> notifications().getNotification(Notifier.STATUS_ID) != null
                && text(notifications().getNotification(Notifier.STATUS_ID)).startsWith("Online"), 10000);
        assertTrue(text(notifications().getNotification(Notifier.STATUS_ID)).startsWith(app().getString(R.string.Notification_Online)));

        // Bob logs in through the same connect service without the login screen, so two sessions
        // live side by side and his is looked up by id 1002.
        app().getConnectService().connectSync(new PasswordLoginRequest("bob", "bob"));
        TalkBoxSession bob = app().getConnectService().getSession(1002);
        bob.connect();
        waitFor(() -> TestApp.server.online().contains(1002), 10000);
        // The nanoTime suffix makes each run's message distinct; alice must hold a one-to-one
        // buffer for 1002 before the pending recents are requested.
        bob.getConversationManager().getConversation(1001, false).sendText("unread " + System.nanoTime(), null, false);
        waitFor(() -> alice.getConversationManager().findBuffer(1002, false) != null, 10000);
        alice.requestPendingRecents();
        // The unread notification is read under tag INCOMING_MESSAGE and id 0 straight after
        // requestPendingRecents; its text must be Messages_History followed by a positive count,
        // e.g. "... (1)", and the regex rejects "(0)" and leading zeros.
        Notification unread = notifications().getNotification("INCOMING_MESSAGE", 0);
        assertNotNull(unread);
        assertTrue(text(unread).matches(app().getString(R.string.Messages_History) + " \\([1-9][0-9]*\\)"));

        // Closing alice's socket must switch the same STATUS_ID notification to the Offline string
        // within 5 s.
        alice.closeSocket();
        waitFor(() -> text(notifications().getNotification(Notifier.STATUS_ID)).equals(app().getString(R.string.Offline)), 5000);
        assertEquals(app().getString(R.string.Offline), text(notifications().getNotification(Notifier.STATUS_ID)));
    }

    @Test
    public void alertPopupOpensItsTargetAndClearsTheNotification() throws Exception {
        // The popup preference is switched on first, because this test expects showAlert both to
        // post ALERT_ID and to start NotificationPopupActivity.
        AppPreferences.setPopupNotificationEnabled(true);
        Intent target = new Intent(app(), WalkieActivity.class);
        app().getNotifier().showAlert("Session expired", null, "Open", target);
        assertNotNull(notifications().getNotification(Notifier.ALERT_ID));

        // The popup is built from the very intent the app started, so the message and button label
        // it shows travel as that intent's extras.
        Intent popupIntent = Shadows.shadowOf(app()).getNextStartedActivity();
        NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, popupIntent)
                .setup().get();
        assertEquals("Session expired", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        Button view = popup.findViewById(R.id.btn_view);
        assertEquals("Open", view.getText().toString());
        // The view button must start the target with exactly NEW_TASK and CLEAR_TOP, finish the
        // popup and cancel the ALERT_ID notification.
        view.performClick();

        Intent opened = Shadows.shadowOf(popup).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
        assertTrue(popup.isFinishing());
        assertNull(notifications().getNotification(Notifier.ALERT_ID));
    }

    @Test
    public void speakingPopupDisappearsByItselfAndCloseDismisses() throws Exception {
        // EXTRA_AUTO_DISAPPEAR is put on the redirect intent, not on the popup's own intent.
        Intent speaking = new Intent(app(), WalkieActivity.class).putExtra(NotificationPopupActivity.EXTRA_AUTO_DISAPPEAR, true);
        NotificationPopupActivity auto = Robolectric.buildActivity(NotificationPopupActivity.class, new Intent()
                .putExtra(NotificationPopupActivity.EXTRA_MESSAGE, "Bob is speaking")
                .putExtra(NotificationPopupActivity.EXTRA_REDIRECT_INTENT, speaking)).setup().get();
        // Idling 2900 ms and then 200 ms brackets the auto-close delay: the popup must still be
        // open at 2.9 s and finishing by 3.1 s.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(auto.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(auto.isFinishing());

        // Without the flag, the popup stays open after 5 s, and Close finishes it without starting
        // the redirect.
        NotificationPopupActivity kept = Robolectric.buildActivity(NotificationPopupActivity.class, new Intent()
                .putExtra(NotificationPopupActivity.EXTRA_MESSAGE, "Update available")
                .putExtra(NotificationPopupActivity.EXTRA_REDIRECT_INTENT, new Intent(app(), WalkieActivity.class)))
                .setup().get();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertFalse(kept.isFinishing());
        kept.findViewById(R.id.btn_close).performClick();
        assertTrue(kept.isFinishing());
        assertNull(Shadows.shadowOf(kept).getNextStartedActivity());
    }

    @Test
    public void bootCompletedReachesTheRegisteredReceiver() throws Exception {
        PackageManager pm = app().getPackageManager();
        // The manifest is checked three ways: the first resolved BOOT_COMPLETED receiver is
        // PhoneBootCompleted, the permission is requested, and the shadow application has a
        // receiver for the action. get(0) throws if no receiver resolves.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(PhoneBootCompleted.class.getName(), receivers.get(0).activityInfo.name);
        PackageInfo info = pm.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        assertTrue(Shadows.shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void launcherShortcutOpensTheCurrentChannel() throws Exception {
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // With nobody logged in, the shortcut request is answered with RESULT_CANCELED.
        ShortcutCreationActivity none = Robolectric.buildActivity(ShortcutCreationActivity.class, request).setup().get();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(none).getResultCode());

        logIn("alice");
        TalkBoxSession session = app().getCurrentSession();
        // Making 1002 the current conversation means the shortcut must be named "Bob" and open
        // WalkieActivity on tbId 1002 with the group flag false.
        session.getConversationManager().setCurrentSession(session.getConversationManager().getConversation(1002, false));
        ShortcutCreationActivity shortcut = Robolectric.buildActivity(ShortcutCreationActivity.class, request).setup().get();
        assertTrue(shortcut.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(shortcut).getResultCode());
        Intent result = Shadows.shadowOf(shortcut).getResultIntent();
        assertEquals("Bob", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WalkieActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1002, open.getIntExtra(WalkieActivity.EXTRA_INTENT_TBID, -1));
        assertFalse(open.getBooleanExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, true));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void dataUsageCountsTrafficAndSurvivesASaveAndLoad() throws Exception {
        DataUsageManager usage = DataUsageManager.getInstance();
        // Wi-Fi and mobile counters are summed so the checks hold whichever network type the
        // traffic is counted under.
        long before = usage.getStats().getWifiSentBytes() + usage.getStats().getMobileSentBytes();
        long receivedBefore = usage.getStats().getWifiReceivedBytes() + usage.getStats().getMobileReceivedBytes();
        ActivityController<LoginActivity> controller = logIn("carol");
        TcpConnection link = (TcpConnection) app().getCurrentSession().getTcpConnection();
        assertTrue(waitFor(link::isConnected, 10000));
        // Sampled once the link is up, so it includes the login traffic but not the heartbeats
        // below.
        long http = usage.getStats().getWifiSentBytes() + usage.getStats().getMobileSentBytes();
        assertTrue(link.onHeartbeat()); // the heartbeat alarm: two bytes over TCP
        assertTrue(link.onHeartbeat());
        long sent = usage.getStats().getWifiSentBytes() + usage.getStats().getMobileSentBytes();
        long received = usage.getStats().getWifiReceivedBytes() + usage.getStats().getMobileReceivedBytes();
        assertTrue(http > before);
        // Two heartbeats of two bytes each add at least 4 sent bytes; the >= allows other traffic
        // in between.
        assertTrue(sent >= http + 4);
        assertTrue(received > receivedBefore);

        // Pausing the login activity is expected to save the stats; load() reads them back, and
        // equal totals show that nothing was lost in the save and load.
        controller.pause();
        usage.load();
        assertEquals(sent, usage.getStats().getWifiSentBytes() + usage.getStats().getMobileSentBytes());
        assertEquals(received, usage.getStats().getWifiReceivedBytes() + usage.getStats().getMobileReceivedBytes());
    }

    @Test
    public void comingToTheForegroundStartsAFileLog() throws Exception {
        // Marks external storage as mounted before the activity comes to the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(AboutActivity.class).setup();
        // The log must be at TalkBox/Log/TBLog.txt under external storage, starting with the
        // device model and Android release lines. Its last line must end with "] StartLogging: ",
        // so lines in between are tolerated.
        File log = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log/TBLog.txt");
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals("Device Model: " + Build.MANUFACTURER + " " + Build.MODEL, lines.get(0));
        assertEquals("Android Version: " + Build.VERSION.RELEASE, lines.get(1));
        assertTrue(lines.get(lines.size() - 1).endsWith("] StartLogging: "));
    }
}
