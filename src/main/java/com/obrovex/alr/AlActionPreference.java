/*
 * List preference whose choices are the commands of one action type, chosen by the XML attribute
 * actionType. Labels come from allName, and stored values are command codes as decimal strings.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

public class AlActionPreference extends ListPreference {

    private String[] entries = null;
    private String[] entryValues = null;

    private static final String ATTR_ACTIONTYPE = "actionType";
    
    private int actionType = 0;

    public AlActionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Value 1 selects IS_SLIDE, 2 selects IS_BORDER, and anything else, including a missing
        // attribute read as 0, selects IS_KEY.
        int t = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns), ATTR_ACTIONTYPE, 0);
        switch (t) {
        case 1:
            actionType = ActionCommand.IS_SLIDE;
        	break;
        case 2:
            actionType = ActionCommand.IS_BORDER;
        	break;

        default:
            actionType = ActionCommand.IS_KEY;
        }

        if (entries == null) {
        	int count = ActionCommand.getCount(actionType);
        	
    		entries = new String[count];
    		entryValues = new String[count];
    		
    		int j = 0;
        	// Uses the same any-bit test and isNeedAPI filter as getCount, so the loop fills the
        	// count slots sized above.
        	for (int i = 0; i < ActionCommand.allAction.length; i++) {
        		if ((ActionCommand.allAction[i]&actionType) == 0) continue;
        		if (!ActionCommand.isNeedAPI(ActionCommand.allAction[i])) continue;
    			entries[j] = new String(context.getResources().getString(ActionCommand.allName[i]));
    			entryValues[j] = new String(Integer.toString(ActionCommand.allAction[i]&255));
    			j++;
        	}
        }
    	setEntries(entries);
    	setEntryValues(entryValues);
	}

	@Override
	public int findIndexOfValue(String value) {
		int j = super.findIndexOfValue(value);
		// An unknown value selects position 0, which for every type is command 0, because
		// allAction[0] carries all three type bits and always passes isNeedAPI.
		return j == -1 ? 0 : j;
	}
}
