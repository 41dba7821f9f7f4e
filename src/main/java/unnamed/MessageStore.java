package unnamed;

import android.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The messages of one chat session. They are read from the session's message table on first use
 * and every change is written back at once through the account's MessageDao. Own messages
 * waiting to be sent are also kept in a pending queue, and unlistened received voice messages in a
 * voice queue.
 */
public class MessageStore {
    private TalkBoxSession context;
    private ChatSession session;

    private ArrayList<ChatMessage> items;
    private LinkedList<ReceivedMessage> voiceItems;
    private LinkedList<StarredMessage> pending = new LinkedList<StarredMessage>();

    public MessageStore(TalkBoxSession context, ChatSession session, StreamingSessionManager controller) {
        this.context = context;
        this.session = session;
    }

    /**
     * A null list means not yet read; flush() returns to that state. The table is created before
     * reading so a new session loads as empty, and the row count is the limit so every stored
     * message is read.
     */
    private void ensureLoaded() {
        if (items == null) {
            MessageDao messageDao = context.getMessageDao();
            messageDao.createMessageTable(session);
            Pair<LinkedList<ChatMessage>, LinkedList<ReceivedMessage>> loaded =
                    messageDao.loadMessages(session, 0, messageDao.countMessages(session));
            items = new ArrayList<ChatMessage>(loaded.first);
            voiceItems = loaded.second;
        }
    }

    /**
     * Writes the message as a new row when it has none yet, otherwise updates its row.
     */
    private void save(ChatMessage message) {
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(message);
        // A positive id means the message already has a row.
        if (message.getId() > 0) {
            context.getMessageDao().updateMessages(session, list);
        } else {
            context.getMessageDao().insertMessages(session, list);
        }
    }

    public synchronized ArrayList<ChatMessage> getItems() {
        ensureLoaded();
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<ChatMessage>(items);
    }

    public synchronized void add(ChatMessage message) {
        ensureLoaded();
        // A message already held is not added twice but is still written, which updates its row
        // once it has an id.
        if (!items.contains(message)) {
            items.add(message);
        }
        save(message);
        // Only messages still PENDING are queued; each is queued once.
        if (message instanceof StarredMessage && message.getState() == ChatMessage.ItemState.PENDING
                && !pending.contains(message)) {
            pending.add((StarredMessage) message);
        }
        if (message instanceof ReceivedMessage && message.getType() == ChatMessage.ItemType.VOICE
                && !((ReceivedMessage) message).isListened() && !voiceItems.contains(message)) {
            voiceItems.add((ReceivedMessage) message);
        }
    }

    public synchronized void remove(ChatMessage message) {
        ensureLoaded();
        items.remove(message);
        pending.remove(message);
        voiceItems.remove(message);
        context.getMessageDao().deleteMessage(session, message);
    }

    public synchronized void removeAll(ArrayList<ChatMessage> messages) {
        ensureLoaded();
        items.removeAll(messages);
        pending.removeAll(messages);
        voiceItems.removeAll(messages);
        context.getMessageDao().deleteMessages(session, messages);
    }

    /**
     * Writes the message's new state. A message that reached NORMAL leaves the pending queue.
     */
    public synchronized void markChanged(ChatMessage message) {
        ensureLoaded();
        save(message);
        // Only NORMAL leaves the queue, so messages in other states stay pending.
        if (message.getState() == ChatMessage.ItemState.NORMAL) {
            pending.remove(message);
        }
    }

    /**
     * Drops the messages held in memory; they are read again on next use.
     */
    public synchronized void flush() {
        // The pending queue is kept, so unsent messages survive a reload.
        items = null;
        voiceItems = null;
    }

    /**
     * Takes a listened voice message out of the voice queue and writes its listened flag.
     */
    public synchronized void dropVoiceItem(ChatMessage message) {
        // When the voice queue is not loaded there is nothing to remove; markChanged loads it.
        if (voiceItems != null) {
            voiceItems.remove(message);
        }
        markChanged(message);
    }

