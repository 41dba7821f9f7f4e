/*
 * Handles protocol messages and UDP voice frames for one account. The constructor registers the
 * object as handler for each type in HANDLED_TYPES, and every message and frame is posted to the
 * main thread before it is processed. Your own talk goes through the talk entry: checkSync
 * requests the floor, onVoiceGranted fills in the voice id, startRecording feeds the microphone to
 * the OpusEncoder, and syncNow or endTalk send the voice end. Incoming voice becomes a
 * BufferedSession, listed both in bufferedSessions and in streams, and sync times it out and
 * prunes finished entries. Conversation summaries live in the inherited receivedBuffers list,
 * locked on that list, and are updated as messages arrive.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat sessions of one account and their live voice. Talking follows the voice floor rule of
 * the server (stubs/server/stubserver/StubServer.java): a voice start (34) is answered with a grant
 * (35, messageId = voice id) or a refusal (14); frames then go over UDP under the voice id and a
 * voice end (36, voice id and frame count) closes the spurt, acknowledged with 37. Voice of others
 * arrives as 34, UDP frames and 36, and is buffered per voice id until the application plays it.
 * Streams are kept by voice id in getStreams().
 */
public class ConversationManager extends StreamingSessionManager
        implements VoiceStreamManager, MessageHandler, OpusEncoder.EncoderCallback {

    /**
     * Same nine types as the cases of handleMessage.
     */
    private static final short[] HANDLED_TYPES = {0, 9, 10, 14, 24, 34, 35, 36, 37};
    /**
     * Recording frame length handed to AudioRecorder: three times MAX_PACKET_MS.
     */
    private static final int FRAME_MILLIS = AudioConfig.MAX_PACKET_MS * 3;
    /**
     * Milliseconds without a UDP frame after which sync ends a received stream.
     */
    private static final long STREAM_TIMEOUT = 10000;

    private TalkBoxSession context;
    /**
     * Keyed by the int value of the voice id; holds received streams from their voice start and
     * your own talk once it is granted.
     */
    private ConcurrentHashMap<Integer, VoiceEntry> streams = new ConcurrentHashMap<Integer, VoiceEntry>();
    /**
     * Text messages sent and waiting for the server's 9 or 14, keyed by app message id.
     */
    private ConcurrentHashMap<Integer, StarredMessage> awaitingReply = new ConcurrentHashMap<Integer, StarredMessage>();
    /**
     * Starts from the current time in seconds, and each createMessage takes the next value.
     */
    private AtomicInteger appMsgIds = new AtomicInteger((int) (System.currentTimeMillis() / 1000));
    /**
     * Your own floor request or talk; its id stays null until the grant.
     */
    private VoiceEntry talk;
    /**
     * Voice id of the last granted talk of your own, or -1 after init.
     */
    private int streamingId = -1;
    private boolean preparing;
    private boolean syncing;
    /**
     * While true, onMessagesChanged only records in updateMissed that an update was due.
     */
    private boolean updatesPaused;
    private boolean updateMissed;
    /**
     * Conversation on screen; addToConversation does not mark it active.
     */
    private ConversationSummary activeConversation;
    private OpusEncoder encoder;
    private AudioRecorder recorder;
    private TimeStore store;
    private TimeStore markerStore;
    private UnreadTracker readStore;
    /** Voice events reach the listeners on the main thread, as the screens they update need. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ConversationManager(TalkBoxSession context) {
        this.context = context;
        for (short type : HANDLED_TYPES) {
            context.getMessageRouter().setHandler(Short.valueOf(type), this);
        }
    }

    /**
     * A voice stream: the talk being sent, or a voice of someone else being received.
     */
    public static class VoiceEntry {
        protected BigInteger id;
        protected ChatSession session;
        protected ChatMessage voice;
        /**
         * Volatile because getActiveTalk and sync read state without taking a lock.
         */
        protected volatile StreamingState state = StreamingState.StreamingStatePreBuffering;
        /**
         * Refreshed on each UDP frame and compared with STREAM_TIMEOUT in sync.
         */
        long lastActivity = System.currentTimeMillis();

        /**
         * For your own talk the id is null until onVoiceGranted sets it.
         */
        public VoiceEntry(BigInteger id, ChatSession session, ChatMessage voice) {
            this.id = id;
            this.session = session;
            this.voice = voice;
        }

        public StreamingState getState() {
            return state;
        }

        public ChatMessage getVoice() {
            return voice;
        }
    }

    /**
     * What a player needs of a buffered voice stream.
     */
    public interface PlaybackSession {
        int getBufferId();

        VoiceStreamManager.Stream getEntry();

        StreamingState getStreamingState();
    }

    /**
     * Times by conversation key ("P" or "GP" plus the id), kept in a file of the account.
     */
    public class TimeStore {
        private File file;
        private HashMap<String, Long> map;

        @SuppressWarnings("unchecked")
        TimeStore(String name) {
            // Example: a files directory of /data/files and network 7 give
            // /data/files/AccountData7/read_times.cache.
            file = new File(context.getConnectService().getFilesDir().getAbsolutePath()
                    + ClientMode.CACHE_DIR + context.getNetworkId() + File.separator + name + ".cache");
            file.getParentFile().mkdirs();
            Object saved = FileUtils.readObject(file);
            // Any saved object that is not a HashMap, null included, gives an empty map.
            map = saved instanceof HashMap ? (HashMap<String, Long>) saved : new HashMap<String, Long>();
        }

        public synchronized HashMap<String, Long> getMap() {
            // Returns a copy, so callers never touch the map outside the lock.
            return new HashMap<String, Long>(map);
        }

        public synchronized void saveMap(HashMap<String, Long> values) {
            map = new HashMap<String, Long>(values);
            FileUtils.writeObject(map, file);
        }

        synchronized void put(String key, long time) {
            map.put(key, time);
            // Each put rewrites the whole file.
            FileUtils.writeObject(map, file);
        }

        /**
         * Gives every contact and group without an entry the default value.
         */
        public synchronized void add(List<Integer> contactIds, List<Integer> groupIds, Long value) {
            for (String key : keys(contactIds, groupIds)) {
                if (!map.containsKey(key)) {
                    map.put(key, value);
                }
            }
            FileUtils.writeObject(map, file);
        }

        /**
         * Drops the entries of contacts and groups not in the lists.
         */
        public synchronized void remove(List<Integer> contactIds, List<Integer> groupIds) {
            // retainAll on the key set removes the entries from the map itself.
            map.keySet().retainAll(keys(contactIds, groupIds));
            FileUtils.writeObject(map, file);
        }

        private ArrayList<String> keys(List<Integer> contactIds, List<Integer> groupIds) {
            ArrayList<String> keys = new ArrayList<String>();
            for (Integer id : contactIds) {
                keys.add(ChatSession.buildKey(id, false));
            }
            for (Integer id : groupIds) {
                keys.add(ChatSession.buildKey(id, true));
            }
            return keys;
        }
    }

    public void init() {
        // Ends your own talk and stops buffering before the maps are emptied, so nothing keeps
        // running for entries that are forgotten.
        disconnectAll();
        streams.clear();
        bufferedSessions.clear();
        awaitingReply.clear();
        talk = null;
        streamingId = -1;
        preparing = false;
    }

    public void start() {
        // With no DAO, or nothing saved, the list is left as it is.
        if (context.getMessageDao() != null) {
            ArrayList<ConversationSummary> saved = context.getMessageDao().loadConversations(context);
            if (saved != null) {
                synchronized (receivedBuffers) {
                    receivedBuffers.clear();
                    receivedBuffers.addAll(saved);
                }
            }
        }
        startStreaming();
    }

    @Override
    public void startStreaming() {
        enabled = true;
    }

    @Override
    public void stopStreaming() {
        enabled = false;
        // With enabled false, onVoiceStart and receiveUdpPacket ignore new voice.
        disconnectAll();
    }

    public void loadDefaults() {
        setupLastSession();
    }

    public void clear() {
        stopStreaming();
        synchronized (this) {
            sessions.clear();
            currentSession = null;
        }
        synchronized (receivedBuffers) {
            receivedBuffers.clear();
        }
        synchronized (bufferQueue) {
            bufferQueue.clear();
        }
    }

    /**
     * Ends the own talk and drops every voice being received.
     */
    public void disconnectAll() {
        if (talk != null) {
            // syncNow does nothing unless the talk belongs to that session and is unfinished.
            syncNow(talk.session);
        }
        for (BufferedSession session : bufferedSessions.values()) {
            session.getStream().stopBuffering();
            session.state = StreamingState.StreamingStateFinish;
        }
        // After this, frames and voice ends for these ids find no session and are dropped.
        bufferedSessions.clear();
    }

    /**
     * The TCP link is up again: voice that was being received cannot go on.
     */
    public void refresh() {
        for (BufferedSession session : bufferedSessions.values()) {
            if (session.state != StreamingState.StreamingStateFinish) {
                // Ends each unfinished stream with the frames received so far.
                session.finish(session.getStream().getLength());
            }
        }
        notifyUpdateListeners();
    }

    /**
     * The network changed: the server learns the new UDP address from the identity packet.
     */
    public void refreshState() {
        if (context.getUdpConnection() != null) {
            context.sendIdentityPacket();
        }
    }

    /**
     * Ends the streams that got nothing for STREAM_TIMEOUT and forgets the finished ones.
     */
    public void sync() {
        // syncing is true for the length of the pass, as isSyncing reports.
        syncing = true;
        long now = System.currentTimeMillis();
        // Removing through the iterator while other threads update the map is allowed for
        // ConcurrentHashMap.
        for (Iterator<VoiceEntry> it = streams.values().iterator(); it.hasNext();) {
            VoiceEntry entry = it.next();
            // Example: an unfinished received stream whose last frame came 11 s ago is finished
            // and reported.
            if (entry instanceof BufferedSession && entry.state != StreamingState.StreamingStateFinish
                    && now - entry.lastActivity > STREAM_TIMEOUT) {
                BufferedSession session = (BufferedSession) entry;
                session.finish(session.getStream().getLength());
                dispatchStreamStart(session.session, (ReceivedMessage) session.voice);
            }
            // Only finished entries that are neither your own talk nor still in bufferedSessions
            // are dropped; a stream timed out in this pass stays until it is discarded or cleared.
            if (entry.state == StreamingState.StreamingStateFinish && entry != talk
                    && !bufferedSessions.containsKey(entry.id)) {
                it.remove();
            }
        }
        syncing = false;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public synchronized boolean isPreparing() {
        return preparing;
    }

    public synchronized void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public PlaybackState getPlaybackState() {
        return getState();
    }

    public int getStreamingId() {
        return streamingId;
    }

    public Map<Integer, VoiceEntry> getStreams() {
        return streams;
    }

    /**
     * The talk being sent, or else a voice being received; null when nobody talks.
     */
    public VoiceEntry getActiveTalk() {
        // Reads talk once, so the check and the return see the same entry.
        VoiceEntry own = talk;
        if (own != null && own.state != StreamingState.StreamingStateFinish) {
            return own;
        }
        // With several active streams, whichever the map yields first is returned.
        for (VoiceEntry entry : streams.values()) {
            if (entry.state != StreamingState.StreamingStateFinish) {
                return entry;
            }
        }
        return null;
    }

    public Long getDefaultKey() {
        // Default time value for entries given through TimeStore.add.
        return Long.valueOf(-1L);
    }

    /**
     * Last read times of the conversations.
     */
    public synchronized TimeStore getStore() {
        // Created on first use, which reads the file; the lock keeps a single instance.
        if (store == null) {
            store = new TimeStore("read_times");
        }
        return store;
    }

    /**
     * Time of the newest wall message seen, by group.
     */
    public synchronized TimeStore getMarkerStore() {
        if (markerStore == null) {
            markerStore = new TimeStore("wall_markers");
        }
        return markerStore;
    }

    public synchronized UnreadTracker getReadStore() {
        if (readStore == null) {
            readStore = new UnreadTracker();
        }
        return readStore;
    }

    public ConversationManager getSessionTracker() {
        return this;
    }

    /**
     * Keeps the given members as the items of the account.
     */
    public void setItems(List<Integer> ids, int count) {
        // count only sizes the list; ids with no local contact are left out.
        ArrayList<NamedItem> members = new ArrayList<NamedItem>(count);
        for (Integer id : ids) {
            Contact contact = context.getOnlineStatusManager().getLocalContact(id);
            if (contact != null) {
                members.add(contact);
            }
        }
        setItems(members);
    }

    /**
     * Reports the keys of the conversations with messages not yet heard to the event listeners.
     */
    public void requestPendingRecents() {
        ArrayList<String> keys = new ArrayList<String>();
        for (ConversationSummary conversation : getConversations()) {
            if (conversation.isActive() || conversation.isHidden()) {
                keys.add(ChatSession.buildKey(conversation.getConversationId(), conversation.isGroup()));
            }
        }
        Bundle data = new Bundle();
        data.putStringArrayList("RECENTS_IDENTITY_LIST", keys);
        // Event 0 carries the key list in the bundle.
        notifyEvent(0, data);
    }

    public void addListener(VoiceBufferListener listener) {
        addBufferListener(listener);
    }

    public void removeListener(VoiceBufferListener listener) {
        removeBufferListener(listener);
    }

    public ArrayList<ConversationSummary> getConversations() {
        synchronized (receivedBuffers) {
            // Returns a copy taken under the list's lock.
            return new ArrayList<ConversationSummary>(receivedBuffers);
        }
    }

    public ConversationSummary getConversation(ChatSession session) {
        return findBufferForSession(session);
    }

    /**
     * The chat session with a contact or a group, made when there is none yet; null for an
     * unknown target.
     */
    public ChatSession getConversation(int id, boolean isGroup) {
        synchronized (this) {
            for (ChatSession session : sessions) {
                if (session.getTarget().getItemId() == id && session.isGroup() == isGroup) {
                    return session;
                }
            }
        }
        return createSession(id, isGroup);
    }

    @Override
    public ChatSession createSession(int sessionId, boolean isGroup) {
        // Groups come from the network monitor, contacts from the online status manager.
        NamedItem target = isGroup ? context.getNetworkMonitor().getGroup(sessionId)
                : context.getOnlineStatusManager().loadContact(sessionId);
        if (target == null) {
            return null;
        }
        ChatSession session = new ChatSession(context, target, this);
        synchronized (this) {
            sessions.add(session);
        }
        return session;
    }

    /**
     * Adds a conversation to the list, or puts it in place of the one it updates.
     */
    public void publish(ConversationSummary conversation) {
        // old is null for a new conversation; then only the add changes the list and listeners get
        // onBufferAdded rather than onBufferChanged.
        ConversationSummary old = findBuffer(conversation.getConversationId(), conversation.isGroup());
        synchronized (receivedBuffers) {
            receivedBuffers.remove(old);
            receivedBuffers.add(conversation);
        }
        if (old == null) {
            onBufferAdded(conversation);
        } else {
            onBufferChanged(conversation);
        }
    }

    public void removeConversation(ConversationSummary conversation) {
        synchronized (receivedBuffers) {
            receivedBuffers.remove(conversation);
        }
        synchronized (bufferQueue) {
            bufferQueue.remove(conversation);
        }
        onBufferRemoved(conversation);
    }

    public void setActiveConversation(ConversationSummary conversation) {
        activeConversation = conversation;
        notifyUpdateListeners();
    }

    /**
     * A message of the conversation was read or deleted.
     */
    public void updateConversation(ChatMessage message, ConversationSummary conversation) {
        // Lowers the count for the message's type before attaching it.
        conversation.decrementCount(message.getType());
        attachBufferToMessage(message, conversation);
    }

    public void updateConversation(NamedItem item, long readTime) {
        ConversationSummary conversation = findBuffer(item.getItemId(), item instanceof Group);
        if (conversation != null) {
            conversation.setLastReadTime(readTime);
            onBufferChanged(conversation);
        }
    }

    public void setLastRead(NamedItem item, long time) {
        // Persists the read time first, then updates the summary in memory and notifies.
        getStore().put(ChatSession.buildKey(item.getItemId(), item instanceof Group), time);
        updateConversation(item, time);
    }

    /**
     * Drops the voice still buffered for a chat session.
     */
    public void discardConversation(ChatSession session) {
        for (BufferedSession buffered : bufferedSessions.values()) {
            if (buffered.getSession() == session) {
                // Stops buffering and forgets every buffered voice of that session.
                discardBufferAt(buffered.getBufferId());
            }
        }
    }

    /**
     * A stream that was played: forgotten once its talker has finished.
     */
    public void clearBuffer(int bufferId) {
        removeFinishedBuffer(BigInteger.valueOf(bufferId));
    }

    public void discardBufferAt(int bufferId) {
        // An unknown id is ignored.
        BufferedSession session = bufferedSessions.remove(BigInteger.valueOf(bufferId));
        if (session != null) {
            session.getStream().stopBuffering();
        }
    }

    public void onMessagesChanged() {
        synchronized (this) {
            // Records a missed update so resumeUpdates sends exactly one notification.
            if (updatesPaused) {
                updateMissed = true;
                return;
            }
        }
        notifyUpdateListeners();
    }

    public synchronized void pauseUpdates() {
        updatesPaused = true;
    }

    public void resumeUpdates() {
        boolean missed;
        // The flags are swapped under the lock; listeners are notified after it is released.
        synchronized (this) {
            updatesPaused = false;
            missed = updateMissed;
            updateMissed = false;
        }
        if (missed) {
            notifyUpdateListeners();
        }
    }

    public synchronized boolean canResume() {
        return updatesPaused;
    }

    public StarredMessage createMessage(ChatSession session, MessageContent content, ChatMessage.ItemType type) {
        StarredMessage message = new StarredMessage(session, 0, context.getNetworkId(),
                session.getTarget().getItemId(), session.isGroup(), null, type, new Date(), 0, 0, 0,
                content, ChatMessage.MessageState.INTERNAL, null, ChatMessage.ItemState.PENDING, false);
        // The app message id is what the server's 9, 14 and 35 replies are matched on.
        message.appMsgId = appMsgIds.incrementAndGet();
        return message;
    }

    public void sendMessage(ChatSession session, StarredMessage message, boolean urgent) {
        message.setUrgent(urgent);
        dispatchPlayStart(session, message);
        // A failed send marks the message as ERROR at once.
        if (!startTransfer(session, message)) {
            dispatchMessageStatus(session, message, ChatMessage.ItemState.ERROR);
        }
    }

    /**
     * Sends a text message; the server's 9 or 14 settles its state.
     */
    public boolean startTransfer(ChatSession session, StarredMessage message) {
        if (message.getText() == null) {
            return false;
        }
        // Registered before sending, so a reply handled right after the send finds it.
        awaitingReply.put(message.getAppMsgId(), message);
        try {
            return MessageSender.sendPayload(context, message, message.getText().getBytes("UTF-8"), 1);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Sends the next message of the session still waiting to go.
     */
    public boolean requestSync(ChatSession session, boolean fwMode, boolean extra, boolean media, MessageContent content) {
        // Takes the session's next waiting message; a non-null content replaces the message's
        // content before sending.
        StarredMessage message = session.getTransfer();
        if (message == null) {
            return false;
        }
        if (content != null) {
            message.setContent(content);
        }
        return startTransfer(session, message);
    }

    public void deleteText(ChatMessage message) {
        removeCachedSpannable(message);
    }

    public void updateImage(ChatSession session, Bitmap image) {
        // Always throws.
        throw new UnsupportedOperationException("images are not sent over the TCP link");
    }

    /**
     * Asks the server for the voice floor of the session.
     */
    public boolean checkSync(ChatSession session, boolean urgent) {
        // The floor request is a voice message with no content.
        StarredMessage voice = createMessage(session, null, ChatMessage.ItemType.VOICE);
        voice.setUrgent(urgent);
        VoiceEntry entry = new VoiceEntry(null, session, voice);
        synchronized (this) {
            // Set before the request goes out, so the grant or refusal can be matched by app
            // message id.
            talk = entry;
        }
        dispatchSessionSuspend(session, voice);
        // If the request cannot be sent, the talk ends at once and the session is told it is idle.
        if (!MessageSender.sendVoiceStart(context, voice)) {
            entry.state = StreamingState.StreamingStateFinish;
            dispatchSessionIdle(session, voice);
            return false;
        }
        return true;
    }

    /**
     * Starts recording the granted talk.
     */
    public synchronized void startRecording(DataMessage params) {
        // The session id in params is the voice id. Recording starts only for your own granted,
        // unfinished talk when no recorder is running.
        VoiceEntry entry = streams.get(params.getSessionId());
        if (entry == null || entry != talk || entry.state == StreamingState.StreamingStateFinish || recorder != null) {
            return;
        }
        // The tag carries the voice id, message and session, which come back in the encoder
        // callbacks.
        OpusEncoder.Packet tag = new OpusEncoder.Packet();
        tag.sequence = entry.id;
        tag.recipient = (StarredMessage) entry.voice;
        tag.session = entry.session;
        // One encoder is created on the first recording and reused afterwards.
        if (encoder == null) {
            encoder = new OpusEncoder(AudioConfig.opusCodec, this);
        }
        recorder = new AudioRecorder(context.getConnectService(), MediaRecorder.AudioSource.MIC,
                AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                FRAME_MILLIS, -1, -1, encoder);
        // If prepare or start fails, the floor is released with a voice end of 0 frames.
        if (!recorder.prepare(true) || !recorder.start(tag)) {
            recorder.release();
            recorder = null;
            endTalk(entry, 0);
        }
    }

    /**
     * Ends the talk of the session: the recording stops and the voice end goes out.
     */
    public synchronized void syncNow(ChatSession session) {
        VoiceEntry entry = talk;
        if (entry == null || entry.session != session || entry.state == StreamingState.StreamingStateFinish) {
            return;
        }
        // No voice end is sent in this branch; onEncodeProgress sends it with the frame count, and
        // the acknowledgement (37) marks the talk finished.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        } else if (entry.id != null) {
            endTalk(entry, 0);
        } else {
            // Not granted yet: the talk is only marked finished, and onVoiceGranted then releases
            // the floor when the grant arrives.
            entry.state = StreamingState.StreamingStateFinish;
        }
    }

    private void endTalk(VoiceEntry entry, int frames) {
        // The state is set before the send, so a grant or acknowledgement handled meanwhile sees
        // the talk as over.
        entry.state = StreamingState.StreamingStateFinish;
        MessageSender.sendVoiceEnd(context, (StarredMessage) entry.voice, entry.id, frames);
    }

    @Override
    public void onEncodeStarted(ChatSession session, StarredMessage recipient) {
        dispatchRecordStart(session, recipient);
    }

    @Override
    public void onEncodeProgress(ChatSession session, StarredMessage recipient, BigInteger messageId, int totalFrames) {
        // Sends the voice end with the total frame count of the recording.
        MessageSender.sendVoiceEnd(context, recipient, messageId, totalFrames);
        dispatchRecordStop(session, recipient);
    }

    @Override
    public void onEncodeFinished(ChatSession session, StarredMessage recipient, ArrayList<Packet> packets) {
        // Hands the encoded packets to the session's UDP targets.
        context.addUdpTargets(packets);
    }

    /**
     * A voice frame from the UDP link, for a stream announced by a voice start.
     */
    public void onUdpPacketReceived(final UdpPacket packet) {
        // Posting to the main thread keeps frames in order with handleMessage, so a frame never
        // interleaves with a voice start or end for the same stream.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiveUdpPacket(packet);
            }
        });
    }

    private void receiveUdpPacket(UdpPacket packet) {
        BufferedSession session = bufferedSessions.get(packet.getUserId());
        // Drops frames while streaming is off, for unknown streams, and for streams already done.
        if (!enabled || session == null || session.getStream().isDone()) {
            return;
        }
        // With SSL on and a UDP key configured, the payload is decrypted before it is buffered.
        if (AppPreferences.isSslEnabled() && !TextUtils.isEmpty(AppPreferences.getSslUdpEncryptionKey())) {
            packet.setPayload(PacketCipher.decrypt(packet.getPayload(),
                    AppPreferences.getSslUdpEncryptionKey().getBytes(), "123456".getBytes()));
        }
        // Resets the STREAM_TIMEOUT clock that sync checks.
        session.lastActivity = System.currentTimeMillis();
        session.addPacket(packet);
        dispatchAudioChunk(session.session, (ReceivedMessage) session.voice, packet);
    }

    @Override
    public void onMessage(final MessageHeader message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(message);
            }
        });
    }

    private void handleMessage(MessageHeader message) {
        switch (message.getMessageType()) {
        case 34:
            onVoiceStart((DataMessage) message);
            break;
        case 35:
            onVoiceGranted((DataMessage) message);
            break;
        case 36:
            onVoiceEnd((DataMessage) message);
            break;
        case 37:
            onVoiceEndAcknowledged(message);
            break;
        case 14:
            onRefused(message);
            break;
        case 9:
            // The server confirmed a sent text; removing it makes any later reply for the same id
            // a no-op.
            StarredMessage sent = awaitingReply.remove(message.getAppMsgId());
            if (sent != null) {
                dispatchSessionComplete(sent.getContext(), sent);
            }
            break;
        case 0:
            onText((DataMessage) message);
            break;
        case 24:
        case 10:
            // 24 means content was added and 10 means it was removed, both reported with the
            // sender's local contact, which may be null.
            ChatSession session = sessionOf(message);
            Contact contact = context.getOnlineStatusManager().getLocalContact(message.getSenderId());
            if (session != null) {
                if (message.getMessageType() == 24) {
                    dispatchContentAdded(session, contact);
                } else {
                    dispatchContentRemoved(session, contact);
                }
            }
            break;
        default:
            break;
        }
    }

    private ChatSession sessionOf(MessageHeader message) {
        // For a group the conversation is keyed by the receiver (group) id; otherwise it is keyed
        // by the sender id.
        boolean group = message.getReceiverType() == ProtocolConstants.Flag.FLAG_1;
        return getConversation(group ? message.getReceiverId() : message.getSenderId(), group);
    }

    private void onVoiceStart(DataMessage message) {
        ChatSession session = sessionOf(message);
        if (!enabled || session == null) {
            return;
        }
        BigInteger id = message.getMessageId();
        // The received voice message takes the server's voice id as its message id and starts
        // PENDING.
        ReceivedMessage voice = new ReceivedMessage(session, 0, message.getSenderId(), message.getReceiverId(),
                session.isGroup(), id, ChatMessage.ItemType.VOICE, message.getCreateDate(), 0, 0, 0, null,
                ChatMessage.MessageState.INTERNAL, null, ChatMessage.ItemState.PENDING, false);
        BufferedSession buffered = new BufferedSession(id, session, voice);
        // Registered in both maps: by BigInteger in bufferedSessions for frames and the end, and
        // by int in streams for sync and getActiveTalk.
        bufferedSessions.put(id, buffered);
        streams.put(id.intValue(), buffered);
        addToConversation(session, voice);
        dispatchMessageRecalled(session, voice);
    }

    private void onVoiceGranted(DataMessage message) {
        VoiceEntry entry;
        synchronized (this) {
            entry = talk;
            // A grant counts only for a talk that exists, is not yet granted and has the same app
            // message id; anything else is ignored.
            if (entry == null || entry.id != null || ((StarredMessage) entry.voice).getAppMsgId() != message.getAppMsgId()) {
                return;
            }
            entry.id = message.getMessageId();
            if (entry.state == StreamingState.StreamingStateFinish) {
                // let go of a floor that was asked for and then released before the grant came
                endTalk(entry, 0);
                return;
            }
            entry.state = StreamingState.StreamingStateStreaming;
            streams.put(entry.id.intValue(), entry);
            streamingId = entry.id.intValue();
        }
        // Listeners are called outside the lock.
        dispatchCallEvent(entry.session, message);
    }

    private void onRefused(MessageHeader message) {
        // A refusal is first matched to a pending floor request; otherwise it settles a text
        // message waiting in awaitingReply.
        VoiceEntry entry = talk;
        if (entry != null && entry.id == null && ((StarredMessage) entry.voice).getAppMsgId() == message.getAppMsgId()) {
            entry.state = StreamingState.StreamingStateFinish;
            dispatchSessionIdle(entry.session, (StarredMessage) entry.voice);
            return;
        }
        StarredMessage sent = awaitingReply.remove(message.getAppMsgId());
        if (sent != null) {
            dispatchMessageStatus(sent.getContext(), sent, ChatMessage.ItemState.ERROR);
        }
    }

    private void onVoiceEnd(DataMessage message) {
        BufferedSession session = bufferedSessions.get(message.getMessageId());
        if (session == null) {
            return;
        }
        byte[] data = message.getData();
        // Example: with 24 data bytes, the frame count is read from bytes 16 to 19; shorter or
        // missing data falls back to the frames received so far.
        int frames = data != null && data.length >= 20
                ? ByteEncoder.bytesToInt(Arrays.copyOfRange(data, 16, 20)) : session.getStream().getLength();
        session.finish(frames);
        // Length in seconds, e.g. 150 frames at a MAX_PACKET_MS of 20 give 3.0.
        session.voice.setLength(frames * AudioConfig.MAX_PACKET_MS / 1000f);
        // dispatchStreamStart reaches onVoicePaused, which the app handles as "finished receiving".
        dispatchStreamStart(session.session, (ReceivedMessage) session.voice);
    }

    private void onVoiceEndAcknowledged(MessageHeader message) {
        // Only your own talk is finished here; a received stream with the same id is left alone.
        VoiceEntry entry = streams.get(message.getMessageId().intValue());
        if (entry != null && !(entry instanceof BufferedSession)) {
            entry.state = StreamingState.StreamingStateFinish;
            dispatchMessageError(entry.session, (StarredMessage) entry.voice, ChatMessage.ItemState.NORMAL);
        }
    }

    private void onText(DataMessage message) {
        ChatSession session = sessionOf(message);
        if (session == null || message.getData() == null) {
            return;
        }
        ReceivedMessage text = new ReceivedMessage(session, 0, message.getSenderId(), message.getReceiverId(),
                session.isGroup(), message.getMessageId(), ChatMessage.ItemType.TEXT, message.getCreateDate(), 0, 0, 0,
                null, ChatMessage.MessageState.INTERNAL, null, ChatMessage.ItemState.NORMAL, false);
        text.setText(ByteEncoder.bytesToString(message.getData()));
        // Acknowledges the text to the server before it is added locally.
        MessageSender.sendReply(context, message, true);
        addToConversation(session, text);
        dispatchMessageFailed(session, text);
    }

    /**
     * Counts a received message in its conversation, making the conversation when it is new.
     */
    private void addToConversation(ChatSession session, ChatMessage message) {
        // A conversation missing from the list is created with the message's date and announced
        // first.
        ConversationSummary conversation = findBufferForSession(session);
        if (conversation == null) {
            conversation = new ConversationSummary(context, session.getTarget().getItemId(), session.isGroup(),
                    0, 0, 0, message.getCreateDate(), false, 0);
            synchronized (receivedBuffers) {
                receivedBuffers.add(conversation);
            }
            onBufferAdded(conversation);
        }
        conversation.incrementCount(message.getType());
        conversation.setMessage(message);
        conversation.setLastSyncTime(message.getCreateDate().getTime());
        // The conversation on screen is not flagged as having unheard messages.
        if (conversation != activeConversation) {
            conversation.setActive(true);
        }
        // Moves the conversation up before listeners are told it has something pending.
        promoteBuffer(conversation);
        onBufferPending(conversation);
    }
}
