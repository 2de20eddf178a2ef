/*
 * Lists every action in ActionCommand's parallel tables, index 0 included, that has a nonzero
 * image and passes isNeedAPI. Each entry is the action's name, and its value is the action code's
 * low byte in decimal.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AlButtonPanelPreference extends ListPreference {

	private String entries [] = null;
	private String entryValues [] = null;
	
	public AlButtonPanelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (entries == null) {
			int cnt = ActionCommand.getCountWithImage();
			entries = new String[cnt];
			entryValues = new String[cnt];
			int cc = 0;
			
			for (int i = 0; i < ActionCommand.allAction.length; i++)
				if (ActionCommand.allImage[i] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[i])) {
					entries[cc] = new String(context.getResources().getString(ActionCommand.allName[i]));
					// The & 0xff drops the higher bits, so codes that differ only above the low
					// byte share a value string.
					entryValues[cc] = new String(Integer.toString(ActionCommand.allAction[i] & 0xff));
					cc++;
				}
		}
		
		setEntries(entries);
		setEntryValues(entryValues);
	}

	@Override
	public int findIndexOfValue(String value) {
		int res = super.findIndexOfValue(value);
		// An unknown stored value maps to index 0, so the first entry is selected instead of none.
		if (res == -1) res = 0;		
		return res;
	}
}
