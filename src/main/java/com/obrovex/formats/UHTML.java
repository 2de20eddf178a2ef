/*
 * Detects HTML and turns each parsed tag into paragraph breaks, text and paragraph style bits,
 * skipped regions, link targets, images and captured title text. externPrepareTAG takes one of
 * three paths: a closing tag undoes what its opening case set, a self-ended tag handles only
 * breaks, images and named anchors, and an opening tag sets styles or starts skipping. Nested
 * head, style and script regions share skip_count, so skipping ends only when the outermost one
 * closes, while body resets the count outright. Title and heading text is gathered through
 * setSpecialText only while isOpened is true.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

public class UHTML extends UHTML_PARS {

	/**
	 * True when the start of the file, read as a single-byte page or as either UTF-16 order,
	 * holds an html, head or body tag or an HTML doctype.
	 */
	public static boolean isHTML(AlFiles aFiles) {
		// The pages are tried in turn and the first match wins; under 1252 a UTF-16 file reads as
		// "<", zero, "h", zero and so on, so "<html" can only be found once the buffer is read as
		// 1200 or 1201.
		int[] cps = {1252, 1200, 1201};

		for (int cp : cps) {
			char[] buf = new char[2048];
			getTestBuffer(aFiles, cp, buf);

			// Lowercasing makes the test case-insensitive, so "<HTML>" and "<!DOCTYPE HTML" both
			// match.
			String s = String.copyValueOf(buf).toLowerCase();
			if (s.contains("<html") || s.contains("<!doctype html") || s.contains("<head") || s.contains("<body"))
				return true;
		}
		return false;
	}

	public UHTML(AlFiles aFiles) {
		super(aFiles);
		ident = "HTML";
		canChangeCodePage = true;
		isEditAndView = 1;
	}

	/**
	 * Text made by a tag that starts a paragraph is read again from the tag's own '<'.
	 */
	private void addTagText(String s, boolean special) {
		if (!text_present0)
			start_position_par = start_position_tag;
		addTextFromTag(s, special);
	}

	@Override
	protected boolean addNotes() {
		// Notes and images follow the same rule as addTagText, so a paragraph that begins with a
		// link or picture also starts at that tag.
		if (!text_present0)
			start_position_par = start_position_tag;
		return super.addNotes();
	}

	@Override
	public boolean addImages() {
		if (!text_present0)
			start_position_par = start_position_tag;
		return super.addImages();
	}

	private void openSkip() {
		// The counter lets regions nest, e.g. "<head><style>...</style>" stays skipped after
		// </style> because the count is still 1 until </head>.
		skip_count++;
		state_skipped_flag = true;
		state_parser = STATE_HTML_SKIP;
	}

	private void closeSkip() {
		// A close tag with nothing open, such as a stray </script>, leaves the count at zero and
		// just clears the skip flag.
		if (skip_count > 0)
			skip_count--;
		if (skip_count == 0)
			state_skipped_flag = false;
		else
			state_parser = STATE_HTML_SKIP;
	}

	/**
	 * Text stays skipped until html or body opens; head, style and script skip it again up to
	 * their end.
	 */
	@Override
	protected boolean externPrepareTAG(int tag) {
		// Closing tags: each case clears the style or state its opening case below set.
		if (html_tag_closed) {
			switch (tag) {
			case TAG_HEAD:
			case TAG_STYLE:
			case TAG_SCRIPT:
				closeSkip();
				return true;

			case TAG_TITLE:
				if (is_book_title)
					setSpecialText(false);
				return true;

			case TAG_BODY:
				closeOpenNotes();
				newParagraph();
				return true;

			case TAG_A:
				// The link style is cleared only if present, because an opening a sets style 4
				// only when addNotes returned true.
				if ((Paragraph & 4L) != 0)
					clearTextStyle(4);
				return true;

			case TAG_B:
			case TAG_STRONG:
				clearTextStyle(1);
				return true;

			case TAG_I:
			case TAG_EM:
			case TAG_DFM:
				clearTextStyle(2);
				return true;

			case TAG_U:
			case TAG_INS:
				clearTextStyle(32);
				return true;

			case TAG_S:
			case TAG_STRIKE:
			case TAG_DEL:
				clearTextStyle(64);
				return true;

			case TAG_SUB:
				clearTextStyle(16);
				return true;

			case TAG_SUP:
				clearTextStyle(8);
				return true;

			case TAG_TT:
			case TAG_CODE:
				clearTextStyle(128);
				return true;

			case TAG_P:
			case TAG_DIV:
			case TAG_DD:
			case TAG_DT:
			case TAG_LI:
			case TAG_TR:
			case TAG_TABLE:
			case TAG_CENTER:
				newParagraph();
				return true;

			case TAG_UL:
			case TAG_OL:
				newParagraph();
				// Opening ul and ol increment the list number, so closing decrements it to keep
				// nesting balanced.
				decULNumber();
				return true;

			case TAG_PRE:
				clearParagraphStyle(0x1000000000000L);
				newParagraph();
				state_code_flag = false;
				return true;

			case TAG_BLOCKQUOTE:
			case TAG_CITE:
				clearParagraphStyle(0x800000000000L);
				newParagraph();
				newEmptyTextParagraph();
				return true;

			case TAG_H1:
				if (isOpened)
					setSpecialText(false);
				clearParagraphStyle(0x2000000000000L);
				newParagraph();
				newEmptyStyleParagraph();
				isFirstParagraph = true;
				return true;

			case TAG_H2:
			case TAG_H3:
			case TAG_H4:
			case TAG_H5:
			case TAG_H6:
			case TAG_H7:
			case TAG_H8:
			case TAG_H9:
				if (isOpened)
					setSpecialText(false);
				clearParagraphStyle(0x4000000000000L);
				newParagraph();
				newEmptyStyleParagraph();
				return true;
			}
			// Closing tags with no case here, such as </td>, are reported as not handled.
			return false;
		}

		// For every tag that is not a closing one, an id is registered as a link target on the
		// first pass, before the self-ended and opening switches.
		if (isOpened) {
			String id = getATTRValue(TAG_ID);
			if (id != null)
				addtestLink(id);
		}

		// Self-ended tags: "<p/>" gives a break plus an empty text paragraph, while "<br/>" gives
		// only the break.
		if (html_tag_ended) {
			switch (tag) {
			case TAG_P:
			case TAG_DIV:
			case TAG_DD:
			case TAG_DT:
				newParagraph();
				newEmptyTextParagraph();
				return true;

			case TAG_BR:
			case TAG_HR:
				newParagraph();
				return true;

			case TAG_IMG:
			case TAG_IMAGE:
				addImages();
				return true;

			case TAG_A:
				if (isOpened) {
					String name = getATTRValue(TAG_NAME);
					if (name != null)
						addtestLink(name);
				}
				return true;
			}
			return false;
		}

		switch (tag) {
		case TAG_HTML:
			// html ends the skip that text starts in, unless a head, style or script region is
			// still open.
			if (skip_count == 0)
				state_skipped_flag = false;
			return true;

		case TAG_HEAD:
		case TAG_STYLE:
		case TAG_SCRIPT:
			openSkip();
			return true;

		case TAG_TITLE:
			if (isOpened && book_title == null) {
				is_book_title = true;
				setSpecialText(true);
			}
			return true;

		case TAG_BODY:
			// body forces the count to zero, so an unclosed head or script cannot hide the body
			// text.
			skip_count = 0;
			state_skipped_flag = false;
			newParagraph();
			isFirstParagraph = true;
			return true;

		case TAG_A:
			if (isOpened) {
				String name = getATTRValue(TAG_NAME);
				if (name != null)
					addtestLink(name);
			}
			if (addNotes())
				setTextStyle(4);
			return true;

		case TAG_B:
		case TAG_STRONG:
			setTextStyle(1);
			return true;

		case TAG_I:
		case TAG_EM:
		case TAG_DFM:
			setTextStyle(2);
			return true;

		case TAG_U:
		case TAG_INS:
			setTextStyle(32);
			return true;

		case TAG_S:
		case TAG_STRIKE:
		case TAG_DEL:
			setTextStyle(64);
			return true;

		case TAG_SUB:
			setTextStyle(16);
			return true;

		case TAG_SUP:
			setTextStyle(8);
			return true;

		case TAG_TT:
		case TAG_CODE:
			setTextStyle(128);
			return true;

		case TAG_P:
		case TAG_DIV:
		case TAG_DD:
		case TAG_DT:
		case TAG_BR:
		case TAG_HR:
		case TAG_TR:
		case TAG_TABLE:
		case TAG_CENTER:
			newParagraph();
			return true;

		case TAG_TD:
		case TAG_TH:
			// Cells are separated by a space rather than a break; the row break comes from tr.
			addTextFromTag(" ", false);
			return true;

		case TAG_UL:
		case TAG_OL:
			newParagraph();
			incULNumber();
			return true;

		case TAG_LI:
			newParagraph();
			addTagText(listAdd0, true);
			return true;

		case TAG_IMG:
		case TAG_IMAGE:
			addImages();
			return true;

		case TAG_PRE:
			newParagraph();
			setParagraphStyle(0x1000000000000L);
			state_code_flag = true;
			return true;

		case TAG_BLOCKQUOTE:
		case TAG_CITE:
			newParagraph();
			newEmptyTextParagraph();
			setParagraphStyle(0x800000000000L);
			return true;

		case TAG_H1:
			newParagraph();
			newEmptyStyleParagraph();
			setParagraphStyle(262144L);
			setParagraphStyle(0x2000000000000L);
			if (isOpened) {
				// section_count is 0 for h1 and 1 for h2 to h9, and content_start records the
				// current size so the heading is tied to where its text begins.
				section_count = 0;
				is_title = true;
				content_start = size;
				setSpecialText(true);
			}
			return true;

		case TAG_H2:
		case TAG_H3:
		case TAG_H4:
		case TAG_H5:
		case TAG_H6:
		case TAG_H7:
		case TAG_H8:
		case TAG_H9:
			newParagraph();
			newEmptyStyleParagraph();
			setParagraphStyle(0x4000000000000L);
			if (isOpened) {
				section_count = 1;
				is_title = true;
				content_start = size;
				setSpecialText(true);
			}
			return true;
		}
		return false;
	}
}
