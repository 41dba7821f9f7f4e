/*
 * One buffered audio frame: a sequence number, a start timestamp and duration in the units
 * PacketQueue's playout time uses, and its bytes.
 */
package unnamed;

public class PacketLogEntry {
    public int sequence;
    public int duration;
    public int timestamp;
    public byte[] data;
}
