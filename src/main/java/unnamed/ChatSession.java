/*
 * Holds one conversation's state and turns transfer and message events into calls on its
 * MessageStore, its ConversationManager and its registered ChatEventListener objects. Most event
 * methods follow one order: set the message's ItemState, add it to the store or mark it changed
 * there, call controller.onMessagesChanged(), then run the matching callback on each listener.
 * Outgoing text goes through one draft message kept in pendingTransfer, which is created on
 * demand, sent, then cleared. Deleting messages also removes their voice or image files and
 * refreshes the ConversationSummary that the controller returns for this session. Sync, pause,
 * resume and image updates are handed straight to the controller.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One conversation, either one-to-one or group, chosen by whether the target is a
 * Group. Listeners are held in a CopyOnWriteArrayList, so the notify loops iterate a
 * snapshot without holding the lock, and a listener may add or remove listeners during a callback.
 */
public class ChatSession {
    // Path of the session: "/P<id>", or "/GP<id>" for groups
    private String path;
    // Key of the session: "P<id>", or "GP<id>" for groups
    private String key;

    /**
     * Supplies the network id, the online status manager used to match senders to the bookmark,
     * and the context for storage paths and MessageSender calls.
     */
    private TalkBoxSession context;
    /**
     * Built in the constructor with this session and the controller; every message lookup, add,
     * removal and pending-transfer query goes through it.
     */
    private MessageStore store;

    private CopyOnWriteArrayList<ChatEventListener> listeners;

    /**
     * Cleared in four places: removeBookmark when the ids match, saveStreamMessage when the
     * sender's contact matches, reset, and never by setBookmark(null).
     */
    private Contact bookmark;
    private NamedItem target;
    private String title;
    /**
     * The text draft. It is non-null from the moment startTextDraft or sendText creates it until
     * sendText sends it, cancelTextDraft cancels it, or reset drops it.
     */
    private StarredMessage pendingTransfer;
    private ConversationManager controller;

    public ChatSession(TalkBoxSession context, NamedItem target, ConversationManager controller) {
        this.context = context;
        this.target = target;
        this.controller = controller;
        this.store = new MessageStore(context, this, controller);

        listeners = new CopyOnWriteArrayList<ChatEventListener>();

        // Path and key are computed once from the target given here; setTarget does not recompute
        // them, while isGroup always reads the current target.
        this.path = buildPath(target.getItemId(), target instanceof Group);
        this.key = buildKey(target.getItemId(), target instanceof Group);
    }

    // Format: "/" + prefix + itemId (e.g. "/P1234" or "/GP1234")
    public static String buildPath(int targetId, boolean isGroup) {
        return isGroup ? "/GP" + targetId : "/P" + targetId;
    }

    // Format: prefix + itemId (e.g. "P1234" or "GP1234")
    public static String buildKey(int targetId, boolean isGroup) {
        return isGroup ? "GP" + targetId : "P" + targetId;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }

    public int getAccountId() {
        return context.getNetworkId();
    }

    public StreamingSessionManager getController() {
        return controller;
    }

    /**
     * Locks on this session, the same lock used by getStreamMessage and addOrMergeStreamMessage.
     */
    public synchronized ArrayList<ChatMessage> getMessages() {
        return store.getItems();
    }

    protected void attachSession(ConversationSummary session) {
        // Loads the summary's pending transfers into the store.
        store.loadPending(session);
    }

    public StarredMessage getTransfer() {
        return store.findReadyPending();
    }

    public boolean hasItems() {
        return store.hasPending();
    }

    public ReceivedMessage getStreamMessage() {
        // The check and load run under the session lock, so two threads calling this together load
        // voice items only once.
        synchronized (this) {
            if (!store.isVoiceLoaded()) {
                store.ensureVoiceLoaded();
            }
        }
        // The lookup runs after the lock is released, once loading is known to be done.
        return store.findDownloadedVoice();
    }

