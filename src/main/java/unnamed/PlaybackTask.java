/*
 * setSession must come before start, which does nothing without a session or while already
 * running. setStreamType only affects a later start, because run reads it once. start and stop
 * share the running flag and thread field under the task's lock, and stop ends the loop both by
 * clearing the flag and by interrupting its sleep. Subclasses supply onPlaybackStopped, which runs
 * on the playback thread only when the session finished and its buffer ran dry, not when stop
 * ended the loop first.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.torvedor.talkbox.audio.codecs.OpusCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays one buffered voice session on its own thread: takes the Opus frames out of the session's
 * jitter buffer in playout order, decodes them (concealing frames that did not come) and writes
 * the 16 kHz PCM to an AudioTrack (nothing while muted). When the talker has finished and every
 * frame was played, onPlaybackStopped is called.
 */
public abstract class PlaybackTask implements Runnable {

    public enum StreamType {
        VOICE_CALL, MUSIC
    }

    private static final int FRAME_SAMPLES = AudioConfig.OPUS_FRAME_SAMPLES;

    protected Context context;
    protected AudioCodec codec;
    private ConversationManager.PlaybackSession session;
    private StreamType streamType = StreamType.MUSIC;
    private volatile boolean running;
    private Thread thread;

    public PlaybackTask(Context context, AudioCodec codec) {
        this.context = context;
        this.codec = codec;
    }

    public void setSession(ConversationManager.PlaybackSession session) {
        this.session = session;
    }

    public ConversationManager.PlaybackSession getSession() {
        return session;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public synchronized void start() {
        if (!running && session != null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void run() {
        int stream = streamType == StreamType.VOICE_CALL ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        // Uses the platform minimum buffer but never less than four frames of PCM. If a frame were
        // 320 two-byte samples, that floor would be 320 * 2 * 4 = 2560 bytes.
        int bufferBytes = Math.max(AudioTrack.getMinBufferSize(AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * AudioConfig.BYTES_PER_SAMPLE * 4);
        AudioTrack track = new AudioTrack(stream, AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
        // A decoder of its own, so the state of one stream does not leak into another.
        OpusCodec decoder = new OpusCodec();
        // Opened with the stream's sample rate and channel count before any decodeFrame or
        // recoverFrame call below.
        decoder.openEncoder(AudioConfig.SAMPLE_RATE, AudioConfig.CHANNEL_COUNT, 11000, 60.0f, 5000, false, true, true);
        short[] pcm = new short[FRAME_SAMPLES];
        // AudioTrack's byte write takes 16-bit PCM as bytes, so each frame's shorts are packed
        // here low byte first.
        byte[] bytes = new byte[FRAME_SAMPLES * AudioConfig.BYTES_PER_SAMPLE];
        VoiceStreamManager.Stream frames = session.getEntry();
        boolean played = false;

        track.play();
        try {
            while (running) {
                // With nothing buffered, the loop ends only once the talker has finished.
                // Otherwise it waits one packet interval and looks again, so late frames still get
                // played.
                if (!frames.hasPending()) {
                    if (session.getStreamingState() == VoiceStreamManager.StreamingState.StreamingStateFinish) {
                        played = true;
                        break;
                    }
                    Thread.sleep(AudioConfig.MAX_PACKET_MS);
                    continue;
                }
                PacketLogEntry frame = frames.nextFrame();
                // A null frame never arrived; recoverFrame fills it with a concealment frame so
                // the audio timing holds.
                int samples = frame != null
                        ? decoder.decodeFrame(pcm, FRAME_SAMPLES, frame.data, frame.data.length, false)
                        : decoder.recoverFrame(pcm, FRAME_SAMPLES, false);
                // Frames are still decoded while muted so the decoder's state stays current; only
                // the amplify and write are skipped.
                if (samples > 0 && !AppPreferences.isStreamingMuted()) {
                    AudioAmplifier.amplify(pcm, AppPreferences.getStreamingAudioGain());
                    // Packs only the decoded samples, so the write length is samples times bytes
                    // per sample, e.g. 320 samples give 640 bytes.
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, samples);
                    track.write(bytes, 0, samples * AudioConfig.BYTES_PER_SAMPLE);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // Runs on every exit, interrupt included, so the track and decoder are released each
            // time.
            track.stop();
            track.release();
            decoder.release();
        }

        // Only a natural end clears the jitter buffer and marks the stream done, which makes its
        // canReceive false from then on.
        if (played) {
            frames.stopBuffering();
            onPlaybackStopped();
        }
    }

    public abstract void onPlaybackStopped();
}
