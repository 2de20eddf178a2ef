/*
 * List preference for choosing a code page. Labels come from AlSymbols.changeCP, each stored value
 * is getCPByActive of the label's index, and the summary shows the selected label after every
 * setValue.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obrovex.formats.AlSymbols;

public class AlIntCPPreference extends ListPreference{

	private String []entries = null;
	private String []entryValues = null;
	
	public AlIntCPPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		entries = AlSymbols.changeCP;
		entryValues = new String[entries.length];
		
		int i;
		for (i = 0; i < entries.length; i++)
			entryValues[i] = AlSymbols.getCPByActive(i);
		
		setEntries(entries);
		setEntryValues(entryValues);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		
		setSummary(getEntry());
	}

}
