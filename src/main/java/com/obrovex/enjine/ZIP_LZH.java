package com.obrovex.enjine;

/** A zip local file header; the member's data follows its name and extra field. */
public class ZIP_LZH {
	int		sig;
	char	verneed;
	char	flag;
	char	compressed;
	char	T1;
	char	T2;
	int		crc;
	int		csize;
	int		usize;
	int		namelength;
	int		extralength;

	/**
	 * Reads the 30 fixed bytes; namelength plus extralength bytes must be skipped to reach the
	 * member's data.
	 */
	public static final void ReadLZH(ZIP_LZH h, AlFiles tmpc) {
		h.sig			= (int) tmpc.getDWord();
		h.verneed		= tmpc.getWord();
		h.flag			= tmpc.getWord();
		h.compressed	= tmpc.getWord();
		h.T1			= tmpc.getWord();
		h.T2			= tmpc.getWord();
		h.crc			= (int) tmpc.getDWord();
		h.csize			= (int) tmpc.getDWord();
		h.usize			= (int) tmpc.getDWord();
		h.namelength	= tmpc.getWord();
		h.extralength	= tmpc.getWord();
	}
}
