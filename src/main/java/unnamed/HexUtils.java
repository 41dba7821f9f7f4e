/*
 * Converts between byte arrays and uppercase hexadecimal text using lookup tables filled once in
 * static initializers. HEX_HIGH and HEX_LOW give the two digit characters for each byte value, and
 * HEX_VALUES maps a character back to its digit value, or -1 if it is not a digit. Parsing accepts
 * both upper and lower case.
 */
package unnamed;

public class HexUtils {
	/**
	 * A list of characters that form the hexadecimal number system.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Two single-digit hexadecimal ASCII character codes for each possible byte value.
	 */
	private static final char[] HEX_HIGH = new char[256];
	private static final char[] HEX_LOW = new char[256];

	/**
	 * Numeric values for hexadecimal digits. -1 means invalid.
	 */
	private static final byte[] HEX_VALUES = new byte[103];

	static {
		for (int i = 0; i < 256; i++) {
			// For example, 0xA7 (167) gives 'A' from the high nibble and '7' from the low one.
			HEX_HIGH[i] = HEX_DIGITS[(i >> 4) & 0xf];
			HEX_LOW[i] = HEX_DIGITS[i & 0xf];
		}
	}

	static {
		for (byte i = 0; i < HEX_VALUES.length; i++) {
			HEX_VALUES[i] = -1;
		}
		for (byte i = 0; i < 10; i++) {
			HEX_VALUES['0' + i] = i;
		}
		for (byte i = 0; i < 6; i++) {
			HEX_VALUES['A' + i] = (byte) (10 + i);
		}
		for (byte i = 0; i < 6; i++) {
			HEX_VALUES['a' + i] = (byte) (10 + i);
		}

	}

	/**
	 * With exitZero set, output stops at the first zero byte. For example, {0x1F, 0x00, 0x2A}
	 * gives "1F" instead of "1F002A".
	 */
	public static String toHexString(final byte[] bytes, final boolean exitZero) {
		final char[] s = new char[bytes.length * 2];
		int k = 0;
		for (int i = 0; i < bytes.length; ++i) {
			final int b = bytes[i] & 0xFF;
			if (b == 0 && exitZero) {
				break;
			}
			s[k++] = HEX_HIGH[b];
			s[k++] = HEX_LOW[b];
		}
		return new String(s, 0, k);
	}

	public static byte[] fromHexString(final String s) {
		final int slen = s.length();
		// Odd lengths are rejected first, so each loop pass can safely read two characters.
		if ((slen & 0x1) != 0) {
			throw new IllegalArgumentException("Odd number of characters.");
		}
		final byte[] result = new byte[slen >> 1];
		boolean invalid = false;
		int k = 0;
		for (int i = 0; i < slen;) {
			char c1 = s.charAt(i++);
			// The c1 > 'f' test keeps the index inside the table. A -1 entry marks any other
			// non-hex character.
			if (c1 > 'f' || (result[k] = HEX_VALUES[c1]) == -1) {
				invalid = true;
				break;
			}
			// Moves the high nibble into place before the low one is ORed in. For example, "7b"
			// gives 0x70 | 0x0B = 0x7B.
			result[k] <<= 4;

			c1 = s.charAt(i++);
			if (c1 > 'f' || HEX_VALUES[c1] == -1) {
				invalid = true;
				break;
			}
			result[k] |= HEX_VALUES[c1];
			++k;
		}
		if (invalid) {
			throw new IllegalArgumentException("Invalid hexadecimal digit: " + s);
		}
		return result;
	}
}
