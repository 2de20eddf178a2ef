/*
 * Holds an image's real size, its display size and its format; the format codes are distinct
 * single bits, with zero meaning unknown.
 */
package com.obrovex.alr;

public class AlImageParameters {

    public final static int IMAGE_UNKNOWN = 0;
    public final static int IMAGE_JPEG = 2;
    public final static int IMAGE_BMP = 4;
    public final static int IMAGE_PNG = 8;
    public final static int IMAGE_GIF = 16;

    public int real_width = 0;
    public int real_height = 0;

    public int width = 0;
    public int height = 0;

    public int type = 0;

    public AlImageParameters() {
    }
}
