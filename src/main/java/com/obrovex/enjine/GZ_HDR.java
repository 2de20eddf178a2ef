/*
 * Holds the fixed header fields that ReadHDR reads in order from an AlFiles's current position: an
 * id word, CM, FL, a time dword, XFL and OS.
 */
package com.obrovex.enjine;

public class GZ_HDR {
	char	id;
	char	CM;
	char	FL;
	long	tm;
	char	XFL;
	char	OS;
	
	int		len_tmp = 0;
	char[]	tmp = new char[256];
	
	public static final void ReadHDR (GZ_HDR h, AlFiles tmpc) {
		h.id	= tmpc.getWord();
		h.CM	= (char) tmpc.getUByte();
		h.FL	= (char) tmpc.getUByte();
		h.tm	= tmpc.getDWord();
		h.XFL	= (char) tmpc.getUByte();
		h.OS	= (char) tmpc.getUByte();
	}	
}
