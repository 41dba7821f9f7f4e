/*
 * Holds the audio settings shared across the program: 16-bit mono PCM at 16 kHz, buffer and packet
 * durations, file suffixes and two codec instances. The static initializer runs once, on first use
 * of the class, and sets up both codecs before any caller can reach them.
 */
package unnamed;

import com.torvedor.talkbox.audio.codecs.ILBCCodec;
import com.torvedor.talkbox.audio.codecs.OpusCodec;

public final class AudioConfig
{
    // Generic Audio configuration
    public static final int BYTES_PER_SAMPLE = (Short.SIZE / Byte.SIZE); // #bytes per sample
    public static final int SHORT_SIZE_BYTES = (Short.SIZE / Byte.SIZE);
    public static final int INT_SIZE_BYTES = (Integer.SIZE / Byte.SIZE);
    public static final int CHANNEL_COUNT = 1;
    public static final int BITS_PER_SAMPLE = 16;
    public static final int DEFAULT_SAMPLE_RATE = 16000; // Hz
    public static final int SAMPLE_RATE = DEFAULT_SAMPLE_RATE; // Hz

    /**
     * At 16000 Hz mono 16-bit, 200 ms is 3200 samples, or 6400 bytes.
     */
    public static final int BUFFER_SIZE_MS = 200; // ms
    public static final int MAX_PACKET_MS = 60; // ms

    /**
     * At SAMPLE_RATE, 960 samples last 960 / 16000 = 0.06 s, which is the same as MAX_PACKET_MS.
     */
    public static final int OPUS_FRAME_SAMPLES = 960;

    // Codec instances
    public static final ILBCCodec ilbcCodec = ILBCCodec.getInstance();
    public static final OpusCodec opusCodec;

    public static final short NARROWBAND_RATE = 8000;

    // Default filename suffix
    public static final String WAV_EXTENSION = ".wav";
    public static final String OGG_EXTENSION = ".ogg";
    public static final String OPUS_EXTENSION = ".opus";
    public static final String ILBC_EXTENSION = ".ilbc";

    static
    {
        ilbcCodec.setFrameMode ((short)20);

        // Default encoder: 16kHz, mono.
        opusCodec = new OpusCodec ();
        // If this fails, only a warning is logged and opusCodec stays assigned, so callers get a
        // codec whose encoder may not be open.
        boolean successful = opusCodec.openEncoder(
            DEFAULT_SAMPLE_RATE, CHANNEL_COUNT, 11000, 60.0f, 5000, false, true, true);
        if (!successful)
        {
            Logger.warn ("AudioConfig", "Fail to open default opus codec!");
        }
    }

    public static enum OutputType 
    {
        TYPE_SPEAKER, TYPE_HEADESET, TYPE_BLUETOOTH
    }
}
