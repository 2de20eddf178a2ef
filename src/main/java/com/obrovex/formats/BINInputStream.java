/*
 * Streams the bytes of a file region by reading it through AlFiles in 4096-byte blocks and
 * returning each byte as 0..255. When a loaded block reaches the end offset, the bytes at end and
 * end + 1 are overwritten in the buffer with 'd' and '9'. Reading stops once the position counter
 * passes end + 2.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

public class BINInputStream extends InputStream {
    private int end = 0;
    private byte[] tmp = new byte[0x1000];
    private int tmp_pos = 0;
    private int tmp_len = 0x1000;
    private AlFiles aFiles;
    private int currentR;
    private int current;

    private BINInputStream() {}

    public BINInputStream(com.obrovex.formats.AlFormats fb2, int cur, int ebin) {
        aFiles = fb2.aFiles;

        currentR = cur;
        current = cur;
        end = ebin;
        tmp_pos = 0;
    }

    private void replaceChar(int pos, char sym) {
        if (pos < 0 || pos >= tmp_len) return;

        tmp[pos] = (byte) sym;
    }


    @Override
    public int read()  throws IOException {
        // Positions up to end + 2 are still returned, so the two marker bytes at end and end + 1
        // reach the caller.
        if (currentR > end + 2) return -1;

        // tmp_pos is a multiple of 4096 only at the first call and after a block is used up, so a
        // new block loads exactly then.
        if ((tmp_pos & 0xfff) == 0) {
            aFiles.getByteBuffer(current, tmp, tmp_len);

            current += tmp_len;

            if (current >= end) {
                // mark the end of the data inside the buffer
                int pos = tmp_len - current + end;

                replaceChar(pos++, 'd');
                replaceChar(pos++, '9');
            }

            tmp_pos = 0;
        }

        currentR++;

        return tmp[tmp_pos++] & 0xff;
    }
}
