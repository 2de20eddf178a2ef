package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the base64 text from offset up to end (an FB2 binary) into memory at construction and
 * serves the bytes from there. Characters outside the base64 alphabet are skipped, and '=' ends
 * the data.
 */
public class MIMEInputStream extends InputStream {
    public int memsz = 0;
    public byte[] mem = null;
    private int current = 0;
    private AlFiles aFiles;


    private MIMEInputStream() {}

    public MIMEInputStream(com.obrovex.formats.AlFormats fb2, int offset, int end) {
        aFiles = fb2.aFiles;
        decode(offset, end);
    }

    public MIMEInputStream(AlScan fb2, int offset, int end) {
        aFiles = fb2.aFiles;
        decode(offset, end);
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        // Both the standard and the URL-safe alphabets are accepted.
        if (c == '+' || c == '-') return 62;
        if (c == '/' || c == '_') return 63;
        return -1;
    }

    private void decode(int offset, int end) {
        int len = end - offset;
        if (len <= 0) return;

        byte[] src = new byte[len];
        // getByteBuffer may return fewer bytes than asked for; only those are decoded.
        len = aFiles.getByteBuffer(offset, src, len);
        if (len <= 0) return;

        // Every 4 base64 characters give 3 bytes.
        mem = new byte[len / 4 * 3 + 3];

        // Output is at most 3 bytes per 4 characters plus 3, which mem was sized for.
        int bits = 0;
        int count = 0;
        for (int i = 0; i < len; i++) {
            int c = src[i] & 0xff;
            if (c == '=') break;

            int v = value(c);
            if (v == -1) continue;

            // At most 13 bits are pending here, so the 16-bit mask loses none of them.
            bits = ((bits << 6) | v) & 0xffff;
            count += 6;
            if (count >= 8) {
                count -= 8;
                // For example, "TWFu" gives 0x4D 0x61 0x6E. Fewer than 8 bits left at the end are
                // dropped.
                mem[memsz++] = (byte) (bits >> count);
            }
        }

        current = 0;
    }


    @Override
    public int read() throws IOException {
        // After an empty or failed decode, mem is null and memsz 0, so the first read returns -1.
        if (current >= memsz) return -1;
        return (int) (mem[current++] & 0xff);
    }
}
