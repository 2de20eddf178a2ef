package com.obrovex.enjine;

/**
 * A zip central directory record. The sizes and the offset are read as signed 32 bits, so a
 * zip64 placeholder (0xFFFFFFFF) reads as -1 and the real sizes come from the extra field.
 */
public class ZIP_LCD {
	int		sig;
	char	vermade;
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
	int		commlength;
	char	disk;
	char	intattr;
	int		extattr;
	int		offset;

	int		cs;
	int		us;

	String	fName;
	char[]	tmp = new char[256];

	/**
	 * Reads the 46 fixed bytes at the current read position. The name, extra field and comment
	 * follow and are left unread.
	 */
	public static final void ReadLCD(ZIP_LCD h, AlFiles tmpc) {
		h.sig			= (int) tmpc.getDWord();
		h.vermade		= tmpc.getWord();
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
		h.commlength	= tmpc.getWord();
		h.disk			= tmpc.getWord();
		h.intattr		= tmpc.getWord();
		h.extattr		= (int) tmpc.getDWord();
		h.offset		= (int) tmpc.getDWord();
	}

	/**
	 * Reads len bytes at read_pos into tmp, one char per byte, and takes the sizes of a zip64
	 * extra block (id 1: uncompressed, then compressed size, 8 bytes each) into us and cs.
	 */
	public static final void ReadBuffer(ZIP_LCD h, AlFiles tmpc, int len) {
		// tmp only grows, so only its first len chars belong to this record.
		if (h.tmp.length < len)
			h.tmp = new char[len];
		for (int i = 0; i < len; i++)
			h.tmp[i] = (char) tmpc.getUByte();

		// Both stay 0 when no usable zip64 block is found.
		h.cs = h.us = 0;
		// Each block is a little-endian 2-byte id and 2-byte size, then size bytes. The loop stops
		// when fewer than 4 bytes remain.
		for (int i = 0; i + 4 <= len; ) {
			int id = h.tmp[i] | (h.tmp[i + 1] << 8);
			int sz = h.tmp[i + 2] | (h.tmp[i + 3] << 8);
			// A zip64 block shorter than 16 bytes, or cut off by len, is passed over.
			if (id == 1 && sz >= 16 && i + 4 + 16 <= len) {
				h.us = read64(h.tmp, i + 4);
				h.cs = read64(h.tmp, i + 12);
				break;
			}
			i += 4 + sz;
		}
	}

	private static int read64(char[] b, int p) {
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | b[p + i];
		// A size beyond Integer.MAX_VALUE also gives -1, like a placeholder.
		return (v < 0 || v > Integer.MAX_VALUE) ? -1 : (int) v;
	}
}
