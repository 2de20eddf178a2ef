/*
 * Applies the same bit-field packing as a ListPreference, but over a persisted long so slices can
 * sit above bit 31. The mask, shift and sign bit are still read as int XML attributes and widened
 * to long.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

public class AlLongListPreference extends ListPreference {

    private static final String ATTR_MASK = "maskValue";
    private static final String ATTR_SHIFT = "shiftValue";
    private static final String ATTR_SIGN = "bitSign";
    private static final String ATTR_DEP = "dependencyInvert";
    private long maskValue = 0;
    private long shiftValue = 0;
    private long bitSign = 0;
    private boolean depInverse = false;

    public AlLongListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_DEP, false);
        maskValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_MASK, 1);
        shiftValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_SHIFT, 0);
        bitSign = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_SIGN, 0);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // With dependencyInvert true, the preference is enabled exactly when the dependency would
        // normally disable it.
        if (depInverse) disableDependent = !disableDependent;
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Example with mask 15, shift 32, bitSign 3 and stored 0xA00000000: v is 10 and bit 8 is
        // set, so the result is (10-8)*-1 = -2.
        long v = (getPersistedLong(0) >> shiftValue) & maskValue;
        if (bitSign > 0 && (v & (1L << bitSign)) != 0) {
            return Long.toString((v - (1L << bitSign)) * -1);
        } else {
            return Long.toString(v);
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }

    @Override
    protected boolean persistString(String value) {
        long v = getPersistedLong(0);
        // maskValue is a long, so the shifted mask reaches past bit 31 and clears only this slice.
        v = (v & ~(maskValue << shiftValue));
        long i = Long.parseLong(value);
        if (bitSign > 0 && i < 0) {
            // Reverses the decode: -2 becomes 2|8 = 10, then j = 10<<32. Bits beyond the mask are
            // dropped.
            i = ((i * -1) | (1L << bitSign));
        }

        long j = (((i) & maskValue) << shiftValue);

        v |= j;

        return persistLong(v);
    }

}
