/*
 * Immutable pair of one byte value and a long time.
 */
package unnamed;

final class TimedValue {

	final byte value;
	final long time;

	TimedValue(byte value, long time) {
		this.value = value;
		this.time = time;
	}

	@Override
	public final String toString() {
		// A byte of -5 at time 1000 prints as "[1000] -5".
		return "[" + time + "] " + (int) value;
	}

}
