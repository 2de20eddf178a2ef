package com.obrovex.alr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Reads a font family name and its face from the "name" table of a TrueType or OpenType file (a
 * collection gives its first font). Type is 1 for bold plus 2 for italic; a face other than the
 * four plain ones (Regular or Book, Bold, Italic, Bold Italic) adds 4, making the file a secondary
 * candidate. With useVariant the typographic names (ids 16 and 17) are used where present, and
 * the face's remaining words (for example "Light") become an addon name.
 */
public class TTFScan {
	private static final int NAME_FAMILY = 1;
	private static final int NAME_SUBFAMILY = 2;
	private static final int NAME_TYPO_FAMILY = 16;
	private static final int NAME_TYPO_SUBFAMILY = 17;

	/**
	 * Returns null when the file is not a font or has no family name.
	 */
	public static TTFInfo getTTFInfo(File file, boolean useVariant) {
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(file, "r");

			long base = 0;
			int tag = f.readInt();
			// A collection header holds the tag, a version, a font count and the fonts' offsets.
			// Only the first offset is followed.
			if (tag == 0x74746366) { // "ttcf": first font of a collection
				f.readInt();
				if (f.readInt() < 1)
					return null;
				// Read unsigned so an offset with the top bit set stays positive.
				base = f.readInt() & 0xffffffffL;
				f.seek(base);
				tag = f.readInt();
			}
			// Any other tag is not an sfnt font.
			if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) // 1.0, "OTTO", "true"
				return null;

			int numTables = f.readUnsignedShort();
			// Skips searchRange, entrySelector and rangeShift.
			f.skipBytes(6);

			long nameOffset = -1;
			// Each table record is 16 bytes: tag, checksum, offset and length. Table offsets count
			// from the start of the file, also inside a collection.
			for (int i = 0; i < numTables; i++) {
				int t = f.readInt();
				f.readInt();
				long offset = f.readInt() & 0xffffffffL;
				f.readInt();
				if (t == 0x6E616D65) { // "name"
					nameOffset = offset;
					break;
				}
			}
			if (nameOffset < 0)
				return null;

			String[] names = readNames(f, nameOffset);

			String family = names[NAME_FAMILY];
			String face = names[NAME_SUBFAMILY];
			// The typographic face is only taken together with the typographic family. A font with
			// id 17 but no id 16 keeps ids 1 and 2.
			if (useVariant && names[NAME_TYPO_FAMILY] != null) {
				family = names[NAME_TYPO_FAMILY];
				if (names[NAME_TYPO_SUBFAMILY] != null)
					face = names[NAME_TYPO_SUBFAMILY];
			}
			if (family == null || family.trim().length() == 0)
				return null;

			TTFInfo info = new TTFInfo();
			info.Name = family.trim();
			info.Type = 0;

			if (face != null) {
				StringBuilder rest = new StringBuilder();
				for (String word : face.trim().split("\\s+")) {
					String w = word.toLowerCase();
					if (w.equals("bold")) {
						info.Type |= 1;
					} else if (w.equals("italic") || w.equals("oblique")) {
						info.Type |= 2;
					} else if (w.equals("bolditalic")) {
						info.Type |= 3;
					} else if (!w.equals("regular") && !w.equals("normal") && !w.equals("roman") && !w.equals("book") && w.length() > 0) {
						if (rest.length() > 0)
							rest.append(' ');
						rest.append(word);
					}
				}
				if (rest.length() > 0) {
					// Bit 4 is set even without useVariant; only the addon name depends on it.
					info.Type |= 4;
					if (useVariant) {
						info.AddonName = new ArrayList<String>();
						info.AddonName.add(rest.toString());
					}
				}
			}
			return info;
		} catch (Exception e) {
			return null;
		} finally {
			if (f != null)
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Name ids 0..17, preferring Windows Unicode English records, then any Windows Unicode
	 * record, then Macintosh Roman ones.
	 */
	private static String[] readNames(RandomAccessFile f, long tableOffset) throws IOException {
		String[] result = new String[NAME_TYPO_SUBFAMILY + 1];
		int[] rank = new int[NAME_TYPO_SUBFAMILY + 1];

		f.seek(tableOffset);
		f.readUnsignedShort();
		int count = f.readUnsignedShort();
		long storage = tableOffset + f.readUnsignedShort();

		for (int i = 0; i < count; i++) {
			// The table header is 6 bytes (format, count, storage offset) and each record is 12
			// bytes.
			f.seek(tableOffset + 6 + i * 12L);
			int platform = f.readUnsignedShort();
			int encoding = f.readUnsignedShort();
			int language = f.readUnsignedShort();
			int nameId = f.readUnsignedShort();
			int length = f.readUnsignedShort();
			int offset = f.readUnsignedShort();

			// Ids above 17 and empty strings are skipped.
			if (nameId >= result.length || length == 0)
				continue;

			int r;
			String charset;
			if (platform == 3 && (encoding == 1 || encoding == 0 || encoding == 10)) {
				// Ranks are Windows English (US) 3, other Windows Unicode and the Unicode platform
				// 2, and Macintosh Roman 1.
				r = language == 0x409 ? 3 : 2;
				charset = "UTF-16BE";
			} else if (platform == 0) {
				r = 2;
				charset = "UTF-16BE";
			} else if (platform == 1 && encoding == 0) {
				r = 1;
				charset = "ISO-8859-1";
			} else {
				continue;
			}
			// Only a strictly better rank replaces a name, so among equal ranks the first record
			// wins.
			if (r <= rank[nameId])
				continue;

			byte[] buf = new byte[length];
			f.seek(storage + offset);
			f.readFully(buf);
			result[nameId] = new String(buf, charset);
			rank[nameId] = r;
		}
		return result;
	}
}
