// Stand-in for the e-ink device SDK (com.onyx.android.sdk.data.cms.OnyxBookProgress): a book's
// reading progress, current page of a page count.
package com.onyx.android.sdk.data.cms;

public class OnyxBookProgress {

	private final int current;
	private final int total;

	public OnyxBookProgress(int current, int total) {
		this.current = current;
		this.total = total;
	}
}
