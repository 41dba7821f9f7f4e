package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Type 37 with the network id and the session id written in a fixed 32-byte field.
 */
public class AuthPacket implements Packet {
    private static final short TYPE = 37;
    private static final int NAME_LENGTH = 32;

    private int networkId;
    private String sessionId;

    public static AuthPacket create(int networkId, String sessionId) {
        AuthPacket packet = new AuthPacket();
        packet.networkId = networkId;
        packet.sessionId = sessionId;

        return packet;
    }

    @Override
    public ByteBuffer toBuffer() {
        // Buffer capacity is the TYPE value, 37.
        ByteBuffer buf = MiscUtils.allocateBuffer(TYPE);
        BufferWriter.writeShort(buf, TYPE);
        BufferWriter.writeLong(buf, networkId);

        // Exactly 32 session id bytes are written, so the encoded id must hold at least 32 bytes.
        buf.put(sessionId.getBytes(), 0, NAME_LENGTH);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }
}
