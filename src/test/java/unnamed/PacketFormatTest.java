/*
 * Builds packets with the app's factories, checks their byte layout at fixed offsets through
 * little-endian ByteBuffers, then reads them back through the app's parsers and compares fields.
 * The tests cover the 42-byte message header with a 20-byte payload, the UDP voice frame with its
 * refused inputs, and a long message cut into 128-byte chunks and reassembled in reverse order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The wire formats the app builds and reads back: the 42-byte message header with a data payload,
 * the UDP voice frame, and the TCP framing into 128-byte chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketFormatTest {
    /**
     * 2^100 + 7 does not fit in a long, so it tests the full 16 bytes of the unsigned id field.
     */
    private static final BigInteger VOICE_ID = BigInteger.ONE.shiftLeft(100).add(BigInteger.valueOf(7));

    @Test
    public void voiceEndMessageKeepsItsFieldWidthsThroughARoundTrip() {
        // The id packet's payload is the 16-byte voice id followed by the 4-byte frame count, 20
        // bytes.
        DataMessage end = PacketFactory.createIdPacket(BigInteger.valueOf(513), 42);
        end.setSenderId(1001);
        end.setReceiverId(5001);
        end.setReceiverType((byte) 1);
        end.setMessageId(BigInteger.valueOf(0x0102030405L));
        end.setAppMsgId(77);
        end.setMsgChunkNum(1);
        end.setCreateDate(new Date(1700000000123L));

        byte[] bytes = end.toBytes();
        // The 42-byte header plus 20 bytes of payload.
        assertEquals(42 + 20, bytes.length);
        ByteBuffer wire = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets: sender at 0, receiver at 4, receiver type at 8, message id at 17, app message
        // id at 25, chunk number at 29, date at 33, message type at 41.
        assertEquals(1001, wire.getInt(0));
        assertEquals(5001, wire.getInt(4));
        assertEquals(1, bytes[8]);
        assertEquals(0x0102030405L, wire.getLong(17));
        assertEquals(77, wire.getInt(25));
        assertEquals(1, wire.getInt(29));
        assertEquals(1700000000123L, wire.getLong(33));
        // createIdPacket sets message type 36 in the header's last byte.
        assertEquals(36, bytes[41]);
        // The id is big-endian, unlike the little-endian header fields.
        assertEquals("voice id: 16 bytes big-endian", 513, new BigInteger(1, Arrays.copyOfRange(bytes, 42, 58)).intValue());
        assertEquals("frame count", 42, wire.getInt(58));

        DataMessage back = DataMessage.createFromBytes(bytes);
        assertEquals(1001, back.getSenderId());
        assertEquals(5001, back.getReceiverId());
        assertEquals(1, back.getReceiverType());
        assertEquals(BigInteger.valueOf(0x0102030405L), back.getMessageId());
        assertEquals(77, back.getAppMsgId());
        assertEquals(1700000000123L, back.getCreateDate().getTime());
        assertEquals(36, back.getMessageType());
        // The data read back is the 20 payload bytes.
        assertArrayEquals(Arrays.copyOfRange(bytes, 42, 62), back.getData());
    }

    @Test
    public void udpVoiceFrameRoundTripAndTheDatagramsParseRefuses() {
        UdpPacket frame = new UdpPacket();
        frame.setUserId(VOICE_ID);
        frame.setSequence(3);
        // Frame 3 of 960 each gives 2880.
        frame.setTimestamp(3 * 960);
        frame.setDuration(960);
        frame.setPayload(new byte[] {9, 8, 7});

        byte[] bytes = frame.toBytes();
        // A 29-byte header plus the 3 payload bytes.
        assertEquals(29 + 3, bytes.length);
        // The first byte gives the header length, and the fields follow it.
        assertEquals("header length", 29, bytes[0]);
        assertEquals(VOICE_ID, new BigInteger(1, Arrays.copyOfRange(bytes, 1, 17)));
        ByteBuffer wire = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3, wire.getInt(17));
        assertEquals(2880, wire.getInt(21));
        assertEquals(960, wire.getInt(25));

        UdpPacket back = UdpPacket.parse(bytes);
        assertEquals(VOICE_ID, back.getUserId());
        assertEquals(3, back.getSequence());
        assertEquals(2880, back.getTimestamp());
        assertEquals(960, back.getDuration());
        assertArrayEquals(new byte[] {9, 8, 7}, back.getPayload());

        // A heartbeat parses to null rather than to a voice frame.
        assertNull("keep-alive", UdpPacket.parse(new HeartbeatPacket().toBytes()));
        // Twenty-eight bytes is one short of the fixed fields.
        assertNull("shorter than the fixed fields", UdpPacket.parse(Arrays.copyOf(bytes, 28)));
        byte[] badLength = bytes.clone();
        // A header length of 40 runs past the 32-byte datagram.
        badLength[0] = 40;
        assertNull("header longer than the datagram", UdpPacket.parse(badLength));
    }

    @Test
    public void longMessageIsCutIntoCountedDownChunksAndReassembledInAnyOrder() {
        DataMessage text = PacketFactory.createBasePacket();
        text.setMessageId(BigInteger.valueOf(5));
        byte[] payload = new byte[250];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        text.setData(payload);

        List<TalkBoxPacket> chunks = PacketSplitter.packetize(text);
        // 42 + 250 = 292 bytes, and each chunk takes 120 data bytes after an 8-byte chunk header
        // (128 in all), so 120 + 120 + 52 gives three chunks.
        assertEquals(3, chunks.size());
        List<TalkBoxPacket> received = new ArrayList<>();
        int[] sizes = {120, 120, 52};
        for (int i = 0; i < 3; i++) {
            byte[] wire = chunks.get(i).toBytes();
            assertEquals(8 + sizes[i], wire.length);
            TalkBoxPacket read = TalkBoxPacket.fromBytes(wire);
            assertEquals(3, read.getTotalCount());
            assertEquals(chunks.get(0).getToken(), read.getToken());
            // Chunk numbers count down 3, 2, 1.
            assertEquals("chunks count down", 3 - i, read.getChunkNum());
            assertEquals(sizes[i], read.getDataLength());
            // The chunk's data is everything after its 8-byte header.
            read.setData(Arrays.copyOfRange(wire, 8, wire.length));
            received.add(read);
        }
        // Reversed, to show that reassembly does not rely on arrival order.
        Collections.reverse(received);

        DataMessage back = (DataMessage) MessageParser.parsePackets(received);
        // A base packet's type is 0.
        assertEquals(0, back.getMessageType());
        assertArrayEquals(payload, back.getData());

        text.setData(new byte[78]);
        List<TalkBoxPacket> single = PacketSplitter.packetize(text);
        // 42 + 78 = 120, exactly one chunk's data.
        assertEquals("42 + 78 bytes fill one chunk", 1, single.size());
        assertEquals(1, single.get(0).getTotalCount());
        assertEquals(1, single.get(0).getChunkNum());
        // An 8-byte chunk header whose first byte is 2 reads as SESSION_INVALIDATE.
        assertEquals(TalkBoxPacket.PacketMode.SESSION_INVALIDATE,
                TalkBoxPacket.fromBytes(new byte[] {2, 0, 0, 0, 3, 0, 0, 0}).getMode());
    }
}
