/*
 * Decodes one record from a DataInput in fixed order: long timestamp, int version, int flags, UTF
 * name, then an int length and that many payload bytes, which are copied in chunks of at most 8192
 * bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public final class Record extends BaseRecord {

	long timestamp;
	int version;
	int flags;
	String name;
	byte[] payload;

	Record() { }

	Record(DataInput in) throws IOException {
		readFrom(in);
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getVersion() {
		return version;
	}

	public final int getFlags() {
		return flags;
	}

	public final String getName() {
		return name;
	}

	public final byte[] getPayload() {
		return payload;
	}

	final void readFrom(DataInput in) throws IOException {
		timestamp = in.readLong();
		version = in.readInt();
		flags = in.readInt();
		name = in.readUTF();

		int len = in.readInt();
		// A negative length is rejected; zero is allowed.
		if (len < 0) {
			throw new IOException("Invalid payload length: " + len);
		}
		payload = readPayload(in, len);
	}

	private static byte[] readPayload(DataInput in, int len) throws IOException {
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		// Example: len 20000 reads 8192, 8192, then 3616; len 0 skips the loop and returns an
		// empty array.
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
