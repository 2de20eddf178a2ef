/*
 * Thin wrappers over dialog and action-bar theming for an Activity; both action-bar helpers do
 * nothing when the Activity has no action bar.
 */
package com.obrovex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.obrovex.alr.PrefManager;
import com.obrovex.alreader.R;

public class APIWrap21 {
	
	public static final AlertDialog.Builder getAlertBuilder(Activity activity) {

		
		// The inverse dialog style is chosen when PrefManager.isThemeInverse(false) returns true,
		// else the main style.
		return PrefManager.isThemeInverse(false) ? 
				new AlertDialog.Builder(activity, R.style.dialog_alert_inverse) :
					new AlertDialog.Builder(activity, R.style.dialog_alert_main);
		
		
	}
	
	public static void disableShadow(Activity activity) {
		
		try {
			if (activity.getActionBar() != null)
				activity.getActionBar().setElevation(0);
		} catch (Exception e) {
			
		}
	}

	public static void setSlideIndicator(Activity activity, Drawable indicator) {
		if (activity.getActionBar() == null)
			return;		
		activity.getActionBar().setHomeAsUpIndicator(indicator);
	}

}
