/*
 * Reads a tagged ODT document through the inherited tag parser. It forces UTF-8 and starts with
 * state_skipped_flag set and state_parser at 17. externPrepareTAG receives the name hash of each
 * tag and splits into three branches: closing tags, opening tags and self-closed tags, each
 * returning true when it consumed the tag. Opening and closing some tags moves a shared skip_count
 * up and down, and paired branches set and clear the same paragraph style bits and the title
 * capture done through setSpecialText.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

public class UODT extends UHTML_PARS {

	public UODT(AlFiles aFiles) {
		super(aFiles);

		ident = "ODT";
		canChangeCodePage = false;
		isEditAndView = 1;
	}

	@Override
	public void openFormat(int RealUseCodePage, int forceCodePage) {
		Log.i("open file " + ident, "start");
		// isOpened stays true only for the length of this parse, and several handlers below do
		// their extra work only while it is set.
		isOpened = true;
		size = 0;

		autoCodePage0 = false;
		parser_position = 0;
		// Both arguments are ignored and the code page is always 65001.
		use_cpR = 65001;
		setCodePage0(use_cpR, false, -1);

		state_parser = 17;
		state_skipped_flag = true;

		Parser(parser_position, real_file_size);

		isOpened = false;
		Log.i("open file " + ident, "stop");
	}

	// tag and attribute codes are hash codes of their names
	@Override
	public final boolean isNeedAttribute(int tag) {
		// These four codes are added to the base set so their values can be read with getATTRValue
		// later: 3211051 in addImages, 3373707 for links and 3355 in the id scan.
		boolean addin = false;
		switch (tag) {
		case 3355: case 3211051: case 3373707: case 3575610: // id, href, name, type
			addin = true;
		}
		return addin || super.isNeedAttribute(tag);
	}

	@Override
	public boolean addImages() {
		// Inserts the attribute value as tag text between a char 2 and a char 3 marker. Nothing is
		// added when the attribute is absent, and the method always returns false.
		String test = getATTRValue(3211051);
		if (test == null)
			getATTRValue(3211051);

		if (test != null)
			addTextFromTag((char) 2 + test + (char) 3, false);

		return false;
	}

	@Override public boolean externPrepareTAG(int code) {
		if (html_tag_closed) {
			switch (code) {
			// Closing a skip tag lowers the nesting count without letting it go below zero. For
			// example, two nested opens give skip_count 2. The first close leaves 1 and keeps
			// state 17, and the second reaches 0 and clears state_skipped_flag.
			case -907685685:
			case 3198432:
			case 109780401:
			case 1110150758:
				if (skip_count > 0)
					skip_count--;
				if (skip_count == 0)
					state_skipped_flag = false;
				else
					state_parser = 17;
				return true;
			case 97:
				// Style 4 is cleared only if it is set, which happens when the matching opening 97
				// tag got true from addNotes.
				if ((Paragraph & 4L) != 0)
					clearTextStyle(4);
				return true;
			case 112:
			case 3200:
			case 3216:
			case 99473:
			case 97692013:	newParagraph();									return true;
			case 3712: clearTextStyle(128);									return true;
			case 3029410:
				// The opening branch cleared skipping for this tag, so its close turns skipping
				// back on and moves the paragraph onto style 262144.
				state_skipped_flag = true;
				clearParagraphStyle(4398046511104L);
				newParagraph();
				setParagraphStyle(262144L);
				return true;
			case 3053911:
			case 1303202319:
				clearParagraphStyle(140737488355328L);
				newParagraph();
				// Falls through so that closing these tags also ends the heading style and the
				// title capture of case 3273.
				newEmptyTextParagraph();
				// fall through
			case 3273:
				clearParagraphStyle(562949953421312L);
				newParagraph();
				newEmptyStyleParagraph();
				// setSpecialText(false) turns the captured heading text into a content entry, and
				// this happens only while the file is being opened.
				if (isOpened)
					setSpecialText(false);
				return true;
			case 104:
			case 3274: case 3275: case 3276: case 3277:
			case 3278: case 3279: case 3280: case 3281:
				clearParagraphStyle(1125899906842624L);
				newParagraph();
				newEmptyStyleParagraph();
				if (isOpened)
					setSpecialText(false);
				return true;
			}
			return false;
		}

		// On opening and self-closed tags, the first id attribute that is not empty is registered
		// as a link target, and only while opening.
		if (html_atrcount0 > 0 && isOpened) {
			for (int i = 0; i < html_atrcount0; i++) {
				if (arrAtr.get(i).aName == 3355 && arrAtr.get(i).aValue.length() > 0) {
					addtestLink(arrAtr.get(i).aValue.toString());
					break;
				}
			}
		}

		if (!html_tag_ended) {
			switch (code) {
			case -1270571294:
			case 3453:
				if (isOpened) newParagraph();
				// Adds a list bullet followed by a no-break space (char 160) as tag text.
				addTextFromTag("\u2022" + (char) 160, true);
				return true;
			case -907685685:
			case 109780401:
			case 1110150758:

				// Opening a skip tag raises the nesting count that the closing branch lowers.
				skip_count++;
				state_skipped_flag = true;
				state_parser = 17;

				return true;
			case 97:
				if (addNotes())
					setTextStyle(4);
				return true;
			case 112:
			case 3200:
			case 3216:
			case 99473:
			case 97692013:	newParagraph();								return true;
			case 3152:
			case 1970241253:	newParagraph();							return true;
			case 3712: setTextStyle(128);									return true;
			case 3029410:
				state_skipped_flag = false;
				skip_count = 0;
				if (isOpened) newParagraph();
				return true;
			case 3053911:
			case 1303202319:
				newParagraph();
				newEmptyTextParagraph();
				setParagraphStyle(140737488355328L);
				return true;
			case 110371416:
				// Book-title capture starts only when style bit 0x10000000 is already set, and
				// case 3198432 below is what sets that bit. So this applies only inside an
				// enclosing 3198432 block, and either way control falls through to it.
				if ((Paragraph & 0x10000000L) != 0) {
					is_book_title = true;
					setSpecialText(true);
				}
				// fall through
			case 3198432:
				if (isOpened) {
					newParagraph();
					setParagraphStyle(268435456L);
				}
				return true;
			case 100313435:
				addImages();
				return true;
			case 1448951051:
			case 2005378358:
				if (isOpened) {
					String test = getATTRValue(3373707);
					if (test != null)
						addtestLink(test);
				}
				return true;
			case 3273:
				newParagraph();
				newEmptyStyleParagraph();

				setParagraphStyle(262144L);
				setParagraphStyle(562949953421312L);
				if (isOpened) {
					// section_count is 0 for this heading and 1 for the others. content_start
					// records the output position where the captured heading text begins.
					section_count = 0;
					is_title = true;
					content_start = size;
					setSpecialText(true);
				}
				return true;
			case 104:
			case 3274: case 3275: case 3276: case 3277:
			case 3278: case 3279: case 3280: case 3281:
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(1125899906842624L);
				if (isOpened) {
					section_count = 1;
					is_title = true;
					content_start = size;
					setSpecialText(true);
				}
				return true;
			}

		} else {
			switch (code) {
			case -1291299354:
			case 112: case 3200: case 3216: case 99473:
				newParagraph(); newEmptyTextParagraph();
				return true;
			case 115:
			case 114581:
				// These self-closed tags emit a single space.
				doTextChar1(' ', false);
				return true;
			case 3152:
			case 1970241253:
				newParagraph();
				setParagraphStyle(262144L);
				return true;
			case 100313435:
				addImages();
				return true;
			case 1448951051:
			case 2005378358:
				if (isOpened) {
					String test = getATTRValue(3373707);
					if (test != null)
						addtestLink(test);
				}
				return true;
			case 104:
			case 3273: case 3274: case 3275: case 3276: case 3277:
			case 3278: case 3279: case 3280: case 3281:
				newParagraph();
				newEmptyStyleParagraph();
				return true;
			}
		}
		return false;
	}
}
