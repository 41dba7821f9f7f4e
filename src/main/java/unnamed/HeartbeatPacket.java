/*
 * Builds a fixed keep-alive packet. It writes a short type of 5, then a long value of 0, and
 * rewinds the buffer so reading starts at offset 0.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HeartbeatPacket implements Packet {
    private static final short TYPE = 5;
    /**
     * The buffer size reuses the type value, 5.
     */
    private static final short LENGTH = TYPE;
    private static final int VALUE = 0;

    @Override
    public ByteBuffer toBuffer() {
        ByteBuffer buf = MiscUtils.allocateBuffer(LENGTH);
        BufferWriter.writeShort(buf, TYPE);
        BufferWriter.writeLong(buf, VALUE);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }
}
