/*
 * Holds one typed preference: a default kept as text, plus one live value in a boolean, int, long
 * or string field chosen by the low four bits of the type word. The constructors and getPrefOne
 * factories store the default as a string and call setDefault, which parses it into the matching
 * field and zeroes the others. setRestoreValue parses saved text the same way. The bits above the
 * mask carry flags such as profile, style, version and not-restore, which getTypeExt reads back.
 */
package com.obrovex.alr;

public class PrefOne {
	/**
	 * The low nibble selects the value type and any other bits are flags. For example,
	 * PREF_TYPE_INTEGER | PREF_PROFILE_1 = 0x22 gives getType 2 and getTypeExt 0x20.
	 */
	public final static int PREF_TYPE_MASK = 				0xF;
	public final static int PREF_TYPE_BOOLEAN = 			0x0;
	public final static int PREF_TYPE_STRING = 				0x1;
	public final static int PREF_TYPE_INTEGER = 			0x2;
	public final static int PREF_TYPE_LISTINT = 			0x3;
	public final static int PREF_TYPE_LONG = 				0x4;

	public final static int PREF_PROFILE_0 = 				0x00010;
	public final static int PREF_PROFILE_1 = 				0x00020;
	public final static int PREF_PROFILE_2 =  				0x00040;
	public final static int PREF_PROFILE_3 =  				0x00080;

	public final static int PREF_NOT_RESTORE = 				0x08000;
	public final static int PREF_STYLE = 					0x01000;
	public final static int PREF_VERSION = 					0x02000;

	private final String ext_name;
	private final int type0;
	/**
	 * Holds the default in text form; it is not final because replaceDefString can swap it.
	 */
	private String defValue;

	public static PrefOne getPrefOne(int type, String v) {
		return new PrefOne(type, v);
	}

	public static PrefOne getPrefOne(int type, int v) {
		return new PrefOne(type, v);
	}

	public static PrefOne getPrefOne(int type, long v) {
		return new PrefOne(type, v);
	}

	public static PrefOne getPrefOne(int type, String v, String name) {
		return new PrefOne(type, v, name);
	}

	public static PrefOne getPrefOne(int type, int v, String name) {
		return new PrefOne(type, v, name);
	}

	public static PrefOne getPrefOne(int type, long v, String name) {
		return new PrefOne(type, v, name);
	}

	/**
	 * Swaps in a new default text. When the new text differs from the old default ignoring case,
	 * the old default moves into svalue. The boolean and numeric fields are zeroed either way, and
	 * nothing is reparsed until setDefault runs.
	 */
	public void replaceDefString(String v) {
		bvalue = false;
		ivalue = 0;
		lvalue = 0;
		if (defValue == null || !defValue.equalsIgnoreCase(v)) {
			svalue = defValue;
			defValue = v;
		}
	}

	/**
	 * Parses defValue into the field that matches the type and zeroes the rest, so defValue must
	 * be non-null for every type except string. Only a lower-case 0x prefix counts as hex: "0x1F"
	 * gives 31, while "0X1F" reaches parseInt and throws NumberFormatException. Hex text above
	 * 0x7FFFFFFF also throws for the integer type.
	 */
	public void setDefault() {
		switch (type0 & PREF_TYPE_MASK) {
			case PREF_TYPE_BOOLEAN:
				bvalue = defValue.equalsIgnoreCase("true");
				ivalue = 0;
				lvalue = 0;
				svalue = null;
				break;

			case PREF_TYPE_INTEGER:
				bvalue = false;
				if (defValue.length() > 2 && defValue.charAt(0) == '0' && defValue.charAt(1) == 'x') {
					if (ivalue != Integer.parseInt(defValue.substring(2),16))
						ivalue = Integer.parseInt(defValue.substring(2),16);
				} else {
					if (ivalue != Integer.parseInt(defValue))
						ivalue = Integer.parseInt(defValue);
				}
				lvalue = 0;
				svalue = null;
				break;

			// List entries are read as decimal only, with no hex prefix check.
			case PREF_TYPE_LISTINT:
				bvalue = false;
				if (ivalue != Integer.parseInt(defValue))
					ivalue = Integer.parseInt(defValue);
				lvalue = 0;
				svalue = null;
				break;

			case PREF_TYPE_LONG:
				bvalue = false;
				if (defValue.length() > 2 && defValue.charAt(0) == '0' && defValue.charAt(1) == 'x') {
					lvalue = Long.parseLong(defValue.substring(2),16);
				} else {
					lvalue = Long.parseLong(defValue);
				}
				ivalue = 0;
				svalue = null;
				break;

			// Keeps the current string when it equals the default ignoring case, so a current
			// "ABC" is not replaced by "abc".
			case PREF_TYPE_STRING:
				bvalue = false;
				ivalue = 0;
				lvalue = 0;
				if (svalue == null || !svalue.equalsIgnoreCase(defValue))
					svalue = defValue;
				break;
		}
	}

