package unnamed;

import java.math.BigInteger;
import java.util.Date;

/**
 * A chat message that also carries a starred flag.
 */
public class StarredMessage extends ChatMessage {

	protected boolean starred;
	protected boolean urgent;
	protected int appMsgId;
	protected UdpPacket opusPacket;
	
	/**
	 * Leaves starred false and the inherited state at its defaults.
	 */
	public StarredMessage() {
		
	}
	
	public StarredMessage(ChatSession session, long login,
			int conversationId, int cellId, boolean isSent, BigInteger senderId,
			ItemType type, Date timestamp, float duration, float fileSize, float value,
			MessageContent content, MessageState storage, String filePath,
			ItemState sendStatus, boolean starred) {
		super(session, login, conversationId, cellId, isSent, senderId, type, timestamp, duration, fileSize, value,
				content, storage, filePath, sendStatus);
		this.starred = starred;
	}
	
	public boolean isStarred() {
		return starred;
	}
	
	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public int getAppMsgId() {
		return appMsgId;
	}

	public UdpPacket getOpusPacket() {
		return opusPacket;
	}

}
