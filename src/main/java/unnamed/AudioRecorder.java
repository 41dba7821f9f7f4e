/*
 * Captures microphone audio on its own thread in fixed-length frames and hands each frame to a
 * Listener, tracking elapsed time against optional start and stop thresholds. Callers call
 * prepare() to build the AudioRecord, then start(tag) to move to RECORDING and launch a thread
 * running run(). stop() or cancel() end recording and release the recorder and effects through
 * finishRecording. The volatile state field is read by the recording thread and by the optional
 * level executor to decide when to quit. Synchronized methods and blocks guard the counters and
 * the recorder.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.PowerManager;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecorder implements Runnable {
	private AudioRecord audioRecord;
	private int audioSource;
	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int frameMillis = 200;
	private int bufferSize;
	private int bufferBytes;
	private int frameSamples;
	private short bitDepth;
	private short channelCount;
	private int elapsedMillis;
	private int peakLevel;
	private int sampleCount;

	private boolean asyncProcessing;
	private ExecutorService executor;
	private Listener listener;

	private int startThresholdMs;
	private int endThresholdMs;

	private boolean startReached;
	private boolean stopReached;

	private Thread recordThread;
	private PowerManager.WakeLock wakeLock;
	private Object tag;
	private volatile State state;

	private SimpleDateFormat timeFormat;

	public AudioRecorder(Context context, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int frameMillis,
			float startOffset, float maxDuration, Listener listener) {
		Logger.debug("Talkbox", "AudioSource = " + audioSource);
		this.audioSource = audioSource;
		this.sampleRate = sampleRateInHz;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.frameMillis = frameMillis;
		this.listener = listener;

		if (startOffset >= 0) {
			// Seconds are rounded up to whole frames. With frameMillis 200, startOffset 0.5 gives
			// ceil(2.5) = 3 frames, so 600 ms. A negative value stores -1, which processAudio
			// treats as reached on the first checked frame, with no callback.
			this.startThresholdMs = Double.valueOf(Math.ceil(startOffset / (this.frameMillis / 1000.0f))).intValue() * this.frameMillis;
		} else {
			this.startThresholdMs = -1;
		}

		// Same rounding for the length limit; -1 means no stop threshold is ever checked.
		if (maxDuration >= 0) {
			this.endThresholdMs = Double.valueOf(Math.ceil(maxDuration / (this.frameMillis / 1000.0f))).intValue() * this.frameMillis;
		} else {
			this.endThresholdMs = -1;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AudioRecorder.class.getName());

		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
			bitDepth = 16;
		} else {
			bitDepth = 8;
		}

		if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
			channelCount = 1;
		} else {
			channelCount = 2;
		}

		peakLevel = 0;
		sampleCount = 0;
		elapsedMillis = 0;
		startReached = false;
		stopReached = false;

		// For 16000 Hz, 200 ms, 16-bit mono: frameSamples is 3200, bufferBytes is 3200*16 = 51200
		// bytes passed to AudioRecord, and bufferSize is 3200, the number of shorts read per
		// frame.
		frameSamples = sampleRate * frameMillis / 1000;
		bufferBytes = frameSamples * 8 * bitDepth * channelCount / 8;
		bufferSize = frameSamples * bitDepth / 8 * channelCount / 2;

		// Only bufferBytes and frameSamples are raised to the platform minimum here; bufferSize,
		// which sizes the reads in run, keeps its value.
		if (bufferBytes < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
			bufferBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			frameSamples = bufferBytes / (2 * bitDepth * channelCount / 8);
			Logger.warn("Increasing buffer size to " + Integer.toString(bufferBytes));
		}

		timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		state = State.INITIALIZING;
	}

	/**
	 * Builds the AudioRecord once; an existing recorder is kept as is. Throws if the platform
	 * cannot initialise it, which prepare turns into a false result. Each requested effect is
	 * attached only on SDK 16 and up, and any failure there is just printed, so recording goes
	 * ahead without that effect.
	 */
	private void createAudioRecord() throws Exception {
        if (this.audioRecord == null) {
            this.audioRecord = new AudioRecord(this.audioSource, this.sampleRate,
                    this.channelConfig, this.audioFormat, this.bufferBytes);
            int ar_state = this.audioRecord.getState();
            if (ar_state != AudioRecord.STATE_INITIALIZED) {
                Logger.debug("Talkbox", "getState exception = " + ar_state);
                throw new Exception("AudioRecord initialization failed");
            }

            if (DeviceInfo.getSdkVersion() >= 16) {
                if (this.noiseSuppressionEnabled) {
                    try {
                        if (enableEffect(Effect.NOISE_SUPPRESSOR)) {
                            this.noiseSuppressor.setEnabled(true);
                            Logger.debug("TalkBox", "noiseSuppressor has control = "
                                    + this.noiseSuppressor.hasControl());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (this.echoCancelEnabled) {
                    try {
                        if (enableEffect(Effect.ECHO_CANCELER)) {
                            this.echoCanceler.setEnabled(true);
                            Logger.debug("TalkBox", "aec has control = "
                                    + this.echoCanceler.hasControl());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (this.gainControlEnabled) {
                    try {
                        if (enableEffect(Effect.AUTO_GAIN)) {
                            this.gainControl.setEnabled(true);
                            Logger.debug("TalkBox", "agc has control = "
                                    + this.gainControl.hasControl());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		}
	}

	/**
	 * Effect instances are created in enableEffect and kept so finishRecording can release them.
	 * The flags are read only when the recorder is built, so set them before prepare.
	 */
	private NoiseSuppressor noiseSuppressor;
	private AcousticEchoCanceler echoCanceler;
	private boolean echoCancelEnabled;
	private AutomaticGainControl gainControl;
	private boolean gainControlEnabled;
	private boolean noiseSuppressionEnabled;

	public void setEffectEnabled(Effect effect, boolean enabled)
	{
		switch (effect)
		{
		case AUTO_GAIN:
			this.gainControlEnabled = enabled;
			break;
			
		case ECHO_CANCELER:
			this.echoCancelEnabled = enabled;
			break;
			
		case NOISE_SUPPRESSOR:
			this.noiseSuppressionEnabled = enabled;
			break;
		}
	}
	
	/**
	 * Returns true only if the effect is available and create returned an instance for this
	 * recorder's audio session; the create result is stored in the matching field.
	 */
	private boolean enableEffect(Effect effect) {
		boolean enabled = false;
		boolean available = false;
		switch (effect) {
		case AUTO_GAIN:
			available = AutomaticGainControl.isAvailable();
			if (available) {
				this.gainControl = AutomaticGainControl.create(audioRecord
						.getAudioSessionId());
				enabled = this.gainControl != null;
				Logger.debug("Talkbox", "autoGain enabled = " + enabled);
			}
			break;
		case ECHO_CANCELER:
			available = android.media.audiofx.AcousticEchoCanceler
					.isAvailable();
			if (available) {
				this.echoCanceler = AcousticEchoCanceler
						.create(audioRecord.getAudioSessionId());
				enabled = this.echoCanceler != null;
				Logger.debug("Talkbox", "AcousticEchoCanceler enabled = "
						+ enabled);
			}
			break;
		case NOISE_SUPPRESSOR:
			available = android.media.audiofx.NoiseSuppressor
					.isAvailable();
			if (available) {
				this.noiseSuppressor = NoiseSuppressor
						.create(audioRecord.getAudioSessionId());
				enabled = this.noiseSuppressor != null;
				Logger.debug("Talkbox", "NoiseSuppressor enabled = " + enabled);
			}
			break;
		}
		return enabled;
	}
	
	public boolean hasStarted() {
		return startReached;
	}

	public boolean hasStopped() {
		return stopReached;
	}

	public int getStartThreshold() {
		return startThresholdMs;
	}

	public int getEndThreshold() {
		return endThresholdMs;
	}

	public int getFrameMillis() {
		return frameMillis;
	}

	/**
	 * peakLevel is written by computePeak on the level executor, so it stays 0 when prepare was
	 * called without async processing.
	 */
	public int getCurrentPeak() {
		if (state == State.RECORDING) {
			return peakLevel;
		} else {
			return 0;
		}
	}

	/**
	 * Reads the first frame while holding the lock. It then repeatedly waits out the rest of each
	 * frame period, fills a fresh buffer and passes it to processAudio, until state leaves
	 * RECORDING or the thread is interrupted.
	 */
	@Override
	public void run() {
		short[] buffer;
		long before;
		AudioRecord recorder;

		Logger.debug("SoundRecorder", "Thread start running");

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		synchronized (this) {
			if (this.state != State.RECORDING || this.audioRecord == null) {
				return;
			}

			recorder = this.audioRecord;
			recorder.startRecording();
			buffer = new short[this.bufferSize];
			before = 0;
			Logger.debug("TBNetwork", "buffer size = " + bufferSize);

			// Record first frame
			recorder.read(buffer, 0, this.bufferSize);
			// The first frame goes to onAudioBuffer and skips processAudio, so it adds to
			// elapsedMillis but does not check thresholds or trigger a level update.
			this.elapsedMillis += this.frameMillis;
			listener.onAudioBuffer(this, tag, elapsedMillis, buffer);
		}

		while (!Thread.interrupted() && this.state == State.RECORDING) {
			long now = System.currentTimeMillis();
			// before starts at 0, so the first pass has a huge duration and does not sleep. Later,
			// if the previous pass took 50 ms of a 200 ms frame, the thread sleeps 150 ms.
			long duration = now - before;
			long sleepTime = this.frameMillis - duration;
			long remaining;

			if (sleepTime > 0) { //keep record audio with fixed duration
                try {
                    Thread.sleep(sleepTime);
                    Logger.info("AudioRecorder sleep...");
                    Logger.debug("TBNetwork", "AudioRecorder sleep..." + sleepTime);
                } catch (InterruptedException ignored) { }

				// now is moved to the planned wake time, so the next pass measures from there
				// rather than from the actual wake-up.
				now += sleepTime;
			}

			// stop() or cancel() may have run during the sleep; the interrupt they send ends the
			// sleep early.
			if (this.state != State.RECORDING) {
				break;
			}

			// Reset buffer
			buffer = new short[this.bufferSize];
			remaining = this.bufferSize;

			while (remaining > 0 && this.state == State.RECORDING) {
				// Wait until we got a full buffer
				int read = recorder.read(buffer, bufferSize - ((int) remaining), (int) remaining);
				remaining -= read;
			}

            Logger.debug("Amplify", "Record Gain");
            AudioAmplifier.amplify(buffer, AppPreferences.getStreamingAudioRecordGain());
			processAudio(buffer);

			before = now;
		}
	}

	/**
	 * Handles each frame after the first. Returns false once stopped or after the stop-threshold
	 * frame; otherwise it advances elapsedMillis, updates the threshold flags and passes the frame
	 * on.
	 */
	private boolean processAudio(final short[] buffer) {

		synchronized (this) {
			Logger.debug("TBNetwork", "processAudioBuffer : " + buffer.length);
			if (state != State.RECORDING || stopReached) {
				Logger.info("recording stopped");
				return false;
			}

			elapsedMillis += this.frameMillis;
			// The start threshold is reached at the first frame whose elapsedMillis meets it, with
			// a callback only for a positive threshold. The stop threshold is checked only on
			// later frames. With frameMillis 200 and endThresholdMs 1000, the frame at 1000 ms
			// sets stopReached and is still delivered, and every frame after it is refused.
			if (!startReached) {
				if (elapsedMillis >= startThresholdMs) {
					startReached = true;
					if (startThresholdMs > 0)
						listener.onThresholdReached(this, tag, elapsedMillis);
				}
			} else if (endThresholdMs > 0 && elapsedMillis >= endThresholdMs) {
				stopReached = true;
				listener.onStopThresholdReached(this, tag, elapsedMillis);
			}

			sampleCount += buffer.length;
			listener.onTrailingAudioBuffer(this, tag, elapsedMillis, buffer);

			// The peak is computed on the single-thread executor so the recording thread is not
			// delayed; the task rechecks state because it may run after stop.
			if (asyncProcessing && executor != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if (state == State.RECORDING) {
							float peakAmplitude = computePeak(buffer);
							listener.onLevel(AudioRecorder.this, tag, peakAmplitude);
						}
					}
				});
			}

			return true;
		}
	}

	/**
	 * Takes the largest positive sample as the peak, starting from 0, so a buffer with no positive
	 * samples gives 0. A peak of 16384 gives about 0.5.
	 */
	private float computePeak(short[] buffer) {
		short peak = 0;
		float amplitude = 0.0f;

		if (bitDepth == 16) {
			for (int i = 0; i < buffer.length; i++) {
				if (buffer[i] > peak) {
					peak = buffer[i];
				}
			}

			amplitude = peak / ((float) Short.MAX_VALUE);
		} else {
			for (int i = 0; i < buffer.length; i++) {
				if (buffer[i] > peak) {
					peak = buffer[i];
				}
			}

			amplitude = peak / ((float) Short.MAX_VALUE);
		}

		peakLevel = peak;
		return amplitude;
	}

	/**
	 * Runs on the thread that called stop or cancel. It stops and releases the recorder, releases
	 * any effects and shuts the executor down, then reports. With stopped false (from stop) it
	 * calls onRecordingFinished with no buffer list; with true (from cancel) it calls
	 * onRecordingStopped.
	 */
	private void finishRecording(boolean stopped) {
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
		audioRecord.release();
		audioRecord = null;

		try {
			if (this.noiseSuppressor != null)
				this.noiseSuppressor.release();
			if (this.echoCanceler != null)
				this.echoCanceler.release();
			if (this.gainControl != null)
				this.gainControl.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}

		if (!stopped) {
			listener.onRecordingFinished(this, tag, elapsedMillis, null);
		} else {
			listener.onRecordingStopped(this, tag);
		}

		// The formatter is set to UTC, so elapsed milliseconds print as a duration: 75000 becomes
		// 00:01:15.
		Logger.debug("TalkBox", "Total time in recording : " + timeFormat.format (elapsedMillis));

		tag = null;
	}

	/**
	 * Returns true at once if already READY. Otherwise it resets the per-recording counters and
	 * flags and builds the recorder. After stop or cancel the recorder is null, so calling this
	 * again builds a new one. On failure, state is left unchanged and false is returned.
	 */
	public synchronized boolean prepare(boolean processAsync) {
		if (state == State.READY) {
			return true;
		} else {
			this.peakLevel = 0;
			this.tag = null;
			this.sampleCount = 0;
			this.elapsedMillis = 0;
			this.startReached = false;
			this.stopReached = false;
			this.asyncProcessing = processAsync;

			if (processAsync) {
				this.executor = Executors.newSingleThreadExecutor();
			}

			try {
				createAudioRecord();
				if (this.audioRecord == null) {
					return false;
				}

				this.state = State.READY;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Works only from READY. The listener can refuse by returning false, which leaves state at
	 * READY with the tag already set.
	 */
	public synchronized boolean start(Object tag) {
		if (state == State.READY) {
			this.tag = tag;

			if (listener.onStartRequested(this, tag)) {
				wakeLock.acquire();
				state = State.RECORDING;
				recordThread = new Thread(this);
				recordThread.start();
				return true;
			}
		}
		return false;
	}

	/**
	 * Setting STOPPED before the interrupt lets the recording loop and level tasks see the end;
	 * the recorder is then released on this thread.
	 */
	public synchronized boolean stop() {
		if (state == State.RECORDING) {
			state = State.STOPPED;
			recordThread.interrupt();
			recordThread = null;
			finishRecording(false);

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as stop, but finishRecording(true) reports onRecordingStopped instead of
	 * onRecordingFinished.
	 */
	public synchronized boolean cancel() {
		if (state == State.RECORDING) {
			state = State.STOPPED;
			recordThread.interrupt();
			recordThread = null;
			finishRecording(true);

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			return true;
		} else {
			return false;
		}
	}

	public State getState() {
		return state;
	}

	/**
	 * onAudioBuffer receives only the first frame; every later frame arrives through
	 * onTrailingAudioBuffer on the recording thread. onLevel runs on the level executor. The
	 * finish callbacks run on the thread calling stop or cancel.
	 */
	public interface Listener {
		public boolean onStartRequested(AudioRecorder audioRecorder, Object tag);
		public void onAudioBuffer(AudioRecorder audioRecorder, Object tag, int elapsedMs, short[] buffer);
		public void onTrailingAudioBuffer(AudioRecorder recorder, Object tag, int elapsedMs, short[] buffer);
		public void onLevel(AudioRecorder recorder, Object tag, float peakAmplitude);
		public void onThresholdReached(AudioRecorder recorder, Object tag, int elapsedMs);
		public void onStopThresholdReached(AudioRecorder recorder, Object tag, int elapsedMs);
		public void onRecordingFinished(AudioRecorder recorder, Object tag, int elapsedMs, ArrayList<short[]> buffers);
		public void onRecordingStopped(AudioRecorder audioRecorder, Object tag);
	}

	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	public enum Effect {
		NOISE_SUPPRESSOR, ECHO_CANCELER, AUTO_GAIN;
	}

	/**
	 * stop() does nothing unless recording, so the checks below release a recorder that was
	 * prepared but never started.
	 */
	public void release() {

		stop();
		
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
