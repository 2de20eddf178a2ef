/*
 * Stores a checkbox as one bit of a shared persisted long, so many checkboxes can share one stored
 * value. The bit index comes from the bitNumber XML attribute and defaults to 0.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

public class AlLongCheckBoxPreference extends CheckBoxPreference {

    private static final String ATTR_BITNUMBER = "bitNumber";
    private long bitNumber = 0;

    public AlLongCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        bitNumber = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_BITNUMBER, 0);
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return (getPersistedLong(0) & (1L<<bitNumber)) != 0;
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        // Reads the current long each time and changes only the chosen bit, keeping the rest; for
        // example, bitNumber 3 sets or clears the value 8.
        long v;
        if (value) {
            v = getPersistedLong(0);
            return persistLong(  v | (1L<<bitNumber)  );
        } else {
            v = getPersistedLong(0);
            return persistLong(  v & ~(1L<<bitNumber)  );
        }
    }
}
