package unnamed;

public interface AudioEncoder {
	public static final int NORMAL_MODE = 0;
	public static final int SILENCE_LEVEL = -44;
	public void start();
	public int decode(byte[] out, int length);
	public long encode(byte[] data, int length);
	public void stop();
	public void release();
}
