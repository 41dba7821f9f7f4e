/*
 * Reads and writes the fixed 42-byte header that starts each message. decode copies each field
 * from its offset and converts it with ByteEncoder or BufferWriter; toBytes writes the same fields
 * in the same order into a buffer from MiscUtils.allocateBuffer. The two methods must stay in step
 * with the offset table, including the 4 unused bytes at 13–16, or a written header won't parse
 * back. Headers order themselves by chunk number.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Message header of HEADER_SIZE bytes:
 *
 * | SENDER ID | RECEIVER ID | RECEIVER TYPE | LATITUDE | LONGITUDE | UNUSED | MESSAGE ID | APP MESSAGE ID | CHUNK NUMBER | CREATE DATE | MESSAGE TYPE |
 * |     4     |      4      |       1       |    2     |     2     |   4    |     8      |       4        |      4       |      8      |      1       |
 */
public class MessageHeader implements Comparable {

    protected static final short SENDER_ID_OFFSET = 0;

    protected static final short SENDER_ID_LENGTH = 4;

    protected static final short RECEIVER_ID_OFFSET = 4;

    protected static final short RECEIVER_ID_LENGTH = 4;

    protected static final short RECEIVER_TYPE_OFFSET = 8;

    protected static final short RECEIVER_TYPE_LENGTH = 1;

    protected static final short LAT_OFFSET = 9;

    protected static final short LAT_LENGTH = 2;

    protected static final short LON_OFFSET = 11;

    protected static final short LON_LENGTH = 2;

    /**
     * Bytes 13–16 are the unused gap, so the message id starts at 17 rather than 13.
     */
    protected static final short MESSAGE_ID_OFFSET = 17;

    protected static final short MESSAGE_ID_LENGTH = 8;

    protected static final short APP_MSG_ID_OFFSET = 25;

    protected static final short APP_MSG_ID_LENGTH = 4;

    protected static final short MSG_CHUNK_OFFSET = 29;

    protected static final short MSG_CHUNK_LENGTH = 4;

    protected static final short CREATE_DATE_OFFSET = 33;

    protected static final short CREATE_DATE_LENGTH = 8;

    protected static final short MESSAGE_TYPE_OFFSET = 41;

    protected static final short MESSAGE_TYPE_LENGTH = 1;

    /**
     * The last field ends here: MESSAGE_TYPE_OFFSET 41 plus its length 1 gives 42.
     */
    public static final short HEADER_SIZE = 42;

    /**
     * Message ID
     */
    protected BigInteger messageId;

    /**
     * Application message id
     */
    protected int appMsgId;

    /**
     * Message chunk number
     */
    protected int msgChunkNum;

    /**
     * Message creation date
     */
    protected Date createDate;

    /**
     * Message type
     */
    protected short messageType;

    protected int senderId;

    protected int receiverId;

    protected byte receiverType;

    /**
     * Latitude and longitude are floats in memory but travel as 2-byte shorts. toBytes truncates
     * them toward zero (12.7 becomes 12), and values outside the short range wrap (40000 becomes
     * -25536).
     */
    protected float lat;

    protected float lon;