    public NamedItem getTarget() {
        return target;
    }

    public void setTarget(NamedItem target) {
        this.target = target;
    }

    public boolean isGroup() {
        return target instanceof Group;
    }

    public synchronized void addListener(ChatEventListener listener) {
        // The contains check and the add both happen under the session lock, so a listener is
        // registered at most once; a null listener is ignored.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeListener(ChatEventListener listener) {
        listeners.remove(listener);
    }

    public boolean startTransfer(StarredMessage message) {
        // A message the store does not hold returns false without the controller being asked.
        if (store.contains(message))
            return controller.startTransfer(this, message);
        return false;
    }

    public void startTextDraft() {
        // Creates the draft only once and sends its status; a second call while a draft exists
        // sends nothing.
        if (pendingTransfer == null) {
            pendingTransfer = controller.createMessage(this, null, ChatMessage.ItemType.TEXT);
            MessageSender.sendStatus(context, pendingTransfer);
        }
    }

    public void cancelTextDraft() {
        if (pendingTransfer != null) {
            // The cancel is sent only when a draft exists, and the field is cleared so the next
            // send creates a fresh message.
            MessageSender.sendCancel(context, pendingTransfer);
            pendingTransfer = null;
        }
    }

    public void sendText(String data, MessageContent title, boolean status) {
        // Reuses the draft from startTextDraft if there is one, so calling startTextDraft then
        // sendText sends that same object with no second status; otherwise a new TEXT message is
        // created with the given content.
        if (pendingTransfer == null)
            pendingTransfer = controller.createMessage(this, title, ChatMessage.ItemType.TEXT);
        pendingTransfer.setText(data);
        pendingTransfer.setContent(title);
        controller.sendMessage(this, pendingTransfer, status);
        // Cleared after sending so the next startTextDraft or sendText starts a new message.
        pendingTransfer = null;
    }

    public Contact getBookmark() {
        return bookmark;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    protected void reset() {
        // Drops the bookmark and draft without sending a cancel or notifying listeners.
        bookmark = null;
        pendingTransfer = null;
    }

    public void queueTransfer(StarredMessage message) {
        // PENDING state, added to the store and the controller told before listeners run, so a
        // listener reading the store or conversation list already sees the message.
        message.setState(ChatMessage.ItemState.PENDING);
        store.add(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners)
            listener.onTransferQueued(message);
    }

    public void notifyTransmitting(StarredMessage message) {
        // Only the message's in-memory state and the listeners change here; the store and
        // controller are not told.
        message.setState(ChatMessage.ItemState.TRANSMITTING);
        for (ChatEventListener listener : listeners)
            listener.onTransferTransmitting(message);
    }

    public void finishTransfer(StarredMessage message) {
        message.setState(ChatMessage.ItemState.NORMAL);
        store.markChanged(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners)
            listener.onTransferFinished(message);
    }

    public void applyTransferState(StarredMessage message, ChatMessage.ItemState state) {
        // The store and controller are touched only when the state really changes. For example, a
        // message already in ERROR passed ERROR again only fires onTransferStateChanged.
        if (message.getState() != state) {
            message.setState(state);
            store.markChanged(message);
            controller.onMessagesChanged();
        }
        // Listeners are notified even when the state was unchanged.
        for (ChatEventListener listener : listeners)
            listener.onTransferStateChanged(message);
    }

    public void setBookmark(Contact target) {
        // A null contact is ignored: the bookmark is kept and no callback fires.
        if (target != null) {
            bookmark = target;

            for (ChatEventListener listener : listeners)
                listener.onBookmarkSet(target);
        }
    }

    public void removeBookmark(Contact target) {
        if (target != null) {
            // Ids are compared, not objects. With bookmark id 5, removing contact id 7 keeps the
            // bookmark, yet onBookmarkRemoved still fires for 7.
            if (bookmark != null && bookmark.getItemId() == target.getItemId())
                bookmark = null;

            for (ChatEventListener listener : listeners)
                listener.onBookmarkRemoved(target);
        }
    }

    public void saveStreamMessage(ReceivedMessage item) {
        item.setState(ChatMessage.ItemState.NORMAL);
        store.add(item);
        controller.onMessagesChanged();

        // The contact may be null when the online status manager does not know the sender; the
        // bookmark is then left alone.
        Contact contact = context.getOnlineStatusManager().getContact(item.getSenderId());

        // A message from the bookmarked contact clears the bookmark; no onBookmarkRemoved callback
        // is sent for this.
        if (bookmark != null && contact != null && bookmark.getItemId() == contact.getItemId())
            bookmark = null;

        for (ChatEventListener listener : listeners)
            listener.onStreamMessageSaved(item);
    }

    public boolean sync(boolean fwMode, boolean extra, boolean media, MessageContent message) {
        return controller.requestSync(this, fwMode, extra, media, message);
    }

    public void pauseUpdates() {
        controller.pauseUpdates();
    }

    public void resumeUpdates() {
        controller.resumeUpdates();
    }

    public boolean canResume() {
        return controller.canResume();
    }

    public void queueDeferredTransfer(StarredMessage message) {
        message.setState(ChatMessage.ItemState.PENDING);
        // Deferred transfers are queued as pending with the urgent flag off.
        message.setUrgent(false);
        store.add(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners)
            listener.onDeferredTransferQueued(message);
    }

    public void queueUrgentTransfer(StarredMessage message) {
        message.setState(ChatMessage.ItemState.PENDING);
        // Urgent transfers are added to the store and sent to listeners with the urgent flag on.
        message.setUrgent(true);
        store.add(message);
        for (ChatEventListener listener : listeners)
            listener.onUrgentTransferQueued(message);
    }

    public void updateTransferFlag(StarredMessage message) {
        // Clears the urgent flag and tells the controller, without marking the message changed in
        // the store.
        message.setUrgent(false);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners)
            listener.onTransferFlagUpdated(message);
    }

