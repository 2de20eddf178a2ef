package com.obrovex.enjine;

public class TAR_HDR {
    char id;
    char CM;
    char FL;
    long tm;
    char XFL;
    char OS;

    /**
     * Reads must stay in this order, because each call advances the file position.
     */
    public final static void ReadHDR(TAR_HDR hdr, AlFiles file) {
        hdr.id = file.getWord();
        hdr.CM = (char)file.getUByte();
        hdr.FL = (char)file.getUByte();
        hdr.tm = file.getDWord();
        hdr.XFL = (char)file.getUByte();
        hdr.OS = (char)file.getUByte();
    }
}