    /**
     * The raw Comparable compares chunk numbers; any argument that is not a MessageHeader throws a
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareChunk((MessageHeader) another);
    }

    public static MessageHeader parse(byte[] data) {
        MessageHeader msg = new MessageHeader();

        msg.decode(data);

        return msg;
    }

    public void decode(byte[] data) {
        // The assert runs only when assertions are enabled; otherwise a buffer shorter than 42
        // bytes fails in System.arraycopy with an index exception.
        assert data != null && data.length >= HEADER_SIZE;

        byte[] sender = new byte[SENDER_ID_LENGTH];
        byte[] receiver = new byte[RECEIVER_ID_LENGTH];
        byte[] receiverType = new byte[RECEIVER_TYPE_LENGTH];
        byte[] lat = new byte[LAT_LENGTH];
        byte[] lon = new byte[LON_LENGTH];
        byte[] id = new byte[MESSAGE_ID_LENGTH];
        byte[] appMsgId = new byte[APP_MSG_ID_LENGTH];
        byte[] msgChunkNum = new byte[MSG_CHUNK_LENGTH];
        byte[] createDate = new byte[CREATE_DATE_LENGTH];
        byte[] messageType = new byte[MESSAGE_TYPE_LENGTH];

        System.arraycopy(data, SENDER_ID_OFFSET, sender, 0, SENDER_ID_LENGTH);
        System.arraycopy(data, RECEIVER_ID_OFFSET, receiver, 0, RECEIVER_ID_LENGTH);
        System.arraycopy(data, RECEIVER_TYPE_OFFSET, receiverType, 0, RECEIVER_TYPE_LENGTH);
        System.arraycopy(data, LAT_OFFSET, lat, 0, LAT_LENGTH);
        System.arraycopy(data, LON_OFFSET, lon, 0, LON_LENGTH);
        System.arraycopy(data, MESSAGE_ID_OFFSET, id, 0, MESSAGE_ID_LENGTH);
        System.arraycopy(data, APP_MSG_ID_OFFSET, appMsgId, 0, APP_MSG_ID_LENGTH);
        System.arraycopy(data, MSG_CHUNK_OFFSET, msgChunkNum, 0, MSG_CHUNK_LENGTH);
        System.arraycopy(data, CREATE_DATE_OFFSET, createDate, 0, CREATE_DATE_LENGTH);
        System.arraycopy(data, MESSAGE_TYPE_OFFSET, messageType, 0, MESSAGE_TYPE_LENGTH);

        this.senderId = ByteEncoder.bytesToInt(sender);
        this.receiverId = ByteEncoder.bytesToInt(receiver);
        this.receiverType = receiverType[0];

        // Each coordinate goes through its own 2-byte buffer. flip rewinds it so readShort starts
        // at byte 0, and the byte order is whatever MiscUtils.allocateBuffer sets.
        ByteBuffer bb_lat = MiscUtils.allocateBuffer(LAT_LENGTH);
        bb_lat.put(lat);
        ((Buffer) bb_lat).flip();
        this.lat = BufferWriter.readShort(bb_lat);
        ByteBuffer bb_lon = MiscUtils.allocateBuffer(LON_LENGTH);
        bb_lon.put(lon);
        ((Buffer) bb_lon).flip();
        this.lon = BufferWriter.readShort(bb_lon);
        Logger.debug("BatchDownload", "Float: " + Float.toString(this.lat) +"/"+Float.toString(this.lon));

        // BigInteger.valueOf keeps the sign, so an id with its top bit set decodes as a negative
        // number.
        this.messageId = BigInteger.valueOf(ByteEncoder.bytesToLong(id));
        this.appMsgId = ByteEncoder.bytesToInt(appMsgId);
        this.msgChunkNum = ByteEncoder.bytesToInt(msgChunkNum);
        // The 8 bytes are read as epoch milliseconds for Date.
        this.createDate = new Date(ByteEncoder.bytesToLong(createDate));
        ByteBuffer _msgBuffer_ = MiscUtils.allocateBuffer(2);
        _msgBuffer_.put(messageType[0]);
        ((Buffer) _msgBuffer_).flip();
        this.messageType = BufferWriter.readShort(_msgBuffer_);
    }

    public int getSize() {
        return HEADER_SIZE;
    }

    public int getPayloadLength() {
        return 0;
    }

    /**
     * messageId and createDate must be set before this call, or it throws a NullPointerException.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = MiscUtils.allocateBuffer(HEADER_SIZE);

        buffer.putInt(this.senderId);
        buffer.putInt(this.receiverId);
        buffer.put(this.receiverType);
        buffer.putShort((short) this.lat);
        buffer.putShort((short) this.lon);
        // A float 0.0 fills the 4 unused bytes at offset 13 with zero bits.
        buffer.putFloat(0);
        // longValue keeps only the low 64 bits, so an id wider than a long is cut silently.
        buffer.putLong(this.messageId.longValue());
        buffer.putInt(this.appMsgId);
        buffer.putInt(this.msgChunkNum);
        buffer.putLong(this.createDate.getTime());
        // Writes the low byte into the last 1-byte slot of the 42-byte buffer.
        BufferWriter.writeShort(buffer, this.messageType);
        ((Buffer) buffer).flip();
        return buffer.array();
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getReceiverId() {
        return receiverId;
    }
    public byte getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(byte receiverType) {
        this.receiverType = receiverType;
    }
    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public BigInteger getMessageId() {
        return messageId;
    }

    public void setMessageId(BigInteger messageId) {
        this.messageId = messageId;
    }

    public int getAppMsgId() {
        return appMsgId;
    }

    public void setAppMsgId(int appMsgId) {
        this.appMsgId = appMsgId;
    }

    public int getMsgChunkNum() {
        return msgChunkNum;
    }

    public void setMsgChunkNum(int msgChunk) {
        this.msgChunkNum = msgChunk;
    }

    public Date getCreateDate() {
        return createDate;
    }

    // Creation date in milliseconds
    public long getCreateTime() {
        return createDate.getTime();
    }

    public void setCreateDate(Date date) {
        // Stores a copy, so later changes to the caller's Date don't reach the header;
        // getCreateDate still returns the stored object itself.
        this.createDate = new Date(date.getTime());
    }

    public short getMessageType() {
        return messageType;
    }

    public void setMessageType(short messageType) {
        this.messageType = messageType;
    }

    /**
     * Uses comparisons rather than subtraction, so extreme chunk numbers can't overflow. Example:
     * chunk 2 against chunk 5 gives -1.
     */
    public int compareChunk(MessageHeader msg) {
        if (msgChunkNum > msg.msgChunkNum) {
            return 1;
        }
        if (msgChunkNum < msg.msgChunkNum) {
            return -1;
        }
        return 0;
    }

    /**
     * Logs header fields
     */
    public void logFields() {
        Logger.info("senderId " + senderId);
        Logger.info("receiverId : " + receiverId);
        Logger.info("receiverType : " + receiverType);
        Logger.info("lat : " + lat);
        Logger.info("lon : " + lon);
        Logger.info("id : " + messageId);
        Logger.info("appMsgId : " + appMsgId);
        Logger.info("msgChunkNum : " + msgChunkNum);
        Logger.info("createDate : " + createDate.toLocaleString());
        Logger.info("messageType : " + messageType);
    }

    /**
     * Logs message as ack message type
     */
    public void logMessage() {
        Logger.info("------- TalkBox Ack Message --------");
        logFields();
        Logger.info("------------------------------------");
    }
}
