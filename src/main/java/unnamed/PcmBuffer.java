/*
 * Allocates a zero-filled array of frameCount times frameSize 16-bit samples and keeps a gain
 * value alongside it.
 */
package unnamed;

public class PcmBuffer {
    private int channels;
    private int size;
    private float gain;
    private short[] samples;

    public PcmBuffer(int frameCount, int frameSize, float gain) {
        this.size = frameCount * frameSize;
        this.gain = gain;
        this.samples = new short[this.size];
    }
}
