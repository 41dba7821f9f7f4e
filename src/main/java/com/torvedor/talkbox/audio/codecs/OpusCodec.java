package com.torvedor.talkbox.audio.codecs;

import java.util.ArrayList;

import unnamed.AudioPacket;
import unnamed.WrappedPacket;

/**
 * Wrapper around one native Opus handle; a handle of 0 means closed.
 */
public class OpusCodec {
    private long nativeHandle = 0;

    private int sampleRate;
    private int channels;
    private int application;
    private float frameSizeMs;
    private int maxPacketBytes;
    private boolean useFec;
    private boolean useDtx;
    private boolean useVbr;
    private int frameSamples;

    /**
     * Open status
     *
     * @return true if the native codec is open
     */
    public boolean isOpen() {
        return nativeHandle != 0;
    }

    public short[] newPcmBuffer() {
        return new short[frameSamples * channels];
    }

    public byte[] newPacketBuffer() {
        return new byte[maxPacketBytes];
    }

    public int getFrameSamples() {
        return frameSamples;
    }

    /**
     * Open encoder
     *
     * @param sampleRate samples per channels
     * @return true if the native codec was opened
     */
    public boolean openEncoder(int sampleRate, int channels, int application, float frameSizeMs, int maxPacketBytes, boolean useFec, boolean useDtx, boolean useVbr) {
        // Reopening releases the previous handle first so it is not leaked.
        if (nativeHandle != 0) {
            release();
        }

        nativeHandle = open(sampleRate, channels, application, frameSizeMs, maxPacketBytes, useFec, useDtx, useVbr);

        // The settings are stored only when the native open succeeds, so after a failure they keep
        // their earlier values.
        if (nativeHandle != 0) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.application = application;
            this.frameSizeMs = frameSizeMs;
            this.maxPacketBytes = maxPacketBytes;
            this.useFec = useFec;
            this.useDtx = useDtx;
            this.useVbr = useVbr;

            // Sample counts per frame at the supported frame lengths, e.g. 48000 Hz at 20 ms gives
            // 960. Any other length leaves frameSamples unchanged.
            if (frameSizeMs == 2.5f) {
                frameSamples = sampleRate / 400;
            } else if (frameSizeMs == 5.0f) {
                frameSamples = sampleRate / 200;
            } else if (frameSizeMs == 10.0f) {
                frameSamples = sampleRate / 100;
            } else if (frameSizeMs == 20.0f) {
                frameSamples = sampleRate / 50;
            } else if (frameSizeMs == 40.0f) {
                frameSamples = sampleRate / 25;
            } else if (frameSizeMs == 60.0f) {
                frameSamples = (sampleRate * 3) / 50;
            }
            return true;
        }
        return false;
    }

    /**
     * Encode
     *
     * @param bit 编码后比特流
     * @param data PCM数据
     * @param samples 样本数量
     */
    public int encodeFrame(byte[] bit, int bitOffset, short[] data, int dataOffset, int samples) {
        return encode(nativeHandle, bit, bitOffset, data, dataOffset, samples);
    }

    /**
     * Decode
     *
     * @param data 解码后PCM数据
     * @param bit 比特流数据
     */
    public int decodeFrame(short[] data, int dataOffset, byte[] bit, int bitSamples, boolean decodeFec) {
        return decode(nativeHandle, data, dataOffset, bit, bitSamples, decodeFec);
    }

    /**
     * Recover frame
     *
     * @param data 恢复后PCM数据
     */
    public int recoverFrame(short[] data, int dataOffset, boolean decodeFec) {
        return recover(nativeHandle, data, dataOffset, decodeFec);
    }

    public ArrayList<AudioPacket> toPackets(short[] data, int head, int tail) {
        return null;
    }

    public WrappedPacket wrapPacket(AudioPacket packet) {
        return null;
    }

    public AudioPacket unwrapPacket(WrappedPacket p) {
        return null;
    }

    /**
     * Close encoder
     *
     * @return Successfully
     */
    public boolean release() {
        // The handle is cleared only when the native close reports success.
        if (close(nativeHandle)) {
            nativeHandle = 0;
            return true;
        }

        return false;
    }

    public OpusCodec() {}

    /**
     * Create encoder
     *
     * @return native handle, 0 if opening failed
     */
    public native long open(int sampleRate, int channels, int application, float frameSizeMs, int maxPacketBytes, boolean useFec, boolean useDtx, boolean useVbr);

    /**
     * Encode
     *
     * @param app native handle
     * @param bit 输出
     * @param data PCM数据
     */
    public native int encode(long app, byte[] bit, int bitOffset, short[] data, int dataOffset, int samples);

    /**
     * Decode
     *
     * @param app native handle
     * @param data 输出
     * @param bit 比特流数据
     */
    public native int decode(long app, short[] data, int dataOffset, byte[] bit, int bitSamples, boolean decodeFec);

    /**
     * Recover frame
     *
     * @param app native handle
     * @param data 输出
     */
    public native int recover(long app, short[] data, int dataOffset, boolean decodeFec);

    /**
     * Destroy
     *
     * @param app native handle
     * @return Successfully
     */
    public native boolean close(long app);

    static {
        System.loadLibrary("opus_jni");
    }
}
