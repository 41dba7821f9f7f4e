package unnamed;

import android.os.Bundle;
import android.text.Spannable;
import android.util.LruCache;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ChatMessage.ItemState;
import unnamed.VoiceStreamManager.BufferedSession;

/**
 * Base type for streaming voice sessions. It keeps the buffer lists, the recent-buffer queue, the
 * listener sets and the buffered receiving sessions, while subclasses supply start, stop and
 * session creation.
 */
public abstract class StreamingSessionManager {
	private static final int TEXT_CACHE_SIZE = 50;
	private static final int RECENT_BUFFER_SIZE = 5;
	public enum ReceivingMode{
    	Disable,
    	ReceivingSingleChannel,
    	ReceivingMultiChannel,
    }
	public enum PlaybackState{
		Disable,
		Normal,
		PrePlay,
		Playing,
		Sending,
	}
	
	
	protected boolean enabled = false;
	protected ArrayList<ChatSession> sessions = new ArrayList<ChatSession>();
	
    protected ArrayList<ConversationSummary> receivedBuffers = new ArrayList<ConversationSummary>();
    protected ArrayList<ConversationSummary> pendingBuffers = new ArrayList<ConversationSummary>();
    protected ArrayList<ConversationSummary> activeBuffers = new ArrayList<ConversationSummary>();
    protected CopyOnWriteArrayList<VoiceBufferListener> bufferListeners = new CopyOnWriteArrayList<VoiceBufferListener>();
    
    protected CopyOnWriteArrayList<UpdateListener> updateListeners = new CopyOnWriteArrayList<UpdateListener>();
    protected CopyOnWriteArrayList<ChatEventListener> sessionListeners = new CopyOnWriteArrayList<ChatEventListener>();
    
    protected CopyOnWriteArrayList<MemberChangeListener> logListeners = new CopyOnWriteArrayList<MemberChangeListener>();
    protected CopyOnWriteArrayList<StatusListener> progressListeners = new CopyOnWriteArrayList<StatusListener>();
    protected CopyOnWriteArrayList<RecentsCallback> eventListeners = new CopyOnWriteArrayList<RecentsCallback>();
    
    /**
     * Holds at most RECENT_BUFFER_SIZE (5) recent buffers. promoteBuffer puts the newest at the
     * front.
     */
    protected BoundedDeque<ConversationSummary> bufferQueue = new BoundedDeque<ConversationSummary>(RECENT_BUFFER_SIZE);
    private LruCache<ChatMessage, Spannable> spannableCache = new LruCache<ChatMessage, Spannable>(TEXT_CACHE_SIZE);
    
    /**
     * Keyed by session id. Being concurrent, it lets pickNextBufferedSession remove entries while
     * it iterates over values().
     */
    protected ConcurrentHashMap<BigInteger, BufferedSession> bufferedSessions = new ConcurrentHashMap<BigInteger, BufferedSession>();
    
	private ReceivingMode receivingMode;
	private PlaybackState state;
	
	protected ChatSession currentSession;
	protected boolean active;
	
	protected ArrayList<BigInteger> sessionIds;
	private ArrayList<NamedItem> items;
	
	/**
	 * The starting receiving mode comes from the stored channel preference: single channel if it
	 * is set, multi channel otherwise.
	 */
	protected StreamingSessionManager(){
		if(AppPreferences.isStreamingChannelPreference()){
			receivingMode = ReceivingMode.ReceivingSingleChannel;
		}else{
			receivingMode = ReceivingMode.ReceivingMultiChannel;
		}
		this.state = PlaybackState.Normal;
	}
	
	/**
	 * Caches a spannable for the specific message object.
	 * @param message
	 * @param spannable
	 */
	public void cacheSpannable(ChatMessage message, Spannable spannable){
		spannableCache.put(message, spannable);
	}
	/**
	 * Clears a spannable from cache for a specific message object.
	 * @param message
	 */
	public void removeCachedSpannable(ChatMessage message){
		spannableCache.remove(message);
	}
	
