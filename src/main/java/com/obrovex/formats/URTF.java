package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;
import java.util.Arrays;

public class URTF extends AlFormats {
	private static final int STATE_RTF_TEXT = 0;
	private static final int STATE_RTF_ESC = 1;
	private static final int STATE_RTF_WORD = 2;
	private static final int STATE_RTF_PARAM = 3;
	private static final int STATE_RTF_HEX1 = 4;
	private static final int STATE_RTF_HEX2 = 5;
	private static final int STATE_RTF_BIN = 6;

	// control words without a constant, as hash codes of their names
	private static final int TAG_CELL = 3049826;
	private static final int TAG_ROW = 113114;
	private static final int TAG_NESTCELL = 1281697722;
	private static final int TAG_NESTROW = 1842475138;
	private static final int TAG_BULLET = -1377934078;
	private static final int TAG_EMSPACE = -1621193378;
	private static final int TAG_ENSPACE = -1592564227;
	private static final int TAG_ULNONE = -842229169;
	private static final int TAG_HEADERL = 795307903;
	private static final int TAG_HEADERR = 795307909;
	private static final int TAG_HEADERF = 795307897;
	private static final int TAG_FOOTERL = -680001999;
	private static final int TAG_FOOTERR = -680001993;
	private static final int TAG_FOOTERF = -680002005;

	/**
	 * True when the file starts, after white space, with the RTF header.
	 */
	public static boolean isRTF(AlFiles aFiles) {
		char[] buf = new char[16];
		getTestBuffer(aFiles, 1252, buf);

		return String.copyValueOf(buf).trim().startsWith("{\\rtf");
	}

	public URTF(AlFiles aFiles) {
		super(aFiles);
		ident = "RTF";
		canChangeCodePage = true;
		isEditAndView = 1;
	}

	/**
	 * Each group level keeps the state it replaced: text style in the low 10 bits, the skip flag
	 * in bit 16 and the \\uc count in bits 20-27.
	 */
	private long[] rtf_stack = new long[64];
	private int rtf_depth = 0;

	private int rtf_uc = 1;
	private int rtf_uc_skip = 0;
	private boolean rtf_star = false;

	private int rtf_token_start = 0;
	private int rtf_word = 0;
	private int rtf_param = 0;
	private boolean rtf_has_param = false;
	private boolean rtf_neg = false;
	private int rtf_hex = 0;
	private int rtf_bin_count = 0;

	private int rtf_pict_depth = -1;
	private int rtf_pict_start = -1;
	private String rtf_pict_name = null;

	private int rtf_special_depth = -1;
	private boolean is_book_title = false;
	private boolean is_author = false;

	@Override
	public void openFormat(int cp, int param) {
		Log.i("open file " + ident, "start");

		isOpened = true;
		size = 0;

		autoCodePage0 = cp == -1;
		use_cpR = autoCodePage0 ? 1252 : cp;
		setCodePage0(use_cpR, false, -1);

		rtf_depth = 0;
		rtf_uc = 1;
		rtf_uc_skip = 0;
		rtf_star = false;
		rtf_pict_depth = -1;
		rtf_special_depth = -1;

		state_parser = STATE_RTF_TEXT;
		state_skipped_flag = false;
		Parser(0, real_file_size);

		isOpened = false;

		Log.i("open file " + ident, "stop");
	}

	/**
	 * The group stack at the first char is stored with the paragraph, so a paragraph read again
	 * closes its groups as it did when the file was opened.
	 */
	@Override
	protected void formatAddonInt() {
		pariType = Paragraph;

		parAddon = use_cpR & 0x8000FFFF;
		parAddon += (rtf_uc & 0xff) << 16;
		if (state_skipped_flag)
			parAddon += 0x10000000;

		long[] st = Arrays.copyOf(rtf_stack, rtf_depth);
		if (parStack0 == null || !Arrays.equals(parStack0, st))
			parStack0 = st;
	}

	@Override
	protected void doSpecialGetParagraph(long par, int addon, long[] stack, int[] cp) {
		Paragraph = par;
		state_parser = STATE_RTF_TEXT;

		int cp0 = (addon & 0x80000000) != 0 ? -1 : (addon & 0xFFFF);
		if (cp0 != use_cpR)
			setCodePage0(cp0, false, -1);

		rtf_uc = (addon >> 16) & 0xff;
		state_skipped_flag = (addon & 0x10000000) != 0;
		state_code_flag = false;

		rtf_depth = 0;
		if (stack != null) {
			if (stack.length > rtf_stack.length)
				rtf_stack = new long[stack.length * 2];
			System.arraycopy(stack, 0, rtf_stack, 0, stack.length);
			rtf_depth = stack.length;
		}

		rtf_uc_skip = 0;
		rtf_star = false;
		rtf_pict_depth = -1;
		rtf_special_depth = -1;
	}

