package com.obrovex.formats;

import com.obrovex.enjine.FZip;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;

/**
 * Code page conversions. Code pages are the Windows numbers of AlSymbols.changeCP; the
 * decoding itself is done by java.nio.charset.
 */
public class AlCodeConvert {

	/**
	 * Tables are built once per code page and kept for the life of the process; each map is
	 * guarded by its own lock.
	 */
	private static final HashMap<Integer, char[]> cpTables = new HashMap<>();
	private static final HashMap<Integer, char[]> dbTables = new HashMap<>();

	/** The charset for a code page, or null when there is none. */
	public static Charset getCharset(int cp) {
		String[] names;
		switch (cp) {
			case 65001: names = new String[] {"UTF-8"}; break;
			case 1200: names = new String[] {"UTF-16LE"}; break;
			case 1201: names = new String[] {"UTF-16BE"}; break;
			case 866: names = new String[] {"IBM866", "cp866"}; break;
			case 20866: names = new String[] {"KOI8-R"}; break;
			case 21866: names = new String[] {"KOI8-U"}; break;
			case 437: case 850: case 855: case 860: case 861: case 863: case 865:
				names = new String[] {"IBM" + cp, "cp" + cp}; break;
			case 874: names = new String[] {"x-IBM874", "windows-874", "TIS-620"}; break;
			case 1250: case 1251: case 1252: case 1253: case 1254: case 1255: case 1256: case 1257: case 1258:
				names = new String[] {"windows-" + cp}; break;
			case 932: names = new String[] {"windows-31j", "Shift_JIS"}; break;
			case 936: names = new String[] {"GBK", "GB2312"}; break;
			case 949: names = new String[] {"x-windows-949", "EUC-KR"}; break;
			case 950: names = new String[] {"x-windows-950", "Big5"}; break;
			case 10000: names = new String[] {"x-MacRoman", "macintosh"}; break;
			case 10007: names = new String[] {"x-MacCyrillic"}; break;
			case 10017: names = new String[] {"x-MacUkraine", "x-MacCyrillic"}; break;
			case 10079: names = new String[] {"x-MacIceland"}; break;
			case 20127: names = new String[] {"US-ASCII"}; break;
			case 28591: names = new String[] {"ISO-8859-1"}; break;
			case 28592: names = new String[] {"ISO-8859-2"}; break;
			case 28595: names = new String[] {"ISO-8859-5"}; break;
			case 28605: names = new String[] {"ISO-8859-15"}; break;
			default: return null;
		}
		// Names are tried in order, and the first one the runtime supports wins.
		for (String n : names) {
			try {
				if (Charset.isSupported(n))
					return Charset.forName(n);
			} catch (Exception e) {
				// an illegal or unknown name: try the next one
			}
		}
		return null;
	}

	/**
	 * The chars of bytes 0x80..0xFF in a one-byte code page. A code page without such a table
	 * (UTF, CJK or unknown) gives bytes as Latin-1.
	 */
	public static char[] getCP(int cp) {
		synchronized (cpTables) {
			char[] res = cpTables.get(cp);
			if (res != null)
				return res;

			res = new char[128];
			for (int i = 0; i < 128; i++)
				res[i] = (char) (i + 128);

			// In multi-byte pages a lone high byte is not one char, so these keep the Latin-1
			// table.
			Charset cs = (cp == 65001 || cp == 1200 || cp == 1201 || cp == 932 || cp == 936 || cp == 949 || cp == 950) ? null : getCharset(cp);
			if (cs != null) {
				byte[] b = new byte[128];
				for (int i = 0; i < 128; i++)
					b[i] = (byte) (i + 128);
				String s = new String(b, cs);
				// A decode that does not give exactly one char per byte keeps the Latin-1 table.
				// Unmappable bytes become U+FFFD.
				if (s.length() == 128)
					s.getChars(0, 128, res, 0);
			}

			// The cached array is shared by every caller and must not be changed.
			cpTables.put(cp, res);
			return res;
		}
	}

