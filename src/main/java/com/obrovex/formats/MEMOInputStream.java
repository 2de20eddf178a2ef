/*
 * Loads a file region fully into memory through AlFiles.fillExtermalFile and streams it byte by
 * byte. The array is one byte longer than size, and that last byte is set to 0xD9. If filling
 * fails, mem is null and memsz is 0, so read returns -1 at once. The two constructors are
 * identical apart from the object they take aFiles from.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.io.IOException;
import java.io.InputStream;

public class MEMOInputStream extends InputStream {
    public int memsz = 0;
    public byte[] mem = null;
    private int current = 0;
    private AlFiles aFiles;


    private MEMOInputStream() {}

    public MEMOInputStream(com.obrovex.formats.AlFormats fb2, int offset, int size) {
        aFiles = fb2.aFiles;

        mem = new byte[memsz = size+1];

        if (!aFiles.fillExtermalFile(offset, mem)) {
            mem = null;
            memsz = 0;
        } else {
            // (int) 0xffffffd9 is -39, which fits in a byte as 0xD9.
            mem[memsz-1] = (int) 0xffffffd9;
        }

        // read pre-increments, so starting at -1 makes the first call return mem[0].
        current = -1;
    }

    public MEMOInputStream(AlScan fb2, int offset, int size) {
        aFiles = fb2.aFiles;

        mem = new byte[memsz = size+1];

        if (!aFiles.fillExtermalFile(offset, mem)) {
            mem = null;
            memsz = 0;
        } else {
            mem[memsz-1] = (int) 0xffffffd9;
        }

        current = -1;
    }


    /**
     * Counts the extra 0xD9 byte; when the fill failed, mem is null and this throws
     * NullPointerException.
     */
    public int getSize() {
        return mem.length;
    }

    /**
     * dst must hold at least mem.length bytes, the marker byte included.
     */
    public void getData(byte[] dst) {
        System.arraycopy(mem, 0, dst, 0, mem.length);
    }


    @Override
    public int read() throws IOException {
        if (++current >= memsz) return -1;
        return (int) (mem[current] & 0xff);
    }
}
