// Stand-in for the dictionary app API (com.paragon.open.dictionary.api.OpenDictionaryAPI). The
// dictionaries are separate installed apps: each one that receives ACTION_TRANSLATE (found through
// the PackageManager) is a Dictionary; with none installed the set is empty.
package com.paragon.open.dictionary.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashSet;

public class OpenDictionaryAPI {

	public static final String ACTION_TRANSLATE = "com.paragon.open.dictionary.api.TRANSLATE";
	public static final String EXTRA_WORD = "word";
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_FORMAT = "format";

	private final Context context;

	public OpenDictionaryAPI(Context context) {
		this.context = context;
	}

	public HashSet<Dictionary> getDictionaries() {
		HashSet<Dictionary> res = new HashSet<Dictionary>();
		for (ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_TRANSLATE), 0)) {
			if (ri.activityInfo != null)
				res.add(new Dictionary(context, ri.activityInfo.packageName));
		}
		return res;
	}
}
