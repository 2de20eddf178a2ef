/*
 * Serves the text and metadata of a PDB-packed MOBI or PalmDOC book held in parent. The
 * constructor reads the PDB record table, then record 0's headers, EXTH metadata, the NCX table of
 * contents and, for KF8, the skeleton and fragment indexes. getBuffer turns text positions into
 * raw positions through the segment tables (when built), and readRaw turns raw positions into
 * bytes of text records, which textRecord decodes into a four-slot cache. The constructor must set
 * size before readKF8 runs, since readKF8 uses it for the last segment and then replaces it.
 */
package com.obrovex.enjine;

import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlImage;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The text of a MOBI (or PalmDOC) book with its metadata. The text records are read without or
 * with PalmDOC compression; a KF8 book's text is served with its fragments put back into their
 * skeletons, so positions match the book's pos:fid links. Images are named by their number
 * from the first image record.
 */
public class FMOBI extends AlFiles {

	/**
	 * One table of contents entry from the NCX index: a text position in pos, or, when the entry
	 * has tag 6, a fid and off pair for getFIDPosition with pos set to -1.
	 */
	public static class MOBITOC {
		public int fid = -1;
		public int off = 0;
		public int pos = -1;
		public int real = 0;
		public int level = 0;
		public String label = null;
	}

	/**
	 * recStart and recLen give each PDB record's byte offset in parent and its length, which is
	 * the distance to the next record's start (or to the file end for the last), never below 0.
	 */
	private int recCount = 0;
	private int[] recStart;
	private int[] recLen;

	private byte[] rec0;
	/**
	 * 2 selects PalmDOC decompression in textRecord; any other value copies the records as they
	 * are.
	 */
	private int compression = 1;
	private int textRecords = 0;
	private int recordSize = 4096;
	/**
	 * Bit mask of the trailing entries after the text of each record; trailingSize reads it.
	 */
	private int extraFlags = 0;
	/**
	 * 65001 when the MOBI header's encoding is 65001, else 1252; decode uses it for the title and
	 * EXTH strings.
	 */
	private int codePage = 1252;
	/**
	 * Record index of image number 0; getExternalImage adds the image number to it.
	 */
	private int firstImage = -1;
	private int cover = -1;
	private int year = 0;

	private String title = null;
	private String description = null;
	private String lang = null;
	private ArrayList<String> authors = null;
	private ArrayList<String> genres = null;
	private ArrayList<MOBITOC> toc = null;

	// KF8: the text as segments (start in the served text, start in the raw text, length)
	private int[] segPos = null;
	/**
	 * Parallel arrays sorted by served start; while segPos is null, getBuffer serves the raw text
	 * as it is.
	 */
	private int[] segRaw = null;
	private int[] segLen = null;
	/**
	 * For each fragment, the served position it is inserted at, parsed from its index entry id; -1
	 * when the id is not a number.
	 */
	private int[] fragInsert = null;

	/**
	 * A round-robin cache of four decoded text records: the record number of each slot (-1 when
	 * empty), its bytes and valid length; cacheNext is the slot reused next.
	 */
	private final int[] cacheRec = {-1, -1, -1, -1};
	private final byte[][] cacheData = new byte[4][];
	private final int[] cacheLen = new int[4];
	private int cacheNext = 0;

