package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountdownTimer {

	/**
	 * Total duration of the countdown in millis.
	 */
	private final long millisInFuture;

	/**
	 * The interval in millis that the user receives callbacks
	 */
	private final long countdownInterval;

	private long stopTime;
	private long nextTickTime;
	private static final int TICK_MESSAGE = 1;

	public CountdownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countdownInterval = countDownInterval;
	}

	/**
	 * Cancel the countdown.
	 */
	public final void cancel() {
		handler.removeMessages(TICK_MESSAGE);
	}

	/**
	 * Start the countdown.
	 */
	public synchronized final CountdownTimer start() {
		// A zero or negative duration calls onFinish at once and sends no tick.
		if (millisInFuture <= 0) {
			onFinish();
		}
		else {
			nextTickTime = SystemClock.uptimeMillis();
			stopTime = nextTickTime + millisInFuture;

			nextTickTime += countdownInterval;
			handler.sendMessageAtTime(handler.obtainMessage(TICK_MESSAGE), nextTickTime);
		}
		return this;
	}

	/**
	 * Callback fired on regular interval.
	 *
	 * @param millisUntilFinished The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			synchronized (CountdownTimer.this) {
				// Remaining time is measured against the uptime clock, so it does not follow
				// wall-clock changes.
				final long millisLeft = stopTime - SystemClock.uptimeMillis();
				if (millisLeft <= 0) {
					onFinish();
				}
				else {
					onTick(millisLeft);
					// If onTick ran past one or more intervals, the missed ticks are skipped
					// instead of being fired in a burst.
					long lastTickStart = SystemClock.uptimeMillis();
					do {
						// add countdownInterval to nextTickTime until nextTickTime >= lastTickStart
						nextTickTime += countdownInterval;
					}
					while (lastTickStart > nextTickTime);

					// The last message is clamped to stopTime so onFinish fires on time rather
					// than one full interval late.
					if (nextTickTime < stopTime) {
						sendMessageAtTime(obtainMessage(TICK_MESSAGE), nextTickTime);
					}
					else {
						sendMessageAtTime(obtainMessage(TICK_MESSAGE), stopTime);
					}
				}
			}
		}
	};
}
