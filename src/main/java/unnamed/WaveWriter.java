/*
 * Call start, then write any number of times, then finish. start writes 44 zero bytes to hold the
 * header's place, write appends samples and counts data bytes, and finish closes the stream and
 * reopens the file to overwrite the header with the real sizes.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM samples as a RIFF/WAVE file: a 44-byte header, whose sizes finish fills in, then
 * little-endian samples.
 */
public class WaveWriter {
    private final File file;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private BufferedOutputStream out;
    private int dataLength;

    public WaveWriter(File file, int sampleRate, int channels, int bitsPerSample) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public void start() throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(new byte[44]);
        dataLength = 0;
    }

    public void write(short[] pcm, int offset, int count) throws IOException {
        for (int i = offset; i < offset + count; i++) {
            // OutputStream.write keeps only the low 8 bits, so these two calls give each sample's
            // low byte, then its high byte.
            out.write(pcm[i]);
            out.write(pcm[i] >> 8);
        }
        // Each sample adds two bytes: 160 samples add 320.
        dataLength += count * 2;
    }

    public void finish() throws IOException {
        out.close();
        int blockAlign = channels * bitsPerSample / 8;
        // Opened at offset 0, so these writes replace the placeholder header in place.
        RandomAccessFile wav = new RandomAccessFile(file, "rw");
        wav.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so reverseBytes gives WAVE's little-endian fields.
        // The RIFF size counts everything after the first 8 bytes: 36 header bytes plus the data.
        wav.writeInt(Integer.reverseBytes(36 + dataLength));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) channels));
        wav.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate: 16000 Hz mono 16-bit gives blockAlign 2 and 32000 bytes per second.
        wav.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
        wav.writeShort(Short.reverseBytes((short) blockAlign));
        wav.writeShort(Short.reverseBytes((short) bitsPerSample));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(dataLength));
        wav.close();
    }
}
