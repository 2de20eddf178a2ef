package com.obrovex.formats;

/**
 * One paragraph of the parsed text: its source span positionS..positionE in the file, its start
 * and length in the text, its style iType0, and the parser state (addon, stack, cp) that
 * getParagraph restores before parsing it again.
 */
public class AlPar {

	public int positionS = 0;
	public int positionE = 0;
	public int start = 0;
	public int length = 0;

	public long iType0 = 0;
	public int addon = 0;
	public long[] stack = null;
	public int[] cp = null;

	/**
	 * stack and cp are kept by reference, not copied, so the caller must hand over arrays it will
	 * not change again.
	 */
	public static AlPar addPar(int posS, int posE, int start, int length, long iType, int addon, long[] stack, int[] cp) {
		AlPar ret = new AlPar();

		ret.positionS = posS;
		ret.positionE = posE;
		ret.start = start;
		ret.length = length;
		ret.iType0 = iType;
		ret.addon = addon;
		ret.stack = stack;
		ret.cp = cp;
		return ret;
	}

	@Override
	public String toString() {
		return "" + start + "/" + length + "/" + positionS + "/" + positionE + "/" + Long.toHexString(iType0) + "/" + addon;
	}
}
