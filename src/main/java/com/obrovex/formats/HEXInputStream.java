/*
 * Decodes a file region written as hexadecimal text into bytes, two digits per value with the high
 * digit first, reading through 4096-byte blocks via AlFiles. Characters that are not hex digits
 * are skipped while the position is before end. As in the binary stream, the bytes at end and end
 * + 1 are overwritten with 'd' and '9'; both are hex digits, so the end marker decodes to the
 * value 0xD9. read returns -1 once the character counter passes end + 2.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

public class HEXInputStream extends InputStream {
    private int end = 0;
    private byte[] tmp = new byte[0x1000];
    private int tmp_pos = 0;
    private int tmp_len = 0x1000;
    private AlFiles aFiles;
    private int currentR;
    private int current;

    private HEXInputStream() {}

    public HEXInputStream(com.obrovex.formats.AlFormats fb2, int cur, int ebin) {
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
        // The limit is checked only on entry; the loop may move currentR past end + 2 while
        // finishing a value.
        if (currentR > end + 2) return -1;

        // shift is 4 before the first digit and 0 before the second; e.g. 'A' then '5' gives (10
        // << 4) | 5 = 0xA5.
        int shift = 4;
        char sym;
        int ret = 0;
        while (true) {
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

            // The byte is cast without masking, so values 0x80 and above become chars above 0xFF
            // and fall to the default branch.
            sym = (char) tmp[tmp_pos++];

            // ORing is enough because the low four bits of ret are zero here: it is 0 for the
            // first digit and just shifted for the second.
            switch (sym) {
                case '0':
                    break;
                case '1':
                    ret |= 1;
                    break;
                case '2':
                    ret |= 2;
                    break;
                case '3':
                    ret |= 3;
                    break;
                case '4':
                    ret |= 4;
                    break;
                case '5':
                    ret |= 5;
                    break;
                case '6':
                    ret |= 6;
                    break;
                case '7':
                    ret |= 7;
                    break;
                case '8':
                    ret |= 8;
                    break;
                case '9':
                    ret |= 9;
                    break;
                case 'a':
                case 'A':
                    ret |= 10;
                    break;
                case 'b':
                case 'B':
                    ret |= 11;
                    break;
                case 'c':
                case 'C':
                    ret |= 12;
                    break;
                case 'd':
                case 'D':
                    ret |= 13;
                    break;
                case 'e':
                case 'E':
                    ret |= 14;
                    break;
                case 'f':
                case 'F':
                    ret |= 15;
                    break;
                default:
                    // non-hex symbols are skipped until the end of the data
                    if (currentR < end) continue;
                    break;
            }

            if (shift == 0) return ret;
            ret <<= 4;
            shift = 0;
        }
    }
}
