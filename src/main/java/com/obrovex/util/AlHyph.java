/*
 * Pattern-based hyphenation: reinit_hyph loads one language's pattern file into static tables, and
 * getHyph marks where each word may break. The file, read through AlApp.ourInstance, holds a
 * little-endian header (signature, pattern length, letter count), a letter-to-offset table, the
 * pattern characters and one mask byte per pattern character. getHyph sets marks from character
 * classes, blocks breaks near word edges, raises marks from every matching pattern, then turns odd
 * digits into hyphens. All state is static and shared, and getHyph reads the loaded tables and the
 * WordIn/WordAdr scratch buffers, so it is synchronized.
 */
package com.obrovex.util;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.calcVisual;
import com.obrovex.formats.AlSymbols;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class AlHyph {
	private final static int	HYPH_NONE = 0,
			HYPH_RUENG = 1,
			HYPH_BULGARIAN = 2,
			HYPH_CZECH = 3,
			HYPH_DANISH = 4,
			HYPH_ENGLISH = 5,
			HYPH_FINNISH = 6,
			HYPH_FRENCH = 7,
			HYPH_GERMAN = 8,
			HYPH_HUNGARIAN = 9,
			HYPH_ICELANDIC = 10,
			HYPH_IRISH = 11,
			HYPH_ITALIAN = 12,
			HYPH_POLISH = 13,
			HYPH_PORTUGUESE = 14,
			HYPH_ROMAN = 15,
			HYPH_RUSSIAN = 16,
			HYPH_SLOVAK = 17,
			HYPH_SLOVENIAN = 18,
			HYPH_SPANISH = 19,
			HYPH_SWEDISH = 20,
			HYPH_UKRAINIAN = 21,
			HYPH_ANCIENT_GREEK = 22,
			HYPH_DUTCH = 23,
			HYPH_RUGERMAN = 24,
			HYPH_MODERN_GREEK = 25,
			HYPH_NUMBER = 25;


	private static int PatternLen;
	private static byte []Mask;
	private static char []Pattern;
	
	private static int UseLang;
	private static int LetterCount;
	private static HashMap <Character, Integer> allLetter;
	
	private static int space_adr = -1;

	/**
	 * Maps each language code to the name that also forms its pattern file name, e.g. 5 gives
	 * "English.pattern".
	 */
	private final static HashMap <Integer, String> allHyphStr = new HashMap <Integer, String>(24);
	
	public static final int getCountLangHyph() {
		return HYPH_NUMBER;
	}

	/**
	 * Codes outside 0..HYPH_NUMBER fall back to the Russian-English name.
	 */
	private final static String getStr(int val) {
		if (val < 0 || val > HYPH_NUMBER)
			return allHyphStr.get(HYPH_RUENG);
		return allHyphStr.get(val);
	}
	
	static {
		allHyphStr.put(HYPH_NONE, "None");
		allHyphStr.put(HYPH_RUENG, "Russian-English");
		allHyphStr.put(HYPH_BULGARIAN, "Bulgarian");
		allHyphStr.put(HYPH_CZECH, "Czech");
		allHyphStr.put(HYPH_DANISH, "Danish");
		allHyphStr.put(HYPH_ENGLISH, "English");
		allHyphStr.put(HYPH_FINNISH, "Finnish");
		allHyphStr.put(HYPH_FRENCH, "French");
		allHyphStr.put(HYPH_GERMAN, "German");
		allHyphStr.put(HYPH_HUNGARIAN, "Hungarian");
		allHyphStr.put(HYPH_ICELANDIC, "Icelandic");
		allHyphStr.put(HYPH_IRISH, "Irish");
		allHyphStr.put(HYPH_ITALIAN, "Italian");
		allHyphStr.put(HYPH_POLISH, "Polish");
		allHyphStr.put(HYPH_PORTUGUESE, "Portuguese");
		allHyphStr.put(HYPH_ROMAN, "Roman");
		allHyphStr.put(HYPH_RUSSIAN, "Russian");
		allHyphStr.put(HYPH_SLOVAK, "Slovak");
		allHyphStr.put(HYPH_SLOVENIAN, "Slovenian");
		allHyphStr.put(HYPH_SPANISH, "Spanish");
		allHyphStr.put(HYPH_SWEDISH, "Swedish");
		allHyphStr.put(HYPH_UKRAINIAN, "Ukrainian");
		allHyphStr.put(HYPH_ANCIENT_GREEK, "Ancient_Greek");
		allHyphStr.put(HYPH_DUTCH, "Dutch");
		allHyphStr.put(HYPH_RUGERMAN, "Russian-German");
		allHyphStr.put(HYPH_MODERN_GREEK, "ModernGreek");
	}
	
	public static int GetLang() {
		return UseLang;
	}

	private AlHyph(int lang) {}
	
	public static void reinit_hyph(int lang) {
		// UseLang starts at 0, so a first call with HYPH_NONE returns here and space_adr stays -1.
		if (lang == UseLang) return;
		
		UseLang = lang;
		
		if (UseLang < 0 || UseLang > HYPH_NUMBER)
			UseLang = HYPH_NONE;


		if (UseLang != HYPH_NONE) {
			String filename = getStr(UseLang) + ".pattern";

			int				p = 0;

			try {
				InputStream	is = AlApp.ourInstance.GetInputStream(filename);

				// Each integer is four bytes, least significant first.
				p = (int) is.read();
				p += ((int) is.read() << 8);
				p += ((int) is.read() << 16);
				p += ((int) is.read() << 24);

				// file signature
				if (p == 0x30686C61) {
					PatternLen = is.read();
					PatternLen += ((int) is.read() << 8);
					PatternLen += ((int) is.read() << 16);
					PatternLen += ((int) is.read() << 24);

					LetterCount = is.read();
					LetterCount += ((int) is.read() << 8);
					LetterCount += ((int) is.read() << 16);
					LetterCount += ((int) is.read() << 24);

					// Tables are built only for 1..1048575 pattern chars and 1..255 letters;
					// otherwise the arrays are not replaced.
					if (PatternLen > 0 && PatternLen <= 1048575 &&
							LetterCount > 0 && LetterCount <= 255) {
						allLetter = new HashMap<Character, Integer>(LetterCount);

						for (int i = 0; i < LetterCount; i++) {
							int p1;
							char ch;
							ch = (char) is.read();
							ch += (char) ((char) is.read() << 8);

							p1 = is.read();
							p1 += ((int) is.read() << 8);
							p1 += ((int) is.read() << 16);
							p1 += ((int) is.read() << 24);

							// Each table entry is a two-byte char and the four-byte offset in
							// Pattern where that letter's patterns begin.
							allLetter.put(ch, Integer.valueOf(p1));
						}

						// One extra zeroed slot keeps the lookahead at k + 1 inside the arrays at
						// the last entry.
						Pattern = new char[PatternLen + 1];
						Mask = new byte[PatternLen + 1];

						for (int i = 0; i < PatternLen; i++) {
							char ch;
							ch = (char) is.read();
							ch += (char) ((char) is.read() << 8);
							Pattern[i] = ch;
						}
						Pattern[PatternLen] = 0;
						int off = 0;
						// read may return fewer bytes than asked, so this loops until the mask is
						// full or the stream ends.
						while (off < PatternLen) {
							int n = is.read(Mask, off, PatternLen - off);
							if (n < 0)
								break;
							off += n;
						}
						Mask[PatternLen] = 0;
					}
				}

				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Pattern = null;
			Mask = null;
			if (allLetter != null)
				allLetter.clear();
			allLetter = null;
		}
		// Recomputed after every change; -1 when no table is loaded or the space has no patterns.
		space_adr =	getAdrHyphPattern((char)32);
	}

	private static final int getAdrHyphPattern(char word) {
		if (allLetter == null)
			return -1;
		Integer val = allLetter.get(word);
		if (val == null)
			return -1;
		return val.intValue();
	}

	/**
	 * Index 0 and count + 1 hold padding spaces, so count can be at most 769.
	 */
	private static char [] WordIn = new char [771];
	private static int [] WordAdr = new int [771];
	
	public static final void getHyph(calcVisual.OneWord word) {
		getHyph(word.text, word.count, word.hyph);
		// Sets the bit with value 1 in need_flags once the marks are filled.
		word.need_flags |= 1;
	}

	/**
	 * Shared by calcVisual and TitleView words. Slot i + 1 of hyph gets the mark after text[i]:
	 * '-' a hyphenation point, 'B' a break without a hyphen, anything else no break.
	 */
	public static final synchronized void getHyph(char[] text, int count, byte[] hyph) {
		int 	i1;
		int k, s, i2, m;
				
		// WordIn holds the word lowercased, with non-letters as spaces or 'A', and WordAdr the
		// pattern offset for each; hyph needs count + 2 slots, since pattern marks reach index
		// count + 1.
		WordIn[0] = (char)32;
		WordAdr[0] = space_adr;
		hyph[0] = 'A';	

		for(i1 = 0; i1 < count; i1++) {
			
			if (AlSymbols.isArabic(text[i1])) {
				hyph[i1 + 1] = '8';
				WordIn[i1 + 1] = 'A';
				WordAdr[i1 + 1] = space_adr;
			} else if (text[i1] >= 0x3000) {
				WordIn[i1 + 1] = 'A';
				WordAdr[i1 + 1] = space_adr;
				// A char from 0x3000 up may break after itself when it ends the text, is followed
				// by a letter, or is followed by a curly quote with at least one char after it.
				if (i1 == count - 1 ||  AlSymbols.isLetter(text[i1 + 1])) {
					hyph[i1 + 1] = 'B';
				} else {
					if (i1 < count-2 && (text[i1 + 1] == 0x201C || text[i1 + 1] == 0x201D)) {
						hyph[i1 + 1] = 'B';
					} else {
						hyph[i1 + 1] = '8';
					}
				}
			} else	if (AlSymbols.isLetter(text[i1])) {
				hyph[i1 + 1] = '0';
				WordIn[i1 + 1] = Character.toLowerCase(text[i1]) ;
				WordAdr[i1 + 1] = getAdrHyphPattern(WordIn[i1 + 1]);
			} else if (text[i1] == 0x3) {
				WordIn[i1 + 1] = (char)32;
				WordAdr[i1 + 1] = space_adr;
				hyph[i1 + 1] = 'B';
			} else if (AlSymbols.isHyphWordChar(text[i1])) {
				WordIn[i1 + 1] = (char)32;
				WordAdr[i1 + 1] = space_adr;
				hyph[i1 + 1] = 'B';
			} else {
				hyph[i1 + 1] = '8';
				WordIn[i1 + 1] = (char)32;
				WordAdr[i1 + 1] = space_adr;
			}
		}
		WordIn[count + 1] = (char)32;
		WordAdr[count + 1] = space_adr;
		// No break after the first character.
		hyph[1] = 'A';	

		// Around each space at index i1, slots i1 + 1, i1 - 1 and i1 - 2 become 'A' unless 'B';
		// e.g. an all-letter word with count 5 has slots 1, 4 and 5 blocked, leaving 2 and 3 open.
		for(i1 = 1; i1 <= count + 1; i1++)
			if (WordIn[i1] == (char)32) {
				if ((i1 + 1) <= count && hyph[i1 + 1] != 'B')
					hyph[i1 + 1] = 'A';
				if ((i1 - 1) > 0 && hyph[i1 - 1] != 'B') 
					hyph[i1 - 1] = 'A';
				if ((i1 - 2) > 0 && hyph[i1 - 2] != 'B') 
					hyph[i1 - 2] = 'A';
		}
		// 'A' and 'B' sort above the digits '0'..'9', so mask bytes in that range, merged by
		// taking the larger value, never clear them.
		if (Pattern != null) {
			for(i1 = count; i1 >= 0; i1--) {
				// Positions run from the end back to the padding space at 0; k is the offset of
				// patterns starting with WordIn[i1], and -1 means none.
				k = WordAdr[i1];
				if (k == -1) continue;  
				// A length-1 pattern is applied here, since the loop below compares no letters for
				// it.
				if (Pattern[k] == 1) {
					if (i1 > 0 && Mask[k] > hyph[i1 - 1])
						hyph[i1 - 1] = Mask[k];
					if (Mask[k + 1] > hyph[i1])
					hyph[i1] = Mask[k + 1];
				}
				patterns:
				for(; k < PatternLen; k += s) {

					// Each entry is a length char s followed by s letters, so the step to the next
					// entry is s + 1.
					s = (int)Pattern[k];

					if ((Pattern[k + 1]) != WordIn[i1])
						break;
					// The pattern is tried only if its s letters fit within the padded word ending
					// at count + 1.
					if (s <= count - i1 + 2) {
						for (i2 = 1; i2 < s; i2++) {
							// patterns are sorted, so a greater letter ends the search
							if (Pattern[k + i2 + 1] > WordIn[i1 + i2])
								break patterns;
							if (Pattern[k + i2 + 1] < WordIn[i1 + i2])
								break;
							if (i2 == s - 1) {
								// On a full match its mask bytes are merged into hyph from slot i1
								// - 1 on, keeping the larger value; slot -1 is skipped when i1 is
								// 0.
								for (m = (i1 == 0 ? 1 : 0); m <= s; m++) {
									if (Mask[k + m] > hyph[i1 + m - 1])
										hyph[i1 + m - 1] = Mask[k + m];
								}
							}
						}
					}
					s++;
				}
			}
		}

		// Odd digits become '-' and even ones '0', e.g. a merged '3' allows a hyphen and a '4'
		// forbids it; 'A' and 'B' are left as they are.
		for(i1 = 1; i1 <= count; i1++) {
			switch(hyph[i1]) {
				case '0':
				case '2':
				case '4':
				case '6':
				case '8':
					hyph[i1] = '0';
					break;
				case '1':
				case '5':
				case '3':
				case '7':
				case '9':
					hyph[i1] = '-';
					break;
				default:
					break;
			}
		}
	}

}
