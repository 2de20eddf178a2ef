// Stand-in for the e-ink display controller of a Nook reader (its update region, mode and
// waveform). An ordinary screen has no e-ink modes: the requested mode is only remembered and
// the normal redraw shows the page.
package com.obrovex.util;

import android.app.Activity;

public class N2EpdController {
	public static int lastRegion = -1;
	public static int lastMode = -1;
	public static int lastWave = -1;

	/**
	 * The request is only recorded; the fields stay -1 until the first call, and the activity is
	 * not used.
	 */
	public static void setMode(int region, int mode, int wave, Activity activity) {
		lastRegion = region;
		lastMode = mode;
		lastWave = wave;
	}
}
