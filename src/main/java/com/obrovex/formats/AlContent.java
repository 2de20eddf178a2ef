/*
 * Holds one named content entry with a position and type; addContent caps over-long names.
 */
package com.obrovex.formats;

public class AlContent {
	public String name = null;
	public int positionS = 0;
	public int iType = 0;
	public boolean isBookmark = false;

	public static AlContent addContent(String name, int pos, int type) {
		AlContent ret = new AlContent();
		
		// A 300-character name becomes its first 255 characters plus '…', 256 in all; a name of
		// exactly 256 is kept whole.
		if (name.length() > 256)
			ret.name = name.substring(0, 255) + '\u2026';
		else
			ret.name = name;
		ret.positionS = pos;
		ret.iType = type;
		return ret;
	}
	

	@Override
	public String toString() {
		return "" + iType + "/" + name + "/" + positionS; 
	}
	
	
}
