package com.obrovex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class APIWrap24 {
	/**
	 * A VIEW intent on the given link as an image, with read access granted to the viewer.
	 */
	public static final Intent getOpenFileIntent(Activity activity, String orig) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(orig), "image/*");
		// The viewing app gets read access to the URI only through this intent's grant.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
