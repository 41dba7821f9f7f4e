package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * UDP frame: 1 length byte, 16-byte user id, three 4-byte values, then an optional payload.
 */
public class UdpPacket implements Comparable, Packet {
    private static final short HEADER_TYPE_OFFSET = 0;
    private static final short HEADER_TYPE_LENGTH = 1;
    private static final short ID_OFFSET = HEADER_TYPE_OFFSET + HEADER_TYPE_LENGTH;
    private static final short ID_LENGTH = 16;
    /**
     * Offsets run 1, 17, 21 and 25, so a full header is 29 bytes.
     */
    private static final short FIRST_LONG_OFFSET = ID_OFFSET + ID_LENGTH;
    private static final short FIRST_LONG_LENGTH = 4;
    private static final short SECOND_LONG_OFFSET = FIRST_LONG_OFFSET + FIRST_LONG_LENGTH;
    private static final short SECOND_LONG_LENGTH = 4;
    private static final short THIRD_LONG_OFFSET = SECOND_LONG_OFFSET + SECOND_LONG_LENGTH;
    private static final short THIRD_LONG_LENGTH = 4;

    private static final short HEARTBEAT_LENGTH = 5;

    private BigInteger userId;
    private long first;
    private long second;
    private long third;

    private byte[] payload;

    @Override
    public int compareTo(Object packet) {
        return compareByFirst((UdpPacket) packet);
    }

    /**
     * Returns null for a 5-byte heartbeat, a too-short buffer or a bad header length.
     */
    public static UdpPacket parse(byte[] data) {
        assert data != null;
        UdpPacket packet = null;

        if (data.length < HEADER_TYPE_LENGTH) return null;
        if (data.length == HEARTBEAT_LENGTH) {
            Logger.debug("Log_TBNetwork", "[UDP] Receive UDP HEARTBEAT!!");
        } else {
            byte[] temp = new byte[HEADER_TYPE_LENGTH];
            System.arraycopy(data, HEADER_TYPE_OFFSET, temp, 0, HEADER_TYPE_LENGTH);
            // The first byte gives the header length, which is also where the payload starts.
            short headerLength = ByteEncoder.bytesToShort(temp);

            if (headerLength < 0 || data.length < headerLength) return null;
            // Anything shorter than 29 bytes cannot hold every fixed field.
            if (data.length < THIRD_LONG_OFFSET + THIRD_LONG_LENGTH) return null;

            temp = new byte[ID_LENGTH];
            byte[] temp1 = new byte[FIRST_LONG_LENGTH];
            byte[] temp2 = new byte[SECOND_LONG_LENGTH];
            byte[] temp3 = new byte[THIRD_LONG_LENGTH];

            System.arraycopy(data, ID_OFFSET, temp, 0, ID_LENGTH);
            System.arraycopy(data, FIRST_LONG_OFFSET, temp1, 0, FIRST_LONG_LENGTH);
            System.arraycopy(data, SECOND_LONG_OFFSET, temp2, 0, SECOND_LONG_LENGTH);
            System.arraycopy(data, THIRD_LONG_OFFSET, temp3, 0, THIRD_LONG_LENGTH);

            packet = new UdpPacket();
            packet.userId = ByteEncoder.bytesToBigInteger(temp);
            packet.first = ByteEncoder.bytesToLong(temp1);
            packet.second = ByteEncoder.bytesToLong(temp2);
            packet.third = ByteEncoder.bytesToLong(temp3);

            // The payload stays null when nothing follows the header.
            if (data.length > headerLength) {
                int payloadLength = data.length - headerLength;

                packet.payload = new byte[payloadLength];
                System.arraycopy(data, headerLength, packet.payload, 0, payloadLength);
            }
        }

        return packet;
    }

    @Override
    public ByteBuffer toBuffer() {
        ByteBuffer buf = MiscUtils.allocateBuffer(
                HEADER_TYPE_LENGTH + ID_LENGTH + FIRST_LONG_LENGTH +
                        SECOND_LONG_LENGTH + THIRD_LONG_LENGTH +
                        (payload != null ? payload.length : 0)
        );

        // Writes 29 as the header length, the offset parse uses to find the payload.
        BufferWriter.writeShort(buf, (short) (HEADER_TYPE_LENGTH + ID_LENGTH +
                FIRST_LONG_LENGTH + SECOND_LONG_LENGTH + THIRD_LONG_LENGTH));
        BufferWriter.writeBigInteger(buf, userId);
        BufferWriter.writeLong(buf, first);
        BufferWriter.writeLong(buf, second);
        BufferWriter.writeLong(buf, third);

        if (payload != null) {
            buf.put(payload);
        }
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }

    public BigInteger getUserId() {
        return userId;
    }

    public void setUserId(BigInteger userId) {
        this.userId = userId;
    }

    public long getFirst() {
        return first;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    public long getSecond() {
        return second;
    }

    public void setSecond(long second) {
        this.second = second;
    }

    public long getThird() {
        return third;
    }

    public void setThird(long third) {
        this.third = third;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int compareByFirst(UdpPacket pkt) {
        return first < pkt.first ? -1 :
                first > pkt.first ? 1 : 0;
    }
}
