// Stand-in for the book-library hook of a Sony e-ink reader (its content provider of books). An
// ordinary device has no such library: no book has an id there (getContentId gives 0), so the
// reading-time and selection calls have nothing to update; a new file is handed to the media
// scanner.
package com.obrovex.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class SonyBookSelector {
	private final Context context;

	public SonyBookSelector(Context context) {
		this.context = context;
	}

	/**
	 * Id of the book in the device library, or 0 when the library does not know it.
	 */
	public long getContentId(String path) {
		// Always 0, the "not known" id, for any path.
		return 0;
	}

	/**
	 * A null context or path does nothing; the scan runs in the background, and no completion
	 * callback is asked for.
	 */
	public void notifyScanner(String path) {
		if (context != null && path != null)
			MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}

	/**
	 * Left empty: with no library id there is nothing to record.
	 */
	public void setReadingTime(long contentId) {
	}

	public void requestBookSelection(long contentId) {
	}
}
