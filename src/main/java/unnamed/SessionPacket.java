/*
 * Writes a short type of 25, which also sizes the buffer, then the user id, the TalkBox id and the
 * session id. It finally rewinds the buffer so reading starts at offset 0.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Type 25 holding the user id, the TalkBox id and the session id.
 */
public class SessionPacket implements Packet {
    private static final short TYPE = 25;

    private BigInteger userId;
    private int tbId;
    private int sessionId;

    /**
     * Static factory that sets all three fields at once.
     */
    public static SessionPacket create(BigInteger userId, int tbId, int sessionId) {
        SessionPacket packet = new SessionPacket();
        packet.userId = userId;
        packet.tbId = tbId;
        packet.sessionId = sessionId;

        return packet;
    }

    @Override
    public ByteBuffer toBuffer() {
        ByteBuffer buf = MiscUtils.allocateBuffer(TYPE);
        BufferWriter.writeShort(buf, TYPE);
        BufferWriter.writeBigInteger(buf, userId);

        // The two int ids are widened to long and written with writeLong.
        BufferWriter.writeLong(buf, tbId);
        BufferWriter.writeLong(buf, sessionId);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }
}