	/** The char of a lead and trail byte in a double-byte code page, 0 when it has none. */
	private static char getDBChar(int cp, char c1, char c2) {
		// For example, lead 0x81 and trail 0x40 give index 0x8140.
		final int idx = ((c1 & 0xff) << 8) | (c2 & 0xff);
		char[] t;
		synchronized (dbTables) {
			t = dbTables.get(cp);
			if (t == null) {
				// 65536 chars per code page, allocated on first use.
				t = new char[65536];
				java.util.Arrays.fill(t, '\uffff');
				dbTables.put(cp, t);
			}
			if (t[idx] != '\uffff')
				return t[idx];

			char res = 0;
			Charset cs = getCharset(cp);
			if (cs != null) {
				CharsetDecoder dec = cs.newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT);
				CharBuffer out = CharBuffer.allocate(4);
				// endOfInput is true, so a lead byte that needs more than one trail byte is
				// reported as an error.
				CoderResult r = dec.decode(ByteBuffer.wrap(new byte[] {(byte) c1, (byte) c2}), out, true);
				if (!r.isError()) {
					dec.flush(out);
					out.flip();
					// Two one-byte chars, such as two ASCII bytes, give 0.
					if (out.remaining() == 1)
						res = out.get();
				}
			}
			t[idx] = res;
			return res;
		}
	}

	public static char get932Char(char c1, char c2) {
		return getDBChar(932, c1, c2);
	}

	public static char get936Char(char c1, char c2) {
		return getDBChar(936, c1, c2);
	}

	public static char get949Char(char c1, char c2) {
		return getDBChar(949, c1, c2);
	}

	public static char get950Char(char c1, char c2) {
		return getDBChar(950, c1, c2);
	}

	/**
	 * Writes the first len chars of src as UTF-8 into dst and returns the byte count; a null
	 * dst only counts. A surrogate pair takes 4 bytes, a lone surrogate 3.
	 */
	public static int wide2utf8(char[] src, int len, byte[] dst) {
		// A non-null dst must have room for the count char2utf8_test returns.
		int j = 0;
		for (int i = 0; i < len; i++) {
			int c = src[i];
			// A high surrogate at the last position, or one not followed by a low surrogate, is
			// written alone in 3 bytes.
			if (Character.isHighSurrogate(src[i]) && i + 1 < len && Character.isLowSurrogate(src[i + 1])) {
				// For example, U+1F600 becomes F0 9F 98 80. ++i consumes the low surrogate.
				c = Character.toCodePoint(src[i], src[++i]);
				if (dst != null) {
					dst[j] = (byte) (0xF0 | (c >> 18));
					dst[j + 1] = (byte) (0x80 | ((c >> 12) & 0x3F));
					dst[j + 2] = (byte) (0x80 | ((c >> 6) & 0x3F));
					dst[j + 3] = (byte) (0x80 | (c & 0x3F));
				}
				j += 4;
			} else if (c < 0x80) {
				if (dst != null)
					dst[j] = (byte) c;
				j++;
			} else if (c < 0x800) {
				if (dst != null) {
					dst[j] = (byte) (0xC0 | (c >> 6));
					dst[j + 1] = (byte) (0x80 | (c & 0x3F));
				}
				j += 2;
			} else {
				if (dst != null) {
					dst[j] = (byte) (0xE0 | (c >> 12));
					dst[j + 1] = (byte) (0x80 | ((c >> 6) & 0x3F));
					dst[j + 2] = (byte) (0x80 | (c & 0x3F));
				}
				j += 3;
			}
		}
		return j;
	}

	public static int char2utf8(char[] src, int len, byte[] dst) {
		return wide2utf8(src, len, dst);
	}

	/** The number of bytes char2utf8 writes for the first len chars of src. */
	public static int char2utf8_test(char[] src, int len) {
		return wide2utf8(src, len, null);
	}

	/** Encodes s in code page cp; chars the code page lacks become '?'. */
	public static byte[] wide2CP(String s, int cp) {
		Charset cs = getCharset(cp);
		// An unknown code page encodes as UTF-8.
		if (cs == null)
			cs = Charset.forName("UTF-8");
		return s.getBytes(cs);
	}

	/**
	 * Decodes src, one byte per char (as zip names are kept), in code page cp and appends the
	 * text to dst. An unknown code page keeps the bytes as Latin-1.
	 */
	public static void string2Wide(String src, StringBuilder dst, int cp) {
		byte[] b = new byte[src.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) src.charAt(i);

		Charset cs = getCharset(cp);
		dst.append(new String(b, cs != null ? cs : Charset.forName("ISO-8859-1")));
	}

	/** A zip member name in the code page set for zip names. */
	public static String getZIPFileNameCP(String name) {
		return getZIPFileNameCP(name, false);
	}

	/** A zip member name in UTF-8 when utf8 is set (flag bit 11), else in the zip code page. */
	public static String getZIPFileNameCP(String name, boolean utf8) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		string2Wide(name, sb, utf8 ? 65001 : FZip.autoDetectCP());
		return sb.toString();
	}
}
