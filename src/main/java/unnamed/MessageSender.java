/*
 * Most send methods build a header or DataMessage, fill it through fillMessage, buildMessage,
 * buildZeroedMessage or copyMessage, and pass it to TalkBoxSession.sendTcpMessage. Outbound chat
 * messages take sender, receiver, group flag, location and app message id from a StarredMessage.
 * Replies instead copy an incoming header and only swap its message type. The chained sequence has
 * a fixed order: a 5555 code message, an optional opus payload, then an 8888 code message, with
 * chunk numbers rising by one. Each build* method mirrors a send* method, minus the final
 * sendTcpMessage.
 */
package unnamed;

import java.math.BigInteger;

/**
 * Builds protocol messages from a StarredMessage and sends them over the session's TCP channel;
 * build* variants return the message unsent.
 */
public class MessageSender {
    /**
     * Tag passed to Logger.debug for the voice start and voice end requests.
     */
    private static final String LOG_TAG = "Log_TBNetwork";

    public static boolean sendVoiceStart(TalkBoxSession session, StarredMessage message) {
        assert session != null;
        assert message != null;

        // Voice start goes out with latitude and longitude zeroed, while the other
        // StarredMessage-based headers copy them.
        MessageHeader header = buildZeroedMessage(message, ProtocolConstants.MessageType.MESSAGE_TYPE_34);

        Logger.debug(LOG_TAG, "Request voice start");
        return session.sendTcpMessage(header);
    }

    public static boolean sendVoiceEnd(TalkBoxSession session, StarredMessage message, BigInteger id, int chunkNum) {
        assert session != null;
        assert message != null;

        // The id and chunk number travel inside the data. fillMessage then sets the header's own
        // chunk number to 1.
        DataMessage dm = PacketFactory.createIdPacket(id, chunkNum);
        fillMessage(message, dm, 1);
        Logger.debug(LOG_TAG, "Request Voice End");
        return session.sendTcpMessage(dm);
    }

    public static boolean sendHeartbeat(TalkBoxSession session, StarredMessage message, int chunkNum) {
        assert session != null;
        assert message != null;

        // Heartbeat is a type 0 DataMessage whose data is the encoded int 1111.
        DataMessage dm = PacketFactory.createCode1111Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();
        return session.sendTcpMessage(dm);
    }

    public static DataMessage buildHeartbeat(StarredMessage message, int chunkNum) {
        assert message != null;

        DataMessage dm = PacketFactory.createCode1111Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();
        return dm;
    }

    public static boolean sendPayload(TalkBoxSession session, StarredMessage message, byte[] payload, int chunkNum) {
        assert session != null;
        assert message != null;
        assert payload != null;

        DataMessage dm = PacketFactory.createBasePacket();

        // fillMessage never touches the data, so the caller's bytes stay as the whole payload
        // whichever of the two calls runs first.
        dm.setData(payload);
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return session.sendTcpMessage(dm);
    }

    public static DataMessage buildPayload(StarredMessage message, byte[] payload, int chunkNum) {
        assert message != null;
        assert payload != null;

        DataMessage dm = PacketFactory.createBasePacket();

        dm.setData(payload);
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return dm;
    }

    public static boolean sendVerify9999(TalkBoxSession session, StarredMessage message, int chunkNum) {
        assert session != null;
        assert message != null;

        // Type 0 message with data set to the encoded int 9999.
        DataMessage dm = PacketFactory.createCode9999Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return session.sendTcpMessage(dm);
    }

    public static DataMessage buildVerify9999(StarredMessage message, int chunkNum) {
        assert message != null;

        DataMessage dm = PacketFactory.createCode9999Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return dm;
    }

    /**
     * Trace with chunkNum 2 and an opus packet: 5555 goes out as chunk 2, the opus payload as
     * chunk 3, and 8888 as chunk 4. Without an opus packet, 8888 goes out as chunk 3.
     */
    public static boolean sendChained(TalkBoxSession session, StarredMessage message, int chunkNum) {
        assert session != null;
        assert message != null;

        // This result is overwritten by the final send, and the opus send's result is not kept, so
        // only the 8888 send decides the return value.
        boolean result = sendVerify5555(session, message, chunkNum);
        if (message.getOpusPacket() != null) {
            DataMessage dm = PacketFactory.createTypeEightPacket();
            dm.setData(message.getOpusPacket().getPayload());
            // Advances the local copy, so the final 8888 message is numbered one past the payload.
            chunkNum += 1;

            fillMessage(message, dm, chunkNum);
            dm.logMessage();

            session.sendTcpMessage(dm);
        }

        result = sendVerify8888(session, message, chunkNum + 1);
        return result;
    }

