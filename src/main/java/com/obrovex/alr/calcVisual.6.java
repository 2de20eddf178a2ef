package com.obrovex.alr;
import android.graphics.Paint;
import android.util.Log;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

public class calcVisual {

	
	public class OneItem {
		public int start_pos = 0;
		public boolean needHeihtImage0 = true;
		public int cntImage = 0;
		public boolean isEnd = false;
		public boolean isStart = false;
		public float isRed = 0;
		public float isLeft = 0;
		public float isRight = 0;
		public int height = 0;
		public int base_line_up = 0;
		public int base_line_down = 0;
		public long justify = 0;
		public int count = 0;
		public int realLength = 384;
		public float textWidth = 0;
		public float allWidth = 0;
		public char text[] = new char[384];
		public long style[] = new long[384];
		public int pos[] = new int[384];
		public float width[] = new float[384];
		public boolean isNote = false;

		public boolean isPrepare = false;
		
		public float spaceAfterHyph0 = 0;
		public int interline = 0; // for interline
	};

	public class OneWord {
		public int complete;
		public int count;
		public int need_flags = 0;
		public final int pos[] = new int[386];
		public final int base_line_up[] = new int[386];
		public final int base_line_down[] = new int[386];
		public final long style[] = new long[386];
		public final char text[] = new char[386];
		public final byte hyph[] = new byte[388];
		public final float width[] = new float[386];
	};

	
	public class OnePage {
		public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);
		public int start_position0 = -1;
		public int end_position0 = -1;
		public int countItems = 0;
		public int textHeight = 0;
		public int pageHeight = 0;
		public int topMarg = 0;
		public int overhead = 0;
		public int selectStart = -1;
		public int selectEnd = -1;
		public boolean notePresent = false;
		public int notesShift = 0;
		public final OneItem arabicItem = new OneItem();
	}
	
	private static boolean fletter_colored;
	private static long fletter_mask0;
	private static long fletter_mask1;
	private static long style_notes;
	private static long style_titlenotes;
	
	private int notesCounter = 0;

	private AlFormats format;
	private AlFontParameters fontParam = new AlFontParameters();
	private AlImageParameters imageParam = new AlImageParameters();
	private Paint textPaint = new Paint();

	private int[] interFH_0 = new int [8];
	private int[] interFI0 = new int [11];

	private boolean isChinezeLocal = false;

	private int reservHeight0 = 0;

	protected final float tmp_wl[] = new float[386];
	
	protected final char arrCalc[] = new char[386];
	
	/**
	 * Turns the end of item into an ellipsis (U+2026) carrying link position pos. An empty item
	 * first gets a single slot with style 0.
	 */
	protected final void addLinkToEndNotes (OneItem item, int pos) {
		
		int IIndex = item.count - 1;
		
		if (IIndex < 0) {
			item.count = 1;
			item.style[0] = 0;
			IIndex++;
		}
		
		if (IIndex < 1) {
			item.style[IIndex] &= ~0x1f000000000L;
			item.style[IIndex] |= 0x3000000000L | 4L;
			item.pos[IIndex] = pos;
			item.width[IIndex] += item.width[IIndex];
			item.text[IIndex] = (char)0x2026;
		}else {
			// With two or more slots, the last two merge into one ellipsis whose width is their
			// sum, so the line keeps its length and count drops by one.
			IIndex--;
			item.style[IIndex] &= ~0x1f000000018L;
			item.style[IIndex] |= 0x3000000000L | 4L;
			item.pos[IIndex] = pos;
			item.text[IIndex] = (char)0x2026;
			item.width[IIndex] += item.width[IIndex + 1];
			item.count--;
		}
		
	}
	
	/**
	 * items[0..countItems-1] are placed lines and items[countItems] is the line being filled.
	 * Slots are reused and the list grows only when a new index is needed. Returns true only when
	 * type 3 ends the page.
	 */
	protected final boolean addItem2Page0(OneItem item, OnePage pg, int type, int stIndx) {
		boolean result = false;
		
		// An empty item is never placed.
		if (item.count == 0) { Log.d("fount", "0 count"); return false;}
		
		int backupHeight = pg.textHeight;

		if (type != 1) {
			pg.textHeight += item.height + item.base_line_down + item.base_line_up + item.interline;
		} else {
			pg.textHeight += item.height + item.base_line_down + item.base_line_up;
			// For notes, a positive interline is not added. A negative one is added only after the
			// first note, and notesShift is added once, before it.
			if (pg.notePresent && item.interline < 0) pg.textHeight += item.interline;//special way for negative interline
			if (!pg.notePresent) pg.textHeight += pg.notesShift;
			pg.notePresent = true;
		}

		// If the page still fits without it, a negative interline on a line with images moves into
		// base_line_down and no longer reduces the height.
		if (item.cntImage > 0 &&
			item.interline < 0 && 
			pg.textHeight - item.interline < pg.pageHeight) {
			
			item.base_line_down -= item.interline;//special way for negative interline
			pg.textHeight -= item.interline;
			
		}
		
		// Each line adds at least 5 to the height, e.g. a growth of 3 gets 2 added to
		// base_line_down. This is skipped after a classic first-letter line (bit 0x800000000 on
		// its first character).
		if (pg.textHeight - backupHeight < 5 && (!ProfileManager.classicFirstLetter || pg.countItems <= 0 ||
				(pg.items.get(pg.countItems - 1).style[0] & 0x800000000L) == 0)) {
			int addi = 5 - (pg.textHeight - backupHeight);
			item.base_line_down += addi;
			pg.textHeight += addi;
		}
		
		// type 3 closes the page at the start of the current item without counting it.
		if (type == 3 && pg.countItems >= 1) {
			pg.end_position0 = pg.items.get(pg.countItems).start_pos;
			result = true;
		} else {
			pg.countItems++;
			if (pg.countItems >= pg.items.size()) pg.items.add(new OneItem());
			pg.items.get(pg.countItems).count = 0;
		}

		if (type == 0 &&
			AlApp.SCREEN_MODE != 3 &&
			 PrefManager.getScreenFlag(4194304) && 
			 format.haveNotesOnPage()
			) {

			AlLink s1;
			for (int i = 0; i < item.count; i++) {
				if ((item.style[i] & 0x100000000000L) != 0) {
					s1 = null;
					String name = format.getLinkNameByPos(item.pos[i]);
					if (name != null) s1 = format.getLinkByName0(name, true);

					if (s1 != null &&
							s1.iType == 1 &&
							s1.positionE != -1 &&
							s1.counter != notesCounter)
					{

						// The link is stamped with notesCounter only when addNotesToPage0 added
						// items, so it is not added twice in this pass. A false return puts an
						// ellipsis linked to the reference position on the last added item.
						int SIndx = pg.countItems;
						
						boolean fl1linkE = addNotesToPage0(stIndx, pg, s1.positionS, s1.positionE);
					
						if (SIndx < pg.countItems) {
							s1.counter = notesCounter;
						
							if (fl1linkE == false) {
								addLinkToEndNotes(pg.items.get(pg.countItems - 1), item.pos[i]);
							}
							
						}
					}
				}
			}
		}
		
		
		return result;	
	}

	protected final boolean addWord(OneWord word, OnePage pg, int stIndx, int type) {
		// word.complete is the index of the first character not yet placed, and the loop repeats
		// while a remainder is left.
		word.need_flags &= ~1;
		word.complete = 0;
		boolean result = false;

		do {
			if (word.complete == word.count && word.count != 0) {
				word.complete = 0;
				result = addWordToItem0(word, pg, stIndx, type);
				if (result) {
					word.count = 0;
					return result;
				}
			} else if (word.complete != 0) {
				// move the part of the word that did not fit to the beginning
				int dst = 0;
				// hyph moves with the other arrays so hyphenation points stay with their
				// characters.
				for (int src = word.complete; src < word.count; src++, dst++) {
					word.text[dst] = word.text[src];
					word.style[dst] = word.style[src];
					word.pos[dst] = word.pos[src];
					word.width[dst] = word.width[src];
					word.base_line_down[dst] = word.base_line_down[src];
					word.base_line_up[dst] = word.base_line_up[src];
					word.hyph[dst] = word.hyph[src];
				}
				word.count -= word.complete;
				word.complete = 0;

				// Widths are computed again when the new first letter has width 0.
				if (word.width[0] == 0 && AlSymbols.isLetterOrDigit(word.text[0]))
					calculateWordLength(word, pg, stIndx, type);

				// This returns without clearing count, so the leftover Chinese text stays in word.
				if (AlSymbols.isChineze(word.text[0]) && (word.need_flags & 2) != 0)
					return false;

				result = addWordToItem0(word, pg, stIndx, type);
				if (result) {
					word.count = 0;
					return result;
				}
			} else {
				if (type == 1) {
					// notes get their own style
					for (int q = 0; q < word.count; q++) {
						if ((word.style[q] & 0x80L) != 0 ||
								((word.style[q] & 0x200L) != 0 && (word.style[q] & 0x8000000L) != 0)) {
							word.style[q] &= 0x400007000a7fL;
							if (PrefManager.styleSumm) {
								word.style[q] |= style_notes & ~0x7000000L;
							} else {
								// Without styleSumm the note style toggles bits, so a bit already
								// set in the text is cleared.
								word.style[q] ^= style_notes & ~0x7000000L;
							}
						} else {
							word.style[q] &= 0x400000000a7fL;
							if (PrefManager.styleSumm) {
								word.style[q] |= style_notes;
							} else {
								word.style[q] ^= style_notes;
							}
						}

						if ((word.style[q] & 4L) != 0) {
							word.style[q] &= ~0x1f000000000L;
							word.style[q] |= 0x3000000000L;
						} else if ((word.style[q] & 0x400000000000L) != 0) {
							word.style[q] &= ~0x1f000000003L;
							word.style[q] |= style_titlenotes + 1L;
						}

						// Copies bits 24-26 down to bits 16-18, e.g. 0x2000000 adds 0x20000.
						word.style[q] |= (word.style[q] & 0x7000000L) >> 8;
					}
				} else {
					// first letter of a paragraph
					for (int q = 0; q < word.count; q++) {
						if ((word.style[q] & 0x800000000L) != 0) {
							if (fletter_colored && !AlSymbols.isLetterOrDigit(word.text[q]) &&
									Character.getType(word.text[q]) != Character.NON_SPACING_MARK) {
								if (ProfileManager.classicFirstLetter) {
									word.style[q] &= ~0L;
									word.style[q] |= fletter_mask0 & 0xf7000000L;
								}
							} else {
								word.style[q] &= ~0L;
								word.style[q] |= fletter_mask0;
								word.style[q] &= ~3L;
								word.style[q] |= fletter_mask1;
							}
						}
					}
				}

				// An empty word ends the paragraph. The line being filled is closed and either
				// placed, or the page ends before it when it overflows.
				if (word.count == 0) {
					OneItem item = pg.items.get(pg.countItems);
					item.isEnd = true;

					// notesShift counts only before the first note on the page, and reservHeight0
					// is subtracted unless CustomAnimate.needASSlideCalc() holds.
					if (pg.textHeight + item.height + item.base_line_down + item.base_line_up +
							(type == 1 && !pg.notePresent ? pg.notesShift : 0) -
							(CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > pg.pageHeight &&
							pg.countItems != 0) {
						// An overflowing note line is dropped by emptying it. A text line instead
						// sets the page end to its start position.
						if (item.isNote) {
							item.count = 0;
						} else {
							pg.end_position0 = item.start_pos;
						}
						result = true;
					} else if (addItem2Page0(item, pg, type, stIndx)) {
						return true;
					}
				} else {
					calculateWordLength(word, pg, stIndx, type);

					if ((word.style[0] & 0x800000000L) != 0) {
						if (ProfileManager.classicFirstLetter) {
							word.base_line_down[0] = fontParam.def_line_down;
							word.base_line_up[0] = fontParam.height - fontParam.base_line_down;
							word.base_line_down[0] += fontParam.height + interFI0[8] * interFH_0[0] / 20;
						} else if (word.base_line_down[0] > fontParam.def_line_down) {
							word.base_line_down[0] = fontParam.def_line_down;
						}

						// The following first-letter characters copy the first one's baselines, so
						// they sit on the same line.
						for (int q = 1; q < word.count && (word.style[q] & 0x800000000L) != 0; q++) {
							word.base_line_down[q] = word.base_line_down[0];
							word.base_line_up[q] = word.base_line_up[0];
						}
					}

					result = addWordToItem0(word, pg, stIndx, type);
					if (result) {
						word.count = 0;
						return result;
					}
				}
			}
		} while (word.complete != 0);

		word.count = 0;
		return result;
	}

	private long old_style = 0;
	
	private final void getTextWidthsArabic(char[] text_data, int start_pos, int count, float[] ret) {

		int as_pos = 0;
		boolean true_arabic = false;
		int prev = 0;

		for (int i = 0; i < count; i++) {
			if (true_arabic) {
				if (!AlSymbols.isArabic(text_data[i + start_pos])) {
					// A joined Arabic run is measured as a whole. Its width goes to the first
					// letter and the others get 0, so the slots still sum to the run width. For a
					// run of 3 at index 2, ret[2] holds the whole width and ret[3] and ret[4] are
					// 0.
					System.arraycopy(text_data, as_pos + start_pos, arrCalc, 0, i - as_pos);
					arrCalc[i - as_pos] = 0;
					ret[as_pos + start_pos] = textPaint.measureText(arrCalc, 0, i - as_pos);
					for (int j = as_pos + 1; j < i; j++) {
						ret[j + start_pos] = 0;
					}
					
					as_pos = i;
					true_arabic = false;
				}
			} else {
				if (AlSymbols.isArabic(text_data[i + start_pos])) {
					if (i != as_pos) {
						// Non-Arabic text before an Arabic run is measured per character, with the
						// same 'a' padding as in calculateWordLength.
						System.arraycopy(text_data, start_pos + as_pos, arrCalc, 1, i - as_pos);
						arrCalc[i - as_pos + 1] = 'a';
						arrCalc[0] = 'a';
						textPaint.getTextWidths(arrCalc, 0, 2 + (i - as_pos), tmp_wl);
						System.arraycopy(tmp_wl, 1, ret, start_pos + as_pos, i - as_pos);
					}
					as_pos = i;;
					true_arabic = true;
				}
			}

			prev = i;
		}
		if (prev >= as_pos) {
			if (true_arabic) {
				System.arraycopy(text_data, start_pos + as_pos, arrCalc, 0, prev - as_pos + 1);
				arrCalc[prev - as_pos + 1] = 0;
				ret[start_pos + as_pos] = textPaint.measureText(arrCalc, 0, prev - as_pos + 1);
				
				for (int j = as_pos + 1; j <= prev; j++) {
					ret[j + start_pos] = 0;
				}
				
			}else {
				System.arraycopy(text_data, start_pos + as_pos, arrCalc, 1, prev - as_pos + 1);
				arrCalc[prev - as_pos + 1 + 1] = 'a';
				arrCalc[0] = 'a';
				textPaint.getTextWidths(arrCalc, 0, 2 + (prev - as_pos + 1), tmp_wl);
				System.arraycopy(tmp_wl, 1, ret, start_pos + as_pos, prev - as_pos + 1);
			}
		}
		
		return;
	}

	private final void calculateWordLength(OneWord w, OnePage pg, int stIndx, int type) {
		
		int first_arabic = -1;
		int last_arabic = -1;
		boolean isArabic = false, hasArabic = false;

		// an arabic run takes the style of its first letter
		for (int q = 0; q < w.count; q++) {
			if (isArabic) {
				if (!AlSymbols.isArabic(w.text[q])) last_arabic = q - 1;else if (q == w.count - 1) last_arabic = q;

				if (first_arabic != last_arabic) {
					for (int qq = first_arabic + 1; qq <= last_arabic; qq++) {
						w.style[qq] &= ~0x1c01f0f788197fL;
						w.style[qq] |= w.style[first_arabic] & 0x1c01f0f788197fL;
					}

					isArabic = false;
				}

			} else	if (AlSymbols.isArabic(w.text[q])) {
				first_arabic = q;last_arabic = first_arabic;isArabic = true;hasArabic = true;
			}
		}
		
		int beg = 0, len = 0;
		int count_items = 0;
		// old_style is a field, so textPaint stays set for the last style of the previous word.
		// modifyPaint runs only when the masked style changes, and each finished run is measured
		// before the paint is switched.
		long mask = 0xc0008f780095bL;
		
		for (int q = 0; q < w.count; q++) {
			if (((w.style[q] & mask) != (old_style & mask)) ) {
				if (count_items >= beg && q != 0) {
					// Runs flagged 0x800 are images. Width and height come from getImageSize, and
					// base_line_down is fixed at 2.
					if ((old_style & 0x800L) != 0) {
						for (int qq = 0; qq < count_items - beg + 1; qq++) {
							getImageSize(w, beg + qq, pg, stIndx, pg.countItems, type);
							w.width[beg + qq] = imageParam.width;
							w.base_line_up[beg + qq] = imageParam.height;
							w.base_line_down[beg + qq] = 2;
						}
					} else {
						
						len =  count_items - beg + 1; 
						if (hasArabic) {
							getTextWidthsArabic(w.text, beg, len, w.width);
						}else {
							// The run is copied between two 'a' characters so its first and last
							// letters are measured with a neighbour on each side, and only
							// tmp_wl[1..len] is kept. This needs len + 2 slots, so arrCalc and
							// tmp_wl hold 386 for a 384-character word.
							System.arraycopy(w.text, beg, arrCalc, 1, len);
							arrCalc[len + 1] = 'a';
							arrCalc[0] = 'a';
							textPaint.getTextWidths(arrCalc, 0, 2 + len, tmp_wl);
							System.arraycopy(tmp_wl, 1, w.width, beg, len);
						}

						if ((old_style & 0x800000000L) != 0 && (w.style[q] & 0x800000000L) == 0 && ProfileManager.classicFirstLetter) {
							// (int)(density + 0.5f) rounds to whole pixels, so at density 1.5 this
							// adds 2 + 1 = 3.
							w.width[len - 1] += + (int)(AlApp.main_metrics.density + 0.5f) + 1;
						}
						
						if ((old_style & 0xc000000000000L) != 0 && (w.style[q] & 0xc000000000000L) == 0) {
							// Leaving a style with bits 50-51 set adds that 2-bit value times the
							// rounded density. For example, value 2 at density 2.75 gives 2 * 3 =
							// 6.
							int add = (int)((old_style & 0xc000000000000L) >> 50) * (int)(AlApp.main_metrics.density + 0.5f);
							w.width[len - 1] += add;
						} else if ((old_style & 0x800000L) != 0 && (w.style[q] & 0x800000L) == 0) {
							if (ProfileManager.getColor(19, true) != 0)
								w.width[len - 1] += (int)(AlApp.main_metrics.density + 0.5f);
						}

						// Runs with 0x100 set widen each character by the current space width.
						if ((old_style & 0x100L) != 0) {
							for (int ii = 0; ii < len; ii++) {
								w.base_line_down[beg + ii] = fontParam.base_line_down;
								w.base_line_up[beg + ii] = fontParam.base_line_up;
								w.width[beg + ii] += fontParam.space_width_current;
							}
						} else {
							for (int ii = 0; ii < len; ii++) {
								w.base_line_down[beg + ii] = fontParam.base_line_down;
								w.base_line_up[beg + ii] = fontParam.base_line_up;
							}
						}
						if (isChinezeLocal) {
							for (int ii = 0; ii < len; ii++)
								switch ((int)w.text[ii]) {
								case 0x3001:
								case 0x3002:
								case 0xff01:
								case 0xff02:
								case 0xff07:
								case 0xff09:
								case 0xff0c:
								case 0xff0e:
								case 0xff1a:
								case 0xff1b:
								case 0xff1f:
									// These full-width punctuation marks shrink to 70%, and only
									// the first of consecutive marks gets the 0x10000000000000
									// flag.
									w.width[ii] *= 0.7f;
									if (ii == 0 || (w.style[ii - 1] & 0x10000000000000L) == 0)
										w.style[ii] |= 0x10000000000000L;
								}
						}
					}
				}

				AlFont.modifyPaint(textPaint, old_style, w.style[q], fontParam, false);
				beg = q;
				old_style = w.style[q];
			}
			
			count_items = q;
		}

		// The last run never meets a style change inside the loop, so it is measured here. No
		// extra width for leaving a style is added on this path.
		if (count_items >= beg) {
			if ((old_style & 0x800L) != 0) {
				for (int qq = 0; qq < count_items - beg + 1; qq++) {
					getImageSize(w, beg + qq, pg, stIndx, pg.countItems, type);
					w.width[beg + qq] = imageParam.width;
					w.base_line_up[beg + qq] = imageParam.height;
					w.base_line_down[beg + qq] = 2;
				}
			} else {
				len =  count_items - beg + 1; 
				if (hasArabic) {
					getTextWidthsArabic(w.text, beg, len, w.width);
				}else {
					System.arraycopy(w.text, beg, arrCalc, 1, len);
					arrCalc[len + 1] = 'a';
					arrCalc[0] = 'a';
					textPaint.getTextWidths(arrCalc, 0, 2 + len, tmp_wl);
					System.arraycopy(tmp_wl, 1, w.width, beg, len);
				}
	
				if ((old_style & 0x100L) != 0) {
					for (int ii = 0; ii < len; ii++) {
						w.base_line_down[beg + ii] = fontParam.base_line_down;
						w.base_line_up[beg + ii] = fontParam.base_line_up;
						w.width[beg + ii] += fontParam.space_width_current;
					}
				}else {
					for (int ii = 0; ii < len; ii++) {
						w.base_line_down[beg + ii] = fontParam.base_line_down;
						w.base_line_up[beg + ii] = fontParam.base_line_up;
					}
				}
				if (isChinezeLocal) {
					for (int ii = 0; ii < len; ii++)
						switch ((int)w.text[ii]) {
						case 0x3001:
						case 0x3002:
						case 0xff01:
						case 0xff02:
						case 0xff07:
						case 0xff09:
						case 0xff0c:
						case 0xff0e:
						case 0xff1a:
						case 0xff1b:
						case 0xff1f:
							w.width[ii] *= 0.7f;
							if (ii == 0 || (w.style[ii - 1] & 0x10000000000000L) == 0)
								w.style[ii] |= 0x10000000000000L;
							break;
						}
				}
			}
		}
	}

}
