package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Writes packet fields at the buffer's position, in its byte order. The wire widths are one step
 * below the Java names: a short is 1 byte, an int 2 bytes, a long 4 bytes, and a BigInteger 16
 * bytes (big-endian, as ByteEncoder.bigIntegerToBytes).
 */
public class BufferWriter {

    /**
     * Reads a short from the remaining bytes; a single remaining byte is read as its unsigned
     * value (the missing high byte counts as zero).
     */
    public static short readShort(ByteBuffer buf) {
        byte[] bytes = new byte[2];
        // Never reads past the limit, so this never underflows; the position moves by at most 2.
        buf.get(bytes, 0, Math.min(2, buf.remaining()));
        return ByteEncoder.bytesToShort(bytes);
    }

    public static void writeShort(ByteBuffer buf, short value) {
        // Keeps only the low 8 bits: 300 is written as 44.
        buf.put((byte) value);
    }

    public static void writeInt(ByteBuffer buf, int value) {
        // Keeps the low 16 bits: 70000 is written as 4464.
        buf.putShort((short) value);
    }

    public static void writeLong(ByteBuffer buf, long value) {
        // The high 32 bits are dropped.
        buf.putInt((int) value);
    }

    public static void writeBigInteger(ByteBuffer buf, BigInteger value) {
        buf.put(ByteEncoder.bigIntegerToBytes(value));
    }
}
