/*
 * Parses an integer in the given radix, returning -1 when the text is not a valid number.
 */
package com.obrovex.enjine;

public class InternalFunc {
	public static int str2int(String value, int radix) {
		try {
			return Integer.parseInt(value, radix);
		} catch (NumberFormatException nfe) { 
            return -1;
        } 
		
	}
	
	public static int str2int(StringBuilder value, int radix) {
		return str2int(value.toString(), radix);
	}
}