    /**
     * Gives the message the id the server assigned and writes it.
     */
    public synchronized void updateHeaderId(ChatMessage message, BigInteger messageId) {
        // The new id is set before the write so the stored row carries it.
        message.setValue(messageId);
        markChanged(message);
    }

    public synchronized boolean contains(ChatMessage message) {
        ensureLoaded();
        // The pending queue is checked too, since it survives flush().
        return items.contains(message) || pending.contains(message);
    }

    /**
     * Finds a message by server id; with allowStored, one not held in memory is read from the table.
     */
    public synchronized ChatMessage findItem(BigInteger msgId, boolean allowStored) {
        ensureLoaded();
        for (ChatMessage message : items) {
            // msgId must not be null; messages whose getMsgId() is null never match.
            if (msgId.equals(message.getMsgId())) {
                return message;
            }
        }
        if (allowStored) {
            return context.getMessageDao().loadMessage(session, msgId, 0, 1);
        }
        return null;
    }

    /**
     * Finds a message by its message id; with includePending, the pending queue is searched too.
     */
    public synchronized ChatMessage findItem(int messageId, boolean includePending) {
        ensureLoaded();
        for (ChatMessage message : items) {
            if (message.getMessageId() == messageId) {
                return message;
            }
        }
        if (includePending) {
            // The pending queue is searched only after all loaded messages.
            for (StarredMessage message : pending) {
                if (message.getMessageId() == messageId) {
                    return message;
                }
            }
        }
        return null;
    }

    public synchronized ChatMessage getItem(ChatMessage.ItemKey key) {
        ensureLoaded();
        for (ChatMessage message : items) {
            if (message.getIdentity().equals(key)) {
                return message;
            }
        }
        return null;
    }

    public synchronized ChatMessage getLastItem() {
        ensureLoaded();
        // Null for an empty session.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /**
     * The first pending message still waiting to be sent.
     */
    public synchronized StarredMessage findReadyPending() {
        // This does not load the session; the queue can also hold messages in states other than
        // PENDING.
        for (StarredMessage message : pending) {
            if (message.getState() == ChatMessage.ItemState.PENDING) {
                return message;
            }
        }
        return null;
    }

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Takes the pending message with this server id out of the pending queue.
     */
    public synchronized StarredMessage claimPending(BigInteger messageId) {
        for (StarredMessage message : pending) {
            if (messageId.equals(message.getMsgId())) {
                // Removing inside the loop is fine only because the method returns at once.
                pending.remove(message);
                return message;
            }
        }
        return null;
    }

    /**
     * Queues the messages left unsent in the table, when the conversation says it has some.
     */
    public synchronized void loadPending(ConversationSummary summary) {
        if (summary != null && summary.hasUnsentMessages()) {
            ensureLoaded();
            // Stored rows are matched to loaded messages by row id, so the queue holds the same
            // objects as the item list.
            for (StarredMessage stored : context.getMessageDao().loadUnsentMessages(session, 0, items.size())) {
                for (ChatMessage message : items) {
                    if (message.getId() == stored.getId() && message instanceof StarredMessage
                            && !pending.contains(message)) {
                        pending.add((StarredMessage) message);
                    }
                }
            }
        }
    }

    public synchronized boolean isVoiceLoaded() {
        return voiceItems != null;
    }

    public synchronized void ensureVoiceLoaded() {
        ensureLoaded();
    }

    /**
     * The oldest unlistened voice message whose file is on the device.
     */
    public synchronized ReceivedMessage findDownloadedVoice() {
        // Null until the session is loaded; this does not trigger loading.
        if (voiceItems != null) {
            for (ReceivedMessage message : voiceItems) {
                if (message.isFileAvailable(context)) {
                    return message;
                }
            }
        }
        return null;
    }
}
