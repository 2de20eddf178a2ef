/*
 * Builds its choices from ProfileManager.isBrightnessSlide(): in slide mode it uses per-key
 * entries from ProfileManager and sets the inherited maskValue and shiftValue, and otherwise it
 * uses the fixed backlight arrays.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

public class AlBrightPreference extends AlIntListPreference {

	public AlBrightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (ProfileManager.isBrightnessSlide()) {
			maskValue = 0xff;
			shiftValue = 8;
			setEntries(ProfileManager.getSlideEntries(getKey()));
			setEntryValues(ProfileManager.getSlideEntryValues(getKey()));
		} else {
			setEntries(R.array.backlight_customarray);
			setEntryValues(R.array.backlight_customvalues);
		}
	}

	public AlBrightPreference(Context context) {
		this(context, null);
	}

	@Override
	public CharSequence getSummary() {
		// The summary shows the label of the selected entry.
		return getEntry();
	}
}
