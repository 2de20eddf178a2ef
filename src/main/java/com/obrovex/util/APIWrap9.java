/*
 * Returns the string in NFC form, skipping normalization when it already is.
 */
package com.obrovex.util;

import java.text.Normalizer;

public class APIWrap9 {
	public final static String getNormalizeUnicode(String in) {
		Normalizer.Form f = Normalizer.Form.NFC;
		
		return Normalizer.isNormalized(in, f) ? in : Normalizer.normalize(in, f);
	}
}
