package unnamed;

import java.math.BigInteger;

/**
 * The receiving side of live voice: each incoming voice stream waits in a BufferedSession until it
 * is played. StreamingState is the life cycle of the voice streams of both directions.
 */
public interface VoiceStreamManager {

    enum StreamingState {
        StreamingStatePreBuffering,
        StreamingStateStreaming,
        StreamingStateFinish
    }

    /**
     * One incoming voice stream, keyed by the voice id the server gave it. Its frames wait in a
     * jitter buffer; it is playable once enough of them came in, or once it finished. tag holds the
     * voice message the stream belongs to.
     */
    class BufferedSession extends ConversationManager.VoiceEntry implements ConversationManager.PlaybackSession {
        public Object tag;
        /**
         * Set when this session object is made, that is, when its stream first becomes known.
         */
        private final long timestamp = System.currentTimeMillis();
        private final Stream stream = new Stream();

        public BufferedSession(BigInteger id, ChatSession session, ReceivedMessage voice) {
            super(id, session, voice);
            this.tag = voice;
        }

        public BigInteger getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public ChatSession getSession() {
            return session;
        }

        public StreamingState getStreamingState() {
            return state;
        }

        public Stream getStream() {
            return stream;
        }

        @Override
        public int getBufferId() {
            // intValue keeps only the low 32 bits of the id.
            return id.intValue();
        }

        @Override
        public Stream getEntry() {
            return stream;
        }

        public synchronized void addPacket(UdpPacket packet) {
            stream.add(packet);
            // Switches only out of PreBuffering, once the buffer holds enough frames; Finish is
            // never undone here.
            if (state == StreamingState.StreamingStatePreBuffering && stream.buffer.shouldFlush(state)) {
                state = StreamingState.StreamingStateStreaming;
            }
        }

        /**
         * The talker has stopped; frames still buffered can be played.
         */
        public synchronized void finish(int frames) {
            // Tells the buffer how many frames the talker sent. Playback then runs until the
            // buffer is empty.
            stream.buffer.setExpectedPackets(frames);
            state = StreamingState.StreamingStateFinish;
        }
    }

    /**
     * The jitter buffer of one stream. It is done once it has been played out or dropped; after
     * that it takes no more frames.
     */
    class Stream {
        private final PacketLogger buffer = new PacketLogger(PacketLogger.MIN_BATCH, AudioConfig.OPUS_FRAME_SAMPLES);
        private volatile boolean done;

        void add(UdpPacket packet) {
            // After stopBuffering, late frames are dropped.
            if (!done) {
                buffer.addPacket(packet);
            }
        }

        /**
         * The next frame in playout order, or null for a frame that did not come in.
         */
        public PacketLogEntry nextFrame() {
            // null marks a gap for the player to conceal, not the end of the stream; hasPending
            // tells the end.
            return buffer.pollBatch();
        }

        public int getLength() {
            return buffer.getTotalRecorded();
        }

        public boolean isDone() {
            return done;
        }

        public boolean hasPending() {
            // isDrained is its exact negation.
            return !buffer.isBufferEmpty();
        }

        /**
         * Everything received so far has been played.
         */
        public boolean isDrained() {
            return buffer.isBufferEmpty();
        }

        /**
         * A stream can be handed to a player until it is done, once its voice message is known.
         */
        public boolean canReceive(Object tag) {
            return !done && tag != null;
        }

        public void stopBuffering() {
            // done is set before clearing, so add stops putting frames into a buffer being
            // emptied.
            done = true;
            buffer.clearBuffer();
        }
    }
}
