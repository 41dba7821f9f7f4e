/*
 * Parses and writes a datagram. Its header is one type byte, a 16-byte user id, and four-byte
 * sequence, timestamp and duration fields, 29 bytes in all, followed by an optional payload. parse
 * reads the first byte as the header length and takes everything after that length as payload. A
 * 5-byte datagram is logged as a heartbeat and yields null. Packets sort by sequence, lowest
 * first.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UdpPacket implements Comparable, Packet {
    private static final short HEADER_TYPE_OFFSET = 0;
    private static final short HEADER_TYPE_LENGTH = 1;
    /**
     * Each offset chains from the previous field: 0, 1, 17, 21, 25.
     */
    private static final short ID_OFFSET = HEADER_TYPE_OFFSET + HEADER_TYPE_LENGTH;
    private static final short ID_LENGTH = 16;
    private static final short SEQUENCE_OFFSET = ID_OFFSET + ID_LENGTH;
    private static final short SEQUENCE_LENGTH = 4;
    private static final short TIMESTAMP_OFFSET = SEQUENCE_OFFSET + SEQUENCE_LENGTH;
    private static final short TIMESTAMP_LENGTH = 4;
    private static final short DURATION_OFFSET = TIMESTAMP_OFFSET + TIMESTAMP_LENGTH;
    private static final short DURATION_LENGTH = 4;

    /**
     * A datagram of exactly this many bytes is logged as a heartbeat and not parsed.
     */
    private static final short HEARTBEAT_LENGTH = 5;

    private BigInteger userId;
    private long sequence;
    private long timestamp;
    private long duration;

    /**
     * Null when parse finds no bytes after the header; toBuffer then writes only the header.
     */
    private byte[] payload;

    @Override
    public int compareTo(Object packet) {
        // The cast is unchecked, so comparing with any other type throws ClassCastException.
        return compareBySequence((UdpPacket) packet);
    }

    public static UdpPacket parse(byte[] data) {
        assert data != null;
        UdpPacket packet = null;

        // An empty array returns null before any field is read.
        if (data.length < HEADER_TYPE_LENGTH) return null;
        // This branch leaves packet null, so callers get null for a heartbeat just as for
        // malformed input.
        if (data.length == HEARTBEAT_LENGTH) {
            Logger.debug("Log_TBNetwork", "[UDP] Receive UDP HEARTBEAT!!");
        } else {
            byte[] temp = new byte[HEADER_TYPE_LENGTH];
            System.arraycopy(data, HEADER_TYPE_OFFSET, temp, 0, HEADER_TYPE_LENGTH);
            // The first byte gives the header length, so the payload starts at that offset rather
            // than at a fixed 29.
            short headerLength = ByteEncoder.bytesToShort(temp);

            // Rejects a negative length or one past the end of the data.
            if (headerLength < 0 || data.length < headerLength) return null;
            // All 29 header bytes are required even when the declared length is smaller.
            if (data.length < DURATION_OFFSET + DURATION_LENGTH) return null;

            temp = new byte[ID_LENGTH];
            byte[] temp1 = new byte[SEQUENCE_LENGTH];
            byte[] temp2 = new byte[TIMESTAMP_LENGTH];
            byte[] temp3 = new byte[DURATION_LENGTH];

            System.arraycopy(data, ID_OFFSET, temp, 0, ID_LENGTH);
            System.arraycopy(data, SEQUENCE_OFFSET, temp1, 0, SEQUENCE_LENGTH);
            System.arraycopy(data, TIMESTAMP_OFFSET, temp2, 0, TIMESTAMP_LENGTH);
            System.arraycopy(data, DURATION_OFFSET, temp3, 0, DURATION_LENGTH);

            packet = new UdpPacket();
            packet.userId = ByteEncoder.bytesToBigInteger(temp);
            packet.sequence = ByteEncoder.bytesToLong(temp1);
            packet.timestamp = ByteEncoder.bytesToLong(temp2);
            packet.duration = ByteEncoder.bytesToLong(temp3);

            // Example: 40 bytes with header length 29 gives an 11-byte payload from offset 29. If
            // the two are equal, payload stays null.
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
        // 1 + 16 + 4 + 4 + 4 = 29, plus the payload length when there is one.
        ByteBuffer buf = MiscUtils.allocateBuffer(
                HEADER_TYPE_LENGTH + ID_LENGTH + SEQUENCE_LENGTH +
                        TIMESTAMP_LENGTH + DURATION_LENGTH +
                        (payload != null ? payload.length : 0)
        );

        // The header length written is the fixed 29, whatever the payload.
        BufferWriter.writeShort(buf, (short) (HEADER_TYPE_LENGTH + ID_LENGTH +
                SEQUENCE_LENGTH + TIMESTAMP_LENGTH + DURATION_LENGTH));
        BufferWriter.writeBigInteger(buf, userId);
        BufferWriter.writeLong(buf, sequence);
        BufferWriter.writeLong(buf, timestamp);
        BufferWriter.writeLong(buf, duration);

        // A null payload adds nothing, matching the zero added to the allocated size.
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

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Ascending by sequence, so a sort puts the lowest sequence first, the reverse of
     * TalkBoxPacket's ordering.
     */
    public int compareBySequence(UdpPacket pkt) {
        return sequence < pkt.sequence ? -1 :
                sequence > pkt.sequence ? 1 : 0;
    }
}
