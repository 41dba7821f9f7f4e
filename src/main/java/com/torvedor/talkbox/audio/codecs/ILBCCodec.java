/*
 * Holds the settings and size arithmetic for an iLBC codec at 8000 Hz, 16-bit samples, with
 * encoding and decoding done in a JNI library loaded when the class initialises. A single lazily
 * created instance is shared, and setFrameMode picks 20 ms or 30 ms frames, sets the description
 * and calls the native init. The size helpers scale a fixed byte count per frame by frame
 * duration.
 */
package com.torvedor.talkbox.audio.codecs;

import unnamed.AudioCodec;
import unnamed.Logger;

public class ILBCCodec extends AudioCodec {
    public static final short MODE_20MS = 20;
    public static final short MODE_30MS = 30;

    private static ILBCCodec instance;
    private short frameMode;

    /**
     * Encoded bytes per frame for each mode; 38 bytes every 20 ms and 50 bytes every 30 ms.
     */
    private static final short FRAME_BYTES_20MS = 38;
    private static final short FRAME_BYTES_30MS = 50;
    static {
        // A missing library makes class initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("iLBC_jni");
    }

    /**
     * Only reachable through getInstance, so the rate and sample width are fixed for every caller.
     */
    private ILBCCodec() {
        this.name = "ILBC";
        this.bitsPerSample = 16;
        this.sampleRate = 8000;
    }

    public static ILBCCodec getInstance() {
        if (instance == null) {
            instance = new ILBCCodec();
        }
        return instance;
    }

    /**
     *
     * @param ms    PCM sample length.
     * @return      Encoded frame size.
     */
    @Override
    public int getEncodedSize(int ms) {
        // frameMode stays 0 until setFrameMode runs, and 0 takes the 30 ms figures. Example: mode
        // 20 and 60 ms give 38 * 3 = 114 bytes; mode 30 and 60 ms give 50 * 2 = 100.
        int bytes = frameMode == 20 ? FRAME_BYTES_20MS : FRAME_BYTES_30MS;
        return (int)(bytes * (ms / (float)(frameMode == 20 ? MODE_20MS : MODE_30MS)));
    }

    /**
     *
     * @param ms    PCM sample length.
     * @return      Decoded frame size.
     */
    @Override
    public int getDecodedSize(int ms) {
        // Example for 20 ms: 8000 * 20 / 1000 = 160 samples, times 2 bytes = 320, then halved by
        // the final factor to 160.
        return (sampleRate * ms / 1000) * bitsPerSample / 8 * 1 / 2;

    }

    public int msToSamples(int ms) {
        // Example: 20 ms gives 160 samples and 30 ms gives 240.
        return (int) ((ms * (float) sampleRate) / 1000);
    }

    public float bytesToSeconds(long bytes) {
        // For mode 20, 38000 / 20 = 1900 bytes per second, so 3800 bytes give 2.0; for mode 30,
        // 50000 / 30 is about 1666.7.
        final int frameBitSize = frameMode == 20 ? 38 * 1000 : 50 * 1000;
        final float bytesPerSecond = frameBitSize / (float)(frameMode == 20 ? MODE_20MS : MODE_30MS);
        return bytes / bytesPerSecond;
    }

    @Override
    public void release() {

    }

    /**
     * Any value but 20 or 30 is logged and replaced by 20 before it is stored and passed to init.
     * This is the only path that calls the native init.
     */
    public void setFrameMode(short mode) {

        if (mode != 20 && mode != 30) {
            Logger.d("Error in setting ILBC codec mode! Codec mode must be 20 or 30");
            Logger.d("Automatically change the mode to 20ms frame");
            mode = 20;
        }
        this.frameMode = mode;

        this.description = mode == 20 ? "15.2 kbit/s for 20 ms frames" : "13.33 kbit/s for 30 ms frames";

        init(mode);
    }

    private native void init(short frame_mode);

    @Override
    public native int encode(byte[] encoded, short[] pcm, int samples_length);

    @Override
    public native int decode(short [] pcm, byte[] encoded, int encoded_length);

}
