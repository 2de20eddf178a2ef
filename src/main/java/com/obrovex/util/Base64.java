package com.obrovex.util;

/**
 * Encodes bytes as base64 text (RFC 2045 alphabet, '=' padding), for HTTP basic authentication.
 */
public class Base64 {
    /**
     * Option bit: no line break. Without it a line feed follows every 76 characters, as MIME
     * text has them.
     */
    public static final int NO_LINE_BREAKS = 16;

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Every 3 bytes give 4 characters; a last group of 1 or 2 bytes is padded with '='. For
     * example, "user:pass" gives "dXNlcjpwYXNz".
     */
    public static String encodeBytes(byte[] source, int options) {
        boolean breakLines = (options & NO_LINE_BREAKS) == 0;
        StringBuilder out = new StringBuilder((source.length + 2) / 3 * 4);
        int lineLen = 0;

        for (int i = 0; i < source.length; i += 3) {
            // The mask turns a signed byte into 0..255; a negative byte would otherwise shift in
            // sign bits and index outside the alphabet.
            int b0 = source[i] & 0xff;
            int b1 = i + 1 < source.length ? source[i + 1] & 0xff : 0;
            int b2 = i + 2 < source.length ? source[i + 2] & 0xff : 0;

            // The break is written before a group, so the text never ends with a line feed and
            // exactly 76 characters get none.
            if (breakLines && lineLen == 76) {
                out.append('\n');
                lineLen = 0;
            }

            out.append(ALPHABET[b0 >> 2]);
            out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // Bytes past the end count as zero and their characters become '='; one byte 'M' (77)
            // gives "TQ==".
            out.append(i + 1 < source.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            out.append(i + 2 < source.length ? ALPHABET[b2 & 0x3f] : '=');
            lineLen += 4;
        }

        return out.toString();
    }
}
