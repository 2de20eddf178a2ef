package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;

public class UFB2 extends UHTML_PARS {

	/**
	 * True when the start of the file, read as a single-byte page or as either UTF-16 order,
	 * holds the FictionBook root element.
	 */
	public static boolean isFB2(AlFiles aFiles) {
		char[] buf = new char[2048];

		getTestBuffer(aFiles, 1252, buf);
		if (String.copyValueOf(buf).toLowerCase().contains("<fictionbook"))
			return true;

		buf = new char[2048];
		getTestBuffer(aFiles, 1200, buf);
		if (String.copyValueOf(buf).toLowerCase().contains("<fictionbook"))
			return true;

		buf = new char[2048];
		getTestBuffer(aFiles, 1201, buf);
		return String.copyValueOf(buf).toLowerCase().contains("<fictionbook");
	}

	public UFB2(AlFiles aFiles) {
		super(aFiles);
		ident = "FB2";
		canChangeCodePage = true;
		isEditAndView = 3;
	}

	/**
	 * Without a BOM the first bytes tell UTF-16 from an 8-bit file, which is read as UTF-8 until
	 * the XML declaration names its encoding. A page given by the caller is kept and the
	 * declaration is ignored.
	 */
	@Override
	public void openFormat(int cp, int param) {
		Log.i("open file " + ident, "start");

		isOpened = true;
		size = 0;

		autoCodePage0 = cp == -1;

		parser_position = 0;
		use_cpR = -1;

		if (autoCodePage0) {
			use_cpR = getBOMCodePage();
			if (use_cpR == -1) {
				int b0 = aFiles.getByte(0) & 0xff;
				int b1 = aFiles.getByte(1) & 0xff;
				if (b0 == 0x3c && b1 == 0)
					use_cpR = 1200;
				else if (b0 == 0 && b1 == 0x3c)
					use_cpR = 1201;
				else
					use_cpR = 65001;
			}
		} else {
			use_cpR = cp;
		}
		parser_position = 0;

		setCodePage0(use_cpR, false, 65001);

		state_parser = STATE_HTML_SKIP;
		state_skipped_flag = true;
		Parser(parser_position, real_file_size);

		isOpened = false;

		Log.i("open file " + ident, "stop");
	}

	@Override
	public boolean isNeedAttribute(int nameid) {
		switch (nameid) {
		case TAG_ENCODING:
		case TAG_NUMBER:
			return true;
		default:
			return super.isNeedAttribute(nameid);
		}
	}

	/* description state, used only while the file is opened */
	private boolean in_description = false;
	private boolean in_title_info = false;
	private boolean in_coverpage = false;
	private boolean is_genre = false;
	private boolean is_author_1 = false;
	private boolean is_author_2 = false;
	private boolean is_author_3 = false;
	private boolean is_author_4 = false;

	private String firstAuthor = null;
	private String middleAuthor = null;
	private String lastAuthor = null;
	private String nickAuthor = null;

	private String binary_name = null;
	private int binary_start = 0;
	private int table_start = 0;

