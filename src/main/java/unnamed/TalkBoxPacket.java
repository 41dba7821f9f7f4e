/*
 * Represents one framed chunk: a header of total count, token, chunk number and data length,
 * followed by the data. PacketSplitter fills instances for sending. toBuffer writes the four
 * fields through BufferWriter.writeInt, then the data. fromBytes reads only the header, two bytes
 * per field, and leaves data unset. It maps one fixed header pattern to the SESSION_INVALIDATE
 * mode. Packets sort by chunk number, highest first.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TalkBoxPacket implements Comparable, Packet {
    /**
     * Frame limit; PacketSplitter keeps data at 128 - 8 = 120 bytes per frame.
     */
    public static final short MAX_SIZE = 128;
    public static final short HEADER_SIZE = 8;
    private static final short TOTAL_COUNT_OFFSET = 0;
    private static final short TOTAL_COUNT_LENGTH = 2;
    /**
     * Each offset chains from the previous field, giving 0, 2, 4 and 6.
     */
    private static final short TOKEN_OFFSET = TOTAL_COUNT_OFFSET + TOTAL_COUNT_LENGTH;
    private static final short TOKEN_LENGTH = 2;
    private static final short CHUNK_NUM_OFFSET = TOKEN_OFFSET + TOKEN_LENGTH;
    private static final short CHUNK_NUM_LENGTH = 2;
    private static final short DATA_LENGTH_OFFSET = CHUNK_NUM_OFFSET + CHUNK_NUM_LENGTH;
    private static final short DATA_LENGTH_LENGTH = 2;

    protected int totalCount;
    protected int token;
    protected int chunkNum;
    protected int dataLength;
    /**
     * Set by fromBytes to the data length plus the header size, the full frame size the header
     * announces, e.g. 100 + 8 = 108.
     */
    protected int reserved;
    protected byte[] data;

    /**
     * NORMAL unless fromBytes sees the invalidate pattern; no setter changes it.
     */
    protected PacketMode mode;

    @Override
    public int compareTo(Object packet) {
        // The cast is unchecked, so comparing with any other type throws ClassCastException.
        return compareByChunk((TalkBoxPacket) packet);
    }

    public TalkBoxPacket() {
        this(PacketMode.NORMAL);
    }

    public TalkBoxPacket(PacketMode mode) {
        this.mode = mode;
    }

    public static TalkBoxPacket fromBytes(byte[] packet) {
        // The assert runs only with assertions enabled; otherwise a shorter array fails inside
        // System.arraycopy.
        assert packet != null && packet.length >= HEADER_SIZE;

        byte[] totalCount = new byte[2];
        byte[] token = new byte[2];
        byte[] chunkNum = new byte[2];
        byte[] dataLength = new byte[2];

        System.arraycopy(packet, TOTAL_COUNT_OFFSET, totalCount, 0, 2);
        System.arraycopy(packet, TOKEN_OFFSET, token, 0, 2);
        System.arraycopy(packet, CHUNK_NUM_OFFSET, chunkNum, 0, 2);
        System.arraycopy(packet, DATA_LENGTH_OFFSET, dataLength, 0, 2);

        int totalCountNum = ByteEncoder.bytesToInt(totalCount);
        int tokenNum = ByteEncoder.bytesToInt(token);
        int chunkNumNum = ByteEncoder.bytesToInt(chunkNum);

        TalkBoxPacket pkt;
        // Total 2, token 0 and chunk 3 mark a session-invalidate frame. That packet carries no
        // other fields, and its length field is not read.
        if (totalCountNum == 2 && tokenNum == 0
                && chunkNumNum == 3) {
            pkt = new TalkBoxPacket(PacketMode.SESSION_INVALIDATE);
        } else {
            int dataLengthNum = ByteEncoder.bytesToInt(dataLength);
            pkt = new TalkBoxPacket();

            pkt.setTotalCount(totalCountNum);
            pkt.setToken(tokenNum);
            pkt.setChunkNum(chunkNumNum);
            pkt.setDataLength(dataLengthNum);
            pkt.setReserved(dataLengthNum + HEADER_SIZE);
        }

        return pkt;
    }

    @Override
    public ByteBuffer toBuffer() {
        assert data != null;

        // The size uses data.length while the header carries the dataLength field, so callers set
        // both to the same value, as PacketSplitter does.
        ByteBuffer buf = MiscUtils.allocateBuffer(data.length + HEADER_SIZE);

        BufferWriter.writeInt(buf, totalCount);
        BufferWriter.writeInt(buf, token);
        BufferWriter.writeInt(buf, chunkNum);
        BufferWriter.writeInt(buf, dataLength);

        buf.put(data);
        ((Buffer) buf).position(0);

        return buf;
    }

    @Override
    public byte[] toBytes() {
        return toBuffer().array();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public int getChunkNum() {
        return chunkNum;
    }

    public void setChunkNum(int chunkNum) {
        this.chunkNum = chunkNum;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the caller's array as given.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public PacketMode getMode() {
        return mode;
    }

    /**
     * Returns -1 when this chunk number is higher, so a sort orders descending (3, 2, 1), matching
     * PacketSplitter's list order.
     */
    public int compareByChunk(TalkBoxPacket pkt) {
        return chunkNum > pkt.chunkNum ? -1 :
                chunkNum < pkt.chunkNum ? 1 : 0;
    }

    public void logDetails() {
        Logger.verbose("------- TalkBox Packet --------");
        Logger.verbose("total packet count : " + totalCount);
        Logger.verbose("token : " + token);
        Logger.verbose("chunkNum : " + chunkNum);
        Logger.verbose("data length : " + dataLength);
        Logger.verbose("-------------------------------");
    }

    public enum PacketMode {
        NORMAL,
        SESSION_INVALIDATE
    }
}