    /**
     * Build-only form of the middle step of sendChained. It returns null when the message has no
     * opus packet, so callers check before sending.
     */
    public static DataMessage buildOptional(StarredMessage message, int chunkNum) {
        assert message != null;

        DataMessage dm;
        if (message.getOpusPacket() != null) {
            dm = PacketFactory.createTypeEightPacket();
            dm.setData(message.getOpusPacket().getPayload());

            fillMessage(message, dm, chunkNum);
            dm.logMessage();

            return dm;
        } else {
            dm = null;
        }

        return dm;
    }

    public static boolean sendCancel(TalkBoxSession session, StarredMessage message) {
        assert session != null;
        assert message != null;

        // Cancel is a bare header of type 10 with chunk 1 and a fresh creation date from
        // PacketFactory.
        MessageHeader header = buildMessage(message, ProtocolConstants.MessageType.MESSAGE_TYPE_10);
        header.logMessage();
        return session.sendTcpMessage(header);
    }

    /**
     * Build-only form of the first step of sendChained. The send form is private and reached only
     * through sendChained.
     */
    public static DataMessage buildVerify5555(StarredMessage message, int chunkNum) {
        assert message != null;

        DataMessage dm = PacketFactory.createCode5555Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return dm;
    }

    private static boolean sendVerify5555(TalkBoxSession session, StarredMessage message, int chunkNum) {
        assert session != null;
        assert message != null;

        DataMessage dm = PacketFactory.createCode5555Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return session.sendTcpMessage(dm);
    }

    /**
     * Type 8 DataMessage with 8888 as data, the build-only form of the last step of sendChained.
     */
    public static DataMessage buildVerify8888(StarredMessage message, int chunkNum) {
        assert message != null;

        DataMessage dm = PacketFactory.createCode8888Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return dm;
    }

    private static boolean sendVerify8888(TalkBoxSession session, StarredMessage message, int chunkNum) {
        assert session != null;
        assert message != null;

        DataMessage dm = PacketFactory.createCode8888Packet();
        fillMessage(message, dm, chunkNum);
        dm.logMessage();

        return session.sendTcpMessage(dm);
    }

    /**
     * Puts the StarredMessage's message id in the sender field and always zeroes the header's own
     * message id.
     */
    private static void fillMessage(StarredMessage message, MessageHeader dm, int chunkNum) {
        dm.setSenderId(message.getMessageId());
        dm.setReceiverId(message.getReceiverId());
        // isGroup maps to FLAG_1, otherwise FLAG_0.
        dm.setReceiverType(message.isGroup() ? ProtocolConstants.Flag.FLAG_1 : ProtocolConstants.Flag.FLAG_0);
        dm.setLat(message.getLat());
        dm.setLon(message.getLon());
        dm.setMessageId(BigInteger.valueOf(0));
        dm.setAppMsgId(message.getAppMsgId());
        // The chunk number comes straight from the caller, so each caller keeps its own numbering.
        dm.setMsgChunkNum(chunkNum);
        // Keeps the StarredMessage's own date, replacing the time stamped by PacketFactory.
        dm.setCreateDate(message.getCreateDate());
    }

    public static boolean sendStatus(TalkBoxSession session, StarredMessage message) {
        assert session != null;
        assert message != null;

        // Status is a type 24 header built the same way as cancel.
        MessageHeader header = buildMessage(message, ProtocolConstants.MessageType.MESSAGE_TYPE_24);
        header.logMessage();
        return session.sendTcpMessage(header);
    }

    public static boolean sendEncryptedKey(TalkBoxSession session, StarredMessage message) {
        assert session != null;
        assert message != null;
        assert message.getKey() != null;

        // The key's bytes pass through DeviceInfo.reverseBitsXor with ProtocolConstants.MAGIC
        // before sending, so the raw key value is not put in the data.
        byte[] raw = DeviceInfo.reverseBitsXor(ByteEncoder.bigIntegerToBytes(message.getKey()),
                ProtocolConstants.MAGIC);
        boolean result;

        // With an opus packet, the key goes out as type 26 chunk 1, followed by the chained
        // messages starting at chunk 2, so chunks run 1 to 4. Without one, a single type 25
        // message carries the key.
        if (message.getOpusPacket() != null) {
            DataMessage dm = PacketFactory.createSessionEndPacket();
            fillMessage(message, dm, 1);
            dm.setData(raw);
            dm.logMessage();
            // This send's result is discarded; the return value comes from sendChained.
            session.sendTcpMessage(dm);
            result = sendChained(session, message, 2);
        } else {
            DataMessage dm = PacketFactory.createSessionPacket();
            fillMessage(message, dm, 1);
            dm.setData(raw);
            dm.logMessage();
            result = session.sendTcpMessage(dm);
        }

        return result;
    }

