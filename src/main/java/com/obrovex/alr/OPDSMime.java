/*
 * Holds a name, an integer type and an extension, filled by the add factory.
 */
package com.obrovex.alr;

public class OPDSMime {

	public static OPDSMime add(String n, int t, String e) {
		OPDSMime s = new OPDSMime();
		s.name = n;
		s.type = t;
		s.ext = e;
		return s;
	}
	
	public String name = null;
	public int type = 0;
	public String ext = null;
	
}
