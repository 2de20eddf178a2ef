package com.obrovex.enjine;

import java.util.ArrayList;

/**
 * Palm database (PDB) detection; FList is left as it is (FMOBI reads the record table itself).
 */
public class FPDB {

	/**
	 * 10 for a book FMOBI reads (MOBI or PalmDOC text with no or PalmDOC compression and no
	 * encryption), 11 for a PDB book it can't decode, 0 for anything else.
	 */
	public static int isPDBFile(String fname, AlFiles parent, ArrayList<AlFileList> FList, String ext) {
		// A null ext skips the extension check; any other extension than these rejects the file
		// before any byte is read.
		if (ext != null && !ext.equalsIgnoreCase(".pdb") && !ext.equalsIgnoreCase(".prc") &&
			!ext.equalsIgnoreCase(".mobi") && !ext.equalsIgnoreCase(".azw") &&
			!ext.equalsIgnoreCase(".azw2") && !ext.equalsIgnoreCase(".azw3"))
			return 0;

		final int fsize = parent.getSize();
		// The 78-byte header plus one 8-byte record entry must fit before offsets 76 and 78 can be
		// read.
		if (fsize < 78 + 8)
			return 0;

		final int type = getBE32(parent, 60);
		final int creator = getBE32(parent, 64);
		final boolean isMOBI = type == 0x424F4F4B && creator == 0x4D4F4249; // BOOK MOBI
		final boolean isDOC = type == 0x54455874 && creator == 0x52454164; // TEXt REAd
		if (!isMOBI && !isDOC)
			return 0;

		final int count = getBE16(parent, 76);
		// Record entries are 8 bytes each from offset 78, and at least two are needed: record 0
		// and one text record.
		if (count < 2 || 78 + count * 8 > fsize)
			return 0;

		final int rec0 = getBE32(parent, 78);
		final int rec1 = getBE32(parent, 78 + 8);
		// A record offset with its top bit set reads as negative and fails here. Record 0 must
		// start past the record table and hold at least 16 bytes before record 1.
		if (rec0 < 78 + count * 8 || rec1 < rec0 + 16 || rec1 > fsize)
			return 11;

		final int compression = getBE16(parent, rec0);
		final int encryption = getBE16(parent, rec0 + 12);
		if ((compression != 1 && compression != 2) || (isMOBI && encryption != 0))
			return 11;

		// The MOBI header follows the 16-byte record 0 header and is only checked when record 0 is
		// long enough to hold it.
		if (isMOBI && rec1 >= rec0 + 24 && getBE32(parent, rec0 + 16) != 0x4D4F4249) // MOBI
			return 11;

		return 10;
	}

	static int getBE16(AlFiles f, int pos) {
		return (f.getUByte(pos) << 8) | f.getUByte(pos + 1);
	}

	static int getBE32(AlFiles f, int pos) {
		return (f.getUByte(pos) << 24) | (f.getUByte(pos + 1) << 16) | (f.getUByte(pos + 2) << 8) | f.getUByte(pos + 3);
	}
}
