/*
 * Sets buttonBrightness to 0 when flag is true, else to no override; skipped when AlApp.IS_API is
 * below 8.
 */
package com.obrovex.util;

import android.view.WindowManager;

import com.obrovex.alr.AlApp;

public class APIWrap8 {
	static public void setBtnBright(WindowManager.LayoutParams vl, boolean flag) {
		if (AlApp.IS_API >= 8)
			vl.buttonBrightness = flag ? 0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	}
}
