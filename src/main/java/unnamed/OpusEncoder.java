/*
 * Turns recorder frames into encoded UDP packets on a background queue. Recorder callbacks carry a
 * Packet tag. onStartRequested creates a sequence counter keyed by the recipient's app message id,
 * and each frame becomes an EncodeTask queued with enqueue. A task does nothing if that counter is
 * missing, so frames for an id before its start or after its flush are dropped. The flush task
 * queued from onRecordingFinished stores the final count, removes the counter and reports
 * progress.
 */
package unnamed;

import android.text.TextUtils;

import com.torvedor.talkbox.audio.codecs.OpusCodec;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class OpusEncoder extends AsyncQueue {
	private static final int ENCODE_ACTION = 1;
	private static final int FLUSH_ACTION = 2;

	private OpusCodec codec;
	private ConcurrentHashMap<Integer, SequenceCounter> counters;
	private EncoderCallback callback;

	public OpusEncoder(OpusCodec opusCodec, EncoderCallback encoderCallback) {
		this.codec = opusCodec;
		this.callback = encoderCallback;
		this.counters = new ConcurrentHashMap<Integer, OpusEncoder.SequenceCounter>();
	}

	public void enqueueAudio(short[] audio, Packet meta) {
		enqueue(new EncodeTask(ENCODE_ACTION, audio, meta));
	}

	public void enqueueEnd(Packet meta) {
		enqueue(new EncodeTask(FLUSH_ACTION, null, meta));
	}

	@Override
	public boolean onStartRequested(AudioRecorder audioRecorder, Object tag) {
		Packet meta = (Packet) tag;
		SequenceCounter counter = new SequenceCounter();
		counters.put(meta.recipient.getAppMsgId(), counter);
		callback.onEncodeStarted(meta.session, meta.recipient);

		return true;
	}

	@Override
	public void onAudioBuffer(AudioRecorder recorder, Object tag, int elapsedMs, short[] buffer) {
		enqueueAudio(buffer, (Packet) tag);
	}

	@Override
	public void onTrailingAudioBuffer(AudioRecorder recorder, Object tag, int elapsedMs, short[] buffer) {
		enqueueAudio(buffer, (Packet) tag);
	}

	@Override
	public void onRecordingFinished(AudioRecorder recorder, Object tag, int elapsedMs, ArrayList<short[]> buffers) {
		Packet meta = (Packet) tag;
		// This count is read before the queued encode tasks have run; the flush task later
		// overwrites packet.counter with the final value.
		meta.counter = counters.get(meta.recipient.getAppMsgId()).count;
		// Length in seconds: 4600 ms becomes 4.6.
		meta.recipient.setLength(elapsedMs * 1.0f / 1000);
		enqueueEnd((Packet) tag);
	}

	@Override
	public void onThresholdReached(AudioRecorder recorder, Object tag, int elapsedMs) {
	}

	@Override
	public void onStopThresholdReached(AudioRecorder recorder, Object tag, int elapsedMs) {
	}

	@Override
	public void onLevel(AudioRecorder recorder, Object tag, float peakAmplitude) {
		Packet meta = (Packet) tag;
		meta.session.getController().dispatchVolume(meta.session, peakAmplitude);
	}

	@Override
	public void onRecordingStopped(AudioRecorder audioRecorder, Object tag) {
	}

	private void removeCounter(int senderId) {
		counters.remove(senderId);
	}

	private ArrayList<byte[]> encodeFrames(short[] audio) {
		byte[] buffer = codec.newPacketBuffer();
		int samplesPerFrame = codec.getFrameSamples();
		int length = audio.length;
		ArrayList<byte[]> frames = new ArrayList<byte[]>();

		// Only whole frames are encoded. With 3200 samples and 960 samples per frame, i takes 0,
		// 960 and 1920, and the last 320 samples are not encoded.
		for (int i = 0; length - i >= samplesPerFrame; i += samplesPerFrame) {
			int numSamples = codec.encodeFrame(buffer, buffer.length, audio, i, samplesPerFrame);

			// encodeFrame returns the byte count written into the shared buffer. Non-positive
			// results are skipped, and the bytes are copied out because the buffer is reused for
			// the next frame.
			if (numSamples > 0) {
				byte[] bytes = new byte[numSamples];
				System.arraycopy(buffer, 0, bytes, 0, numSamples);
				frames.add(bytes);
			}
		}

		return frames;
	}

	static class SequenceCounter {
		public int count;

		private SequenceCounter() {
		}

		/**
		 * Pre-increments, so the first sequence is 1 and count equals the number issued.
		 */
		public int nextSequence() {
			return ++count;
		}
	}

	/**
	 * sequence is the message id sent as each packet's user id and passed to onEncodeProgress;
	 * counter receives the final frame total.
	 */
	public static class Packet {
		public BigInteger sequence;
		public StarredMessage recipient;
		public ChatSession session;
		public String label;
		public int counter;
	}

	class EncodeTask implements Task {
		private int action;
		private short[] samples;
		private Packet packet;

		public EncodeTask(int action, short[] audio, Packet meta) {
			this.action = action;
			this.samples = audio;
			this.packet = meta;
		}

		@Override
		public void execute() {
			SequenceCounter counter = counters.get(packet.recipient.getAppMsgId());

			if (counter != null) {
				if (action == ENCODE_ACTION) {
					ArrayList<byte[]> frames = encodeFrames(samples);

					if (frames.size() > 0) {
						// This list holds the package-level Packet type, not this class's nested
						// Packet.
						ArrayList<unnamed.Packet> udpPackets = new ArrayList<unnamed.Packet>();
						for (byte[] bFrames : frames) {
							UdpPacket encoded = new UdpPacket();
							encoded.setUserId(packet.sequence);
							encoded.setSequence(counter.nextSequence());
							encoded.setDuration(960L);
							// Each frame advances the timestamp by the 960 duration: sequence 3
							// gives 2880.
							encoded.setTimestamp(encoded.getSequence() * encoded.getDuration());

							// When SSL is enabled and a key is set, the payload is replaced by the
							// PacketCipher.encrypt output, using the key's bytes and a fixed
							// second input.
							if (AppPreferences.isSslEnabled() && !TextUtils.isEmpty(AppPreferences.getSslUdpEncryptionKey())) {

								byte[] key = AppPreferences.getSslUdpEncryptionKey().getBytes();
								byte[] random = "123456".getBytes();

								bFrames = PacketCipher.encrypt(bFrames, key, random);
								encoded.setPayload(bFrames);
							} else {
								encoded.setPayload(bFrames);
							}
							udpPackets.add(encoded);
						}

						// Called only when at least one frame was produced.
						callback.onEncodeFinished(packet.session, packet.recipient, udpPackets);
					}
				} else if (action == FLUSH_ACTION) {
					packet.counter = counter.count;
					removeCounter(packet.recipient.getAppMsgId());
					callback.onEncodeProgress(packet.session, packet.recipient, packet.sequence, packet.counter);
				}
			}
		}
	}

	public interface EncoderCallback {
		public void onEncodeStarted(ChatSession session, StarredMessage recipient);
		public void onEncodeProgress(ChatSession session, StarredMessage recipient, BigInteger messageId, int totalFrames);
		public void onEncodeFinished(ChatSession session, StarredMessage recipient, ArrayList<unnamed.Packet> packets);
	}
}
