package com.obrovex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class APIWrap23 {
	/**
	 * Checks the storage permission and asks for it (request code 1000) when it is missing.
	 * Returns true only when it is already granted.
	 */
	public static final boolean verifyPermission(Activity activity) {
		// A permission already granted returns at once, so no request dialog appears.
		if (testPermission(activity))
			return true;
		// The request is answered later to the activity with code 1000, so false here means "not
		// granted yet", not "refused".
		activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
		return false;
	}

	public static final boolean testPermission(Activity activity) {
		return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Colours the status bar; a light colour gets dark status icons. The navigation bar's light
	 * mode needs API 26, see APIWrap26.
	 */
	public static void changeInterfaceColor(Activity view, int color) {
		view.getWindow().setStatusBarColor(color);
		// The current flags are read first so only the light-status-bar bit changes and the other
		// system UI flags stay.
		int flags = view.getWindow().getDecorView().getSystemUiVisibility();
		if (APIWrap.isDarkColor(color))
			flags &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		else
			flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		view.getWindow().getDecorView().setSystemUiVisibility(flags);
	}
}
