/*
 * Tracks one conversation's list state: message counts per type, last activity, sync and read
 * times, unread count and active and hidden flags. Summaries sort newest first through compareTo.
 * For a group conversation the constructor subscribes to the group, so any group update calls the
 * conversation manager's onBufferChanged with this summary; unsubscribe detaches that listener
 * again.
 */
package unnamed;

import java.util.Date;

public class ConversationSummary implements Comparable {

	@Override
	public int compareTo(Object other)
	{
		// Casts without checking, so comparing against any other type throws ClassCastException.
		return compareByDate((ConversationSummary)other);
	}
	
  /**
   * Has to be non-null on both sides when sorting, since compareByDate dereferences it.
   */
  private Date lastActivity;
  private int conversationId;
  private boolean unsentMessages;
  private boolean groupConversation;
  /**
   * Volatile so the getters see current values without locking; changes go through synchronized
   * methods so concurrent increments are not lost.
   */
  private volatile int textCount;
  private volatile int imageCount;
  private volatile int voiceCount;
  private StreamingSessionManager manager;
  private Group group;
  private long lastSyncTime;
  private ChatMessage message;
  /**
   * Stays -1 until setLastReadTime is called.
   */
  private long lastReadTime = -1L;
  private boolean active = false;
  private boolean hidden = false;
  private int unreadCount;
  /**
   * Any update to the conversation's group tells the status manager this summary's buffer changed.
   * Removed again only by unsubscribe.
   */
  private GroupListener listener = new GroupListener() {
      @Override
      public void onGroupUpdated(Group updatedGroup){
          ConversationSummary.this.manager.onBufferChanged(ConversationSummary.this);
      }
      @Override
      public void onGroupsRefreshed(){}
  };

  /**
   * Only group conversations look up and listen to their group; if the lookup returns null no
   * listener is attached and group stays null.
   */
  public ConversationSummary(TalkBoxSession session, int conversationId, boolean groupConversation, int voiceCount, int imageCount, int textCount, Date lastActivity, boolean unsentMessages, long lastSyncTime)
  {
    this.conversationId = conversationId;
    this.groupConversation = groupConversation;
    this.voiceCount = voiceCount;
    this.imageCount = imageCount;
    this.textCount = textCount;
    this.lastActivity = lastActivity;
    this.unsentMessages = unsentMessages;
    this.lastSyncTime = lastSyncTime;

    // manager is assigned before the listener is attached, because the listener calls it on every
    // group update.
    this.manager = session.getConversationManager();
    if (groupConversation)
    {
      this.group = session.getNetworkMonitor().getGroup(conversationId);
      if (this.group != null)
        group.addListener(listener);
    }
  }

  public int getConversationId()
  {
    return this.conversationId;
  }

  public boolean isGroup()
  {
    return this.groupConversation;
  }

  /**
   * Sum of three separately read volatile fields, e.g. 2 voice, 1 image and 3 text give 6; a
   * concurrent update may be seen in only some of them.
   */
  public int getTotalCount()
  {
    return voiceCount + imageCount + textCount;
  }

  /**
   * Message types other than VOICE, IMAGE and TEXT change no count.
   */
  protected synchronized void incrementCount(ChatMessage.ItemType msgType)
  {
    if (msgType == ChatMessage.ItemType.VOICE)
      incrementVoiceCount();
    else if (msgType == ChatMessage.ItemType.IMAGE)
      incrementImageCount();
    else if (msgType == ChatMessage.ItemType.TEXT)
      incrementTextCount();
  }

  protected synchronized void decrementCount(ChatMessage.ItemType msgType)
  {
    if (msgType == ChatMessage.ItemType.VOICE)
      decrementVoiceCount();
    else if (msgType == ChatMessage.ItemType.IMAGE)
      decrementImageCount();
    else if (msgType == ChatMessage.ItemType.TEXT)
      decrementTextCount();
  }

  public int getVoiceCount()
  {
    return this.voiceCount;
  }

  private synchronized void incrementVoiceCount()
  {
    this.voiceCount = (1 + this.voiceCount);
  }

  private synchronized void decrementVoiceCount()
  {
    this.voiceCount = (-1 + this.voiceCount);
  }

  public int getImageCount()
  {
    return this.imageCount;
  }

  private synchronized void incrementImageCount()
  {
    this.imageCount = (1 + this.imageCount);
  }

  private synchronized void decrementImageCount()
  {
    this.imageCount = (-1 + this.imageCount);
  }

  public int getTextCount()
  {
    return this.textCount;
  }

  private synchronized void incrementTextCount()
  {
    this.textCount = (1 + this.textCount);
  }

  private synchronized void decrementTextCount()
  {
    this.textCount = (-1 + this.textCount);
  }

  public Date getLastActivity()
  {
    return this.lastActivity;
  }

  /**
   * Changes the sort key, but a list already sorted with compareTo is not reordered by this call.
   */
  protected void setLastActivity(Date lastActivity)
  {
    this.lastActivity = lastActivity;
  }

  /**
   * Safe to call when not a group conversation or the group was not found, since group is then null.
   */
  protected void unsubscribe()
  {
    if (group != null)
      group.removeListener(this.listener);
  }

  public ChatMessage getMessage()
  {
    return message;
  }

  public void setMessage(ChatMessage message)
  {
    this.message = message;
  }

  public boolean hasUnsentMessages()
  {
    return unsentMessages;
  }

  public void setHasUnsentMessages(boolean unsentMessages)
  {
    this.unsentMessages = unsentMessages;
  }

  /**
   * Compares other's date with this one, reversing the natural order so a later lastActivity sorts
   * first. Example: this at 10:00 and other at 09:00 give a negative result, placing this before
   * other.
   */
  public int compareByDate(ConversationSummary other)
  {
    return other.lastActivity.compareTo(this.lastActivity);
  }

  public void setLastSyncTime(long lastSyncTime)
  {
    this.lastSyncTime = lastSyncTime;
  }

  public long getLastSyncTime()
  {
    return this.lastSyncTime;
  }

  public void setLastReadTime(long lastReadTime)
  {
    this.lastReadTime = lastReadTime;
  }

  public long getLastReadTime()
  {
    return this.lastReadTime;
  }

  /**
   * Deactivating clears unreadCount; activating leaves it as it was.
   */
  public void setActive(boolean isActive)
  {
    this.active = isActive;
    if (!this.active)
      this.unreadCount = 0;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  public boolean isHidden()
  {
    return this.hidden;
  }

  public int getUnreadCount()
  {
    return this.unreadCount;
  }

  public void setUnreadCount(int unreadCount)
  {
    this.unreadCount = unreadCount;
  }
}