	/**
	 * Only the field matching the type holds a meaningful value, since setDefault and
	 * setRestoreValue zero the others.
	 */
	private boolean 	bvalue;
	private int 		ivalue;
	private long 		lvalue;
	private String		svalue;

	public PrefOne(int type, String vdef) {
		ext_name = null;
		type0 = type;
		defValue = vdef;

		setDefault();
	}

	public PrefOne(int type, String vdef, String name) {
		ext_name = name;
		type0 = type;
		defValue = vdef;

		setDefault();
	}

	public PrefOne(int type, int vdef) {
		ext_name = null;
		type0 = type;
		defValue = Integer.toString(vdef);

		setDefault();
	}

	public PrefOne(int type, int vdef, String name) {
		ext_name = name;
		type0 = type;
		defValue = Integer.toString(vdef);

		setDefault();
	}

	public PrefOne(int type, long vdef) {
		ext_name = null;
		type0 = type;
		defValue = Long.toString(vdef);

		setDefault();
	}

	public PrefOne(int type, long vdef, String name) {
		ext_name = name;
		type0 = type;
		defValue = Long.toString(vdef);

		setDefault();
	}

	public String getExtName() { return ext_name; }

	public int getTypeExt() { return type0 & ~PREF_TYPE_MASK; }

	public int getType() {
		return type0 & PREF_TYPE_MASK;
	}

	public boolean getBool() {
		return bvalue;
	}

	public void setBool(boolean v) {
		bvalue = v;
	}

	public int getInt() {
		return ivalue;
	}

	public long getLong() {
		return lvalue;
	}

	public void setInt(int v) {
		ivalue = v;
	}

	public void setLong(long v) {
		lvalue = v;
	}

	public String getString() {
		return svalue;
	}

	public void setString(String v) {
		svalue = v;
	}

	/**
	 * Loads a saved value with the same parsing as setDefault, treating null as empty text. Empty
	 * text gives false for a boolean and an empty string for a string type. For the numeric types
	 * it makes parseInt or parseLong throw NumberFormatException.
	 */
	public void setRestoreValue(String v1) {
		String v = v1 == null? "": v1;
		switch (type0 & PREF_TYPE_MASK) {
			case PREF_TYPE_BOOLEAN:
				bvalue = v.equalsIgnoreCase("true");
				ivalue = 0;
				lvalue = 0;
				svalue = null;
				break;

			case PREF_TYPE_INTEGER:
				bvalue = false;
				if (v.length() > 2 && v.charAt(0) == '0' && v.charAt(1) == 'x') {
					if (ivalue != Integer.parseInt(v.substring(2),16))
						ivalue = Integer.parseInt(v.substring(2),16);
				} else {
					if (ivalue != Integer.parseInt(v))
						ivalue = Integer.parseInt(v);
				}
				lvalue = 0;
				svalue = null;
				break;

			case PREF_TYPE_LISTINT:
				bvalue = false;
				if (ivalue != Integer.parseInt(v))
					ivalue = Integer.parseInt(v);
				lvalue = 0;
				svalue = null;
				break;

			case PREF_TYPE_LONG:
				bvalue = false;
				if (v.length() > 2 && v.charAt(0) == '0' && v.charAt(1) == 'x') {
					lvalue = Long.parseLong(v.substring(2),16);
				} else {
					lvalue = Long.parseLong(v);
				}
				ivalue = 0;
				svalue = null;
				break;

			case PREF_TYPE_STRING:
				bvalue = false;
				ivalue = 0;
				lvalue = 0;
				if (svalue == null || !svalue.equalsIgnoreCase(v))
					svalue = v;
				break;
		}
	}
}
