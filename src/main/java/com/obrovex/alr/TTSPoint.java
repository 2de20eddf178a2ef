/*
 * Holds one reading position, its speak range and text, and copies all four fields onto another
 * instance.
 */
package com.obrovex.alr;

public class TTSPoint {
    public int currentVisual = -1;
    public int speakStart = 0;
    public int speakEnd = 0;
    public String text = null;

    public void copy2prev(TTSPoint prevPoint) {
        prevPoint.currentVisual = currentVisual;
        prevPoint.speakStart = speakStart;
        prevPoint.speakEnd = speakEnd;
        prevPoint.text = text;
    }
}