	public FMOBI(String fname, AlFiles parent, ArrayList<AlFileList> FList) {
		this.parent = parent;
		this.ident = 10;
		this.FList = FList;
		this.fileName = fname != null && fname.length() > 0 ? fname : getPreviousFileName();

		int fsize = parent.getSize();
		// The big-endian record count is at offset 76 and 8-byte record entries start at 78; 100
		// records need 78 + 800 = 878 bytes, or the count drops to 0 and the error below is set.
		recCount = (fsize >= 78) ? FPDB.getBE16(parent, 76) : 0;
		if (78 + recCount * 8 > fsize)
			recCount = 0;
		recStart = new int[recCount];
		recLen = new int[recCount];
		for (int i = 0; i < recCount; i++)
			recStart[i] = FPDB.getBE32(parent, 78 + i * 8);
		// Lengths are taken after all starts are read, since each one needs the next record's
		// start.
		for (int i = 0; i < recCount; i++) {
			int end = (i + 1 < recCount) ? recStart[i + 1] : fsize;
			recLen[i] = Math.max(0, Math.min(end, fsize) - recStart[i]);
		}
		if (recCount < 1) {
			setError("error pdb " + fileName);
			return;
		}

		// Header fields are read with be16 and be32, which give 0 past the end of rec0, so a short
		// header yields zeros rather than exceptions.
		rec0 = getRecord(0);
		if (rec0.length < 16) {
			setError("error pdb " + fileName);
			return;
		}

		compression = be16(rec0, 0);
		int textLength = be32(rec0, 4);
		// Record 0 is the header, so the text records are 1..textRecords, and there are at most
		// recCount - 1 of them.
		textRecords = Math.min(be16(rec0, 8), recCount - 1);
		recordSize = be16(rec0, 10);
		if (recordSize <= 0)
			recordSize = 4096;

		// The PDB name is the fallback title; the MOBI full name and then EXTH type 503 replace
		// it.
		title = pdbName();

		if (rec0.length >= 24 && be32(rec0, 16) == 0x4D4F4249) { // MOBI
			int hdrLen = be32(rec0, 20);
			int enc = be32(rec0, 28);
			codePage = (enc == 65001) ? 65001 : 1252;

			if (hdrLen >= 0xE4 && rec0.length >= 0xF4)
				extraFlags = be16(rec0, 0xF2);
			if (rec0.length >= 0x70) {
				firstImage = be32(rec0, 0x6C);
				int nameOff = be32(rec0, 0x54);
				int nameLen = be32(rec0, 0x58);
				if (nameLen > 0 && nameOff > 0 && nameOff + nameLen <= rec0.length)
					title = decode(rec0, nameOff, nameLen);
				lang = getLocaleName(be32(rec0, 0x5C));
			}
			// Flag 0x40 at 0x80 marks an EXTH block right after the MOBI header, which begins at
			// 16 in record 0.
			if (rec0.length >= 0x84 && (be32(rec0, 0x80) & 0x40) != 0)
				readEXTH(16 + hdrLen);

			// Version 8 or more at 0x24 marks KF8. The FDST record's first section end at 16 ends
			// the first flow, so text after it is not served: textLength 500000 and an end of
			// 480000 serve 480000 bytes.
			boolean kf8 = rec0.length >= 0x28 && be32(rec0, 0x24) >= 8;
			int flow0 = textLength;
			if (kf8 && hdrLen >= 0xE8 && rec0.length >= 0x100) {
				int fdst = be32(rec0, 0xC0);
				if (fdst > 0 && fdst < recCount) {
					byte[] r = getRecord(fdst);
					if (r.length >= 20 && be32(r, 0) == 0x46445354 && be32(r, 8) > 0) // FDST
						flow0 = Math.min(be32(r, 16), textLength);
				}
			}
			// Capped by what the text records can hold: textLength 10000 with 2 records of 4096
			// gives 8192.
			size = Math.min(textLength, textRecords * recordSize);

			// 0xFC holds the skeleton index record and 0xF8 the fragment index record.
			if (kf8 && rec0.length >= 0x100)
				readKF8(be32(rec0, 0xFC), be32(rec0, 0xF8), Math.min(flow0, size));
			if (hdrLen >= 0xE4 && rec0.length >= 0xF8)
				readNCX(be32(rec0, 0xF4));
		} else {
			size = Math.min(textLength, textRecords * recordSize);
		}
	}

	// records ---------------------------------------------------------------------------------

	private byte[] getRecord(int n) {
		if (n < 0 || n >= recCount)
			return new byte[0];
		// A short read trims the array, so callers see only bytes that were actually read;
		// out-of-range numbers give an empty array.
		byte[] r = new byte[recLen[n]];
		int got = parent.getByteBuffer(recStart[n], r, r.length);
		if (got < r.length) {
			byte[] t = new byte[Math.max(got, 0)];
			System.arraycopy(r, 0, t, 0, t.length);
			r = t;
		}
		return r;
	}

	private static int be16(byte[] b, int p) {
		// Out of range gives 0 rather than an exception; all header parsing relies on this.
		if (p < 0 || p + 2 > b.length)
			return 0;
		return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
	}