    /**
     * Acknowledges an inbound header with type 9 on success or 14 on failure. It echoes the
     * header's ids, location, message id and date.
     */
    public static boolean sendReply(TalkBoxSession session, MessageHeader header, boolean success) {
        assert session != null;
        assert header != null;

        MessageHeader res = copyMessage(header);
        if (success) {
            res.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_9);
        } else {
            res.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_14);
        }

        return session.sendTcpMessage(res);
    }

    /**
     * Same echo as sendReply, using types 11 on success and 19 on failure.
     */
    public static boolean sendResult(TalkBoxSession session, MessageHeader header, boolean success) {
        assert session != null;
        assert header != null;

        MessageHeader res = copyMessage(header);
        if (success) {
            res.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_11);
        } else {
            res.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_19);
        }

        return session.sendTcpMessage(res);
    }

    public static boolean sendCode(TalkBoxSession session, int code) {
        assert session != null;

        MessageHeader req = PacketFactory.createMessage();
        // The code rides in the sender id field. Every other field is zero except chunk 1 and type
        // 15.
        req.setSenderId(code);
        req.setReceiverId(0);
        req.setReceiverType(ProtocolConstants.Flag.FLAG_0);
        req.setLat(0);
        req.setLon(0);
        req.setMessageId(BigInteger.valueOf(0));
        req.setAppMsgId(0);
        req.setMsgChunkNum(1);
        req.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_15);

        return session.sendTcpMessage(req);
    }

    public static boolean sendConfirm(TalkBoxSession session, MessageHeader header) {
        assert session != null;
        assert header != null;

        MessageHeader res = copyMessage(header);
        // Echoes the header as type 16.
        res.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_16);

        return session.sendTcpMessage(res);
    }

    public static boolean sendNotice(TalkBoxSession session, MessageHeader header) {
        assert session != null;
        assert header != null;

        MessageHeader res = copyMessage(header);
        // Echoes the header as type 18 and logs it before sending.
        res.setMessageType(ProtocolConstants.MessageType.MESSAGE_TYPE_18);
        res.logMessage();

        return session.sendTcpMessage(res);
    }

    /**
     * Builds a new header, so the caller's inbound header keeps its type. Unlike buildMessage, it
     * keeps the inbound message id and date. It resets chunk to 1 and leaves the message type for
     * the caller to set.
     */
    private static MessageHeader copyMessage(MessageHeader message) {
        MessageHeader res = new MessageHeader();

        res.setSenderId(message.getSenderId());
        res.setReceiverId(message.getReceiverId());
        res.setReceiverType(message.getReceiverType());
        res.setLat(message.getLat());
        res.setLon(message.getLon());
        res.setMessageId(message.getMessageId());
        res.setAppMsgId(message.getAppMsgId());
        res.setMsgChunkNum(1);
        res.setCreateDate(message.getCreateDate());

        return res;
    }

    /**
     * Unlike fillMessage, keeps the creation date from PacketFactory, not the StarredMessage's date.
     */
    private static MessageHeader buildMessage(StarredMessage message, short type) {
        MessageHeader res = PacketFactory.createMessage();
        // As in fillMessage, the sender id takes the StarredMessage's message id, and the header's
        // own message id is zero.
        res.setSenderId(message.getMessageId());
        res.setReceiverId(message.getReceiverId());
        res.setReceiverType(message.isGroup() ? ProtocolConstants.Flag.FLAG_1 : ProtocolConstants.Flag.FLAG_0);
        res.setLat(message.getLat());
        res.setLon(message.getLon());
        res.setMessageId(BigInteger.valueOf(0));
        res.setAppMsgId(message.getAppMsgId());
        res.setMsgChunkNum(1);
        res.setMessageType(type);

        return res;
    }

    /**
     * Same as buildMessage except latitude and longitude are forced to zero; sendVoiceStart is its
     * only caller.
     */
    private static MessageHeader buildZeroedMessage(StarredMessage message, short type) {
        MessageHeader res = PacketFactory.createMessage();
        res.setSenderId(message.getMessageId());
        res.setReceiverId(message.getReceiverId());
        res.setReceiverType(message.isGroup() ? ProtocolConstants.Flag.FLAG_1 : ProtocolConstants.Flag.FLAG_0);
        res.setLat(0);
        res.setLon(0);
        res.setMessageId(BigInteger.valueOf(0));
        res.setAppMsgId(message.getAppMsgId());
        res.setMsgChunkNum(1);
        res.setMessageType(type);

        return res;
    }
}
