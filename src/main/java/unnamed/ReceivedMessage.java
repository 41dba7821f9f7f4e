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
     * @param dbId
     * @param senderId
     * @param receiverId
     * @param isGroup
     * @param msgId
     * @param dataType
     * @param msgTime
     * @param latitude
     * @param longitude
     * @param msgLength
     * @param metaData
     * @param storageType
     * @param tempFile
     * @param itemState
     * @param listened
     */
    public ReceivedMessage(ChatSession chatSession, long dbId,
    		int senderId, int receiverId, boolean isGroup,
			BigInteger msgId, ItemType dataType, Date msgTime,
			float latitude, float longitude, float msgLength,
			MessageContent metaData, MessageState storageType, String tempFile,
			ItemState itemState, boolean listened) {
    	super(chatSession, dbId, senderId, receiverId, isGroup, msgId, dataType, msgTime, latitude, longitude, msgLength, metaData, storageType, tempFile, itemState);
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
