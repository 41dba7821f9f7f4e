/*
 * Small static helpers: turning a stack trace into text, allocating byte buffers in the configured
 * connection byte order, checking whether an IP string parses, and drawing a random int.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Random;

public class MiscUtils {
    public static String stackTraceToString(Throwable throwable) {
        String s = "";
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(byteArrayOutputStream));
            throwable.printStackTrace(printWriter);
            // Closing flushes the OutputStreamWriter; without it the byte array could still be
            // empty when it is read.
            printWriter.close();
            s = byteArrayOutputStream.toString();
        }
        catch (Throwable ignored) {

        }
        // Returns the empty string if anything above throws.
        return s;
    }

    public static ByteBuffer allocateBuffer(int size) {
        assert (size >= 0);
        // The assert runs only when assertions are enabled; a negative size still makes allocate
        // throw IllegalArgumentException.
        return ByteBuffer.allocate(size).order(ConnectionConfig.BYTE_ORDER);
    }

    /**
     * True exactly when ByteEncoder.ipStringToBytes accepts the string without throwing.
     */
    public static boolean canParse(String ip) {
        try {
            ByteEncoder.ipStringToBytes(ip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final int randomInt() {
        return new Random().nextInt();
    }
}
