/*
 * Static text helpers: a UTF-8 decoder and encoder that carry supplementary characters as UTF-16
 * surrogate pairs, ASCII-only case conversion, byte/char conversions that keep only the low 8
 * bits, and a single-character splitter. The decoder sizes its char array in a first pass over
 * lead bytes and fills it in a second pass. The byte[] encoders collect the stream encoder's
 * output in an in-memory buffer. Names are overloaded by parameter type, so a(String) encodes
 * while a(String, char) splits.
 */
package org.bouncycastle.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Holds only static methods and keeps no state.
 */
public final class a {

    /**
     * decodes UTF-8 bytes into a string.
     */
    public static String a(byte[] bytes) {

        // The first pass counts output chars from lead bytes alone, without reading continuation
        // bytes.
        int i = 0;
        int length = 0;

        while (i < bytes.length) {
            length++;
            // The 0xF0 test must come first because a four-byte lead byte (11110xxx) also matches
            // the 0xE0 and 0xC0 masks.
            if ((bytes[i] & 0xF0) == 0xF0) {
                // four byte sequences become a surrogate pair
                length++;
                i += 4;
            } else if ((bytes[i] & 0xE0) == 0xE0) {
                i += 3;
            } else if ((bytes[i] & 0xC0) == 0xC0) {
                i += 2;
            } else {
                i += 1;
            }
        }

        char[] chars = new char[length];

        i = 0;
        length = 0;

        while (i < bytes.length) {
            char ch;
            if ((bytes[i] & 0xF0) == 0xF0) {
                // Example: F0 9F 98 80 gives 0x1F600, minus 0x10000 is 0xF600, so the high
                // surrogate is 0xD800|0x3D = D83D and the low one is 0xDC00|0x200 = DE00.
                int codePoint = (((bytes[i] & 0x07) << 18) | ((bytes[i + 1] & 0x3F) << 12) | ((bytes[i + 2] & 0x3F) << 6) | (bytes[i + 3] & 0x3F))
                        - 0x10000;
                char highS = (char) (0xD800 | (codePoint >> 10));
                char lowS = (char) (0xDC00 | (codePoint & 0x3FF));
                // The high surrogate is stored here and the low one goes through the common store
                // below, matching the two chars counted in the first pass.
                chars[length++] = highS;
                ch = lowS;
                i += 4;
            } else if ((bytes[i] & 0xE0) == 0xE0) {
                // Example: E4 B8 AD gives (0x4<<12)|(0x38<<6)|0x2D = 0x4E2D.
                ch = (char) (((bytes[i] & 0x0F) << 12) | ((bytes[i + 1] & 0x3F) << 6) | (bytes[i + 2] & 0x3F));
                i += 3;
            } else if ((bytes[i] & 0xD0) == 0xD0) {
                ch = (char) (((bytes[i] & 0x1F) << 6) | (bytes[i + 1] & 0x3F));
                i += 2;
            } else if ((bytes[i] & 0xC0) == 0xC0) {
                ch = (char) (((bytes[i] & 0x1F) << 6) | (bytes[i + 1] & 0x3F));
                i += 2;
            } else {
                // Bytes below 0xC0, including stray continuation bytes, become one char with the
                // unsigned byte value.
                ch = (char) (bytes[i] & 0xFF);
                i += 1;
            }
            chars[length++] = ch;
        }

        return new String(chars);
    }

    /**
     * @see #a(char[])
     */
    public static byte[] a(String string) {
        return a(string.toCharArray());
    }

    public static byte[] a(char[] chars) {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            // IllegalStateException for a bad surrogate passes through unchanged; only IOException
            // is rewrapped.
            a(chars, buffer);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode string to byte array!");
        }