	@Override
	protected void doTextChar1(char cc, boolean special) {
		if (state_skipped_flag) {
			if (state_special_flag && special)
				state_specialBuff.append(cc);
			return;
		}

		if (isOpened) {
			if (text_present0) {
				size++;
				letter_present0 = letter_present0 || !(cc == (char) 160 || cc == ' ');
				parPositionE = start_position;

				if ((size - parStart) > 16383 && !AlSymbols.isLetterOrDigit(cc) && !insertFromTag)
					newParagraph();
			} else if (cc != ' ') {
				parPositionS = rtf_token_start;
				formatAddonInt();
				parStart = size;
				text_present0 = true;
				letter_present0 = letter_present0 || cc != (char) 160;
				size++;
				parPositionE = start_position;
			}

			if (state_special_flag && special)
				state_specialBuff.append(cc);
		} else {
			if (text_present0) {
				stored_par.data[stored_par_len++] = cc;
			} else if (cc != ' ') {
				stored_par.data[stored_par_len++] = cc;
				text_present0 = true;
			}
		}
	}

	private void setSpecialText(boolean isOn) {
		if (isOn) {
			state_special_flag = true;
			state_specialBuff.setLength(0);
			rtf_special_depth = rtf_depth;
		} else {
			String val = state_specialBuff.toString().trim();

			if (is_book_title) {
				if (book_title == null && val.length() > 0)
					book_title = val;
				is_book_title = false;
			} else if (is_author) {
				if (val.length() > 0) {
					if (book_authors == null) book_authors = new ArrayList<>();
					book_authors.add(val);
				}
				is_author = false;
			}

			state_special_flag = false;
			rtf_special_depth = -1;
		}
	}

	private void addChar(char c) {
		if (rtf_uc_skip > 0) {
			rtf_uc_skip--;
			return;
		}
		if (rtf_pict_depth == -1)
			doTextChar1(c, true);
	}

	private char decodeByte(int b) {
		if (b >= 0x80 && code_page_data != null)
			return code_page_data[b - 0x80];
		return (char) b;
	}

	/**
	 * Sets or clears one text style bit, writing a style mark only when the bit changes.
	 */
	private void setStyleBit(int bit, boolean on) {
		if (on) {
			if ((Paragraph & bit) == 0)
				setTextStyle(bit);
		} else {
			if ((Paragraph & bit) != 0)
				clearTextStyle(bit);
		}
	}

	private void doPar() {
		if (state_skipped_flag)
			return;
		if (text_present0)
			newParagraph();
		else
			newEmptyTextParagraph();
	}

	private void pushGroup() {
		if (rtf_depth == rtf_stack.length)
			rtf_stack = Arrays.copyOf(rtf_stack, rtf_depth * 2);

		rtf_stack[rtf_depth++] = (Paragraph & 0x3FF) | (state_skipped_flag ? 0x10000L : 0) | ((long) (rtf_uc & 0xff) << 20);
		rtf_uc_skip = 0;
	}

	private void popGroup() {
		if (rtf_depth == 0)
			return;

		if (rtf_pict_depth == rtf_depth)
			endPict();
		if (rtf_special_depth == rtf_depth)
			setSpecialText(false);

		long g = rtf_stack[--rtf_depth];

		state_skipped_flag = (g & 0x10000L) != 0;
		rtf_uc = (int) (g >> 20) & 0xff;
		rtf_uc_skip = 0;

		long st = g & 0x3FF;
		if ((Paragraph & 0x3FF) != st) {
			insertFromTag = true;
			Paragraph = (Paragraph & ~0x3FFL) | st;
			if (text_present0)
				doTextChar1(getTextStyle(), false);
			insertFromTag = false;
		}
	}

