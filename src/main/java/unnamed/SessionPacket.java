package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Type 25 holding a BigInteger and two ints.
 */
public class SessionPacket implements Packet {
    private static final short TYPE = 25;

    private BigInteger value;
    private int first;
    private int second;

    public static SessionPacket create(BigInteger value, int first, int second) {
        SessionPacket packet = new SessionPacket();
        packet.value = value;
        packet.first = first;
        packet.second = second;

        return packet;
    }

    @Override
    public ByteBuffer toBuffer() {
        // Buffer capacity is the TYPE value, 25, and must hold the type, the value and both ints.
        ByteBuffer buf = MiscUtils.allocateBuffer(TYPE);
        BufferWriter.writeShort(buf, TYPE);
        BufferWriter.writeBigInteger(buf, value);

        BufferWriter.writeLong(buf, first);
        BufferWriter.writeLong(buf, second);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }
}
