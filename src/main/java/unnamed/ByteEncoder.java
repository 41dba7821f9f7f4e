/*
 * Static helpers convert between primitive numbers, byte arrays, hex text, UTF-8 strings, unsigned
 * BigIntegers and dotted IP strings. The numeric conversions share one pattern: the value is
 * written into a buffer from MiscUtils.allocateBuffer at its current position, and the target type
 * is read back from absolute index 0, so each result depends on that buffer's byte order and
 * contents. The hex helpers build on intToHex through byteToHex. splitHexToBytes reads the
 * leading-separator format that bytesToSeparatedHex writes. The class has no fields, so calls
 * share no state.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class ByteEncoder {
    
    public static int byteToInt(byte value) {
        
        // The byte is put at position 0, and getInt(0) reads four bytes from there, so the other
        // three bytes come from the buffer as allocateBuffer returned it; byteToHex and
        // bytesToIpString both go through this result.
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        buffer.put(value);
        return buffer.getInt(0);
        
    }
    
    public static short bytesToShort(byte[] value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(2);
        
        // Bytes are put one after another from position 0, so value[0] lands at index 0 before the
        // read; bytesToInt and bytesToFloat fill their buffers the same way.
        for (int i = 0; i < value.length; i++) {
            buffer.put(value[i]);
        }
        
        return buffer.getShort(0);
        
    }
    
    public static int bytesToInt(byte[] value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        
        for (int i = 0; i < value.length; i++) {
            buffer.put(value[i]);
        }
        
        return buffer.getInt(0);
        
    }
    
    public static int shortToInt(short value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        buffer.putShort(value);
        return buffer.getInt(0);
        
    }
    
    public static long shortToLong(short value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.putShort(value);
        return buffer.getLong(0);
        
    }
    
    public static byte intToByte(int value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        buffer.putInt(value);
        return buffer.get(0);
        
    }
    
    public static byte[] intToBytes(int value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        buffer.putInt(value);
        return buffer.array();
        
    }
    
    public static byte[] shortToBytes(short value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(2);
        buffer.putShort(value);
        return buffer.array();
        
    }
    
    public static byte[] floatToBytes(float value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        buffer.putFloat(value);
        return buffer.array();
        
    }
    
    public static float bytesToFloat(byte[] value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        
        for (int i = 0; i < value.length; i++) {
            buffer.put(value[i]);
        }
        
        return buffer.getFloat(0);
        
    }
    
    public static short intToShort(int value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(4);
        buffer.putInt(value);
        return buffer.getShort(0);
        
    }
    
    public static String intToHex(int value) {
        
        // toHexString treats the int as unsigned and drops leading zeros, so 10 gives "A" and is
        // padded to "0A", 255 gives "FF", and -1 gives "FFFFFFFF" with no padding.
        String output = Integer.toHexString(value).toUpperCase();
        
        //pad with 0 on the left if necessary to comply with byte length 2
        if (output.length() == 1) {
            output = "0".concat(output);
        }
        
        return output;
        
    }
    
    public static String byteToHex(byte value) {
        return intToHex(byteToInt(value));
    }
    
    public static long intToLong(int value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.putInt(value);
        return buffer.getLong(0);
        
    }
    
    public static int longToInt(long value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.putLong(value);
        return buffer.getInt(0);
        
    }
    
    public static byte[] longToBytes(long value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.putLong(value);
        return buffer.array();
        
    }
    
    public static byte longToByte(long value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.putLong(value);
        return buffer.get(0);
        
    }
    
    public static short longToShort(long value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.putLong(value);
        return buffer.getShort(0);
        
    }
    
    public static long byteToLong(byte value) {
        
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.put(value);
        return buffer.getLong(0);
        
    }
    
    public static long bytesToLong(byte[] value) {
        
        // The check runs only when assertions are enabled; put(byte[]) then writes the whole array
        // starting at position 0.
        assert (value != null && value.length <= 8);
        ByteBuffer buffer = MiscUtils.allocateBuffer(8);
        buffer.put(value);
        return buffer.getLong(0);
        
    }
    
    public static BigInteger bytesToBigInteger(byte[] value) {
        // Signum 1 reads the array as an unsigned big-endian magnitude, so {0xFF} becomes 255
        // rather than -1, and an empty array gives zero.
        return new BigInteger(1, value);
    }
    
    public static byte[] bigIntegerToBytes(BigInteger value) {
        
        byte[] fixedValueFalse = new byte[16]; //128 bits/ 16 bytes
        // toByteArray returns the minimal two's-complement form, which includes a leading 0x00
        // sign byte when the top bit of a positive value is set; 255 gives {0x00, 0xFF}.
        byte[] bytesOfValue = value.toByteArray();
        byte[] res;
        
        if (bytesOfValue.length < 16) {
            // Shorter arrays are right-aligned in the 16-byte array, so {0x00, 0xFF} has offset 14
            // and ends up as fourteen zeros, then 0x00, 0xFF.
            int offset = (16 - bytesOfValue.length);
            
            for (int i = 0; i < offset; i++) {
                fixedValueFalse[i] = 0x00;
            }
            
            System.arraycopy(bytesOfValue, 0, fixedValueFalse, offset, bytesOfValue.length);
            res = fixedValueFalse;
        } else {
            if (bytesOfValue.length > 16) {
                // A leading sign byte is dropped from results over 16 bytes: 2^128 - 1 has 17
                // bytes starting with 0x00 and comes back as sixteen 0xFF bytes. Arrays of exactly
                // 16 bytes are returned unchanged.
                if (bytesOfValue[0] == 0x00) {
                    fixedValueFalse = new byte[(bytesOfValue.length - 1)];
                    System.arraycopy(bytesOfValue, 1, fixedValueFalse, 0, fixedValueFalse.length);
                    res = fixedValueFalse;
                } else {
                    res = bytesOfValue;
                }
            } else {
                res = bytesOfValue;
            }
        }
        
        return res;
        
    }
    
    public static String bytesToString(byte[] bytes) {
        
        String name;
        
        try {
            // "UTF8" is a charset alias that Java accepts for UTF-8.
            name = new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            if (e.getMessage() != null) {
                Logger.d(e.getMessage());
            }
            // If the charset lookup fails, the method returns an empty string instead of throwing.
            name = "";
        }
        
        return name;
        
    }
    
    public static String bytesToHex(byte[] bytes) {
        return bytesToSeparatedHex(bytes, "");
    }
    
    public static String bytesToSeparatedHex(byte[] bytes, String separator) {
        
        String output = "";
        
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes before every byte, including the first, so {0x0A, 0xFF} with ":"
            // becomes ":0A:FF"; an empty array gives "".
            output += separator + byteToHex(bytes[i]);
        }
        
        return output;
        
    }
    
    public static byte[] stringToBytes(String str) {
        
        byte[] name;
        
        // A null string gives an empty array, the same result as a failed encoding.
        if (str != null) {
            try {
                name = str.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                if (e.getMessage() != null) {
                    Logger.d(e.getMessage());
                }
                name = new byte[0];
            }
        } else {
            name = new byte[0];
        }
        
        return name;
        
    }
    
    public static byte[] splitHexToBytes(String value, String separator) {
        
        //Split by separator
        String[] arr = value.split(separator);
        
        // String.split treats the separator as a regular expression. The empty field in front of
        // the leading separator is skipped, so ":0A:FF" splits into "", "0A", "FF" and yields two
        // bytes.
        byte[] output = new byte[arr.length - 1];
        
        for (int i = 1; i < arr.length; i++) {
            // parseInt reads each field as an unsigned value and the cast keeps its low eight
            // bits, so "FF" gives 255 and is stored as -1.
            output[i - 1] = (byte) Integer.parseInt(arr[i], 16);
        }
        
        return output;
        
    }
    
    public static byte[] hexToBytes(String value) {
        
        // Each pair of characters forms one byte, so "0AFF" gives {0x0A, 0xFF}. An odd length
        // makes the last charAt(srcIndex + 1) go past the end and throw.
        byte[] output = new byte[value.length() / 2];
        for (int srcIndex = 0, dstIndex = 0; srcIndex < value.length(); srcIndex += 2, dstIndex++) {
            output[dstIndex] = (byte) Integer.parseInt(value.charAt(srcIndex) + "" + value.charAt(srcIndex + 1), 16);
        }
        
        return output;
        
    }
    
    public static int hexToInt(String value) {
        // Only the first two characters are read, so "FF12" gives 255; shorter strings throw.
        return Integer.parseInt(value.charAt(0) + "" + value.charAt(1), 16);
    }
    
    public static byte hexToByte(String value) {
        return intToByte(hexToInt(value));
    }
    
    public static byte[] reverseBytes(byte[] bytes) {
        
        // Element i moves to index length - 1 - i in a new array, and the input array is not
        // changed.
        byte[] result = new byte[bytes.length];
        
        for (int i = 0; i < bytes.length; i++) {
            result[(bytes.length - 1) - i] = bytes[i];
        }
        
        return result;
        
    }
    
    public static String bytesToIpString(byte[] bytes) {
        
        String output = "";
        for (int i = 0; i < bytes.length - 1; i++) {
            output += byteToInt(bytes[i]) + ".";
        }
        // The last byte is appended without a dot, which needs at least one byte; an empty array
        // makes bytes[-1] throw.
        output += byteToInt(bytes[bytes.length - 1]);
        
        return output;
        
    }
    
    public static byte[] ipStringToBytes(String ipString) {
        
        byte[] ip = new byte[4];
        int pos = 0;
        
        // The first three fields must each end with a dot. Without three dots, the inner loop runs
        // past the end of the string and charAt throws.
        for (int arrPos = 0; arrPos < 3; arrPos++) {
            
            String currentChar = "";
            
            while (ipString.charAt(pos) != '.') {
                currentChar += ipString.charAt(pos);
                pos++;
            }
            
            ip[arrPos] = (byte) Short.parseShort(currentChar);
            pos++;
        }
        
        String currentChar = "";
        
        // Everything after the third dot becomes the fourth field, so a fourth dot or other
        // non-digit there makes parseShort throw.
        while (pos < ipString.length()) {
            currentChar += ipString.charAt(pos);
            pos++;
        }
        ip[3] = (byte) Short.parseShort(currentChar);
        
        return ip;
        
    }
}
