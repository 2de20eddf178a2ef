// Stand-in for the e-ink device SDK (com.onyx.android.sdk.data.cms.OnyxMetadata): the device
// library's record of one book file and its reading progress.
package com.onyx.android.sdk.data.cms;

import java.io.File;

public class OnyxMetadata {

	private final String path;
	private OnyxBookProgress progress;

	private OnyxMetadata(String path) {
		this.path = path;
	}

	public static OnyxMetadata createFromFile(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		return new OnyxMetadata(path);
	}

	public String getPath() {
		return path;
	}

	public void setProgress(OnyxBookProgress progress) {
		this.progress = progress;
	}
}
