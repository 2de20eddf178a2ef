/*
 * Reads plain text: it picks a code page from the caller or the byte order mark, decodes bytes to
 * chars in 64 KB blocks, and hands each char to doTextChar1, which counts text and builds
 * paragraphs. A line feed starts a new paragraph. While isOpened is true, chars only advance size
 * and paragraph positions; on a later read they are copied into stored_par. The paragraph addon
 * holds only state_parser, which is reset to 0 when a paragraph is read again.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UTxt extends AlFormats {

	public UTxt(AlFiles aFiles) {
		super(aFiles);
		ident = "TXT";
		canChangeCodePage = true;
	}

	@Override
	protected void doTextChar1(char c, boolean special) {
    	// 0x1E becomes '-' before the filter that drops every other char below space, including
    	// CR, so a CRLF pair ends a paragraph once.
    	if (c == 0x1E) c = 0x2D;
		if (c < 0x20) return;

		if (isOpened) {
			if (text_present0) {
				size++;

				parPositionE = start_position;

				letter_present0 =
						letter_present0 ? true
								: ((c == 0x00A0) || (c == 0x20)) ? false : true;

				// A paragraph past 16383 chars is split at the next char that is not a letter or
				// digit, so a file without line feeds still gets bounded paragraphs.
				if (size - parStart > 16383) {
					if (!AlSymbols.isLetterOrDigit(c) && !insertFromTag) newParagraph();
				}
			} else {
				// Leading spaces are dropped; the paragraph starts at the first non-space char,
				// with parPositionS at its byte.
				if (c != ' ') {
					parPositionS = start_position;
					formatAddonInt();
					parStart = size;
					text_present0 = true;
					letter_present0 =
							letter_present0 ? true
									: ((c == (char) 0x00A0) || (c == ' ')) ? false : true;
					size++;
					parPositionE = start_position;
				}
			}
		} else {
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

			autoCodePage0 = (RealUseCodePage == -1);
			parser_position = 0;
			// Only a -1 page lets the BOM choose. Without a BOM the text itself is examined.
			if (RealUseCodePage == -1) {
				use_cpR = getBOMCodePage();
			} else {
				getBOMCodePage();
				use_cpR = RealUseCodePage;
			}

			setCodePage0(use_cpR, true, 1252);

			Parser(parser_position, real_file_size);

		} while (false);

		// Closes the last paragraph when the file does not end with a line feed.
		newParagraph();
		isOpened = false;

		Log.i("open file " + ident, "stop");
	}

	@Override
	protected void formatAddonInt() {
		pariType = Paragraph;
		parAddon = state_parser;
	}

	@Override
	protected void doSpecialGetParagraph(long par, int parL, long[] tmp, int[] addonL) {
		Paragraph = par;
		state_parser = 0;
	}

	@Override
	protected void Parser(int parser_position, int real_file_size) {
		int c, c2, cc, cb;
		text_present0 = false;

		while (parser_position < real_file_size) {
			// Full blocks read 65538 bytes but decode only 65536, so a multi-byte char starting
			// near the end takes its trail bytes from the extra two; cb can then pass 65536, and
			// the next block starts after that char.
			if ((parser_position + 65536) > real_file_size) {
				cc = aFiles.getByteBuffer(parser_position, parser_inBuff, real_file_size - parser_position);
				if (cc > real_file_size - parser_position)
					cc = real_file_size - parser_position;
			} else 
				cc = aFiles.getByteBuffer(parser_position, parser_inBuff, 65536 + 2) - 2;

			for (cb = 0; cb < cc;) {
				start_position = parser_position + cb;

				c = (char) (parser_inBuff[cb++] & 0xFF);
				switch (use_cpR) {
				case 932:
					// Bytes 0xA1 to 0xDF are single chars mapped into the half-width range, e.g.
					// 0xA1 + 0xFEC0 = U+FF61; other high bytes lead a pair whose trail byte must
					// be 0x40 to 0xFC.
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
					// In 950, 949 and 936, a high byte other than 0x80 or 255 leads a pair and
					// consumes one trail byte; an out-of-range trail byte yields 0, which the
					// filter then drops.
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
					// 1200 takes the low byte first and 1201 the high byte first, so bytes 0x41
					// 0x00 read as 'A' under 1200.
					c = (char) (c | (char) ((char) (parser_inBuff[cb++] & 0xFF) << 8));
					break;
				case 1201:
					c = (char) (c << 8);
					c = (char) (c | (char) (parser_inBuff[cb++] & 0xFF));
					break;
				case 65001:
					// A lead byte with bit 0x20 clear takes one continuation byte, e.g. C3 A9
					// gives (0x03 << 6) + 0x29 = U+00E9; otherwise two are taken, e.g. E2 82 AC
					// gives U+20AC.
					if ((c & 0x80) != 0) {
						if ((c & 0x20) == 0) {
							c2 = parser_inBuff[cb++] & 0xFF;

							c = (char) (((c & 0x1F) << 6) + (char) (c2 & 0x3F));
						} else {
							c2 = parser_inBuff[cb++] & 0xFF;
							c = (char) (((c & 0x1F) << 6) + (char) (c2 & 0x3F));
							c = (char) (c << 6);

							c2 = parser_inBuff[cb++] & 0xFF;
							c = (char) (c + (char) (c2 & 0x3F));
						}
					}
					break;
				default:
					if (c >= 128)
						c = code_page_data[c - 128];
					break;
				}

				if (c == 10)
					newParagraph();
				else
					doTextChar1((char) c, true);
			}

			parser_position += cb;
		}
	}
}
