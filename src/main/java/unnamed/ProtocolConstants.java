/*
 * Holds the numeric message types, receiver flags and payload codes used by the message builders,
 * along with the MAGIC byte array.
 */
package unnamed;

public final class ProtocolConstants {
    /**
     * MessageSender.sendEncryptedKey passes this as the second argument to
     * DeviceInfo.reverseBitsXor along with the key bytes. getBytes encodes it with the platform
     * default charset.
     */
    public static final byte[] MAGIC = "KEY_PLACEHOLDER".getBytes();

    /**
     * MessageSender sets FLAG_1 as the receiver type for group messages and FLAG_0 otherwise.
     */
    public static final class Flag {
        public static final byte FLAG_0 = 0;
        public static final byte FLAG_1 = 1;
    }

    /**
     * MessageSender and PacketFactory use these types: 0 for payloads and codes 1111 and 9999; 8
     * for codes 5555 and 8888 and opus data; 9 and 14 for reply; 11 and 19 for result; 10 for
     * cancel; 15 for code; 16 for confirm; 18 for notice; 24 for status; 25 and 26 for the key; 34
     * for voice start; 36 for voice end.
     */
    public static final class MessageType {
        public static final short MESSAGE_TYPE_34 = 34; // voice start
        public static final short MESSAGE_TYPE_35 = 35;
        public static final short MESSAGE_TYPE_36 = 36; // voice end
        public static final short MESSAGE_TYPE_37 = 37;
        public static final short MESSAGE_TYPE_200 = 200;
        public static final short MESSAGE_TYPE_201 = 201;
        public static final short MESSAGE_TYPE_202 = 202;
        public static final short MESSAGE_TYPE_203 = 203;
        public static final short MESSAGE_TYPE_204 = 204;
        public static final short MESSAGE_TYPE_205 = 205;
        public static final short MESSAGE_TYPE_40 = 40;
        public static final short MESSAGE_TYPE_41 = 41;

        public static final short MESSAGE_TYPE_0 = 0;
        public static final short MESSAGE_TYPE_1 = 1;
        public static final short MESSAGE_TYPE_2 = 2;
        public static final short MESSAGE_TYPE_3 = 3;
        public static final short MESSAGE_TYPE_4 = 4;
        public static final short MESSAGE_TYPE_5 = 5;
        public static final short MESSAGE_TYPE_6 = 6;
        public static final short MESSAGE_TYPE_8 = 8;
        public static final short MESSAGE_TYPE_9 = 9;
        public static final short MESSAGE_TYPE_10 = 10;
        public static final short MESSAGE_TYPE_11 = 11;
        public static final short MESSAGE_TYPE_12 = 12;
        public static final short MESSAGE_TYPE_13 = 13;
        public static final short MESSAGE_TYPE_14 = 14;
        public static final short MESSAGE_TYPE_15 = 15;
        public static final short MESSAGE_TYPE_16 = 16;
        public static final short MESSAGE_TYPE_17 = 17;
        public static final short MESSAGE_TYPE_18 = 18;
        public static final short MESSAGE_TYPE_19 = 19;
        public static final short MESSAGE_TYPE_22 = 22;
        public static final short MESSAGE_TYPE_23 = 23;
        public static final short MESSAGE_TYPE_24 = 24;
        public static final short MESSAGE_TYPE_25 = 25;
        public static final short MESSAGE_TYPE_26 = 26;
        public static final short MESSAGE_TYPE_27 = 27;
        public static final short MESSAGE_TYPE_28 = 28;
    }

    /**
     * These go out as encoded int data. sendHeartbeat sends 1111 and sendVerify9999 sends 9999.
     * sendChained sends 5555 before the opus payload and 8888 after it.
     */
    public static final class Code {
        public static final int CODE_1111 = 1111;
        public static final int CODE_9999 = 9999;

        public static final int CODE_5555 = 5555;
        public static final int CODE_8888 = 8888;
        public static final int CODE_7777 = 7777;
        public static final int CODE_444 = 444;
    }
}
