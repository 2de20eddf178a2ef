/*
 * Exposes one bit field of a shared persisted int as a ListPreference, so several preferences can
 * share one stored int. The list value is a decimal string that is packed into, and read back
 * from, a masked and shifted slice of that int. The slice layout comes from the maskValue,
 * shiftValue and bitSign XML attributes, and dependencyInvert flips how a dependency enables it.
 */
package com.obrovex.alr;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obrovex.alreader.R;

public class AlIntListPreference extends ListPreference {

    private static final String ATTR_MASK = "maskValue";
    private static final String ATTR_SHIFT = "shiftValue";
    private static final String ATTR_SIGN = "bitSign";
    private static final String ATTR_DEP = "dependencyInvert";
    /**
     * Mask over the unshifted field, defaulting to 1. When bitSign is above zero, it picks a bit
     * inside the field to act as a sign flag.
     */
    protected int maskValue = 0;
    protected int shiftValue = 0;
    protected int bitSign = 0;
    private boolean depInverse = false;

    public AlIntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        depInverse = attrs.getAttributeBooleanValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_DEP, false);
        maskValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_MASK, 1);
        shiftValue = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_SHIFT, 0);
        bitSign = attrs.getAttributeIntValue(AlApp.main_context.getString(R.string.preferecies_ns),ATTR_SIGN, 0);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        if (depInverse) disableDependent = !disableDependent;
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Decodes sign-magnitude: with mask 7, shift 4, bitSign 2 and stored 0x50, v is 5, bit 4
        // is set, so the result is (5-4)*-1 = -1; with nothing stored it yields "0".
        int v = (getPersistedInt(0) >> shiftValue) & maskValue;
        if (bitSign > 0 && (v & (1 << bitSign)) != 0) {
            return Integer.toString((v - (1 << bitSign)) * -1);
        } else {
            return Integer.toString(v);
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }

    @Override
    protected boolean persistString(String value) {
        int v = getPersistedInt(0);
        // Clears only this field's slice, so other preferences' bits in the same int survive the
        // write.
        v = (v & ~(maskValue << shiftValue));
        int i = Integer.parseInt(value);
        if (bitSign > 0 && i < 0) {
            // Reverses the decode: -1 becomes 1|4 = 5, then j = (5&7)<<4 = 0x50. Bits beyond the
            // mask are dropped.
            i = ((i * -1) | (1 << bitSign));
        }

        int j = (((i) & maskValue) << shiftValue);

        v |= j;

        return persistInt(v);
    }

}
