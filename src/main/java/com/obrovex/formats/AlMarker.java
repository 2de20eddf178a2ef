/*
 * Holds a start/stop position pair; clear resets both to -1 but leaves active unchanged.
 */
package com.obrovex.formats;

public class AlMarker {
	public boolean active = true;
	public int startPos = -1;
	public int stopPos = -1;

	public AlMarker(int s, int e) {
		startPos = s;
		stopPos = e;
		active = true;
	}
	
	public final static void clear(AlMarker a) {
		a.startPos = -1;
		a.stopPos = -1;
	}
}
