/*
 * Plays at double speed and then holds: 0.25 gives 0.5, and 0.5 or more gives 1.
 */
package com.obrovex.alr;

import android.view.animation.LinearInterpolator;

public class MyInterpolator extends LinearInterpolator {
	@Override
	public float getInterpolation(float input) {
		return (float)((input*2 > 1) ? 1 : (input*2));
	}

	
}