	/**
	 * A shown picture leaves its mark at the \\pict word. The hex data that follows the group's
	 * control words becomes the image when the group closes.
	 */
	private void startPict() {
		if (rtf_pict_depth != -1)
			return;

		rtf_pict_name = null;
		if (!state_skipped_flag) {
			rtf_pict_name = "RTFIMG##" + Integer.toHexString(rtf_token_start);
			addTextFromTag('\u0002' + rtf_pict_name + '\u0003', false);
		}

		rtf_pict_depth = rtf_depth;
		rtf_pict_start = -1;
		state_skipped_flag = true;
	}

	private void endPict() {
		if (isOpened && rtf_pict_name != null && rtf_pict_start != -1)
			addImage(AlImage.addImage(rtf_pict_name, rtf_pict_start, start_position, 0x400));

		rtf_pict_depth = -1;
		rtf_pict_name = null;
	}

	private void doControl() {
		boolean star = rtf_star;
		rtf_star = false;

		// an unknown destination marked with \* is skipped with its group
		if (star && rtf_word != TAG_SHPPICT)
			state_skipped_flag = true;

		switch (rtf_word) {
		case TAG_PAR:
		case TAG_LINE:
		case TAG_SECT:
		case TAG_PAGE:
		case TAG_ROW:
		case TAG_NESTROW:
			doPar();
			break;

		case TAG_TAB:
		case TAG_CELL:
		case TAG_NESTCELL:
		case TAG_EMSPACE:
		case TAG_ENSPACE:
			addChar(' ');
			break;

		case TAG_EMDASH:
			addChar('\u2014');
			break;
		case TAG_ENDASH:
			addChar('\u2013');
			break;
		case TAG_LQUOTE:
			addChar('\u2018');
			break;
		case TAG_RQUOTE:
			addChar('\u2019');
			break;
		case TAG_LDBLQUOTE:
			addChar('\u201c');
			break;
		case TAG_RDBLQUOTE:
			addChar('\u201d');
			break;
		case TAG_BULLET:
			addChar('\u2022');
			break;

		case TAG_U:
			if (rtf_has_param) {
				rtf_uc_skip = 0;
				addChar((char) (rtf_param < 0 ? rtf_param + 65536 : rtf_param));
				rtf_uc_skip = rtf_uc;
			}
			break;

		case TAG_UC:
			if (rtf_param >= 0 && rtf_param < 256)
				rtf_uc = rtf_param;
			break;

		case TAG_B:
			setStyleBit(1, !rtf_has_param || rtf_param != 0);
			break;
		case TAG_I:
			setStyleBit(2, !rtf_has_param || rtf_param != 0);
			break;
		case TAG_UL:
			setStyleBit(32, !rtf_has_param || rtf_param != 0);
			break;
		case TAG_ULNONE:
			setStyleBit(32, false);
			break;
		case TAG_STRIKE:
			setStyleBit(64, !rtf_has_param || rtf_param != 0);
			break;
		case TAG_SUPER:
			setStyleBit(16, false);
			setStyleBit(8, true);
			break;
		case TAG_SUB:
			setStyleBit(8, false);
			setStyleBit(16, true);
			break;
		case TAG_NOSUPERSUB:
			setStyleBit(8, false);
			setStyleBit(16, false);
			break;
		case TAG_PLAIN:
			setStyleBit(1, false);
			setStyleBit(2, false);
			setStyleBit(8, false);
			setStyleBit(16, false);
			setStyleBit(32, false);
			setStyleBit(64, false);
			break;

		case TAG_ANSICPG:
			if (autoCodePage0 && rtf_param > 0)
				setCodePage0(rtf_param, false, -1);
			break;

		case TAG_BIN:
			if (rtf_param > 0) {
				rtf_bin_count = rtf_param;
				state_parser = STATE_RTF_BIN;
			}
			break;

		case TAG_PICT:
			startPict();
			break;

		case TAG_FONTTBL:
		case TAG_COLORTBL:
		case TAG_STYLESHEET:
		case TAG_LISTTABLE:
		case TAG_INFO:
		case TAG_HEADER:
		case TAG_HEADERL:
		case TAG_HEADERR:
		case TAG_HEADERF:
		case TAG_FOOTER:
		case TAG_FOOTERL:
		case TAG_FOOTERR:
		case TAG_FOOTERF:
		case TAG_FOOTNOTE:
		case TAG_FLDINST:
		case TAG_SHPINST:
		case TAG_NONSHPPICT:
			state_skipped_flag = true;
			break;

		case TAG_TITLE:
			if (isOpened && state_skipped_flag && !state_special_flag) {
				is_book_title = true;
				setSpecialText(true);
			}
			break;
		case TAG_AUTHOR:
			if (isOpened && state_skipped_flag && !state_special_flag) {
				is_author = true;
				setSpecialText(true);
			}
			break;
		}
	}

