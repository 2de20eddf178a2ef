package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

/**
 * Status bar that runs the command configured for a status-bar tap, unless touch is locked.
 */
public class AlStatusClick extends AlHeaderClick {

	public AlStatusClick(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors set the same key, so the status bar runs its own tap command and not
		// the header's.
		tapKey = R.string.keytap_status;
	}

	public AlStatusClick(Context context) {
		super(context);
		tapKey = R.string.keytap_status;
	}
}
