/*
 * Decodes and encodes a message made of the fixed header plus a payload of whatever bytes follow
 * it. decode lets the header parse its part, then copies the remainder. toBytes joins the header
 * bytes and the payload again, so the two round-trip.
 */
package unnamed;

/**
 * Message header followed by a data payload
 */
public class DataMessage extends MessageHeader {

    protected byte[] data;

    public static MessageHeader parseData(byte[] dataBytes) {
        return DataMessage.createFromBytes(dataBytes);
    }

    public static DataMessage createFromBytes(byte[] data) {
        DataMessage msg = new DataMessage();
        msg.decode(data);
        return msg;
    }

    @Override
    public void decode(byte[] buffer) {
        super.decode(buffer);
        // Uses super.getSize(), the header size, because this class's getSize adds the payload
        // length. Example: a 100-byte buffer with a 42-byte header yields 58 payload bytes. With
        // exactly 42 bytes, data is left as it was (null on a new instance).
        int msgSize = buffer.length - super.getSize();
        if (msgSize > 0) {
            data = new byte[msgSize];
            System.arraycopy(buffer, super.getSize(), data, 0, msgSize);
        }
    }

    @Override
    public int getSize() {
        int headerSize = super.getSize();
        int dataSize = data != null ? data.length : 0;
        return dataSize + headerSize;
    }

    @Override
    public int getPayloadLength() {
        return data != null ? data.length : 0;
    }

    @Override
    public byte[] toBytes() {
        byte[] hdrBuffer = super.toBytes();
        byte[] msgBuffer = hdrBuffer;
        // A null or empty payload returns the header bytes alone, with no extra copy.
        if (data != null && data.length > 0) {
            msgBuffer = new byte[hdrBuffer.length + data.length];
            System.arraycopy(hdrBuffer, 0, msgBuffer, 0, hdrBuffer.length);
            System.arraycopy(data, 0, msgBuffer, hdrBuffer.length, data.length);
        }
        return msgBuffer;
    }

    /**
     * The voice id of a voice start or grant, by which the stream is kept.
     */
    public int getSessionId() {
        // BigInteger.intValue keeps only the low 32 bits of the 64-bit id. A header with no id set
        // throws a NullPointerException here.
        return messageId.intValue();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void logMessage() {
        Logger.info("------- TalkBox Data Message --------");
        logFields();
        Logger.info("Msg data size : " + (data != null ? data.length : 0));
        Logger.info("--------------------------------------");
    }
}
