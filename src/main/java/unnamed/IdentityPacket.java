/*
 * Wraps one BigInteger and serializes it behind a short header. That header holds TYPE plus
 * Packet.DEFAULT_TYPE, 1 + 16 = 17, and the same sum sizes the buffer.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IdentityPacket implements Packet {
    private static final short TYPE = 1;

    private BigInteger value;

    public IdentityPacket(BigInteger value) {
        this.value = value;
    }

    @Override
    public ByteBuffer toBuffer() {
        ByteBuffer buf = MiscUtils.allocateBuffer(TYPE + DEFAULT_TYPE);

        // The cast is needed because adding two shorts yields an int in Java.
        BufferWriter.writeShort(buf, (short) (TYPE + DEFAULT_TYPE));
        // BufferWriter decides how many bytes the BigInteger takes.
        BufferWriter.writeBigInteger(buf, value);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }

    public BigInteger getValue() {
        return value;
    }

    public void setValue(BigInteger value) {
        this.value = value;
    }
}
