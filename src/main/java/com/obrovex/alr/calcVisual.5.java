package com.obrovex.alr;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.AlHyph;
import java.util.ArrayList;

public class calcVisual {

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
	}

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

		public int realLength = 384; // может увеличиваться !!!

		public float textWidth = 0;
		public float allWidth = 0;

		public char text[] = new char[384];
		public long style[] = new long[384];
		public int pos[] = new int[384];
		public float width[] = new float[384];

		public boolean isNote = false;
		public boolean isPrepare = false;
		public float spaceAfterHyph0 = 0;
		public int interline = 0;
	}

	public class OnePage {
		public final ArrayList<OneItem> items = new ArrayList<>(0);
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

	private AlFontParameters fontParam = new AlFontParameters();
	private int interFH_0[] = new int[8];
	private int interFH_1[] = new int[8];
	private int interFH_2[] = new int[8];
	private int interFI0[] = new int[11];

	private int redLine = 0;
	private int redList = 0;
	private int redParV = 0;

	private boolean summRedV = false;

	private int redLineV = 0;
	private int redStyle1 = 0;
	private int redStyle2 = 0;
	private int redStyle3 = 0;
	private int redStyleV = 0;

	private int reservHeight0 = 0;

	/**
	 * Resets line to start at pos and narrows allWidth by the indents the style asks for; height
	 * collects the space above the line.
	 */
	protected final void initOneItem(final OneItem line, final OneItem prev, final long style, final int pos, final int allWidth, boolean needHeihtImage0, int arabicF) {
		line.allWidth = allWidth;
		line.textWidth = 0;
		line.height = 0;
		line.needHeihtImage0 = needHeihtImage0;
		line.cntImage = 0;
		line.isStart = false;
		line.isEnd = false;
		line.isRight = 0;
		line.isLeft = 0;
		line.isRed = 0;

		line.start_pos = pos;

		line.justify = style & 0x300000000L;

		// font size index is held in bits 16..18 of the style
		line.base_line_down = interFH_1[(int) ((style & 0x70000L) >> 16)];
		line.base_line_up = interFH_2[(int) ((style & 0x70000L) >> 16)];
		// Baselines are kept at 2 or more.
		if (line.base_line_down < 2) line.base_line_down = 2;
		if (line.base_line_up < 2) line.base_line_up = 2;

		line.isNote = false;
		line.isPrepare = false;
		line.spaceAfterHyph0 = 0;

		// Bits 20..21 pick the spacing factor; the result is factor times font height over 20,
		// truncated. Example: factor 30 and height 14 give 420 / 20 = 21.
		switch ((int)(style & 0x300000L)) {
			case 0x000000:
				line.interline = 0;
				break;
			case 0x100000:
				line.interline = interFI0[8] * interFH_0[(int) ((style & 0x70000L) >> 16)];
				line.interline /= 20;
				break;
			case 0x200000:
				line.interline = interFI0[9] * interFH_0[(int) ((style & 0x70000L) >> 16)];
				line.interline /= 20;
				break;
			case 0x300000:
				line.interline = interFI0[(int) ((style & 0x70000L) >> 16)] * interFH_0[(int) ((style & 0x70000L) >> 16)];
				line.interline /= 20;
				break;
		}

		// With arabicF 1 the line becomes an unjustified note line and skips all indents and the
		// width floor.
		if (arabicF == 1) {
			line.justify = 0L;
			line.isNote = true;
			return;
		}
		
		if ((style & 0x8000L) != 0) {
			line.isStart = true;
			// The red line indent needs bit 0x400000, no list level, and no drop-cap bit while
			// classicFirstLetter is on.
			if (((style & 0x400000L) != 0) && ((style & 0xf000000000000000L) == 0) &&
					(!ProfileManager.classicFirstLetter || ((style  & 0x800000000L) == 0))) {
				line.isRed = redLine;
				line.allWidth -= line.isRed;
			}
			if (needHeihtImage0 || CustomAnimate.needASSlideCalc()) {
				// Spacing is skipped only when both this line and prev carry bit 0x20000000000000.
				// A redParV other than 10 to 50 in steps of 10 adds nothing.
				if (prev == null || (style & 0x20000000000000L) == 0 || (prev.style[0] & 0x20000000000000L) == 0) {
					switch (redParV) {
						case 0: break;
						case 10: line.height += fontParam.height * 0.1f; break;
						case 20: line.height += fontParam.height * 0.2f; break;
						case 30: line.height += fontParam.height * 0.3f; break;
						case 40: line.height += fontParam.height * 0.4f; break;
						case 50: line.height += fontParam.height * 0.5f; break;
					}
				}
				// With both bits set and summRedV false, only the larger of the two spacings is
				// added, not their sum. Any value not listed, 0 included, adds a full font height.
				if (!summRedV && (style & 0x6000L) == 0x6000L) {
					if ((style & 0x2000L) != 0) {
						switch (redLineV > redStyleV ? redLineV : redStyleV) {
							case 25: line.height += fontParam.height * 0.25f; break;
							case 50: line.height += fontParam.height * 0.5f; break;
							case 75: line.height += fontParam.height * 0.75f; break;
							case 125: line.height += fontParam.height * 1.25f; break;
							case 150: line.height += fontParam.height * 1.50f; break;
							default: line.height += (int)( fontParam.height); break;
						}
					}
				} else {
					if ((style & 0x2000L) != 0) {
						switch (redLineV) {
							case 25: line.height += fontParam.height * 0.25f; break;
							case 50: line.height += fontParam.height * 0.5f; break;
							case 75: line.height += fontParam.height * 0.75f; break;
							case 125: line.height += fontParam.height * 1.25f; break;
							case 150: line.height += fontParam.height * 1.50f; break;
							default: line.height += (int)( fontParam.height); break;
						}
					}
					if ((style & 0x4000L) != 0) {
						switch (redStyleV) {
							case 25: line.height += fontParam.height * 0.25f; break;
							case 50: line.height += fontParam.height * 0.5f; break;
							case 75: line.height += fontParam.height * 0.75f; break;
							case 125: line.height += fontParam.height * 1.25f; break;
							case 150: line.height += fontParam.height * 1.50f; break;
							default: line.height += (int)( fontParam.height); break;
						}
					}
				}
				if (AlApp.SCREEN_MODE != 3) {
					if ((style & 0x400L) != 0)
						line.height += 11111;

					if (prev != null && prev.count == 1 && (prev.style[0] & 0x800L) != 0) {
						if ((prev.style[0] & 0x200000000000L) != 0)
							line.height += 11111;
					}
				}
			}
		} else {
			// On continuation lines this bit swaps justify between 0x100000000 and 0x200000000,
			// with 0 treated as the first, and indents by redLine. A justify of 0x300000000 gets
			// neither.
			if ((style & 0x20000000000L) != 0 && (style & 0x400000000000L) == 0) {
				if (line.justify == 0L || line.justify == 0x100000000L) {
					line.justify = 0x200000000L;
					line.isRed = redLine;
					line.allWidth -= line.isRed;
				} else if (line.justify == 0x200000000L) {
					line.justify = 0x100000000L;
					line.isRed = redLine;
					line.allWidth -= line.isRed;
				}
			}

			// After drop-cap chars on prev, this line is indented by their width and its height
			// lowered by one font height plus the size-0 spacing.
			if (ProfileManager.classicFirstLetter &&
					prev != null && prev.count > 0 && (prev.style[0] & 0x800000000L) != 0) {

				line.isRed = prev.isRed + prev.width[0];
				line.isLeft = prev.isLeft;


				line.allWidth -= line.isLeft + line.isRed;

				line.height -= fontParam.height + (interFI0[8] * interFH_0[0]) / 20;

				for(int i = 1; i < prev.count; i++) {
					if ((prev.style[i] & 0x800000000L) == 0)
						break;
					line.isRed += prev.width[i];
					line.allWidth -= prev.width[i];
				}
			}
		}
		// Bits 48..49 pick the left margin; the value 3 uses redStyle3.
		long leftMargin = style & 0x3000000000000L;
		if (leftMargin != 0) {
			if (leftMargin == 0x1000000000000L) {
				line.isLeft = redStyle1;
			} else if (leftMargin == 0x2000000000000L) {
				line.isLeft = redStyle2;
			} else {
				line.isLeft = redStyle3;
			}
			line.allWidth -= line.isLeft;
		}

		// Bits 42..43 pick the right margin the same way.
		long rightMargin = style & 0xc0000000000L;
		if (rightMargin != 0) {
			if (rightMargin == 0x40000000000L) {
				line.isRight = redStyle1;
			} else if (rightMargin == 0x80000000000L) {
				line.isRight = redStyle2;
			} else {
				line.isRight = redStyle3;
			}
			line.allWidth -= line.isRight;
		}

		// allWidth is kept at one eighth of the full width or more, taking the shortfall from the
		// right margin first, then the left. Example: full 800 gives a floor of 100; at 60 the 40
		// comes off isRight.
		if (line.allWidth < (allWidth >> 3)) {
			int delta = (int) ((allWidth >> 3) - line.allWidth);
			line.allWidth += delta;
			int deltaR = 0;
			if (line.isRight > delta)
				line.isRight -= delta;
			else {
				deltaR = (int) (delta - line.isRight);
				line.isRight = 0;
			}
			if (deltaR != 0) {
				if (line.isLeft > deltaR) {
					line.isLeft -= deltaR;
				} else line.isLeft = 0;
			}
		}

		// No list indent when justify has bit 0x200000000. The indent is redList per level, cut by
		// whole steps until it is at most half of allWidth.
		if ((line.justify & 0x200000000L) == 0) {
			if ((style & 0xf000000000000000L) != 0) {
				// nesting level in the top four bits sets the list indent
				int cnt = (int) (style >> 60);
				cnt &= 0x0f;
				if (cnt > 0) {
					cnt *= redList;
					while (cnt > line.allWidth/2)
						cnt -= redList;
					line.isLeft += cnt;
					line.allWidth -= cnt;
				}
			}
		}
	}



	/**
	 * Appends the first count chars of word; the line's baselines grow to the largest in the word.
	 */
	protected static final void addW2I(OneItem line, OneWord word, int count) {
		for (int i = 0; i < count; i++) {
			if ((word.style[i] & 0x800L) != 0) {
				// The first image on a line with negative interline cancels that spacing once.
				if (line.needHeihtImage0 && line.interline < 0) {
					line.height -= line.interline;
					line.needHeihtImage0 = false;
				}
				line.cntImage++;
			}

			line.text[line.count] = word.text[i];
			line.style[line.count] = word.style[i];
			line.pos[line.count] = word.pos[i];
			line.width[line.count] = word.width[i];

			if (line.base_line_down < word.base_line_down[i])
				line.base_line_down = word.base_line_down[i];
			if (line.base_line_up < word.base_line_up[i])
				line.base_line_up = word.base_line_up[i];

			line.count++;
			// The arrays grow as soon as they are full, so the next write has room.
			if (line.count >= line.realLength)
				incItemLength(line);
		}
	}

	/**
	 * Appends a char with no source position (pos -1) and the previous char's style, so the line
	 * must not be empty.
	 */
	protected static final void addC2I0(OneItem line, char c, float size) {
		line.text[line.count] = c;
		line.style[line.count] = line.style[line.count - 1];
		// An inherited image style loses its image bits, so the added char is plain text.
		if ((line.style[line.count] & 0x800L) != 0) {
			line.style[line.count] &= ~0x1f000000800L;
		}

		line.pos[line.count] = -1;
		line.width[line.count] = size;
		line.count++;
		if (line.count >= line.realLength)
			incItemLength(line);
	}

	protected final boolean addWordToItem0(final OneWord word, final OnePage page, final int allWidth, int arabicF) {
		OneItem item = page.items.get(page.countItems);

		float ww = 0;
		for(int i = 0; i < word.count; i++)
			ww += word.width[i];

		if (item.count == 0) {
			// prev is the nearest earlier line that is not a note, or null.
			int j = page.countItems - 1;
			OneItem prev = null;
			while (j >= 0) {
				if (page.items.get(j).isNote) {
					j--;
					continue;
				}
				prev = (OneItem) page.items.get(j);
				break;
			}

            // Every line but the first on the page may get spacing above it.
            initOneItem(item, prev, word.style[0], word.pos[0], allWidth, page.countItems != 0, arabicF);

            // On an empty line, a word that fits, or a single char, goes in whole, even if that
            // char is wider than the line.
            if (ww <= item.allWidth || word.count == 1) {
				item.textWidth += ww;
				addW2I(item, word, word.count);
				return false;
			}

            // Only words longer than three chars are split at marks. The marks come from
            // AlHyph.getHyph unless bit 0 of need_flags is set. They are tried as 'D', then '-'
            // and 'B' in an order set by style bit 0x400000000, then '0', then a forced break.
            if (word.count > 3) {
				if ((word.need_flags & 1) == 0)
					AlHyph.getHyph(word);

				word.complete = word.count;
                float ww0 = ww;

                // Each step drops one more char from the end, so ww0 is the width of the first
                // complete chars, and at least one char always stays. Example: widths 10, 12, 9,
                // 11 give ww 42; after the first step complete is 3 and ww0 is 31.
                do {
                    word.complete--;
                    ww0 -= word.width[word.complete];
                    if (word.hyph[word.complete] == 'D' && ww0 <= item.allWidth) {
                        item.textWidth += ww0;
                        addW2I(item, word, word.complete);
                        // The unused width is kept in spaceAfterHyph0 and textWidth is padded to
                        // allWidth, so no later word fits on this line.
                        item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                        item.textWidth += item.spaceAfterHyph0;
                        return false;
                    }
                } while (word.complete != 1);

                if ((word.style[0] & 0x400000000L) != 0) {
					word.complete = word.count;
					ww0 = ww;
					do {
						word.complete--;
						ww0 -= word.width[word.complete];
						if (word.hyph[word.complete] == '-') {
							// A '-' mark of zero width is passed over; otherwise the split needs
							// room for an added '-'.
							if (word.width[word.complete] != 0 && fontParam.hyph_width_current + ww0 <= item.allWidth) {
								item.textWidth += ww0 + fontParam.hyph_width_current;
								addW2I(item, word, word.complete);
								addC2I0(item, '-', fontParam.hyph_width_current);
								item.spaceAfterHyph0 = item.allWidth - item.textWidth;
								item.textWidth += item.spaceAfterHyph0;
								return false;
							}
						} else if (word.hyph[word.complete] == 'B' && ww0 <= item.allWidth) {
							item.textWidth += ww0;
							addW2I(item, word, word.complete);
							item.spaceAfterHyph0 = item.allWidth - item.textWidth;
							item.textWidth += item.spaceAfterHyph0;
							return false;
						}
					} while (word.complete != 1);
                } else {
					word.complete = word.count;
					ww0 = ww;
					do {
						word.complete--;
						ww0 -= word.width[word.complete];
						if (word.hyph[word.complete] == 'B' && ww0 <= item.allWidth) {
							item.textWidth += ww0;
							addW2I(item, word, word.complete);
							item.spaceAfterHyph0 = item.allWidth - item.textWidth;
							item.textWidth += item.spaceAfterHyph0;
							return false;
						}
					} while (word.complete != 1);

					word.complete = word.count;
					ww0 = ww;
					do {
						word.complete--;
						ww0 -= word.width[word.complete];
						if (word.hyph[word.complete] == '-' && word.width[word.complete] != 0
								&& fontParam.hyph_width_current + ww0 <= item.allWidth) {
							item.textWidth += ww0 + fontParam.hyph_width_current;
							addW2I(item, word, word.complete);
							addC2I0(item, '-', fontParam.hyph_width_current);
							item.spaceAfterHyph0 = item.allWidth - item.textWidth;
							item.textWidth += item.spaceAfterHyph0;
							return false;
						}
					} while (word.complete != 1);
                }

				word.complete = word.count;
				ww0 = ww;
				do {
					word.complete--;
					ww0 -= word.width[word.complete];
					if (word.hyph[word.complete] == '0' && fontParam.hyph_width_current + ww0 <= item.allWidth) {
						item.textWidth += ww0 + fontParam.hyph_width_current;
						addW2I(item, word, word.complete);
						addC2I0(item, '-', fontParam.hyph_width_current);
						item.spaceAfterHyph0 = item.allWidth - item.textWidth;
						item.textWidth += item.spaceAfterHyph0;
						return false;
					}
				} while (word.complete != 1);
			}

			// no hyphenation point fits, so the word is broken where it fits
			word.complete = word.count;
			do {
				word.complete--;
				ww -= word.width[word.complete];
				// If even one char plus the hyphen overflows, the loop still stops at one char, so
				// the line may overflow.
				if (ww + fontParam.hyph_width_current <= item.allWidth)
					break;

			} while (word.complete != 1);

			item.textWidth += ww + fontParam.hyph_width_current;
			addW2I(item,  word, word.complete);
			addC2I0(item, '-', fontParam.hyph_width_current);

			item.spaceAfterHyph0 = item.allWidth - item.textWidth;
			item.textWidth += item.spaceAfterHyph0;

			return false;
		}

		float wwsp = fontParam.space_width_current;

		// A last char with style bit 0x100 doubles the space before the next word.
		if ((item.style[item.count - 1] & 0x100L) != 0) {
			wwsp += fontParam.space_width_current;
		}

		if (item.textWidth + wwsp + ww <= item.allWidth) {
			item.textWidth += ww + wwsp;
			addC2I0(item, ' ', wwsp);

			addW2I(item, word, word.count);
			return false;
		}

        if (word.count > 3) {
			if ((word.need_flags & 1) == 0)
				AlHyph.getHyph(word);

			int cntl0 = word.count;
			// At least minComplete chars stay on this line: two here, but one when the bit is
			// clear.
			int minComplete = 2;
			float ww0;
			boolean iffw;
            // When the last char has this bit, trailing non-letters are left out of the split, and
            // a word of 6 or more letters keeps three letters for the next line. Shorter words
            // split only while this line holds fewer than two spaces, and a word of 2 or fewer
            // letters never splits.
            if ((word.style[(word.count - 1)] & 0x40000000000000L) != 0) {
				int cntl = 0;
				for(int k = 0; k < item.count; k++)
					if (item.text[k] == 32)
						cntl++;

				for(int k = cntl0; k > 0; k--) {
                    if (AlSymbols.isLetter(word.text[k - 1])) {
                        cntl0 = k;
                        break;
					}
				}
				ww0 = ww;
				if (cntl0 < word.count) {
					for(int k = cntl0; k < word.count; k++)
						ww0 -= word.width[k];
				}
				if (cntl0 < 6) {
					iffw = cntl < 2;
				} else {
					for (int k = 0; k < 3; k++) {
						cntl0--;
						ww0 -= word.width[cntl0];
					}
					iffw = true;
				}

				if (2 >= cntl0) iffw = false;
			} else {
				ww0 = ww;
				iffw = true;
				minComplete = 1;
			}

			if ((word.style[0] & 0x400000000L) != 0 && iffw) {
				word.complete = cntl0;
				float ww1 = ww0;
				do {
					word.complete--;
					ww1 -= word.width[word.complete];

					// A break right before the last char is never taken, so the next line never
					// gets a single char.
					if (word.complete != word.count - 1 && word.hyph[word.complete] == 'D') {
						if (item.textWidth + ww1 + wwsp <= item.allWidth) {
							item.textWidth += ww1 + wwsp;
							addC2I0(item, ' ', wwsp);
							addW2I(item, word, word.complete);
							item.spaceAfterHyph0 = item.allWidth - item.textWidth;
							item.textWidth += item.spaceAfterHyph0;
							return false;
                        }
					}
				} while (word.complete != minComplete);

				word.complete = cntl0;
				do {
					word.complete--;
					ww0 -= word.width[word.complete];
					if (word.hyph[word.complete] == '-') {
						if (word.width[word.complete] != 0
								&& item.textWidth + ww0 + wwsp + fontParam.hyph_width_current <= item.allWidth) {
							item.textWidth += ww0 + wwsp + fontParam.hyph_width_current;
							addC2I0(item, ' ', wwsp);
							addW2I(item, word, word.complete);
							addC2I0(item, '-', fontParam.hyph_width_current);
							item.spaceAfterHyph0 = item.allWidth - item.textWidth;
							item.textWidth += item.spaceAfterHyph0;
							return false;
						}
					} else if (word.hyph[word.complete] == 'B' && word.complete != word.count - 1 && item.textWidth + ww0 + wwsp <= item.allWidth) {
						item.textWidth += ww0 + wwsp;
						addC2I0(item, ' ', wwsp);
						addW2I(item, word, word.complete);
						item.spaceAfterHyph0 = item.allWidth - item.textWidth;
						item.textWidth += item.spaceAfterHyph0;
						return false;
					}
				} while (word.complete != minComplete);
			} else {
                // Here only 'D' and then 'B' marks are tried, and no hyphen is added.
                word.complete = word.count;
                ww0 = ww;
                do {
                    word.complete--;
                    ww0 -= word.width[word.complete];

                    if (word.complete != word.count - 1 && word.hyph[word.complete] == 'D') {
                        if (item.textWidth + ww0 + wwsp <= item.allWidth) {
                            item.textWidth += ww0 + wwsp;
                            addC2I0(item, ' ', wwsp);
                            addW2I(item, word, word.complete);
                            item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                            item.textWidth += item.spaceAfterHyph0;
                            return false;
                        }
                    }
                } while (word.complete != minComplete);

                word.complete = word.count;
                ww0 = ww;
                do {
                    word.complete--;
                    ww0 -= word.width[word.complete];
                    if (word.complete != word.count - 1 && word.hyph[word.complete] == 'B' && item.textWidth + ww0 + wwsp <= item.allWidth) {
                        item.textWidth += ww0 + wwsp;
                        addC2I0(item, ' ', wwsp);
                        addW2I(item, word, word.complete);
                        item.spaceAfterHyph0 = item.allWidth - item.textWidth;
                        item.textWidth += item.spaceAfterHyph0;
                        return false;
                    }
                } while (word.complete != minComplete);
			}
		}

        // the current line does not fit on the page any more
        if (page.textHeight + item.height + item.base_line_down + item.base_line_up + (arabicF == 1 && !page.notePresent ? page.notesShift : 0)
                - (CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > page.pageHeight
                && page.countItems != 0) {
			// Only reached when the page already has a line, so every page takes at least one. A
			// note line is emptied and dropped; a text line ends the page at its start_pos.
			if (item.isNote)
				item.count = 0;
			else page.end_position0 = item.start_pos;
            return true;
        }

        if (addItem2Page0(item, page, arabicF, allWidth))
			return true;

        // Nothing of the word went into this line; complete equals count, so the whole word is
        // still pending.
        word.complete = word.count;

		return false;
	}
}
