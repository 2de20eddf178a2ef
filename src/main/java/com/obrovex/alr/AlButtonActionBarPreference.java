/*
 * Lists every action in ActionCommand's parallel tables, from index 1 on, that has a nonzero image
 * and passes isNeedAPI. Each entry is the action's name, and its value is the action code's low
 * byte in decimal.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AlButtonActionBarPreference extends ListPreference {


	private String entries [] = null;
	private String entryValues [] = null;
	
	public AlButtonActionBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (entries == null) {
			int cnt = ActionCommand.getCountWithImage();
			entries = new String[cnt-1];
			entryValues = new String[cnt-1];
			int cc = 0;
			
			for (int i = 1; i < ActionCommand.allAction.length; i++)
				if (ActionCommand.allImage[i] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[i])) {
					entries[cc] = new String(context.getResources().getString(ActionCommand.allName[i]));
					// For example, a code of 0x1A3 keeps 0xA3 and is stored as "163".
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
		// An unknown stored value maps to index 1 rather than -1, so the second entry is selected
		// instead of none.
		if (res == -1) res = 1;		
		return res;
	}
}
