/*
 * Converts byte arrays to uppercase hexadecimal text, two characters per byte, and parses such
 * text back into bytes. The parser accepts either case and throws RuntimeException for odd length
 * or any non-hex character.
 */
package app.util2;

public final class HexCodec {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        final char[] chars = new char[data.length * 2];

        for (int j = 0, v, i; j < data.length; ++j) {

            v = data[j] & 0xff; // & 0xff masks the sign byte and assigns the integer value

            i = j * 2;
            // The high nibble indexes the table first. For example, byte -1 gives v = 255, which
            // becomes "FF"; byte 10 becomes "0A".
            chars[i]     = HEX_DIGITS[v >>> 4];    // Unsigned right shift to create an index
            chars[i + 1] = HEX_DIGITS[v & 0x0f];
        }

        return new String(chars);
    }
    
    public static byte[] fromHex(String str) {
        final int count = str.length();
        // An odd length such as "ABC" cannot form whole bytes and is rejected before any parsing.
        if (count % 2 != 0) {
            throw new RuntimeException("Odd-length string");
        }

        final byte[] ret = new byte[count / 2];
        int d0, d1, digit;

        for (int i = 0; i < count; i += 2) {

            // Character.digit accepts both cases, so "ff" and "FF" give the same byte.
            d0 = Character.digit(str.charAt(i + 0), 16);
            d1 = Character.digit(str.charAt(i + 1), 16);

            if (d0 == -1 || d1 == -1) {
                throw new RuntimeException("Non-hexadecimal digit found");
            }

            // For example, "7F" gives 7 << 4 + 15 = 127, and "FF" gives 255, which the cast stores
            // as -1.
            digit = (d0 << 4) + d1;
            ret[i / 2] = (byte) digit;
        }

        return ret;
    }

}
