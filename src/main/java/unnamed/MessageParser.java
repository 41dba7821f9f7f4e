/*
 * Rebuilds one message from its packets. It sorts them, parses the header from the first packet,
 * then chooses by message type. For data types it joins the data of all packets into a
 * DataMessage. For any other type it returns that header alone and only logs if there is more than
 * one packet.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Message parser
 */
public class MessageParser {

    public static MessageHeader parsePackets(List<TalkBoxPacket> packets) {
        MessageHeader msg = null;
        if (packets == null || packets.size() == 0) {
            Logger.error("Error: empty packets list");
            return null;
        }
        // Sorts the caller's list in place by the packets' own ordering, which decides the order
        // the data is joined in. The caller sees the reordered list afterwards.
        Collections.sort(packets);
        TalkBoxPacket firstPacket = packets.get(0);
        msg = parseHeader(firstPacket);
        // The listed types carry a payload and are rebuilt as DataMessage; every other type
        // returns only the header parsed from the first packet.
        switch (msg.getMessageType()) {
        case 0:
        case 6:
        case 8:
        case 25:
        case 26:
        case 27:
        case 28:
        case 34:
        case 35:
        case 36:
        case 37:
        case 40:
            msg = buildDataMessage(packets);
            break;
        default:
            // ack message has to contain only 1 packet
            if (packets.size() > 1) {
                // Extra packets are only logged; their data is ignored.
                Logger.error("Error: ack message contains more than 1 packet");
            }
        }
        return msg;

    }

    private static MessageHeader parseHeader(TalkBoxPacket firstPacket) {
        // The first packet must hold at least 42 data bytes; only those are copied for the header.
        assert firstPacket != null && firstPacket.getDataLength() >= MessageHeader.HEADER_SIZE;
        byte[] headerBuffer = new byte[MessageHeader.HEADER_SIZE];
        System.arraycopy(firstPacket.getData(), 0, headerBuffer, 0, MessageHeader.HEADER_SIZE);
        MessageHeader header = MessageHeader.parse(headerBuffer);
        return header;
    }

    private static DataMessage buildDataMessage(List<TalkBoxPacket> packets) {
        DataMessage dataMsg = null;
        // A single packet is decoded directly, with no join copy.
        if (packets.size() == 1) {
            dataMsg = DataMessage.createFromBytes(packets.get(0).getData());
        } else {
            dataMsg = DataMessage.createFromBytes(concatPackets(packets));
        }
        return dataMsg;
    }

    /**
     * Example: packets with data lengths 72 and 50 give a 122-byte buffer. The first 42 bytes then
     * become the header and the other 80 the payload, which spans both packets.
     */
    private static byte[] concatPackets(List<TalkBoxPacket> packets) {
        if (packets == null || packets.size() == 0) {
            return new byte[0];
        } else {
            int totalSize = 0;
            int size = packets.size();
            for (int i = 0; i < size; i++) {
                totalSize += packets.get(i).getDataLength();
            }
            byte[] buffer = new byte[totalSize];
            int destPos = 0;
            TalkBoxPacket packet = null;
            for (int i = 0; i < size; i++) {
                packet = packets.get(i);
                // Copies getDataLength() bytes, not the full length of getData(), so any bytes in
                // the array past that length are left out.
                System.arraycopy(packet.getData(), 0, buffer, destPos, packet.getDataLength());
                destPos += packet.getDataLength();
            }
            return buffer;
        }
    }
}
