package com.obrovex.alr;

import com.obrovex.formats.AlSymbols;

/**
 * Puts a laid-out line that holds right-to-left (Arabic or Hebrew) text into visual order. The
 * line is cut into words and single spaces; each word keeps its own characters, since a word is
 * drawn as one run and the text engine orders the letters inside it. Only the order of the words
 * changes.
 */
public class ArabicReverse {

	private static final int KIND_NEUTRAL = 0;
	private static final int KIND_LTR = 1;
	private static final int KIND_RTL = 2;

	/**
	 * These arrays are shared by every call and grown on demand, so two lines must not be scanned
	 * at once.
	 */
	private static int[] segStart = new int[64];
	private static int[] segEnd = new int[64];
	private static int[] segKind = new int[64];
	private static int[] order = new int[64];

	/**
	 * The first letter of the line decides its direction. A right-to-left line is reversed word by
	 * word, and groups of left-to-right words in it (with the spaces between them) keep their
	 * order; in a left-to-right line only groups of right-to-left words are reversed. tmp is work
	 * space of the same shape. Returns true for a right-to-left line.
	 */
	public static boolean scanArabic(calcVisual.OneItem item, calcVisual.OneItem tmp) {
		final int count = item.count;
		if (count <= 0)
			return false;

		boolean rtl = false;
		// Scanning stops at the first letter. Digits and punctuation before it are skipped, and
		// Arabic is tested first because Arabic letters are letters too. A line with an Arabic
		// word after a Latin one is left-to-right.
		for (int i = 0; i < count; i++) {
			char c = item.text[i];
			if (AlSymbols.isArabic(c)) {
				rtl = true;
				break;
			}
			if (Character.isLetter(c))
				break;
		}

		// This needs realLength >= count. There are never more segments than characters.
		if (segStart.length < count) {
			segStart = new int[item.realLength];
			segEnd = new int[item.realLength];
			segKind = new int[item.realLength];
			order = new int[item.realLength];
		}

		// cut into words and single spaces
		int segCount = 0;
		for (int i = 0; i < count; ) {
			int j = i;
			// A run of non-spaces is one segment and each space is its own segment, so "ab  cd"
			// gives "ab", " ", " ", "cd".
			if (item.text[i] != ' ')
				while (j + 1 < count && item.text[j + 1] != ' ')
					j++;

			int kind = KIND_NEUTRAL;
			for (int k = i; k <= j; k++) {
				char c = item.text[k];
				if (AlSymbols.isArabic(c)) {
					kind = KIND_RTL;
					break;
				}
				// A single Arabic character makes the whole word right-to-left. Digits alone make
				// it left-to-right.
				if (Character.isLetterOrDigit(c))
					kind = KIND_LTR;
			}

			segStart[segCount] = i;
			segEnd[segCount] = j;
			segKind[segCount] = kind;
			segCount++;
			i = j + 1;
		}

		// A word runs against the line when its direction is the other one; neutral segments
		// between two such words go with them.
		final int against = rtl ? KIND_LTR : KIND_RTL;
		for (int s = 0; s < segCount; s++) {
			if (segKind[s] != KIND_NEUTRAL)
				continue;
			int prev = s - 1;
			while (prev >= 0 && segKind[prev] == KIND_NEUTRAL)
				prev--;
			int next = s + 1;
			while (next < segCount && segKind[next] == KIND_NEUTRAL)
				next++;
			// Only neutrals with such a word on both sides are taken, so leading and trailing
			// spaces stay with the line. Math.abs lets a neutral marked here serve as prev for the
			// next one.
			if (prev >= 0 && next < segCount && Math.abs(segKind[prev]) == against && segKind[next] == against)
				segKind[s] = -against;
		}

		// Example of a right-to-left line A _ B _ C, where B and C are left-to-right. The order
		// becomes C _ B _ A here, and then B _ C _ A after the group is reversed below.
		for (int s = 0; s < segCount; s++)
			order[s] = rtl ? segCount - 1 - s : s;

		// reverse each group of segments that runs against the line
		for (int s = 0; s < segCount; ) {
			int e = s;
			if (Math.abs(segKind[order[s]]) == against)
				while (e + 1 < segCount && Math.abs(segKind[order[e + 1]]) == against)
					e++;
			for (int a = s, b = e; a < b; a++, b--) {
				int t = order[a];
				order[a] = order[b];
				order[b] = t;
			}
			s = e + 1;
		}

		if (tmp.text.length < count) {
			tmp.realLength = item.realLength;
			tmp.text = new char[tmp.realLength];
			tmp.style = new long[tmp.realLength];
			tmp.pos = new int[tmp.realLength];
			tmp.width = new float[tmp.realLength];
		}

		int d = 0;
		for (int s = 0; s < segCount; s++) {
			int st = segStart[order[s]];
			int len = segEnd[order[s]] - st + 1;
			System.arraycopy(item.text, st, tmp.text, d, len);
			System.arraycopy(item.style, st, tmp.style, d, len);
			System.arraycopy(item.pos, st, tmp.pos, d, len);
			System.arraycopy(item.width, st, tmp.width, d, len);
			d += len;
		}

		// Only the first count entries change. pos travels with each character, so it still gives
		// its place in the source line.
		System.arraycopy(tmp.text, 0, item.text, 0, count);
		System.arraycopy(tmp.style, 0, item.style, 0, count);
		System.arraycopy(tmp.pos, 0, item.pos, 0, count);
		System.arraycopy(tmp.width, 0, item.width, 0, count);

		return rtl;
	}
}