    public void resumeTransmit(StarredMessage message) {
        // Same state change as notifyTransmitting, reported through a separate callback.
        message.setState(ChatMessage.ItemState.TRANSMITTING);
        for (ChatEventListener listener : listeners)
            listener.onTransmitResumed(message);
    }

    public void notifyTransfer(StarredMessage message) {
        for (ChatEventListener listener : listeners)
            listener.onTransferNotified(message);
    }

    public void updateTransferStateOnly(StarredMessage message, ChatMessage.ItemState state) {
        // Same change-only-if-different rule as applyTransferState, reported through
        // onTransferStateUpdated.
        if (message.getState() != state) {
            message.setState(state);
            store.markChanged(message);
            controller.onMessagesChanged();
        }
        for (ChatEventListener listener : listeners) {
            listener.onTransferStateUpdated(message);
        }
    }

    public void removeTransfer(StarredMessage message) {
        // Listeners are notified whether or not the store held the message.
        store.remove(message);
        for (ChatEventListener listener : listeners)
            listener.onTransferRemoved(message);
    }

    public void completeTransfer(StarredMessage message) {
        message.setState(ChatMessage.ItemState.NORMAL);
        store.markChanged(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners)
            listener.onTransferCompleted(message);
    }

    public void reportTransferProgress(StarredMessage message, int length) {
        // The length is passed to listeners unchanged; nothing is stored.
        for (ChatEventListener listener : listeners)
            listener.onTransferProgress(message, length);
    }