	private void addAuthor() {
		StringBuilder sb = new StringBuilder();
		if (lastAuthor != null)
			sb.append(lastAuthor.trim());
		if (firstAuthor != null) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(firstAuthor.trim());
		}
		if (middleAuthor != null) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(middleAuthor.trim());
		}
		if (nickAuthor != null) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(nickAuthor.trim());
		}

		if (sb.length() > 0) {
			if (book_authors == null) book_authors = new ArrayList<>();
			book_authors.add(sb.toString());
		}

		firstAuthor = null;
		middleAuthor = null;
		lastAuthor = null;
		nickAuthor = null;
	}

	private void addSeries() {
		String name = getATTRValue(TAG_NAME);
		if (name == null || name.trim().length() == 0) return;

		String number = getATTRValue(TAG_NUMBER);
		if (book_series == null) book_series = new ArrayList<>();
		book_series.add(number == null ? name.trim() : name.trim() + " #" + number.trim());
	}

	/**
	 * Titles inside notes and poems do not go to the contents.
	 */
	private void addTestContent(String name) {
		if (name == null) return;
		name = name.trim();
		if (name.length() == 0) return;

		if ((Paragraph & 0x40000000000L) == 0 && (Paragraph & 0x400000000L) == 0)
			addContent(AlContent.addContent(name, content_start, section_count));
	}

	@Override
	protected void setSpecialText(boolean isOn) {
		if (isOn) {
			state_special_flag = true;
			state_specialBuff.setLength(0);
		} else {
			String val = state_specialBuff.toString().trim();

			if (is_author_1) {
				firstAuthor = val;
				is_author_1 = false;
			} else if (is_author_2) {
				middleAuthor = val;
				is_author_2 = false;
			} else if (is_author_3) {
				lastAuthor = val;
				is_author_3 = false;
			} else if (is_author_4) {
				nickAuthor = val;
				is_author_4 = false;
			} else if (is_genre) {
				if (val.length() > 0) {
					if (book_genres == null) book_genres = new ArrayList<>();
					book_genres.add(val);
				}
				is_genre = false;
			} else if (is_book_title) {
				if (book_title == null && val.length() > 0)
					book_title = val;
				is_book_title = false;
			} else if (is_title) {
				addTestContent(val);
				is_title = false;
			}

			state_special_flag = false;
		}
	}

	/**
	 * Text made by a tag that starts a paragraph is read again from the tag's own '<'.
	 */
	private void addTagText(String s) {
		if (!text_present0)
			start_position_par = start_position_tag;
		addTextFromTag(s, false);
	}

	@Override
	protected boolean addNotes() {
		String href = getATTRValue(TAG_HREF);
		if (href == null) return false;

		addTagText('\u0001' + href + "\u0004");
		return true;
	}

	/**
	 * The cover image of the description is written as the cover mark; other images carry their
	 * binary id.
	 */
	@Override
	public boolean addImages() {
		String href = getATTRValue(TAG_HREF);
		if (href == null) return false;

		if (href.length() > 1 && href.charAt(0) == '#')
			href = href.substring(1);

		if ((Paragraph & 0x4000000000L) != 0) {
			if (coverName == null) coverName = href;
			addTagText('\u0002' + coverToText + '\u0003');
		} else {
			addTagText('\u0002' + href + '\u0003');
		}
		return false;
	}

	@Override
	protected boolean externPrepareTAG(int tag) {
		if (isOpened && !html_tag_closed && tag != TAG_BINARY) {
			String id = getATTRValue(TAG_ID);
			if (id != null)
				addtestLink(id);
		}

		switch (tag) {
		case TAG_XML:
			if (autoCodePage0 && isOpened) {
				String enc = getATTRValue(TAG_ENCODING);
				if (enc != null) {
					Integer cp = AlSymbols.encodingXMLMap.get(enc.trim().toLowerCase());
					// an 8-bit name in a UTF-16 file changes nothing
					if (cp != null && cp != 1200 && cp != 1201 && use_cpR != 1200 && use_cpR != 1201)
						setCodePage0(cp, false, -1);
				}
			}
			return true;

		case TAG_DESCRIPTION:
			if (html_tag_closed) {
				in_description = false;
			} else if (!html_tag_ended) {
				in_description = true;
				state_skipped_flag = true;
			}
			return true;

		case TAG_TITLE_INFO:
			if (html_tag_closed)
				in_title_info = false;
			else if (!html_tag_ended && in_description)
				in_title_info = true;
			return true;

		case TAG_BOOK_TITLE:
			if (in_title_info && isOpened) {
				if (html_tag_closed) {
					setSpecialText(false);
				} else if (!html_tag_ended) {
					is_book_title = true;
					setSpecialText(true);
				}
			}
			return true;

		case TAG_AUTHOR:
			if (in_title_info && isOpened) {
				if (html_tag_closed) {
					if (is_author) addAuthor();
					is_author = false;
				} else if (!html_tag_ended) {
					is_author = true;
				}
			}
			return true;

		case TAG_FIRST_NAME:
		case TAG_MIDDLE_NAME:
		case TAG_LAST_NAME:
		case TAG_NICKNAME:
			if (is_author && isOpened) {
				if (html_tag_closed) {
					setSpecialText(false);
				} else if (!html_tag_ended) {
					if (tag == TAG_FIRST_NAME)
						is_author_1 = true;
					else if (tag == TAG_MIDDLE_NAME)
						is_author_2 = true;
					else if (tag == TAG_LAST_NAME)
						is_author_3 = true;
					else
						is_author_4 = true;
					setSpecialText(true);
				}
			}
			return true;

		case TAG_GENRE:
			if (in_title_info && isOpened) {
				if (html_tag_closed) {
					setSpecialText(false);
				} else if (!html_tag_ended) {
					is_genre = true;
					setSpecialText(true);
				}
			}
			return true;

		case TAG_SEQUENCE:
			if (in_title_info && isOpened && !html_tag_closed)
				addSeries();
			return true;

		case TAG_COVERPAGE:
			if (html_tag_closed)
				in_coverpage = false;
			else if (!html_tag_ended && in_title_info)
				in_coverpage = true;
			return true;

		case TAG_ANNOTATION:
			if (in_description && !in_title_info)
				return true;
			if (html_tag_closed) {
				clearParagraphStyle(0x80000000000L);
				newParagraph();
				newEmptyStyleParagraph();
				if (in_description)
					state_skipped_flag = true;
			} else if (!html_tag_ended) {
				if (in_description)
					state_skipped_flag = false;
				newParagraph();
				setParagraphStyle(0x80000000000L);
			}
			return true;

		case TAG_IMAGE:
			if (!html_tag_closed) {
				if (in_coverpage && isOpened) {
					state_skipped_flag = false;
					newParagraph();
					setParagraphStyle(0x4000000000L);
					addImages();
					newParagraph();
					clearParagraphStyle(0x4000000000L);
					state_skipped_flag = true;
				} else {
					addImages();
				}
			}
			return true;

		case TAG_BODY:
			if (html_tag_closed) {
				closeOpenNotes();
				clearParagraphStyle(0x40000000000L);
				newParagraph();
				setParagraphStyle(262144L);
				section_count = 0;
				state_skipped_flag = true;
			} else if (!html_tag_ended) {
				state_skipped_flag = false;
				section_count = 0;
				newParagraph();
				isFirstParagraph = true;

				String name = getATTRValue(TAG_NAME);
				if (name != null) {
					setParagraphStyle(0x40000000000L);
					if (isOpened) {
						content_start = size;
						addContent(AlContent.addContent(name.trim(), content_start, 0));
					}
				}
			}
			return true;

		case TAG_SECTION:
			if (html_tag_closed) {
				clearULNumber();
				section_count--;
				newParagraph();
				if ((Paragraph & 0x40000000000L) == 0)
					setParagraphStyle(262144L);
				closeOpenNotes();
			} else if (!html_tag_ended) {
				section_count++;
				newParagraph();
				isFirstParagraph = true;
			}
			return true;

		case TAG_TITLE:
			if (html_tag_closed) {
				if (isOpened)
					setSpecialText(false);
				clearParagraphStyle(0x2000000000000L);
				newParagraph();
				newEmptyStyleParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(0x2000000000000L);
				if (isOpened) {
					is_title = true;
					content_start = size;
					setSpecialText(true);
				}
			}
			return true;

		case TAG_SUBTITLE:
			if (html_tag_closed) {
				clearParagraphStyle(0x4000000000000L);
				newParagraph();
				newEmptyStyleParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(0x4000000000000L);
			}
			return true;

		case TAG_EPIGRAPH:
			if (html_tag_closed) {
				clearParagraphStyle(0x100000000000L);
				newParagraph();
				newEmptyStyleParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				setParagraphStyle(0x100000000000L);
			}
			return true;

		case TAG_POEM:
			if (html_tag_closed) {
				clearParagraphStyle(0x400000000L);
				newParagraph();
				newEmptyStyleParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(0x400000000L);
			}
			return true;

		case TAG_STANZA:
			if (html_tag_closed) {
				clearParagraphStyle(0x200000000L);
				newParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(0x200000000L);
			}
			return true;

		case TAG_V:
			newParagraph();
			if (html_tag_closed)
				clearParagraphStyle(0x2000000000L);
			else if (!html_tag_ended)
				setParagraphStyle(0x2000000000L);
			return true;

		case TAG_TEXT_AUTHOR:
			if (html_tag_closed) {
				clearParagraphStyle(0x200000000000L);
				newParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				setParagraphStyle(0x200000000000L);
			}
			return true;

		case TAG_CITE:
			if (html_tag_closed) {
				clearParagraphStyle(0x800000000000L);
				newParagraph();
				newEmptyStyleParagraph();
			} else if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(0x800000000000L);
			}
			return true;

		case TAG_P:
		case TAG_TR:
			newParagraph();
			return true;

		case TAG_TABLE:
			newParagraph();
			// the table's markup, from after <table> up to </table>, is shown whole through the
			// link "table:<its start>" on the table mark
			if (is_support_table && !html_tag_ended) {
				if (!html_tag_closed) {
					table_start = start_position + 1;
					addTagText("\u0001table:" + table_start + '\u0004');
					setTextStyle(4);
					addTextFromTag('\u0002' + tableToText + '\u0003', false);
					clearTextStyle(4);
					newParagraph();
				} else if (isOpened && table_start > 0) {
					addTable(AlTable.addTable(ta0 == null ? 0 : ta0.size(), table_start, start_position_tag));
					table_start = 0;
				}
			}
			return true;

		case TAG_TD:
		case TAG_TH:
			if (!html_tag_closed)
				addTextFromTag(" ", false);
			return true;

		case TAG_EMPTY_LINE:
			newParagraph();
			newEmptyTextParagraph();
			return true;

		case TAG_A:
			if (html_tag_closed) {
				if ((Paragraph & 4L) != 0)
					clearTextStyle(4);
			} else if (!html_tag_ended && addNotes()) {
				setTextStyle(4);
			}
			return true;

		case TAG_STRONG:
			if (html_tag_closed)
				clearTextStyle(1);
			else if (!html_tag_ended)
				setTextStyle(1);
			return true;

		case TAG_EMPHASIS:
			if (html_tag_closed)
				clearTextStyle(2);
			else if (!html_tag_ended)
				setTextStyle(2);
			return true;

		case TAG_SUP:
			if (html_tag_closed)
				clearTextStyle(8);
			else if (!html_tag_ended)
				setTextStyle(8);
			return true;

		case TAG_SUB:
			if (html_tag_closed)
				clearTextStyle(16);
			else if (!html_tag_ended)
				setTextStyle(16);
			return true;

		case TAG_STRIKETHROUGH:
			if (html_tag_closed)
				clearTextStyle(64);
			else if (!html_tag_ended)
				setTextStyle(64);
			return true;

		case TAG_CODE:
			if (html_tag_closed)
				clearTextStyle(128);
			else if (!html_tag_ended)
				setTextStyle(128);
			return true;

		case TAG_BINARY:
			if (html_tag_closed) {
				if (binary_name != null && isOpened)
					addImage(AlImage.addImage(binary_name, binary_start, start_position_tag, 0x100));
				binary_name = null;
			} else if (!html_tag_ended) {
				binary_name = getATTRValue(TAG_ID);
				binary_start = start_position + 1;
				state_skipped_flag = true;
				state_parser = STATE_HTML_SKIP;
			}
			return true;
		}

		return false;
	}
}