	/**
	 * Returns a cached spannable for a message.
	 * @param message
	 * @return
	 */
	public Spannable getCachedSpannable(ChatMessage message){
		Spannable content = spannableCache.get(message);
		return content;
	}
	
	/**
	 * Returns a list of received conversation buffers.
	 * @return
	 */
	public List<ConversationSummary> getReceivedBuffers(){
		// The returned list is a read-only view of the live list, not a copy, so it shows later
		// changes. The lock only covers wrapping the list, not the caller's reads.
		synchronized(receivedBuffers) {
			return Collections.unmodifiableList(receivedBuffers);
		}
	}
	/**
	 * Returns a list of recent conversation buffers.
	 * @return
	 */
	public ArrayList<ConversationSummary> getRecentBuffers() {
		ArrayList<ConversationSummary> result = null;
		// Copies the queue under its lock, so the caller gets a snapshot that later promotions do
		// not change.
		synchronized(bufferQueue) {
			result = new ArrayList<ConversationSummary>(bufferQueue);
		}
		return result;
	}
    
	/**
	 * Adds a buffer listener.
	 * @param listener
	 */
    public synchronized void addBufferListener(VoiceBufferListener listener){
    	if(listener != null && !bufferListeners.contains(listener)) {
    		bufferListeners.add(listener);
    	}
    }
    /**
     * Removes a buffer listener.
     * @param listener
     */
    public synchronized void removeBufferListener(VoiceBufferListener listener){
    	bufferListeners.remove(listener);
    }
    
    /**
     * Adds the buffer to the active buffers and notifies buffer listeners.
     * @param buffer conversation
     */
    protected void onBufferAdded(ConversationSummary buffer){
    	// Adds the buffer at most once. Listeners are still notified when it was already active.
    	synchronized(activeBuffers) {
			if(!activeBuffers.contains(buffer)) {
				activeBuffers.add(buffer);
			}
		}
    	// Callbacks run outside the lock, so a listener that touches activeBuffers cannot deadlock
    	// here. The copy-on-write list lets a listener remove itself during the loop.
    	for(VoiceBufferListener listener : bufferListeners) {
    		listener.onBufferAdded(buffer);
    	}
    }
    /**
     * Removes the buffer from the active and pending buffers and notifies buffer listeners.
     * @param buffer conversation
     */
    protected void onBufferRemoved(ConversationSummary buffer){
    	// Each lock is taken separately, never nested, so this path cannot conflict with the
    	// nested order in onBufferPending.
    	synchronized (activeBuffers) {
    		activeBuffers.remove(buffer);
    	}
    	synchronized (pendingBuffers) {
    		pendingBuffers.remove(buffer);
    	}
    	for(VoiceBufferListener listener : bufferListeners) {
    		listener.onBufferRemoved(buffer);
    	}
    }
    /**
     * Adds the buffer to the pending buffers unless it is already active, then notifies buffer listeners.
     * @param buffer conversation
     */
    protected void onBufferPending(ConversationSummary buffer){
    	if(buffer != null) {
	    	// Lock order is activeBuffers, then pendingBuffers. Any new code that nests these
	    	// locks must keep this order. An active buffer is never added to pending.
	    	synchronized (activeBuffers) {
	    		if(!activeBuffers.contains(buffer)) {
	    			synchronized (pendingBuffers) {
	    				if(!pendingBuffers.contains(buffer)) {
	    					pendingBuffers.add(buffer);
	    				}
	    			}
	    		}
	    	}
    	}
    	// Listeners are notified even for a null buffer and even when nothing was added.
    	for(VoiceBufferListener listener : bufferListeners) {
    		listener.onBufferPending(buffer);
    	}
    }
    /**
     * Notifies buffer listeners, and update listeners if the buffer is in the recent buffer queue.
     * @param buffer conversation
     */
    protected void onBufferChanged(ConversationSummary buffer){
    	for(VoiceBufferListener listener : bufferListeners) {
    		listener.onBufferPending(buffer);
    	}
    	// Update listeners fire only for buffers currently in the recent queue.
    	synchronized (bufferQueue) {
    		if(bufferQueue.contains(buffer)) {
    			notifyUpdateListeners();
    		}
    	}
    }
    