    public ReceivedMessage addOrMergeStreamMessage(ReceivedMessage message, boolean status) {
        boolean merged = false;
        // The lookup and the add-or-merge run under the session lock, so two copies with the same
        // message id cannot both be added.
        synchronized (this) {
            // The second argument true is passed through to the store's lookup.
            ChatMessage existing = store.findItem(message.getMessageId(), true);
            if (existing != null && existing instanceof ReceivedMessage) {
                // On a match the existing object keeps its identity and only takes the new
                // payload; the returned message is that existing object, so callers must use the
                // return value rather than the argument.
                existing.setPayload(message.getPayload());
                merged = true;
                message = (ReceivedMessage) existing;
            } else {
                store.add(message);
                controller.onMessagesChanged();
            }
        }
        // Set after the lock is released, on whichever object was kept, whether merged or newly
        // added.
        message.setState(ChatMessage.ItemState.TRANSMITTING);
        for (ChatEventListener listener : listeners) {
            // The merged flag tells listeners whether a known message was updated (true) or a new
            // one was added (false).
            listener.onStreamMessageAdded(message, status, merged);
        }
        return message;
    }

    public void failStreamMessage(ReceivedMessage message) {
        // The failed message stays in the store in ERROR state.
        message.setState(ChatMessage.ItemState.ERROR);
        store.markChanged(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners) {
            listener.onStreamMessageFailed(message);
        }
    }

    public void completeMessage(ReceivedMessage message) {
        message.setState(ChatMessage.ItemState.NORMAL);
        store.markChanged(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners) {
            listener.onMessageCompleted(message);
        }
    }

    public void removeMessage(ReceivedMessage message) {
        // Removal and callbacks happen only for a message the store holds, so an unknown message
        // produces no onMessageRemoved.
        if (store.contains(message)) {
            store.remove(message);
            for (ChatEventListener listener : listeners) {
                listener.onMessageRemoved(message);
            }
        }
    }

    public void notifyProgress(float ratio) {
        for (ChatEventListener listener : listeners) {
            listener.onProgress(ratio);
        }
    }

    public void updateImage(Bitmap image) {
        controller.updateImage(this, image);
    }

    public void addTransfer(StarredMessage message) {
        message.setState(ChatMessage.ItemState.PENDING);
        store.add(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners) {
            listener.onTransferAdded(message);
        }
    }

    public void notifyTransmittingStart(StarredMessage message) {
        message.setState(ChatMessage.ItemState.TRANSMITTING);
        for (ChatEventListener listener : listeners) {
            listener.onTransmittingStarted(message);
        }
    }

    public void finishTransmit(StarredMessage message) {
        message.setState(ChatMessage.ItemState.NORMAL);
        store.markChanged(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners) {
            listener.onTransmitFinished(message);
        }
    }

    public void applyTransferStateAlt(StarredMessage message, ChatMessage.ItemState state) {
        if (message.getState() != state) {
            message.setState(state);
            store.markChanged(message);
            controller.onMessagesChanged();
        }
        for (ChatEventListener listener : listeners) {
            listener.onTransferStateApplied(message);
        }
    }

    public void receiveMessage(ReceivedMessage message) {
        message.setState(ChatMessage.ItemState.NORMAL);
        store.add(message);
        controller.onMessagesChanged();
        for (ChatEventListener listener : listeners) {
            listener.onMessageReceived(message);
        }
    }

    public boolean checkSync(boolean extra) {
        return controller.checkSync(this, extra);
    }

    public void syncNow() {
        controller.syncNow(this);
    }

    public void queueRetry(StarredMessage message) {
        // Only the state changes; the message is neither added to nor marked in the store.
        message.setState(ChatMessage.ItemState.PENDING);
        for (ChatEventListener listener : listeners) {
            listener.onRetryQueued(message);
        }
    }

    public void dispatchEvent(DataMessage message) {
        for (ChatEventListener listener : listeners) {
            listener.onDataMessage(message);
        }
    }

    public void startStreamingTransfer(StarredMessage message) {
        // State and listeners only; the store and controller are not told.
        message.setState(ChatMessage.ItemState.STREAMING);
        for (ChatEventListener listener : listeners) {
            listener.onStreamingTransferStarted(message);
        }
    }

