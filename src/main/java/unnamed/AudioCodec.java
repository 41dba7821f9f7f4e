package unnamed;

/**
 * A PCM codec: encodes 16-bit samples to bytes and back. Sizes are given per length of audio in
 * milliseconds.
 */
public abstract class AudioCodec {
    protected String name;
    protected String description;
    protected int bitsPerSample;
    protected int sampleRate;

    /**
     * The size of ms milliseconds of audio once encoded, so a buffer for encode can be sized
     * before the call.
     */
    public abstract int getEncodedSize(int ms);

    public abstract int getDecodedSize(int ms);

    public abstract void release();

    /**
     * @return the number of bytes written to encoded
     */
    public abstract int encode(byte[] encoded, short[] pcm, int samples);

    /**
     * @return the number of samples written to pcm
     */
    public abstract int decode(short[] pcm, byte[] encoded, int length);
}
