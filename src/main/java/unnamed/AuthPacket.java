package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Type 37 with a code and a name written in a fixed 32-byte field.
 */
public class AuthPacket implements Packet {
    private static final short TYPE = 37;
    private static final int NAME_LENGTH = 32;

    private int code;
    private String name;

    public static AuthPacket create(int code, String name) {
        AuthPacket packet = new AuthPacket();
        packet.code = code;
        packet.name = name;

        return packet;
    }

    @Override
    public ByteBuffer toBuffer() {
        // Buffer capacity is the TYPE value, 37.
        ByteBuffer buf = MiscUtils.allocateBuffer(TYPE);
        BufferWriter.writeShort(buf, TYPE);
        BufferWriter.writeLong(buf, code);

        // Exactly 32 name bytes are written, so the encoded name must hold at least 32 bytes.
        buf.put(name.getBytes(), 0, NAME_LENGTH);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }
}
