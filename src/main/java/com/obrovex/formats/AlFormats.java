/*
 * Stores a parsed book as a list of paragraph records (par), plus links, images, tables and
 * contents entries, and rebuilds display text from the source file on demand. The abstract Parser
 * and doTextChar1 turn bytes into chars. While a book is read, newParagraph and newPreParagraph
 * append AlPar records as size grows, and prepareAll then cleans up titles, note ranges and
 * paragraph flags. Later, getParagraph re-parses a single paragraph's byte range into the shared
 * stored_par buffer, so each call replaces the previous paragraph's text. Display slots, export,
 * search, word lookup and speech all read that buffer, where chars below 0x20 mark hidden spans
 * and chars 0xE400-0xE7FF carry inline style bits. The code page in use_cpR, with its table
 * code_page_data, drives the conversion from bytes to chars.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.AlReader3GridOpenFile;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.obrovex.alr.TTSPoint;
import com.obrovex.alreader.R;
import com.obrovex.enjine.AlFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.universalchardet.UniversalDetector;

public abstract class AlFormats {
	/**
	 * Image names with a special meaning in getImageByName: "*" is replaced by coverName, and ":"
	 * gets a placeholder image entry that is added on its first lookup.
	 */
	public static final String coverToText = "*";
	public static final String tableToText = ":";
	public static final String listAdd0 = "•\u00A0";
	public static final String PrgUsed = ", AlReader.Droid";

	protected static final boolean DEBUG_FILL0 = true;

	private static final int FLET_MODE_LETTER = 0;
	private static final int FLET_MODE_START = 1;
	private static final int FLET_MODE_DIALOG = 2;

	/**
	 * Bits in a paragraph's addon word. doSpecialGetParagraph and formatAddonInt test and set the
	 * same values as literals, so a change here must be made there as well.
	 */
	static final int FRM_ADDON_SKIPPEDTEXT = 0x10000000;
	static final int FRM_ADDON_CODETEXT = 0x20000000;
	static final int FRM_ADDON_SPECIALTEXT = 0x40000000;

	/**
	 * Integer keys that the format parsers compare tag and attribute names against.
	 * TAG_RTFDECLEVEL, TAG_RTFINCLEVEL and TAG_RTFSTAR are the literal brace and star characters.
	 */
	protected static final int TAG_A = 97;
	protected static final int TAG_ALIGN = 92903173;
	protected static final int TAG_ALT = 96681;
	protected static final int TAG_ANCHOR = -1413299531;
	protected static final int TAG_ANNOTATION = -1555043537;
	protected static final int TAG_ANSICPG = -847817865;
	protected static final int TAG_AUTHOR = -1406328437;
	protected static final int TAG_B = 98;
	protected static final int TAG_BIN = 97543;
	protected static final int TAG_BINARY = -1388966911;
	protected static final int TAG_BKMKSTART = 1886963995;
	protected static final int TAG_BLIP = 3026673;
	protected static final int TAG_BLOCKQUOTE = 1303202319;
	protected static final int TAG_BODY = 3029410;
	protected static final int TAG_BOOKMARK = 2005378358;
	protected static final int TAG_BOOKMARKEND = -768323611;
	protected static final int TAG_BOOKMARKSTART = 388493548;
	protected static final int TAG_BOOKMARK_START = 1448951051;
	protected static final int TAG_BOOK_TITLE = 1208278644;
	protected static final int TAG_BR = 3152;
	protected static final int TAG_CATEGORY = 50511102;
	protected static final int TAG_CENTER = -1364013995;
	protected static final int TAG_CHARSET = 739074380;
	protected static final int TAG_CITE = 3053911;
	protected static final int TAG_CLASS = 94742904;
	protected static final int TAG_CLASSIFICATION = 382350310;
	protected static final int TAG_CODE = 3059181;
	protected static final int TAG_COLORTBL = -628805253;
	protected static final int TAG_CONTENT = 951530617;
	protected static final int TAG_CONTENT_TYPE = 785670158;
	protected static final int TAG_CONTRIBUTOR = -1895276325;
	protected static final int TAG_COVERPAGE = 1980564166;
	protected static final int TAG_CREATOR = 1028554796;
	protected static final int TAG_CSTYLE = -1350900946;
	protected static final int TAG_CUSTOM_INFO = -1824032374;
	protected static final int TAG_DATE = 3076014;
	protected static final int TAG_DD = 3200;
	protected static final int TAG_DEFLANG = 1545112435;
	protected static final int TAG_DEL = 99339;
	protected static final int TAG_DESCRIPTION = -1724546052;
	protected static final int TAG_DFM = 99371;
	protected static final int TAG_DIV = 99473;
	protected static final int TAG_DOCUMENT_INFO = 1539059232;
	protected static final int TAG_DT = 3216;
	protected static final int TAG_EM = 3240;
	protected static final int TAG_EMBED = 96620249;
	protected static final int TAG_EMDASH = -1299683270;
	protected static final int TAG_EMPHASIS = 1189352828;
	protected static final int TAG_EMPTY_LINE = -1105554316;
	protected static final int TAG_ENCODING = 1711222099;
	protected static final int TAG_ENDASH = -1298759749;
	protected static final int TAG_ENDNOTE = -1606462643;
	protected static final int TAG_ENDNOTEREFERENCE = 1228952222;
	protected static final int TAG_EPIGRAPH = -643941648;
	protected static final int TAG_EVENT = 96891546;
	protected static final int TAG_EXTFILE = -1305639139;
	protected static final int TAG_F = 102;
	protected static final int TAG_FB3_BODY = -41282888;
	protected static final int TAG_FB3_CLASSIFICATION = 93464956;
	protected static final int TAG_FB3_RELATIONS = -1808160095;
	protected static final int TAG_FCHARSET = -1882897882;
	protected static final int TAG_FILEPOS = -854983848;
	protected static final int TAG_FILE_AS = -855048669;
	protected static final int TAG_FIRST_NAME = -207161464;
	protected static final int TAG_FLDINST = -776367196;
	protected static final int TAG_FONT = 3148879;
	protected static final int TAG_FONTTBL = -680911601;
	protected static final int TAG_FOOTER = -1268861541;
	protected static final int TAG_FOOTNOTE = 395040096;
	protected static final int TAG_FOOTNOTEREFERENCE = -1269205525;
	protected static final int TAG_FRAME = 97692013;
	protected static final int TAG_GENRE = 98240899;
	protected static final int TAG_H = 104;
	protected static final int TAG_H1 = 3273;
	protected static final int TAG_H2 = 3274;
	protected static final int TAG_H3 = 3275;
	protected static final int TAG_H4 = 3276;
	protected static final int TAG_H5 = 3277;
	protected static final int TAG_H6 = 3278;
	protected static final int TAG_H7 = 3279;
	protected static final int TAG_H8 = 3280;
	protected static final int TAG_H9 = 3281;
	protected static final int TAG_HEAD = 3198432;
	protected static final int TAG_HEADER = -1221270899;
	protected static final int TAG_HR = 3338;
	protected static final int TAG_HREF = 3211051;
	protected static final int TAG_HTML = 3213227;
	protected static final int TAG_HYPERLINK = 751294566;
	protected static final int TAG_I = 105;
	protected static final int TAG_ID = 3355;
	protected static final int TAG_IDREF = 100061592;
	protected static final int TAG_ILVL = 3235609;
	protected static final int TAG_IMAGE = 100313435;
	protected static final int TAG_IMAGEDATA = -877694075;
	protected static final int TAG_IMG = 104387;
	protected static final int TAG_INFO = 3237038;
	protected static final int TAG_INS = 104430;
	protected static final int TAG_LANG = 3314158;
	protected static final int TAG_LANGUAGE = -1613589672;
	protected static final int TAG_LAST_NAME = 1966946146;
	protected static final int TAG_LDBLQUOTE = 531737594;
	protected static final int TAG_LI = 3453;
	protected static final int TAG_LINE = 3321844;
	protected static final int TAG_LINE_BREAK = -1291299354;
	protected static final int TAG_LINK = 3321850;
	protected static final int TAG_LISTTABLE = -1205256720;
	protected static final int TAG_LIST_ITEM = -1270571294;
	protected static final int TAG_LQUOTE = -1095065200;
	protected static final int TAG_MAIN = 3343801;
	protected static final int TAG_META = 3347973;
	protected static final int TAG_METADATA = -450004177;
	protected static final int TAG_MIDDLE_NAME = 374896579;
	protected static final int TAG_NAME = 3373707;
	protected static final int TAG_NAVLABEL = 2105086897;
	protected static final int TAG_NAVMAP = -1052555943;
	protected static final int TAG_NAVPOINT = 2109205069;
	protected static final int TAG_NCX = 108899;
	protected static final int TAG_NICKNAME = 70690926;
	protected static final int TAG_NOBREAKHYPHEN = 1249277584;
	protected static final int TAG_NONSHPPICT = 1597991928;
	protected static final int TAG_NOSUPERSUB = -578906714;
	protected static final int TAG_NOTE = 3387378;
	protected static final int TAG_NOTES = 105008833;
	protected static final int TAG_NUMBER = -1034364087;
	protected static final int TAG_NUMFILES = -1882631503;
	protected static final int TAG_OL = 3549;
	protected static final int TAG_P = 112;
	protected static final int TAG_PAGE = 3433103;
	protected static final int TAG_PAGEBREAK = 886585296;
	protected static final int TAG_PAR = 110753;
	protected static final int TAG_PARD = 3433443;
	protected static final int TAG_PERIODICAL = 384952326;
	protected static final int TAG_PICT = 3440682;
	protected static final int TAG_PLAIN = 106748362;
	protected static final int TAG_PLAINTEXT = 1973234167;
	protected static final int TAG_PNTEXT = -983358421;
	protected static final int TAG_POEM = 3446503;
	protected static final int TAG_PRE = 111267;
	protected static final int TAG_PROGRAM_USED = 1227120998;
	protected static final int TAG_PUBLISH_INFO = -1910130004;
	protected static final int TAG_Q = 113;
	protected static final int TAG_QC = 3602;
	protected static final int TAG_QJ = 3609;
	protected static final int TAG_QL = 3611;
	protected static final int TAG_QR = 3617;
	protected static final int TAG_R = 114;
	protected static final int TAG_RDBLQUOTE = -1723054592;
	protected static final int TAG_REALFILE = -859615206;
	protected static final int TAG_RECINDEX = -804894142;
	protected static final int TAG_RELATIONS = -7649801;
	protected static final int TAG_RELATIONSHIP = -261851592;
	protected static final int TAG_ROLE = 3506294;
	protected static final int TAG_RQUOTE = -923290294;
	protected static final int TAG_RTFDECLEVEL = '}';
	protected static final int TAG_RTFINCLEVEL = '{';
	protected static final int TAG_RTFSTAR = '*';
	protected static final int TAG_S = 115;
	protected static final int TAG_SCRIPT = -907685685;
	protected static final int TAG_SECT = 3526211;
	protected static final int TAG_SECTION = 1970241253;
	protected static final int TAG_SEQUENCE = 1349547969;
	protected static final int TAG_SHPINST = 2067811713;
	protected static final int TAG_SHPPICT = 2068014949;
	protected static final int TAG_SHPRSLT = 2068084420;
	protected static final int TAG_SPACING = -2012158909;
	protected static final int TAG_SPAN = 3536714;
	protected static final int TAG_SRC = 114148;
	protected static final int TAG_STANZA = -892487179;
	protected static final int TAG_STRIKE = -891985998;
	protected static final int TAG_STRIKETHROUGH = -972521773;
	protected static final int TAG_STRONG = -891980137;
	protected static final int TAG_STYLE = 109780401;
	protected static final int TAG_STYLESHEET = 158213710;
	protected static final int TAG_SUB = 114240;
	protected static final int TAG_SUBJECT = -1867885268;
	protected static final int TAG_SUBSCRIPTION = 341203229;
	protected static final int TAG_SUBTITLE = -2060497896;
	protected static final int TAG_SUP = 114254;
	protected static final int TAG_SUPER = 109801339;
	protected static final int TAG_T = 116;
	protected static final int TAG_TAB = 114581;
	protected static final int TAG_TABLE = 110115790;
	protected static final int TAG_TABLE_OF_CONTENT_SOURCE = 1110150758;
	protected static final int TAG_TARGET = -880905839;
	protected static final int TAG_TD = 3696;
	protected static final int TAG_TEXT = 3556653;
	protected static final int TAG_TEXT_AUTHOR = 1667009067;
	protected static final int TAG_TH = 3700;
	protected static final int TAG_TITLE = 110371416;
	protected static final int TAG_TITLE_INFO = -1819862269;
	protected static final int TAG_TR = 3710;
	protected static final int TAG_TT = 3712;
	protected static final int TAG_TYPE = 3575610;
	protected static final int TAG_U = 117;
	protected static final int TAG_UC = 3726;
	protected static final int TAG_UL = 3735;
	protected static final int TAG_UNDERLINE = -1026963764;
	protected static final int TAG_V = 118;
	protected static final int TAG_VAL = 116513;
	protected static final int TAG_VALUE = 111972721;
	protected static final int TAG_VERTALIGN = -1385955212;
	protected static final int TAG_WRITTEN = 1603019031;
	protected static final int TAG_XML = 118807;
	protected static final int TAG_YEAR = 3704893;

	/**
	 * Bits of isEditAndView, read by isEdit: the first one answers the view query and the second
	 * one the edit query.
	 */
	protected static final int FORMAT_IS_VIEWSOURCE = 0x01;
	protected static final int FORMAT_IS_EDITABLE = 0x02;

	protected boolean is_support_table = true;
	public String netName = null;
	protected int program_used_position = -2; 

	/**
	 * The stack only grows. Entries are reused by index, so styleStack_point, not the list size,
	 * marks the top.
	 */
	protected ArrayList<OneStyleStack> styleStack = new ArrayList<OneStyleStack>();
	protected int styleStack_point = 0;
	/**
	 * When true, setCodePage0 treats cp -1 as a request to detect a code page or fall back to the
	 * saved one, and getCP0 reports -1 instead of the page actually in use.
	 */
	protected boolean autoCodePage0 = false;
	protected boolean canChangeCodePage = false;
	protected boolean canChangeTune = false;

	protected int isEditAndView = 0;
	protected String ident;
	protected int real_file_size = 0;

	/**
	 * Count of decoded chars produced so far. Each paragraph's length is size - parStart, and size
	 * is also the end position given to notes that are still open and the total used for page
	 * counts.
	 */
	protected int size;
	/**
	 * Active code page number, -1 while unset. getBOMCodePage only tries byte order marks while it
	 * is -1.
	 */
	protected int use_cpR = -1;
	protected int tune = 0;
	/**
	 * Style word of the paragraph being built. The low 10 bits are the inline text style (see
	 * getTextStyle) and bits 60-63 hold the list depth (see incULNumber).
	 */
	protected long Paragraph;

	String coverName = null;

	/**
	 * findParagraphByPos binary-searches par by start, so paragraphs must be appended in
	 * increasing start order. The other lists stay null until their first add.
	 */
	protected  ArrayList<AlPar> par;
	protected ArrayList<AlImage> im0;
	protected ArrayList<AlTable> ta0;
	protected ArrayList<AlLink> lnk;
	protected ArrayList<AlContent> ttl;
	public ArrayList<AlMarker> mrk;
	protected AlFiles aFiles;


	/**
	 * Leaves the optional lists null, so null means that no item of that kind was found. It also
	 * seeds styleStack with a zero base entry, so decStylePoint at depth 0 still reads a valid
	 * element.
	 */
	public AlFormats(AlFiles f) {
		par = new  ArrayList<AlPar>(256);
		im0	= null;
		ta0	= null;
		lnk	= null;
		ttl	= null;
		mrk	= null;

		aFiles = f;

		real_file_size = f.getSize();

		styleStack.clear();
		styleStack.add(addStyleStack(0, 0));
		styleStack_point = 0;
	}

	private class OneStyleStack {
		public long real_style = 0;
		public int tag = 0;
	}

	private OneStyleStack addStyleStack(long style, int tag) {
		OneStyleStack r = new OneStyleStack();

		r.real_style = style;
		r.tag = tag;

		return r;
	}

	/**
	 * Pushes a style. A new entry is appended only when the stack is deeper than it has been
	 * before; otherwise the slot already there gets the new style, and its tag keeps its old
	 * value.
	 */
	protected void incStylePoint(long style, int tag) {
		styleStack_point++;
		if (styleStack_point >= styleStack.size()) {
			styleStack.add(addStyleStack(style, tag));
		} else styleStack.get(styleStack_point).real_style = style;
	}

	/**
	 * Returns the style at the current top, then pops. At depth 0 it returns the base entry
	 * without popping, so extra closing tags cannot move the pointer below zero. The tag argument
	 * is not read.
	 */
	protected long decStylePoint(int tag) {
		long r = styleStack.get(styleStack_point).real_style;

		if (styleStack_point > 0) styleStack_point--;

		return r;
	}

	public boolean isEdit(boolean isView) {
		if (isView)
			return (isEditAndView  & FORMAT_IS_VIEWSOURCE) != 0;
		else
			return (isEditAndView  & FORMAT_IS_EDITABLE) != 0;
	}

	/**
	 * Reports -1 in automatic mode, so callers see that the page is chosen automatically rather
	 * than the detected page held in use_cpR.
	 */
	public int getCP0() {
		if (autoCodePage0) return -1;
		else return use_cpR;
	}

	public boolean canChangeCP() { return canChangeCodePage;}
	public boolean canChangeTune() { return canChangeTune;}
	public void setTune(int _tune) { tune = _tune;}



    /**
     * Feeds a sample of up to 8192 bytes to UniversalDetector and maps the charset name with
     * AlSymbols.getTestCodePage. Files of 12288 bytes or more are sampled from offset 4096. Files
     * from 8192 to 12287 bytes are sampled from 0. Files from 4096 to 8191 bytes are read whole.
     * Files under 4096 bytes return -1 without detection.
     */
    protected int realDetectCP() {
        String encoding = null;

		try {
	        byte[] testBuff = new byte[8192];
	        int len = 0;

			if (aFiles.getSize() >= 4096*3) len = aFiles.getByteBuffer(4096, testBuff, 8192);
			else if (aFiles.getSize() >= 4096*2) len = aFiles.getByteBuffer(0, testBuff, 8192);
			else if (aFiles.getSize() >= 4096) len = aFiles.getByteBuffer(0, testBuff, aFiles.getSize());
			else return -1;

			UniversalDetector detector = new UniversalDetector(null);

			detector.handleData(testBuff, 0, len);
			detector.dataEnd();

			encoding = detector.getDetectedCharset();
            detector.reset();
		} catch (Exception e) {
		    e.printStackTrace();
		}

        // An exception above leaves encoding null and gives -1. A charset name that the lookup
        // rejects also gives -1, only without the log line.
        if (encoding != null) {
			final int ret = AlSymbols.getTestCodePage(encoding, ident);
            if (ret != -1) Log.d("DETECT CODE PAGE", encoding);
            return ret;
        }

        return -1;
    }


	/**
	 * Only automatic mode with cp -1 chooses a page itself. With detect true it tries realDetectCP
	 * first, and if that yields -1 it reads the last page saved in preferences. A saved 1200 or
	 * 1201 is kept only when last_cp is -1; otherwise last_cp wins, so a saved 1200 with last_cp
	 * 1251 gives 1251. The table reload at the end is what getConvertChar uses for single-byte
	 * pages.
	 */
	protected void setCodePage0(int cp, boolean detect, int last_cp) {
		if (autoCodePage0 && cp == -1) {
			if (detect) {
				cp = realDetectCP();
				use_cpR = cp;
			}
			if (cp == -1) {
				cp = PrefManager.getInt(R.string.keylastcp);
				if (cp != 1200 && cp != 1201) use_cpR = cp;
				else if (last_cp == -1) use_cpR = cp;
				else use_cpR = last_cp;
			}
		} else {
			use_cpR = cp;
		}

		code_page_data = AlCodeConvert.getCP(use_cpR);
	}

	/**
	 * Static, so all instances share it. prepareAll rebuilds it with each contents entry's
	 * positionS, in the same order as ttl.
	 */
	public static int[] contentPlace = null;
	
	public int[] getContentPoint() { return contentPlace;}
	
	/**
	 * Builds "author • title" from the first author and the title. With isStart false it returns
	 * null if either one is missing. With isStart true, an empty result falls back to the part of
	 * fname after the last '/'. A single author equal to "Unknown" gives null in both modes.
	 */
	public static String createNetName0(ArrayList<String> author, String title, String fname, boolean isStart) {
		StringBuilder r = new StringBuilder();
	
		r.setLength(0);
		if (author == null || author.size() == 0) {
			if (!isStart) return null;
		} else if (author.size() == 1 && author.get(0).contentEquals("Unknown")) {
			return null;
		} else  {
			if (author.get(0) != null && author.get(0).trim().length() > 0) r.append(author.get(0).trim());
		} 
		if (title != null && title.trim().length() > 0) {
			if (r.length() > 0) r.append(" \u2022 ");
			r.append(title.trim());
			// Runs from the end, so deleting at i leaves the lower indexes unchanged. Three spaces
			// in a row shrink to one over two successive steps.
			for (int i = r.length() - 1; i > 0; i--)
				if (r.charAt(i) == (char) 0x20 && r.charAt(i - 1) == (char) 0x20) r.deleteCharAt(i);
		} else {
			if (!isStart) return null;
		}	

		if (isStart && r.length() == 0) {
			int p = fname.lastIndexOf((char) '/');
			if (p != -1) {
				r.append(fname.substring(p + 1));
			}
		}

		if (r.length() > 0) 
			return r.toString();
		else 
			return null;		
	}
	
	/**
	 * Post-processes the parsed data. It sets netName with isStart false, rebases and cleans the
	 * contents titles, calls customFormatPrepare, gives open notes an end position, and clears
	 * repeated paragraph flags.
	 */
	public void prepareAll() {
		final boolean isStart = true;
		netName = createNetName0(book_authors, book_title, aFiles.getFullName(), !isStart);
		
		contentPlace = null;
		
		if (ttl != null) {
			// Shifts every level so the shallowest entry becomes 0. For example, levels 2, 3, 2
			// become 0, 1, 0.
			int minlevel = 100;

			for (int i = 0; i < ttl.size(); i++) 
				if (ttl.get(i).iType < minlevel) minlevel = ttl.get(i).iType;

			if (minlevel != 0)
				for (int i = 0; i < ttl.size(); i++) ttl.get(i).iType -= minlevel;

			contentPlace = new int[ttl.size()];
			
			StringBuilder b = new StringBuilder();
			
			for (int i = 0; i < ttl.size(); i++)  {
				AlContent s = ttl.get(i);
				
				contentPlace[i] = s.positionS;
				
				b.setLength(0);
				b.append(s.name);

				// drop link and image markup from the title text
				boolean hideMode = false;
				// Chars from a 1 or 2 marker through the next 3 or 4 marker are deleted, the
				// markers included, so that no hidden link or image text shows in the title.
				for (int j = 0; j < b.length(); j++) {
					if (b.charAt(j) == 2 || b.charAt(j) == 1) hideMode = true;
					while (hideMode && j < b.length()) {
						if (b.charAt(j) == 3 || b.charAt(j) == 4) hideMode = false;
						b.deleteCharAt(j);
					}
				}
				
				// Style chars in the 0xE400 block and other control chars become 0, and NBSP
				// becomes a plain space. The next loop then removes those zeros and any soft
				// hyphens (0xAD).
				for (int j = 0; j < b.length(); j++) if ((b.charAt(j) & 0xFC00) == 0xE400 || b.charAt(j) < 32) b.setCharAt(j, (char) 0); 
				else if (b.charAt(j) == '\u00A0') b.setCharAt(j, ' ');
				
				for (int j = 0; j < b.length(); j++) if (b.charAt(j) == (char) 0 || b.charAt(j) == (char) 0xAD) {b.deleteCharAt(j); j--;}
				
				// Deletes the first of each pair of spaces and steps j back, so longer runs shrink
				// until one space is left.
				for (int j = 0; j < b.length(); j++) 
                    if (b.charAt(j) == ' ' && j + 1 < b.length() && b.charAt(j + 1) == ' ')  {
					b.deleteCharAt(j); j--;
				}

				while (b.length() > 0 && b.charAt(0) == ' ') b.deleteCharAt(0);
				while (b.length() > 0 && b.charAt(b.length() - 1) == ' ') b.deleteCharAt(b.length() - 1);
				
				s.name = b.toString();
			}
		}

		// Runs before note ranges are closed. The base version only sets haveNotesOnPageReal.
		customFormatPrepare();
		
		if (lnk != null) {

			for (int i = 0; i < lnk.size(); i++)  {
				AlLink s = lnk.get(i);

				// an open note ends where the next note begins
				if (s.iType == 1 && s.positionE == -1) {
					int smp = 0;
					boolean sameStart = false;
					AlLink next = null;
					int next_i = i + 1;
					while (next_i < lnk.size()) {
						next = lnk.get(next_i);
						if (next.positionS == s.positionS) {
							++smp;
							if (next.positionE == -1) {
								next_i++;
								continue;
							} else {
								sameStart = true;
								break;
							}
						}
						if (next.iType != 1) {
							next_i++;
						} else {
							break;
						}
					}					
					// next stays null only when the note is the last link, so its end becomes
					// size. Otherwise the note and its smp same-start followers get one of three
					// ends: the shared end when sameStart is set, the start of the next note, or
					// size when the scan ran off the list on a non-note. Example: notes at 100
					// (open), 100 (open) and 250 give both open notes the end 250.
					if (next == null) s.positionE = size;
					else {
						for (int k = i; k <= i + smp; k++) { 
							AlLink markLnk = lnk.get(k);
							if (next.iType == 1) {
								if (sameStart) markLnk.positionE = next.positionE;
								else markLnk.positionE = next.positionS;
							} else markLnk.positionE = size;
						}
					}
				}
			}
		}
		
		// Clears flag 0x80000, the one newEmptyStyleParagraph sets, on a paragraph whose bits
		// 0xFFFFF00000000 equal its predecessor's. Only the first paragraph of such a run keeps
		// the flag, and the 0x800000000000 kind is exempt.
		long oldValue = 0, newValue = 0;

		for (int i = 0; i < par.size(); i++) {
			AlPar p = par.get(i);
			newValue = p.iType0 & 0xFFFFF00000000L;
			if (newValue == oldValue && newValue != 0x800000000000L)  
				p.iType0 &= ~0x80000L;
			oldValue = newValue;
		}
	}

    /**
     * Checks only the last link: a note that is still open at the end of the text gets size as its
     * end position.
     */
    protected void closeOpenNotes() {
        if (isOpened && lnk != null) {
            AlLink s = lnk.get(lnk.size() - 1);
            if (s.iType == 1 && s.positionE == -1) s.positionE = size;
        }

    }
	
	/**
	 * Shared decode buffer. Each getParagraph call refills it, so a caller must finish reading it
	 * before it triggers another paragraph decode.
	 */
	protected final StoredPar stored_par = new StoredPar();
	protected int stored_par_len = 0;
	protected int slot_active = 0;
	
	protected FCSSStyle cssStyle = new FCSSStyle();
	
	/**
	 * Gates addtestLink and closeOpenNotes; while it is false, no links are recorded.
	 */
	protected boolean isOpened = true;

	public ArrayList<String> book_authors = null;
	ArrayList<String> book_genres = null;
	ArrayList<String> book_series = null;
	public String book_title = null;
	
	public abstract void openFormat(int isTestFile, int param);
	
	/**
	 * Drops all parsed data, clears the AlApp.fMark0 marker and calls resetTextBuffer. Cached
	 * slots are marked empty, so a later getTextBuffer_* call decodes again instead of returning
	 * text from the closed book.
	 */
	public void closeFile() {
		AlMarker.clear(AlApp.fMark0);
	
		par.clear();
		if (im0 != null) im0.clear();
		im0 = null;
		if (ta0 != null) ta0.clear();
		ta0 = null;
		if (lnk != null) lnk.clear();
		lnk = null;
		if (ttl != null) ttl.clear();
		ttl = null;
		if (mrk != null) mrk.clear();
		mrk = null;
		
		if (book_authors != null) book_authors.clear();
		book_authors = null;
		if (book_genres != null) book_genres.clear();
		book_genres = null;
		if (book_series != null) book_series.clear();
		book_series = null;
		book_title = null;
		
		resetTextBuffer();

	}

	public String getRealFilePath() {
		return aFiles.getRealFilePath();
	}

	protected void addRealParagraph(AlPar s) {
		par.add(s);
	}

	protected void addLink(AlLink s) {
		if (lnk == null) lnk = new ArrayList<AlLink>();
		lnk.add(s);
	}

	/**
	 * Levels above 9 are capped at 9.
	 */
	protected void addContent(AlContent s) {
		if (ttl == null) ttl = new ArrayList<AlContent>();
		
		if (s.iType > 9) s.iType = 9;
		
		ttl.add(s);
	}

	protected boolean addImage(AlImage s) {
		boolean ret = false;
		
		if (im0 == null) im0 = new ArrayList<AlImage>();
		ret = im0.add(s);
		
		return ret;
	}

	protected boolean addTable(AlTable s) {
		boolean ret = false;

		if (ta0 == null) ta0 = new ArrayList<AlTable>();
		ret = ta0.add(s);

		return ret;
	}

	/**
	 * State of the paragraph being built. newParagraph and newPreParagraph copy these values into
	 * the AlPar record they append.
	 */
	protected int parLength = 0;
	
	protected int parPositionS = 0;
	protected int parPositionE = 0;
	protected int parStart = 0;

	
	protected long pariType = 0;
	protected int parAddon = 0;
	protected long[] parStack0 = null;
	protected int[] parCP0 = null;

	/**
	 * Each slot caches one 16384-char block. Its start is the block-aligned text position (-1 when
	 * the slot is empty), and its end is that start plus the number of chars filled.
	 */
	protected int slotNotes_start = -1;
    protected int slotNotes_end = 0;

    protected int[] slot_start = new int[] {-1,-1};
    protected int[] slot_end = new int[] {0,0};

	/**
	 * The arrays hold 16384 entries, the limit at which getParagraphSlot stops writing.
	 */
	protected final char[] slotNotes_txt = new char[16384];
	protected final char[][] slot_txt = {new char[16384], new char[16384]};
	protected final long[] slotNotes_style = new long[16384];
	protected final long[][] slot_style = {new long[16384], new long[16384]};

    protected int start_position = 0;
    protected int start_position_par = 0;
    protected int start_position_tag = 0;	

	protected boolean text_present0 = false;
	protected boolean letter_present0 = false;

	protected boolean insertFromTag = false;

	protected final StringBuilder str_entity = new StringBuilder(512);

	protected int state_parser = 0;
	protected boolean state_skipped_flag = false;
	protected boolean state_special_flag = false;
	protected boolean state_code_flag = false;
	protected final StringBuilder state_specialBuff = new StringBuilder(256);

	/**
	 * length is the number of valid chars in data, not the array size. getParagraph grows data
	 * when needed but never shrinks it.
	 */
	public class StoredPar {
		public int length = 16383;
		public char[] data = new char[16383];
	}
	
	/**
	 * Restores the parser state saved with a paragraph: its style word goes into Paragraph, and
	 * its code page comes from the low 16 bits of addon, or -1 when the top bit is set. The page
	 * is switched only if it differs from use_cpR, which avoids a table reload for each paragraph.
	 * For example, addon 0x2000FDE9 gives page 65001 with the code flag set. The s and cp
	 * arguments are not read.
	 */
	protected void doSpecialGetParagraph (long l, int _addon, long[] s, int[] cp) {
		Paragraph = l;
		state_parser = 0;

		int cp0 = (_addon  & 0x80000000) != 0?-1:(_addon  & 0xFFFF);
		if (cp0 != use_cpR) setCodePage0(cp0, false, -1);
		
		state_skipped_flag = (_addon & 0x10000000) != 0;
		state_code_flag = (_addon & 0x20000000) != 0;
	}
	
	/**
	 * Packs the state in the layout doSpecialGetParagraph reads. Masking use_cpR with 0x8000FFFF
	 * keeps the low 16 bits, and for -1 it also keeps the sign bit: -1 becomes 0x8000FFFF, which
	 * reads back as automatic mode.
	 */
	protected void formatAddonInt() {
		pariType = Paragraph;
		parAddon = use_cpR & 0x8000FFFF;

		if (state_skipped_flag) parAddon += 0x10000000;
		if (state_code_flag) parAddon += 0x20000000;
	}
	
	public final ArrayList<AlContent> getContent() {
		return ttl;
	}
	
	public final boolean isContentPresent() {
		return ttl != null && ttl.size() > 0;
	}
	
	protected abstract void doTextChar1(char c, boolean last);

	/**
	 * Sends generated text through doTextChar1 with insertFromTag set, so that the parser can tell
	 * it apart from file text. The same last flag is passed for every char.
	 */
	public void addTextFromTag(String add_txt, boolean last) {
		int sz = add_txt.length();

		insertFromTag = true;
		
		for (int i = 0; i < sz; i++)
			doTextChar1(add_txt.charAt(i), last);
		
		insertFromTag = false;
	}
	
	
	/**
	 * Bits 60-63 of Paragraph hold the list depth, which stops at 15. Going from depth 0 to 1 also
	 * sets the paragraph bit 0x1000000000 and writes 1 << 60.
	 */
	protected void incULNumber() {
		long ii = (Paragraph >> 60) & 15;
		if (ii == 0)
			setParagraphStyle(0x1000000000L);				 

		if (ii < 15) ++ii;
		Paragraph &= 0x0FFFFFFFFFFFFFFFL;
		Paragraph |= (ii << 60);
	}

	/**
	 * The depth stops at 0, and reaching 0 clears the bit that incULNumber set for the first
	 * level.
	 */
	protected void decULNumber() {
		long ii = (Paragraph >> 60) & 15;
		if (ii > 0) --ii;
		
		if (ii == 0)
			clearParagraphStyle(0x1000000000L);				 

		Paragraph &= 0x0FFFFFFFFFFFFFFFL;
		Paragraph |= (ii << 60);
	}

	protected void clearULNumber() {
		Paragraph &= 0x0FFFFFFFFFFFFFFFL;
	}
	
	/**
	 * Sets the inline style bits. If the paragraph already has text, a style char from
	 * getTextStyle is emitted so the chars that follow pick up the change. Before any text,
	 * nothing is emitted and the change exists only in Paragraph.
	 */
	protected void setTextStyle(int s) {
		insertFromTag = true;
		
		Paragraph |= s;
		if (text_present0) doTextChar1(getTextStyle(), false); 

		insertFromTag = false;
	}

	protected void clearTextStyle(int s) {
		insertFromTag = true;
		
		Paragraph &= ~s;
		if (text_present0) doTextChar1(getTextStyle(), false);
		
		insertFromTag = false;
	}

	protected final void setParagraphStyle(long s) {
		Paragraph |= s;
	}

	protected final void clearParagraphStyle(long s) {
		Paragraph &= ~s;
	}

	/**
	 * Encodes the low 10 style bits as a char in 0xE400-0xE7FF, the range readers detect with (c &
	 * 0xFC00) == 0xE400. For example, style bits 3 give 0xE403, which the HTML export writes as
	 * bold plus italic.
	 */
	protected final char getTextStyle() {
		return (char) ((Paragraph & 0x3FF) + 0xE400);
	}

	public int getSize() { return size; }
	public int getTune() {return tune;}
	
	/**
	 * st0 0 selects the slot made active by the most recent getTextBuffer_Text call; any other
	 * value selects the notes slot.
	 */
	public char[] getTextArray(int st0) { return st0 == 0?slot_txt[slot_active]:slotNotes_txt;}
	
	public String getFullName() {
		return aFiles.getFullName();
	}

	public String getPublicFileName() {
		return aFiles.getLastName02(true);
	}

	/**
	 * The low 4 bits of hType choose the header kind, and bit 0x80 chooses the alternate for kinds
	 * 6 and 7. When a kind has nothing to show, the loop steps down to a lower kind and ends at
	 * the file name (kind 0). Kinds 9-15 count down to 8, which returns an empty string. Example:
	 * kind 2 without authors falls to 1, then to 0 if there is no title either.
	 */
	public String getHeaderText(int posStart, int bookPageLen, int hType) {
		boolean altMode = (hType & 0x80) != 0;
		int vv = hType & 15;

		while (true) {
			switch (vv) {
			case 0:
				return aFiles.getLastName02(true);
			case 1:
				if (book_title != null) {
					return book_title;
				}
				break;
			case 2:
				if (book_authors != null) {
					StringBuilder aut = new StringBuilder();

					for(int i = 0; i <  book_authors.size(); i++) {
						aut.append(book_authors.get(i));
						
						if (i != book_authors.size() - 1) aut.append(", ");
					}

					return aut.toString();
				}
				break;
			case 3:
			case 4:
				if (ttl != null) {
					StringBuilder title = new StringBuilder();
					// Pages are whole multiples of bookPageLen. The first entry that starts after
					// posStart means the entry before it contains posStart. If even the first
					// entry starts after posStart, that first entry is still shown.
					int cpage = posStart /bookPageLen;
					
					for (int i = 0; i < ttl.size(); i++) {	
						if (ttl.get(i).positionS > posStart) {
							if (i > 0) i--;
							
							// The prefix shows [page within the chapter/pages in the chapter].
							// Example: the entry starts at 1000, the next one at 5000, the page
							// length is 1000 and posStart is 2500, giving cpage 2, page0 1 and
							// page1 5, so the result is "[2/5] ".
							if (vv == 4) {
								int page0 = ttl.get(i).positionS / bookPageLen;
								int page1 = (i < ttl.size() - 1?ttl.get(i + 1).positionS:size) / bookPageLen;
								title.append(String.format("[%d/%d] ", cpage - page0 + 1, page1 - page0 + 1));
							}
							
							title.append(ttl.get(i).name);
							return title.toString();
						}
					}
					
					// posStart is at or after the last entry, so that entry's chapter runs to
					// size.
					if (ttl.size() > 0 && ttl.get(ttl.size() - 1).positionS <= posStart) {
						if (vv == 4) {
							int page0 = ttl.get(ttl.size() - 1).positionS / bookPageLen;
							int page1 = size / bookPageLen;
							
							title.append(String.format("[%d/%d] ", cpage - page0 + 1, page1 - page0 + 1));
						}
						title.append(ttl.get(ttl.size() - 1).name);
						return title.toString();
					}
				}
				break;
			case 5:
				if (book_authors != null && book_title != null) {
					StringBuilder r = new StringBuilder(book_title);
					r.append(' ');
					r.append('\u2022');
					r.append(' ');

					for(int i = 0; i <  book_authors.size(); i++) {
						r.append(book_authors.get(i));
						
						if (i != book_authors.size() - 1) r.append(", ");
					}
					return r.toString();
				}

				if (book_title != null) {
					return book_title;
				}

				if (book_authors != null) {
					StringBuilder author = new StringBuilder();

					for(int i = 0; i <  book_authors.size(); i++) {
						author.append(book_authors.get(i));
						
						if (i != book_authors.size() - 1) author.append(", ");
					}

					return author.toString();
				}
				// Together with the vv-- after the switch, kind 5 with neither title nor authors
				// drops to kind 3, not 4.
				vv--;
				break;
			// Kinds 6 and 7 only redirect: the alternate mode gives kind 5, and the default gives
			// kind 3 or 4.
			case 6:
				vv = altMode ? 5 : 3;
				continue;
			case 7:
				vv = altMode ? 5 : 4;
				continue;
			case 8:
				return "";
			default:
				break;
			}

			// nothing to show for this kind, try the next simpler one
			vv--;
		}
	}
	

	public long[] getStyleArray(int st0) { return st0 == 0?slot_style[slot_active]:slotNotes_style;}
	
	public void resetTextBuffer() {
		slot_start[0] = -1;
		slot_start[1] = -1;
	    slotNotes_start = -1;
		
	}
	
	public void resetArchiveName() {
		aFiles.resetArchiveName();
	}

	/**
	 * Rounds posStart down to its 16384-char block and refills the notes slot only if it holds
	 * another block or is empty. The result counts valid chars from the block start. Example:
	 * posStart 20000 gives block 16384, and the caller's char sits at index 3616.
	 */
	public int getTextBuffer_Notes(int posStart) {
		int newPar = posStart & 0xFFFFC000;
		
		if (slotNotes_start != newPar || slotNotes_end <= slotNotes_start) {
			slotNotes_start = newPar;
			slotNotes_end = getParagraphSlot(newPar, slotNotes_txt, slotNotes_style) + newPar;			
		}
		
		return slotNotes_end  - newPar;
	}	

	/**
	 * Turns any exception from the export into a false result after printing its stack trace.
	 */
	public boolean save2Txt() {
		try {
			save2Txt_real();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean currentBookIsArchive() {
		return aFiles.isArchive();
	}
	
	public boolean save2Edit(String fileOutName, AlLinkPressed absLink) {
		try {
			aFiles.save2Edit_real(fileOutName, absLink, use_cpR, program_used_position);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public String getLastName01(boolean removePath) {
		return aFiles.getLastName02(removePath);
	}
	
	public boolean save2HTML() {
		try {
			save2HTML_real();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Copies s into buffer at pos and returns its length. The callers keep room by flushing once
	 * bo passes half of the buffer.
	 */
	private int add2saveHTML(char[] buffer, int pos, String s) {
		int i;
		
		for(i = 0; i < s.length(); i++) buffer[pos + i] = s.charAt(i);
		
		return i;
	}

	/**
	 * Exports the book as <catalog>AlReader/editors/<name>.html. Each paragraph is decoded with
	 * getPreparedParagraph0 and wrapped in h1, h2 or p according to its flags and alignment, and
	 * its style chars become b, i, sup, sub, u and s tags. Chars collect in buff1, which starts
	 * with 0xFEFF, and are converted to UTF-8 in chunks.
	 */
	private void save2HTML_real() throws IOException {
        final int LEN_BUG = 8192;
		char[] buff1 = new char[LEN_BUG];
		byte[] buff = new byte[LEN_BUG * 4];
		
		final File file0 = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/editors/" + aFiles.getLastName02(true) + ".html");
		final FileOutputStream fo = new FileOutputStream(file0);
		
    	int bi = 0, bo = 0;
		
		buff1[bo++] = (char) 0xFEFF;
		
		final String str1 = "\r\n<html>\r\n" +
				            "<head>\r\n" +
                            "<META http-equiv=Content-Type content=\"text/html; charset=utf-8\">\r\n" +
                            "</head>\r\n" +
                            "<body>\r\n";
		
		bo += add2saveHTML(buff1, bo, str1);
		
		boolean is_bo = false;
		
	    while (bi < par.size()) {
	    	AlPar p = par.get(bi++);
	    	
	    	getPreparedParagraph0(bi - 1, p);

	    	// The flags set by newEmptyTextParagraph (0x20000) and newEmptyStyleParagraph
	    	// (0x80000) each emit an empty paragraph before this one.
	    	if ((p.iType0 & 0x20000L) != 0) 
	    		bo += add2saveHTML(buff1, bo, "<p></p>\r\n");
	    	
	    	if ((p.iType0 & 0x80000L) != 0) 
	    		bo += add2saveHTML(buff1, bo, "<p></p>\r\n");

	    	if (p.length < 1) continue;
	    	
	    	long i0 = getParagrapgRealStyle(p.iType0);
	    	
	    	// sto tracks the inline tags that are open. It starts from the paragraph's own style
	    	// bits, so the opening tags written below match it.
	    	int sto = (int) p.iType0 & 0x3FF;
	    	
	    	if ((p.iType0 & 0x2000000000000L) != 0)
	    		bo += add2saveHTML(buff1, bo, "<h1 align=\"center\">");
	    	else if ((p.iType0 & 0x4000000000000L) != 0)
	    		bo += add2saveHTML(buff1, bo, "<h2 align=\"center\">");
	    	else {
	        	// Uses bits 0x300000000 of the resolved style: both bits give centre, 0x100000000
	        	// alone gives left, 0x200000000 alone gives right, and neither gives a plain
	        	// paragraph indented with four NBSP.
	        	long oo = i0 & 0x300000000L;
	        	
	        	if (oo == 0x300000000L) 
	            	bo += add2saveHTML(buff1, bo, "<p align=\"center\">");
	        	else if (oo == 0x100000000L) 
	            	bo += add2saveHTML(buff1, bo, "<p align=\"left\">");
	        	else if (oo == 0x200000000L) 
	            	bo += add2saveHTML(buff1, bo, "<p align=\"right\">");
	            else 
	            	bo += add2saveHTML(buff1, bo, "<p>&nbsp;&nbsp;&nbsp;&nbsp;");
	    	}
	    	
	    	if ((sto & 0x01) != 0) bo += add2saveHTML(buff1, bo, "<b>");
	    	if ((sto & 0x02) != 0) bo += add2saveHTML(buff1, bo, "<i>");
	    	if ((sto & 0x08) != 0) bo += add2saveHTML(buff1, bo, "<sup>");
	    	if ((sto & 0x10) != 0) bo += add2saveHTML(buff1, bo, "<sub>");
	    	if ((sto & 0x20) != 0) bo += add2saveHTML(buff1, bo, "<u>");
	    	if ((sto & 0x40) != 0) bo += add2saveHTML(buff1, bo, "<s>");

	    	for (int i = 0; i < stored_par.length; i++) {
	    		char uc = (char) stored_par.data[i];
	    		
	    		// Markers 1 and 2 start and 3 and 4 end hidden link or image data, and 0x0B and
	    		// 0x0C do the same for another span. Chars inside are left out of the output, and
	    		// other control chars are dropped.
	    		if (uc < 0x20) {
	    			if (uc == 0x01 || uc == 0x02) is_bo = true;
	    			else if (uc == 0x03 || uc == 0x04) is_bo = false;
	    			else if (uc == 0x0B) is_bo = true;
	    			else if (uc == 0x0C) is_bo = false;
	    		} else switch(uc & 0xFC00) { 
	    			case 0xE400:
	                    uc = (char) (uc & 0x3FF);
	                    // XOR with the open set gives the bits that change, and each changed bit
	                    // emits its open or close tag. Example: sto 0x01 and a new style of 0x02
	                    // emit "</b>" and then "<i>".
	                    int nn = sto ^ uc;
	                    if ((nn & 0x01) != 0) bo += add2saveHTML(buff1, bo, (uc & 0x01) != 0?"<b>":"</b>");
	                    if ((nn & 0x02) != 0) bo += add2saveHTML(buff1, bo, (uc & 0x02) != 0?"<i>":"</i>");
	                    if ((nn & 0x08) != 0) bo += add2saveHTML(buff1, bo, (uc & 0x08) != 0?"<sup>":"</sup>");
	                    if ((nn & 0x10) != 0) bo += add2saveHTML(buff1, bo, (uc & 0x10) != 0?"<sub>":"</sub>");
	                    if ((nn & 0x20) != 0) bo += add2saveHTML(buff1, bo, (uc & 0x20) != 0?"<u>":"</u>");
	                    if ((nn & 0x40) != 0) bo += add2saveHTML(buff1, bo, (uc & 0x40) != 0?"<s>":"</s>");
						sto = uc;
						
	    				break;
	                default:	    			
	                	// The five characters with a special meaning in HTML are written as
	                	// entities.
	                	if (!is_bo) switch (uc) {
		                	case 0x22:
		                        bo += add2saveHTML(buff1, bo, "&quot;");
		                		break;
	                	    case 0x26:
	                        	bo += add2saveHTML(buff1, bo, "&amp;");
	                    		break;
	                    case 0x27:
	                        bo += add2saveHTML(buff1, bo, "&apos;");
	                		break;
	                	case 0x3C:
	                        bo += add2saveHTML(buff1, bo, "&lt;");
							break;
						case 0x3E:
	                        bo += add2saveHTML(buff1, bo, "&gt;");
							break;
	                	default:
			    			buff1[bo++] = uc;
	                	}
	    			break;
	    		}

	    		// At the paragraph's last char, every tag still open is closed, then the block
	    		// tag. After the final paragraph the document tail follows.
	    		if (i == stored_par.length - 1) {
	            	if ((sto & 0x01) != 0) bo += add2saveHTML(buff1, bo, "</b>");
	            	if ((sto & 0x02) != 0) bo += add2saveHTML(buff1, bo, "</i>");
	            	if ((sto & 0x08) != 0) bo += add2saveHTML(buff1, bo, "</sup>");
	            	if ((sto & 0x10) != 0) bo += add2saveHTML(buff1, bo, "</sub>");
	            	if ((sto & 0x20) != 0) bo += add2saveHTML(buff1, bo, "</u>");
	            	if ((sto & 0x40) != 0) bo += add2saveHTML(buff1, bo, "</s>");
	            	
		    	    if ((p.iType0 & 0x2000000000000L) != 0) 
		    	    	bo += add2saveHTML(buff1, bo, "</h1>\r\n");
		    	    else if ((p.iType0 & 0x4000000000000L) != 0) 
		    	    	bo += add2saveHTML(buff1, bo, "</h2>\r\n");
		    	    else
		    	    	bo += add2saveHTML(buff1, bo, "</p>\r\n");

					if (bi == par.size()) bo += add2saveHTML(buff1, bo, "</body></html>");
	    		}

				// Flushes once more than half of buff1 is used, or at the last char of the last
				// paragraph, so the closing tags reach the file.
				if (bo > LEN_BUG / 2 || ((bi == par.size() && i == stored_par.length -1))) {
					int bb = AlCodeConvert.char2utf8(buff1, bo, buff);
					if (bb > 0) fo.write(buff, 0, bb);
					bo = 0;
				}
	    	}
	    }		

		fo.close();
		fo.flush();
	}
	
	/**
	 * Plain-text export: one CR LF pair for each empty-paragraph flag, then CR LF and a tab before
	 * each paragraph. Style chars, hidden spans and other control chars are left out.
	 */
	private void save2Txt_real() throws IOException {
        final int LEN_BUG = 8192;
		char[] buff1 = new char[LEN_BUG];
		byte[] buff = new byte[LEN_BUG * 4];
		
		final File file0 = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/editors/" + aFiles.getLastName02(true) + ".txt");
		final FileOutputStream fo = new FileOutputStream(file0);
		
		int bi = 0, bo = 0;
		boolean is_bo = false;
		
		buff1[bo++] = (char) 0xFEFF;
		
	    while (bi < par.size()) {
	    	AlPar p = par.get(bi++);
	    	getPreparedParagraph0(bi - 1, p);

	    	if ((p.iType0 & 0x80000L) != 0) {
			        buff1[bo++] = 0x0D; 
			        buff1[bo++] = 0x0A;	
	    	}
	    	
	    	if ((p.iType0 & 0x20000L) != 0) {
			        buff1[bo++] = 0x0D; 
			        buff1[bo++] = 0x0A;	
	    	}
	    	
		    buff1[bo++] = 0x0D; buff1[bo++] = 0x0A;	buff1[bo++] = 0x9; 
	    	
	    	for (int i = 0; i < stored_par.length; i++) {
	    		char uc = (char) stored_par.data[i];
	    		
	    		if (uc < 0x20) {
	    			if (uc == 0x01 || uc == 0x02) is_bo = true;
	    			else if (uc == 0x03 || uc == 0x04) is_bo = false;
	    			else if (uc == 0x0B) is_bo = true;
	    			else if (uc == 0x0C) is_bo = false;
	    		} else switch(uc & 0xFC00) {
	    			case 0xE400:
		    			break;
	                default:
	                	if (!is_bo) buff1[bo++] = uc;
	    			break;
	    		}

				if (bo > LEN_BUG / 2 || ((bi == par.size() && i == stored_par.length -1))) {
					int bb = AlCodeConvert.char2utf8(buff1, bo, buff);
					if (bb > 0) fo.write(buff, 0, bb);
					bo = 0;
				}
	    	}
	    }		

		fo.close();
		fo.flush();
	}
	
	/**
	 * With two slots, a reader can alternate between neighbouring blocks without decoding again.
	 * The active slot is used if it holds the block. Otherwise the other slot becomes active and
	 * is used if it holds the block, or else it is refilled. Since slot_active can change,
	 * getTextArray(0) and getStyleArray(0) must be fetched after this call.
	 */
	public int getTextBuffer_Text(int posStart) {
		int newPar = posStart & 0xFFFFC000;

		int nn = ((slot_start[slot_active] == newPar && slot_end[slot_active] > slot_start[slot_active])?slot_end[slot_active]:-1);

		if (nn == -1) {
			slot_active = 1 - slot_active;

			if (slot_start[slot_active] == newPar && slot_end[slot_active] > slot_start[slot_active]) {
				nn = slot_end[slot_active];
			} else {
				slot_start[slot_active] = newPar;
				slot_end[slot_active] = getParagraphSlot(newPar, slot_txt[slot_active], slot_style[slot_active]) + newPar;

				nn = slot_end[slot_active];
			}
		}
		
		return nn  - newPar;
	}	

	/**
	 * Maps a paragraph's flag bits to a full style word built from the user's preference styles.
	 * The flags are checked in a fixed order, and the first match wins. When bit 0x1000000000 is
	 * set, a shorter list is used, and the paragraph's own alignment bits 0x300000000 replace the
	 * style's. The top four bits (list depth) are carried over, and bits 0x7000000 are also copied
	 * 8 places down.
	 */
	protected static long getParagrapgRealStyle(long iType)  {
		long s = 0x200000000000L;

		if ((iType & 0x1000000000L) == 0) {
			if ((iType & 0x1000000000000L) != 0)
				s = PrefManager.getStyle(6);
			else if ((iType & 0x2000000000000L) != 0 && (iType & 0x200000000000L) != 0)
				s = PrefManager.getStyle(1) | 0x400000000000L;
			else if ((iType & 0x2000000000000L) != 0)
				s = PrefManager.getStyle(0) | 0x400000000000L;
			else if ((iType & 0x4000000000000L) != 0)
				s = PrefManager.getStyle(1) | 0x400000000000L;
			else if ((iType & 0x200000000000L) != 0 || (iType & 0x100000000L) != 0)
				s = PrefManager.getStyle(4);
			else if ((iType & 0x400000000L) != 0 || (iType & 0x200000000L) != 0 || (iType & 0x2000000000L) != 0)
				s = PrefManager.getStyle(7) | 0x20000000000000L;
			else if ((iType & 0x800000000000L) != 0)
				s = PrefManager.getStyle(5);
			else if ((iType & 0x4000000000L) == 0) {
				// Reached only while bit 0x4000000000 is clear. With that bit set, s keeps its
				// initial value 0x200000000000.
				if ((iType & 0x100000000000L) != 0)
					s = PrefManager.getStyle(3);
				else if ((iType & 0x80000000000L) != 0)
					s = PrefManager.getStyle(2);
				else if ((iType & 0x800000000L) != 0)
					s = 0x470500000L;
				else
					s = 0x400500000L;
			}
		} else {
			long t = 0x400500000L;

    		if ((iType & 0x1000000000000L) != 0) 
    			t = PrefManager.getStyle(6);
    		else if ((iType & 0x800000000000L) != 0) 
    			t = PrefManager.getStyle(5);
    		else if ((iType & 0x100000000000L) != 0) 
    			t = PrefManager.getStyle(3);
    		else if ((iType & 0x80000000000L) != 0) 
    			t = PrefManager.getStyle(2);

    		s = (t & ~0x300000000L) | (iType & 0x300000000L);
		}

		long p = (iType & 0xF000000000000000L) | s;

		return p | ((p & 0x7000000L) >> 8);
	}

	/**
	 * Finds the table whose start is exactly pos and decodes its source bytes from pos up to, but
	 * not including, positionE. The name argument is not read.
	 */
	public String getTableBody(int pos, String name) {
		if (ta0 != null && ta0.size() > 0) {
			for (int i = 0; i < ta0.size(); i++) {
				AlTable table = ta0.get(i);
				if (table.positionS == pos) {
					// Sized by the byte range, which bounds the char count because each char takes
					// at least one byte.
					char[] buffer = new char[table.positionE - pos + 1];
					return String.copyValueOf(buffer, 0, getTableBuffer(aFiles, use_cpR, buffer, pos, table.positionE));
				}
			}
		}
		return null;
	}

	/**
	 * Recovers the raw file text for the paragraphs that cover word_start0 to word_end0.
	 * word_start1 is set just past the previous paragraph's source end, and word_end1 just before
	 * the next paragraph's source start. The bytes between them are decoded into absLink.lnk, and
	 * word_end0 is overwritten with the byte position after the last byte read.
	 */
	public void getSourceText(AlLinkPressed absLink) {
		int idx = findParagraphByPos(0, par.size(), absLink.word_start0);
		boolean alignStart;

		if (idx == 0) {
			absLink.word_start1 = 0;
			alignStart = false;
		} else {
			absLink.word_start1 = par.get(idx - 1).positionE;
			// Steps past the previous paragraph's last byte: one byte for single-byte pages and
			// two for 1200 and 1201. For 932, 936, 949 and 950 it takes no step.
			if (use_cpR != 932 && use_cpR != 936 && use_cpR != 949 && use_cpR != 950) {
				if (use_cpR != 1200 && use_cpR != 1201) absLink.word_start1++;
				else absLink.word_start1 += 2;
			}
			alignStart = true;
		}

		int endIdx;
		// A range that reaches size takes the last paragraph. Otherwise word_end1 stops one byte
		// before the following paragraph's source.
		if (absLink.word_end0 >= size) endIdx = par.size() - 1;
		else endIdx = findParagraphByPos(0, par.size(), absLink.word_end0);

		if (endIdx < par.size() - 1) absLink.word_end1 = par.get(endIdx + 1).positionS - 1;
		else absLink.word_end1 = par.get(endIdx).positionE;

		char[] code_page = AlCodeConvert.getCP(use_cpR);
		StringBuilder s = new StringBuilder();
		int pos = absLink.word_start1;

		// skip UTF-8 continuation bytes
		if (alignStart && use_cpR == 65001) {
			while ((aFiles.getByte(pos) & 0xC0) == 0x80) {
				pos++;
				absLink.word_start1++;
			}
		}

		while (pos <= absLink.word_end1) {
			int c = aFiles.getByte(pos++) & 0xFF;

			// Decodes one char per iteration. The multi-byte pages read a second byte after a lead
			// byte, and an invalid pair gives 0. For 1200, the bytes 0x41 0x00 give 'A'.
			switch (use_cpR) {
			case 932:
				if (c > 128) {
					if (c == 128) {
						c = 0;
					} else if (c >= 253) {
						c = 0;
					} else if (c >= 161 && c <= 223) {
						c = (char) (c + 0xFEC0);
					} else {
						char c2 = (char) (aFiles.getByte(pos++) & 0xFF);
						if (c2 >= 0x40 && c2 <= 0xFC) c = AlCodeConvert.get932Char((char) c, c2);
						else c = 0;
					}
				}
				break;
			case 936:
				if (c >= 128) {
					if (c == 128) {
						c = 0x20AC;
					} else if (c == 255) {
						c = 0;
					} else {
						char c2 = (char) (aFiles.getByte(pos++) & 0xFF);
						if (c2 >= 0x40 && c2 <= 0xFE) c = AlCodeConvert.get936Char((char) c, c2);
						else c = 0;
					}
				}
				break;
			// A lead byte with bit 0x20 clear starts a two-byte form; otherwise three bytes are
			// combined. Example: 0xD0 0x96 gives (0x10 << 6) + 0x16 = 0x416.
			case 65001:
				if ((c & 0x80) != 0) {
					if ((c & 0x20) == 0) {
						c = (char) (((c & 0x1F) << 6) + (aFiles.getByte(pos++) & 0x3F));
					} else {
						char hi = (char) ((char) (((c & 0x1F) << 6) + (aFiles.getByte(pos++) & 0x3F)) << 6);
						c = (char) (hi + (aFiles.getByte(pos++) & 0x3F));
					}
				}
				break;
			case 949:
				if (c >= 128) {
					if (c == 128 || c == 255) {
						c = 0;
					} else {
						char c2 = (char) (aFiles.getByte(pos++) & 0xFF);
						if (c2 >= 0x41 && c2 <= 0xFE) c = AlCodeConvert.get949Char((char) c, c2);
						else c = 0;
					}
				}
				break;
			case 950:
				if (c >= 128) {
					if (c == 128 || c == 255) {
						c = 0;
					} else {
						char c2 = (char) (aFiles.getByte(pos++) & 0xFF);
						if (c2 >= 0x40 && c2 <= 0xFE) c = AlCodeConvert.get950Char((char) c, c2);
						else c = 0;
					}
				}
				break;
			case 1200:
				c = (char) (c | ((char) aFiles.getByte(pos++) << 8));
				break;
			case 1201:
				c = (char) ((char) (c << 8) | (aFiles.getByte(pos++) & 0xFF));
				break;
			default:
				if (c >= 128) c = code_page[c - 128];
				break;
			}

			s.append((char) c);
		}

		absLink.word_end0 = pos;
		if (s.length() > 0) absLink.lnk = s.toString();
	}

	/**
	 * Collects display text around a word, reading from 384 positions before word_start0 through
	 * the display slots. Style bit 0x8000 starts a line: before the word it clears the buffer, at
	 * word_start0 it adds a tab, and later it adds CR LF and a tab, or ends the result once past
	 * word_end0. Spaces and Chinese chars cut the text before the word and end it after the word.
	 * Control chars show as '*'.
	 */
	public void getWorkText(AlLinkPressed absLink) {
		int pos = Math.max(absLink.word_start0 - 384, 0);
		int end = Math.min(absLink.word_end0 + 384, size);
		StringBuilder s = new StringBuilder();

		s.setLength(0);
		while (pos < end) {
			int len = getTextBuffer_Text(pos);
			char[] txt = getTextArray(0);
			long[] sty = getStyleArray(0);

			// Offset of pos inside its 16384-char block. getTextBuffer_Text returns a length
			// counted from the block start.
			int i = pos - (pos & 0xFFFFC000);
			while (i < len) {
				char c = txt[i];

				if (c != 0) {
					boolean skipChar = false;

					if ((sty[i] & 0x8000L) != 0) {
						if (pos < absLink.word_start0) {
							s.setLength(0);
						} else if (pos == absLink.word_start0) {
							s.setLength(0);
							s.append('\t');
						} else {
							if (pos >= absLink.word_end0) {
								absLink.lnk = s.toString();
								return;
							}
							s.append('\r');
							s.append('\n');
							s.append('\t');
						}
					}

					if (c == ' ' || AlSymbols.isChineze(c)) {
						if (pos <= absLink.word_start0) {
							s.setLength(0);
							if (pos < absLink.word_start0) skipChar = true;
						} else if (pos >= absLink.word_end0) {
							if (pos == absLink.word_end0 && AlSymbols.isChineze(c)) s.append(c);
							absLink.lnk = s.toString();
							return;
						}
					}

					if (!skipChar) {
						if (c < ' ') c = '*';
						s.append(c);
					}
				}

				i++;
				pos++;
			}
		}

		// If no separator ended the text, it is kept only when the scan reached the end of the
		// book; otherwise lnk becomes null.
		absLink.lnk = pos == size && s.length() > 0 ? s.toString() : null;
	}

	/**
	 * Finds the next piece to speak after point.speakEnd, returning false at the end of the text.
	 * Hidden spans and style chars are skipped, and char 7 reads as a space. speakStart and
	 * speakEnd receive the text positions of the first and last chars taken, and point.text
	 * receives the piece.
	 */
	public boolean getNextPointTTS(TTSPoint point) {
		point.speakStart = -1;
		point.speakEnd++;

		if (point.speakEnd >= size) return false;

		int idx = findParagraphByPos(0, par.size(), point.speakEnd);
		AlPar p = par.get(idx);
		getParagraph(p);

		int i = point.speakEnd - p.start;
		boolean st_link = false;

		// Replays the link markers before the start position, so resuming inside a link span keeps
		// that span silent.
		for (int j = 0; j < i; j++) {
			char uc = stored_par.data[j];
			if (uc < 0x20) {
				if (uc == 0x01 || uc == 0x02) st_link = true;
				else if (uc == 0x03 || uc == 0x04) st_link = false;
			}
		}

		StringBuilder s = new StringBuilder();
		s.setLength(0);
		boolean haveLetter = false;

		while (true) {
			for (; i < stored_par.length; i++) {
				char uc = stored_par.data[i];

				if (uc < 0x20) {
					if (uc == 0x01 || uc == 0x02) { st_link = true; continue; }
					if (uc == 0x03 || uc == 0x04) { st_link = false; continue; }
					if (uc == 0x0B) { st_link = true; continue; }
					if (uc == 0x0C) { st_link = false; continue; }
					if (uc != 0x07) continue;
					uc = ' ';
				} else if ((uc & 0xFC00) == 0xE400 || st_link) {
					continue;
				}

				if (AlSymbols.isLetterOrDigit(uc)) haveLetter = true;
				if (point.speakStart == -1) point.speakStart = p.start + i;
				point.speakEnd = p.start + i;
				s.append(uc);

				// A comma ends a piece only after more than 256 chars. Sentence punctuation ends
				// it at any length, but only if a letter or digit has been seen; a piece of
				// punctuation alone is discarded.
				if (uc == ',' && s.length() > 256) {
					if (haveLetter) {
						point.text = s.toString();
						return true;
					}
				} else if (uc == '.' || uc == ';' || uc == ':' || uc == '?' || uc == '!' || uc == '\u3002') {
					if (haveLetter) {
						point.text = s.toString();
						return true;
					}
					point.speakStart = -1;
					s.setLength(0);
				}
			}

			// The end of a paragraph also closes a piece that has a letter. Otherwise the piece is
			// dropped and the next paragraph is decoded.
			if (haveLetter) {
				point.text = s.toString();
				return true;
			}

			point.speakStart = -1;
			s.setLength(0);

			idx++;
			if (idx == par.size()) return false;

			p = par.get(idx);
			getParagraph(p);
			i = 0;
		}
	}

	/**
	 * Searches from pos for find, which it compares with normalised text: letters and digits
	 * lowercased, punctuation as '.', and runs of spaces as one space. A '\b' in find matches any
	 * char. Matches are checked against the last 32 normalised chars only, so find must be at most
	 * 32 chars long. A hit stores its start and end text positions in AlApp.fMark0.
	 */
	public boolean findStr(int pos, String find) {
		int last = find.length() - 1;
		char lastChar = find.charAt(last);
		// ring buffers of the last 32 normalized chars and their positions
		char[] ring = new char[32];
		int[] ringPos = new int[32];

		int idx = findParagraphByPos(0, par.size(), pos);
		AlPar p = par.get(idx);
		getParagraph(p);

		int skip = pos - p.start;
		int i = 0;
		boolean st_link = false;

		for (; i < skip; i++) {
			char uc = stored_par.data[i];
			if (uc < 0x20) {
				if (uc == 0x01 || uc == 0x02) st_link = true;
				else if (uc == 0x03 || uc == 0x04) st_link = false;
			}
		}

		int cnt = 0;
		while (true) {
			// A paragraph start adds a space unless the last normalised char is already one. With
			// cnt 0, slot 31 is read, which still holds 0 and is not a space.
			if (i == 0 && Character.getType(ring[(cnt - 1) & 0x1F]) != Character.SPACE_SEPARATOR) {
				int k = cnt & 0x1F;
				ring[k] = ' ';
				ringPos[k] = p.start + i;
				cnt++;
			}

			for (; i < stored_par.length; i++) {
				char uc = stored_par.data[i];

				if (uc < 0x20) {
					if (uc == 0x01 || uc == 0x02) { st_link = true; continue; }
					if (uc == 0x03 || uc == 0x04) { st_link = false; continue; }
					if (uc == 0x0B) { st_link = true; continue; }
					if (uc == 0x0C) { st_link = false; continue; }
					if (uc != 0x07) continue;
					uc = ' ';
				} else if ((uc & 0xFC00) == 0xE400 || st_link) {
					continue;
				}

				char lc;
				if (AlSymbols.isLetterOrDigit(uc)) {
					lc = (char) Character.toLowerCase((int) uc);
				} else if (AlSymbols.isPunctuation(uc)) {
					lc = '.';
				} else {
					// A space counts only if the previous normalised char is not one, and chars
					// that are neither letters, punctuation nor spaces are ignored.
					if (Character.getType(uc) != Character.SPACE_SEPARATOR || Character.getType(ring[(cnt - 1) & 0x1F]) == Character.SPACE_SEPARATOR) continue;
					lc = ' ';
				}

				int k = cnt & 0x1F;
				ring[k] = lc;
				ringPos[k] = p.start + i;

				// Compares backwards from the newest char. For find "ab", ring[cnt] is checked
				// against 'b' and ring[cnt-1] against 'a', and the start is that older slot's
				// position.
				if (lc == lastChar) {
					for (int j = 0; j <= last; j++) {
						int m = (cnt - j) & 0x1F;
						int fi = last - j;
						if (ring[m] != find.charAt(fi) && find.charAt(fi) != '\b') break;
						if (j == last) {
							AlApp.fMark0.startPos = ringPos[m];
							AlApp.fMark0.stopPos = ringPos[k];
							return true;
						}
					}
				}
				cnt++;
			}

			idx++;
			if (idx == par.size()) {
				Log.d(ident + " fill_end", AlApp.shtampTime());
				return false;
			}

			i = 0;
			p = par.get(idx);
			getParagraph(p);
		}
	}

	/**
	 * Tells whether the current stored paragraph has any visible char above 0x20 outside hidden
	 * spans. On 0x0B and 0x0C, callers hide the span as inline content when this is true and
	 * switch to block styling when it is false.
	 */
	private boolean isInlineImage() {
		boolean st_link = false;

		for (int i = 0; i < stored_par.length; i++) {
			char uc = stored_par.data[i];

			if (uc < 0x20) {
				if (uc == 0x01 || uc == 0x02 || uc == 0x0B) st_link = true;
				else if (uc == 0x03 || uc == 0x04 || uc == 0x0C) st_link = false;
			} else if ((uc & 0xFC00) != 0xE400 && !st_link && uc > 0x20) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fills txt and sty with up to 16384 display chars starting at posStart, crossing paragraph
	 * boundaries, and returns the count. Each stored char gives exactly one slot, so display
	 * positions equal decoded text positions. sty combines the inline style, line-start flags, the
	 * paragraph's resolved style, first-letter marking (bit 0x800000000) and font size and face
	 * taken from preference styles.
	 */
	protected int getParagraphSlot(int posStart, char[] txt, long[] sty) {
		Log.d(ident + " fill " + posStart, AlApp.shtampTime());

		int mk = ProfileManager.isMarkFirstLetter() & 3;
		
		// Option bits of keyoptuser_custom: 0x01 marks digits and first-letter symbols, 0x02 (only
		// with 0x01) lets an uppercase first letter mark the chars after it, 0x04 handles starts
		// with dash punctuation, and 0x10 sets allcaps.
		boolean firstLet = (PrefManager.getInt(R.string.keyoptuser_custom) & 0x01) != 0;
        boolean firstLetB = firstLet && (PrefManager.getInt(R.string.keyoptuser_custom) & 0x02)  != 0;
		boolean firstLetD =  (PrefManager.getInt(R.string.keyoptuser_custom) & 0x04)  != 0;

		long allcaps = 0;
		// allcaps 3 takes bits 0-1 out of the masks below, so bold or italic no longer prevents
		// first-letter marking.
		if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x010)  != 0) allcaps = 3;

		int idx0 = findParagraphByPos(0, par.size(), posStart);
		AlPar p = par.get(idx0);
		
		getPreparedParagraph0(idx0, p);

		// st0 is the running state: the low 10 bits hold the inline style, 0x8000 means no visible
		// char yet on this line, 0x4000 and 0x2000 carry the empty-paragraph flags, and 0x400 is
		// added under screen flag 0x200000. The & ~0xE400 after the first visible char clears all
		// four, so only that char carries them.
		char st0 = (char) ((p.iType0 & 0x3FF) | 0x8000);
		if ((p.iType0 & 0x80000L) != 0) st0 |= 0x4000;
		if ((p.iType0 & 0x20000L) != 0) st0 |= 0x2000;
		if ((p.iType0 & 0x40000L) != 0 && PrefManager.getScreenFlag(0x200000)) st0 |= 0x400;

		long o0 = getParagrapgRealStyle(p.iType0);
		long sbi = PrefManager.getStyle(10);
		long so = PrefManager.getStyle(8);
		long si = PrefManager.getStyle(9);
		long sQ = PrefManager.getStyle(13);
		long sA = PrefManager.getStyle(14);

		int skip = posStart - p.start;
		int i = 0;
		int deepFL = 0;
		boolean decoder = false;
		long savedStyle = 0;

		// replay the start of the paragraph to restore the state at posStart
		for (; i < skip; i++) {
			char xx = stored_par.data[i];

			if (xx < 0x20) {
				if (deepFL > 0) --deepFL;

				if (xx == 0x01 || xx == 0x02) decoder = true;
				else if (xx == 0x03 || xx == 0x04) decoder = false;
				else if (xx == 0x0A) st0 |= 0x8000;
				else if (xx == 0x0B) {
					if (isInlineImage()) {
						decoder = true;
					} else {
						long inner = (PrefManager.getStyle(4) & ~0x30C0300000000L) | 0x1040300000000L;
						st0 |= 0x8000;
						p.iType0 |= 0x400000000000L;
						savedStyle = o0;
						o0 = inner;
					}
				} else if (xx == 0x0C) {
					if (isInlineImage()) {
						decoder = false;
					} else {
						st0 |= 0x8000;
						p.iType0 &= ~0x400000000000L;
						o0 = savedStyle;
						savedStyle = 0;
					}
				}
			} else if ((xx & 0xFC00) == 0xE400) {
				st0 = (char) ((st0 & 0xFC00) | (xx & 0x3FF));
			} else if ((st0 & 0x8000) != 0 && !decoder && (xx > 0x20 || xx == 0x03)) {
				// Marking needs a paragraph whose flag bits (the 0xFF9FF000003FF mask, less
				// allcaps) are clear and no inline style. Mode mk 1 or 3 then marks any such
				// paragraph, and mode 2 only one whose masked flags equal 0x20000000000, the
				// first-paragraph bit set in newParagraph. deepFL counts the following chars that
				// share the mark.
				if ((p.iType0 & (0xFF9FF000003FFL - allcaps)) == 0 && ((0x3FFL - allcaps) & st0) == 0
						&& (mk == 1 || mk == 3 || (mk == 2 && (p.iType0 & (0xFFBFF000003FFL - allcaps)) == 0x20000000000L))) {
					if (AlSymbols.isUpperCase(xx) && (i == stored_par_len - 1 || !AlSymbols.isUpperCase(stored_par.data[i + 1]))) {
						if (firstLetB) deepFL = isValidFLet(0, stored_par, i + 1, firstLetB, allcaps != 0);
					} else if (firstLet && AlSymbols.isDigit(xx)) {
						deepFL = isValidFLet(0, stored_par, i + 1, firstLetB, allcaps != 0);
					} else if (firstLet && AlSymbols.isCSSFirstLetter(xx)) {
						deepFL = isValidFLet(1, stored_par, i + 1, firstLetB, allcaps != 0);
					} else if (firstLetD && AlSymbols.isDashPunctuation(xx)) {
						deepFL = isValidFLet(2, stored_par, i + 1, firstLetB, allcaps != 0);
					}
				}
				st0 &= ~0xE400;
			} else if (deepFL > 0) --deepFL;
		}

		int sz = 0;

		while (true) {
			if (i < stored_par.length) {
				char xx = stored_par.data[i];
				int extra = 0;

				if (xx < 0x20) {
					// Control chars take a slot but display as 0, except 7, and 3, which also gets
					// style bit 0x800.
					txt[sz] = 0;

					if (xx == 0x01 || xx == 0x02) {
						decoder = true;
					} else if (xx == 0x03) {
						txt[sz] = xx;
						extra = 0x800;
						decoder = false;
					} else if (xx == 0x04) {
						decoder = false;
					} else if (xx == 0x07) {
						txt[sz] = xx;
					} else if (xx == 0x0A) {
						st0 |= 0x8000;
					} else if (xx == 0x0B) {
						if (isInlineImage()) {
							decoder = true;
						} else {
							long inner = (PrefManager.getStyle(4) & ~0x30C0300000000L) | 0x1040300000000L;
							st0 |= 0x8000;
							p.iType0 |= 0x400000000000L;
							savedStyle = o0;
							o0 = inner;
						}
					} else if (xx == 0x0C) {
						if (isInlineImage()) {
							decoder = false;
						} else {
							st0 |= 0x8000;
							p.iType0 &= ~0x400000000000L;
							o0 = savedStyle;
							savedStyle = 0;
						}
					}
				} else {
					if ((xx & 0xFC00) == 0xE400) {
						if ((st0 & 4) != 0 && (xx & 4) == 0) {
							// mark the last visible char before style bit 4 is switched off
							for (int k = sz - 1; k >= 0; k--) {
								if (txt[k] > 0x20 || txt[k] == 0x03) {
									sty[k] |= 0x100000000000L;
									break;
								}
							}
						}
						st0 = (char) ((st0 & 0xFC00) | (xx & 0x3FF));
						txt[sz] = 0;
					} else {
						txt[sz] = decoder ? 0 : xx;
					}
				}

				sty[sz] = extra + st0;

				// PrefManager.styleSumm chooses whether the paragraph's resolved style is OR-ed
				// into each char's style or XOR-ed with it.
				if (PrefManager.styleSumm) sty[sz] |= o0;
				else  sty[sz] ^= o0;

				long cur = st0;
				boolean isCode = (cur & 4) != 0;

				// Inline bit 4 selects the code face: bits 0x1F000000000 become 0x3000000000, and
				// the font swap below leaves the face alone.
				if (isCode) {
					sty[sz] &= ~0x1F000000000L;
					sty[sz] |= 0x3000000000L;
				}
				
				// Chars inside a counted first-letter run get the same mark with bits 0-1 cleared.
				// With classicFirstLetter, spaces in the run are hidden or made non-breaking,
				// depending on image option bits 26-27.
				if (deepFL > 0) {
					sty[sz] |= 0x800000000L;
					sty[sz] &= ~3L;

					if ((xx == ' ' || xx == '\u00A0') && ProfileManager.classicFirstLetter && ((PrefManager.getInt(R.string.keyoptuser_image) >> 26) & 3) != 2)
						txt[sz] = (char) 0;
					else if (xx == ' ' && ProfileManager.classicFirstLetter) txt[sz] = '\u00A0';

					--deepFL;
				}

				if (!decoder && ((cur & 0x8000) != 0) && (xx > 0x20 || xx == 0x03) && txt[sz] != 0) {
					if ((p.iType0 & (0xFF9FF000003FFL - allcaps)) == 0 && ((0x3FFL - allcaps) & cur) == 0
							&& (mk == 1 || (mk == 2 ? (p.iType0 & (0xFFBFF000003FFL - allcaps)) == 0x20000000000L : mk == 3))) {
						if (AlSymbols.isUpperCase(xx) && (i == stored_par_len - 1 || !AlSymbols.isUpperCase(stored_par.data[i + 1]))) {
							sty[sz] |= 0x800000000L;
							sty[sz] &= ~3L;
							if (firstLetB) deepFL = isValidFLet(0, stored_par, i + 1, firstLetB, allcaps != 0);
						} else if (firstLet && AlSymbols.isDigit(xx)) {
							sty[sz] |= 0x800000000L;
							deepFL = isValidFLet(0, stored_par, i + 1, firstLetB, allcaps != 0);
                        } else if (firstLet && AlSymbols.isCSSFirstLetter(xx)) {
                            deepFL = isValidFLet(1, stored_par, i + 1, firstLetB, allcaps != 0);
							if (deepFL > 0) sty[sz] |= 0x800000000L;
						} else if (firstLetD && AlSymbols.isDashPunctuation(xx)) {
                            deepFL = isValidFLet(2, stored_par, i + 1, firstLetB, allcaps != 0);
							if (deepFL > 0) sty[sz] |= 0x800000000L;
						}
					}
					
					st0 = (char) (cur & ~0xE400L);
				}
				
				// Chars that are not marked as a first letter but have bold or italic (bits 0-1),
				// bit 0x80 or bit 0x200 take size and face from the matching preference style. In
				// each such style, bits 0x0C (size) and 0x30 (face) choose when it applies: 0 only
				// in a plain paragraph, 4 or 16 only when the char has no size bits 0x7000000, 8
				// or 32 always. Later checks overwrite earlier ones, and the 0x80 style always
				// sets the size.
				if ((sty[sz] & 0x800000000L) == 0 && (st0 & 0x283) != 0) {
					long fsize = sty[sz];
					long ffont = sty[sz];

					if ((st0 & 0x200) != 0) {
						int fs = (int) sA;
						int m = fs & 0x0C;
						if (m != 0) {
							if (m == 4 ? (sty[sz] & 0x7000000L) == 0 : m == 8) fsize = sA;
						} else if ((p.iType0 & 0xFF9FF00000000L) == 0) fsize = sA | 0x8000000L;
						if (!isCode) {
							m = fs & 0x30;
							if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 16 ? (sty[sz] & 0x7000000L) == 0 : m == 32) ffont = sA;
						}
					}

					long bi = st0 & 3;

					if (bi == 1) {
						int fs = (int) so;
						int m = fs & 0x0C;
						if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 4 ? (sty[sz] & 0x7000000L) == 0 : m == 8) fsize = so;
						if (!isCode) {
							m = fs & 0x30;
							if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 16 ? (sty[sz] & 0x7000000L) == 0 : m == 32) ffont = so;
						}
					}

					if (bi == 2) {
						int fs = (int) si;
						int m = fs & 0x0C;
						if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 4 ? (sty[sz] & 0x7000000L) == 0 : m == 8) fsize = si;
						if (!isCode) {
							m = fs & 0x30;
							if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 16 ? (sty[sz] & 0x7000000L) == 0 : m == 32) ffont = si;
						}
					}

					if (bi == 3) {
						int fs = (int) sbi;
						int m = fs & 0x0C;
						if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 4 ? (sty[sz] & 0x7000000L) == 0 : m == 8) fsize = sbi;
						if (!isCode) {
							m = fs & 0x30;
							if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 16 ? (sty[sz] & 0x7000000L) == 0 : m == 32) ffont = sbi;
						}
					}

					if ((st0 & 0x80) != 0) {
						fsize = sQ;
						if (!isCode) {
							int m = (int) sQ & 0x30;
							if (m == 0 ? (p.iType0 & 0xFF9FF00000000L) == 0 : m == 16 ? (sty[sz] & 0x7000000L) == 0 : m == 32) ffont = sQ;
						}
					}

					sty[sz] &= ~0x1F007000000L;
					sty[sz] |= (fsize & 0xF000000L) | (ffont & 0x1F000000000L);
				}

				// Stops when the block holds 0x4000 chars, the size of the slot arrays. The next
				// block is requested by position.
				if (++sz == 0x4000) return sz;
				
				++i;
			} else {
				// The next paragraph: st0, the resolved style and the first-letter count restart
				// from that paragraph's record.
				++idx0;

				if (idx0 == par.size()) {
					Log.d(ident + " fill_end", AlApp.shtampTime());
					return sz;
				}
			
				p = par.get(idx0);

				getPreparedParagraph0(idx0, p);

				st0 = (char) ((p.iType0 & 0x3FF) | 0x8000);
				if ((p.iType0 & 0x80000L) != 0) st0 |= 0x4000;
				if ((p.iType0 & 0x20000L) != 0) st0 |= 0x2000;
				if ((p.iType0 & 0x40000L) != 0 && PrefManager.getScreenFlag(0x200000)) st0 |= 0x400;

				o0 = getParagrapgRealStyle(p.iType0);
			
				deepFL = 0;
				i = 0;
			}
		}
	}


	/**
	 * Returns how many chars after begin join the first-letter run, or 0 for no run. Mode 0 passes
	 * over empty slots, and with skipNoSym over style chars with no bits beyond 0x3, then counts a
	 * run of isCSSFirstLetter chars. Modes 1 and 2 pass spaces and empty slots up to an uppercase
	 * letter and count through it; with allCaps true, one more first-letter char after further
	 * hidden chars joins the run. Example: mode 1 on "«Hello" with allCaps false returns 1.
	 */
	private static final int isValidFLet(int tp, StoredPar spar, int begin, boolean allCaps, boolean skipNoSym) {
	    int textCount = 0, hideCount = 0;
		int i = begin;

		if (tp == 0) {
			for (; i < spar.length; i++) {
				char c = spar.data[i];
				if (skipNoSym && (c & 0xFC00) == 0xE400 && (c & 0x3FC) == 0) {
					textCount++;
					if (i == spar.length - 1) return 0;
				} else if (c != 0) {
					if (AlSymbols.isCSSFirstLetter(c)) {
						while (i < spar.length && AlSymbols.isCSSFirstLetter(spar.data[i])) {
							textCount++;
							i++;
						}
						return textCount;
					}
					return 0;
				} else {
					textCount++;
					if (i == spar.length - 1) return 0;
				}
			}
			return 0;
		}

		if (tp == 1 || tp == 2) {
			for (; i < spar.length; i++) {
				char c = spar.data[i];
				if (skipNoSym && (c & 0xFC00) == 0xE400 && (c & 0x3FC) == 0) {
					textCount++;
					if (i == spar.length - 1) return 0;
				} else if (c == 0) {
					textCount++;
					if (i == spar.length - 1) return 0;
				} else if (c != (char) 0xA0 && c != (char) 0x20) {
					if (Character.isUpperCase(c)) {
						textCount++;
						if (!allCaps) return textCount;
						i++;
						break;
					}
					return 0;
				} else {
					textCount++;
					if (i == spar.length - 1) return 0;
				}
			}

			for (; i < spar.length; i++) {
				char c = spar.data[i];
				if (skipNoSym && (c & 0xFC00) == 0xE400 && (c & 0x3FC) == 0) {
					hideCount++;
					if (i == spar.length - 1) return textCount;
				} else if (c != 0) {
					if (AlSymbols.isCSSFirstLetter(c)) textCount = textCount + hideCount + 1;
					return textCount;
				} else {
					hideCount++;
					if (i == spar.length - 1) return textCount;
				}
			}
			return textCount;
		}
		
		return 0;
	}

	/**
	 * Clamps pos: values below 0 give the first paragraph, and values at or above size give the
	 * last.
	 */
	public final int getNumParagraphByPoint(int pos) {
		if (pos < 0) return 0;
		else if (pos >= size) return par.size() - 1;
		else return findParagraphByPos(0, par.size(), pos);
	} 

	public final int getStartPragarphByNum(int n) {
		return par.get(n).start;
	} 

	public final long getStylePragarphByNum(int n) {
		return par.get(n).iType0;
	} 

	/**
	 * Binary search over [l, r). It goes left when the middle paragraph starts after pos, goes
	 * right when it ends at or before pos, and otherwise returns the middle index. Each step goes
	 * back through findParagraphByPos, which clamps pos again.
	 */
	private final int findParagraphByPos0(int l, int r, int pos) {
		int middle = (l + r) >> 1;
		AlPar p = par.get(middle);
		
		if (p.start > pos) return findParagraphByPos(l, middle, pos);
		else if (p.start + p.length <= pos) return findParagraphByPos(middle, r, pos);
		
		return middle;
	}
	
	/**
	 * Clamps pos to [0, size-1]. If the search throws, as it does on an empty par list, the error
	 * is logged and 0 is returned.
	 */
	protected final int findParagraphByPos(int l, int r, int pos) {
		int idx0 = 0, p0 = pos >= size?size - 1:pos;

		p0 = (p0 >= 0)?p0:0;
		try {
			idx0 = findParagraphByPos0(l, r, p0);
		} catch (Exception e) {
			Log.e("findParagraphByPos", String.format("%d,%d,%d,%d", l,r,pos,size));
			e.printStackTrace();
		}

		return idx0;
	}
	
	
	/**
	 * Returns the first entry in ttl order that starts at or after oldpos, or oldpos itself when
	 * there is none.
	 */
	public int getNextContent(int oldpos) {
		int pos1 = oldpos;
		
		if (ttl == null) return pos1;
		
		for (int i = 0; i < ttl.size(); i++) if (ttl.get(i).positionS >= oldpos) {pos1 = ttl.get(i).positionS; break;}
		
		return pos1;
	}

	public int getPrevContent(int oldpos) {
		int pos1 = oldpos;
		
		if (ttl == null) return pos1;
		
		for (int i = ttl.size() - 1; i >= 0; i--) if (ttl.get(i).positionS < oldpos) {pos1 = ttl.get(i).positionS; break;}
		
		return pos1;
	}
	
	/**
	 * "*" maps to coverName, and names match case-insensitively. ":" is added once as a
	 * placeholder. Any other unknown name is added and then loaded with getExternalImage, and it
	 * is returned only if that succeeds; since the entry stays in im0, a later lookup of that name
	 * finds it without another load.
	 */
	public AlImage getImageByName(String link) {
		if (coverToText.equalsIgnoreCase(link)) {
			link = coverName;
			if (link == null) return null;
		}
		
		if (im0 != null)
			for(int i = 0; i < im0.size(); i++) {
				if (link.equalsIgnoreCase(im0.get(i).name)) return im0.get(i);
		}

		if (tableToText.equalsIgnoreCase(link)) {
			if (addImage(AlImage.addImage(tableToText, 0, 0, 0x0008FF))) return im0.get(im0.size() - 1);
			return null;
		}
		
		if (addImage(AlImage.addImage(link, 0, 0, 0x00FF00))) {
			if (aFiles.getExternalImage(im0.get(im0.size() - 1))) return im0.get(im0.size() - 1);
		}
		return null;
	}

	public AlLink getLinkByName0(String link, boolean existing) {
		if (lnk == null && existing) return null;
		if (lnk != null) 
			for(int i = 0; i < lnk.size(); i++) {
				if (link.equalsIgnoreCase(lnk.get(i).name)) return lnk.get(i);
		}
		if (existing) return null;

		AlLink linkItem = null;
		String search = null;
		
		String fn = null;
		int a1 = link.lastIndexOf('#');
		int s1 = link.lastIndexOf('/');
		int s2 = link.lastIndexOf(':');
		
		if (a1 > 0 && a1 > s1 && a1 > s2) {
			fn = link.substring(0, a1);
			int a2 = fn.lastIndexOf('.');
			if (a2 > 0) {
				fn = fn.substring(a2, a1).toLowerCase();				
				if (AlReader3GridOpenFile.isValidFileExt(fn)) {
					search = link.substring(a1 + 1, link.length());
					link = link.substring(0, a1);
				} 
			}
		}
		
		String fileLink = aFiles.externalFileExists(link);
		if (fileLink != null) {
			linkItem = new AlLink();
			linkItem.name = "file://" + fileLink;
			linkItem.iType = 0;
			linkItem.positionS = -1;
			linkItem.positionE = -1;
			if (search != null) linkItem.name += ("#" + search);
		}
		
		return linkItem;
	}
	
	public String getImageNameByPos(int pos) {
		int idx = 0;
		int i;
		boolean st_image = false;
		StringBuilder s = new StringBuilder();
		
		if (pos < 0 | (pos >= size)) return null;
		
		idx = findParagraphByPos(0, par.size(), pos);
		
		while (idx >= 0) {
		    	AlPar p = par.get(idx);
		    	getParagraph(p);

		    	i = pos - p.start;
		    	if (i >= p.length) i = p.length - 1;
		    	
			    while(i >= 0) {
			    	
			    	if (st_image) {
						if (stored_par.data[i] == 0x02) {
							if (s.length() < 1) return null;
							if (s.charAt(0) == (char) 0x23) s.delete(0, 1);
							if (s.length() < 1) return null;
							return s.toString();
						} else if (s.length() == 0) s.append((char) stored_par.data[i]);
						else s.insert(0, (char) stored_par.data[i]);
			    	} else {
						if (stored_par.data[i] == 0x03) {
							st_image = true;
						}
					}
			    	i--;
			    }
			    	
			    if (st_image) return null;
		    	idx--;
		    }
		
		return null;
	}
	
	/**
	 * Returns the word at absLink.pos and records its bounds in word_start0 and word_end0, where
	 * the end is the last position examined. Letters, apostrophes, '-' and the combining accent
	 * 0x301 extend a word, but the accent itself is not kept. Spaces, other symbols and line or
	 * block markers restart it, and chars inside link spans are not collected. Chinese letters are
	 * taken one at a time; when china_start lies before pos, the Chinese chars from china_start
	 * through pos form the word.
	 */
	public String getWordByPos(AlLinkPressed absLink) {
		StringBuilder s = new StringBuilder();
		boolean st_link = false;
		
		if (absLink.pos < 0 | (absLink.pos >= size)) return null;
		
		int idx = findParagraphByPos(0, par.size(), absLink.pos);
		AlPar p = par.get(idx);
		getParagraph(p);

		absLink.word_start0 = p.start;

		if (absLink.china_start > absLink.pos) absLink.china_start = -1;
		
		for(int i = 0; i < p.length; i++) {
			char uc = (char) stored_par.data[i];

			absLink.word_end0 = p.start + i;
			
			if (uc == 0xAD)  continue;
		
			if (uc < 0x20) {
				if (uc == 0x01 || uc == 0x02) st_link = true;
				else if (uc == 0x03 || uc == 0x04) st_link = false;
				else if (uc == 0x07) s.append('*');
				else if (uc == 0x0A || uc == 0x0B) {
					if (uc == 0x0B && isInlineImage()) {
						st_link = true;
						continue;
					}
					if (p.start + i > absLink.pos) return s.length() > 0?s.toString():null;
					s.setLength(0);
					absLink.word_start0 = p.start + i;
				} 
				else if (uc == 0x0C) {
					if (isInlineImage()) {
						st_link = false;
						continue;
					}
					if (p.start + i > absLink.pos) return s.length() > 0?s.toString():null;
					s.setLength(0);
					absLink.word_start0 = p.start + i;
				} 
					
			} else if ((uc & 0xFC00) != 0xE400) {
				if (AlSymbols.isChineze(uc) && AlSymbols.isLetter(uc) && !st_link) {
					if (absLink.china_start != -1 && absLink.china_start != absLink.pos) {
						if (p.start + i == absLink.china_start && p.start  + i < absLink.pos) {
							s.setLength(0);
							absLink.word_start0 = p.start + i;
							absLink.china_start = p.start + i;
							s.append(uc);
						}
						else if (p.start + i > absLink.china_start && p.start + i < absLink.pos)
							s.append(uc);
						else if (p.start + i == absLink.pos) {
							s.append(uc);
							break;
						} else if (p.start +i > absLink.pos) {
							if (s.length() == 0) s.append(uc);
							break;
						}
					} else {
						if (p.start + i == absLink.pos) {
							s.setLength(0);
							absLink.word_start0 = p.start + i;
							absLink.china_start = p.start + i;
							s.append(uc);
							break;
						} else if (p.start +i > absLink.pos) {
							if (s.length() == 0) {
								absLink.word_start0 = p.start + i;
								absLink.china_start = p.start + i;
								s.append(uc);
							}
							break;
						}
					}
				} else if (Character.getType(uc) == Character.SPACE_SEPARATOR) {
					if (p.start + i > absLink.china_start) absLink.china_start = -1;
					if (p.start +i > absLink.pos) break;
					s.setLength(0);
					absLink.word_start0 = p.start + i;
				} else if (AlSymbols.isLetter(uc) || AlSymbols.isApostrophe(uc) || uc == '-' || uc == (char) '\'' || uc == (char) '\u0301') {
					if (!st_link && uc != (char) '\u0301') s.append(uc);
				} else {
					if (p.start + i > absLink.china_start) absLink.china_start = -1;
					if (p.start +i > absLink.pos) break;
					s.setLength(0);
					absLink.word_start0 = p.start + i;
				}								
			}
		}
		
		return s.length() > 0?s.toString():null;
	}
	
	/**
	 * Walks backwards from pos. After a 4 marker it collects chars until a 1 marker and returns
	 * them without a leading '#'. Names shorter than two chars give null.
	 */
	public String getLinkNameByPos(int pos) {
		int idx = 0;
		int i;
		boolean st_link = false;
		StringBuilder s = new StringBuilder();
		
		if (pos < 0 | (pos >= size)) return null;
		
		idx = findParagraphByPos(0, par.size(), pos);
		
		while (idx >= 0) {
		    	AlPar p = par.get(idx);
		    	getParagraph(p);

		    	i = pos - p.start;
		    	if (i >= p.length) i = p.length - 1;
		    	
			    while(i >= 0) {
			    	if (st_link) {
						if (stored_par.data[i] == 0x01) {
							if (s.length() < 2) return null;
							if (s.charAt(0) == (char) 0x23) s.delete(0, 1);
							return s.toString();
						} else if (s.length() == 0) s.append((char) stored_par.data[i]);
						else s.insert(0, (char) stored_par.data[i]);
			    	} else {
						if (stored_par.data[i] == 0x04) {
							st_link = true;
						}
					}
			    	--i;
			    }
			    
			    if (st_link) return null;
			    
			    --idx;
		}
		
		return null;
	}
	
	/**
	 * Re-parses one paragraph from its source range into stored_par: it grows the buffer if
	 * needed, restores the saved parser state, resets the style stack and runs Parser from
	 * positionS to positionE inclusive.
	 */
	protected void getParagraph(AlPar p) {
		if (stored_par.data == null || stored_par.data.length < p.length) stored_par.data = new char[p.length];
		
		stored_par.length = p.length;
		stored_par_len = 0;

		doSpecialGetParagraph(p.iType0, p.addon, p.stack, p.cp);

		styleStack_point = 0;
		
		Parser(p.positionS, p.positionE + 1);
	}

	/**
	 * Closes the paragraph being built if it produced chars and has text. The first such paragraph
	 * with no kind bits gets 0x20000000000. After appending, the one-shot bits 0x200000E0000 are
	 * cleared from Paragraph. Text without letters sets the empty-text flag for the next
	 * paragraph.
	 */
	protected void newParagraph() {
		if (size - parStart != 0 && text_present0) {

			if ((pariType & 0xFFFFF00000000l) == 0 && isFirstParagraph) {
				pariType |= 0x20000000000L;
				isFirstParagraph = false;
			}

			addRealParagraph(AlPar.addPar(parPositionS, parPositionE, parStart, size - parStart, pariType, parAddon, parStack0, parCP0));
			clearParagraphStyle(0x200000E0000L);

			if (!letter_present0) newEmptyTextParagraph();
		}
		text_present0 = false;
		letter_present0 = false;

		if (state_special_flag) state_specialBuff.append(' ');
	}

	protected boolean isFirstParagraph = true;
	
	/**
	 * Like newParagraph, but without the first-paragraph bit and without resetting
	 * letter_present0. With nothing collected it sets 0x20000 once, and returns early if that flag
	 * is already set, so a run of blank lines leaves a single flag.
	 */
	protected void newPreParagraph() {
		if (size - parStart != 0 && text_present0) {

			addRealParagraph(AlPar.addPar(parPositionS, parPositionE, parStart, size - parStart, pariType, parAddon, parStack0, parCP0));
			clearParagraphStyle(0x200000E0000L);

			if (!letter_present0) newEmptyTextParagraph();
		} else if ((Paragraph & 0x20000L) != 0) return;

		else setParagraphStyle(0x20000L);

		text_present0 = false;

		if (state_special_flag) state_specialBuff.append(' ');
		
	}

	protected void newEmptyStyleParagraph() {
		Paragraph |= 0x80000L;
		text_present0 = false;

		if (state_special_flag) state_specialBuff.append(' ');
	
	}

	protected void newEmptyTextParagraph() {
		Paragraph |= 0x20000L;
		text_present0 = false;

		if (state_special_flag) state_specialBuff.append(' ');
	}
	protected final byte[] parser_inBuff = new byte[65536 + 2];
	protected int parser_position = 0;
	
	protected char[] code_page_data = null;
	
	/**
	 * Reads one char at parser_position and advances it by the bytes used: 2 for 1200 and 1201, 1
	 * to 3 for 65001, and 1 otherwise, with bytes of 0x80 and up looked up in code_page_data.
	 * Example for 1201: the bytes 0x04 0x16 give 0x0416.
	 */
	protected char getConvertChar() {
		int c0 = aFiles.getByte(parser_position++) & 0xff;
		
		switch (use_cpR) {
		case 1200:
			return (char) (c0 | ((char) aFiles.getByte(parser_position++) << 8));
		case 1201:
			return (char) ((char) (c0 << 8) | (aFiles.getByte(parser_position++) & 0xff));
		case 65001:
			if ((c0 & 0x80) == 0) return (char) c0;

			char c1;
			if ((c0 & 0x20) == 0) {
				c1 = (char) ((c0 & 0x1F) << 6);
			} else {
				c1 = (char) ((char) (((c0 & 0x1F) << 6) + (aFiles.getByte(parser_position++) & 0x3F)) << 6);
			}
			return (char) (c1 + (aFiles.getByte(parser_position++) & 0x3F));
		default:
			if (c0 >= 0x80) c0 = code_page_data[c0 - 0x80];
			return (char) c0;
		}
	}

	/**
	 * While no page is set, it tries a byte order mark (0xFEFF) for 65001, 1200 and 1201 in turn,
	 * and each miss resets use_cpR to -1. Without a mark, the first 4096 bytes are checked as
	 * UTF-8.
	 */
	protected int getBOMCodePage() {
		boolean ok = true;
		int res = 0;


		parser_position = 0;
		if (use_cpR == -1) {
			setCodePage0(65001, false, -1);

			if (getConvertChar() == 65279) return 65001;
			else use_cpR = -1;
		}
		
		parser_position = 0;
		if (use_cpR == -1) {
			setCodePage0(1200, false, -1);

			if (getConvertChar() == 65279) return 1200;
			else use_cpR = -1;
		}

		parser_position = 0;
		if (use_cpR == -1) {
			setCodePage0(1201, false, -1);

			if (getConvertChar() == 65279) return 1201;
			else use_cpR = -1;
		}
		
		int len = 4096;
		byte test_buff[] = new byte[len];
		len = aFiles.getByteBuffer(0, test_buff, len);

		// states encode the sequence length in the tens and the bytes read in the units
		int state = 0;
		for (int i = 0; i < len && ok; i++) {
			int i2 = (char) (0xFF & (test_buff[i]));
			switch(state) {
		    case 0:
		    	if ((i2 & 0x080) == 0) break;
		    	++res;
		    	
		    	// Example: 0xE2 enters state 32 (a three-byte form with two bytes read). Its
		    	// continuation bytes move the state to 33 and then back to 0.
		    	if ((i2 & 0xFE) == 0xFC) state = 62;
		    	else if ((i2 & 0xFC) == 0xF8) state = 52;
		    	else if ((i2 & 0xF8) == 0xF0) state = 42;
		    	else if ((i2 & 0xF0) == 0xE0) state = 32;
		    	else if ((i2 & 0xE0) == 0xC0) state = 22;
				else ok = false;
		    	break;
		    	
		    case  22:
		    case  33:
		    case  44:
		    case  55:
		    case  66:
		    	++res;
		    	if ((i2 & 0xC0) != 0x80) ok = false;
		    	state = 0;
		    	break;

		    case  32:
		    case  42:
		    case  43:
		    case  52:
		    case  53:
		    case  54:
		    case  62:
		    case  63:
		    case  64:
		    case  65:
		    	++res;
		    	if ((i2 & 0xC0) != 0x80) ok = false;
		    	++state;
		    	break;
			}
		}

		parser_position = 0;

		if (ok) {
			// res counts the bytes in multi-byte sequences. If all sequences are valid, more than
			// half of the sample gives 65001; for example, 3000 such bytes out of 4096 is more
			// than 2048. For ident "TXT", a single such sequence is enough.
			if (res > len / 2) return 65001;
			if (res > 0 && "TXT".equalsIgnoreCase(ident)) return 65001;
		}

		
		return -1;
	}

	public boolean[] getTuneCheckArray() {
		return null;
	}

	public CharSequence[] getTuneStringArray() {
		return null;
	}

	
	protected abstract void Parser(int pos_start, int len);

    @Override
    public String toString() {
        return "\r\n" + ident + " " + Integer.toString(size) + " symbols " + Integer.toString(par.size()) + " paragraph  cp:" + Integer.toString(use_cpR)+"\r\n";
    }

    /**
     * Without a title, it removes the last extension, then keeps removing extensions while
     * isValidFileExt accepts the remaining name. An empty result falls back to the full public
     * name.
     */
    public String getTitleOrFileName() {
    	if (book_title != null) return book_title;
    	
		String n = getPublicFileName();
		int i = n.lastIndexOf('.');
		if (i != -1) n = n.substring(0, i);
		while (n.length() > 0 && AlReader3GridOpenFile.isValidFileExt(n)) {
			i = n.lastIndexOf('.');
			if (i != -1) n = n.substring(0, i);
		}
		
    	if (n.length() <= 0) n = getPublicFileName();

    	return n;
    }

    /**
     * Returns the quoted title and the first author, joined by a bullet, or null when both are
     * missing.
     */
    public String getTitleAuthorShort() {
    	StringBuilder r = new StringBuilder();

    	r.setLength(0);
    	
    	if (book_title != null) {
    		r.append('"');
    		r.append(book_title.trim());
    		r.append('"');
    	}
    	
    	if (book_authors != null && book_authors.size() != 0) {
	    	if (r.length() > 0) r.append(" \u2022 ");

			r.append(book_authors.get(0).trim());
    	} 

    	return r.length() > 0?r.toString():null;
    }


	/**
	 * One CR LF line each for the title, the authors, the genres and the series; missing or empty
	 * parts are skipped.
	 */
	private String getTitleAndAuthor() {
		StringBuilder s = new StringBuilder("\r\n");

		if (book_title != null) {
			s.append(book_title);
			s.append("\r\n");
		}

		if (book_authors != null  && book_authors.size() != 0) {
			for(int i = 0; i <  book_authors.size(); i++) {
				s.append(book_authors.get(i));

				if (i != book_authors.size() - 1) s.append(", ");
				else s.append("\r\n");
			}
		}

		if (book_genres != null  && book_genres.size() != 0) {
			for(int i = 0; i <  book_genres.size(); i++) {
				s.append(book_genres.get(i));

				if (i != book_genres.size() - 1) s.append(", ");
				else s.append("\r\n");
			}
		}

		if (book_series != null  && book_series.size() != 0) {
			for(int i = 0; i <  book_series.size(); i++) {
				s.append(book_series.get(i));

				if (i != book_series.size() - 1) s.append(", ");
				else s.append("\r\n");
			}
		}

		return s.toString();
	}
	
	public String getInfoFileString() {
       return aFiles.getFullName() + "\r\n" + aFiles.toString() + toString() + getTitleAndAuthor();
	}



    /**
     * Writes the file info, metadata, links, images, tables, contents and each paragraph's record
     * with its re-parsed text to <catalog>AlReader/f.dbg. Write errors are ignored item by item,
     * and stored_par ends up holding the last paragraph.
     */
    public void createDebugFile() {
		Log.i("create debug file", "start");
		
		aFiles.createDebugFile();
    	
		FileOutputStream fo;
		String s0 = null;


		try {
			fo = new FileOutputStream(PrefManager.getString(R.string.keymain_catalog) + "AlReader/f.dbg");
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		s0 = "\ufeff" + aFiles.getFullName() + "\r\n";
		try {
			fo.write(s0.getBytes());
		} catch (IOException e) {
		}

		s0 = aFiles.toString() + toString();
		try {
			fo.write(s0.getBytes());
		} catch (IOException e) {
		}

		if (book_title != null) {
			s0 = "\n\rTitle: \"" + book_title + "\"";
			try {
				fo.write(s0.getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}

		if (book_authors != null) {
			s0 = "\n\rAuthors: ";
			for(int i = 0; i <  book_authors.size();  i++) s0 += ( "\"" + book_authors.get(i) + "\" ");
			try {
				fo.write(s0.getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}

		if (book_genres != null) {
			s0 = "\n\rGenres: ";
			for(int i = 0; i <  book_genres.size();  i++) s0 += ( "\"" + book_genres.get(i) + "\" ");
			try {
				fo.write(s0.getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}
		
		if (book_series != null) {
			s0 = "\n\rSeries: ";
			for(int i = 0; i <  book_series.size();  i++) s0 += ( "\"" + book_series.get(i) + "\" ");
			s0 += "\n\r";
			try {
				fo.write(s0.getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}
		
		if (lnk != null) {
			try {
				fo.write("\n\rLinks:".getBytes("UTF-8"));
			} catch (IOException e) {
			}
			for (int i = 0; i < lnk.size(); i++) {
				s0 = "\n\r" + lnk.get(i).toString();
				try {
					fo.write(s0.getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}
		}
		
		if (im0 != null) {
			try {
				fo.write("\r\n\n\rImages:".getBytes("UTF-8"));
			} catch (IOException e) {
			}
			for (int i = 0; i < im0.size(); i++) {
				s0 = "\n\r" + im0.get(i).toString();
				try {
					fo.write(s0.getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}
		}

		if (ta0 != null) {
			try {
				fo.write("\r\n\n\rTables:".getBytes("UTF-8"));
			} catch (IOException e) {
			}
			for (int i = 0; i < ta0.size(); i++) {
				s0 = "\n\r" + ta0.get(i).toString();
				try {
					fo.write(s0.getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}
		}

		if (ttl != null) {
			try {
				fo.write("\r\n\n\rContent:".getBytes("UTF-8"));
			} catch (IOException e) {
			}
			for (int i = 0; i < ttl.size(); i++) {
				s0 = "\n\r" + ttl.get(i).toString();
				try {
					fo.write(s0.getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}
		}
		
		for (int i = 0; i < par.size(); i++) {
			s0 = "\n\r\n\r" + par.get(i).toString() + "\n\r";
			try {
				fo.write(s0.getBytes("UTF-8"));
			} catch (IOException e) {
			}
			
			getParagraph(par.get(i));
			
			if (stored_par.data != null) {
				s0 = String.copyValueOf(stored_par.data, 0, par.get(i).length);
				try {
					fo.write(s0.getBytes());
				} catch (IOException e) {
				}
			} 
		}
		
		try {
			fo.close();
		} catch (IOException e) {}

		Log.i("create debug file", "stop");
    }	
	
	/**
	 * Decodes from the start of the file until buffer is full or the file ends, with the same
	 * rules as getConvertChar. Single-byte pages index the table with the byte's low 7 bits, which
	 * equals the byte minus 0x80.
	 */
	protected static void getTestBuffer(AlFiles aFiles_, int use_cpR, char[]buffer) {
		int out_idx = 0;
		int idx = 0;

		char[]code_page_data = AlCodeConvert.getCP(use_cpR);

		while (idx < aFiles_.getSize() && out_idx < buffer.length) {
			char c0 = (char) aFiles_.getByte(idx++);
			c0 &= 0xFF;
			char c1;
			
			switch (use_cpR) {
			case 1200:
				c1 = (char) (aFiles_.getByte(idx++));
				c1 = (char) (c1 << 8);
				c0 |= c1; 
				break;
			case 1201:
				c1 = c0;
				c1 = (char) (c1 << 8);
				c1 |= (char) (aFiles_.getByte(idx++) & 0xFF);
				c0 = c1;
				break;
			case 65001:
				if ((c0 & 0x80) != 0) {
					if ((c0 & 0x20) == 0) {
						c0 = (char) ((c0 & 0x1F) << 6);
						c0 += (char) (aFiles_.getByte(idx++) & 0x3F);
						break;
					} else {
						c1 = (char) ((c0 & 0x1F) << 6);
						c1 += (char) (aFiles_.getByte(idx++) & 0x3F);
						c1 <<= 6;
						c0 = (char) (c1 + (aFiles_.getByte(idx++) & 0x3F));
					}
				}
				break;
			default:
				if (c0 >= 0x80) {
					c0 &= 0x7F;
					c0 = (char) (char) code_page_data[c0];
				}
				break;
			}
			
			buffer[out_idx++] = c0;
		}
	}
	
	/**
	 * Same decoding over the byte range [st, us). It returns the number of chars produced, which
	 * is less than us - st for multi-byte pages.
	 */
	protected static int getTableBuffer(AlFiles aFiles_, int use_cpR, char[]buffer, int st, int us) {
		int out_idx = 0;
		int idx = st;

		char[]code_page_data = AlCodeConvert.getCP(use_cpR);

		while (idx < aFiles_.getSize() && idx < us && out_idx < buffer.length) {
			char c0 = (char) aFiles_.getByte(idx++);
			c0 &= 0xFF;
			char c1;
			
			switch (use_cpR) {
			case 1200:
				c1 = (char) (aFiles_.getByte(idx++));
				c1 = (char) (c1 << 8);
				c0 |= c1; 
				break;
			case 1201:
				c1 = c0;
				c1 = (char) (c1 << 8);
				c1 |= (char) (aFiles_.getByte(idx++) & 0xFF);
				c0 = c1;
				break;
			case 65001:
				if ((c0 & 0x80) != 0) {
					if ((c0 & 0x20) == 0) {
						c0 = (char) ((c0 & 0x1F) << 6);
						c0 += (char) (aFiles_.getByte(idx++) & 0x3F);
						break;
					} else {
						c1 = (char) ((c0 & 0x1F) << 6);
						c1 += (char) (aFiles_.getByte(idx++) & 0x3F);
						c1 <<= 6;
						c0 = (char) (c1 + (aFiles_.getByte(idx++) & 0x3F));
					}
				}
				break;
			default:
				if (c0 >= 0x80) {
					c0 &= 0x7F;
					c0 = (char) (char) code_page_data[c0];
				}
				break;
			}
			
			buffer[out_idx++] = c0;
		}
	
		return out_idx;
	}

	/**
	 * Input that cannot be parsed gives 0, so callers cannot tell it apart from a real zero.
	 */
	public static int str2int(String s, int radix) {
		try {
			return Integer.parseInt(s, radix);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int str2int(StringBuilder s, int radix) {
		return str2int(s.toString(), radix);
	}

	protected boolean haveNotesOnPageReal = false;
	
	public boolean haveNotesOnPage() {return haveNotesOnPageReal;}

	/**
	 * Records a link at the current text position. While Paragraph has bit 0x40000000000 it gets
	 * iType 1, the note kind to which prepareAll and closeOpenNotes assign end positions.
	 */
	protected void addtestLink(String txt) {
		if (isOpened)
            addLink(AlLink.addLink(txt, size, ((Paragraph & 0x40000000000L) != 0)?1:0));
	}

	protected void addtestLink(String txt, int flag) {
		if (isOpened)
            addLink(AlLink.addLink(txt, size, flag));
	}

	/**
	 * The base version sets haveNotesOnPageReal when any link has iType 1.
	 */
	protected void customFormatPrepare() {
		haveNotesOnPageReal = false;
		
		if (lnk != null && lnk.size() > 0)
			for (int i = 0; i < lnk.size(); i++) {
				AlLink item = lnk.get(i);
				if (item.iType == 1) {
					haveNotesOnPageReal = true;
					break;
				}
			}	
	}

	/**
	 * Re-parses the paragraph and prepares stored_par for display and export. Soft hyphens become
	 * 0, non-breaking hyphens become '-' and ideographic spaces become ' '. Then come the
	 * 0x80-only check, the optional NBSP change, raising link markers to superscript, space
	 * protection in 0x80 text, and bullet handling at the start. When p is null, par.get(idx) is
	 * used.
	 */
	protected void getPreparedParagraph0(int idx, AlPar p) {
		if (p == null) p = par.get(idx);
		
        int endLength = p.length;
		getParagraph(p);
		
		for (int i = 0; i < endLength; i++) {
			char c = stored_par.data[i]; 
			
			if (c == 0xAD) stored_par.data[i] = 0;  //soft hyphen
			else if (c ==  0x2011) stored_par.data[i] = '-';
			else if (c ==  0x3000) stored_par.data[i] = ' ';
		}

		// a paragraph with no text outside 0x80-styled runs apart from spaces
		if ((p.iType0 & 0x1000000000080L) == 0x80L) {
			int state = 0x80;
			boolean skip = true;
			
			for (int i = 0; i < endLength; i++) {
				char c = (char) stored_par.data[i];
				
				if ((c & 0xFC00) == 0xE400 && (c & 0x80) == 0) {
					state = c & 0x3FF;
				} else if ((state & 0x80) == 0 && c != ' ' && c != (char) 0xA0) {
					skip = false;
					break;
				}
			}
			
			// The flag stays on p, so the check above is skipped on later decodes of the
			// paragraph.
			if (skip) p.iType0 |= 0x1000000000000L;
		}
			
		// Option bit 0x4000000 turns NBSP into a plain space outside 0x80 stretches, unless it is
		// the last char or dash punctuation follows it.
		if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x4000000)  != 0 && (p.iType0 & 0x1000000000000L) == 0) {
			int state = (int) (p.iType0 & 0x80);
			
			for (int i = 0; i < endLength; i++) {
				char c = (char) stored_par.data[i];
				
				if ((c & 0xFC00) == 0xE400 && (c & 0x80) == 0) {
					state = 0;
				} else if (c == (char) 0xA0 && state == 0 && i < endLength - 1 && !AlSymbols.isDashPunctuation(stored_par.data[i + 1])) 
					stored_par.data[i] = ' ';
			}
		}

		if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x400) == 0) {
			// a link right after a word gets its marker text raised to superscript
			int supPos = -3;

			// supPos -3 is idle. A 1 marker after a char for which isNotCharForSUP is false sets
			// -2, and the next style char whose bits 0x3C equal 4 records its index. If another
			// style char without bits 0x18 follows after only digits, brackets, '*' or empty
			// slots, the recorded one gains bit 8 and the later one loses it. Anything else
			// returns the state to -3.
			for (int i = 0; i < endLength; i++) {
				char c = stored_par.data[i];

				if (c == 0x01 && i > 0 && !AlSymbols.isNotCharForSUP(stored_par.data[i - 1])) supPos = -2;

				if (supPos == -3) continue;

				if ((c & 0xFC00) == 0xE400) {
					if ((c & 0x18) == 0) {
						if ((c & 0x3C) != 4) {
							if (supPos > 0) {
								stored_par.data[supPos] |= 8;
								stored_par.data[i] &= ~8;
							}
						} else if (supPos == -2) supPos = i;
						continue;
					}
				} else if (supPos <= 0 || c == 0 || c == '[' || c == ']' || c == '{' || c == '}'
						|| c == '(' || c == ')' || c == '*' || (c >= '0' && c <= '9')) {
					continue;
				}

				supPos = -3;
			}
		}

	    // For a paragraph with flag 0x1000000000000, a space becomes NBSP when any later visible
	    // char is a space. Its alignment is then set to 0x100000000 with bit 0x1000000000, the bit
	    // that makes getParagrapgRealStyle keep that alignment, and the method ends.
	    if ((p.iType0 & 0x1000000000000L) != 0 && endLength > 1) {
		    for (int i = 0; i < endLength - 1; i++) {
				if (stored_par.data[i] == ' ') { 
					for(int j = i + 1; j < endLength; j++) 
						if (stored_par.data[j] >= 0x20 && (stored_par.data[j] & 0xFC00) != 0xE400 ) {
							if (stored_par.data[j] == ' ') {
								stored_par.data[i] = (char) 0xA0;
								break;
							}
						}
				} else i++;
			}
			p.iType0 &= ~0x1300000000L;
			p.iType0 |= 0x1100000000L;
			return;
		}

		int state = (int) (p.iType0 & 0x80);
		boolean needAll1 = state != 0;
		boolean replaced = false;

		for (int i = 0; i < endLength; i++) {
			char c = stored_par.data[i];
			
			if ((c & 0xFC00) == 0xE400) {
				state = c & 0x80;
				if (state != 0) needAll1 = true; 
			} else if (c == ' ' && state != 0 && i > 0 && stored_par.data[i - 1] == ' ') {
				stored_par.data[i] = (char) 0xA0;
				replaced = true;
			}
		}
		
		if (needAll1) {
			p.iType0 &= ~0x1300000000L;
			p.iType0 |= 0x1100000000L;
		}

		if (replaced) return;

		// Image option bits 26-27 equal to 2 turn off bullet handling. With 0, a leading dash also
		// becomes an em dash (0x2014).
		int imgMode = (PrefManager.getInt(R.string.keyoptuser_image) >> 26) & 3;
		if (imgMode == 2) return;
			
		// find a bullet at the start of the paragraph
		boolean keepSpace = (p.iType0 & 0x1000000000080L) != 0;
		int pos;
		// Leading spaces are removed unless the paragraph or the latest style char has 0x80, which
		// stops the step. The first visible char must be 0x2022 or dash punctuation.
		for (pos = 0; pos < endLength; pos++) {
			char c = (char) stored_par.data[pos];
			
			if (Character.getType(c) == Character.SPACE_SEPARATOR) {
				if (keepSpace) return;
				stored_par.data[pos] = 0;
			} else if (c >= 0x20 && (c & 0xFC00) != 0xE400) {
				if (c != 0x2022) {
					if (Character.getType(c) != Character.DASH_PUNCTUATION) return;
					if (imgMode == 0) stored_par.data[pos] = (char) 0x2014;
				}
				pos++;
				break;
			} else keepSpace = (c & 0x80) != 0;
		}
		
		// the first space after the bullet becomes non-breaking
		for (; pos < endLength; pos++) {
			char c = (char) stored_par.data[pos];
			
			if (Character.getType(c) == Character.SPACE_SEPARATOR) {
				stored_par.data[pos] = (char) 0xA0;
				pos++;
				break;
			}
			if (c >= 0x20 && (c & 0xFC00) != 0xE400) return;
		}
		
		// further spaces before the text are dropped
		for (; pos < endLength; pos++) {
			char c = (char) stored_par.data[pos];
			
			if (Character.getType(c) == Character.SPACE_SEPARATOR) stored_par.data[pos] = 0;
			else if (c >= 0x20 && (c & 0xFC00) != 0xE400) return;
		}
	}

}
