/*
 * Declares an encoder contract with start, write, read, stop and complete callbacks, plus two
 * shared constants.
 */
package unnamed;

public interface AudioEncoder {
	public static final int NORMAL_MODE = 0;
	public static final int SILENCE_LEVEL = -44;
	public void onStart();
	public int write(byte[] out, int length);
	public long read(byte[] data, int length);
	public void onStop();
	public void onComplete();
}