    /**
     * Updates a buffer from a message and drops the buffer from the recent queue once its count is zero.
     * @param message
     * @param buffer
     */
    protected void attachBufferToMessage(ChatMessage message, ConversationSummary buffer){
		// The read time is set before onBufferPending, so listeners see the updated time.
		buffer.setLastReadTime(message.getTimestamp());
		onBufferPending(buffer);
		synchronized(bufferQueue){
			if(bufferQueue.contains(buffer)){
				// A buffer whose count has dropped to zero leaves the recent queue. Update
				// listeners are still notified so the removal shows up.
				if(buffer.getTotalCount() == 0){
					bufferQueue.remove(buffer);
				}
				notifyUpdateListeners();
			}
		}
    }

    /**
     * Finds a received conversation buffer by conversation id.
     * @param conversationId
     * @param isGroup
     * @return
     */
    public ConversationSummary findBuffer(int conversationId, boolean isGroup) {
    	synchronized(receivedBuffers) {
			for(ConversationSummary buffer : receivedBuffers) {
				// A group lookup matches only subscribed buffers and a non-group lookup only
				// unsubscribed ones. The same id can therefore exist once in each form. The first
				// match in list order wins.
				if(isGroup) {
					if(buffer.getConversationId() == conversationId && buffer.isGroup()) {
						return buffer;
					}
				}else {
					if(buffer.getConversationId() == conversationId && !buffer.isGroup()) {
						return buffer;
					}
				}
			}
		}
    	return null;
    }
    
    public ConversationSummary findBufferForSession(ChatSession session) {
    	NamedItem item = session.getTarget();
    	// Group versus direct is decided by the target's runtime type, not by isGroup() on the
    	// session.
    	boolean isGroup = item instanceof Group;
    	return findBuffer(item.getItemId(), isGroup);
    }

    /**
     * Adds an update listener.
     * @param listener
     */
    public synchronized void addUpdateListener(UpdateListener listener){
    	if(listener != null && !updateListeners.contains(listener)) {
    		updateListeners.add(listener);
    	}
    }
    /**
     * Removes an update listener.
     * @param listener
     */
    public synchronized void removeUpdateListener(UpdateListener listener){
    	updateListeners.remove(listener);
    }
    
    /**
     * Adds a chat event listener.
     * @param listener
     */
    public synchronized void addSessionListener(ChatEventListener listener){
    	if(listener != null && !sessionListeners.contains(listener)) {
    		sessionListeners.add(listener);
    	}
    }
    /**
     * Removes chat event listener.
     * @param listener
     */
    public synchronized void removeSessionListener(ChatEventListener listener){
    	sessionListeners.remove(listener);
    }
    
    
    /**
     * Notifies update listeners that an update has occurred with either a buffer, session or other state item.
     */
    protected void notifyUpdateListeners(){
    	for(UpdateListener listener : updateListeners) {
    		listener.onUpdate();
    	}
    }
    
    /**
     * Promotes a buffer to the top of the recent buffer queue.
     * @param buffer
     */
	protected void promoteBuffer(ConversationSummary buffer){
		synchronized(bufferQueue){
			// Removing before addFirst moves an existing buffer to the front instead of adding it
			// twice.
			bufferQueue.remove(buffer);
			bufferQueue.addFirst(buffer);
		}
		notifyUpdateListeners();
	}
    
    /**
     * Adds a log listener.
     * @param listener
     */
    public synchronized void addLogListener(MemberChangeListener listener){
    	if(listener != null && !logListeners.contains(listener)) {
    		logListeners.add(listener);
    	}
    }
    
