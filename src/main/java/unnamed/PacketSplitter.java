/*
 * Splits a serialized message header into TalkBoxPackets whose data fits in MAX_SIZE minus
 * HEADER_SIZE, 120 bytes. All pieces of one message carry a shared token taken from a process-wide
 * counter. Chunk numbers count down, so the first piece carries the total and the last carries 1.
 * splitData separately cuts a byte array in two at a fixed boundary.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PacketSplitter {
    /**
     * Shared across all threads; it is read and advanced only inside the synchronized
     * nextSequence.
     */
    private static int sequence = 0;

    public static List<TalkBoxPacket> packetize(MessageHeader mh) {
        assert mh != null;
        // The path is chosen by mh.getSize(), but the pieces are cut from mh.toBytes().
        return (mh.getSize() <= TalkBoxPacket.MAX_SIZE -
                TalkBoxPacket.HEADER_SIZE) ? packetizeSingle(mh) :
                packetizeMulti(mh);
    }

    private static List<TalkBoxPacket> packetizeSingle(MessageHeader mh) {
        List<TalkBoxPacket> packets = new ArrayList<>();

        TalkBoxPacket packet = new TalkBoxPacket();
        packet.setTotalCount(1);
        packet.setToken(nextSequence());
        packet.setChunkNum(1);

        byte[] rawReq = mh.toBytes();
        int reqLen = rawReq.length;

        packet.setDataLength(reqLen);
        packet.setData(rawReq);
        packets.add(packet);

        packet.logDetails();

        return packets;
    }

    private static List<TalkBoxPacket> packetizeMulti(MessageHeader mh) {
        List<TalkBoxPacket> packets = new ArrayList<>();

        byte[] rawReq = mh.toBytes();
        int rawReqLen = rawReq.length;
        int maxSize = TalkBoxPacket.MAX_SIZE - TalkBoxPacket.HEADER_SIZE;

        int sentLen = 0, currentLen = 0;
        int token = nextSequence();

        // Example: 250 bytes over 120-byte pieces gives ceil(2.08) = 3 pieces, of 120, 120 and 10
        // bytes.
        int total = Double.valueOf(Math.ceil((float)rawReqLen / maxSize)).intValue();
        // Chunk numbers start at the total and fall by one per piece, so 3 pieces are numbered 3,
        // 2, 1 in list order.
        int chunkNum = total;

        for (int i = 0; i < total; i++) {
            TalkBoxPacket packet = new TalkBoxPacket();
            packet.setTotalCount(total);
            packet.setToken(token);
            packet.setChunkNum(chunkNum);

            // The last piece takes only what is left, so no piece copies past the end of rawReq.
            if (sentLen + maxSize > rawReqLen) {
                currentLen = rawReqLen - sentLen;
            } else {
                currentLen = maxSize;
            }

            byte[] payload = new byte[currentLen];
            System.arraycopy(rawReq, sentLen, payload, 0, currentLen);

            packet.setDataLength(currentLen);
            packet.setData(payload);
            chunkNum--;

            packets.add(packet);
            packet.logDetails();

            sentLen += currentLen;
        }

        return packets;
    }

    public static Pair<byte[], byte[]> splitData(byte[] input) {
        byte[] first, second;
        // The first part is 120 * n - 42 bytes long, where n = (length + 42) / 120. Example: 300
        // bytes gives n = 2, a 198-byte first part and a 102-byte second. 70 bytes gives n = 0,
        // returning the whole input as first and a null second.
        int n = ((input.length + 42) / 120);
        if (n == 0) {
            first = input;
            second = null;
        } else {
            first = new byte[120 * n - 42];
            System.arraycopy(input, 0, first, 0, first.length);
            second = null;

            int i = input.length - first.length;
            // The second part stays null when the input is an exact fit, e.g. 78 bytes gives n = 1
            // and a 78-byte first part.
            if (i > 0) {
                second = new byte[i];
                System.arraycopy(input, first.length, second, 0, second.length);
            }
        }

        return Pair.create(first, second);
    }

    private static synchronized int nextSequence() {
        int currentSequence = sequence;
        // Returns the value before the increment and wraps from 65535 back to 0, so tokens stay
        // within 16 bits.
        sequence = ++sequence % 65536;

        return currentSequence;
    }
}
