/*
 * Turns off the system's automatic force-dark rendering for the given view.
 */
package com.obrovex.util;

import android.view.View;

public class APIWrap29 {

	public static void disableForceDark(View view) {
		view.setForceDarkAllowed(false);
	}
	
}
