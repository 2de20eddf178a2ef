package com.obrovex.enjine;

public class TAR_HDR {
    String name;
    long size;
    char type;
    long tm;
    boolean sumOk;

    char[] tmp = new char[512];

    /**
     * Reads one 512-byte header block from the file position on; each call advances the file
     * position past the block.
     */
    public final static void ReadHDR(TAR_HDR hdr, AlFiles file) {
        int sum = 0;
        for (int i = 0; i < 512; i++) {
            hdr.tmp[i] = (char)file.getUByte();
            // the checksum counts its own field as spaces
            sum += (i >= 148 && i < 156) ? ' ' : hdr.tmp[i];
        }
        hdr.name = getString(hdr, 0, 100);
        // ustar keeps the leading folders of a long name in the prefix field
        if (getString(hdr, 257, 5).equals("ustar") && hdr.tmp[345] != 0)
            hdr.name = getString(hdr, 345, 155) + "/" + hdr.name;
        hdr.size = getOctal(hdr, 124, 12);
        hdr.tm = getOctal(hdr, 136, 12);
        hdr.type = hdr.tmp[156];
        hdr.sumOk = sum == getOctal(hdr, 148, 8);
    }

    private static String getString(TAR_HDR hdr, int start, int len) {
        int end = start;
        while (end < start + len && hdr.tmp[end] != 0)
            end++;
        return String.copyValueOf(hdr.tmp, start, end - start);
    }

    private static long getOctal(TAR_HDR hdr, int start, int len) {
        long res = 0;
        for (int i = start; i < start + len; i++) {
            if (hdr.tmp[i] >= '0' && hdr.tmp[i] <= '7')
                res = res * 8 + (hdr.tmp[i] - '0');
            else if (hdr.tmp[i] != ' ' || res != 0)
                break;
        }
        return res;
    }
}
