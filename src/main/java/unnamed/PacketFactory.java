/*
 * Creates DataMessage and MessageHeader objects stamped with the current time, most with a preset
 * message type. MessageSender then fills the routing fields through fillMessage, which also
 * replaces the date with the StarredMessage's date. The code factories build on other creators and
 * set a ByteEncoder-encoded int as data: 1111 and 9999 on the type 0 base, 5555 and 8888 on the
 * type 8 creator.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class PacketFactory {
    public static DataMessage createBasePacket() {
        DataMessage dm = new DataMessage();
        dm.setCreateDate(new Date());
        dm.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_0);

        return dm;
    }

    public static DataMessage createTypeEightPacket() {
        DataMessage dm = new DataMessage();
        dm.setCreateDate(new Date());
        dm.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_8);

        return dm;
    }

    /**
     * Only the date is set; the message type keeps DataMessage's default.
     */
    public static DataMessage createDatePacket() {
        DataMessage dm = new DataMessage();
        dm.setCreateDate(new Date());

        return dm;
    }

    /**
     * Plain header with the current date; callers must set the type and routing fields.
     */
    public static MessageHeader createMessage() {
        MessageHeader mh = new MessageHeader();
        mh.setCreateDate(new Date());

        return mh;
    }

    /**
     * The payload is the id's bytes followed directly by the chunk number's bytes. For example, if
     * the id encodes to 16 bytes and the int to 4, the data is 20 bytes, with chunkNum at offset
     * 16.
     */
    public static DataMessage createIdPacket(BigInteger id, int chunkNum) {
        DataMessage dm = new DataMessage();
        dm.setCreateDate(new Date());
        dm.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_36);

        byte[] b1 = ByteEncoder.bigIntegerToBytes(id);
        byte[] b2 = ByteEncoder.intToBytes(chunkNum);
        byte[] payload = new byte[b1.length + b2.length];

        System.arraycopy(b1, 0, payload, 0, b1.length);
        System.arraycopy(b2, 0, payload, b1.length, b2.length);

        dm.setData(payload);
        return dm;
    }

    /**
     * Type 0 with data set to the encoded int 1111.
     */
    public static DataMessage createCode1111Packet() {
        DataMessage dm = createBasePacket();

        byte[] payload = ByteEncoder.intToBytes(ProtocolConstants.Code.CODE_1111);
        dm.setData(payload);

        return dm;
    }

    public static DataMessage createCode9999Packet() {
        DataMessage dm = createBasePacket();

        byte[] payload = ByteEncoder.intToBytes(ProtocolConstants.Code.CODE_9999);
        dm.setData(payload);

        return dm;
    }

    /**
     * Built on the type 8 creator, so the 5555 and 8888 messages share their message type with the
     * opus payload in sendChained.
     */
    public static DataMessage createCode5555Packet() {
        DataMessage dm = createTypeEightPacket();

        byte[] payload = ByteEncoder.intToBytes(ProtocolConstants.Code.CODE_5555);
        dm.setData(payload);

        return dm;
    }

    public static DataMessage createCode8888Packet() {
        DataMessage dm = createTypeEightPacket();

        byte[] payload = ByteEncoder.intToBytes(ProtocolConstants.Code.CODE_8888);
        dm.setData(payload);

        return dm;
    }

    /**
     * Type 25 with no data; sendEncryptedKey sets the key bytes.
     */
    public static DataMessage createSessionPacket() {
        DataMessage dm = new DataMessage();
        dm.setCreateDate(new Date());
        dm.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_25);

        return dm;
    }

    /**
     * Type 26 variant, which sendEncryptedKey uses when an opus packet follows.
     */
    public static DataMessage createSessionEndPacket() {
        DataMessage dm = new DataMessage();
        dm.setCreateDate(new Date());
        dm.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_26);

        return dm;
    }
}
