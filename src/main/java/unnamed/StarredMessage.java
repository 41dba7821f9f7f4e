/*
 * ChatMessage with a starred flag plus urgent, app message id and packet fields; only starred has
 * both a getter and a setter.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class StarredMessage extends ChatMessage {

	protected boolean starred;
	protected boolean urgent;
	protected int appMsgId;
	protected UdpPacket opusPacket;
	
	public StarredMessage() {
		
	}
	
	/**
	 * Forwards every argument except starred to ChatMessage unchanged; urgent, appMsgId and
	 * opusPacket keep their defaults false, 0 and null.
	 */
	public StarredMessage(ChatSession session, long dbId,
			int senderId, int receiverId, boolean isGroup, BigInteger msgId,
			ItemType dataType, Date msgTime, float latitude, float longitude, float msgLength,
			MessageContent metaData, MessageState storageType, String tempFile,
			ItemState itemState, boolean starred) {
		super(session, dbId, senderId, receiverId, isGroup, msgId, dataType, msgTime, latitude, longitude, msgLength,
				metaData, storageType, tempFile, itemState);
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