    /**
     * Removes a log listener.
     * @param listener
     */
    public synchronized void removeLogListener(MemberChangeListener listener){
    	logListeners.remove(listener);
    }
    
    /**
     * Sends a log message with a message string.
     * @param msg
     */
    protected void logMessage(String msg){
    	for(MemberChangeListener listener : logListeners) {
    		listener.onMemberRemoved(msg);
    	}
    }
    
    /**
     * Sends a log message with a message string and level.
     * @param msg
     * @param level
     */
    protected void logMessageWithLevel(String msg, int level){
    	for(MemberChangeListener listener : logListeners) {
    		listener.onMemberAdded(msg, level);
    	}
    }
    
    /**
     * Sends a warning message with a message string and id.
     * @param msg
     * @param id
     */
    protected void logWarning(String msg, int id){
    	for(MemberChangeListener listener : logListeners) {
    		listener.onMemberChanged(msg, id);
    	}
    }
    
    
    /**
     * Adds a progress listener.
     * @param listener
     */
    public synchronized void addProgressListener(StatusListener listener){
    	if(listener != null && !progressListeners.contains(listener)) {
    		progressListeners.add(listener);
    	}
    }
    
    /**
     * Removes a progress listener.
     * @param listener
     */
    public synchronized void removeProgressListener(StatusListener listener){
    	progressListeners.remove(listener);
    }
    
    /**
     * Updates and notifies listeners with the current progress state.
     * @param level
     */
    public void notifyProgress(int level){
    	for(StatusListener listener : progressListeners) {
    		listener.onStatusChanged(level);
    	}
    }
    
    /**
     * Updates and notifies listeners with current progress amount and max amount.
     * @param current
     * @param max
     */
    protected void notifyProgressChanged(int current, int max){
    	for(StatusListener listener : progressListeners) {
    		listener.onStatusChanged(current, max);
    	}
    }
    
    /**
     * Sends a progress complete event to listeners.
     */
    protected void notifyProgressDone(){
    	for(StatusListener listener : progressListeners) {
    		listener.onStatusChanged();
    	}
    }
    
    /**
     * Adds a recents callback.
     * @param listener
     */
    public synchronized void addEventListener(RecentsCallback listener){
    	if(listener != null && !eventListeners.contains(listener)) {
    		eventListeners.add(listener);
    	}
    }
    
    /**
     * Removes a recents callback.
     * @param listener
     */
    public synchronized void removeEventListener(RecentsCallback listener){
    	eventListeners.remove(listener);
    }
    
    /**
     * Sends a recents event to listeners.
     * @param eventType
     * @param data
     */
    protected void notifyEvent(int eventType, Bundle data){
    	for(RecentsCallback listener : eventListeners) {
    		listener.onEvent(eventType, data);
    	}
    }

