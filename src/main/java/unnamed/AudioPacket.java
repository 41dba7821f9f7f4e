package unnamed;

/**
 * A slice of audio as OpusCodec.toPackets would cut it; OpusCodec does not build them yet.
 */
public class AudioPacket {
}
