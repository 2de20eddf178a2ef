// Stand-in for the e-ink device SDK (com.onyx.android.sdk.data.cms.OnyxCmsCenter): the device
// library's book records. An ordinary device has no such library; this keeps the records, by
// file path, in the process.
package com.onyx.android.sdk.data.cms;

import android.content.Context;

import java.util.HashMap;

public class OnyxCmsCenter {

	private static final HashMap<String, OnyxMetadata> records = new HashMap<String, OnyxMetadata>();

	public static synchronized OnyxMetadata getMetadata(Context context, String path) {
		return records.get(path);
	}

	public static synchronized void insertMetadata(Context context, OnyxMetadata data) {
		records.put(data.getPath(), data);
	}

	public static synchronized void updateMetadata(Context context, OnyxMetadata data) {
		records.put(data.getPath(), data);
	}
}