    public void notifyStreaming(StarredMessage message) {
        for (ChatEventListener listener : listeners) {
            listener.onStreaming(message);
        }
    }

    public void finishStreaming(StarredMessage message) {
        message.setState(ChatMessage.ItemState.NORMAL);
        for (ChatEventListener listener : listeners) {
            listener.onStreamingFinished(message);
        }
    }

    public void queueStreamMessage(ReceivedMessage message) {
        message.setState(ChatMessage.ItemState.PENDING);
        for (ChatEventListener listener : listeners) {
            listener.onStreamMessageQueued(message);
        }
    }

    public void attachStreamData(ReceivedMessage message, UdpPacket packets) {
        // A null message is still passed to every listener, only the state change is skipped.
        if (message != null) {
            message.setState(ChatMessage.ItemState.STREAMING);
        }
        for (ChatEventListener listener : listeners) {
            listener.onStreamData(message, packets);
        }
    }

    public void notifyStreamMessage(ReceivedMessage message) {
        for (ChatEventListener listener : listeners) {
            listener.onStreamMessageNotified(message);
        }
    }

    public void restoreMessage(ReceivedMessage message) {
        // As in attachStreamData, a null message skips the state change but still reaches the
        // listeners.
        if (message != null) {
            message.setState(ChatMessage.ItemState.NORMAL);
        }
        for (ChatEventListener listener : listeners) {
            listener.onMessageRestored(message);
        }
    }

    public void clearStore() {
        // Delegates to the store's flush.
        store.flush();
    }

    protected void addMessage(ChatMessage message) {
        // Passes the message to the store's dropVoiceItem, then updates the conversation summary
        // only when the controller has one for this session.
        store.dropVoiceItem(message);
        ConversationSummary session = controller.getConversation(this);
        if (session != null) {
            controller.updateConversation(message, session);
            controller.onMessagesChanged();
        }
    }

    public void deleteMessage(ChatMessage message) {
        if (message != null) {
            // Removed from the store first, so getLastMessage below already reflects what remains.
            store.remove(message);

            // The backing file is deleted by type: VOICE and IMAGE files are removed from storage,
            // TEXT is handed to the controller, other types need no cleanup.
            if (message.getType() == ChatMessage.ItemType.VOICE) {
                String fileName = StoragePaths.getVoiceFilePath(context, message);
                FileUtils.deleteFile(new File(fileName));
            }
            else if (message.getType() == ChatMessage.ItemType.IMAGE){
                FileUtils.deleteFile(StoragePaths.getImageFile(context, message));
            }
            else if (message.getType() == ChatMessage.ItemType.TEXT) {
                controller.deleteText(message);
            }

            ConversationSummary session = controller.getConversation(this);
            if (session != null) {
                if (message instanceof ReceivedMessage) {
                    // Only unread received messages update the conversation, so read or outgoing
                    // messages leave it as it is.
                    if (!message.isRead()) {
                        controller.updateConversation(message, session);
                    }
                }
                // The summary's shown message becomes the store's new last item; the active
                // conversation is then cleared before the controller is told of the change.
                session.setMessage(getLastMessage());
                controller.setActiveConversation((ConversationSummary) null);
                controller.onMessagesChanged();
            }
        }

    }

    public void addMessages(ArrayList<ChatMessage> items) {
        // A null or empty list does nothing.
        if (items != null && items.size() > 0) {
            // Removes every item from the store at once before the per-item cleanup.
            store.removeAll(items);
            // The summary is fetched once; when it is null, unread items cause no conversation
            // update but their files are still deleted.
            ConversationSummary session = controller.getConversation(this);
            for (ChatMessage item : items) {
                if (item instanceof ReceivedMessage) {
                    if (!item.isRead()) {
                        if (session != null)
                            controller.updateConversation(item, session);
                    }
                }

                if (item.getType() == ChatMessage.ItemType.VOICE) {
                    String fileName = StoragePaths.getVoiceFilePath(context, item);
                    FileUtils.deleteFile(new File(fileName));
                }
                else if (item.getType() == ChatMessage.ItemType.IMAGE) {
                    FileUtils.deleteFile(StoragePaths.getImageFile(context, item));
                }
                else if (item.getType() == ChatMessage.ItemType.TEXT) {
                    controller.deleteText(item);
                }


            }
            // The summary is refreshed once after all items are handled, not per item.
            if (session != null) {
                session.setMessage(getLastMessage());
                controller.setActiveConversation((ConversationSummary) null);
                controller.onMessagesChanged();
            }
        }
    }

