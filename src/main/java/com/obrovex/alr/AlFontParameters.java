/*
 * Plain holder of a font's metrics (height, baseline offsets, ascent, shadow, space and hyphen
 * widths); every field is public and starts at zero.
 */
package com.obrovex.alr;

public class AlFontParameters {

    public int height = 0;
    public int base_line_up = 0;
    public int base_line_down = 0;
    public int base_ascent = 0;
    public int def_reserv = 0;
    public float shadow = 0;
    public float space_width = 0;
    public float space_width_current = 0;
    public float space_width_standart = 0;
    public int def_line_down = 0;
    public float hyph_width = 0f;
    public float hyph_width_current = 0f;

    public AlFontParameters() {
    }
}
