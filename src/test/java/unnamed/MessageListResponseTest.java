/*
 * Checks the message list parsers on a wall reply with odd entries, on an error reply, on a reply
 * without data, and on a voice reply with a missing duration. Each test builds a JSON reply,
 * passes it to the parser with the cache flag false or through parseMessages, and reads back the
 * success flag, the cache flag and the parsed entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageListResponseTest {

    @Test
    public void wallReplyKeepsObjectEntriesAndReadsOnlyTheFirstFile() throws Exception {
        // There are three entries: a file message with two files, a plain string, and an empty
        // object.
        MessageListResponse response = MessageListResponse.parseMessageList(new JSONObject("{\"data\":["
                + "{\"id\":\"7\",\"senderId\":1002,\"datetime\":1700000000000,\"jsonHeader\":{\"type\":3,\"file\":["
                + "{\"name\":\"a.jpg\",\"contentType\":\"image/jpeg\",\"fileUrl\":\"http://h/f1.jpg\",\"previewUrl\":\"http://h/p1.jpg\"},"
                + "{\"fileUrl\":\"http://h/f2.jpg\"}]}},"
                + "\"not an object\",{}]}"), false);

        assertTrue(response.isSuccess());
        assertFalse(response.isFromCache());
        List<DiscreteMessage> messages = response.getMessages();
        // The string is dropped but the empty object is kept, which makes two messages.
        assertEquals(2, messages.size());
        DiscreteMessage image = messages.get(0);
        assertEquals("7", image.id);
        assertEquals(1002, image.senderId);
        assertEquals(1700000000000L, image.datetime);
        assertEquals(DiscreteMessage.TYPE_FILE, image.getType());
        assertEquals("http://h/f1.jpg", image.getFileUrl());
        // With only fileUrl given, the link equals the file URL.
        assertEquals("http://h/f1.jpg", image.getFileLink());
        assertEquals("http://h/p1.jpg", image.getPreviewUrl());
        assertEquals("a.jpg", image.getFileName());
        // With no dimensions given, the preview size is 0 by 0.
        assertArrayEquals(new int[] {0, 0}, image.getPreviewDimensions());
        // A file message has empty content, while the bare entry below has null content.
        assertEquals("", image.getContent());

        DiscreteMessage bare = messages.get(1);
        // The empty object gives the defaults: empty id, sender 0, type -1 and null content and
        // URLs.
        assertEquals("", bare.id);
        assertEquals(0, bare.senderId);
        assertEquals(-1, bare.getType());
        assertNull(bare.getContent());
        assertNull(bare.getFileUrl());
        assertNull(bare.getPreviewUrl());
    }

    @Test
    public void errorReplyHasNoListAndAReplyWithoutDataAnEmptyOne() throws Exception {
        MessageListResponse error = MessageListResponse.parseMessageList(new JSONObject(
                "{\"error\":{\"code\":\"1\",\"msgCode\":\"100\",\"message\":\"invalid token\"},\"data\":[{\"id\":\"1\"}]}"),
                false);
        assertFalse(error.isSuccess());
        assertEquals(Integer.valueOf(100), error.getMsgCode());
        // The error wins: the data array is not read, so there is no list at all rather than an
        // empty one.
        assertNull(error.getMessages());

        // parseMessages rather than parseMessageList: with no data it still succeeds, with the
        // cache flag set and an empty list.
        MessageListResponse empty = MessageListResponse.parseMessages(new JSONObject("{\"timestamp\":\"1\"}"));
        assertTrue(empty.isSuccess());
        assertTrue(empty.isFromCache());
        assertTrue(empty.getMessages().isEmpty());
    }

    @Test
    public void voiceReplySkipsAnEntryWithoutDurationAndKeepsTheOthers() throws Exception {
        // The second entry has no duration, so it is skipped and the first is kept.
        AudioMessageList response = AudioMessageList.createListWithFlag(new JSONObject("{\"data\":["
                + "{\"id\":\"5\",\"senderId\":1002,\"datetime\":1700000000000,\"duration\":\"3.5\"},"
                + "{\"id\":\"6\",\"senderId\":1003,\"datetime\":1700000001000}]}"), false);

        assertTrue(response.isSuccess());
        assertFalse(response.isFromCache());
        List<AudioMessage> messages = response.getAudioMessages();
        assertEquals(1, messages.size());
        AudioMessage voice = messages.get(0);
        assertEquals("5", voice.messageId);
        assertEquals(1002, voice.senderId);
        assertEquals(1700000000000L, voice.datetime);
        // The duration string 3.5 is read as a float.
        assertEquals(3.5f, voice.duration, 0f);
    }
}