    protected StarredMessage loadTransfer(BigInteger messageId) {
        // Takes the pending transfer with this id from the store; a null result means nothing was
        // pending, so neither controller nor listeners are told.
        StarredMessage message = store.claimPending(messageId);
        if (message != null) {
            controller.onMessagesChanged();
            for (ChatEventListener listener : listeners)
                listener.onTransferLoaded(message);
        }
        return message;
    }

    public boolean containsMessage(ChatMessage message) {
        return store.contains(message);
    }

    public ChatMessage getMessage(BigInteger msgId, boolean allow) {
        return store.findItem(msgId, allow);
    }

    public ChatMessage getMessageByKey(ChatMessage.ItemKey key) {
        return store.getItem(key);
    }

    public ChatMessage getLastMessage() {
        return store.getLastItem();
    }

    protected void linkMessage(ChatMessage message, BigInteger messageId) {
        // Delegates to the store's updateHeaderId to attach the new id to the message.
        store.updateHeaderId(message, messageId);
    }

    /**
     * Listener of this session's transfers and messages. Inside ChatSession this name stands for
     * this interface, not for the top-level ChatEventListener of StreamingSessionManager.
     */
    public interface ChatEventListener {
        /**
         * Each callback runs on the thread that called the ChatSession method; an exception thrown
         * by one listener leaves that method's loop, so later listeners are not called.
         */
        void onTransferQueued(StarredMessage message);
        void onTransferTransmitting(StarredMessage message);
        void onTransferFinished(StarredMessage message);
        void onTransferStateChanged(StarredMessage message);
        void onDeferredTransferQueued(StarredMessage message);
        void onUrgentTransferQueued(StarredMessage message);
        void onTransferFlagUpdated(StarredMessage message);
        void onTransmitResumed(StarredMessage message);
        void onTransferNotified(StarredMessage message);
        void onTransferStateUpdated(StarredMessage message);
        void onTransferRemoved(StarredMessage message);
        void onTransferCompleted(StarredMessage message);
        void onTransferProgress(StarredMessage message, int length);
        void onTransferAdded(StarredMessage message);
        void onTransmittingStarted(StarredMessage message);
        void onTransmitFinished(StarredMessage message);
        void onTransferStateApplied(StarredMessage message);
        void onRetryQueued(StarredMessage message);
        void onStreamingTransferStarted(StarredMessage message);
        void onStreaming(StarredMessage message);
        void onStreamingFinished(StarredMessage message);
        void onTransferLoaded(StarredMessage message);
        void onStreamMessageSaved(ReceivedMessage message);
        void onStreamMessageAdded(ReceivedMessage message, boolean status, boolean merged);
        void onStreamMessageFailed(ReceivedMessage message);
        void onMessageCompleted(ReceivedMessage message);
        void onMessageRemoved(ReceivedMessage message);
        void onMessageReceived(ReceivedMessage message);
        void onStreamMessageQueued(ReceivedMessage message);
        void onStreamData(ReceivedMessage message, UdpPacket packets);
        void onStreamMessageNotified(ReceivedMessage message);
        void onMessageRestored(ReceivedMessage message);
        void onBookmarkSet(Contact target);
        void onBookmarkRemoved(Contact target);
        void onProgress(float ratio);
        void onDataMessage(DataMessage message);
    }
}
