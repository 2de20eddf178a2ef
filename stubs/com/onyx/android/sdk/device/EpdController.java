// Stand-in for the e-ink device SDK (com.onyx.android.sdk.device.EpdController). An ordinary
// screen has no e-ink update modes: a full (GC) refresh is a plain redraw of the view.
package com.onyx.android.sdk.device;

import android.view.View;

public class EpdController {

	public enum UpdateMode { GC }

	public static void invalidate(View view, UpdateMode mode) {
		view.invalidate();
	}

	public static void refreshScreen(View view, UpdateMode mode) {
		view.postInvalidate();
	}
}