        return buffer.toByteArray();

    }

    /**
     * writes encoded UTF-8 text to the output stream.
     * <p>
     * characters between zero and 127 (inclusive),
     * unicode <tt>0000</tt> to <tt>007F</tt> (inclusive)
     * are encoded as-is.
     * </p>
     */
    public static void a(char[] chars, OutputStream out) throws IOException {

        for (int i = 0; i < chars.length; i++) {

            char c = chars[i];

            // Chars below 0x80 take one byte, below 0x800 two, other non-surrogates three, and a
            // surrogate pair four.
            if (c < 0x80) {
                // US-ASCII
                out.write(c);
            } else if (c < 0x800) {
                // Example: é (U+00E9) gives 0xC0|3 = C3 and 0x80|0x29 = A9.
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            } else if (c < 0xd800 || c > 0xdfff) {
                out.write(0xE0 | (c >> 12));
                // & binds tighter than |, so this is 0x80 | ((c >> 6) & 0x3F).
                out.write(0x80 | (c >> 6) & 0x3F);
                out.write(0x80 | (c & 0x3F));
            } else {
                // UTF-16 surrogate pair
                if (i + 1 >= chars.length) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                char W1 = c;
                c = chars[++i];
                // The first char of a pair must be a high surrogate (D800–DBFF), so a leading low
                // surrogate is rejected.
                if (W1 > 0xdbff) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                // Example: D83D DE00 gives (0x3D<<10)|0x200 = 0xF600, plus 0x10000 is 0x1F600,
                // written as F0 9F 98 80.
                int codepoint = 0x10000 + (((W1 & 0x3ff) << 10) | (c & 0x3ff));
                out.write(0xF0 | (codepoint >> 18));
                out.write(0x80 | (codepoint >> 12) & 0x3F);
                out.write(0x80 | (codepoint >> 6) & 0x3F);
                out.write(0x80 | (codepoint) & 0x3F);

            }

        }

    }

    /**
     * converts ASCII letters to upper case; other characters are left as they are.
     */
    public static String b(String string) {

        // changed lets the original instance be returned when no letter was converted.
        boolean changed = false;
        char[] chars = string.toCharArray();

        for (int i = 0; i != chars.length; i++) {
            char ch = chars[i];
            // Only a–z are mapped, so é or ß stay unchanged and the result doesn't depend on the
            // default locale.
            if ('a' <= ch && 'z' >= ch) {
                changed = true;
                chars[i] = (char) (ch - 'a' + 'A');
            }
        }

        if (changed) {
            return new String(chars);
        } else {
            return string;
        }

    }

    /**
     * converts ASCII letters to lower case; other characters are left as they are.
     */
    public static String c(String string) {

        boolean changed = false;
        char[] chars = string.toCharArray();

        for (int i = 0; i != chars.length; i++) {
            char ch = chars[i];
            // As in b(String), only A–Z are mapped and any other character is copied unchanged.
            if ('A' <= ch && 'Z' >= ch) {
                changed = true;
                chars[i] = (char) (ch - 'A' + 'a');
            }
        }

        if (changed) {
            return new String(chars);
        } else {
            return string;
        }

    }

    /**
     * the returned byte array will have exactly the same length as the specified
     * array.
     * <br>
     */
    public static byte[] b(char[] chars) {

        byte[] bytes = new byte[chars.length];
        for (int i = 0; i != bytes.length; i++) {
            // The cast keeps only the low 8 bits, so U+4E2D becomes 0x2D; this isn't UTF-8.
            bytes[i] = (byte) chars[i];
        }
        return bytes;

    }

    /**
     * the returned byte array will have exactly the same length as the original string.
     */
    public static byte[] d(String string) {

        byte[] bytes = new byte[string.length()];
        for (int i = 0; i != bytes.length; i++) {
            char c = string.charAt(i);
            // Same truncation as b(char[]): each char keeps its low 8 bits.
            bytes[i] = (byte) c;
        }
        return bytes;

    }

    public static String b(byte[] bytes) {
        // Each byte becomes the char with the same unsigned value, so 0xE9 gives é rather than
        // being decoded as UTF-8.
        return new String(c(bytes));
    }

    /**
     * converts a byte array into its corresponding char array.
     * char value does not exceed <tt>00FF</tt>.
     */
    public static char[] c(byte[] bytes) {

        char[] chars = new char[bytes.length];
        for (int i = 0; i != chars.length; i++) {
            // Masking with 0xff stops sign extension, so byte -1 becomes U+00FF, not U+FFFF.
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return chars;

    }

    /**
     * splits the string at the given separator character.
     */
    public static String[] a(String string, char symbol) {

        Vector vector = new Vector();
        boolean moreTokens = true;
        String tmp;

        while (moreTokens) {
            // Every separator ends a token, so empty tokens are kept: "a,,b" gives [a, "", b],
            // ",a" gives ["", a], and "" gives [""].
            int index = string.indexOf(symbol);
            if (index >= 0) {
                tmp = string.substring(0, index);
                vector.addElement(tmp);
                string = string.substring(index + 1);
            } else {
                moreTokens = false;
                vector.addElement(string);
            }
        }

        // The Vector is raw, so each element is cast back to String while copying.
        String[] array = new String[vector.size()];
        for (int i = 0; i != array.length; i++) {
            array[i] = (String) vector.elementAt(i);
        }
        return array;

    }

}
