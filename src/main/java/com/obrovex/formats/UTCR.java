/*
 * Parses a plain-text format whose first bytes start with "PPL", decoding bytes in the chosen code
 * page and passing each character to doTextChar1. Parser runs a two-state machine: ordinary text,
 * and a state entered after each line feed that looks at the first character of the next line to
 * start or end title capture. Text between setSpecialText(true) and setSpecialText(false) is
 * collected in state_specialBuff and turned into a content entry at content_start, and the first
 * captured line becomes the book title. When isOpened is false, the same Parser fills stored_par
 * instead of counting size.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UTCR extends AlFormats {
	private static final int STATE_TCR_TEXT = 0;
	private static final int STATE_TCR_0A = 4;

	protected boolean is_book_title = false;
	protected boolean is_title = false;

    private int content_start = 0;

    public static boolean isTCR(AlFiles aFiles) {
        char[] champ = new char[8];
        // Reads the first 8 characters through code page 1250 and accepts the file only when they
        // begin with "PPL".
        getTestBuffer(aFiles, 1250, champ);

        String checkMe = String.copyValueOf(champ, 0, 8);
        if (checkMe.indexOf("PPL") == 0) {
            return true;
        }
        return false;
    }

	public UTCR(AlFiles aFiles) {
		super(aFiles);

		ident = "TCR";
		canChangeCodePage = true;
		isEditAndView = 1;
	}

	@Override
	protected void newParagraph() {
		// A paragraph that received no characters, or no text at all, is marked with style 131072
		// before it is closed.
		if ((size - parStart == 0) || (!text_present0)) {
			setParagraphStyle(131072L);
		}
		super.newParagraph();
	}

	@Override
	protected void doTextChar1(char c, boolean special) {
		// While opening, characters only advance size and the paragraph positions. Leading spaces
		// before the first character of a paragraph are dropped.
		if (isOpened) {
			if (text_present0) {
				size++;

				parPositionE = start_position;

				// letter_present0 becomes true at the first character that is neither a space nor
				// a no-break space, and it stays true after that.
				letter_present0 =
						letter_present0 ? true
								: ((c == 0x00A0) || (c == 0x20)) ? false : true;

				// A paragraph longer than 16383 characters is split at the next character that is
				// not a letter or digit, unless the character was inserted from a tag.
				if (size - parStart > 16383) {
					if (!AlSymbols.isLetterOrDigit(c) && !insertFromTag) newParagraph();
				}
			} else {
				if (c != ' ') {
					parPositionS = start_position;
					formatAddonInt();
					parStart = size;
					text_present0 = true;
					letter_present0 =
							letter_present0 ? true
									: ((c == 0x00A0) || (c == 0x20)) ? false : true;
					size++;
					parPositionE = start_position;
				}
			}
			// Only characters passed with special set are captured into the title buffer.
			if (state_special_flag && special)
				state_specialBuff.append(c);
		} else {
			// When not opening, characters are copied into stored_par, and leading 0x20 spaces are
			// skipped until text starts.
			if (text_present0) {
    			stored_par.data[stored_par_len++] = c;
			} else if (c != 0x20) {
    			stored_par.data[stored_par_len++] = c;
				text_present0 = true;
			}
		}
	}

	@Override
	public void openFormat(int RealUseCodePage, int forceCodePage) {
		Log.i("open file " + ident, "start");

		do {
			isOpened = true;
			size = 0;

			// The loop body runs exactly once. The BOM is looked up only when the code page is
			// auto (-1) or one of the Unicode pages. Otherwise getBOMCodePage is still called, but
			// its result is discarded.
			autoCodePage0 = (RealUseCodePage == -1);
			parser_position = 0;
			if (RealUseCodePage == -1 || RealUseCodePage == 65001 || RealUseCodePage == 1200 || RealUseCodePage == 1201) {
				use_cpR = getBOMCodePage();
			} else {
				getBOMCodePage();
				use_cpR = RealUseCodePage;
			}

			// When no BOM was found, detection is tried. Its result is used only if it names a
			// single- or double-byte page, so a Unicode guess leaves use_cpR at -1.
			if (use_cpR == -1) {
				int tmp = realDetectCP();
				if (tmp != -1 && tmp != 65001 && tmp != 1200 && tmp != 1201)
					use_cpR = tmp;
			}

			setCodePage0(use_cpR, false, 1252);

			Parser(parser_position, real_file_size);

		} while (false);

		newParagraph();
		isOpened = false;

		Log.i("open file " + ident, "stop");
	}
	
	@Override
	protected void formatAddonInt() {
		pariType = Paragraph;
	}
	
	@Override
	protected void doSpecialGetParagraph(long par, int parL, long[] tmp, int[] addonL) {
		Paragraph = par;
		state_parser = STATE_TCR_TEXT;
	}

	public void addBookTitle() {
		if (book_title == null) {
			book_title = state_specialBuff.toString();
		}
	}

    private void addTestContent(String test) {
        if (test == null) return;
        test = test.trim();
        if (test.length() == 0) return;
        // No content entry is added when the paragraph has style bit 0x40000000000 set, or when
        // the trimmed text is empty.
        if ((Paragraph & 0x40000000000L) != 0) return;

        addContent(AlContent.addContent(test, content_start, 0));
    }

	public void setSpecialText(boolean mode) {
		// Starting a capture clears the buffer. Ending it stores the text either as the book
		// title, which is kept only if none is set yet, or as a title entry, and then clears the
		// matching flag.
		if (mode) {
			state_special_flag = true;
    		state_specialBuff.setLength(0);
    	} else {
			if (is_book_title) {
        		if (isOpened) {
            	    addBookTitle();
            	    addTestContent(state_specialBuff.toString());
        		}
        	    is_book_title = false;
			} else if (is_title) {
        		addTestContent(state_specialBuff.toString());
        	    is_title = false;
			}
			state_special_flag = false;
    	}
	}

	@Override	
	protected void Parser(int parser_position, int real_file_size) {
		int c, c2, cc, cb;
		text_present0 = false;

		while (parser_position < real_file_size) {
			// Reads up to 64K bytes plus 2 extra, so a multibyte sequence near the end of a chunk
			// can still read its trail bytes. Only cc bytes start characters. cb may pass cc, and
			// parser_position advances by cb, so the next chunk starts after the whole sequence.
			if ((parser_position + 65536) > real_file_size) {
				cc = aFiles.getByteBuffer(parser_position, parser_inBuff, real_file_size - parser_position + 2);
				if (cc > real_file_size - parser_position)
					cc = real_file_size - parser_position;
			} else 
				cc = aFiles.getByteBuffer(parser_position, parser_inBuff, 65536 + 2) - 2;

			for (cb = 0; cb < cc; ) {
				start_position = parser_position + cb;

				c = (char) (parser_inBuff[cb++] & 0xFF);
				switch (use_cpR) {
				case 65001:
					if ((c & 0x80) != 0) {
						// Handles two- and three-byte UTF-8 sequences. For example, bytes C3 A9
						// give ((0xC3 & 0x1F) << 6) + (0xA9 & 0x3F) = 0xC0 + 0x29 = 0xE9.
						if ((c & 0x20) == 0) {
							c = (char) (((c & 0x1F) << 6) + (char) (parser_inBuff[cb++] & 0x3F));
						} else {
							c = (char) (((char) ((c & 0x1F) << 6) + (char) (parser_inBuff[cb++] & 0x3F)) << 6);
							c = (char) (c + (char) (parser_inBuff[cb++] & 0x3F));
						}
					}
					break;
				case 932:
					if (c > 128) {
						if (c == 128)
							c = 0;
						else if (c >= 253 && c <= 255)
							c = 0;
						else if (c >= 0xa1 && c <= 0xdf)
							c = (char) (0xFEC0 + c);
						else {
							c2 = parser_inBuff[cb++] & 0xFF;
							if (c2 >= 0x40 && c2 <= 0xfc)
							    c = AlCodeConvert.get932Char((char) c, (char) c2);
							else
								c = 0;
						}
					}
					break;
				case 950:
					if (c == 0x80)
						c = 0;
					else if (c < 0x80) {
					} else if (c == 255)
						c = 0;
					else {
						c2 = parser_inBuff[cb++] & 0xFF;
						if (c2 < 0x40 || c2 > 0xFE)
							c = 0;
						else
						    c = AlCodeConvert.get950Char((char) c, (char) c2);
					}
					break;
				case 949:
					if (c == 0x80)
						c = 0;
					else if (c < 0x80) {
					} else if (c == 255)
						c = 0;
					else {
						c2 = parser_inBuff[cb++] & 0xFF;
						if (c2 < 0x41 || c2 > 0xFE)
							c = 0;
						else
						    c = AlCodeConvert.get949Char((char) c, (char) c2);
					}
					break;
				case 936:
					// In this page the single byte 0x80 maps to code point 8364. Every other byte
					// of 0x80 or more, except 0xFF, leads a two-byte pair.
					if (c == 128)
						c = (char) 8364;
					else if (c < 0x80) {
					} else if (c == 255)
						c = 0;
					else {
						c2 = parser_inBuff[cb++] & 0xFF;
						if (c2 < 0x40 || c2 > 0xFE)
							c = 0;
						else
					        c = AlCodeConvert.get936Char((char) c, (char) c2);
					}
					break;
				case 1200:
					// 1200 puts the first byte in the low half and the second in the high half,
					// while 1201 uses the reverse order.
					c = (char) (c | (char) ((char) (parser_inBuff[cb++] & 0xFF) << 8));
					break;
				case 1201:
					c = (char) (c << 8);
					c = (char) (c | (char) (parser_inBuff[cb++] & 0xFF));
					break;
				default:
					if (c >= 128)
						c = code_page_data[c - 128];
					break;
				}

				// after a line feed the next character is examined first, then handled as text
				while (true) {
					switch (state_parser) {
					case STATE_TCR_0A:
						// A tab at the start of a line ends any title capture and clears the
						// heading styles. continue then handles the tab again as text, where it
						// becomes a space.
						if (c == 9) {
							if (isOpened) {
								if (state_special_flag) {
									setSpecialText(false);
									setParagraphStyle(524288L);
								}
								clearParagraphStyle(1688849860263936L);
							}
							state_parser = STATE_TCR_TEXT;
							continue;
						}
						// A line starting with '*' begins a new title capture, and the '*' itself
						// is dropped.
						if (c == '*') {
							state_parser = STATE_TCR_TEXT;
							if (isOpened) {
								if (state_special_flag) setSpecialText(false);
								setParagraphStyle(562949953421312L);
								is_title = true;
								content_start = size;
								setSpecialText(true);
								setParagraphStyle(524288L);
							}
							break;
						}
						// The first line that starts with visible text, or the first blank line,
						// begins book-title capture if no book title exists yet, and the character
						// is then handled again as text. Spaces and other control characters are
						// dropped, and the state stays STATE_TCR_0A.
						if ((c == '\n') || (c > 32)) {
							state_parser = STATE_TCR_TEXT;
							if ((book_title == null) && isOpened && !state_special_flag) {
								is_book_title = true;
								content_start = size;
								setSpecialText(true);
								setParagraphStyle(1125899906842624L);
							}
							continue;
						}
						break;
					case STATE_TCR_TEXT:
						start_position_par = start_position;
						// Control characters other than tab and line feed are dropped. A line feed
						// becomes a space, ends the paragraph and switches to STATE_TCR_0A.
						if (c < 0x20) {
							if (c == 9)
								doTextChar1(' ', true);
							else if (c == 10) {
								doTextChar1(' ', true);
								newParagraph();
								state_parser = STATE_TCR_0A;
							}
						} else if ((c & 0xFC00) != 0xE400) {
							doTextChar1((char) c, true);
						}
						break;
					default:
						continue;
					}
					break;
				}
			}

			parser_position += cb;
		}

		if (isOpened) newParagraph();
	}
}
