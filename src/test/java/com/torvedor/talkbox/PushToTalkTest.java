/*
 * Drives the app end to end under Robolectric against a local test server. openTalkScreen logs
 * Alice in and opens WalkieActivity on one channel. Alice's talks are started by a touch, the
 * headset button or a held button, and are checked by polling the server's voice records through
 * talk(). Incoming voice comes from a second client: asksForTheFloor opens its TCP and UDP links
 * once per test and asks for the floor, and speaks sends Opus frames while watching Alice's
 * conversation state. Fields share the app, session, screen and second-client sockets between
 * helpers within one test, and closeTalker releases the sockets after each test.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pccw.ptt.R;
import com.torvedor.talkbox.audio.codecs.OpusCodec;
import com.torvedor.talkbox.receiver.MediaButtonIntentReceiver;
import com.torvedor.talkbox.view.PagerContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import stubserver.StubServer;
import unnamed.ApiConfig;
import unnamed.AppPreferences;
import unnamed.AuthPacket;
import unnamed.ChatApi;
import unnamed.Contact;
import unnamed.MessageHeader;
import unnamed.MessageParser;
import unnamed.Notifier;
import unnamed.PacketFactory;
import unnamed.PacketSplitter;
import unnamed.PasswordLoginRequest;
import unnamed.StreamingSessionManager.PlaybackState;
import unnamed.TalkBoxPacket;
import unnamed.TalkBoxSession;
import unnamed.UdpPacket;

/**
 * Live voice through the stand-in server. Alice runs the app: she talks to her group "Team" (the
 * server records the UDP frames and closes the record when the talk ends, each test ending it
 * another way), and she hears Bob, a second client that speaks the wire format through the app's
 * own packet classes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
    /**
     * The ids appear both in the app's channel extras and in the raw packets the second client
     * builds. Alice is the logged-in app user and TEAM is always sent with receiver type 1,
     * meaning a group.
     */
    private static final int ALICE = 1001, BOB = 1002, CAROL = 1003, TEAM = 5001;

    private TalkBoxApplication app;
    private TalkBoxSession session;
    private WalkieActivity walkie;
    private View talkButton;
    /**
     * JUnit builds a new instance per test, so this starts at 0 and is raised in openTalkScreen to
     * the highest record id already on the shared server. talk() then accepts only newer records,
     * so talks left by earlier tests are never matched.
     */
    private long lastVoiceBefore;
    /**
     * The second client's TCP socket, its input stream and its UDP socket stay null until the
     * first asksForTheFloor, which opens all three and reuses them for later calls in the same
     * test.
     */
    private Socket talker;
    private DataInputStream talkerIn;
    private DatagramSocket talkerUdp;

    @After
    public void closeTalker() throws Exception {
        // In the popup test talkerUdp is closed but not nulled; closing an already closed
        // DatagramSocket has no effect, so this second close is harmless.
        if (talker != null) talker.close();
        if (talkerUdp != null) talkerUdp.close();
    }

    @Test
    public void holdingTheTalkButtonSendsVoiceUntilItIsReleased() throws Exception {
        openTalkScreen(TEAM, true);
        // The same down time is reused for ACTION_UP, so press and release form one gesture;
        // coordinates 5,5 fall inside the button.
        long down = SystemClock.uptimeMillis();
        talkButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Index 4 is the frame count, so more than 3 shows a running stream rather than a single
        // frame.
        assertTrue("frames reach the server", waitFor(() -> talk()[4] > 3, 10000));
        assertEquals(PlaybackState.Sending, session.getConversationManager().getState());

        talkButton.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Index 5 becomes 1 only once the server has closed the talk record.
        assertTrue("the talk is closed", waitFor(() -> talk()[5] == 1, 10000));
        assertEquals(PlaybackState.Normal, session.getConversationManager().getState());
    }

    @Test
    public void hardTalkTimeLimitEndsTheTalkWhileTheButtonIsHeld() throws Exception {
        // a server whose seed says: at most 2 s per talk, hard
        Path seed = Files.createTempFile("limit", ".txt");
        // Only a line equal to "application 0 false" is replaced; if none matches, the seed is
        // copied unchanged.
        Files.write(seed, Files.readAllLines(Paths.get("stubs/server/users.txt")).stream()
                .map(line -> line.equals("application 0 false") ? "application 2 false" : line).collect(Collectors.toList()));
        StubServer shared = TestApp.server;
        // A fresh server built from the rewritten seed serves this test only; the finally block
        // stops it and puts the shared one back.
        TestApp.server = StubServer.start(0, 0, 0, seed);
        try {
            // Points HTTP calls at the new server so openTalkScreen logs in there.
            ApiConfig.apiBaseUrl = TestApp.server.apiUrl();
            openTalkScreen(TEAM, true);
            long down = SystemClock.uptimeMillis();
            // No ACTION_UP is ever sent, so only the server's time limit can close the talk.
            talkButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));

            assertTrue("the limit closes the talk", waitFor(() -> talk()[5] == 1, 10000));
            // Checked after the close, this shows frames flowed during the 2 s before the limit
            // cut in.
            assertTrue("voice was sent before the limit", talk()[4] > 0);
            assertEquals(PlaybackState.Normal, session.getConversationManager().getState());
        } finally {
            TestApp.server.stop();
            TestApp.server = shared;
        }
    }

    @Test
    public void headsetButtonStartsAndStopsATalk() throws Exception {
        openTalkScreen(TEAM, true);
        // The same ACTION_DOWN headset-hook intent is delivered twice: the first delivery starts
        // the talk and the second ends it.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The receiver is called directly with the application as context instead of going through
        // a broadcast.
        new MediaButtonIntentReceiver().onReceive(app, press);
        assertTrue("frames reach the server", waitFor(() -> talk()[4] > 3, 10000));
        assertEquals(PlaybackState.Sending, session.getConversationManager().getState());

        new MediaButtonIntentReceiver().onReceive(app, press);
        assertTrue("the talk is closed", waitFor(() -> talk()[5] == 1, 10000));
        assertEquals(PlaybackState.Normal, session.getConversationManager().getState());
    }

    @Test
    public void phoneCallEndsTheTalk() throws Exception {
        openTalkScreen(TEAM, true);
        long down = SystemClock.uptimeMillis();
        talkButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue("frames reach the server", waitFor(() -> talk()[4] > 0, 10000));

        // Robolectric's shadow passes the new call state to registered phone-state listeners, and
        // the app must end the talk in response.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue("the call closes the talk", waitFor(() -> talk()[5] == 1, 10000));
        assertEquals(PlaybackState.Normal, session.getConversationManager().getState());
    }

    @Test
    public void voiceFromAnotherUserIsPlayedThroughAudioTrack() throws Exception {
        // The open channel is Bob as a direct contact, so Bob's voice addressed to ALICE lands on
        // the current channel.
        openTalkScreen(BOB, false);
        // The listener is installed before Bob speaks, so every PCM write during the test is
        // measured.
        AtomicInteger loudest = listenToTheSpeaker();
        assertTrue("played", speaks(asksForTheFloor("bob", BOB, ALICE, false), 10000));
        // The tone is generated with amplitude 8000, so a threshold of 2000 leaves room for lossy
        // coding while staying well clear of silence.
        assertTrue("the tone reached the speaker", loudest.get() > 2000);
    }

    @Test
    public void mutedVoicePlaysNothingAndTheNextVoiceAfterUnmutingIsHeard() throws Exception {
        openTalkScreen(BOB, false);
        AtomicInteger loudest = listenToTheSpeaker();
        // Selects the last page of the output pager, which is the mute choice.
        picksOutput(true);
        assertTrue("taken up", speaks(asksForTheFloor("bob", BOB, ALICE, false), 10000));
        // A maximum of 0 means every sample written was silent or nothing was written at all.
        assertEquals("muted", 0, loudest.get());

        picksOutput(false);
        // The talker is still connected, so this second floor request reuses the same TCP and UDP
        // links.
        assertTrue("played", speaks(asksForTheFloor("bob", BOB, ALICE, false), 10000));
        // The maximum runs over the whole test and was 0 after the muted talk, so any value above
        // 2000 comes from this second talk.
        assertTrue("heard after unmuting", loudest.get() > 2000);
    }

    @Test
    public void singleChannelPlaysOnlyTheCurrentChannelsVoice() throws Exception {
        openTalkScreen(BOB, false);
        // Switches to single channel while Bob's direct channel is open; Carol then talks to the
        // TEAM group, which is not the current channel.
        tapsChannelButton();
        // A short 1000 ms wait is enough because no playback is expected; speaks still requires a
        // grant and a return to Normal.
        assertFalse("Team's voice is not played", speaks(asksForTheFloor("carol", CAROL, TEAM, true), 1000));

        // A second tap toggles back to multi channel.
        tapsChannelButton();
        assertTrue("multi channel plays it again", speaks(asksForTheFloor("carol", CAROL, TEAM, true), 10000));
    }

    @Test
    public void voiceArrivingOnAnotherScreenShowsThePttStatusOverlay() throws Exception {
        openTalkScreen(BOB, false);
        // Built after the talk screen, so Bob's voice arrives while the settings screen is the one
        // in front.
        ControlSettingActivity settings = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        // Only the floor exchange happens here and no frames are sent, so the overlay must appear
        // on that alone.
        assertEquals(35, asksForTheFloor("bob", BOB, ALICE, false).getMessageType());

        FragmentManager fragments = settings.getSupportFragmentManager();
        // Both the fragment and its view are required, because the fragment's view may not exist
        // yet when the fragment is first found.
        assertTrue("overlay shown", waitFor(() -> fragments.findFragmentByTag("ptt_status") != null
                && fragments.findFragmentByTag("ptt_status").getView() != null, 10000));
        TextView label = fragments.findFragmentByTag("ptt_status").getView().findViewById(R.id.ptt_status_label);
        assertEquals("Bob is whispering", label.getText().toString());
    }

    @Test
    public void thePttStatusTellsANewSpeakerForTheSameTargetFromTheSameSpeaker() throws Exception {
        openTalkScreen(BOB, false);
        ControlSettingActivity settings = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
        asksForTheFloor("bob", BOB, ALICE, false);
        assertTrue(waitFor(() -> settings.isPttStatusShowing(), 10000));
        PTTStatusFragment status = (PTTStatusFragment) settings.getSupportFragmentManager().findFragmentByTag("ptt_status");
        // Bob's Contact is taken from the session's online-status data, the same source the
        // overlay's checks compare against.
        Contact bob = session.getOnlineStatusManager().getContact(BOB);
        assertFalse("the same speaker again", status.isChangedIndexed(BOB, bob));
        assertTrue("another speaker", status.isChangedIndexed(CAROL, bob));
        assertTrue("a direct target", status.isChanged(bob));
    }

    @Test
    public void thePttStatusOverlayIsRestoredWhenItsScreenIsRecreated() throws Exception {
        openTalkScreen(BOB, false);
        ActivityController<ControlSettingActivity> controller = Robolectric.buildActivity(ControlSettingActivity.class).setup();
        asksForTheFloor("bob", BOB, ALICE, false);
        assertTrue(waitFor(() -> controller.get().isPttStatusShowing(), 10000));
        // A predicate that never holds turns waitFor into a fixed 200 ms pause before and after
        // recreation.
        waitFor(() -> false, 200);

        // recreate destroys and rebuilds the activity, and controller.get() afterwards returns the
        // new instance. A non-null view shows the fragment was restored into that new instance.
        controller.recreate();
        waitFor(() -> false, 200);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("ptt_status").getView());
    }

    @Test
    public void popupSettingShowsTheSpeakingPopupInTheBackground() throws Exception {
        openTalkScreen(BOB, false);
        // With false, the popup box must start unchecked and screen-on checked; both are flipped,
        // leaving popup on and screen-on off.
        turnPopupAndScreenOnOver(false);
        assertEquals(35, asksForTheFloor("bob", BOB, ALICE, false).getMessageType());

        Intent shown = nextPopup(10000);
        // The message is the speaker's name followed by the IsSpeaking string.
        assertEquals("Bob " + app.getString(R.string.IsSpeaking), shown.getStringExtra(NotificationPopupActivity.EXTRA_MESSAGE));
        NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, shown).setup().get();
        popup.findViewById(R.id.btn_view).performClick();
        assertEquals(WalkieActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        // A fresh popup is built from the same intent because the first one has already started
        // the talk screen.
        popup = Robolectric.buildActivity(NotificationPopupActivity.class, shown).setup().get();
        popup.findViewById(R.id.btn_close).performClick();
        assertTrue(popup.isFinishing());

        // With true, the flip turns popup off and screen-on back on.
        turnPopupAndScreenOnOver(true);
        // Setting talker to null makes the next asksForTheFloor log in again and open new TCP and
        // UDP links.
        talker.close();
        talkerUdp.close();
        talker = null;
        // Clears the earlier notification so the wait below can only succeed on one posted by the
        // new talk.
        app.getNotifier().cancel();
        assertEquals(35, asksForTheFloor("bob", BOB, ALICE, false).getMessageType());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(Notifier.STATUS_ID) != null, 10000));
        // A zero wait checks for an already started popup without waiting for one.
        assertNull("popup is off", nextPopup(0));
    }

    /**
     * Opens Settings, then Setting, from the talk screen, checks that the popup box shows popup and
     * the screen-on box the other, turns both over and leaves the app in the background.
     */
    private void turnPopupAndScreenOnOver(boolean popup) {
        walkie.findViewById(R.id.walkie_setting_btn).performClick();
        // Each screen is built from the intent the previous screen started, following the same
        // path a user would.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(walkie).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.walkie_setting_setting_btn).performClick();
        ActivityController<ControlSettingActivity> control = Robolectric.buildActivity(ControlSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        CheckBox popupBox = control.get().findViewById(R.id.popup_notification_checkbox);
        CheckBox screenOnBox = control.get().findViewById(R.id.auto_screen_on_checkbox);
        assertEquals(popup, popupBox.isChecked());
        assertEquals(!popup, screenOnBox.isChecked());
        popupBox.performClick();
        screenOnBox.performClick();
        // The screen-on box started as !popup and was flipped, so its preference now equals popup;
        // for example, popup=false gives true→false.
        assertEquals(popup, AppPreferences.isAutoScreenOnEnabled());
        // Pausing the control screen takes the app out of the foreground before the voice arrives.
        control.pause();
    }

    /** Waits up to millis for a popup the app starts, passing over other started screens; null if none. */
    private Intent nextPopup(int millis) throws InterruptedException {
        // A one-element array lets the lambda store its result, since a lambda cannot assign a
        // local variable.
        Intent[] popup = new Intent[1];
        waitFor(() -> {
            // Drains started activities until the popup is found; any other intents it passes over
            // are consumed and cannot be read later.
            for (Intent next; popup[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (new ComponentName(app, NotificationPopupActivity.class).equals(next.getComponent())) popup[0] = next;
            }
            return popup[0] != null;
        }, millis);
        return popup[0];
    }

    @Test
    public void talkRequestOnAChannelHeldByAnotherTalkerIsRefused() throws Exception {
        openTalkScreen(BOB, false);
        // Bob now holds the floor of a talk to Alice, so Alice's own request meets a busy channel.
        assertEquals(35, asksForTheFloor("bob", BOB, ALICE, false).getMessageType());

        long down = SystemClock.uptimeMillis();
        talkButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Checked right after the touch, before any server answer, so the manager must already be
        // waiting for the floor.
        assertTrue("asked for the floor", session.getConversationManager().isPreparing());
        assertTrue("refused", waitFor(() -> !session.getConversationManager().isPreparing(), 10000));
        ImageView glow = walkie.findViewById(R.id.walkie_talk_btn_bg);
        // The shadow drawable records the resource id it was made from, which is how the busy glow
        // is identified.
        assertEquals("busy glow", R.drawable.walkie_talk_btn_glow_onoccupied, shadowOf(glow.getDrawable()).getCreatedFromResId());

        assertTrue("talk button released", waitFor(() -> !talkButton.isSelected(), 10000));
        assertEquals(PlaybackState.Normal, session.getConversationManager().getState());
        // Records of Alice are allowed only when closed, so any open talk of hers fails the test.
        for (long[] record : TestApp.server.voiceRecords()) assertTrue("no talk of Alice", record[1] != ALICE || record[5] == 1);
    }

    /** Logs Alice in as the login screen does and opens the talk screen on a channel. */
    private void openTalkScreen(int target, boolean group) throws Exception {
        app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        // The session cannot connect until the service is bound, so this wait comes first.
        assertTrue(waitFor(() -> app.isServiceConnected(), 10000));
        assertTrue(app.connectSession(new PasswordLoginRequest("alice", "alice")).isSuccess());
        session = app.getCurrentSession();
        assertTrue("TCP link up", waitFor(() -> session.getTcpConnection().isConnected(), 10000));
        // Takes the maximum record id over all existing records.
        for (long[] record : TestApp.server.voiceRecords()) lastVoiceBefore = Math.max(lastVoiceBefore, record[0]);

        Intent intent = new Intent(app, WalkieActivity.class)
                .putExtra(WalkieActivity.EXTRA_INTENT_TBID, target).putExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, group);
        walkie = Robolectric.buildActivity(WalkieActivity.class, intent).setup().get();
        talkButton = walkie.findViewById(R.id.walkie_talk_btn);
        // The talk button is enabled only once the channel has opened.
        assertTrue("channel opened", waitFor(() -> talkButton.isEnabled(), 10000));
    }

    /** The server's record of Alice's talk to Team in this test: {id, sender, target, group, frames, finished}. */
    private long[] talk() {
        for (long[] record : TestApp.server.voiceRecords()) {
            // Index 3 equal to 1 marks a group talk; the first matching record is returned.
            if (record[0] > lastVoiceBefore && record[1] == ALICE && record[2] == TEAM && record[3] == 1) return record;
        }
        // All zeros read as no frames and not finished, so polling callers simply keep waiting.
        return new long[6];
    }

    /**
     * The talker (user, id) logs in over HTTP, opens its TCP link and its UDP identity at the
     * server (once a test), and asks for the floor of a talk to target; returns the server's
     * answer (35 granted, 14 refused).
     */
    private MessageHeader asksForTheFloor(String user, int id, int target, boolean group) throws Exception {
        if (talker == null) {
            String token = ChatApi.loginWithPassword(user, user).getToken();
            talker = new Socket("127.0.0.1", TestApp.server.tcpPort());
            talker.setSoTimeout(10000);
            talkerIn = new DataInputStream(talker.getInputStream());
            // The server first sends two bytes, which are read and discarded before the hello.
            talkerIn.readFully(new byte[2]);
            // The hello is a semicolon-separated field list carrying the token, the id and a
            // device name derived from the user.
            byte[] hello = (token + ";" + id + ";1;" + user + "-device;1;en;key;true").getBytes();
            // The length is written low byte first; for example, 300 is sent as 44 then 1. Lengths
            // above 65535 would not fit in these two bytes.
            talker.getOutputStream().write(new byte[] {(byte) hello.length, (byte) (hello.length >> 8)});
            talker.getOutputStream().write(hello);
            // Two reply bytes are read and discarded.
            talkerIn.readFully(new byte[2]);
            talkerUdp = new DatagramSocket();
            talkerUdp.connect(new InetSocketAddress("127.0.0.1", TestApp.server.udpPort()));
            // Sends the id and token from this UDP socket's address before any voice is sent.
            byte[] identity = AuthPacket.create(id, token).toBytes();
            talkerUdp.send(new DatagramPacket(identity, identity.length));
        }

        MessageHeader ask = PacketFactory.createMessage();
        ask.setSenderId(id);
        ask.setReceiverId(target);
        ask.setReceiverType((byte) (group ? 1 : 0));
        ask.setMessageId(BigInteger.ZERO);
        ask.setAppMsgId(77);
        ask.setMsgChunkNum(1);
        ask.setMessageType((short) 34);
        send(ask);
        // Reads whole packets, a fixed header then getDataLength bytes. Multi-part packets and
        // other message types are skipped, and the loop returns the first 35 or 14. If neither
        // arrives, the 10000 ms socket timeout ends the loop with an exception.
        while (true) {
            byte[] head = new byte[TalkBoxPacket.HEADER_SIZE];
            talkerIn.readFully(head);
            TalkBoxPacket packet = TalkBoxPacket.fromBytes(head);
            byte[] data = new byte[packet.getDataLength()];
            talkerIn.readFully(data);
            packet.setData(data);
            if (packet.getTotalCount() != 1) continue;
            MessageHeader reply = MessageParser.parsePackets(new ArrayList<>(Collections.singletonList(packet)));
            if (reply.getMessageType() == 35 || reply.getMessageType() == 14) return reply;
        }
    }

    /**
     * The talker sends its granted voice, 20 frames of a 440 Hz tone, and waits, millis at most,
     * for Alice's player to take it up; then it ends the voice, which must end the playback.
     * Returns whether the player took it up.
     */
    private boolean speaks(MessageHeader grant, int millis) throws Exception {
        assertEquals(35, grant.getMessageType());
        OpusCodec codec = new OpusCodec();
        codec.openEncoder(16000, 1, 11000, 60.0f, 5000, false, true, true);
        short[] tone = new short[960];
        // 960 samples at 16000 Hz make 60 ms, about 26 cycles of 440 Hz; the same frame is encoded
        // 20 times, giving 1.2 s of voice.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        for (int seq = 1; seq <= 20; seq++) {
            byte[] opus = new byte[5000];
            UdpPacket frame = new UdpPacket();
            // Each datagram carries the message id from the grant, which ties it to the granted
            // talk.
            frame.setUserId(grant.getMessageId());
            frame.setSequence(seq);
            // The timestamp counts samples, so frame n starts at n×960.
            frame.setTimestamp(seq * 960L);
            frame.setDuration(960);
            // encodeFrame returns the encoded byte count, which trims the 5000-byte buffer to the
            // real payload.
            frame.setPayload(Arrays.copyOf(opus, codec.encodeFrame(opus, opus.length, tone, 0, 960)));
            byte[] datagram = frame.toBytes();
            talkerUdp.send(new DatagramPacket(datagram, datagram.length));
            // A real 50 ms sleep lets frames arrive at a steady pace, and advancing the main
            // looper lets UI-thread work run in the meantime.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        codec.release();
        // Playback is checked only after all 20 frames have been sent.
        boolean played = waitFor(() -> session.getConversationManager().getState() == PlaybackState.Playing, millis);

        MessageHeader end = PacketFactory.createIdPacket(grant.getMessageId(), 20);
        end.setSenderId(grant.getSenderId());
        end.setReceiverId(grant.getReceiverId());
        end.setMessageId(grant.getMessageId());
        send(end);
        // Asserted whether or not playback started, so the muted and filtered cases must also
        // settle back to Normal.
        assertTrue("playback ends with the talk", waitFor(() -> session.getConversationManager().getState() == PlaybackState.Normal, 10000));
        return played;
    }

    /** The loudest sample written to an AudioTrack from now on. */
    private AtomicInteger listenToTheSpeaker() {
        AtomicInteger loudest = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            // PCM is read as 16-bit little-endian samples, and the loop leaves out an odd trailing
            // byte. Math.abs on the int value maps -32768 to 32768 without overflow.
            ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() > 1) loudest.accumulateAndGet(Math.abs(samples.getShort()), Math::max);
        });
        return loudest;
    }

    /** Picks the first output page (Speaker) or the last (Mute) in the talk screen's Audio dialog. */
    private void picksOutput(boolean mute) {
        DialogFragment dialog = audioDialog();
        ViewPager pages = ((PagerContainer) dialog.getView().findViewById(
                R.id.walkie_dialog_advance_setting_audio_out_pager_container)).getViewPager();
        // The last index (count − 1) is mute and 0 is the speaker.
        pages.setCurrentItem(mute ? pages.getAdapter().getCount() - 1 : 0);
        dialog.dismiss();
    }

    /** Taps the channel button (single / multi channel) in the talk screen's Audio dialog. */
    private void tapsChannelButton() {
        DialogFragment dialog = audioDialog();
        dialog.getView().findViewById(R.id.walkie_dialog_advance_setting_channel_btn).performClick();
        dialog.dismiss();
    }

    private DialogFragment audioDialog() {
        walkie.findViewById(R.id.walkie_advance_setting_btn).performClick();
        // Running the main looper commits the dialog's fragment transaction, so the tag lookup
        // below finds it.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) walkie.getSupportFragmentManager().findFragmentByTag("advance_setting");
    }

    private void send(MessageHeader message) throws Exception {
        // The message is split into as many packets as it needs, and each is written to the TCP
        // stream in order.
        for (TalkBoxPacket packet : PacketSplitter.packetize(message)) talker.getOutputStream().write(packet.toBytes());
    }
}
