/*
 * Holds one named link; addLink sets the name, start position and type, leaving the end position
 * and counter at -1.
 */
package com.obrovex.formats;

public class AlLink {
	public String name = null;
	public int positionS = 0;
	public int positionE = -1;
	public int iType = 0;
	
	public int counter = -1;
	
	public static final int LINK_TEXT = 0;
	public static final int LINK_NOTE = 1;

	public static AlLink addLink(String name, int pos, int type) {
		AlLink ret = new AlLink();
		
		ret.name = name;
		ret.positionS = pos;
		ret.iType = type;
		return ret;
	}
	

	@Override
	public String toString() {
		return name + "/" + positionS + "/" + positionE + "/" + iType; 
	}
	
	
}
