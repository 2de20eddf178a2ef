/*
 * Package-level pass-throughs to MotionEvent pointer count and per-pointer X and Y; pointerIndex
 * must be below getPointerCount.
 */
package com.obrovex.util;

import android.view.MotionEvent;

public class APIWrap5 {
	static final int getPointerCount(MotionEvent e) {
		return e.getPointerCount();
	}
	
	static final float getX(MotionEvent e, int pointerIndex) {
		return e.getX(pointerIndex);
	}

	static final float getY(MotionEvent e, int pointerIndex) {
		return e.getY(pointerIndex);
	}
}