    /**
     * Sends a session start transfer dispatch to listeners from a chat session.
     * @param chatSession
     * @param message
     */
	public void dispatchSessionStart(ChatSession chatSession, StarredMessage message) {
		// Each dispatch method below first updates the chat session and then notifies listeners,
		// so listeners see the session already changed.
		chatSession.queueDeferredTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingCancelled(message);
		}
	}
	/**
	 * Sends a session pause dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionPause(ChatSession chatSession, StarredMessage message) {
		chatSession.queueUrgentTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingDownloading(message);
		}
	}
	/**
	 * Sends a session resume dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
    public void dispatchSessionResume(ChatSession chatSession, StarredMessage message) {
    	chatSession.updateTransferFlag(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingFailed(message);
		}
	}
    /**
	 * Sends a session stop dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionStop(ChatSession chatSession, StarredMessage message) {
		chatSession.resumeTransmit(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingDownloaded(message);
		}
	}
	/**
	 * Sends a session cancel dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionCancel(ChatSession chatSession, StarredMessage message) {
		chatSession.notifyTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingRetried(message);
		}
	}
	/**
	 * Sends a session ready dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionReady(ChatSession chatSession, StarredMessage message) {
		chatSession.removeTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingQueued(message);
		}
	}
	/**
	 * Sends a session complete dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionComplete(ChatSession chatSession, StarredMessage message) {
		chatSession.completeTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingUploaded(message);
		}
	}
	
	/**
	 * Sends a new message status dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 * @param sendStatus
	 */
	public void dispatchMessageStatus(ChatSession chatSession, StarredMessage message, ItemState sendStatus) {
		chatSession.applyTransferStateAlt(message, sendStatus);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingPaused(message);
		}
	}
	/**
	 * Sends a message error dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 * @param sendStatus
	 */
	public void dispatchMessageError(ChatSession chatSession, StarredMessage message, ItemState sendStatus) {
		chatSession.applyTransferState(message, sendStatus);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingCompleted(message);
		}
	}
	/**
	 * Sends a message update dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 * @param sendStatus
	 */
	public void dispatchSessionMessage(ChatSession chatSession, StarredMessage message, ItemState sendStatus) {
		chatSession.updateTransferStateOnly(message, sendStatus);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingUploading(message);
		}
	}
	/**
	 * Sends a play start dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchPlayStart(ChatSession chatSession, StarredMessage message) {
		chatSession.queueTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingPlayed(message);
		}
	}
	/**
	 * Sends a play end dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchPlayEnd(ChatSession chatSession, StarredMessage message) {
		chatSession.notifyTransmittingStart(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingSent(message);
		}
	}
	/**
	 * Sends a play pause dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchPlayPause(ChatSession chatSession, StarredMessage message) {
		chatSession.finishTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingResumed(message);
		}
	}
	/**
	 * Sends a record start dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchRecordStart(ChatSession chatSession, StarredMessage message) {
		chatSession.addTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingAdded(message);
		}
	}
	/**
	 * Sends a record stop dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchRecordStop(ChatSession chatSession, StarredMessage message) {
		chatSession.notifyTransmitting(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingStarted(message);
		}
	}
	/**
	 * Sends a record cancel dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchRecordCancel(ChatSession chatSession, StarredMessage message) {
		chatSession.finishTransmit(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingReady(message);
		}
	}
	/**
	 * Sends a session suspend dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionSuspend(ChatSession chatSession, StarredMessage message) {
		chatSession.queueRetry(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingExpired(message);
		}
	}
	/**
	 * Sends a session busy dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionBusy(ChatSession chatSession, StarredMessage message) {
		chatSession.startStreamingTransfer(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingDeleted(message);
		}
	}
	/**
	 * Sends a session idle dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionIdle(ChatSession chatSession, StarredMessage message) {
		chatSession.notifyStreaming(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingMoved(message);
		}
	}
	/**
	 * Sends a session closed dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchSessionClosed(ChatSession chatSession, StarredMessage message) {
		chatSession.finishStreaming(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onPendingTouched(message);
		}
	}
	
	/**
	 * Sends a message update dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 * @param flag
	 */
	public ReceivedMessage dispatchMessageUpdate(ChatSession chatSession, ReceivedMessage message, boolean flag) {
		// The session may merge the message into an existing one and return that instance. The
		// listener's last argument is true exactly when a different instance came back. Callers
		// must use the returned message.
		ReceivedMessage newMessage = chatSession.addOrMergeStreamMessage(message, flag);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceFlagsChanged(newMessage, flag, (newMessage != message));
		}
    	return newMessage;
	}
	/**
	 * Sends a message added dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchMessageAdded(ChatSession chatSession, ReceivedMessage message) {
		chatSession.failStreamMessage(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceStarted(message);
		}
	}
	/**
	 * Sends a message removed dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchMessageRemoved(ChatSession chatSession, ReceivedMessage message) {
		chatSession.completeMessage(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceStopped(message);
		}
	}
	/**
	 * Sends a message updated dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchMessageChanged(ChatSession chatSession, ReceivedMessage message) {
		chatSession.removeMessage(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceUpdated(message);
		}
	}
	
	/**
	 * Sends a voice volume level update dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param level
	 */
	public void dispatchVolume(ChatSession chatSession, float level) {
		chatSession.notifyProgress(level);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVolumeChanged(level);
		}
	}
	
	/**
	 * Sends a message delivered dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchMessageDelivered(ChatSession chatSession, ReceivedMessage message) {
		chatSession.saveStreamMessage(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceRemoved(message);
		}
	}
	/**
	 * Sends a message failed dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchMessageFailed(ChatSession chatSession, ReceivedMessage message) {
		chatSession.receiveMessage(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceAdded(message);
		}
	}
	/**
	 * Sends a message recalled dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
    public void dispatchMessageRecalled(ChatSession chatSession, ReceivedMessage message) {
    	chatSession.queueStreamMessage(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onVoicePlayed(message);
		}
	}
    /**
	 * Sends a voice start dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchStreamStart(ChatSession chatSession, ReceivedMessage message) {
		// A null session or message is only logged, and no listener is called.
		if(chatSession != null && message!= null){
			chatSession.notifyStreamMessage(message);
	    	for(ChatEventListener listener : sessionListeners) {
				listener.onVoicePaused(message);
			}    
		}else{
			Logger.log("Talkbox", "onFailReceiveStreamingVoice - chatsession == null!");
		}	
	}
	
	/**
	 * Sends a voice stop dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchStreamFinish(ChatSession chatSession, ReceivedMessage message) {
		if(chatSession != null && message!= null){
			chatSession.restoreMessage(message);
	    	for(ChatEventListener listener : sessionListeners) {
				listener.onVoiceResumed(message);
			}
		}else{
			Logger.log("Talkbox", "onFinishReceiveStreamingVoice - chatsession == null!");
		}
	}
	
	/**
	 * Sends a message stopped dispatch to listeners from a chat session.
	 * @param chatSession
	 * @param packetId
	 */
	public void dispatchSessionRemoved(ChatSession chatSession, BigInteger packetId) {
		StarredMessage transfer = chatSession.loadTransfer(packetId);
		// Listeners are called only when the session has a transfer for this packet id.
		if(transfer != null){
	    	for(ChatEventListener listener : sessionListeners) {
				listener.onPendingStopped(transfer);
			}
		}
	}
	
	

    /**
	 * Sends an event message to a chat session for general processing.
	 * @param chatSession
	 * @param message
	 */
	public void dispatchCallEvent(ChatSession chatSession, DataMessage message) {
		chatSession.dispatchEvent(message);
    	for(ChatEventListener listener : sessionListeners) {
			listener.onSessionChanged(message);
		}
	}
	
	/**
	 * Adds data to a message of a chat session, if there is one, and notifies listeners.
	 * @param chatSession
	 * @param message
	 * @param packet
	 */
    public void dispatchAudioChunk(ChatSession chatSession, ReceivedMessage message, UdpPacket packet) {
    	// Listeners are notified even when there is no session to attach the data to.
    	if(chatSession != null){
    		chatSession.attachStreamData(message, packet);
    	}
		for(ChatEventListener listener : sessionListeners) {
			listener.onVoiceAddedWithExtra(message, packet);
		}
	}
    
    
    /**
	 * Adds a bookmark contact to the chat session and notifies listeners.
	 * @param chatSession
	 * @param contact
	 */
	public void dispatchContentAdded(ChatSession chatSession, Contact contact) {
		// A null contact leaves the session unchanged and notifies no one.
		if(contact != null){
			chatSession.setBookmark(contact);
			for(ChatEventListener listener : sessionListeners) {
				listener.onIdentityRemoved(contact);
			}    
		}
	}
	
	/**
	 * Removes a bookmark contact from the chat session and notifies listeners.
	 * @param chatSession
	 * @param contact
	 */
	public void dispatchContentRemoved(ChatSession chatSession, Contact contact) {
		if(contact != null){
			chatSession.removeBookmark(contact);
			for(ChatEventListener listener : sessionListeners) {
				listener.onIdentityChanged(contact);
			}    
		}
	}
	
	
    
    /**
     * Returns the enabled status.
     * @return
     */
	public boolean isEnabled() {
		return enabled;
	}
	
	
	abstract public void startStreaming();
	abstract public void stopStreaming();
	
	
	/**
	 * Sets the current chat session.
	 * @param session
	 */
	public synchronized void setCurrentSession(ChatSession session) {
		this.currentSession = session;
		// Persists the target so setupLastSession can restore it. Clearing stores -1 and false.
		if(currentSession != null){
			AppPreferences.setStreamingSessionId(currentSession.getTarget().getItemId());
			AppPreferences.setSessionIsGroup(currentSession.isGroup());
		}else{
			AppPreferences.setStreamingSessionId(-1);
			AppPreferences.setSessionIsGroup(false);
		}
	}
	/**
	 * Returns the current chat session.
	 * @return
	 */
	public synchronized ChatSession getCurrentSession() {
		return currentSession;
	}
	
	/**
	 * Sets the playback state.
	 * @param state
	 */
	public synchronized void setState(PlaybackState state){
		this.state = state;
	}
	
	
	/**
	 * Returns the playback state.
	 * @return
	 */
	public synchronized PlaybackState getState(){
		return state;
	}
	
	
	/**
	 * Sets the receiving mode to one of several mode types.
	 * @param mode
	 */
	public synchronized void setMode(ReceivingMode mode){
		this.receivingMode = mode;
	}
	
	
	/**
	 * Returns the current receiving mode.
	 * @return
	 */
	public synchronized ReceivingMode getMode(){
		return receivingMode;
	}

	/**
	 * Picks the receivable buffered session with the earliest timestamp.
	 * Finished sessions with nothing pending are dropped on the way.
	 * @return
	 */
	public BufferedSession pickNextBufferedSession() {
    	BufferedSession result = null;
    	Logger.log("TalkBox", "BufferedVoiceReceivingSessions Size: "+this.bufferedSessions.size());
    	
    	if(!bufferedSessions.isEmpty()) {
    		// -1 marks that no candidate has been found yet.
    		long timestamp = -1;
    		BigInteger nextId = null;
    		for(BufferedSession session : this.bufferedSessions.values()) {
    			// Finished sessions are never picked. They are only removed from the map once
    			// their stream has nothing pending, so unplayed data is kept.
    			if(session.getStream().isDone() && session.getStreamingState() == VoiceStreamManager.StreamingState.StreamingStateFinish) {
    				if(!session.getStream().hasPending()) {
    					this.bufferedSessions.remove(session.getId());
    				}
    				continue;
    			}

        		 //skip pre buffering sessions
	        	 if(session.getStreamingState() == VoiceStreamManager.StreamingState.StreamingStatePreBuffering){
         			continue;
         		}	 
      			             		
        		 // When receiving is disabled every session is skipped, so the result is null.
        		 if (getMode() == ReceivingMode.Disable) {
        			 continue;
        		 }
	        	
    		 	 if(getMode() == ReceivingMode.ReceivingSingleChannel){
       		 		if(session.getStream().canReceive(session.tag)) {
       		 			// In single-channel mode only sessions belonging to the current chat
       		 			// session, compared by reference, are eligible.
       		 			if(session.getSession() == currentSession){
       		 				if(!session.getStream().isDrained()) {
       		 					if(timestamp == -1) {
       		 						timestamp = session.getTimestamp();
       		 						nextId = session.getId();
       		 					}
       		 					else if(session.getTimestamp() < timestamp) {
       		 						timestamp = session.getTimestamp();
       		 						nextId = session.getId();
       		 					}
       		 				}else {
       		 					// A drained stream is still eligible, but its session's text draft
       		 					// is cancelled first.
       		 					session.session.cancelTextDraft();
       		 					if(timestamp == -1){
       		 						timestamp = session.getTimestamp();
       		 						nextId = session.getId();
       		 					}
       		 					else if(session.getTimestamp() < timestamp) {
       		 						timestamp = session.getTimestamp();
       		 						nextId = session.getId();
       		 					}
       		 				}	
       		 			}
       		 		}
    		 	 }else{
			 	  	if(session.getStream().canReceive(session.tag)) {
				        if(!session.getStream().isDrained()) {
				            if(timestamp == -1){
				                timestamp = session.getTimestamp();
				                nextId = session.getId();
				            }
				            else if(session.getTimestamp() < timestamp) {
				                timestamp = session.getTimestamp();
				                nextId = session.getId();
				            }
				         }else {
				         	// Same as single-channel mode, but sessions of any chat session are
				         	// eligible.
				         	session.session.cancelTextDraft();
				         	if(timestamp == -1){
				            	 timestamp = session.getTimestamp();
				                 nextId = session.getId();
				            }
				            else if(session.getTimestamp() < timestamp) {
				            	 timestamp = session.getTimestamp();
				                 nextId = session.getId();
				            }
				         }
				    }
    		 	 }
    		}
    		if(nextId != null) {
    			// The session is looked up again by id. It can be null if another thread removed
    			// it after the scan.
    			result = bufferedSessions.get(nextId);
    		}
    	}
    	return result;
    }
	
	/**
	 * Removes a finished buffer from the buffered voice receiving sessions.
	 * @param bufferId
	 */
    public void removeFinishedBuffer(BigInteger bufferId){
    	// Only sessions in the finish state are removed. Unknown ids and other states leave the
    	// map unchanged.
    	if(bufferedSessions.get(bufferId) != null && bufferedSessions.get(bufferId).getStreamingState() == VoiceStreamManager.StreamingState.StreamingStateFinish){
			Logger.log("TalkBox", "Remove bufferedVoiceReceivingSessions: "+bufferId);
			bufferedSessions.remove(bufferId);
		}
    }
    
    /**
     * Stops buffering for every buffered session that does not belong to the given chat session.
     * @param finalSession
     */
    public void discardOtherSessions(ChatSession finalSession) {
    	for(BufferedSession session : bufferedSessions.values()) {
    		// Sessions are compared by reference. Only those of other chat sessions stop
    		// buffering.
    		if(session.getSession() != finalSession) {
    			session.getStream().stopBuffering();
    		}
    	}
    }
	
	
	public void setItems(ArrayList<NamedItem> items) {
		this.items = items;
	}
	
	
	public ArrayList<NamedItem> getItems() {
		// Created lazily, so callers never get null.
		if(items == null){
			items = new ArrayList<NamedItem>();
		}
		return items;
	}
	
	
	public ArrayList<BigInteger> getSessionIds() {
		return sessionIds;
	}
	
	public void addSessionId(BigInteger sessionId) {
		sessionIds.add(sessionId);
	}
	
	public void clearSessionIds() {
		sessionIds.clear();
	}
	
	/**
	 * Sets up the last active session for streaming.
	 */
	public void setupLastSession() {
		Logger.log("Talkbox", "Setup last streaming session");
		// Only positive ids are restored. The -1 stored on clear falls through to the failure log.
		if(AppPreferences.getStreamingSessionId() > 0){
			setCurrentSession(createSession(AppPreferences.getStreamingSessionId(), AppPreferences.isSessionIsGroup()));
		}
		else {
			Logger.log("Talkbox", "**fail to setup last streaming chat session!");
		}
	}
	
	/**
	 * Creates a new chat session.
	 * @param sessionId
	 * @param isGroup
	 * @return
	 */
	abstract public ChatSession createSession(int sessionId, boolean isGroup);


	
}
