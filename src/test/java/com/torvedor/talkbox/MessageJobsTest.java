/*
 * Exercises the message features under Robolectric against the same test server: recorded voice
 * talks and their playback as a wave file, group wall posts, sending and previewing images, and
 * live typing and text between two logged-in users. Tests log alice in via TestApp.logIn, create
 * content through the app's sessions or ChatApi, open the activity that shows it and check both
 * its views and what TestApp.server or ChatApi report back. recordTalkToBob and postImage prepare
 * a voice record and an image post that several tests then open, and newestPost reads group 5001's
 * wall back. After each test the sessions for ids 1001 to 1003 are closed.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.image.ImageViewTouch;

import com.pccw.ptt.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import unnamed.AudioMessage;
import unnamed.ChatApi;
import unnamed.ChatSession;
import unnamed.ConversationSummary;
import unnamed.ImageStore;
import unnamed.DiscreteMessage;
import unnamed.PasswordLoginRequest;
import unnamed.TalkBoxSession;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    private TalkBoxApplication app() {
        return (TalkBoxApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void closeSessions() {
        // The service is checked on each round, so nothing is closed when no connect service
        // exists.
        for (int id = 1001; app().getConnectService() != null && id <= 1003; id++) {
            app().getConnectService().closeSession(id);
        }
    }

    private static void connect(TalkBoxSession session, int tbId) throws InterruptedException {
        // connect waits until the server lists the id online, up to 10 s.
        session.connect();
        waitFor(() -> TestApp.server.online().contains(tbId), 10000);
    }

    /** The newest post on group 5001's wall, as the app reads the wall. */
    private static DiscreteMessage newestPost(TalkBoxSession session) {
        // The first message of the returned list is taken as the newest, so an empty wall makes
        // get(0) throw.
        return ChatApi.getDiscreteMessages(session.getSessionId(), 5001, true, null, -1L).getMessages().get(0);
    }

    /** Alice logs in and talks to Bob for a moment; returns the server's record of that talk. */
    private long[] recordTalkToBob() throws InterruptedException {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        connect(session, 1001);
        // The highest record id from before the talk, or 0 if none exist, so only records made by
        // this talk count below.
        long before = TestApp.server.voiceRecords().stream().mapToLong(r -> r[0]).max().orElse(0);
        ChatSession chat = session.getConversationManager().getConversation(1002, false);
        // bob's conversation is made current and preparing before checkSync starts it; the talk
        // then streams for about 1.5 s before streaming is stopped.
        session.getConversationManager().setCurrentSession(chat);
        session.getConversationManager().setPreparing(true);
        chat.checkSync(false);
        waitFor(() -> false, 1500);
        app().stopVoiceStreaming(false);
        // A match needs a new record from 1001 to 1002 whose sixth field is 1.
        BooleanSupplier recorded = () -> TestApp.server.voiceRecords().stream()
                .anyMatch(r -> r[0] > before && r[1] == 1001 && r[2] == 1002 && r[5] == 1);
        waitFor(recorded, 5000);
        assertTrue(recorded.getAsBoolean());
        // The first new record from alice is returned; its fifth field must be positive, because
        // the wave size checks below are computed from it.
        long[] record = TestApp.server.voiceRecords().stream().filter(r -> r[0] > before && r[1] == 1001).findFirst().get();
        assertTrue(record[4] > 0);
        return record;
    }

    /** The newest talk in the history list, once the list has loaded. */
    private static AudioMessage newestTalk(MessageHistoryActivity activity) throws InterruptedException {
        ViewGroup layout = activity.findViewById(R.id.messages_history_list_layout);
        // The list is the layout's last child. It must hold at least two items, and the second to
        // last is taken as the newest talk.
        ListView list = (ListView) layout.getChildAt(layout.getChildCount() - 1);
        waitFor(() -> list.getAdapter().getCount() > 1, 10000);
        return (AudioMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
    }

    private static ActivityController<MessageHistoryActivity> historyWithBob() {
        return Robolectric.buildActivity(MessageHistoryActivity.class, new Intent()
                .putExtra(MessageHistoryActivity.EXTRA_TBID, 1002).putExtra(MessageHistoryActivity.EXTRA_IS_GROUP, false)).setup();
    }

    @Test
    public void voiceHistoryListsARecordedTalkAndPlaysItAsWave() throws Exception {
        long[] record = recordTalkToBob();
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MessageHistoryActivity> history = historyWithBob();
        MessageHistoryActivity activity = history.get();
        AudioMessage newest = newestTalk(activity);
        // The app's message id is the server record's id written as a string.
        assertEquals(String.valueOf(record[0]), newest.messageId);

        activity.findViewById(R.id.messages_history_play_btn).performClick();
        waitFor(() -> activity.isPlaybackActive(), 10000);
        assertTrue(activity.isPlaybackActive());
        // Starting playback marks the talk as read.
        assertTrue(newest.isRead());

        // The wave file is named after the record id and may sit anywhere under the files
        // directory.
        File wav = Files.walk(app().getFilesDir().toPath()).map(p -> p.toFile())
                .filter(f -> f.getName().equals(record[0] + ".wav")).findFirst().get();
        byte[] head = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.readFully(head);
        }
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        // Each unit of the record's fifth field gives 960 samples of two bytes; with 25 units the
        // data is 48000 bytes, the RIFF size 48036 and the file 48044 bytes.
        int dataBytes = (int) record[4] * 960 * 2;
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        // Under the WAVE format the RIFF size counts everything after its first 8 bytes: the
        // remaining 36 header bytes plus the data.
        assertEquals(36 + dataBytes, h.getInt(4));
        assertEquals("WAVEfmt ", new String(head, 8, 8, "US-ASCII"));
        // These fields describe 16-bit PCM mono at 16000 Hz, so the byte rate is 16000 × 2 = 32000
        // and each sample frame is 2 bytes.
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(head, 36, 4, "US-ASCII"));
        assertEquals(dataBytes, h.getInt(40));
        // The file must hold the 44-byte header and the data, with nothing after them.
        assertEquals(44 + dataBytes, wav.length());
        // Tearing the activity down after the test ends its playback.
        history.pause().stop().destroy();
    }

    @Test
    public void aTalkShorterThanTenMillisecondsStillPlays() throws Exception {
        long[] record = recordTalkToBob();
        // a tenth of 5 ms, the progress period, is 0 ms
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5, 0));
        ActivityController<MessageHistoryActivity> history = historyWithBob();
        AudioMessage newest = newestTalk(history.get());
        assertEquals(String.valueOf(record[0]), newest.messageId);

        history.get().findViewById(R.id.messages_history_play_btn).performClick();
        // The talk turning read is the sign that playback started despite the 0 ms progress
        // period.
        waitFor(newest::isRead, 10000);
        assertTrue(newest.isRead());
        history.pause().stop().destroy();
    }

    @Test
    public void groupWallListsPostsAndATappedTextPostOpensInFull() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        String text = "wall post " + System.nanoTime();
        // The post goes straight through ChatApi, so only the wall's display of it is tested.
        assertTrue(ChatApi.sendDiscreteTextMessage(session.getSessionId(), 5001, true, text, "TextPushMessage").isSuccess());

        ActivityController<MessageWallActivity> controller = Robolectric.buildActivity(MessageWallActivity.class,
                new Intent().putExtra(MessageWallActivity.EXTRA_INTENT_TBID, 5001)).setup();
        MessageWallActivity wall = controller.get();
        ViewGroup container = wall.findViewById(R.id.message_wall_list_container);
        // The wall list is the container's last child, and it must hold more than one item before
        // it is searched.
        ListView list = (ListView) container.getChildAt(container.getChildCount() - 1);
        waitFor(() -> list.getAdapter().getCount() > 1, 10000);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DiscreteMessage && text.equals(((DiscreteMessage) item).getContent())) row = i;
        }
        // The post must be found and not sit at position 0.
        assertTrue(row > 0);
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(text, ((TextView) view.findViewById(R.id.list_item_msg_hist_text_content)).getText().toString());

        view.findViewById(R.id.list_item_msg_hist_text_content_layout).performClick();
        Intent open = Shadows.shadowOf(wall).getNextStartedActivity();
        // The wall is torn down before the preview is built from the captured intent.
        controller.pause().stop().destroy();
        assertEquals(DiscreteMessagePreviewActivity.class.getName(), open.getComponent().getClassName());
        DiscreteMessagePreviewActivity preview = Robolectric.buildActivity(DiscreteMessagePreviewActivity.class, open)
                .setup().get();
        assertEquals(text, ((TextView) preview.findViewById(R.id.discrete_preview_text_content)).getText().toString());
        assertEquals("Alice", ((TextView) preview.findViewById(R.id.discrete_preview_displayName)).getText().toString());
    }

    @Test
    public void theGroupWallClosesWhenNoOneIsLoggedIn() {
        MessageWallActivity wall = Robolectric.buildActivity(MessageWallActivity.class,
                new Intent().putExtra(MessageWallActivity.EXTRA_INTENT_TBID, 5001)).create().get();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void takingAPhotoForTheWallWithoutExternalStorageUsesAPrivateFile() throws Exception {
        logIn("alice");
        // With external storage unmounted, the camera output must go to temp_image.jpg in the
        // app's private files directory, passed as a file Uri.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MessageWallActivity wall = Robolectric.buildActivity(MessageWallActivity.class,
                new Intent().putExtra(MessageWallActivity.EXTRA_INTENT_TBID, 5001)).setup().get();
        wall.findViewById(R.id.message_wall_take_photo_btn).performClick();

        Intent camera = Shadows.shadowOf(wall).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.fromFile(wall.getFileStreamPath("temp_image.jpg")), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void postingTextPutsItOnTheGroupWall() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        String text = "posted " + System.nanoTime();
        PostWallActivity post = Robolectric.buildActivity(PostWallActivity.class,
                new Intent().putExtra(PostWallActivity.EXTRA_TBID, 5001)).setup().get();
        View send = post.findViewById(R.id.post_wall_send_btn);
        EditText field = post.findViewById(R.id.post_wall_edittext_field);
        // Whitespace-only text keeps the send button disabled, and real text enables it.
        field.setText("   ");
        assertFalse(send.isEnabled());
        field.setText(text);
        assertTrue(send.isEnabled());

        send.performClick();
        // Sending finishes the activity with RESULT_OK; the wall is then read back to check the
        // type, text and sender of the newest post.
        waitFor(() -> post.isFinishing(), 10000);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(post).getResultCode());
        DiscreteMessage newest = newestPost(session);
        assertEquals(DiscreteMessage.TYPE_TEXT, newest.getType());
        assertEquals(text, newest.getContent());
        assertEquals(1001, newest.senderId);
    }

    @Test
    public void sendingAnImageUploadsItScaledWithAThumbnail() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        File photo = new File(app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2000×1000 JPEG, wider than the scaled sizes checked below.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageSendActivity send = Robolectric.buildActivity(ImageSendActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(photo)).putExtra(ImageSendActivity.EXTRA_TBID, 5001).putExtra(ImageSendActivity.EXTRA_ISGROUP, true))
                .setup().get();
        send.findViewById(R.id.send_button).performClick();
        waitFor(() -> send.isFinishing(), 10000);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(send).getResultCode());
        DiscreteMessage newest = newestPost(session);
        assertEquals(DiscreteMessage.TYPE_FILE, newest.getType());
        assertEquals("image/jpeg", newest.getContentType());
        Bitmap full = ImageStore.downloadBitmap(newest.getFileUrl());
        // The uploaded image must be scaled to a width between 600 and 1200. The thumbnail must be
        // between 300 and 600 wide and keep the 2:1 shape, e.g. 600 wide gives 300 high.
        assertTrue(full.getWidth() <= 1200 && full.getWidth() >= 600);
        int[] thumb = newest.getPreviewDimensions();
        assertTrue(thumb[0] <= 600 && thumb[0] >= 300);
        assertEquals(thumb[0] / 2, thumb[1]);
    }

    /** Alice logs in and posts a 64x48 image on group 5001's wall; returns how the app opens it. */
    private static Intent postImage() throws InterruptedException {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ArrayList<byte[]> image = new ArrayList<>(Arrays.asList(jpeg.toByteArray()));
        // The same JPEG bytes are passed in two list arguments, along with its content type
        // "image/jpeg".
        assertTrue(ChatApi.sendDiscreteMessage(session.getSessionId(), 5001, true, image,
                new ArrayList<>(Arrays.asList("image/jpeg")), new ArrayList<>(Arrays.asList("dummy")), image,
                "ImagePushMessage").isSuccess());
        DiscreteMessage post = newestPost(session);
        // The intent carries the post's id and its header as a JSON string, which is how the
        // preview finds the image.
        Intent intent = new Intent().putExtra(ImagePreviewActivity.TBID_EXTRA, 5001)
                .putExtra(ImagePreviewActivity.IS_GROUP_EXTRA, true).putExtra(ImagePreviewActivity.MESSAGE_ID_EXTRA, post.id)
                .putExtra(ImagePreviewActivity.JSON_HEADER_EXTRA, post.header.toString());
        return intent;
    }

    /** Sends the view a touch with one finger per x, y pair, the finger ids counting from 0. */
    private static boolean touch(View view, int action, float... xy) {
        // One finger per x, y pair; an odd trailing value is dropped by the integer division.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the meta and button state, device id, edge flags,
        // source and flags are 0, and the x and y precision are 1.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void imagePostDownloadsThenSavesAndShares() throws Exception {
        // External storage is mounted so that the gallery save can write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = postImage();
        ImagePreviewActivity first = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        ImageViewTouch shown = first.findViewById(R.id.imageView);
        waitFor(() -> shown.getDisplayedBitmap() != null, 10000);
        assertEquals(64, shown.getDisplayedBitmap().getBitmap().getWidth());
        assertTrue(first.findViewById(R.id.save_to_gallery_button).isEnabled());

        // A second preview of the same post must have sharing enabled right after setup, without
        // waiting for a download.
        ImagePreviewActivity again = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        assertTrue(again.findViewById(R.id.share_button).isEnabled());
        again.findViewById(R.id.share_button).performClick();
        Intent chooser = Shadows.shadowOf(again).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared stream is a file Uri; its decoded height of 48 shows it holds the posted
        // 64×48 image.
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(48, BitmapFactory.decodeFile(saved.getPath()).getHeight());

        again.findViewById(R.id.save_to_gallery_button).performClick();
        // Saving to the gallery reports success in a toast.
        assertEquals(app().getString(R.string.Detail_Save_Photo_Succeed), ShadowToast.getTextOfLatestToast());
        // The media store must hold a row under the saved file's name whose size equals the file's
        // length.
        try (Cursor row = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_size"}, "_display_name=?", new String[] {saved.getName()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(saved.length(), row.getLong(0));
        }
    }

    @Test
    public void imageTakesAOneFingerDragAfterTwoFingersFromTheEdgeLift() throws Exception {
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, postImage()).setup().get();
        ImageViewTouch shown = preview.findViewById(R.id.imageView);
        waitFor(() -> shown.getDisplayedBitmap() != null, 10000);
        float x = shown.getWidth() / 2f;
        float y = shown.getHeight() / 2f;
        // ACTION_POINTER_INDEX_SHIFT moves pointer index 1 into the action's index bits, so the
        // pointer-down and pointer-up events below refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // the first finger lands in the screen's edge slop, the second in the middle
        touch(shown, MotionEvent.ACTION_DOWN, 1, 1);
        touch(shown, MotionEvent.ACTION_POINTER_DOWN | second, 1, 1, x, y);
        touch(shown, MotionEvent.ACTION_POINTER_UP | second, 1, 1, x, y);
        touch(shown, MotionEvent.ACTION_UP, 1, 1);

        // Once both fingers have lifted, a fresh one-finger press and a 20-pixel drag must each be
        // consumed by the view.
        assertTrue(touch(shown, MotionEvent.ACTION_DOWN, x, y));
        assertTrue(touch(shown, MotionEvent.ACTION_MOVE, x + 20, y));
    }

    @Test
    public void typingAndTextInATalkReachTheOtherUser() throws Exception {
        TalkBoxSession alice = logIn("alice").get().getApp().getCurrentSession();
        connect(alice, 1001);
        // bob gets his own session in the same app through the connect service, so both users'
        // sides can be checked.
        app().getConnectService().connectSync(new PasswordLoginRequest("bob", "bob"));
        TalkBoxSession bob = app().getConnectService().getSession(1002);
        connect(bob, 1002);
        ChatSession toBob = alice.getConversationManager().getConversation(1002, false);
        ChatSession atBob = bob.getConversationManager().getConversation(1001, false);
        String text = "hello " + System.nanoTime();

        // Starting a text draft on alice's side must set the bookmark of bob's conversation to a
        // record with her id.
        toBob.startTextDraft();
        waitFor(() -> atBob.getBookmark() != null, 10000);
        assertEquals(1001, atBob.getBookmark().getItemId());
        toBob.sendText(text, null, false);
        // The wait ends once bob's buffer for alice exists and holds exactly the sent text.
        waitFor(() -> bob.getConversationManager().findBuffer(1001, false) != null
                && text.equals(bob.getConversationManager().findBuffer(1001, false).getMessage().getText()), 10000);
        ConversationSummary received = bob.getConversationManager().findBuffer(1001, false);
        assertEquals(text, received.getMessage().getText());
        assertEquals(1001, received.getMessage().getSenderId());
        // The received buffer must be marked active.
        assertTrue(received.isActive());

        toBob.startTextDraft();
        // A draft started and then cancelled must clear bob's bookmark again.
        toBob.cancelTextDraft();
        waitFor(() -> atBob.getBookmark() == null, 10000);
        assertNull(atBob.getBookmark());
    }
}
