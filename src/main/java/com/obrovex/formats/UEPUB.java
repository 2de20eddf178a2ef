package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FEPUB;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UEPUB extends UHTML_PARS {
	private static final int I_NCX = 1 << 0;
	private static final int I_NAVMAP = 1 << 1;
	private static final int I_NAVPOINT = 1 << 2;
	private static final int I_NAVLABEL = 1 << 3;
	private static final int I_TEXT = 1 << 4;

	private static final String TOC_NCX = "ncx";
	private static final String TOC_NAVMAP = "navMap";
	private static final String TOC_NAVPOINT = "navPoint";
	private static final String TOC_NAVLABEL = "navLabel";
	private static final String TOC_SRC = "src";
	private static final String TOC_TEXT = "text";
	private static final String TOC_CONTENT = "content";

	private static int MAX_NOTE_SIZE = 512;
	
	private int active_file01 = 4095;

	/* constructors --------------- */
	public UEPUB(AlFiles parent) {
		super(parent);

		ident = "EPUB";
		canChangeCodePage = false;
		isEditAndView = 1;
	}

	/* methods -------------------- */
	
	private void loadCSSStyle() {
		int i = 0;
		while (true) {
			String s = ((FEPUB)aFiles).getStyleFile(i++);
			if (s == null || s.length() < 0)
				break;
			if (s.charAt(0) != '/')
				s = "/" + s;
			int num = aFiles.getAddonFileNum(s);
			if (num == -1) continue;
			int size = aFiles.getAddonFileSize(num);
			if (size != 0) {
				byte[] res = new byte[size];
				if (aFiles.fillExtermalFile(num, res)) {
						cssStyle.parser(res, 65001);
				}
			}
		}
	}
	
	private boolean note_section_present = false;
	
	@Override
	public void openFormat(int option, int dstCodePage) {
		Log.i("open file " + ident, "start");
		this.isOpened = true;

		this.coverName = ((FEPUB)aFiles).getCoverImage();
		this.size = 0;
		this.autoCodePage0 = false;
		this.parser_position = 0;
		this.use_cpR = 65001;
		setCodePage0(this.use_cpR, false, -1);
		this.state_parser = 17;
		this.state_skipped_flag = true;
		
		Log.e("before parser", Long.toString(System.currentTimeMillis()));
		loadCSSStyle();
		Parser(this.parser_position, this.real_file_size);
		Log.e("end parser", Long.toString(System.currentTimeMillis()));
		loadTOC();
		Log.e("end toc", Long.toString(System.currentTimeMillis()));
		
		this.isOpened = false;
		Log.i("open file " + ident, "stop");
	}

	private void loadTOC() {
		// element ids are hash codes of the lower-case element names
		UAddonHandler ex = new UAddonHandler() {
			int state = 0;
			int toc_point = -1;
			int toc_section = -1;

			StringBuilder sb = new StringBuilder();

			private HashMap<String, AlLink> map = null;

			@Override
			public void startElement(int uri, ArrayList<UHTMLTag> attributes,
					int len) {

				if (uri == 108899) { // ncx
					state = I_NCX;
				} else if ((uri == -1052555943) && (state == I_NCX)) { // navmap
					state = state | I_NAVMAP;
				} else if ((uri == 2109205069)
						&& ((state == (I_NCX | I_NAVMAP)) || (state == (I_NCX
								| I_NAVMAP | I_NAVPOINT)))) { // navpoint
					toc_section++;
					if (toc_section == 0) {
						state = state | I_NAVPOINT;
					} else {
						if ((toc_point != -1) && (sb.length() > 0)) {
							addContent(AlContent.addContent(
									sb.toString(), toc_point,
									toc_section));
							toc_point = -1;
						}
					}
				} else if ((uri == 2105086897)
						&& (state == (I_NCX | I_NAVMAP | I_NAVPOINT))) {
					state = state | I_NAVLABEL;
				} else if ((uri == 3556653)
						&& (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL))) { // text
					state = state | I_TEXT;
					sb.setLength(0);
				} else if ((uri == 951530617) && (state == (I_NCX | I_NAVMAP | I_NAVPOINT))) {
					toc_point = -1;
					String src = getATTRValue(114148, attributes, len); // src
					if ((src != null) && (src.startsWith("./"))) {
						src = src.substring(2);
					}
					if ((src != null) && (src.length() > 0)) {
						if (lnk != null) {
							AlLink link;

							if ((link = getAddrFromLink(src)) != null)
								toc_point = link.positionS;
						}
					}
					if ((toc_point != -1) && (sb.length() > 0)) {
						addContent(AlContent.addContent(
								sb.toString(), toc_point, toc_section));
						toc_point = -1;
					}
				}
			}

			private void initMap() {
				map = new HashMap<String, AlLink>();
				int cnt = lnk.size();
				for (int i = 0; i < cnt; i++) {
					AlLink l = UEPUB.this.lnk.get(i);
					map.put(l.name, l);
				}
			}
			
			public AlLink getAddrFromLink(String fileName) {
				AlLink res = null;
				String pn = ((FEPUB)aFiles).getTocFileName();
				if (pn != null) {
					String s = aFiles.getRealExternalFileName(pn, fileName);
					if (map == null) {
						initMap();
					}
					if (map != null) {			
						res = map.get(s);
						if (res != null)
							return res;
					}
				}
				
				Log.d("epub content", "slow way");
				
				int cnt = lnk.size();
				
				for (int i = 0 ; i < cnt; i++) {
					AlLink m = lnk.get(i);
					if (m.name.endsWith("/" + fileName)) {
						return m;
					}
				}
				
				// try decode symbols
				for (int i = 0 ; i < cnt; i++) {
					AlLink m = lnk.get(i);
					if (m.name.endsWith("/" + URLDecoder.decode(fileName))) {
						return m;
					}
				}
				
				Log.d("epub content no found", fileName);
				
				return res;
			}

			@Override
			public void characters(char data) {
				if (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL | I_TEXT))
					this.sb.append(data);
			}

			@Override
			public void endElement(int uri) {
				if (uri == 108899) { // ncx
					state = 0;
				} else if ((uri == -1052555943) && (state == (I_NCX | I_NAVMAP))) { // navmap
					state = state & ~I_NAVMAP;
				} else if ((uri == 2109205069)
						&& (state == (I_NCX | I_NAVMAP | I_NAVPOINT))) { // navpoint
					if (toc_section > 0)
						toc_section--;
					else if (toc_section == 0) {
						toc_section--;
						state = state & ~I_NAVPOINT;
					}
				} else if ((uri == 2105086897)
						&& (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL))) {
					state = state & ~I_NAVLABEL;
				} else if ((uri == 3556653)
						&& (state == (I_NCX | I_NAVMAP | I_NAVPOINT | I_NAVLABEL | I_TEXT))) { // text
					state = state & ~I_TEXT;
				}
			}
		};

		try {
			((FEPUB)this.aFiles).getTOC2(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doSpecialGetParagraph(long position, int code, long param[], int lparam[]) {
		Paragraph = position;

		int tk = code & 0x8000FFFF;
		if ((code & 0x80000000) != 0)
			tk = -1;
		
		active_file01 = (code >> 16) & 0xFFF;
		
		if (tk != use_cpR)
			setCodePage0(tk, false, -1);
		
		state_skipped_flag = (code & 0x10000000) != 0;
		state_code_flag = (code & 0x20000000) != 0;
	}
	
	@Override
	protected void formatAddonInt() {
		pariType = Paragraph;
		
		parAddon = use_cpR & 0x8000FFFF;
		
		parAddon += (active_file01 & 0xFFF) << 16;
		if (state_skipped_flag)
			parAddon += 0x10000000;
		if (state_code_flag)
			parAddon += 0x20000000;	
	}
	
	@Override public boolean addImages() {
		if (active_file01 == 4095)
			return super.addImages();
		
		String val = null;
		
		val = getATTRValue(114148);
		if (val == null)
			val = getATTRValue(3211051);
		if (val != null) {
			val = aFiles.getRealExternalFileName(aFiles.getEPUBContent(active_file01).fileNameFull, val);
			if (val != null) {
				boolean flag;
				
				flag = (coverName != null) ? val.toLowerCase().contentEquals(coverName.toLowerCase()) : false;
				
				// the cover image gets a paragraph of its own
				if (flag && isOpened) {
					newParagraph();
					setParagraphStyle(274877906944L);
				}
				
				addTextFromTag('\u0002' + val + "\u0003", false);

				if (flag && isOpened) {
					newParagraph();
					clearParagraphStyle(274877906944L);
				}
			}
		}
		
		return false;
	}
	
	@Override protected boolean addNotes() {
		String val = getATTRValue(3211051);
		if (val != null) {
			if ((active_file01 != 4095) && val.length() > 0 && !val.toLowerCase().contains(":")) {
				if (val.charAt(0) != '#')
					val =  aFiles.getRealExternalFileName(aFiles.getEPUBContent(active_file01).fileNameFull, val);
				else
					val =  aFiles.getEPUBContent(active_file01).fileNameFull + val;
			}
			try {val = URLDecoder.decode(val);} catch (Exception e) {}
			
			addTextFromTag('\u0001' + val + "\u0004", false);
			return true;
		}

		if (isOpened) {
			val =  getATTRValue(3373707);
			if (val != null && aFiles.getEPUBContent(active_file01).fileNameFull != null && aFiles.getEPUBContent(active_file01).fileNameFull.length() > 0) {
				addtestLink(aFiles.getEPUBContent(active_file01).fileNameFull + "#" + val);
			}
		}
		return false;
	}
	
	@Override protected void customFormatPrepare() {
		
		if (note_section_present)
			return;

		if (lnk != null) {
			int i = 0;
			int f, k;
			int e, nc;
			int ee = 0;
			while (i < lnk.size()) {
				AlLink lal = lnk.get(i);

				e = lal.positionS;
				
				nc = (lal.iType == 1) ? 1 : 0;
				for (k = i + 1; k < lnk.size(); k++) {
					AlLink lal1 = lnk.get(k);
					ee = lal1.positionS;
					if (ee == e) {
						if (lal1.iType == 1)
							nc = 1;
						continue;
					}
					if (nc != 0 || ee - e <= MAX_NOTE_SIZE)
						for (; i < k; i++) {
							lnk.get(i).iType |= 1; 
							lnk.get(i).positionE = ee; 
						}
					i = k - 1;
					break;
				}
					
				// the links up to the end share one position
				if (k >= lnk.size() && (nc != 0 || ee - e <= MAX_NOTE_SIZE)) {
					for (f = i; f < lnk.size(); f++) {
						lnk.get(f).iType |= 1;
						lnk.get(f).positionE = size; 
					}
				}
				
				i++;
			}
		}
		
		super.customFormatPrepare();
	}	

	@Override
	protected void addtestLink(String justLink) {
		if (isOpened)
			addLink(AlLink.addLink(justLink, size, (Paragraph & 0x40000000000L) != 0L ? 1 : 0));
	}
	
	protected void addBookAuthor(String author) {
		if (book_authors == null)
			book_authors = new ArrayList<String>();
		
		book_authors.add(author.trim());
	}	
	
	// tag ids are hash codes of the lower-case tag names
	@Override public boolean externPrepareTAG(int curTag) {

		if (html_tag_closed) {

			if (curTag == 112 || curTag == 99473 || curTag == 3536714)
				decStylePoint(curTag);
			
			switch (curTag) {
			case 97: // a
				if ((Paragraph & 4L) != 0L) {
					clearTextStyle(4);
				}
				return true;

			case 98: // b
			case -891980137:
				clearTextStyle(1);
				return true;

			case -1305639139:
				closeOpenNotes();
				active_file01 = 4095;
				clearParagraphStyle(4398046511104L);
				return true;

			case -907685685:
			case 3198432: // head
			case 109780401: // style
				if (skip_count > 0)
					skip_count--;
				if (skip_count == 0)
					state_skipped_flag = false;
				else
					state_parser = 17;
				clearParagraphStyle(268435456L);
				return true;

			case -891985998:
			case 115: // s
			case 99339: // del
				clearTextStyle(64);
				return true;

			case -450004177:
				if (isOpened)
					clearParagraphStyle(268435456L);
				return true;

			case 105: // i
			case 3240: // em
			case 99371:
				clearTextStyle(2);
				return true;

			case 112: // p
			case 3200: // dd
			case 3216: // dt
			case 99473: // div
				newParagraph();
				return true;

			case 117: // u
			case 104430: // ins
				clearTextStyle(32);
				return true;

			case 3710: // tr
				clearParagraphStyle(1688931464642560L);
				return true;

			case 3712: // tt
				clearTextStyle(128);
				return true;

			case 111267: // pre
				clearParagraphStyle(281474976710656L);
				newParagraph();
				
				state_code_flag = false;
				
				return true;				

			case 114240: // sub
				clearTextStyle(16);
				return true;

			case 114254: // sup
				clearTextStyle(8);
				return true;

			case 3029410: // body
				closeOpenNotes();
				clearParagraphStyle(4398046511104L);
				newParagraph();
				setParagraphStyle(262144L);
				return true;

			case 3053911: // cite
			case 1303202319:
				clearParagraphStyle(140737488355328L);
				newParagraph();
				newEmptyTextParagraph();
				return true;

			case 3059181: // code
				clearTextStyle(128);
				return true;

			case 110371416: // title
				if ((Paragraph & 0x10000000L) != 0L && is_book_title)
					setSpecialText(false);
				return true;

			case 1028554796:
				if ((Paragraph & 0x10000000L) != 0L && is_author)
					setSpecialText(false);
				return true;

			case 3273: // h1
				clearParagraphStyle(562949953421312L);
				newParagraph();
				newEmptyStyleParagraph();
				isFirstParagraph = true;
				return true;

			case 3274:
			case 3275:
			case 3276:
			case 3277:
			case 3278:
			case 3279:
			case 3280:
			case 3281:
				clearParagraphStyle(1125899906842624L);
				newParagraph();
				newEmptyStyleParagraph();
				return true;
			}
			return false;
		}else{

			if (html_atrcount0 > 0)
				if (isOpened && active_file01 != 0 && active_file01 != 4095) {
					String val = getATTRValue(3355);

					if (val != null && aFiles.getEPUBContent(active_file01).fileNameFull != null && aFiles.getEPUBContent(active_file01).fileNameFull.length() > 0) {
						addtestLink(aFiles.getEPUBContent(active_file01).fileNameFull + "#" + val);
					}
				}
			
			if (html_tag_ended) {
				switch (curTag) {
				case 112: // p
				case 3200: // dd
				case 3216: // dt
				case 99473: // div
					newParagraph();
					newEmptyTextParagraph();
					return true;
					
				case 3152: // br
				case 3338: // hr
					newParagraph();
					return true;
					
				case 104387: // img
				case 100313435:
					addImages();
					return true;
					
				case 3273:
				case 3274:
				case 3275:
				case 3276:
				case 3277:
				case 3278:
				case 3279:
				case 3280:
				case 3281:
					newParagraph();
					newEmptyStyleParagraph();
					return true;
	
				}
				return false;
				
			}else{
				if (curTag == 112 || curTag == 99473 || curTag == 3536714) {
					getATTRValue(109780401);
					incStylePoint(0L, curTag);
				}

				switch (curTag) {
				case 97: // a
					if (addNotes()) {
						setTextStyle(4);
					}
					return true;

				case 98: // b
				case -891980137:
					setTextStyle(1);
					return true;

				case -1305639139:
					clearParagraphStyle(268435456L);
					
					try {
						active_file01 = Integer.parseInt(getATTRValue(-1882631503));
					} catch (Exception e) {
						active_file01 = 4095;
					}
					
					if (isOpened && active_file01 != 4095 && getATTRValue(-859615206) != null) {
						addtestLink(getATTRValue(-859615206));
					}
					if (getATTRValue(3387378) != null) {
						note_section_present = true;
						setParagraphStyle(4398046511104L);
					}
					return true;

				case -907685685:
				case 109780401: // style
					skip_count++;
					state_skipped_flag = true;
					state_parser = 17;
					return true;

				case -891985998:
				case 115: // s
				case 99339: // del
					setTextStyle(64);
					return true;

				case -450004177:
					if (isOpened)
						setParagraphStyle(268435456L);
					return true;

				case 105: // i
				case 3240: // em
				case 99371:
					setTextStyle(2);
					return true;

				case 112: // p
				case 3200: // dd
				case 3216: // dt
				case 99473: // div
					newParagraph();
					return true;

				case 117: // u
				case 104430: // ins
					setTextStyle(32);
					return true;

				case 3152: // br
				case 3338: // hr
					newParagraph();
					return true;

				case 3453: // li
					newParagraph();
					addTextFromTag("\u2022\u00a0", true);
					return true;

				case 3710: // tr
					newParagraph();
					setParagraphStyle(73014444032L);
					return true;

				case 3712: // tt
					setTextStyle(128);
					return true;

				case 104387: // img
				case 100313435:
					addImages();
					return true;

				case 111267: // pre
					newParagraph();
					
					setParagraphStyle(281474976710656L);
					
					state_code_flag = true;				
					
					return true;	

				case 114240: // sub
					setTextStyle(16);
					return true;

				case 114254: // sup
					setTextStyle(8);
					return true;

				case 3029410: // body
					state_skipped_flag = false;
					skip_count = 0;
				
					newParagraph();
					isFirstParagraph = true;
					return true;

				case 3053911: // cite
				case 1303202319:
					newParagraph();
					newEmptyTextParagraph();
					setParagraphStyle(140737488355328L);
					return true;

				case 3059181: // code
					setTextStyle(128);
					return true;

				case 3198432: // head
					if (isOpened) {
						newParagraph();
						setParagraphStyle(268435456L);
					}
					skip_count++;
					state_skipped_flag = true;
					state_parser = 17;
					return true;

				case 110115790:
					newParagraph();
					return true;

				case 110371416: // title
					if ((Paragraph & 0x10000000L) != 0L) {
						is_book_title = true;
						setSpecialText(true);
					}
					return true;

				case 1028554796:
					if ((Paragraph & 0x10000000L) != 0L) {
						String val = getATTRValue(-855048669);
					
						if (val != null) {
							String ss = val.replace(",", "");
							addBookAuthor(ss);
						} else {
							is_author = true;
							setSpecialText(true);
						}
					}
					return true;

				case 3273: // h1
					newParagraph();
					newEmptyStyleParagraph();
					setParagraphStyle(262144L);
					setParagraphStyle(562949953421312L);
					if (isOpened) {
						section_count = 0;
						content_start = size;
					}
					return true;

				case 3274:
				case 3275:
				case 3276:
				case 3277:
				case 3278:
				case 3279:
				case 3280:
				case 3281:
					newParagraph();
					newEmptyStyleParagraph();
					setParagraphStyle(1125899906842624L);
					if (isOpened) {
						section_count = 1;
						content_start = size;
					}
					return true;
				}
				return false;
			}
		}		
	}
}
