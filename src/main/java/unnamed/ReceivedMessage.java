package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class ReceivedMessage extends ChatMessage {
    protected boolean listened;

    public ReceivedMessage() {
        super();
        
    }
    
    /**
     * Constructor.
     * @param chatSession
     * @param sentTime
     * @param senderId
     * @param receiverId
     * @param outgoing
     * @param packetId
     * @param messageType
     * @param receiptTime
     * @param latitude
     * @param longitude
     * @param altitude
     * @param content
     * @param contentType
     * @param extra
     * @param status
     * @param listened
     */
    public ReceivedMessage(ChatSession chatSession, long sentTime,
    		int senderId, int receiverId, boolean outgoing,
			BigInteger packetId, ItemType messageType, Date receiptTime,
			float latitude, float longitude, float altitude,
			MessageContent content, MessageState contentType, String extra,
			ItemState status, boolean listened) {
    	super(chatSession, sentTime, senderId, receiverId, outgoing, packetId, messageType, receiptTime, latitude, longitude, altitude, content, contentType, extra, status);
        this.listened = listened;
    }
    
	public boolean isListened() {
        return listened;
    }

    /**
     * The group of a group message, else the receiver.
     */
    public int getTargetId() {
        return getReceiverId();
    }

    public boolean isGroupMessage() {
        return isGroup();
    }
    
    /**
     * Marks the message as listened and passes it to its session.
     */
    public void markListened() {
        if(!isListened()) {
            listened = true;
            this.context.addMessage(this);
        }
    }
}
