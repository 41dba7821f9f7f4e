package unnamed;

/**
 * An AudioPacket in its wrapped form (OpusCodec.wrapPacket / unwrapPacket); not built yet.
 */
public class WrappedPacket {
}