	private static int be32(byte[] b, int p) {
		if (p < 0 || p + 4 > b.length)
			return 0;
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	private String decode(byte[] b, int off, int len) {
		Charset cs = AlCodeConvert.getCharset(codePage);
		return new String(b, off, len, cs != null ? cs : Charset.forName("ISO-8859-1"));
	}

	private String pdbName() {
		byte[] b = new byte[32];
		int n = parent.getByteBuffer(0, b, 32);
		int len = 0;
		// The PDB name is the zero-terminated text in the first 32 bytes; underscores become
		// spaces.
		while (len < n && b[len] != 0)
			len++;
		return new String(b, 0, len, Charset.forName("ISO-8859-1")).replace('_', ' ').trim();
	}

	/** The bytes of trailing entries at the end of text record data. */
	private int trailingSize(byte[] d, int len) {
		int num = 0;
		// Each set flag above bit 0 is an entry whose size is a backward variable-width number
		// ending where the previous entry began, built 7 bits per byte until a byte with the high
		// bit or 28 bits. With extraFlags 3 and last byte 0x85 the entry is 5 bytes; then the byte
		// before it, with low bits 1, adds 2, for 7 in all.
		for (int flags = extraFlags >> 1; flags != 0; flags >>= 1) {
			if ((flags & 1) != 0) {
				int p = len - num;
				int val = 0;
				int bit = 0;
				while (p > 0) {
					int v = d[--p] & 0xff;
					val |= (v & 0x7F) << bit;
					bit += 7;
					if ((v & 0x80) != 0 || bit >= 28)
						break;
				}
				num += val;
			}
		}
		if ((extraFlags & 1) != 0 && len - num - 1 >= 0)
			num += (d[len - num - 1] & 3) + 1;
		return Math.min(num, len);
	}

	/** PalmDOC (LZ77) decompression of in[0..len) into out; returns the bytes written. */
	static int decompressPalmDOC(byte[] in, int len, byte[] out) {
		int o = 0;
		int i = 0;
		while (i < len && o < out.length) {
			int c = in[i++] & 0xff;
			// Bytes 1..8 copy that many literals, 0 and 9..0x7F are themselves, 0xC0 and up give a
			// space plus c ^ 0x80, and 0x80..0xBF start a two-byte back reference.
			if (c >= 1 && c <= 8) {
				for (int k = 0; k < c && i < len && o < out.length; k++)
					out[o++] = in[i++];
			} else if (c < 0x80) {
				out[o++] = (byte) c;
			} else if (c >= 0xC0) {
				out[o++] = ' ';
				if (o < out.length)
					out[o++] = (byte) (c ^ 0x80);
			} else if (i < len) {
				int pair = (c << 8) | (in[i++] & 0xff);
				// Pair 0x8019 gives distance 3 and length (1) + 3 = 4; copying a byte at a time
				// lets an overlapping reference repeat a pattern, and a distance of 0 or past the
				// output is skipped.
				int dist = (pair >> 3) & 0x7FF;
				int n = (pair & 7) + 3;
				if (dist == 0 || dist > o)
					continue;
				for (int k = 0; k < n && o < out.length; k++, o++)
					out[o] = out[o - dist];
			}
		}
		return o;
	}

	/** The text of text record n (1 based), from a small cache. */
	private int textRecord(int n) {
		for (int i = 0; i < 4; i++)
			if (cacheRec[i] == n)
				return i;

		// Each slot holds recordSize + 16 bytes and decompression stops at its end.
		int slotN = cacheNext;
		cacheNext = (cacheNext + 1) & 3;
		if (cacheData[slotN] == null)
			cacheData[slotN] = new byte[recordSize + 16];

		byte[] d = getRecord(n);
		// Trailing entries are cut off first, or they would be decoded as text.
		int len = d.length - trailingSize(d, d.length);
		if (compression == 2) {
			cacheLen[slotN] = decompressPalmDOC(d, len, cacheData[slotN]);
		} else {
			len = Math.min(len, cacheData[slotN].length);
			System.arraycopy(d, 0, cacheData[slotN], 0, len);
			cacheLen[slotN] = len;
		}
		cacheRec[slotN] = n;
		return slotN;
	}

	/** Copies the raw text from rawPos; each record holds recordSize bytes of it. */
	private int readRaw(int rawPos, byte[] dst, int off, int len) {
		int cnt = 0;
		while (cnt < len && rawPos < size) {
			// Record n holds raw bytes (n-1)*recordSize up to n*recordSize: with recordSize 4096,
			// raw 5000 is record 2 at offset 904.
			int n = 1 + rawPos / recordSize;
			if (n > textRecords)
				break;
			int s = textRecord(n);
			int p = rawPos % recordSize;
			int k = Math.min(len - cnt, recordSize - p);
			k = Math.min(k, size - rawPos);
			// A record that decodes short is padded with zeros, so later positions stay on
			// recordSize steps.
			int have = Math.max(0, Math.min(k, cacheLen[s] - p));
			if (have > 0)
				System.arraycopy(cacheData[s], p, dst, off + cnt, have);
			for (int j = have; j < k; j++)
				dst[off + cnt + j] = 0;
			cnt += k;
			rawPos += k;
		}
		return cnt;
	}

	@Override
	int getBuffer(int pos, byte[] buf) {
		if (segPos == null)
			return readRaw(pos, buf, 0, buf.length);

		int cnt = 0;
		int i = 0;
		// A linear search for the first segment that ends after pos.
		while (i < segPos.length && segPos[i] + segLen[i] <= pos)
			i++;
		while (cnt < buf.length && i < segPos.length && pos < size) {
			int p = pos - segPos[i];
			int k = Math.min(buf.length - cnt, segLen[i] - p);
			int got = readRaw(segRaw[i] + p, buf, cnt, k);
			if (got <= 0)
				break;
			cnt += got;
			pos += got;
			// Only a fully read segment moves i on; a partial read retries the same segment at the
			// new pos.
			if (got == k)
				i++;
		}
		return cnt;
	}

	// metadata --------------------------------------------------------------------------------

	private void readEXTH(int p) {
		// After the magic come the header length, a record count at 8, then records of type, total
		// length including its 8 header bytes, and data; a bad length ends the scan.
		if (be32(rec0, p) != 0x45585448) // EXTH
			return;
		int count = be32(rec0, p + 8);
		p += 12;
		String updatedTitle = null;
		for (int i = 0; i < count && p + 8 <= rec0.length; i++) {
			int type = be32(rec0, p);
			int len = be32(rec0, p + 4);
			if (len < 8 || p + len > rec0.length)
				break;
			int d = p + 8;
			int dl = len - 8;
			switch (type) {
			case 100:
				if (authors == null)
					authors = new ArrayList<>();
				String a = decode(rec0, d, dl).trim();
				if (a.length() > 0)
					authors.add(a);
				break;
			case 103:
				description = decode(rec0, d, dl);
				break;
			case 105:
				String g = decode(rec0, d, dl).trim();
				if (g.length() > 0) {
					if (genres == null)
						genres = new ArrayList<>();
					genres.add(g);
				}
				break;
			case 106:
				String y = decode(rec0, d, dl).trim();
				if (y.length() >= 4)
					try {
						year = Integer.parseInt(y.substring(0, 4));
					} catch (NumberFormatException e) {
						// no year
					}
				break;
			case 201:
				if (dl >= 4)
					cover = be32(rec0, d);
				break;
			case 503:
				updatedTitle = decode(rec0, d, dl).trim();
				break;
			case 524:
				lang = decode(rec0, d, dl).trim();
				break;
			}
			p += len;
		}
		// Type 503 is applied after the loop, so it wins whatever its order among the records.
		if (updatedTitle != null && updatedTitle.length() > 0)
			title = updatedTitle;
	}

	private static final int[] LCID = {
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
		0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x18, 0x19, 0x1A, 0x1B, 0x1D, 0x1F, 0x22, 0x23,
		0x25, 0x26, 0x27, 0x2A};
	private static final String[] LCID_NAME = {
		"ar", "bg", "ca", "zh", "cs", "da", "de", "el", "en", "es", "fi", "fr", "he", "hu", "is",
		"it", "ja", "ko", "nl", "no", "pl", "pt", "ro", "ru", "hr", "sk", "sv", "tr", "uk", "be",
		"et", "lv", "lt", "vi"};

	/** The language of a MOBI locale (a Windows LCID: language in the low 10 bits). */
	private static String getLocaleName(int locale) {
		// The low 10 bits pick the language: 0x0409 gives 0x09, found at index 8 of LCID, so "en".
		int l = locale & 0x3FF;
		for (int i = 0; i < LCID.length; i++)
			if (LCID[i] == l)
				return LCID_NAME[i];
		return null;
	}

	// indexes ---------------------------------------------------------------------------------

	private static final class IndexEntry {
		/**
		 * Each tag is an int array with the tag number at 0 and its values after it.
		 */
		String id;
		final ArrayList<int[]> tags = new ArrayList<>();

		int[] get(int tag) {
			for (int[] t : tags)
				if (t[0] == tag)
					return t;
			return null;
		}
	}

	/** Reads a forward variable width value at p[0]; p[0] moves past it. */
	private static int getVarWidth(byte[] b, int[] p) {
		// Big-endian 7 bits per byte, the last byte having the high bit set: 0x01 0x85 gives (1 <<
		// 7) | 5 = 133.
		int v = 0;
		while (p[0] < b.length) {
			int c = b[p[0]++] & 0xff;
			v = (v << 7) | (c & 0x7F);
			if ((c & 0x80) != 0)
				break;
		}
		return v;
	}

	/** The entries of the INDX index whose header is record n; cncx gets its CNCX records. */
	private ArrayList<IndexEntry> readIndex(int n, ArrayList<byte[]> cncx) {
		ArrayList<IndexEntry> res = new ArrayList<>();
		if (n <= 0 || n >= recCount)
			return res;
		byte[] h = getRecord(n);
		if (be32(h, 0) != 0x494E4458) // INDX
			return res;
		// The INDX header has its length at 4, the entry record count at 24 and the CNCX count at
		// 52; TAGX follows with its length at 4, control byte count at 8, then 4-byte entries of
		// tag, values per entry, mask and end flag.
		int hl = be32(h, 4);
		int count = be32(h, 24);
		int cncxCount = be32(h, 52);
		if (be32(h, hl) != 0x54414758) // TAGX
			return res;
		int tagxLen = be32(h, hl + 4);
		int ctrlCount = be32(h, hl + 8);
		ArrayList<int[]> tagx = new ArrayList<>();
		for (int p = hl + 12; p + 4 <= hl + tagxLen && p + 4 <= h.length; p += 4)
			tagx.add(new int[] {h[p] & 0xff, h[p + 1] & 0xff, h[p + 2] & 0xff, h[p + 3] & 0xff});

		for (int r = 1; r <= count && n + r < recCount; r++) {
			byte[] d = getRecord(n + r);
			if (be32(d, 0) != 0x494E4458)
				continue;
			// Each entry record has its IDXT offset at 20 and entry count at 24; IDXT lists 16-bit
			// entry starts after its 4-byte tag, and the last entry ends at IDXT.
			int idxt = be32(d, 20);
			int entries = be32(d, 24);
			for (int e = 0; e < entries; e++) {
				int start = be16(d, idxt + 4 + e * 2);
				int end = (e + 1 < entries) ? be16(d, idxt + 4 + (e + 1) * 2) : idxt;
				if (start <= 0 || start >= d.length)
					continue;
				res.add(readEntry(d, start, Math.min(end, d.length), tagx, ctrlCount));
			}
		}
		if (cncx != null)
			for (int c = 0; c < cncxCount; c++)
				cncx.add(getRecord(n + count + 1 + c));
		return res;
	}

	private IndexEntry readEntry(byte[] d, int start, int end, ArrayList<int[]> tagx, int ctrlCount) {
		IndexEntry ie = new IndexEntry();
		// An entry is a length-prefixed id, then ctrlCount control bytes, then the tag values.
		int idLen = d[start] & 0xff;
		ie.id = new String(d, start + 1, Math.min(idLen, d.length - start - 1), Charset.forName("ISO-8859-1"));
		int ctrl = start + 1 + idLen;
		int[] p = {ctrl + ctrlCount};

		ArrayList<int[]> plan = new ArrayList<>(); // tag, count, bytes, per entry
		int ci = 0;
		for (int[] t : tagx) {
			// A TAGX end flag moves to the next control byte.
			if (t[3] == 1) {
				ci++;
				continue;
			}
			int mask = t[2];
			int value = (ctrl + ci < d.length) ? (d[ctrl + ci] & mask) : 0;
			if (value == 0)
				continue;
			// A multi-bit mask fully set means a byte count follows; it is read now, so all byte
			// counts precede the values. Otherwise the masked bits give a count: mask 0x0C with
			// control 0x08 shifts to 2, so 2 times t[1] values.
			if (value == mask) {
				if (Integer.bitCount(mask) > 1)
					plan.add(new int[] {t[0], -1, getVarWidth(d, p), t[1]});
				else
					plan.add(new int[] {t[0], 1, 0, t[1]});
			} else {
				while ((mask & 1) == 0) {
					mask >>= 1;
					value >>= 1;
				}
				plan.add(new int[] {t[0], value, 0, t[1]});
			}
		}
		for (int[] pl : plan) {
			ArrayList<Integer> vals = new ArrayList<>();
			if (pl[1] >= 0) {
				for (int k = 0; k < pl[1] * pl[3] && p[0] < end; k++)
					vals.add(getVarWidth(d, p));
			} else {
				int stop = p[0] + pl[2];
				while (p[0] < stop && p[0] < end)
					vals.add(getVarWidth(d, p));
			}
			int[] t = new int[vals.size() + 1];
			t[0] = pl[0];
			for (int k = 0; k < vals.size(); k++)
				t[k + 1] = vals.get(k);
			ie.tags.add(t);
		}
		return ie;
	}

	private String cncxString(ArrayList<byte[]> cncx, int off) {
		// The high 16 bits pick the CNCX record and the low 16 the offset of a variable-width
		// length followed by the string bytes.
		int r = off >>> 16;
		if (r >= cncx.size())
			return null;
		byte[] b = cncx.get(r);
		int[] p = {off & 0xFFFF};
		if (p[0] >= b.length)
			return null;
		int len = getVarWidth(b, p);
		return decode(b, p[0], Math.max(0, Math.min(len, b.length - p[0])));
	}

	private void readNCX(int n) {
		ArrayList<byte[]> cncx = new ArrayList<>();
		ArrayList<IndexEntry> ncx = readIndex(n, cncx);
		for (IndexEntry ie : ncx) {
			MOBITOC t = new MOBITOC();
			// Tag 1 gives a position, tag 6 a fid and offset that override it, tag 3 the CNCX
			// label, tag 4 the level.
			int[] v = ie.get(1);
			if (v != null && v.length > 1)
				t.pos = v[1];
			v = ie.get(6);
			if (v != null && v.length > 2) {
				t.fid = v[1];
				t.off = v[2];
				t.pos = -1;
			}
			v = ie.get(3);
			if (v != null && v.length > 1)
				t.label = cncxString(cncx, v[1]);
			v = ie.get(4);
			if (v != null && v.length > 1)
				t.level = v[1];
			if (t.label == null)
				t.label = "";
			if (toc == null)
				toc = new ArrayList<>();
			toc.add(t);
		}
	}

	/** Puts each skeleton's fragments back in place; the text is cut at textEnd. */
	private void readKF8(int skelIdx, int fragIdx, int textEnd) {
		// Skeletons give tag 1 for their fragment count and tag 6 for raw position and length;
		// fragments are used in index order across all skeletons, their raw bytes following the
		// skeleton's.
		ArrayList<IndexEntry> skel = readIndex(skelIdx, null);
		ArrayList<IndexEntry> frag = readIndex(fragIdx, null);
		if (skel.isEmpty())
			return;

		fragInsert = new int[frag.size()];
		for (int i = 0; i < frag.size(); i++) {
			try {
				fragInsert[i] = Integer.parseInt(frag.get(i).id.trim());
			} catch (NumberFormatException e) {
				fragInsert[i] = -1;
			}
		}

		ArrayList<int[]> segs = new ArrayList<>(); // served start, raw start, length
		int fi = 0;
		int done = 0;
		for (IndexEntry s : skel) {
			int[] fc = s.get(1);
			int[] geo = s.get(6);
			if (geo == null || geo.length < 3)
				continue;
			int skelPos = geo[1];
			int skelLen = geo[2];
			// Raw text outside any skeleton is served at the same position.
			if (skelPos > done)
				segs.add(new int[] {done, done, skelPos - done});

			// segments of this file, positions from the skeleton start
			ArrayList<int[]> file = new ArrayList<>();
			file.add(new int[] {0, skelPos, skelLen});
			int base = skelPos + skelLen;
			int cnt = (fc != null && fc.length > 1) ? fc[1] : 0;
			for (int k = 0; k < cnt && fi < frag.size(); k++, fi++) {
				int[] fg = frag.get(fi).get(6);
				int len = (fg != null && fg.length > 2) ? fg[2] : 0;
				int at = Math.max(0, fragInsert[fi] - skelPos);
				// A skeleton at 0 of 100 bytes with a 50-byte fragment inserted at 40 becomes
				// segments 0 from raw 0 for 40, 40 from raw 100 for 50, and 90 from raw 40 for 60.
				insertSegment(file, at, base, len);
				base += len;
			}
			for (int[] f : file)
				segs.add(new int[] {skelPos + f[0], f[1], f[2]});
			// A skeleton with its fragments spans as many served bytes as raw ones, so served and
			// raw positions meet again here.
			done = base;
		}
		if (done < size)
			segs.add(new int[] {done, done, size - done});

		int n = 0;
		segPos = new int[segs.size()];
		segRaw = new int[segs.size()];
		segLen = new int[segs.size()];
		for (int[] s : segs) {
			// Segments at or after textEnd are dropped and the one crossing it is cut.
			if (s[0] >= textEnd || s[2] <= 0)
				continue;
			segPos[n] = s[0];
			segRaw[n] = s[1];
			segLen[n] = Math.min(s[2], textEnd - s[0]);
			n++;
		}
		segPos = java.util.Arrays.copyOf(segPos, n);
		segRaw = java.util.Arrays.copyOf(segRaw, n);
		segLen = java.util.Arrays.copyOf(segLen, n);
		size = textEnd;
	}

	/** Inserts raw bytes raw..raw+len at position at of a file made of segments. */
	private static void insertSegment(ArrayList<int[]> file, int at, int raw, int len) {
		if (len <= 0)
			return;
		int i = 0;
		for (; i < file.size(); i++) {
			int[] f = file.get(i);
			if (at < f[0] + f[2])
				break;
		}
		// A segment spanning at is split so the new bytes go between its halves.
		if (i < file.size() && at > file.get(i)[0]) {
			int[] f = file.get(i);
			int cut = at - f[0];
			file.add(i + 1, new int[] {at, f[1] + cut, f[2] - cut});
			f[2] = cut;
			i++;
		}
		int pos = (i < file.size()) ? file.get(i)[0] : (file.isEmpty() ? 0 : file.get(file.size() - 1)[0] + file.get(file.size() - 1)[2]);
		for (int k = i; k < file.size(); k++)
			file.get(k)[0] += len;
		file.add(i, new int[] {pos, raw, len});
	}

	// callers ---------------------------------------------------------------------------------

	public int getCodePage() {
		return codePage;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<String> getAuthors() {
		return authors;
	}

	/** The genre mask of the book's subjects. */
	public int getGanre() {
		// ORs the genre masks of all subjects.
		int res = 0;
		if (genres != null)
			for (String g : genres)
				res |= AlGenre.getSympleGanre(g);
		return res;
	}

	public ArrayList<String> getGanres() {
		return genres;
	}

	public String getLang() {
		return lang;
	}

	public int getYear() {
		return year;
	}

	public String getDescription() {
		return description;
	}

	/** The image number of the cover, -1 when there is none. */
	public int getCover() {
		return cover;
	}

	public ArrayList<MOBITOC> getTOC() {
		return toc;
	}

	/** The text position of a KF8 pos:fid link, -1 when the fragment is unknown. */
	public int getFIDPosition(int fid, int off) {
		// The fragment's insert position plus the offset: fragInsert 2000 and off 12 give 2012.
		if (fragInsert == null || fid < 0 || fid >= fragInsert.length || fragInsert[fid] < 0)
			return -1;
		return fragInsert[fid] + off;
	}

	@Override
	public boolean getExternalImage(AlImage image) {
		int num;
		try {
			num = Integer.parseInt(image.name.trim());
		} catch (Exception e) {
			return false;
		}
		// The image name is a number counted from firstImage; positionS gets the record index and
		// positionE its length.
		int rec = firstImage + num;
		if (firstImage <= 0 || num < 0 || rec >= recCount || recLen[rec] == 0)
			return false;
		image.iType = 767;
		image.positionS = rec;
		image.positionE = recLen[rec];
		return true;
	}

	@Override
	public boolean fillExtermalFile(int fileNum, byte[] buffer) {
		// Copies record fileNum, up to the buffer length, from parent; record 0 is refused.
		if (fileNum <= 0 || fileNum >= recCount)
			return false;
		parent.getByteBuffer(recStart[fileNum], buffer, Math.min(buffer.length, recLen[fileNum]));
		return true;
	}

	@Override
	public String externalFileExists(String name) {
		return null;
	}
}
