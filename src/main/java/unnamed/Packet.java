/*
 * Serialization contract; IdentityPacket adds DEFAULT_TYPE to its own type.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface Packet {
    short DEFAULT_TYPE = 16;

    byte[] toBytes();
    ByteBuffer toBuffer();
}
