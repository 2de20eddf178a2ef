/*
 * Check box stored as one bit of an integer preference, so several check boxes on the same key can
 * share one int. The bit index and an optional inverted dependency come from attributes in the
 * app's preference namespace.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

public class AlIntCheckBoxPreference extends CheckBoxPreference {
	
	private static final String ATTR_DEP = "dependencyInvert";
	private static final String ATTR_BITNUMBER = "bitNumber";
	
	private int bitNumber = 0;
	private boolean depInverse = false;

	public AlIntCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		this.depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_DEP,false);
		this.bitNumber = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_BITNUMBER, 0);
	}

	@Override public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		// With dependencyInvert set, this box is enabled when its dependency would normally
		// disable it, and disabled when it would normally be enabled.
		if (this.depInverse)
             disableDependent=(disableDependent==true ? false : true);
      super.onDependencyChanged(dependency, disableDependent);
	}
	
	@Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		// The default argument is ignored; an absent value reads as 0, so the box starts
		// unchecked.
		int utool = getPersistedInt(0); 
		return (utool & (1 << this.bitNumber)) != 0;
    }
 
	@Override
    protected boolean persistBoolean(boolean value) {
		// Reads the current int and sets or clears only this bit. For example, with bitNumber 3 a
		// stored 1 becomes 9 when checked, and 9 goes back to 1 when cleared.
		if (value)
			return persistInt(getPersistedInt(0) | (1 << this.bitNumber));
		else
			return persistInt(getPersistedInt(0) & ~(1 << this.bitNumber));
    }
}