	private static int hexValue(int ch) {
		if (ch >= '0' && ch <= '9') return ch - '0';
		if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
		if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
		return -1;
	}

	@Override
	protected void Parser(int startOffset, int endOffset) {
		text_present0 = false;

		int offset0 = startOffset;

		while (offset0 < endOffset) {
			int limit0 = aFiles.getByteBuffer(offset0, parser_inBuff, Math.min(65536, endOffset - offset0));
			if (limit0 <= 0)
				break;
			if (limit0 > endOffset - offset0)
				limit0 = endOffset - offset0;

			for (int offset = 0; offset < limit0; offset++) {
				start_position = offset0 + offset;
				int ch = parser_inBuff[offset] & 0xff;

				while (true) {
					switch (state_parser) {
					case STATE_RTF_TEXT:
						rtf_token_start = start_position;
						if (ch == '\\') {
							state_parser = STATE_RTF_ESC;
						} else if (ch == '{') {
							pushGroup();
						} else if (ch == '}') {
							popGroup();
						} else if (ch == 13 || ch == 10) {
							// line ends in the source are not text
						} else if (rtf_pict_depth != -1) {
							if (rtf_pict_start == -1 && rtf_depth == rtf_pict_depth && hexValue(ch) != -1)
								rtf_pict_start = start_position;
						} else if (ch == 9) {
							addChar(' ');
						} else if (ch >= 32) {
							addChar(decodeByte(ch));
						}
						break;

					case STATE_RTF_ESC:
						if (AlSymbols.isRTFManage((char) ch)) {
							state_parser = STATE_RTF_WORD;
							rtf_word = ch;
							rtf_param = 0;
							rtf_has_param = false;
							rtf_neg = false;
						} else if (ch == '\'') {
							state_parser = STATE_RTF_HEX1;
						} else {
							state_parser = STATE_RTF_TEXT;
							rtf_star = false;
							switch (ch) {
							case '\\':
							case '{':
							case '}':
								addChar((char) ch);
								break;
							case '~':
								addChar('\u00a0');
								break;
							case '-':
								addChar('\u00ad');
								break;
							case '_':
								addChar('\u2011');
								break;
							case '*':
								rtf_star = true;
								break;
							case 13:
							case 10:
								doPar();
								break;
							}
						}
						break;

					case STATE_RTF_WORD:
						if (AlSymbols.isRTFManage((char) ch)) {
							rtf_word = rtf_word * 31 + ch;
						} else if (ch == '-') {
							state_parser = STATE_RTF_PARAM;
							rtf_has_param = true;
							rtf_neg = true;
						} else if (ch >= '0' && ch <= '9') {
							state_parser = STATE_RTF_PARAM;
							rtf_has_param = true;
							rtf_param = ch - '0';
						} else {
							state_parser = STATE_RTF_TEXT;
							doControl();
							if (ch != ' ')
								continue;
						}
						break;

					case STATE_RTF_PARAM:
						if (ch >= '0' && ch <= '9') {
							if (rtf_param < 100000000)
								rtf_param = rtf_param * 10 + ch - '0';
						} else {
							if (rtf_neg)
								rtf_param = -rtf_param;
							state_parser = STATE_RTF_TEXT;
							doControl();
							if (ch != ' ')
								continue;
						}
						break;

					case STATE_RTF_HEX1:
						if (hexValue(ch) != -1) {
							rtf_hex = hexValue(ch);
							state_parser = STATE_RTF_HEX2;
						} else {
							state_parser = STATE_RTF_TEXT;
							continue;
						}
						break;

					case STATE_RTF_HEX2:
						state_parser = STATE_RTF_TEXT;
						if (hexValue(ch) != -1) {
							rtf_hex = rtf_hex * 16 + hexValue(ch);
							if (rtf_hex >= 32)
								addChar(decodeByte(rtf_hex));
						} else {
							continue;
						}
						break;

					case STATE_RTF_BIN:
						if (--rtf_bin_count <= 0)
							state_parser = STATE_RTF_TEXT;
						break;
					}
					break;
				}
			}

			offset0 += limit0;
		}

		if (isOpened)
			newParagraph();
	}
}
