/*
 * Writes 16-bit PCM samples to a file behind a 34-byte header that is filled in last. create()
 * replaces any existing file and reserves the header with zeros. writeMono or writeStereo then
 * append samples while dataLength counts the bytes. finish() flushes and closes the stream, and
 * writeHeader() reopens the file and overwrites its start with the final values.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioFileWriter {
	// 2^14
	private static final int BUFFER_SIZE = 1 << 14;
	
	private BufferedOutputStream out;
	private int dataLength;
	private File file;
	private int sampleRate;
	
	private int channels;
	private float frameRate;
	private int bytesPerSecond;
	
	public AudioFileWriter(String path, String filename, int sampleRate, int bitDepth, float pcmFrameRate, int bytesPerSecond) {
		file = new File(path + File.separator + filename);
		
		this.sampleRate = sampleRate;

		// The bitDepth argument is stored in channels, which writeMono, writeStereo and the
		// header's channel count all read.
		channels = bitDepth;
		frameRate = pcmFrameRate;
		this.bytesPerSecond = bytesPerSecond;
		
		dataLength = 0;
	}
	
	public AudioFileWriter(File file, int sampleRate, int bitDepth, float pcmFrameRate, int bytesPerSecond) {
		this.file = file;
		
		this.sampleRate = sampleRate;
		channels = bitDepth;
		frameRate = pcmFrameRate;
		this.bytesPerSecond = bytesPerSecond;
		
		dataLength =  0;
	}
	
	public boolean create() throws IOException {
		if (file.exists()) {
			file.delete();
		}
		
		if (file.createNewFile()) {
			FileOutputStream fos = new FileOutputStream(file);
			out = new BufferedOutputStream(fos, BUFFER_SIZE);
			// Zero bytes hold the header's place: three 4-byte tags, four ints, the float and a
			// short add up to 34.
			out.write(new byte[34]);
			
			return true;
		}
		
		return false;
	}
	
	public void finish() throws IOException {
		if (out != null) {
			out.flush();
			out.close();
		}
		
		// The header is written only after the stream is closed, so the buffered sample bytes
		// reach the file first and dataLength is final.
		writeHeader();
	}
	
	public void writeHeader() throws IOException {
		RandomAccessFile wav = new RandomAccessFile(file, "rw");
		wav.seek(0);
		
		wav.writeBytes("OPUS");
		
		// Format chunk
		wav.writeBytes("fmt ");
		wav.writeInt(Integer.reverseBytes(14)); // chunk size
		wav.writeInt(Integer.reverseBytes(sampleRate)); // sampling rate
		wav.writeShort(Short.reverseBytes((short) channels)); // channel count
		// Written without byte reversal, unlike the surrounding fields.
		wav.writeInt(Float.floatToIntBits(frameRate)); // frame rate

		wav.writeInt(Integer.reverseBytes(bytesPerSecond)); // byte per second
		
		// Data chunk
		wav.writeBytes("data");
		wav.writeInt(Integer.reverseBytes(dataLength)); // chunk size
		
		wav.close();
	}
	
	public void writeMono(short[] audio, int offset, int len) throws IOException {
		if (channels == 1) {
			if (offset > len) {
				throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, len));
			}
			
			// len is an exclusive end index, not a count: offset 2 and len 5 write samples 2 to 4,
			// adding 6 bytes.
			for (int i = offset; i < len; i++) {
				writeShort(out, audio[i]);
				dataLength += 2;
			}
		}
	}
	
	public void writeStereo(short[] left, short[] right, int offset, int len) throws IOException {
		if (channels == 2) {
			if (offset > len) {
				throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, len));
			}
			
			for (int i = offset; i < len; i++) {
				writeShort(out, left[i]);
				writeShort(out, right[i]);
				dataLength += 4;
			}
		}
	}
	
	private static void writeShort(BufferedOutputStream out, short data) throws IOException {
		// write(int) keeps only the low 8 bits, so each sample goes out low byte first.
		out.write(data);
		out.write(data >> 8);
	}
}
