// Stand-in for the e-ink device SDK (com.onyx.android.sdk.data.cms.OnyxHistoryEntryHelper): the
// device's reading history. This keeps the recorded progress entries in the process.
package com.onyx.android.sdk.data.cms;

import android.content.Context;

import java.util.ArrayList;

public class OnyxHistoryEntryHelper {

	private static final ArrayList<OnyxBookProgress> history = new ArrayList<OnyxBookProgress>();

	public static synchronized void recordFinishReading(Context context, OnyxBookProgress progress) {
		history.add(progress);
	}
}
