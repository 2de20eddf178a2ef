/*
 * Feeds the whole file through the inherited HTML parser and passes its events to a UAddonHandler:
 * every text character goes to characters, and in table-of-contents mode the listed tag hashes
 * become start or end element calls.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

public class UAddonFile extends UHTML_PARS {
	private UAddonHandler handler = null;
	public final static int OPEN_EPUB_TOC = 1;
	
	private int open_mode = 0;
	
	public UAddonFile(AlFiles mFiles, UAddonHandler mHandler) {
		super(mFiles);
		handler = mHandler;
	}
	
	@Override
	public void openFormat(int flags, int option) {
		isOpened = true;

		// The option picks which tag set externPrepareTAG forwards; any value other than
		// OPEN_EPUB_TOC forwards no tags.
		open_mode = option;
		
		size = 0;
		autoCodePage0 = false;
		
		parser_position = 0;
		use_cpR = 65001;
		setCodePage0(use_cpR, false, -1);

		state_parser = 0;
		state_skipped_flag = false;
		
		Parser(parser_position, aFiles.getSize());
		
		isOpened = false;
	}

	protected void doTextChar1(char chh, boolean secondPass) {
		handler.characters(chh);
	}

	@Override
	public boolean externPrepareTAG(int tag) {
		switch (open_mode) {
			case OPEN_EPUB_TOC:
				// hash codes of the table of contents tag names (e.g. 108899 is "ncx", 3556653 is "text")
				switch (tag) {
					case -1052555943 :
					case 108899 :
					case 3556653 :
					case 951530617 :
					case 2105086897 :
					case 2109205069 :

						// A closing tag gives endElement; otherwise startElement receives the
						// first html_atrcount0 parsed attributes.
						if (html_tag_closed)
							handler.endElement(tag);
						else
							handler.startElement(tag, arrAtr, html_atrcount0);
						return true;
				}
				break;
			default:
				break;
		}
		return true;
	}
}
