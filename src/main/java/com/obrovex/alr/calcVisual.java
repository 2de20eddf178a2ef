/*
 * Lays out a book's text into pages of lines and draws them into off-screen bitmaps for an Android
 * reading view. setRecalc is the entry point: it rereads options when the view size changes,
 * chooses a start position for the navigation command, and then calls standartCalc. standartCalc
 * runs recalcColumn, which streams characters in 16384-char buffers into OneWord runs that addWord
 * and addWordToItem0 fit into OneItem lines, placing footnotes through addNotesToPage0;
 * prepareColumn then justifies each line. DrawNeedBitmap marks selections, renders through
 * drawColumn and drawPartItem into btm[btm_active], and applies gamma. The hit-test and selection
 * methods walk the same line geometry and move AlApp.fMark0 word by word, and each book access is
 * bracketed by AlApp.ourInstance.lockBook and unlockBook.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.BINInputStream;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import com.obrovex.util.AlHyph;

/**
 * The layout, measuring and drawing methods all write shared scratch fields (tmp_word0, note_word,
 * arrCalc, tmp_wl, textPaint, old_style, imageParam), so they assume only one call is running on
 * an instance at a time.
 */
@SuppressWarnings("WeakerAccess")
public class calcVisual {

	/**
	 * One laid-out column. items is reused between layouts and only grows; countItems counts the
	 * finished lines, and items.get(countItems) is always the line under construction, which
	 * addItem2Page0 guarantees by appending a fresh OneItem whenever the list runs out.
	 */
	public class OnePage {
		public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);
		/**
		 * Text positions covered by the column: the first character and the position where the
		 * next column or page begins. end_position0 is set either to the start of the line that
		 * did not fit or to the book size.
		 */
		public int start_position0 = -1;
		public int end_position0 = -1;
		public int countItems = 0;
		/**
		 * textHeight is the running sum of the heights of the lines added so far, and pageHeight
		 * is the height the column may fill; fit tests compare the two.
		 */
		public int textHeight = 0;
		public int pageHeight = 0;
		/**
		 * topMarg shifts every line down when drawing; prepareColumn sets it to half of the
		 * leftover height. In slide-animation mode, recalcColumn starts both topMarg and
		 * textHeight at -overhead.
		 */
		public int topMarg = 0;
		/**
		 * overhead is set by prepareColumn in slide mode to the free height below the last line
		 * whenever a following line exists.
		 */
		public int overhead = 0;
		/**
		 * Selection handle positions packed as x | (y << 16), written by drawPartItem and read by
		 * drawColumn; -1 means no handle on this column.
		 */
		public int selectStart = -1;
		public int selectEnd = -1;
		/**
		 * notePresent becomes true once the first footnote line is added, and only that first note
		 * line adds notesShift, the gap between the text and the notes.
		 */
		public boolean notePresent = false;
		public int notesShift = 0;
		/**
		 * Scratch line passed to ArabicReverse.scanArabic while justifying lines that contain
		 * Arabic.
		 */
		public final OneItem arabicItem = new OneItem();
	}

	/**
	 * One displayed line. text, style, pos and width are parallel arrays with count used slots.
	 * pos is -1 for characters that addC2I0 inserts (spaces and hyphens), which have no place in
	 * the book.
	 */
	public class OneItem {
		public int start_pos = 0;
		/**
		 * Set by initOneItem to whether the page already has lines. addW2I uses it to absorb a
		 * negative interline into the height once, for the first image on the line.
		 */
		public boolean needHeihtImage0 = true;
		/**
		 * Number of image characters (style bit 0x800) on the line, counted in addW2I.
		 */
		public int cntImage = 0;
		/**
		 * isEnd marks the last line of a paragraph, set when addWord closes a line with an empty
		 * word. isStart marks a line whose first character carries the paragraph-start bit 0x8000.
		 */
		public boolean isEnd = false;
		public boolean isStart = false;
		/**
		 * Horizontal offsets in pixels: isRed is the first-line indent, and isLeft and isRight are
		 * the side indents. initOneItem subtracts them from allWidth, and drawing starts at
		 * marginL + isLeft + isRed.
		 */
		public float isRed = 0.0f;
		public float isLeft = 0.0f;
		public float isRight = 0.0f;
		/**
		 * A line's vertical box is height (extra space above) + base_line_up + base_line_down +
		 * interline. addW2I raises both baselines to the largest value among the line's
		 * characters.
		 */
		public int height = 0;
		public int base_line_up = 0;
		public int base_line_down = 0;
		/**
		 * Alignment bits copied from the style. prepareColumn treats 0 as spread across the width,
		 * 0x100000000L as left, 0x200000000L as right and 0x300000000L as centred.
		 */
		public long justify = 0L;
		public int count = 0;
		/**
		 * realLength must stay equal to the length of the four parallel arrays; incItemLength
		 * doubles all of them together.
		 */
		public int realLength = 384; // может увеличиваться !!!
		/**
		 * textWidth is the width taken by the placed characters; allWidth is the width available
		 * after indents.
		 */
		public float textWidth = 0.0f;
		public float allWidth = 0.0f;
		public char[] text = new char[384];
		public long[] style = new long[384];
		public int[] pos = new int[384];
		public float[] width = new float[384];
		/**
		 * Note lines belong to the footnote block, which drawing and hit testing place after all
		 * main-text lines, at the bottom of the column.
		 */
		public boolean isNote = false;
		/**
		 * Set by prepareColumn so that a line is adjusted only once per layout, because its width
		 * changes are additive.
		 */
		public boolean isPrepare = false;
		public float spaceAfterHyph0 = 0.0f; // ширина это защитного пробела после дефиса в строке
		public int interline = 0; // for interline
	}

	// support classes
	public class OneWord {
		/**
		 * Word buffer filled by recalcColumn or addNotesToPage0. complete is the number of
		 * characters addWordToItem0 placed when it split the word (0 means none are pending), and
		 * addWord shifts the rest to the front.
		 */
		public int complete;
		public int count;
		/**
		 * Bit 1 (FLAG_WORD_DOHYPH) means hyph already holds AlHyph results for this word. Bit 2
		 * marks a run forcibly cut at 384 characters.
		 */
		public int need_flags = 0;
		/**
		 * The producers flush at 384 characters, so 386 slots leave room for the characters added
		 * around that limit.
		 */
		public final int[] pos = new int[386];
		public final int[] base_line_up = new int[386];
		public final int[] base_line_down = new int[386];
		public final long[] style = new long[386];
		public final char[] text = new char[386];
		/**
		 * Per-character break marks filled by AlHyph.getHyph. addWordToItem0 compares them with
		 * 'D', 'B', '-' and '0' to choose split points.
		 */
		public final byte[] hyph = new byte[388];
		public final float[] width = new float[386];
	}

	/**
	 * One slot of a two-entry cache of decoded bitmaps, matched by AlImage, name
	 * (case-insensitive) and sample scale.
	 */
	private class StoredImage {
		public AlImage ais = null;
		public String name = null;
		public int scale = -1;
		public Bitmap image = null;
	}

	/**
	 * Text positions of the first and last character of one link visible on the page.
	 */
	private class listLink {
		int start = -1;
		int end = -1;
	}

	/**
	 * Search kinds passed as the mode argument of getLinkFromColumn.
	 */
	public static final int FIND_LINK = 0; 
	public static final int FIND_IMAGE = 1;
	public static final int FIND_WORD = 2;
	public static final int FIND_TEXT = 3;

	/**
	 * In MODE_BOOK every lookup refreshes the format field from AlApp. In other modes the lookups
	 * use the format field as it stands.
	 */
	public static final int MODE_BOOK = 0;
	public static final int MODE_DICT = 1;
	private int modeBook = 0;
	
	private AlFontParameters fontParam = new AlFontParameters();
	private AlImageParameters imageParam = new AlImageParameters();

	/**
	 * Command codes for setRecalc; its switch uses the same values as literal numbers.
	 */
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_RECALC = 1;
	public static final	int COMMAND_NEXTPAGE = 2;
	public static final	int COMMAND_NEXTLINE = 3;
	public static final	int COMMAND_PREVPAGE = 4;
	public static final int COMMAND_PREVLINE = 5;
	public static final	int COMMAND_NEWPOINT = 6;
	public static final	int COMMAND_TESTPOINT = 7;
	public static final	int COMMAND_READOPTIONS = 8;
	public static final	int COMMAND_END = 9;
	public static final int COMMAND_SETSELECT = 10;
	public static final int COMMAND_CLEARSELECT = 11;
	public static final int COMMAND_NEXT10PAGE = 12;
	public static final int COMMAND_PREV10PAGE = 13;
	public static final int COMMAND_NEXTSTACK = 14;
	public static final int COMMAND_PREVSTACK = 15;
	public static final int COMMAND_AFTERFIND = 16;
	/**
	 * setRecalc turns command 5 (previous line) into 17 when more than one line is requested.
	 */
	private static final int COMMAND_PREVLINENEW = 17;

	/**
	 * Layout modes passed as the last argument of recalcColumn and on to addWord: 0 is a normal
	 * page, 1 is footnotes, 2 is used while searching for the previous page start, and 3 lays out
	 * a single line.
	 */
	private static final int CALC_MODE_NORMAL = 0;
	private static final int CALC_MODE_NOTES = 1;
	private static final int CALC_MODE_PREV = 2;
	private static final int CALC_MODE_PREVLINE = 3;

	/**
	 * Bits of OneWord.need_flags.
	 */
	public static final int FLAG_WORD_DOHYPH = 1;
	private static final int FLAG_WORD_NOINSERTALL = 2;
	private static final int FLAG_WORD_NONE = 0;

	/**
	 * Indexes into interFI0 for the extra line-spacing settings read in readAllOptions.
	 */
	private static final int INTER_FLET = 10;
	private static final int INTER_NOTE = 9;
	private static final int INTER_TEXT = 8;
	
	/**
	 * The minimum line height that addItem2Page0 enforces, written there as the literal 5.
	 */
	private static final int MIN_ITEM_HEIGHT = 5;
	
	/**
	 * The height that initOneItem adds (as the literal 11111) to force a page break: it is larger
	 * than any page, so the line fails the fit test unless it is the first line of the page.
	 */
	private static final int BREAK_HEIGHT = 11111;
	
	private static final boolean fl_contur = true;
	/**
	 * First-letter style masks built in readAllOptions and applied to first-letter characters in
	 * addWord.
	 */
	private static boolean fletter_colored = false;
	private static long fletter_mask0;
	private static long fletter_mask1;

	private static int countDrawing;
	/**
	 * Counter that names the temporary image files written by saveImage2File0; it increases once
	 * per generated name.
	 */
	private static int imageExternalNumer = 19741812;
	/**
	 * Placeholder bitmap for missing images, shared by all instances and loaded once in the
	 * constructor.
	 */
	private static Bitmap noimage;
	private static final boolean specialDBUG = false;
	/**
	 * Footnote text and note-title styles read from preferences in readAllOptions and applied in
	 * addWord.
	 */
	private static long style_notes;
	private static long style_titlenotes;
	private static final String testPage = "\u0428 .\u0430\u043d\u0433\u0439";

	public int getStandartItemHeight() {
		return fontParam.height;
	}
	/**
	 * The character 'a' used as a sentinel around measured runs; arrCalc[0] starts with it.
	 */
	private static final char CHAR4CALC_STD = (char) 97;
	private static final char CHAR4CALC_ARA = (char) 0;
	/**
	 * Estimated number of characters per screen, computed in readAllOptions.
	 */
	private int aPageSize;
	private AlFormats format;
	/**
	 * Arrays of the current 16384-char text buffer. They are fetched again after every
	 * getTextBuffer_Text and getTextBuffer_Notes call, because the format swaps its buffers.
	 */
	protected long[] style0;
	protected long[] styleNotes;
	protected char[] text0;
	protected char[] textNotes;
	
	private Bitmap selectMarker = null;
	/**
	 * Content positions from the format, refreshed on every recalculation.
	 */
	public int[] contentPlace = null;
	/**
	 * One row of pixels reused by the gamma pass; it is reallocated only when the bitmap width
	 * changes.
	 */
	private int[] gammaPixels = null;
	/**
	 * Incremented by every standartCalc. A link whose counter equals it has already placed its
	 * note during this layout, which stops a note from being added twice.
	 */
	private int notesCounter = 0;

	private Paint textPaint = new Paint();
	private Paint linePaint = new Paint();
	private Paint imagePaint = new Paint(2);

	private int stored_image_active = 0;
	private StoredImage[] stored_image = {new StoredImage(), new StoredImage()};

	/**
	 * tmp_word0 collects main text and note_word collects footnote text. They are separate because
	 * notes are laid out from inside addItem2Page0 while tmp_word0 may still hold a word being
	 * placed.
	 */
	protected final OneWord tmp_word0 = new OneWord();
	protected final OneWord note_word = new OneWord();
	/**
	 * The left and right columns; page1 is filled only when twoPage is set.
	 */
	final OnePage page0 = new OnePage();
	final OnePage page1 = new OnePage();

	private int start_point = 0;
	/**
	 * The last view size seen. The initial -1 guarantees that the first setRecalc differs from it
	 * and reads all options.
	 */
	private int width = -1;
	private int height = -1;
	/**
	 * Largest image box in pixels, derived from margins in readAllOptions and used by
	 * getImageSize.
	 */
	private int free_picture_height0 = 1;
	private int free_picture_width0 = 1;
	private boolean picture_need_tune = true;
	private float picture_need_tuneK = 1.0f;
	private boolean needReCalc = false;
	/**
	 * Per font-size index (0..6): interFH_0 holds the full line height, interFH_1 the descent and
	 * interFH_2 the ascent. interFI0 holds spacing settings, in twentieths of a line, per size
	 * plus entries 8, 9 and 10.
	 */
	private int[] interFH_0 = new int[8];
	private int[] interFH_1 = new int[8];
	private int[] interFH_2 = new int[8];
	private int[] interFI0 = new int[11];
	private boolean twoPage = false;
	private int marginL = 0;
	private int marginT = 0;
	private int marginR = 0;
	private int marginB = 0;
	/**
	 * Handling of the combining acute accent U+0301. At 0 it is kept as a character; otherwise it
	 * is dropped, and for any value other than 2 it also toggles the two low style bits of the
	 * preceding character.
	 */
	private int u301mode = 0;
	/**
	 * How far edge punctuation may hang into the left and right margins, capped by hyph_width /
	 * 2.5.
	 */
	private int vikluchL = 0;
	private int vikluchR = 0;
	/**
	 * Indents in pixels: redLine for the first line, redList per list level, and redStyle1..3 for
	 * the three side-indent levels. redParV, redLineV and redStyleV are spacing percentages.
	 */
	private int redLine = 0;
	private boolean isChinezeLocal = false;
	private int redList = 0;
	private int redParV = 0;
	private boolean summRedV = false;
	private int redLineV = 0;
	private int redStyle1 = 0;
	private int redStyle2 = 0;
	private int redStyle3 = 0;
	private int redStyleV = 0;
	/**
	 * Subtracted from the used height in fit tests, so a line may overrun the page by up to this
	 * much.
	 */
	private int reservHeight0 = 0;
	/**
	 * When set, paging forward starts at the last line of the current page and paging back keeps
	 * the first line, so one line repeats across the turn.
	 */
	private boolean keepOneItem = true;

	private int btmW = 0;
	private int btmH = 0;
	/**
	 * Two bitmaps with their canvases, used alternately: setRecalc flips btm_active before
	 * drawing, so the previous frame stays in the other bitmap.
	 */
	public Canvas[] btmC = {null, null, null};
	public Bitmap[] btm = {null, null, null};
	public int btm_active = 0;

	/**
	 * Measuring buffers. They hold up to 384 characters plus the two 'a' sentinels placed around
	 * each run.
	 */
	protected final float[] tmp_wl = new float[386];
	protected final char[] arrCalc = new char[386];
	/**
	 * The style last applied to textPaint; AlFont.modifyPaint receives it together with the new
	 * style, and measuring and drawing keep it in step.
	 */
	private long old_style = 0L;
	private boolean is_need_gc = false;
	/**
	 * Character buffer for drawText calls; it holds one line part of at most 384 characters.
	 */
	private final char[] drawArr = new char[384];
	private final Rect rImageDst = new Rect();
	
	/**
	 * Each page starts with one empty item, so items.get(countItems) is valid while countItems is
	 * 0.
	 */
	public calcVisual(int mode) {
		modeBook = mode;
		
		page0.items.add(new OneItem());
		page1.items.add(new OneItem());
		
		textPaint.setTextSize(10.0f);
		
		linePaint.setAntiAlias(false);
		linePaint.setStrokeWidth(0);
		imagePaint.setDither(false);
		imagePaint.setAntiAlias(false);
		
		// Loaded only by the first instance; later instances reuse the static placeholder.
		if (noimage == null) {
			noimage = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.noimage);
		}
		
		arrCalc[0] = CHAR4CALC_STD;
	}
	
	/**
	 * Returns the text position where the current layout begins.
	 */
	public final int getStartPoint() {
		return start_point;
	}
	/**
	 * With nothing laid out, the end equals the start. With two columns, the right column's end is
	 * the end of the screen.
	 */
	public final int getEndPoint() {
		if (page0.countItems <= 0) return start_point;
		if (twoPage) return page1.end_position0; else return page0.end_position0;
	}

	/**
	 * Hit-tests a tap against images. In two-column mode the left column spans marginL to width/2
	 * - marginR and the right column spans width/2 + marginR to width - marginL; for example,
	 * width 1080 with margins 40 and 20 gives 40..520 and 560..1040. Only an exact hit (tolerance
	 * 0) counts, and the first column hit wins.
	 */
	public final boolean getIsImage(AlLinkPressed link, int xx, int yy, int ydelta) {
		boolean result = false;

		AlLinkPressed.clearLink(link);
		// Without the book lock nothing is tested; link has already been cleared, so callers see
		// an empty result.
		if (!AlApp.ourInstance.lockBook(false)) return false;
		
		try {

			// The format is taken only when isBookOpened() returns 2; any other value leaves it
			// null, and the method returns false.
			if (modeBook == MODE_BOOK) {
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) return false;
			
			if (twoPage) {
				result = 
						getLinkFromColumn(link, marginL, marginT , (width >> 1) - marginR, height - marginB, page0, xx, yy, 0, FIND_IMAGE) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, 0, FIND_IMAGE);
			}
			else {
				result = 
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, 0, FIND_IMAGE);
			}
			

		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		
		return result;
	}

	/**
	 * Fills link from a text position rather than a tap. res is set to 1 before the lookup, and
	 * the method returns true only when the format has a link name at that position.
	 */
	public final boolean getPosLink(AlLinkPressed link, int position) {

		AlLinkPressed.clearLink(link);
		if (!AlApp.ourInstance.lockBook(false)) return false;

		boolean result = false;
		try {

			if (modeBook == MODE_BOOK) {
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}
			
			if (format == null) return false;

			link.pos = position;
			link.res = 1;
			link.lnk = format.getLinkNameByPos(position);
			if (link.lnk != null) {
				AlLinkPressed.getTypeLink(format, link);
				result = true;
			}
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return result;
	}

	/**
	 * Tries an exact hit in every column first and only then the ydelta tolerance. A precise hit
	 * on one link therefore beats a tolerant hit on a neighbouring link.
	 */
	public final boolean getIsLink(AlLinkPressed link, int xx, int yy, int ydelta) {
		boolean result = false;

		AlLinkPressed.clearLink(link);
		if (!AlApp.ourInstance.lockBook(false)) return false;
		
		try {

			if (modeBook == MODE_BOOK) {
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}
			
			if (format == null) return false;

			if (twoPage) {
				result = 
						getLinkFromColumn(link, marginL, marginT,(width >> 1) - marginR, height - marginB, page0, xx, yy, 0, FIND_LINK) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, 0, FIND_LINK) ||
						getLinkFromColumn(link, marginL, marginT,(width >> 1) - marginR, height - marginB, page0, xx, yy, ydelta, FIND_LINK) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, ydelta, FIND_LINK);
			}
			else {
				result = 
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, 0, FIND_LINK) ||
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, ydelta, FIND_LINK);
			}
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return result;
	}

	/**
	 * Looks up the word at a text position. On success res becomes 5 and lnk holds the word; the
	 * selection helpers read word_start0 and word_end0 from the same object afterwards.
	 */
	public final boolean getPosWord(AlLinkPressed link, int position) {
		boolean result = false;

		AlLinkPressed.clearLink(link);
		if (!AlApp.ourInstance.lockBook(false)) return false;
		
		try {

			if (modeBook == MODE_BOOK) {
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) return false;

			link.pos = position;
			link.res = 1;
			String link1 = format.getWordByPos(link);
			if (link1 != null && link1.length() > 0) {
				link.res = 5;
				link.lnk = link1;
				result = true;
			}
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return result;
	}

	/**
	 * Same two-pass search as getIsLink, but in FIND_WORD mode, which returns the format's word at
	 * the touched character.
	 */
	public final boolean getIsWord(AlLinkPressed link, int xx, int yy, int ydelta) {
		boolean result = false;

		AlLinkPressed.clearLink(link);
		if (!AlApp.ourInstance.lockBook(false)) return false;
		
		try {

			if (modeBook == MODE_BOOK) {
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) return false;
			
			if (twoPage) {
				result = 
						getLinkFromColumn(link, marginL, marginT, (width >> 1) - marginR, height - marginB, page0, xx, yy, 0, FIND_WORD) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, 0, FIND_WORD) ||
						getLinkFromColumn(link, marginL, marginT,(width >> 1) - marginR, height - marginB, page0, xx, yy, ydelta, FIND_WORD) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, ydelta, FIND_WORD);
			}
			else {
				result = 
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, 0, FIND_WORD) ||
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, ydelta, FIND_WORD);
			}
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return result;
	}
	
	/**
	 * FIND_TEXT mode works out word bounds from the laid-out line itself, without asking the
	 * format for a word.
	 */
	public final boolean getIsText(AlLinkPressed link, int xx, int yy, int ydelta) {
		boolean result = false;
		
		AlLinkPressed.clearLink(link);
		if (!AlApp.ourInstance.lockBook(false)) return false;
		
		try {

			if (modeBook == MODE_BOOK) {
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) return false;

			if (twoPage) {
				result = 
						getLinkFromColumn(link, marginL, marginT, (width >> 1) - marginR, height - marginB, page0, xx, yy, 0, FIND_TEXT) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, 0, FIND_TEXT) ||
						getLinkFromColumn(link, marginL, marginT, (width >> 1) - marginR, height - marginB, page0, xx, yy, ydelta, FIND_TEXT) ||
						getLinkFromColumn(link, (width >> 1) + marginR, marginT, width - marginL, height - marginB, page1, xx, yy, ydelta, FIND_TEXT);
			}
			else {
				result = 
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, 0, FIND_TEXT) ||
						getLinkFromColumn(link, marginL, marginT, width - marginR, height - marginB, page0, xx, yy, ydelta, FIND_TEXT);
			}
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return result;
	}

	/**
	 * COMMAND_NONE recalculates only when the size changed or a recalculation is pending; the
	 * active bitmap is then copied to the screen.
	 */
	public final void drawText(AlView view, Canvas mcv) {

		setRecalc(view,COMMAND_NONE,-1);
		
		
		if (btmC[btm_active] != null) {
			mcv.drawBitmap(btm[btm_active], 0.0f, 0.0f, null);
		}
	}

	/**
	 * Collapses the selection onto the first word of the screen: note lines are skipped, and the
	 * first letter of page0, or of page1 when page0 has none, is expanded to its word with
	 * getPosWord.
	 */
	public void selectFirstWord() {
		AlMarker.clear(AlApp.fMark0);
		
		//get first word on first page
		int cp = -1;
		// Lines are scanned in order, so the first letter found is the earliest on screen;
		// inserted characters are not letters, so their -1 positions are never picked.
		for(int a = 0; a < page0.countItems; a++) {
			OneItem aitem = page0.items.get(a); 
			if (aitem.isNote) continue;
			
			for (int i=0; i < aitem.count; i++) {
				if (AlSymbols.isLetter(aitem.text[i])) {
					cp = aitem.pos[i];
					break;
				}
			}
			if (cp != -1) break;
		}
		//search in second page
		if (cp == -1 && twoPage && page1.countItems > 0) {
			for(int a = 0; a < page1.countItems; a++) {
				OneItem aitem = page1.items.get(a); 
				if (aitem.isNote) continue;

				for (int i=0; i < aitem.count; i++) {
					if (AlSymbols.isLetter(aitem.text[i])) {
						cp = aitem.pos[i];
						break;
					}
				}
				if (cp != -1) break;
			}
		}
		
		// If the screen has no letter, the selection stays cleared.
		if (cp != -1) {
			AlLinkPressed.clearLink(AlApp.linkPressed);	
			if (getPosWord(AlApp.linkPressed, cp)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
		
	}
	
	/**
	 * Mirror of selectFirstWord: it scans backward from the last line, trying the right column
	 * before the left.
	 */
	public void selectLastWord() {
		AlMarker.clear(AlApp.fMark0);

		//get last word, second page first
		int cp = -1;
		
		if (twoPage && page1.countItems > 0) {
			for(int a = page1.countItems - 1; a >= 0; a--) {
				OneItem aitem = page1.items.get(a); 
				if (aitem.isNote) continue;
			
				for (int i=aitem.count - 1; i >= 0; i--) {
					if (AlSymbols.isLetter(aitem.text[i])) {
						cp = aitem.pos[i];
						break;
					}
				}
				if (cp != -1) break;
			}
		}
	
		if (cp == -1) {			
			for(int a = page0.countItems - 1; a >= 0; a--) {
				OneItem aitem = page0.items.get(a); 
				if (aitem.isNote) continue;
				
				for (int i=aitem.count - 1; i >= 0; i--) {
					if (AlSymbols.isLetter(aitem.text[i])) {
						cp = aitem.pos[i];
						break;
					}
				}
				if (cp != -1) break;
			}
		}
		
		if (cp != -1) {
			AlLinkPressed.clearLink(AlApp.linkPressed);	
			if (getPosWord(AlApp.linkPressed, cp)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}

	}
	
	/**
	 * Moves the selection end back by one word. cpSkip is the start of the word under the current
	 * end, so the search finds the last letter before that word. For example, end 130 inside a
	 * word starting at 125, with the previous word spanning 118..123, gives a new end of 123.
	 */
	public void selTextEndDec() {
		
		AlLinkPressed.clearLink(AlApp.linkPressed);	

		int cpSkip = AlApp.fMark0.stopPos;
		
		if (getPosWord(AlApp.linkPressed, AlApp.fMark0.stopPos)) {
			cpSkip = AlApp.linkPressed.word_start0;
		}
		
		
		int cp = -1;
		
		if (twoPage && page1.countItems > 0) {
			for(int a = page1.countItems - 1; a >= 0; a--) {
				OneItem aitem = page1.items.get(a); 
				if (aitem.isNote) continue;
			
				for (int i=aitem.count - 1; i >= 0; i--) {
					if ((aitem.pos[i] < cpSkip) && (AlSymbols.isLetter(aitem.text[i]))) {
						cp = aitem.pos[i];
						break;
					}
				}
				if (cp != -1) break;
			}
		}
	
		if (cp == -1) {			
			for(int a = page0.countItems - 1; a >= 0; a--) {
				OneItem aitem = page0.items.get(a); 
				if (aitem.isNote) continue;
				
				for (int i=aitem.count - 1; i >= 0; i--) {
					if ((aitem.pos[i] < cpSkip) && (AlSymbols.isLetter(aitem.text[i]))) {
						cp = aitem.pos[i];
						break;
					}
				}
				if (cp != -1) break;
			}
		}
		
		if (cp == -1) return;
		
		AlLinkPressed.clearLink(AlApp.linkPressed);	
		if (getPosWord(AlApp.linkPressed, cp)) {
			// The new end is kept only when it stays after startPos, so the selection never
			// collapses or inverts.
			int t = Math.min(AlApp.linkPressed.word_end0, cp);
			if (t > AlApp.fMark0.startPos) {
				AlApp.fMark0.stopPos = t;
			}
		}
	}
	
	/**
	 * Collects the links visible on screen in reading order, skipping note lines.
	 */
	private ArrayList<listLink> buildListLink() {
		
		ArrayList<listLink> mlist = new ArrayList<calcVisual.listLink>();
		mlist.clear();
		
		int m = -1;
		
		// 4L marks a link start, 0x100000000000L a link end
		for(int a = 0; a < page0.countItems; a++) {
			// m is carried across lines and into page1, so a link that wraps onto the next line or
			// column still forms one entry.
			OneItem aitem = page0.items.get(a); 
			if (aitem.isNote) continue;
			
			for (int i=0; i < aitem.count; i++) {
				if (((aitem.style[i] & 4L) != 0) && (m == -1)) {
					m = aitem.pos[i];
				}
				
				// A link closes only on a non-space character, so a space carrying the end bit
				// does not cut a link short.
				if (((aitem.style[i] & 0x100000000000L) != 0) && (aitem.text[i] != ' ') && (m != -1)) {
					listLink l = new listLink();
					l.start = m;
					l.end = aitem.pos[i];
					mlist.add(l);
					m = -1;	
				}
			}
		}
		if (twoPage && page1.countItems > 0) {
			for(int a = 0; a < page1.countItems; a++) {
				OneItem aitem = page1.items.get(a); 
				if (aitem.isNote) continue;

				for (int i=0; i < aitem.count; i++) {
					if (((aitem.style[i] & 4L) != 0) && (m == -1)) {
						m = aitem.pos[i];
					}
					if (((aitem.style[i] & 0x100000000000L) != 0) && (aitem.text[i] != ' ') && (m != -1)) {
						listLink l = new listLink();
						l.start = m;
						l.end = aitem.pos[i];
						mlist.add(l);
						m = -1;
					}
				}
			}
		}
		
		return mlist;
	}
	/**
	 * Returns true only when the selection exactly matches one visible link; startPos and stopPos
	 * are then set again to that link's bounds.
	 */
	public boolean isSelectedLinkPresent() {
		ArrayList<listLink> mlist = buildListLink();
		if (mlist.size() == 0) return false;
		
		int cp = -1;
		if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1) {
			for(int i=0; i < mlist.size(); i++) {
				listLink l = mlist.get(i);
				if (l.start == AlApp.fMark0.startPos && l.end == AlApp.fMark0.stopPos) {
					cp = i;
					break;
				}
			}
		}
		
		if (cp < 0 || cp >= mlist.size()) return false;
		
		listLink l = mlist.get(cp);
		AlApp.fMark0.startPos = l.start;
		AlApp.fMark0.stopPos = l.end;
	
		return true;
	}

	/**
	 * Selects the link before the one matching the selection. If nothing matches, curr stays -1,
	 * need becomes -2, and the method returns false without changing the selection.
	 */
	public boolean isPrevLinkPresent() {
		ArrayList<listLink> links = buildListLink();

		if (links.size() == 0)
			return false;

		int curr = -1;

		if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
			for(int i = 0; i < links.size(); i++) {
				listLink link = links.get(i);
				if (link.start == AlApp.fMark0.startPos && link.end == AlApp.fMark0.stopPos) {
					curr = i;
					break;
				}
			}

		int need = curr - 1;
		if (need < 0)
			return false;

		listLink link = links.get(need);

		AlApp.fMark0.startPos = link.start;
		AlApp.fMark0.stopPos = link.end;

		return true;
	}

	/**
	 * Selects the link after the matched one. With no match, need becomes 0, so the first visible
	 * link is selected.
	 */
	public boolean isNextLinkPresent() {
		ArrayList<listLink> links = buildListLink();

		if (links.size() == 0)
			return false;

		int curr = -1;

		if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
			for(int i = 0; i < links.size(); i++) {
				listLink link = links.get(i);
				if (link.start == AlApp.fMark0.startPos && link.end == AlApp.fMark0.stopPos) {
					curr = i;
					break;
				}
			}

		int need = curr + 1;
		if (need >= links.size())
			return false;

		listLink link = links.get(need);

		AlApp.fMark0.startPos = link.start;
		AlApp.fMark0.stopPos = link.end;

		return true;
	}

	/**
	 * Extends the selection end to the end of the word holding the first letter after the current
	 * end. It scans page0 and then page1; if no later letter is on screen, nothing changes.
	 */
	public void selTextEndInc() {
		int mark = AlApp.fMark0.stopPos;
		int need = -1;

		for(int i0 = 0; i0 < page0.countItems; i0++)
		{
			OneItem item = page0.items.get(i0);

			if (item.isNote)
				continue;


			for(int i1 = 0; i1 < item.count; i1++)
				if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
					need = item.pos[i1];
					break;
				}

			if (need != -1)
				break;
		}

		if (need == -1 && twoPage && page1.countItems > 0) {
			for(int i0 = 0; i0 < page1.countItems; i0++)
			{
				OneItem item = page1.items.get(i0);
				if (item.isNote)
					continue;

				for(int i1 = 0; i1 < item.count; i1++)
					if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}
		}

		if (need == -1)
			return;

		AlLinkPressed.clearLink(AlApp.linkPressed);

		if (getPosWord(AlApp.linkPressed, need))
			AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
	}

	/**
	 * Moves the selection start back to the start of the previous word. When no earlier letter is
	 * on screen, the start snaps to the first position of the first line of page0.
	 */
	public void selTextStartDec() {
		int mark = AlApp.fMark0.startPos;
		int need = -1;

		if (twoPage && page1.countItems > 0) {
			for(int i0 = page1.countItems - 1; i0 >= 0; i0--)
			{
				OneItem item = page1.items.get(i0);
				if (item.isNote)
					continue;

				for(int i1 = item.count - 1; i1 >= 0; i1--)
					if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}
		}

		if (need == -1)
			for(int i0 = page0.countItems-1; i0 >=0; i0--)
			{
				OneItem item = page0.items.get(i0);
				if (item.isNote)
					continue;

				for(int i1 = item.count - 1; i1 >= 0; i1--)
					if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}

		if (need == -1) {
			OneItem item = page0.items.get(0);
			AlApp.fMark0.startPos = item.pos[0];
			return;
		}

		AlLinkPressed.clearLink(AlApp.linkPressed);

		if (getPosWord(AlApp.linkPressed, need))
			AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
	}

	/**
	 * Moves the selection start forward by one word, never past stopPos. With checkend, if the
	 * next letter still belongs to the word at the start (word_start0 <= mark), the start first
	 * jumps to that word's end and the method recurses once without checkend to reach the
	 * following word.
	 */
	public void selTextStartInc(boolean checkend) {
		int mark = AlApp.fMark0.startPos;
		int need = -1;

		for(int i0 = 0; i0 < page0.countItems; i0++)
		{
			OneItem item = page0.items.get(i0);
			if (item.isNote)
				continue;

			for(int i1 = 0; i1 < item.count; i1++)
				if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
					need = item.pos[i1];
					break;
				}

			if (need != -1)
				break;
		}

		if (need == -1 && twoPage && page1.countItems > 0){
			for(int i0 = 0; i0 < page1.countItems; i0++)
			{
				OneItem item = page1.items.get(i0);
				if (item.isNote)
					continue;

				for(int i1 = 0; i1 < item.count; i1++)
					if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}
		}

		// A letter found beyond the selection end would invert the selection, so nothing changes.
		if (need == -1 || need > AlApp.fMark0.stopPos)
			return;

		AlLinkPressed.clearLink(AlApp.linkPressed);

		if (!getPosWord(AlApp.linkPressed, need))
			return;

		if (checkend && AlApp.linkPressed.word_start0 <= mark && AlApp.linkPressed.word_end0 < AlApp.fMark0.stopPos) {
			AlApp.fMark0.startPos = AlApp.linkPressed.word_end0;
			selTextStartInc(false);
		}
		else if (AlApp.linkPressed.word_start0 < AlApp.fMark0.stopPos)
			AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;

	}

	/**
	 * Collapses the selection onto the next word after the current end. With usemark2, lines whose
	 * first position is at or before the end are skipped, which moves to the next line. If nothing
	 * follows, it wraps to selectFirstWord.
	 */
	public void selectNextWord(boolean usemark2) {
		int mark = AlApp.fMark0.stopPos;
		int need = -1;

		AlMarker.clear(AlApp.fMark0);

		for(int i0 = 0; i0 < page0.countItems; i0++)
		{
			OneItem item = page0.items.get(i0);
			if (item.isNote || (usemark2 && (item.count < 1 || item.pos[0] <= mark)))
				continue;

			for(int i1 = 0; i1 < item.count; i1++)
				if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
					need = item.pos[i1];
					break;
				}

			if (need != -1)
				break;
		}

		if (need == -1 && twoPage && page1.countItems > 0){
			for(int i0 = 0; i0 < page1.countItems; i0++)
			{
				OneItem item = page1.items.get(i0);
				if (item.isNote || (usemark2 && (item.count < 1 || item.pos[0] <= mark)))
					continue;

				for(int i1 = 0; i1 < item.count; i1++)
					if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}
		}

		if (need == -1) {
			selectFirstWord();

			return;
		}

		AlLinkPressed.clearLink(AlApp.linkPressed);

		if (!getPosWord(AlApp.linkPressed, need))
			return;

		AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
		AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
	}

	/**
	 * Collapses the selection onto the previous word. With usemark3, lines ending at or after the
	 * start are skipped; a trailing inserted hyphen has pos -1, so the position before it is
	 * checked instead. If nothing precedes, it wraps to selectLastWord.
	 */
	public void selectPrevWord(boolean usemark3) {
		int mark = AlApp.fMark0.startPos;
		int need = -1;

		AlMarker.clear(AlApp.fMark0);

		if (twoPage && page1.countItems > 0){
			for(int i0 = page1.countItems - 1; i0 >=0; i0--) {
				OneItem item = page1.items.get(i0);

				if (item.isNote || (usemark3 && (item.count < 1 || item.pos[item.count - 1] >= mark || (item.pos[item.count - 1] == -1 && item.count > 1 && item.pos[item.count - 2] >= mark))))
					continue;

				for (int i1 = item.count - 1; i1 >= 0; i1--)
					if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}
		}

		if (need == -1)
			for(int i0 = page0.countItems-1; i0 >=0; i0--)
			{
				OneItem item = page0.items.get(i0);

				if (item.isNote || (usemark3 && (item.count < 1 || item.pos[item.count - 1] >= mark || (item.pos[item.count - 1] == -1 && item.count > 1 && item.pos[item.count - 2] >= mark))))
					continue;

				for(int i1 = item.count - 1; i1 >= 0; i1--)
					if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
						need = item.pos[i1];
						break;
					}

				if (need != -1)
					break;
			}

		if (need == -1) {
			selectLastWord();

			return;
		}

		AlLinkPressed.clearLink(AlApp.linkPressed);

		if (!getPosWord(AlApp.linkPressed, need))
			return;

		AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
		AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
	}

	/**
	 * Switches the view to select mode and spans the selection from the first position of page0 to
	 * the last real position of the last line, on page1 when it holds lines.
	 */
	public void selectAll() {
		AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_SELECT;

		AlMarker.clear(AlApp.fMark0);
		OneItem item = null;
		int i1 = 0;

		AlApp.fMark0.startPos = AlApp.fMark0.stopPos = page0.items.get(0).pos[0];

		if (twoPage && page1.countItems > 0)
		{
			// The labelled break leaves item and i1 pointing at the last character with a real
			// position. If the scan never breaks, i1 ends at 0 and item at the first line scanned.
			search1:
			for(int i0 = page1.countItems-1; i0 >=0; i0--) {
				item = page1.items.get(i0);
				if (item == null)
					continue;

				for (i1 = item.count - 1; i1 > 0; i1--) {
					if (item.pos[i1] >= 0)
						break search1;
				}
			}

			if (item != null)
				AlApp.fMark0.stopPos = item.pos[i1];
		}
		else
		{
			search0:
			for(int i0 = page0.countItems-1; i0 >=0; i0--)
			{
				item = page0.items.get(i0);
				if (item.isNote || item == null)
					continue;

				for(i1 = item.count - 1; i1 > 0; i1--) {
					if (item.pos[i1] >= 0)
						break search0;
				}
			}

			if (item != null)
				AlApp.fMark0.stopPos = item.pos[i1];
		}
	}

	/**
	 * True when the view size differs from the size used for the last layout.
	 */
	public final boolean isNeedReDraw(AlView calcPage) {
		int newWidth = calcPage.getWidth();
		int newHeight = calcPage.getHeight();

		return !(newWidth == width && newHeight == height);
	}

	/**
	 * Runs one navigation command: viewMode is a COMMAND_ value and mpar is a target text position
	 * or a line count. It returns true only when a layout ran and the new bitmap was drawn. Every
	 * layout happens under the book lock, which the finally block releases.
	 */
	public final boolean setRecalc(AlView cView, int viewMode, int mpar) {

		int lscreenWidth = cView.getWidth();
		int lscreenHeight = cView.getHeight();

		int _one_point = 0;

		// Previous-line (5) with a count above 1 becomes command 17. The count moves into
		// _one_point and mpar is cleared, so later checks do not mistake the count for a position.
		if (viewMode == 5) {
			if (mpar > 1) {
				viewMode = 17;
			}
			_one_point = mpar;
			mpar = -1;
		} else if (viewMode == 3) {
			if (mpar < 1) {
				mpar = 1;
			}
			_one_point = mpar;
			mpar = -1;
		}

		boolean result = false;

		// A size change, COMMAND_READOPTIONS, or bitmaps smaller than the view force all options
		// to be reread. The command becomes 1 (recalculate in place), so the current position is
		// kept.
		if (lscreenWidth != width || lscreenHeight != height || viewMode == 8 || btmW < width || btmH < height) {
			width = lscreenWidth;
			height = lscreenHeight;

			try {
				AlApp.main_activity.setKeepScreen0(AlApp.main_activity.isNeedKeepBacklight());
			} catch (Exception e) {
				e.printStackTrace();
			}

			CustomAnimate.stopAS0();

			// A zero-sized view leaves both columns empty and skips layout entirely.
			if (width == 0 || height == 0) {
				page0.countItems = 0;
				page1.countItems = 0;
				return result;
			}

			AlStack.clearPrevPosition();

			readAllOptions(cView);
			needReCalc = true;
			viewMode = 1;
		}

		if (width == 0 || height == 0) {
			page0.countItems = 0;
			page1.countItems = 0;
			return result;
		}

		// An explicit target position that differs from the current start forces a new layout.
		if (mpar != -1 && mpar != start_point) {
			needReCalc = true;
		}

		// With no pending change and COMMAND_NONE, the existing bitmap is still valid.
		if (!needReCalc && viewMode == 0)
			return false;

		// If the book is busy, the bitmap is cleared and the columns are emptied, so nothing stale
		// is drawn or hit-tested.
		if (!AlApp.ourInstance.lockBook(false)) {
			if (btmC[btm_active] != null)
				btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
			page0.countItems = 0;
			page1.countItems = 0;
			return result;
		}

		try {
			if (modeBook == 0) {
				format = null;
				format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) {
				page0.countItems = 0;
				page1.countItems = 0;
				if (btmC[btm_active] != null)
					btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
				return false;
			}

			contentPlace = format.getContentPoint();

			// A start of -1 is treated as the beginning of the text.
			if (start_point == -1)
				start_point = 0;
			switch (viewMode) {
			// Next page. At the end of the book it does nothing.
			case 2: {
				// one page forward
				if (CustomAnimate.isSmooth())
					CustomAnimate.getPrevPoint(page0);
				AlMarker.clear(AlApp.fMark0);

				int prev_pos = start_point;

				if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1.end_position0 : page0.end_position0))
					break;

				// With keepOneItem, the new page starts at the last text line of the current one.
				// This is skipped when the following line carries 0x400, the forced-break bit that
				// initOneItem turns into BREAK_HEIGHT, and during slide calculation.
				if (keepOneItem && !CustomAnimate.needASSlideCalc()) {
					if (twoPage) {
						if ((page1.items.get(page1.countItems).style[0] & 0x400L) == 0)
							for (int i = page1.countItems - 1; i > 0; i--)
								if (!page1.items.get(i).isNote) {
									start_point = page1.items.get(i).start_pos;
									break;
								}
					} else if ((page0.items.get(page0.countItems).style[0] & 0x400L) == 0) {
						for (int i = page0.countItems - 1; i > 0; i--)
							if (!page0.items.get(i).isNote) {
								start_point = page0.items.get(i).start_pos;
								break;
							}
					}
				}

				// If the overlap did not move forward (for example, a page of one line), the page
				// starts at the end of the current screen instead, so paging never stalls.
				if (start_point == prev_pos && page0.countItems > 0) {
					start_point = (twoPage ? page1.end_position0 : page0.end_position0);
				}

				AlStack.fixPosition(start_point);
				standartCalc(true);

				// The pair of positions is recorded so that paging back can return to exactly the
				// previous start.
				if (start_point != prev_pos && !CustomAnimate.needASSlideCalc()) {
					AlStack.savePrevPosition(start_point, prev_pos);
				}
				break;
			}
			// Command 11 clears the selection and then falls through into the default jump
			// handling.
			case 11:
				AlMarker.clear(AlApp.fMark0);
			default:	
				// With a target position: command 1 only records it, command 16 snaps it to a word
				// boundary first, and other commands add a history entry through gotoPosition.
				// Without a target, command 6 records the current start.
				if (mpar != -1) {
					start_point = mpar;
					if (viewMode == 1) {
						 AlStack.fixPosition(start_point);
					} else
					if (viewMode == 16) {
						start_point = getCorrectStartPoint(mpar, true);
						AlStack.gotoPosition(start_point);
					} else {
						 AlStack.gotoPosition(start_point);
					}
				} else if (viewMode == 6)
						 AlStack.gotoPosition(start_point);
				standartCalc(true);
				break;
			// Command 7 moves to the target after snapping it with getCorrectStartPoint(mpar,
			// false).
			case 7:
				if (mpar != -1) {
					start_point = mpar;
					start_point = getCorrectStartPoint(mpar, false);
				}
				standartCalc(true);
				break;
			// Command 9 starts from the end of the book and falls into the previous-page path.
			// Command 17 falls through with mpar set to the current start, so its line count can
			// be measured against it.
			case 9:
				start_point = format.getSize();
			case 17:
				mpar = start_point;

			case 4:
				AlMarker.clear(AlApp.fMark0);

				if (start_point != 0) {

					// Only command 4 consults the saved back-history; commands 9 and 17 always
					// compute the previous start.
					int tPos, stPos = (viewMode == 4 ? AlStack.getPrevPosition(start_point) : -1);

					if (stPos == -1) {
						// With keepOneItem, the search for the previous page starts at the second
						// text line, so the current first line is repeated at the bottom of the
						// previous page, unless it carries the forced-break bit.
						if (keepOneItem && viewMode == 4)
							if (twoPage) {
								if ((page0.items.get(0).style[0] & 0x400L) == 0)
									for (int i = 1; i < page0.countItems; i++)
										if (!page0.items.get(i).isNote) {
											start_point = page0.items.get(i).start_pos;
											break;
										}
							} else
							if ((page0.items.get(0).style[0] & 0x400L) == 0)
								for (int i = 1; i < page0.countItems; i++)
									if (!page0.items.get(i).isNote) {
										start_point = page0.items.get(i).start_pos;
										break;
									}

						// calcPrevStartPoint returns the start of a page that ends at the given
						// point. With two columns it runs twice to go back one full screen, but
						// command 17 needs only the one column it counts lines in.
						if (!twoPage) {
							start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB - marginT,
									page0, start_point);
						} else {
							tPos = start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT,
									page0, start_point);
							if (viewMode != 17) {
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
										height - marginB - marginT,
										page0, tPos);
							}
						}
					} else
						start_point = stPos;

					// Command 17 lays out the page before the old start and walks up its lines
					// from the bottom, counting lines that begin before the old start. For
					// example, with _one_point 2 it stops on the second such line, so the screen
					// scrolls back two lines.
					if (viewMode == 17) {
						standartCalc(false);

						tPos = -1;
						for (int i = page0.countItems - 1; i >= 0; i--) {
							if (!page0.items.get(i).isNote) {
								if (mpar > page0.items.get(i).start_pos) {
									_one_point--;
									tPos = page0.items.get(i).start_pos;
									if (_one_point <= 0)
										break;
								}
							}
						}

						if (tPos != -1)
							start_point = tPos;

						AlStack.fixPosition(start_point);
					} else if (viewMode == 9) {
						AlStack.gotoPosition(start_point);
					} else {
						AlStack.fixPosition(start_point);
					}

					standartCalc(true);
				}
				break;
			// Next lines: walking from the second line, each text line uses one count, and the
			// screen starts at the line reached. For example, a count of 3 with no note lines
			// starts at items[3]. A page with only one line jumps to its end instead.
			case 3: {
				// skip the given number of lines forward
				if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1.end_position0 : page0.end_position0))
					break;
				int tPos = -1;
				for (int i = 1; i < page0.countItems; i++) {
					if (!page0.items.get(i).isNote) {
						_one_point--;
						tPos = page0.items.get(i).start_pos;
						if (_one_point <= 0)
							break;
					}
				}

				if (tPos != -1) {
					start_point = tPos;
				}
				if (tPos == -1)
					start_point = page0.end_position0;
				AlStack.fixPosition(start_point);
				standartCalc(true);
				break;
			}
			// Ten pages forward. Intermediate pages are laid out without justification
			// (standartCalc(false)), and prepareColumn runs once at the end for the page that is
			// shown.
			case 12:
				for (int tt = 0; tt < 10; tt++) {
					int prev_pos = start_point;

					if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1.end_position0 : page0.end_position0))
						break;

					if (keepOneItem)
						if (twoPage) {
							for (int i = page1.countItems - 1; i > 0; i--) {
								if (!page1.items.get(i).isNote) {
									start_point = page1.items.get(i).start_pos;
									break;
								}
							}
						} else {
							for (int i = page0.countItems - 1; i > 0; i--) {
								if (!page0.items.get(i).isNote) {
									start_point = page0.items.get(i).start_pos;
									break;
								}
							}
						}

					if (start_point == prev_pos  && page0.countItems > 0) {
						start_point = (twoPage ? page1.end_position0 : page0.end_position0);
					}

					standartCalc(false);

					if (start_point != prev_pos) {
						AlStack.savePrevPosition(start_point, prev_pos);
					}
				}
				AlStack.fixPosition(start_point);
				if (!twoPage) {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
				} else {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
					prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
				}

				break;
			// Ten pages back, using the history when it has an entry and otherwise recomputing
			// each previous start; justification is again done only once at the end.
			case 13:
				for (int tt = 0; tt < 10; tt++) {
					if (start_point == 0) break;
				   int  prev_pos = AlStack.getPrevPosition(start_point);
					if (prev_pos == -1) {
					if (keepOneItem)
					 if ((page0.items.get(0).style[0] & 0x400L) == 0)
							for (int i = 1; i < page0.countItems; i++)
								if (!page0.items.get(i).isNote) {
									start_point = page0.items.get(i).start_pos;
									break;
								}

					if (!twoPage) {
							start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB
									- marginT, page0, start_point);
						} else {
							int tPos = start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB
									- marginT, page0, start_point);
							start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
										height - marginB - marginT, page0, tPos);
						}
					} else {
						start_point = prev_pos;
					}

					standartCalc(false);
				}
				AlStack.fixPosition(start_point);
				if (!twoPage) {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
				} else {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
					prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
				}

				break;
			// Commands 14 and 15 move through the position stack. A result of -1 keeps the current
			// start, but the page is laid out again either way.
			case 14: {
				int pos = AlStack.gotoNext();
				if (pos != -1)
					start_point = pos;
				standartCalc(true);
				break;
			}
			case 15: {
				int pos = AlStack.gotoPrev();
				if (pos != -1)
					start_point = pos;
				standartCalc(true);
				break;
			}
			// One line back, using the left-column width; nothing happens at the start of the
			// book.
			case 5:
				if (start_point == 0)
					break;

				if (!twoPage) {
					start_point = calcPrevLineStartPoint(width - marginR - marginL, height - marginB - marginT,
							page0, start_point);
				} else {
					start_point = calcPrevLineStartPoint((width >> 1) - marginR - marginL, height
							- marginB - marginT, page0, start_point);
				}
				AlStack.fixPosition(start_point);
				standartCalc(true);

				break;

			case 10:
				selectAll();
				break;
			}

			// page1 always begins where page0 ends; markPage uses these ranges.
			page0.start_position0 = start_point;
			page1.start_position0 = page0.end_position0;

			// Drawing goes to the other bitmap, so the frame currently shown stays intact.
			btm_active = 1 - btm_active;

			// In animation mode, the bitmap is skipped when CustomAnimate will draw the full frame
			// itself.
			if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS) {
				if (!CustomAnimate.needSelfDrawFull())
					DrawNeedBitmap();
			} else
				DrawNeedBitmap();

			needReCalc = false;
			result = true;

			return result;

		} finally {
			AlApp.ourInstance.unlockBook();
		}
	}

	/**
	 * Renders the current layout into the active bitmap in stages: clear, column(s), then gamma.
	 * Each stage runs only when CustomAnimate.needSelfDrawGet allows it, and it is reported back
	 * through needSelfDrawDec.
	 */
	public final void DrawNeedBitmap() {

		if (btmC[btm_active] == null)
			return;

			if (CustomAnimate.needSelfDrawGet(3))
				btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);

		// During slide calculation a single column is drawn from y 0 with the full height,
		// matching standartCalc, which lays it out without top and bottom margins.
		if (!twoPage) {
				if (CustomAnimate.needSelfDrawGet(3)) {
					markPage(page0);

					int ww = width;
				if (CustomAnimate.needASSlideCalc())
					drawColumn(btmC[btm_active], marginL, 0, ww - marginR, height, page0);
				else
					drawColumn(btmC[btm_active], marginL, marginT, width
							- marginR, height - marginB, page0);
					CustomAnimate.needSelfDrawDec(2);
				}
		} else {
				if (CustomAnimate.needSelfDrawGet(3)) {
					markPage(page0);
					drawColumn(btmC[btm_active], marginL, marginT, (width >> 1) - marginR,
							height - marginB, page0);
					CustomAnimate.needSelfDrawDec(1);
				}
				if (CustomAnimate.needSelfDrawGet(2)) {
					markPage(page1);
					drawColumn(btmC[btm_active], (width >> 1) + marginR, marginT, width - marginL,
						height - marginB, page1);
					CustomAnimate.needSelfDrawDec(1);
				}
		}

		// Gamma is applied one pixel row at a time through the reused row buffer; a setting of 100
		// skips the pass.
		if (CustomAnimate.needSelfDrawGet(1)) {
			int gamma = ProfileManager.getGamma();
			if (gamma != 100) {
				Gamma.resetCnt();

				int ww = btm[btm_active].getWidth();
				int hh = btm[btm_active].getHeight();

			if (gammaPixels == null || (gammaPixels.length != ww))
				gammaPixels = new int[ww];

			for (int currentRow = 0; currentRow < hh; currentRow++) {
				btm[btm_active].getPixels(gammaPixels, 0, ww, 0,
						currentRow, ww, 1);
				Gamma.gammaShell0(gammaPixels, gamma);
				btm[btm_active].setPixels(gammaPixels, 0, ww, 0,
						currentRow, ww, 1);
			}
			}

			CustomAnimate.needSelfDrawDec(1);
		}
	}	

	/**
	 * Lays out the visible column(s) from start_point. With full false, prepareColumn is skipped;
	 * this is used for intermediate pages that are never shown. The right column starts at
	 * page0.end_position0, and its hanging margins are passed swapped so they mirror the left
	 * column.
	 */
	private final void standartCalc(boolean full) {
		// Increasing the counter lets every note be placed again in the new layout, because
		// addItem2Page0 skips links whose counter matches it.
		notesCounter++;

		int ww = width;
		int hh = height;

		if (!twoPage) {
			if (CustomAnimate.needASSlideCalc())
				recalcColumn(ww - marginR - marginL, hh, page0, start_point, 0);
			else
			recalcColumn(ww - marginR - marginL, hh - marginB - marginT, page0, start_point, 0);

			if (full)
				prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
		} else {
			recalcColumn((ww >> 1) - marginR - marginL, hh - marginB - marginT, page0, start_point, 0);
			if (full)
				prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
			recalcColumn((ww >> 1) - marginR - marginL, hh - marginB - marginT, page1, page0.end_position0, 0);
			if (full)
				prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
		}
	}

	/**
	 * Highest text position on a line; inserted characters have pos -1, so they never win. For
	 * example, positions {10, 11, -1} give 11.
	 */
	protected final static int getOverItemEndPos(OneItem item) {
		int cc = item.count;
		int res = item.pos[0];
		for (int i = 1; i < cc; i++)
			if (item.pos[i] > res)
				res = item.pos[i];

		return res;
	}

	/**
	 * Finds the start of the line just above point. Mode 3 lays out exactly one line:
	 * addItem2Page0 stops as soon as a second line would be added. The search starts at the
	 * paragraph holding point, or at the previous paragraph when point is a paragraph start, and
	 * steps one line at a time; callers pass page0, which the inner loop reads directly.
	 */
	protected final int calcPrevLineStartPoint(int ww, int hh, OnePage page, int point) {
		int totalPar = format.getNumParagraphByPoint(point);
		int totalPoints = format.getSize();

		int tting = format.getStartPragarphByNum(totalPar);
		if (tting == point) {
			if (totalPar == 0) {
				recalcColumn(ww, hh, page, 0, 3);
				return 0;
			}
			totalPar--;
			tting = format.getStartPragarphByNum(totalPar);
		}

		while (true) {
			recalcColumn(ww, hh, page, tting, 3);

			// The single line already runs past point, so the search restarts one paragraph
			// earlier.
			if (page.end_position0 > point) {
				if (totalPar == 0) {
					return 0;
				}

				totalPar--;
				tting = format.getStartPragarphByNum(totalPar);
			} else {
				// items.get(countItems) is the line that did not fit. If it reaches point, the
				// line laid out from tting is the line directly above point.
				int tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems))
						: totalPoints;
				if (tolP >= point) {
					return tting;
				}

				while (true) {
					// The next line's start becomes the new candidate, and the layout is repeated
					// from it.
					int tting2 = page0.items.get(1).start_pos;
					recalcColumn(ww, hh, page, tting2, 3);
					if (page.end_position0 <= point) {
						tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items
								.get(page.countItems)) : totalPoints;
						if (tolP >= point) {
							return tting2;
						}
					} else {
						recalcColumn(ww, hh, page, tting, 3);
						return tting2;
					}
					tting = tting2;
				}
			}

		}

	}

	/**
	 * Finds the start of a page that ends at point. Starting from the paragraph holding point, it
	 * walks back paragraph by paragraph until a page laid out there ends no later than point, then
	 * steps forward one line at a time. For example, with point 5000, the page from 4200 ends at
	 * 5600, which is too far, so it tries an earlier paragraph; a page from 3000 ending at 4800 is
	 * then advanced line by line.
	 */
	protected final int calcPrevStartPoint(int ww, int hh, OnePage page, int point) {
		// find paragraph and start_pos by current start_point

		int totalPar = format.getNumParagraphByPoint(point);
		// A page that reaches the end of the book is treated like one that overshoots, so the
		// search keeps moving back.
		int totalPoints = format.getSize();

		int tting = format.getStartPragarphByNum(totalPar);
		if (tting == point) {
			if (totalPar == 0) {
				recalcColumn(ww, hh, page, 0, 2);
				return 0;
			}
			totalPar--;
			tting = format.getStartPragarphByNum(totalPar);
		}

		while (true) {
			recalcColumn(ww, hh, page, tting, 2);

			if (page.end_position0 > point || page.end_position0 == totalPoints) {
				if (totalPar == 0) {
					return 0;
				}

				// A paragraph with style bit 0x40000, when screen flag 2097152 is set, stops the
				// backward walk, so the previous page never crosses it.
				long tPar0 = format.getStylePragarphByNum(totalPar);
				if ((tPar0 & 0x40000L) != 0)
					if (PrefManager.getScreenFlag(2097152)) {
						break;
					}
				totalPar--;
				tting = format.getStartPragarphByNum(totalPar);
			} else {
				int tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems))
						: totalPoints;
				if (tolP >= point) {
					return tting;
				}
				break;
			}

		}
		// A page holding only one line cannot advance by a line, so the loop ends there.
		while (page.countItems != 1) {
			int tting2 = page0.items.get(1).start_pos;
			recalcColumn(ww, hh, page, tting2, 2);
			if (page.end_position0 <= point) {
				int tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items
						.get(page.countItems)) : totalPoints;
				if (tolP >= point) {
					return tting2;
				}
			} else {
				// This start overshoots, so the layout from the last candidate is restored and
				// that candidate is returned.
				recalcColumn(ww, hh, page, tting, 2);
				return tting;
			}
			tting = tting2;
		}
		// return start_point prev list
		return tting;
	}	

	/**
	 * Doubles the capacity of all four arrays of a line and keeps their contents; 384 becomes 768.
	 * Callers grow the arrays as soon as count reaches realLength, so the next write always has
	 * room.
	 */
	private static final void incItemLength(OneItem current) {
		int oldRealLength = current.realLength;
		current.realLength <<= 1;
		char[] tmp_text = new char[current.realLength];
		System.arraycopy(current.text, 0, tmp_text, 0, oldRealLength);
		current.text = tmp_text;
		long[] tmp_style = new long[current.realLength];
		System.arraycopy(current.style, 0, tmp_style, 0, oldRealLength);
		current.style = tmp_style;
		int[] tmp_pos = new int[current.realLength];
		System.arraycopy(current.pos, 0, tmp_pos, 0, oldRealLength);
		current.pos = tmp_pos;
		float[] tmp_width = new float[current.realLength];
		System.arraycopy(current.width, 0, tmp_width, 0, oldRealLength);
		current.width = tmp_width;
	}

	public int getW() {
		return width;
	}

	public int getH() {
		return height;
	}

	public int getMarginLeft()
	{
		return marginL;
	}

	/**
	 * In two-column mode the left column uses marginL as its right margin; otherwise it returns
	 * marginR.
	 */
	public int getMarginRight(boolean page0)
	{
		if (twoPage && page0) {
			return marginL;
		} else {
			return marginR;
		}

	}

	/**
	 * Reads every layout setting from the profile and preferences, derives margins, indents and
	 * spacing in pixels, estimates the page size, and reallocates the two bitmaps when the view
	 * has outgrown them. setRecalc calls it only after a size change or a read-options command.
	 */
	private void readAllOptions(AlView parent) {
		// Chinese spacing applies only on device kinds 3, 8 and 0, and only when the interface
		// language is "zh".
		if (AlApp.isDevice0() ==3 || AlApp.isDevice0() == 8 || AlApp.isDevice0() == 0 ) {
			isChinezeLocal = (AlApp.main_lang == null)?false:(AlApp.main_lang.contentEquals("zh"));
		} else {
			isChinezeLocal = false;
		}

		// Profile value 1 always shows two columns, 2 shows two only in landscape, and anything
		// else shows one.
		switch (ProfileManager.isTwoColumn()) {
			case 1:
				twoPage = true;
				break;
			case 2:
				twoPage = (width > height);
				break;
			default:
				twoPage = false;
				break;
		}

		fletter_mask0 = PrefManager.getStyle(11);
		fletter_mask0 = fletter_mask0 & 0xc01f0f7800000L;
		fletter_mask0 |= 0x800000000L;
		if (ProfileManager.classicFirstLetter) {
			fletter_mask0 = fletter_mask0 & 0x1f8f7000000L;
			fletter_mask0 |= PrefManager.getStyle(15) & 0xc000000800000L;
			fletter_mask1 = PrefManager.getStyle(15) & 3L;
		} else {
			fletter_mask1 = PrefManager.getStyle(11) & 3L;
		}

		style_notes = PrefManager.getStyle(12);
		style_titlenotes =  PrefManager.getStyle(0) & 0x1f000000000L;

		fletter_colored = 0 == (PrefManager.getInt(R.string.keyoptuser_custom) & 8);

		marginL = ProfileManager.getMarg(0);
		marginT = ProfileManager.getMarg(1);
		marginR = ProfileManager.getMarg(2);
		marginB = ProfileManager.getMarg(3);
		// negative margins are percentages of the smaller screen side
		int minMetrics = Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels);
		// A negative margin is a percentage of the smaller screen side. For example, -5 on a
		// 1080-pixel side gives 54 pixels in one column; side margins are halved with two columns,
		// giving 27.
		if (marginL < 0) {
			marginL = marginL * (-1) * minMetrics / (twoPage?200:100);
		}
		if (marginT < 0) {
			marginT = marginT * (-1) * minMetrics / 100;
		}
		if (marginR < 0) {
			marginR = marginR * (-1) * minMetrics / (twoPage?200:100);
		}
		if (marginB < 0) {
			marginB = marginB * (-1) * minMetrics / 100;
		}

		// Two columns keep at least 10 dp on the inner side.
		if (twoPage && (marginR < 10 * AlApp.main_metrics.density)) {
			marginR = (int)(10 * AlApp.main_metrics.density);
		}

		picture_need_tune = (PrefManager.getInt(R.string.keyoptuser_image) & 2) == 0;

		// picture scale factor
		switch ((PrefManager.getInt(R.string.keyoptuser_image) >> 28) & 7) {
			// Bits 28..30 of the image option pick a magnification for small images: values 1 to 4
			// give 1.5x to 3x, and anything else gives 1x.
			case 1:
				picture_need_tuneK = 1.5f;
				break;
			case 2:
				picture_need_tuneK = 2f;
				break;
			case 3:
				picture_need_tuneK = 2.5f;
				break;
			case 4:
				picture_need_tuneK = 3f;
				break;
			default:
				picture_need_tuneK = 1f;
				break;
		}
		// keepOneItem comes from bit 0x100000 and u301mode from bits 17..18 of the same option
		// word.
		keepOneItem = (PrefManager.getInt(R.string.keyoptuser_image) & 0x100000) != 0;
		u301mode = (PrefManager.getInt(R.string.keyoptuser_image) >> 17) & 3;

		// For each of the seven size indexes, the paint is set to a style with i in bits 24..26,
		// and the resulting line height, descent and ascent are stored under index i.
		for (int i = 0; i < 7; ++i) {
			AlFont.modifyPaint(textPaint, -1, (long) i << 24, fontParam, false);
			interFI0[i] = ProfileManager.getFontInter(i);

			interFH_0[i] = fontParam.base_line_down + fontParam.base_line_up;
			interFH_1[i] = fontParam.base_line_down;
			interFH_2[i] = fontParam.base_line_up;
		}
		interFI0[8] = ProfileManager.getFontInter(8);
		interFI0[9] = ProfileManager.getFontInter(9);
		interFI0[10] = ProfileManager.getFontInter(10);

		// Spacing entries 0 and 3 are overridden by the two extra settings 8 and 9.
		interFI0[0] = interFI0[8];
		interFI0[3] = interFI0[9];

		// The paint goes back to the base style, and old_style is reset to match, so later style
		// diffs start from a known state.
		AlFont.modifyPaint(textPaint, -1, 0L, fontParam, false);
		old_style = 0L;

		if (isChinezeLocal) {
			// widen margins until the text width is a multiple of two standard spaces
			while (true) {
				// For example, with a standard space of 10 and a text width of 919: 919 % 20 = 19,
				// and each pass takes 2 pixels off, so after 9 passes the width is 901, whose
				// remainder is 1.
				free_picture_width0 = (width >> (twoPage?1:0)) - marginL - marginR - 1;
				int tmpK = (int) ((free_picture_width0) % (fontParam.space_width_standart * 2));
				if (tmpK < 2) break;
				marginL++;
				marginR++;
			}
		}

		// Image limits are slightly smaller than the text box: 1 pixel narrower and 3 pixels
		// shorter.
		free_picture_width0 = (width >> (twoPage?1:0)) - marginL - marginR - 1;
		free_picture_height0 = height - marginT - marginB - 3;
		reservHeight0 = fontParam.def_reserv;

		// The paragraph setting packs four bytes: paragraph spacing in the low byte, vertical
		// spacing next, first-line indent in the third byte and indent level 1 in the top byte.
		// Each indent value below 100 is pixels, 100..199 is (value - 100) spaces, and 200 and
		// above is (value - 200) percent of the width.
		int tmpredLL = PrefManager.getInt(R.string.keyscreen_paragraph);
		redLineV = ((tmpredLL) >> 8) & 255;
		redParV = tmpredLL & 255;
		redLine = (tmpredLL >> 16) & 255;
		// For example, 205 on a 900-pixel text width gives 45 pixels; the clamp below limits the
		// first-line indent to 10% of the width, here 90.
		if (redLine >= 200) {
			redLine = (int)((redLine - 200) * (float)free_picture_width0 / 100F);
		} else if(redLine >= 100) {
			redLine = (int)((redLine - 100) * fontParam.space_width_standart);
		}
		if (redLine > 0.1f * free_picture_width0) {
			redLine = (int)(0.1f * free_picture_width0);
		}
		if (isChinezeLocal) {
			redLine = redLine * 2;
		}

		// Each list level indents by three standard spaces, or four in Chinese mode.
		redList = (int) (fontParam.space_width_standart * (isChinezeLocal ? 4 : 3));

		redStyle1 = (tmpredLL >> 24) & 255;
		if (redStyle1 >= 200) {
			redStyle1 = (int)((redStyle1 - 200) * (float)free_picture_width0 / 100F);
		} else if (redStyle1 >= 100) {
			redStyle1 = (int)((redStyle1 - 100) * fontParam.space_width_standart);
		}
		if (redStyle1 < 1) redStyle1 = 1;

		tmpredLL = PrefManager.getInt(R.string.keyscreen_parlevel);

		// Bit 7 chooses whether vertical spacings of both kinds add up or only the larger applies
		// (see initOneItem). Indent levels 2 and 3 use the same encoding as above, with a minimum
		// of 1 pixel.
		summRedV = (tmpredLL & 0x80) != 0;
		redStyle2 = (tmpredLL >> 16) & 255;
		if (redStyle2 >= 200) {
			redStyle2 = (int)((redStyle2 - 200) * (float)free_picture_width0 / 100F);
		} else if (redStyle2 >= 100) {
			redStyle2 = (int)((redStyle2 - 100) * fontParam.space_width_standart);
		}
		if (redStyle2 < 1) redStyle2 = 1;

		redStyle3 = (tmpredLL >> 24) & 255;
		if (redStyle3 >= 200) {
			redStyle3 = (int)((redStyle3 - 200) * (float)free_picture_width0 / 100F);
		} else if (redStyle3 >= 100) {
			redStyle3 = (int)((redStyle3 - 100) * fontParam.space_width_standart);
		}
		if (redStyle3 < 1) redStyle3 = 1;
		redStyleV = ((tmpredLL) >> 8) & 255;




		// Hanging punctuation is enabled by screen flag 8388608, except in Chinese mode, and
		// extends at most hyph_width / 2.5 into each margin, rounded.
		if (PrefManager.getScreenFlag(8388608) && !isChinezeLocal) {
			vikluchL = (int)(((marginL > fontParam.hyph_width / 2.5D)?fontParam.hyph_width / 2.5D:marginL) + 0.5D);
			vikluchR = (int)(((marginR > fontParam.hyph_width / 2.5D)?fontParam.hyph_width / 2.5D:marginR) + 0.5D);
		} else {
			vikluchL = 0;
			vikluchR = 0;
		}

		// The page header gets the same side margins and two alignment bits from the image option
		// word.
		int itmpL = getMarginLeft();
		int itmpR = getMarginRight(true);
		boolean ltmpL = (PrefManager.getInt(R.string.keyoptuser_image) & 8)!=0;
		boolean ltmpR = (PrefManager.getInt(R.string.keyoptuser_image) & 32)!=0;
		AlApp.setHeaderMargins0(itmpL, ltmpL?1:0, itmpR, ltmpR?1:0);


		// Average character width measured from a seven-character sample string with the base
		// style.
		float avgEngWidth = (textPaint.measureText("Ш .ангй", 0, 7) + 0.5f) / 7;

		// Lines per screen: usable height divided by one line plus its share of spacing setting 8.
		// A non-positive line height falls back to 1.
		int cntChar = ((fontParam.base_line_down + fontParam.base_line_up + interFH_0[0] * interFI0[8]/20) > 0)?((height - marginT - marginB) / (fontParam.base_line_down + fontParam.base_line_up + interFH_0[0] * interFI0[8]/20)):1;

		// Characters per screen: lines × (column width / average width) × 88% × columns. For
		// example, 40 lines of a 1000-pixel column at 10 pixels per character give 40 × 88 = 3520.
		aPageSize = cntChar * (int)(((float)(((width >> (twoPage?1:0)) - marginL - marginR)) / avgEngWidth) * 88 / 100) * (twoPage?2:1);

		// Bitmaps are recreated only when the view outgrows them or they are missing. Old ones are
		// recycled and garbage collection runs first, so two full ARGB bitmaps can be allocated.
		if ((width > btmW || height > btmH) || btmC[0] == null || btmC[1] == null) {
			if (width != 0) {
				btmC[0] = null;
				btmC[1] = null;
				btmC[2] = null;
				if (btm[0] != null) {
					btm[0].recycle();
					btm[0] = null;
				}
				if (btm[1] != null) {
					btm[1].recycle();
					btm[1] = null;
				}
				if (btm[2] != null) {
					btm[2].recycle();
					btm[2] = null;
				}

				System.gc();

				try {
					parent.parent.getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);

					// Sizes cover both the display and the view and are rounded up to a multiple
					// of four; for example, 1081 becomes 1084.
					int newW = (Math.max(AlApp.main_metrics.widthPixels,width) + 3) & 0xffc;
					int newH = (Math.max(AlApp.main_metrics.heightPixels,height) + 3) & 0xffc;

					btm[0] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
					btm[1] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
					try {
						btm[0].setDensity(AlApp.NonCompatDendityDPI);
						btm[1].setDensity(AlApp.NonCompatDendityDPI);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (btm[0] != null && btm[1] != null) {
						btmC[0] = new Canvas(btm[0]);
						btmC[0].drawColor(0x00ffffff);
						btmC[1] = new Canvas(btm[1]);
						btmC[1].drawColor(0x00ffffff);

						btmW = newW;
						btmH = newH;
					}

				} catch (Exception e) {
					btm[0] = null;
					btmC[0] = null;
					btm[1] = null;
					btmC[1] = null;
					btm[2] = null;
					btmC[2] = null;
				}

			}

		}



	}

	public int getPageSize() {
		return aPageSize;
	}

	/**
	 * Moves a position to a nearby word boundary. If the paragraph starts within 128 characters
	 * before it, the paragraph start is returned. Otherwise, with to_next the scan runs from the
	 * paragraph start and returns the first space or paragraph start lying less than 64 characters
	 * before the point (or any later one); without it, the scan returns the first boundary at or
	 * after the point. If the text ends first, the point is returned unchanged.
	 */
	protected final int getCorrectStartPoint (int text_point, boolean to_next) {
		int result = text_point;

		int where = format.getNumParagraphByPoint(result);
		result = format.getStartPragarphByNum(where);

		// For example, paragraph start 1000 and point 1100: 1128 >= 1100, so 1000 is returned.
		if ((result + 128) >= text_point) return result;

		if (!to_next) result = text_point;

		int end = format.getSize();

		if (to_next) {
			while (result < end) {
				int e = format.getTextBuffer_Text(result);
				text0 = format.getTextArray(0);
				style0 = format.getStyleArray(0);
				for (int i = (result - (result & ~0x3fff)); i < e; ++i) {
					// Zero characters are skipped but still advance the position, because
					// positions count buffer slots.
					if (text0[i] == 0) {
					} else if ((style0[i] & 0x8000L) != 0 && (text_point - result < 64)) {
						return result;
					} else if (text0[i] == ' '&& (text_point - result < 64)) {
						return result;
					}
					++result;
				}
			}
		} else {
			while (result < end) {
				int e = format.getTextBuffer_Text(result);
				text0 = format.getTextArray(0);
				style0 = format.getStyleArray(0);
				for (int i = (result - (result & ~0x3fff)); i < e; ++i) {
					if (text0[i] == 0) {
					} else if ((style0[i] & 0x8000L) != 0 ) {
						return result;
					} else if (text0[i] == ' ') {
						return result;
					}
					++result;
				}
			}
		}

		return text_point;
	}

	/**
	 * Lays out one column from start_point in mode what. Characters are grouped into words at
	 * spaces, paragraph starts and every 384 characters, and each word goes through addWord. The
	 * method returns as soon as addWord reports that the page is full; end_position0 has then
	 * already been set by the fit test.
	 */
	protected final void recalcColumn(int newWidth, int newHeight, final OnePage what2, int start_point, final int what){
		what2.countItems = 0;
		what2.items.get(0).count = 0;
		what2.selectEnd = -1;
		what2.selectStart = -1;
		what2.pageHeight = newHeight;
		// In slide mode, layout begins at -overhead, so the column holds that much more text than
		// a normal page.
		if (CustomAnimate.needASSlideCalc()) {
			what2.textHeight = -what2.overhead;
			what2.topMarg = -what2.overhead;
		} else {
			what2.textHeight = 0;
			what2.topMarg = 0;
		}
		what2.notePresent = false;
		what2.notesShift = 0;


		tmp_word0.need_flags = 0;
		tmp_word0.count = 0;
		final int endText = format.getSize();
		boolean make_space = false;

		// The gap before notes is half a line, plus the magnitude of a negative spacing setting 0.
		what2.notesShift+= interFH_0[0] >> 1;
		if (interFI0[0]< 0) what2.notesShift-=interFI0[0];

		while (start_point < endText ) {
			int tmp_p = format.getTextBuffer_Text(start_point);
			text0 = format.getTextArray(0);
			style0 = format.getStyleArray(0);

			// i indexes the current 16384-char buffer while start_point advances with it, so each
			// stored pos is an absolute text position.
			for (int i = (start_point - (start_point & ~0x3fff)); i < tmp_p; i++, start_point++) {
				if (text0[i] == 0) continue;

				// At a paragraph start, the pending word is marked with 0x40000000000000 (the last
				// word of its paragraph, which addWordToItem0 treats specially) and flushed.
				// make_space then triggers an addWord with an empty word, which closes the
				// previous paragraph's line as its end.
				if ((style0[i] & 0x8000L) != 0) {
					if (tmp_word0.count > 0) {
						tmp_word0.style[tmp_word0.count - 1] |=  0x40000000000000L;
						if (addWord(tmp_word0, what2, newWidth, what)) {
							return;
						} else {
							make_space = true;
						}
					}
					if (make_space) {
						if (addWord(tmp_word0, what2, newWidth, what)) {
							return;
						}
						make_space = false;
					}
				}

				// Spaces are not stored; they end a word, and make_space records that a word was
				// placed since the last line close.
				if (text0[i] == ' ') {
					if (tmp_word0.count != 0) {
						if (addWord(tmp_word0, what2, newWidth, what)) {
							return;
						}
						make_space = true;
					}
					continue;
				} else if ('\u0301' == text0[i] && tmp_word0.count > 0 && u301mode != 0) {
					if (2 != u301mode) tmp_word0.style[tmp_word0.count - 1] ^= 3;
					continue;
				}

				tmp_word0.text[tmp_word0.count] = text0[i];
				tmp_word0.style[tmp_word0.count] = style0[i];
				tmp_word0.pos[tmp_word0.count] = start_point;
				tmp_word0.count++;


				// A run of 384 characters without a space is flushed with flag 2. addWord may hand
				// back a Chinese remainder unplaced, which keeps growing in tmp_word0.
				if (tmp_word0.count >= 384) {

					tmp_word0.need_flags|=2;
					if (addWord(tmp_word0, what2, newWidth, what)){
						return;
					} else {
						tmp_word0.need_flags&=~2;
						make_space = true;
					}
				}
			}
		}
		// The last word is placed, then an empty word closes the final line. If that also fits,
		// the column reaches the end of the book.
		if (tmp_word0.count > 0) {
			addWord(tmp_word0, what2, newWidth, what);
		}
		if (!addWord(tmp_word0, what2, newWidth, what)) {
			what2.end_position0 = endText;
		}
	}

	/**
	 * Resets a line and derives its indents, vertical spacing and alignment from the style of its
	 * first character. prev is the previous text line, and needHeihtImage0 is false for the first
	 * line of a page, so paragraph spacing is not added at the top of a page except in slide mode.
	 * arabicF carries the layout mode, and value 1 is used for footnote lines.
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
		// Both baselines are at least 2 pixels, so no line can have zero height.
		line.base_line_up = interFH_2[(int) ((style & 0x70000L) >> 16)];
		if (line.base_line_down < 2) line.base_line_down = 2;
		if (line.base_line_up < 2) line.base_line_up = 2;

		line.isNote = false;
		line.isPrepare = false;
		line.spaceAfterHyph0 = 0;

		// Bits 20..21 choose the extra line spacing: none, setting 8, setting 9, or the per-size
		// setting, in twentieths of the line height. For example, setting 4 on a 30-pixel line
		// gives 4 × 30 / 20 = 6 pixels.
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

		// Note lines get no alignment or indents and are flagged as notes.
		if (arabicF == 1) {
			line.justify = 0L;
			line.isNote = true;
			return;
		}

		if ((style & 0x8000L) != 0) {
			line.isStart = true;
			// The first-line indent applies only when bit 0x400000 is set, the paragraph has no
			// list level, and it is not a classic first-letter paragraph.
			if (((style & 0x400000L) != 0) && ((style & 0xf000000000000000L) == 0) &&
					(!ProfileManager.classicFirstLetter || ((style  & 0x800000000L) == 0))) {
				line.isRed = redLine;
				line.allWidth -= line.isRed;
			}
			if (needHeihtImage0 || CustomAnimate.needASSlideCalc()) {
				// Paragraph spacing is skipped only when this line and the previous line both
				// carry bit 0x20000000000000.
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
				// Spacing settings are percentages of the line height, and unknown values add one
				// full line; for example, 50 on a 30-pixel line adds 15. Unless summRedV is set, a
				// paragraph with both bits 0x2000 and 0x4000 gets only the larger of the two
				// settings.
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
				// Outside animation, bit 0x400 forces a page break, as does following a
				// single-image line marked 0x200000000000, by adding BREAK_HEIGHT.
				if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_AS) {
					if ((style & 0x400L) != 0)
						line.height += 11111;

					if (prev != null && prev.count == 1 && (prev.style[0] & 0x800L) != 0) {
						if ((prev.style[0] & 0x200000000000L) != 0)
							line.height += 11111;
					}
				}
			}
		} else {
			// A continuation line with bit 0x20000000000 (and without 0x400000000000) swaps
			// between left/justified and right alignment and takes the first-line indent.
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

			// Lines beside a classic first letter are shifted right by the width of the whole
			// first-letter run and moved up one line through a negative height. For example, an
			// indent of 20 and a letter 40 wide give isRed 60.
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
		// Bits 48..49 pick side indent level 1, 2 or 3 on the left; bits 42..43 do the same on the
		// right.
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

		// At least one eighth of the width stays for text; the shortfall is taken back from the
		// right indent first, then the left. For example, with allWidth 800 (minimum 100), 60 left
		// over and isRight 30, the right indent becomes 0 and the left loses 10.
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

		if ((line.justify & 0x200000000L) == 0) {
			if ((style & 0xf000000000000000L) != 0) {
				// nesting level in the top four bits sets the list indent
				int cnt = (int) (style >> 60);
				// For example, level 3 with redList 30 indents 90 pixels, reduced in steps of
				// redList until it is no more than half the line width.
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
	 * Appends the first count characters of a word to a line, keeping the line's ascent and
	 * descent at the maximum of its characters. The first image on a line with a negative
	 * interline adds that amount back into the height, once.
	 */
	protected static final void addW2I(OneItem line, OneWord word, int count) {
		for (int i = 0; i < count; i++) {
			if ((word.style[i] & 0x800L) != 0) {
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
			// The arrays grow as soon as they are full, so the next write always has a slot.
			if (line.count >= line.realLength)
				incItemLength(line);
		}
	}

	/**
	 * Appends an inserted space or hyphen with position -1 and the style of the previous
	 * character, so the line must not be empty. If that character is an image, the image bits are
	 * cleared so the insert is drawn as text.
	 */
	protected static final void addC2I0(OneItem line, char c, float size) {
		line.text[line.count] = c;
		line.style[line.count] = line.style[line.count - 1];
		if ((line.style[line.count] & 0x800L) != 0) {
			line.style[line.count] &= ~0x1f000000800L;
		}

		line.pos[line.count] = -1;
		line.width[line.count] = size;
		line.count++;
		if (line.count >= line.realLength)
			incItemLength(line);
	}

	/**
	 * Places a word on the current line, splitting it at a break mark if needed, or closes the
	 * line and opens a new one. It returns true when the page is full. word.complete reports how
	 * many characters were used, and count means "retry the whole word on a new line".
	 */
	protected final boolean addWordToItem0(final OneWord word, final OnePage page, final int allWidth, int arabicF) {
		OneItem item = page.items.get(page.countItems);

		float ww = 0;
		for(int i = 0; i < word.count; i++)
			ww += word.width[i];

		// The first word of a line always goes there: if it is too wide and cannot be split, a
		// single character is placed anyway.
		if (item.count == 0) {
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

			initOneItem(item, prev, word.style[0], word.pos[0], allWidth, page.countItems != 0, arabicF);

			if (ww <= item.allWidth || word.count == 1) {
				item.textWidth += ww;
				addW2I(item, word, word.count);
				return false;
			}

			// Words of four or more characters are split from the end: first at a 'D' mark with no
			// added hyphen, then at '-' or 'B' (in an order set by bit 0x400000000), then at '0'
			// with an added hyphen. After a split, the leftover width is parked in spaceAfterHyph0
			// so the line counts as full; prepareColumn removes it again.
			if (word.count > 3) {
				if ((word.need_flags & 1) == 0)
					AlHyph.getHyph(word);

				word.complete = word.count;
				float ww0 = ww;

				// ww0 is the width of the first complete characters as the candidate split moves
				// left.
				do {
					word.complete--;
					ww0 -= word.width[word.complete];
					if (word.hyph[word.complete] == 'D' && ww0 <= item.allWidth) {
						item.textWidth += ww0;
						addW2I(item, word, word.complete);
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
			// The loop stops at one character, so at least one always lands on the line. For
			// example, 8 characters 10 pixels wide, allWidth 50 and a hyphen of 6 keep 4
			// characters plus '-'.
			do {
				word.complete--;
				ww -= word.width[word.complete];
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

		// The separating space is doubled after a letter-spaced character (bit 0x100).
		float wwsp = fontParam.space_width_current;

		if ((item.style[item.count - 1] & 0x100L) != 0) {
			wwsp += fontParam.space_width_current;
		}

		// The whole word fits after a space.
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
			int minComplete = 2;
			float ww0;
			boolean iffw;
			// For the last word of a paragraph, trailing non-letters are excluded. A word with
			// fewer than six letters may split only when the line has fewer than two spaces; a
			// longer one keeps its last three letters together; and a split leaving two or fewer
			// letters is refused. For example, "wonderful," has its last letter at index 8, giving
			// cntl0 9 and then 6, so split points run from 5 down.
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

			// Split points that would move only the final character are refused. With bit
			// 0x400000000 set, 'D' is tried first, then '-' and 'B' in one pass; otherwise only
			// 'D' and then 'B' are tried, and no hyphen is inserted.
			if ((word.style[0] & 0x400000000L) != 0 && iffw) {
				word.complete = cntl0;
				float ww1 = ww0;
				do {
					word.complete--;
					ww1 -= word.width[word.complete];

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
			// Adding this line would overrun the page. A note line is dropped; otherwise the next
			// page starts at this line. countItems != 0 ensures every page holds at least one
			// line.
			if (item.isNote)
				item.count = 0;
			else page.end_position0 = item.start_pos;
			return true;
		}

		// The line is closed. Setting complete to count makes addWord retry the whole word on the
		// new empty line.
		if (addItem2Page0(item, page, arabicF, allWidth))
			return true;

		word.complete = word.count;

		return false;
	}

	/**
	 * Marks a footnote cut at the page bottom: the last character of the last note line becomes an
	 * ellipsis carrying link style and the position of the referencing link, so tapping it follows
	 * the link. A line of two or more characters has its last two slots merged into one; an empty
	 * line gets a single slot.
	 */
	protected final void addLinkToEndNotes (OneItem item, int pos) {

		int IIndex = item.count - 1;

		if (IIndex < 0) {
			item.count = 1;
			item.style[0] = 0;
			IIndex++;
		}

		if (IIndex < 1) {
			item.style[IIndex] &= ~0x1f000000000L;
			item.style[IIndex] |= 0x3000000000L | 4L;
			item.pos[IIndex] = pos;
			item.width[IIndex] += item.width[IIndex];
			item.text[IIndex] = (char)0x2026;
		}else {
			IIndex--;
			item.style[IIndex] &= ~0x1f000000018L;
			item.style[IIndex] |= 0x3000000000L | 4L;
			item.pos[IIndex] = pos;
			item.text[IIndex] = (char)0x2026;
			item.width[IIndex] += item.width[IIndex + 1];
			item.count--;
		}

	}

	/**
	 * Commits a line: it adds the line's height to the page, pads it to at least 5 pixels,
	 * advances countItems, and in normal mode lays out the footnotes the line refers to. It
	 * returns true only in mode 3, which stops after one line. stIndx is the column width, passed
	 * on to the notes.
	 */
	protected final boolean addItem2Page0(OneItem item, OnePage pg, int type, int stIndx) {
		boolean result = false;

		if (item.count == 0) { Log.d("fount", "0 count"); return false;}

		int backupHeight = pg.textHeight;

		if (type != 1) {
			// Text lines count their interline. Note lines count only a negative one after the
			// first note, and the first note line adds notesShift.
			pg.textHeight += item.height + item.base_line_down + item.base_line_up + item.interline;
		} else {
			pg.textHeight += item.height + item.base_line_down + item.base_line_up;
			if (pg.notePresent && item.interline < 0) pg.textHeight += item.interline;//special way for negative interline
			if (!pg.notePresent) pg.textHeight += pg.notesShift;
			pg.notePresent = true;
		}

		// An image line with negative spacing gets that space back below it, when the page has
		// room.
		if (item.cntImage > 0 &&
			item.interline < 0 && 
			pg.textHeight - item.interline < pg.pageHeight) {

			item.base_line_down -= item.interline;//special way for negative interline
			pg.textHeight -= item.interline;

		}

		// Lines under 5 pixels are padded in their descent, except beside a classic first letter.
		// For example, a rise of 3 adds 2.
		if (pg.textHeight - backupHeight < 5 && (!ProfileManager.classicFirstLetter || pg.countItems <= 0 ||
				(pg.items.get(pg.countItems - 1).style[0] & 0x800000000L) == 0)) {
			int addi = 5 - (pg.textHeight - backupHeight);
			item.base_line_down += addi;
			pg.textHeight += addi;
		}

		// In one-line mode, the second line sets end_position0 to its own start and stops the
		// layout.
		if (type == 3 && pg.countItems >= 1) {
			pg.end_position0 = pg.items.get(pg.countItems).start_pos;
			result = true;
		} else {
			pg.countItems++;
			// New slots are created only when the list runs out; a reused slot is emptied.
			if (pg.countItems >= pg.items.size()) pg.items.add(new OneItem());
			pg.items.get(pg.countItems).count = 0;
		}

		// Footnotes are placed on the page only in normal mode, outside animation, when screen
		// flag 4194304 is set and the format reports notes for the page.
		if (type == 0 &&
			AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_AS &&
			 PrefManager.getScreenFlag(4194304) && 
			 format.haveNotesOnPage()
			) {

			AlLink s1;
			for (int i = 0; i < item.count; i++) {
				// Each character with the link-end bit is checked. Only type-1 links with a known
				// end that were not already placed during this layout get their note added.
				if ((item.style[i] & 0x100000000000L) != 0) {
					s1 = null;
					String name = format.getLinkNameByPos(item.pos[i]);
					if (name != null) s1 = format.getLinkByName0(name, true);

					if (s1 != null &&
							s1.iType == 1 &&
							s1.positionE != -1 &&
							s1.counter != notesCounter)
					{

						int SIndx = pg.countItems;

						// addNotesToPage0 returns false when the note was cut; then, if at least
						// one note line was added, its last line becomes the ellipsis link.
						boolean fl1linkE = addNotesToPage0(stIndx, pg, s1.positionS, s1.positionE);

						if (SIndx < pg.countItems) {
							s1.counter = notesCounter;

							if (fl1linkE == false) {
								addLinkToEndNotes(pg.items.get(pg.countItems - 1), item.pos[i]);
							}

						}
					}
				}
			}
		}


		return result;	
	}

	/**
	 * Drives one word onto the page, looping while a split leaves a remainder. It returns true
	 * when the page is full, after clearing the word. A Chinese remainder of a forced
	 * 384-character cut returns false and stays in the word, so the caller keeps appending to it.
	 */
	protected final boolean addWord(OneWord word, OnePage pg, int stIndx, int type) {
		word.need_flags &= ~1;
		word.complete = 0;
		boolean result = false;

		do {
			// The word did not fit and its line was closed; it is retried whole on the new line.
			if (word.complete == word.count && word.count != 0) {
				word.complete = 0;
				result = addWordToItem0(word, pg, stIndx, type);
				if (result) {
					word.count = 0;
					return result;
				}
			} else if (word.complete != 0) {
				// move the part of the word that did not fit to the beginning
				int dst = 0;
				// The remainder moves to the front together with all its per-character data,
				// including break marks.
				for (int src = word.complete; src < word.count; src++, dst++) {
					word.text[dst] = word.text[src];
					word.style[dst] = word.style[src];
					word.pos[dst] = word.pos[src];
					word.width[dst] = word.width[src];
					word.base_line_down[dst] = word.base_line_down[src];
					word.base_line_up[dst] = word.base_line_up[src];
					word.hyph[dst] = word.hyph[src];
				}
				word.count -= word.complete;
				word.complete = 0;

				// A remainder starting with a zero-width letter is measured again, because Arabic
				// runs store their whole width on their first character.
				if (word.width[0] == 0 && AlSymbols.isLetterOrDigit(word.text[0]))
					calculateWordLength(word, pg, stIndx, type);

				if (AlSymbols.isChineze(word.text[0]) && (word.need_flags & 2) != 0)
					return false;

				result = addWordToItem0(word, pg, stIndx, type);
				if (result) {
					word.count = 0;
					return result;
				}
			} else {
				if (type == 1) {
					// notes get their own style
					for (int q = 0; q < word.count; q++) {
						// Styles in notes are replaced: most bits are masked off, and the note
						// style is ORed in when PrefManager.styleSumm is set, or XORed otherwise.
						// Links get fixed colour bits, and titles get the title style plus 1.
						if ((word.style[q] & 0x80L) != 0 ||
								((word.style[q] & 0x200L) != 0 && (word.style[q] & 0x8000000L) != 0)) {
							word.style[q] &= 0x400007000a7fL;
							if (PrefManager.styleSumm) {
								word.style[q] |= style_notes & ~0x7000000L;
							} else {
								word.style[q] ^= style_notes & ~0x7000000L;
							}
						} else {
							word.style[q] &= 0x400000000a7fL;
							if (PrefManager.styleSumm) {
								word.style[q] |= style_notes;
							} else {
								word.style[q] ^= style_notes;
							}
						}

						if ((word.style[q] & 4L) != 0) {
							word.style[q] &= ~0x1f000000000L;
							word.style[q] |= 0x3000000000L;
						} else if ((word.style[q] & 0x400000000000L) != 0) {
							word.style[q] &= ~0x1f000000003L;
							word.style[q] |= style_titlenotes + 1L;
						}

						// Copies bits 24..26 down to 16..18, where initOneItem reads the size
						// index.
						word.style[q] |= (word.style[q] & 0x7000000L) >> 8;
					}
				} else {
					// first letter of a paragraph
					for (int q = 0; q < word.count; q++) {
						// First-letter characters get the configured first-letter style. A
						// non-letter with coloured first letters enabled gets only masked bits,
						// and only in classic mode.
						if ((word.style[q] & 0x800000000L) != 0) {
							if (fletter_colored && !AlSymbols.isLetterOrDigit(word.text[q]) &&
									Character.getType(word.text[q]) != Character.NON_SPACING_MARK) {
								if (ProfileManager.classicFirstLetter) {
									word.style[q] &= ~0L;
									word.style[q] |= fletter_mask0 & 0xf7000000L;
								}
							} else {
								word.style[q] &= ~0L;
								word.style[q] |= fletter_mask0;
								word.style[q] &= ~3L;
								word.style[q] |= fletter_mask1;
							}
						}
					}
				}

				// An empty word closes the current line as a paragraph end and commits it, using
				// the same fit test as addWordToItem0.
				if (word.count == 0) {
					OneItem item = pg.items.get(pg.countItems);
					item.isEnd = true;

					if (pg.textHeight + item.height + item.base_line_down + item.base_line_up +
							(type == 1 && !pg.notePresent ? pg.notesShift : 0) -
							(CustomAnimate.needASSlideCalc() ? 0 : reservHeight0) > pg.pageHeight &&
							pg.countItems != 0) {
						if (item.isNote) {
							item.count = 0;
						} else {
							pg.end_position0 = item.start_pos;
						}
						result = true;
					} else if (addItem2Page0(item, pg, type, stIndx)) {
						return true;
					}
				} else {
					calculateWordLength(word, pg, stIndx, type);

					if ((word.style[0] & 0x800000000L) != 0) {
						// A classic first letter spans two lines: its descent includes one more
						// line plus spacing setting 8. Otherwise its descent is capped at the
						// default, and the rest of the first-letter run copies these metrics.
						if (ProfileManager.classicFirstLetter) {
							word.base_line_down[0] = fontParam.def_line_down;
							word.base_line_up[0] = fontParam.height - fontParam.base_line_down;
							word.base_line_down[0] += fontParam.height + interFI0[8] * interFH_0[0] / 20;
						} else if (word.base_line_down[0] > fontParam.def_line_down) {
							word.base_line_down[0] = fontParam.def_line_down;
						}

						for (int q = 1; q < word.count && (word.style[q] & 0x800000000L) != 0; q++) {
							word.base_line_down[q] = word.base_line_down[0];
							word.base_line_up[q] = word.base_line_up[0];
						}
					}

					result = addWordToItem0(word, pg, stIndx, type);
					if (result) {
						word.count = 0;
						return result;
					}
				}
			}
		} while (word.complete != 0);

		word.count = 0;
		return result;
	}

	/**
	 * Fills ret with widths for count characters from start_pos. An Arabic run is measured as one
	 * string, with its whole width on the first character and 0 on the rest. Other runs are
	 * measured per character between two 'a' sentinels whose widths are dropped. For example, "ab"
	 * followed by three Arabic letters gives two widths, then one total and two zeros.
	 */
	private final void getTextWidthsArabic(char[] text_data, int start_pos, int count, float[] ret) {

		int as_pos = 0;
		boolean true_arabic = false;
		int prev = 0;

		for (int i = 0; i < count; i++) {
			if (true_arabic) {
				if (!AlSymbols.isArabic(text_data[i + start_pos])) {
					System.arraycopy(text_data, as_pos + start_pos, arrCalc, 0, i - as_pos);
					arrCalc[i - as_pos] = 0;
					ret[as_pos + start_pos] = textPaint.measureText(arrCalc, 0, i - as_pos);
					for (int j = as_pos + 1; j < i; j++) {
						ret[j + start_pos] = 0;
					}

					as_pos = i;
					true_arabic = false;
				}
			} else {
				if (AlSymbols.isArabic(text_data[i + start_pos])) {
					if (i != as_pos) {
						System.arraycopy(text_data, start_pos + as_pos, arrCalc, 1, i - as_pos);
						arrCalc[i - as_pos + 1] = 'a';
						arrCalc[0] = 'a';
						textPaint.getTextWidths(arrCalc, 0, 2 + (i - as_pos), tmp_wl);
						System.arraycopy(tmp_wl, 1, ret, start_pos + as_pos, i - as_pos);
					}
					as_pos = i;
					true_arabic = true;
				}
			}

			prev = i;
		}
		// Measures the run left open when the loop ended, using the same two rules.
		if (prev >= as_pos) {
			if (true_arabic) {
				System.arraycopy(text_data, start_pos + as_pos, arrCalc, 0, prev - as_pos + 1);
				arrCalc[prev - as_pos + 1] = 0;
				ret[start_pos + as_pos] = textPaint.measureText(arrCalc, 0, prev - as_pos + 1);

				for (int j = as_pos + 1; j <= prev; j++) {
					ret[j + start_pos] = 0;
				}

			}else {
				System.arraycopy(text_data, start_pos + as_pos, arrCalc, 1, prev - as_pos + 1);
				arrCalc[prev - as_pos + 1 + 1] = 'a';
				arrCalc[0] = 'a';
				textPaint.getTextWidths(arrCalc, 0, 2 + (prev - as_pos + 1), tmp_wl);
				System.arraycopy(tmp_wl, 1, ret, start_pos + as_pos, prev - as_pos + 1);
			}
		}

		return;
	}

	/**
	 * Measures every character of a word. Arabic runs first take the style of their first letter.
	 * The word is then split into runs whose styles agree under mask, each run is measured with
	 * textPaint set to its style, and image characters get their size from getImageSize. old_style
	 * carries over from the previous word, so an unchanged style causes no paint change.
	 */
	private final void calculateWordLength(OneWord w, OnePage pg, int stIndx, int type) {

		int first_arabic = -1;
		int last_arabic = -1;
		boolean isArabic = false, hasArabic = false;

		// an arabic run takes the style of its first letter
		for (int q = 0; q < w.count; q++) {
			// last_arabic marks the end of the current Arabic run, and its letters copy the masked
			// style bits of its first letter.
			if (isArabic) {
				if (!AlSymbols.isArabic(w.text[q])) last_arabic = q - 1;else if (q == w.count - 1) last_arabic = q;

				if (first_arabic != last_arabic) {
					for (int qq = first_arabic + 1; qq <= last_arabic; qq++) {
						w.style[qq] &= ~0x1c01f0f788197fL;
						w.style[qq] |= w.style[first_arabic] & 0x1c01f0f788197fL;
					}

					isArabic = false;
				}

			} else	if (AlSymbols.isArabic(w.text[q])) {
				first_arabic = q;last_arabic = first_arabic;isArabic = true;hasArabic = true;
			}
		}

		int beg = 0, len = 0;
		int count_items = 0;
		long mask = 0xc0008f780095bL;

		for (int q = 0; q < w.count; q++) {
			// At a style change, the previous run beg..count_items is measured with the paint
			// still in the old style. At q 0 only the paint switches.
			if (((w.style[q] & mask) != (old_style & mask)) ) {
				if (count_items >= beg && q != 0) {
					if ((old_style & 0x800L) != 0) {
						for (int qq = 0; qq < count_items - beg + 1; qq++) {
							getImageSize(w, beg + qq, pg, stIndx, pg.countItems, type);
							w.width[beg + qq] = imageParam.width;
							w.base_line_up[beg + qq] = imageParam.height;
							w.base_line_down[beg + qq] = 2;
						}
					} else {

						len =  count_items - beg + 1; 
						if (hasArabic) {
							getTextWidthsArabic(w.text, beg, len, w.width);
						}else {
							System.arraycopy(w.text, beg, arrCalc, 1, len);
							arrCalc[len + 1] = 'a';
							arrCalc[0] = 'a';
							textPaint.getTextWidths(arrCalc, 0, 2 + len, tmp_wl);
							System.arraycopy(tmp_wl, 1, w.width, beg, len);
						}

						// After a classic first letter, a little space is added.
						if ((old_style & 0x800000000L) != 0 && (w.style[q] & 0x800000000L) == 0 && ProfileManager.classicFirstLetter) {
							w.width[len - 1] += + (int)(AlApp.main_metrics.density + 0.5f) + 1;
						}

						// When an outlined run (bits 50..51) ends, width is added for the stroke.
						// When a run with bit 0x800000 ends, one density pixel is added if colour
						// 19 is non-zero.
						if ((old_style & 0xc000000000000L) != 0 && (w.style[q] & 0xc000000000000L) == 0) {
							int add = (int)((old_style & 0xc000000000000L) >> 50) * (int)(AlApp.main_metrics.density + 0.5f);
							w.width[len - 1] += add;
						} else if ((old_style & 0x800000L) != 0 && (w.style[q] & 0x800000L) == 0) {
							if (ProfileManager.getColor(19, true) != 0)
								w.width[len - 1] += (int)(AlApp.main_metrics.density + 0.5f);
						}

						// Letter-spaced runs add a space width to every character.
						if ((old_style & 0x100L) != 0) {
							for (int ii = 0; ii < len; ii++) {
								w.base_line_down[beg + ii] = fontParam.base_line_down;
								w.base_line_up[beg + ii] = fontParam.base_line_up;
								w.width[beg + ii] += fontParam.space_width_current;
							}
						} else {
							for (int ii = 0; ii < len; ii++) {
								w.base_line_down[beg + ii] = fontParam.base_line_down;
								w.base_line_up[beg + ii] = fontParam.base_line_up;
							}
						}
						// In Chinese mode, these full-width punctuation marks are narrowed to 70%,
						// and the first of each sequence is flagged 0x10000000000000.
						if (isChinezeLocal) {
							for (int ii = 0; ii < len; ii++)
								switch ((int)w.text[beg + ii]) {
								case 0x3001:
								case 0x3002:
								case 0xff01:
								case 0xff02:
								case 0xff07:
								case 0xff09:
								case 0xff0c:
								case 0xff0e:
								case 0xff1a:
								case 0xff1b:
								case 0xff1f:
									w.width[beg + ii] *= 0.7f;
									if (ii == 0 || (w.style[beg + ii - 1] & 0x10000000000000L) == 0)
										w.style[beg + ii] |= 0x10000000000000L;
								}
						}
					}
				}

				// The paint switches to the new run's style.
				AlFont.modifyPaint(textPaint, old_style, w.style[q], fontParam, false);
				beg = q;
				old_style = w.style[q];
			}

			count_items = q;
		}

		// The final run is measured the same way, but without the end-of-run additions for the
		// first letter and outline.
		if (count_items >= beg) {
			if ((old_style & 0x800L) != 0) {
				for (int qq = 0; qq < count_items - beg + 1; qq++) {
					getImageSize(w, beg + qq, pg, stIndx, pg.countItems, type);
					w.width[beg + qq] = imageParam.width;
					w.base_line_up[beg + qq] = imageParam.height;
					w.base_line_down[beg + qq] = 2;
				}
			} else {
				len =  count_items - beg + 1; 
				if (hasArabic) {
					getTextWidthsArabic(w.text, beg, len, w.width);
				}else {
					System.arraycopy(w.text, beg, arrCalc, 1, len);
					arrCalc[len + 1] = 'a';
					arrCalc[0] = 'a';
					textPaint.getTextWidths(arrCalc, 0, 2 + len, tmp_wl);
					System.arraycopy(tmp_wl, 1, w.width, beg, len);
				}

				if ((old_style & 0x100L) != 0) {
					for (int ii = 0; ii < len; ii++) {
						w.base_line_down[beg + ii] = fontParam.base_line_down;
						w.base_line_up[beg + ii] = fontParam.base_line_up;
						w.width[beg + ii] += fontParam.space_width_current;
					}
				}else {
					for (int ii = 0; ii < len; ii++) {
						w.base_line_down[beg + ii] = fontParam.base_line_down;
						w.base_line_up[beg + ii] = fontParam.base_line_up;
					}
				}
				if (isChinezeLocal) {
					for (int ii = 0; ii < len; ii++)
						switch ((int)w.text[beg + ii]) {
						case 0x3001:
						case 0x3002:
						case 0xff01:
						case 0xff02:
						case 0xff07:
						case 0xff09:
						case 0xff0c:
						case 0xff0e:
						case 0xff1a:
						case 0xff1b:
						case 0xff1f:
							w.width[beg + ii] *= 0.7f;
							if (ii == 0 || (w.style[beg + ii - 1] & 0x10000000000000L) == 0)
								w.style[beg + ii] |= 0x10000000000000L;
							break;
						}
				}
			}
		}
	}

	/**
	 * Lays out note text from start to end as note lines (mode 1) on page p. It returns true only
	 * when the whole note fit, and false as soon as a line overruns.
	 */
	protected final boolean addNotesToPage0(int addMode, final OnePage p, int start, final int end) {
		note_word.need_flags = 0;
		note_word.count = 0;

		while (start < end) {
			final int bufferEnd = format.getTextBuffer_Notes(start);
			textNotes = format.getTextArray(1);
			styleNotes = format.getStyleArray(1);

			// offset of the position inside the 16K notes buffer
			for (int j = start & 0x3fff; j < bufferEnd && start < end; j++, start++) {
				// Zero characters in the notes buffer are skipped.
				final char ch = textNotes[j];
				if (ch == 0) continue;

				// A paragraph that follows a title word is joined to it with " • " (non-breaking
				// spaces around a bullet) if the word has room; any other paragraph start flushes
				// the pending word.
				if ((styleNotes[j] & 0x8000L) != 0) {
					if (note_word.count + 3 < 384 && note_word.count > 0
							&& (note_word.style[note_word.count - 1] & 0x400000000000L) != 0) {
						note_word.text[note_word.count] = '\u00a0';
						note_word.pos[note_word.count] = start;
						note_word.style[note_word.count] = 0;
						note_word.count++;
						note_word.text[note_word.count] = '\u2022';
						note_word.pos[note_word.count] = start;
						note_word.style[note_word.count] = 0;
						note_word.count++;
						note_word.text[note_word.count] = '\u00a0';
						note_word.pos[note_word.count] = start;
						note_word.style[note_word.count] = 0;
						note_word.count++;
					} else if (note_word.count != 0 && addWord(note_word, p, addMode, 1)) {
						return false;
					}
				}

				// Both the ASCII space and the ideographic space U+3000 end a word.
				if (ch != ' ' && ch != '\u3000') {
					if (ch == '\u0301' && note_word.count > 0 && u301mode != 0) {
						if (u301mode != 2) note_word.style[note_word.count - 1] ^= 3L;
						continue;
					}
					note_word.text[note_word.count] = textNotes[j];
					note_word.style[note_word.count] = styleNotes[j];
					note_word.pos[note_word.count] = start;
					note_word.count++;
					if (note_word.count >= 384) {
						tmp_word0.need_flags |= 2;
						if (addWord(note_word, p, addMode, 1)) return false;
						tmp_word0.need_flags &= ~2;
					}
				} else if (note_word.count != 0 && addWord(note_word, p, addMode, 1)) {
					return false;
				}
			}
		}

		// The last word is placed, then an empty word closes the line; the note fit only if
		// neither call reports a full page.
		final boolean result = (note_word.count == 0 || !addWord(note_word, p, addMode, 1))
				&& !addWord(note_word, p, addMode, 1);
		textNotes = null;
		styleNotes = null;
		return result;
	}

	/**
	 * Returns the number of lines in column cont (0 = left); a right column that is not shown
	 * counts as 0.
	 */
	public final int getAllItemCount(int cont) {
		OnePage p = page0;
		if (cont == 0) p = page0; else if (!twoPage) return 0; else p = page1;
		return p.countItems;
	}

	/**
	 * Fills ar with the bottom y of each line of column cont; a right column that is not shown
	 * leaves ar untouched.
	 */
	public final void getCoordinates4Wave2(final int[] ar, int cont) {
		OnePage p = page0;
		if (0 != cont && !twoPage) return;
		if (0 != cont) p = page1;
		getCoordinates4Wave2Pages(ar, p, marginT, height - marginB);
	}

	/**
	 * Writes one y per line into ar, text lines first and then note lines, so ar needs countItems
	 * entries. Notes start after the free space below the text. A line beside a classic first
	 * letter also writes its bottom into the previous entry.
	 */
	public final void getCoordinates4Wave2Pages(final int[] ar, final OnePage p, final int tMarg, final int height0) {
		int cnt = tMarg + p.topMarg;
		int ti = 0;
		boolean notes = true;

		final boolean b = ProfileManager.classicFirstLetter;
		for (int ii = 0; ii < 2; ii++) {
			for (int oi = 0; oi < p.countItems; oi++) {
				final OneItem item = p.items.get(oi);
				if (0 == ii) {
					if (item.isNote) continue;
				} else {
					if (!item.isNote) continue;
					if (notes) {
						cnt += p.pageHeight - p.textHeight - p.topMarg;
						notes = false;

					}
				}
				cnt += item.height + item.base_line_up;
				ar[ti] = cnt + item.base_line_down;
				cnt += item.base_line_down + item.interline;

				if (b && !item.isStart && !item.isNote) {
					OneItem pitem = null;
					for (int qqq = oi - 1; qqq >= 0; qqq--) {
						if (!p.items.get(qqq).isNote) {
							pitem = p.items.get(qqq);
							break;
						}
					}
					if (pitem != null && (pitem.style[0] & 0x800000000L) != 0) {
						ar[ti - 1] = ar[ti];
					}
				}
				ti++;
			}
		}
	}

	// mode: 0 - link, 1 - image, 2 - word at position, 3 - bounds of the word
	protected final boolean getLinkFromColumn(final AlLinkPressed lnk, final int marginL, final int marginT0, final int marginR, final int marginB0, final OnePage p, final int touchX, final int touchY, final int accuracy, final int mode) {
		// Finds what lies under a touch by walking the same geometry the drawing uses. Each
		// character is a box of its width and the line's ascent and descent, widened on all sides
		// by accuracy.
		boolean r = false;
		int cnt = marginT0 + p.topMarg;
		boolean notes = true;
		for (int ii = 0; ii < 2; ii++) {
			for (int oi = 0; oi < p.countItems; oi++) {
				final OneItem item = p.items.get(oi);

				if (0 == ii) {
					if (item.isNote) continue;
				} else {
					if (!item.isNote) continue;
					if (notes) {
						cnt += p.pageHeight - p.textHeight - p.topMarg;
						notes = false;
					}
				}
				// The line's first character starts after its side and first-line indents.
				float   addr = marginL + item.isLeft + item.isRed;
				final int count = item.count;
				cnt += item.height + item.base_line_up;

				for (int i = 0; i < count; i++) {
					if (mode == 0 && (item.style[i] & 4L) != 0) {

						if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
							// A touch on an inserted character uses the one before it, or two
							// ahead when that one is inserted too.
							if (item.pos[i] < 0 && i > 0) {
								i--;
								if (item.pos[i] < 0 && i + 2 < item.count) i += 2;
							}
							lnk.pos = item.pos[i];
							lnk.res = 1;
							lnk.lnk = format.getLinkNameByPos(item.pos[i]);
							if (lnk.lnk != null) AlLinkPressed.getTypeLink(format,  lnk);
							return true;
						}
					} else if (mode == 1 && (item.style[i] & 0x800L) != 0) {
						// A touched image is written to a temporary file, and lnk is filled by
						// saveImage2File0.
						if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
							lnk.pos = item.pos[i];
							lnk.res = 1;

							final String name = format.getImageNameByPos(lnk.pos);

							if (name != null)
								saveImage2File0(format, name, null, lnk);
							return true;
						}
					} else if (mode == 2 && !item.isNote && item.pos[i] >= 0) {

						// The first real character under the touch decides the result: if the
						// format has no word there, the search ends with false.
						if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
							lnk.pos = item.pos[i];
							lnk.res = 1;
							String lnk_add = format.getWordByPos(lnk);
							if (lnk_add != null && lnk_add.length() > 0) {
								lnk.res = 5;
								lnk.lnk = lnk_add;
								return true;
							}
							return false;
						}
					} else if (mode == 3 && !item.isNote && item.pos[i] >= 0 && item.text[i] != 160) {

						// Word bounds come from neighbouring characters on the same line, stopping
						// at spaces, non-breaking spaces, inserted characters and Chinese
						// characters, each of which counts as its own word.
						if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
							lnk.pos = item.pos[i];
							lnk.res = 6;
							lnk.word_start0 = lnk.word_end0 = item.pos[i];

							if (!AlSymbols.isChineze(item.text[i])) {
								for (int q = i - 1; q >= 0; q--) {
									if (item.text[q] == 32 || item.text[q] == 160 || item.pos[q] < 0 || AlSymbols.isChineze(item.text[q])) break;
									if (lnk.word_start0 > item.pos[q]) lnk.word_start0 = item.pos[q];
									if (lnk.word_end0 < item.pos[q]) lnk.word_end0 = item.pos[q];
								}
								for (int q = i + 1; q < item.count; q++) {
									if (item.text[q] == 32 || item.text[q] == 160 || item.pos[q] < 0 || AlSymbols.isChineze(item.text[q])) break;
									if (lnk.word_start0 > item.pos[q]) lnk.word_start0 = item.pos[q];
									if (lnk.word_end0 < item.pos[q]) lnk.word_end0 = item.pos[q];
								}
							}
							return true;
						}
					}

					addr += item.width[i];
				}
				cnt += item.base_line_down;
				cnt += item.interline;
			}
		}
		return r;
	}

	/**
	 * Writes an embedded image to a file. The stream type comes from bits 8..15 of iType, and type
	 * 0xff00 or an unknown type returns false. With no editName, a new numbered name under the
	 * catalog's "AlReader/tmp/" folder is used. On success lnk gets res 4 and a file URL.
	 */
	public final boolean saveImage2File0(AlFormats f, String name, String editName, final AlLinkPressed lnk) {
		int getNum = 0;
		boolean result = false;

		AlImage img = f.getImageByName(name);
		if (img != null && (img.iType & 0xff00) != 0xff00) {
			InputStream s = null;

			switch (img.iType & 0xff00) {
				case 0x100:
					s = new MIMEInputStream(f, img.positionS, img.positionE);
					break;
				case 0x200:
					s = new MEMOInputStream(f, img.positionS, img.positionE);
					break;
				case 0x400:
					s = new HEXInputStream(f, img.positionS, img.positionE);
					break;
			}

			if (null == s) return false;

			try {
				if (editName == null) {
					getNum = imageExternalNumer++;
					editName = String.format("%s%d%s", PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/",
							getNum, AlImage.getExtension(img));
				}

				// An existing file of that name is replaced.
				File t = new File(editName);
				if (t.exists()) t.delete();
				t.createNewFile();
				if (!t.exists()) return false;
				FileOutputStream output = new FileOutputStream(t);
				try {
					byte[] buffer = new byte[8 * 1024];
					int read;

					while ((read = s.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}

					if (lnk != null) {
						lnk.res = 4;
						lnk.lnk = "file://" + editName;
						lnk.textEdit = editName;
					}

					result = true;
				} finally {
					output.close();
				}
			} catch (Exception af) {
				Log.e("write image error!", Integer.toString(img.positionS));
			}
		}
		return result;
	}

	/**
	 * Draws one column: text lines from the top, then notes from the bottom under a separator. The
	 * book lock is held throughout, and format is set to null at the end, so later calls fetch it
	 * again.
	 */
	protected final void drawColumn(Canvas canvas, final int marginL, final int marginT0, final int marginR, final int marginB0, final OnePage p) {
		if (!AlApp.ourInstance.lockBook(false)) return;

		try {
			format = AlApp.ourInstance.getBookFormat();
			if (format != null) {
				AlFont.modifyPaint(textPaint, -1L, 0L, fontParam, true);
				old_style = 0;

				int countItems = p.countItems;
				// In slide mode the next line is drawn too, if it belongs after the page and is
				// not held beside a first letter.
				if (CustomAnimate.needASSlideCalc()) {
					final OneItem next = p.items.get(p.countItems);
					if (next != null && next.count > 0 && next.pos[0] >= p.end_position0
							&& (!ProfileManager.classicFirstLetter || next.isEnd || (next.style[0] & 0x800000000L) == 0)) {
						countItems++;
					}
				}

				int cnt = marginT0 + p.topMarg;
				boolean notes = true;
				for (int ii = 0; ii < 2; ii++) {
					for (int oi = 0; oi < countItems; oi++) {
						final OneItem item = p.items.get(oi);

						if (0 == ii) {
							if (item.isNote) continue;
						} else {
							if (!item.isNote) continue;
							if (notes) {
								// Notes begin below the free space, plus notesShift; the separator
								// line spans three quarters of the line width.
								cnt += p.pageHeight - p.textHeight - p.topMarg + p.notesShift;
								linePaint.setColor(ProfileManager.getColor((int) ((style_notes & 0x1f000000000L) >> 36), true));
								final float lineY = cnt + 1;
								canvas.drawLine(marginL + 7, lineY, item.allWidth * 3.0f / 4.0f + marginL, lineY, linePaint);
								notes = false;
							}
						}

						float addr = (int) (marginL + item.isLeft + item.isRed + 0.5f);
						final int baseLine = cnt + item.height + item.base_line_up;

						if (item.count > 0) {
							// A list paragraph's first line draws a bullet redList pixels to the
							// left of the text.
							if (item.isStart && (item.justify & 0x200000000L) == 0
									&& (item.style[0] & 0xf000000000000000L) != 0) {
								final int marker = (int) (item.style[0] >> 60 & 0xf);
								final long markerStyle = item.style[0] & ~0x3ffL;
								AlFont.modifyPaint(textPaint, old_style, markerStyle, fontParam, true);
								old_style = markerStyle;
								switch (marker) {
									case 1:
									case 4:
									case 7:
									case 10:
									case 13:
										arrCalc[0] = '\u2022';
										break;
									case 2:
									case 5:
									case 8:
									case 11:
									case 14:
										arrCalc[0] = '\u2022';
										break;
									case 3:
									case 6:
									case 9:
									case 12:
									case 15:
										arrCalc[0] = '\u2022';
										break;
									default:
										break;
								}
								canvas.drawText(arrCalc, 0, 1, addr - redList, baseLine, textPaint);
							}

							// Each line is drawn in parts that break at spaces and at style
							// changes. Spaces are not drawn but advance x. Underline and highlight
							// are extended across a space when the next character keeps them.
							int partStart = 0;
							int last = 0;
							for (int i = 0; i < item.count; i++) {
								if (item.text[i] == ' ') {
									if (last >= partStart)
										addr = drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);

									if ((old_style & 0x24L) != 0) {
										final int nextChar = i + 1;
										if (nextChar < item.count && (item.style[nextChar] & 0x24L) != 0) {
											linePaint.setColor(textPaint.getColor());
											final float lineY = baseLine + 2;
											canvas.drawLine(addr, lineY, item.width[i] + addr + 1.0f, lineY, linePaint);
										}
									}

									if ((old_style & 0x81000L) != 0) {
										final int nextChar = i + 1;
										if (nextChar < item.count && (item.style[nextChar] & 0x81000L) != 0) {
											// Where the selection and a stored mark overlap, the
											// two colours are XORed and drawn at alpha 0x60.
											if ((old_style & 0x81000L) == 0x81000L) {
												final int color = (ProfileManager.getColor(10, false)
														^ ProfileManager.getColor(9, false)) & 0xffffff | 0x60000000;
												linePaint.setColor(color);
											} else if ((old_style & 0x80000L) != 0) {
												linePaint.setColor(ProfileManager.getColor(10, false));
											} else {
												linePaint.setColor(ProfileManager.getColor(9, false));
											}
											canvas.drawRect(addr, baseLine - item.base_line_up, addr + item.width[i],
													baseLine + item.base_line_down, linePaint);
										}
									}

									addr += item.width[i];
									partStart = i + 1;
								} else if ((item.style[i] & 0x1c01f8f788197fL) != (old_style & 0x1c01f8f788197fL)) {
									if (last > partStart) {
										addr = drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);
									} else if (last == partStart && i != 0 && item.text[partStart] != ' ') {
										addr = drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);
									}
									AlFont.modifyPaint(textPaint, old_style, item.style[i], fontParam, true);
									old_style = item.style[i];
									partStart = i;
								}
								last = i;
							}
							if (last >= partStart)
								drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);
						}

						// The next line starts below this one's descent and spacing.
						cnt = baseLine + item.base_line_down + item.interline;
					}
				}
			}

			if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT && AlApp.is_touch
					&& (PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0) {
				// selection points keep x in the low 16 bits and y above them
				if (p.selectStart != -1) {
					// For example, a packed 0x00C80064 draws the handle centred on x 100 with its
					// top at y 200.
					if (selectMarker == null)
						selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.text_select_handle_middle);
					if (selectMarker != null)
						canvas.drawBitmap(selectMarker, (p.selectStart & 0xffff) - selectMarker.getWidth() / 2,
								(p.selectStart & ~0xffff) >> 16, null);
				}
				if (p.selectEnd != -1) {
					if (selectMarker == null)
						selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.text_select_handle_middle);
					if (selectMarker != null)
						canvas.drawBitmap(selectMarker, (p.selectEnd & 0xffff) - selectMarker.getWidth() / 2,
								(p.selectEnd & ~0xffff) >> 16, null);
				}
			}
		} finally {
			if (is_need_gc) {
				is_need_gc = false;
				System.gc();
			}
			format = null;
			AlApp.ourInstance.unlockBook();
		}
	}

	/**
	 * Draws characters start..stop of a line from x fr_x, with baseline up, and returns the x
	 * after them, rounded. Images are drawn one at a time. Text is drawn in one call, or one
	 * character at a time for letter-spaced runs so each takes its widened width. In select mode
	 * it records the handle positions.
	 */
	protected final float drawPartItem(int start, int stop, long style, Canvas canvas, float fr_x, int up, OneItem oneItem, OnePage onePage) {

		// top of the background block stays on the baseline before the first-letter shift
		int ups = up;
		// The classic first letter's baseline moves down by the ascent difference less spacing
		// setting 10.
		if ((ProfileManager.classicFirstLetter) && ((style & 0x800000000L) != 0))
			up += (fontParam.base_ascent-(fontParam.height-fontParam.def_line_down))-interFI0[10];
		int downs = up;
		float x = fr_x;

		// After drawing images, drawColumn runs a garbage collection.
		if ((style & 0x800L) != 0) {
			is_need_gc = true;
			int k;
			for (k = start; k<=stop; k++) {
				drawImage(canvas, oneItem.pos[k], oneItem.style[k], oneItem.width[k], (int) x, up);

				if ((oneItem.style[k] & 4L) != 0) {
					linePaint.setColor(ProfileManager.getColor(3, false));
					canvas.drawLine(x, up+2, x+oneItem.width[k]+1,up+2, linePaint);
				}
				x += oneItem.width[k];

				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					if (oneItem.pos[start] == AlApp.fMark0.startPos)
						onePage.selectStart = (int) (x-oneItem.width[k])|up<<16;
					if (oneItem.pos[stop] == AlApp.fMark0.stopPos)
						onePage.selectEnd = (int) x|up<<16;
				}
			}
		} else {
			int w, h;
			// The background is drawn between the unshifted baselines, so it does not move with
			// the first-letter shift.
			if ((style & 0x81000L) != 0) {

				int tmp_color;
				if ((style & 0x81000L) == 0x81000L) {
					tmp_color = (ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0xFFFFFF;
					tmp_color |= 0x60000000;
					linePaint.setColor(tmp_color);
				} else if ((style & 0x80000L) != 0) {
					linePaint.setColor(ProfileManager.getColor(10, false));
				} else
					linePaint.setColor(ProfileManager.getColor(9, false));

				float tmp_x = x;
				for (int k = start; k<=stop; k++) {
					tmp_x += oneItem.width[k];
					if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
						if (oneItem.pos[k] == AlApp.fMark0.stopPos)
							onePage.selectEnd = ((int) tmp_x | (up << 16));
					}
				}
				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					if (oneItem.pos[start] == AlApp.fMark0.startPos)
						onePage.selectStart = (int) x|up<<16;
				}
				canvas.drawRect(x, ups-oneItem.base_line_up, tmp_x, downs+oneItem.base_line_down, linePaint);
			}

			// Bit 0x10 moves text down by half the descent, and bit 8 moves it up by half the
			// ascent.
			if ((style & 0x10L) != 0)
				up += (fontParam.base_line_down / 2);
			else if ((style & 8L) != 0)
				up -= (fontParam.base_line_up / 2);

			if ((style & 0x24L) != 0) {
				float line_x = x;
				for (int k = start; k<=stop; k++)
					line_x += oneItem.width[k];

				linePaint.setColor(textPaint.getColor());
				canvas.drawLine(x, up+2, line_x+1,up+2, linePaint);
			}

			// Bits 50..51 give the outline width. The stroke pass runs without strikethrough so
			// the line is drawn once, and the fill pass uses colour 1 on top.
			h = (int) ((style & 0xc000000000000L)>>50);

			if ((style & 0x100L) != 0) {
				for (int k = start; k<=stop; k++) {
					drawArr[0] = oneItem.text[k];
					if (h != 0) {

						w = textPaint.getColor();

						textPaint.setStyle(Paint.Style.STROKE);
						textPaint.setStrokeJoin(Paint.Join.ROUND);
						textPaint.setStrokeMiter(10);
						textPaint.setStrokeWidth(3 * h * AlApp.main_metrics.density);
						if ((style & 0x40L) != 0) {
							textPaint.setStrikeThruText(false);
							canvas.drawText(drawArr, 0, 1, x, up, textPaint);
							textPaint.setStrikeThruText(true);
						} else
							canvas.drawText(drawArr, 0, 1, x, up, textPaint);

						textPaint.setStyle(Paint.Style.FILL);
						textPaint.setColor(ProfileManager.getColor(1, true));
						canvas.drawText(drawArr, 0, 1, x, up, textPaint);

						textPaint.setColor(w);
					} else
						canvas.drawText(drawArr, 0, 1, x, up, textPaint);
					x += oneItem.width[k];
				}
			} else {
				int offset = 0;
				int length = stop-start+1;
				System.arraycopy(oneItem.text, start, drawArr, offset, length);

				if (h != 0) {
					w = textPaint.getColor();

					textPaint.setStyle(Paint.Style.STROKE);
					textPaint.setStrokeJoin(Paint.Join.ROUND);
					textPaint.setStrokeMiter(10);
					textPaint.setStrokeWidth(3 * h * AlApp.main_metrics.density);
					if ((style & 0x40L) != 0) {
						textPaint.setStrikeThruText(false);
						canvas.drawText(drawArr, offset, length, x, up, textPaint);
						textPaint.setStrikeThruText(true);
					} else
						canvas.drawText(drawArr, offset, length, x, up, textPaint);

					textPaint.setStyle(Paint.Style.FILL);
					textPaint.setColor(ProfileManager.getColor(1, true));
					canvas.drawText(drawArr, offset, length, x, up, textPaint);

					textPaint.setColor(w);
				} else
					canvas.drawText(drawArr, offset, length, x, up, textPaint);

				for (int k = start; k<=stop; k++)
					x += oneItem.width[k];
			}

		}
		// Rounding the returned x keeps later parts on whole pixels.
		return (int)(x+0.5f);
	}

	/**
	 * Returns the decoded bitmap for an image, using two cache slots. With fitting enabled on API
	 * 11 and later, it decodes one level larger (scale - 1) because drawImage scales to the final
	 * box. The slot being replaced has its bitmap recycled, with a garbage collection for bitmaps
	 * over 100×100.
	 */
	private final Bitmap getStoredImage(String name, int scale, AlImage ais) {
		if ((scale != 0) && (picture_need_tune) && (AlApp.IS_API >= 11))
			scale--;

		if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) &&
				stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name) &&
				stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
			return stored_image[stored_image_active].image;

		if (AlApp.IS_API >= 11) {
			// two cached slots: try the other one
			stored_image_active = 1 - stored_image_active;
			// The other slot is checked next; the active index stays on it, so that slot is the
			// one filled when it misses.
			if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) &&
					stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name) &&
					stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
				return stored_image[stored_image_active].image;
		}

		if (stored_image[stored_image_active].image != null) {
			boolean isBig = stored_image[stored_image_active].image.getHeight() > 100 &&
					stored_image[stored_image_active].image.getWidth() > 100;
			stored_image[stored_image_active].image.recycle();
			stored_image[stored_image_active].image = null;
			if (isBig)
				System.gc();
		}

		try {
			InputStream is = null;
			boolean isready = false;

			if (ais.isReadyStream())
				isready = true;
			else {
				switch (ais.iType & 0xff00) {
					case 256:
						is = new MIMEInputStream(format, ais.positionS, ais.positionE);
						break;
					case 512:
						is = new MEMOInputStream(format, ais.positionS, ais.positionE);
						break;
					case 1024:
						is = new HEXInputStream(format, ais.positionS, ais.positionE);
						break;
					case 4096:
						is = new BINInputStream(format, ais.positionS, ais.positionE);
						break;
				}
			}

			if ((is != null) || isready) {
				BitmapFactory.Options options = new BitmapFactory.Options();

				// On device kind 0, JPEG and BMP (types 1 and 2) decode to RGB_565 and other types
				// to ARGB_4444, unless the quality bit 0x4000 asks for ARGB_8888; other devices
				// always use RGB_565.
				if (AlApp.isDevice0() == 0) {
					int tt = ais.iType & 0xff;
					if ((tt != 1) && (tt != 2))
						options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0
								? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
					else
						options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0
								? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				} else
					options.inPreferredConfig = Bitmap.Config.RGB_565;

				options.inDither = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0;
				options.inPurgeable = false;
				options.inInputShareable = false;
				// The sample size is 2^scale; for example, scale 2 decodes at a quarter of each
				// side.
				if (scale != 0)
					options.inSampleSize = 1 << scale;

				stored_image[stored_image_active].ais = ais;
				stored_image[stored_image_active].name = name;
				stored_image[stored_image_active].scale = scale;

				// The source is the image's ready bytes, the decoded stream, or the memo buffer
				// directly.
				if (isready)
					stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(ais.image_data, 0, ais.image_data.length, options);
				else if ((ais.iType & 0xff00) != 512)
					stored_image[stored_image_active].image = BitmapFactory.decodeStream(is, null, options);
				else
					stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(((MEMOInputStream) is).mem, 0, ((MEMOInputStream) is).memsz, options);
			}

			return stored_image[stored_image_active].image;
		} catch (Exception e) {
			Log.e("open image error", Integer.toString(ais.positionS));
			return null;
		}
	}

	/**
	 * Draws an image character with its bottom-left at (x, y). Bits 36..40 give the halving level
	 * k, and the box is scaled to the character's width. For example, an 800×600 image at k 1 is
	 * 400×300, and a width of 360 gives 360×270. The do/while(false) lets a successful draw skip
	 * the placeholder.
	 */
	protected final void drawImage(Canvas canvas, int pos, long style, float allWidth, int x, int y) {
		Bitmap im;

		int k = (int)((style & 0x1f000000000L)>>36);

		do {
			if ((style & 0x800000L) == 0x800000L) {            // normal image
				String iname = format.getImageNameByPos(pos);

				AlImage img;

				if (iname != null)
					img = format.getImageByName(iname);
				else
					img = null;

				if (img != null) {
					im = getStoredImage(iname, k,  img);

					if (im != null) {
						int w = img.width;
						int h = img.height;
						for (int i = 0; i<k; i++) {
							w >>= 1;
							h >>= 1;
						}

						float t = allWidth / w;
						// Scale factors within about 1% of 1 are ignored, so the box keeps the
						// halved size exactly.
						if (!((t <= 1.01f) && (t >= 0.999f))) {
							w = (int) (w * t);
							h = (int) (h * t);
						}

						rImageDst.left = x;
						rImageDst.top = y-h;
						rImageDst.right = x+w;
						rImageDst.bottom = y;

						int tt = img.iType & 0xff;
						// Images other than JPEG and BMP get a white background unless transparent
						// images are enabled.
						if ((tt != 1) && (tt != 2) && (!ProfileManager.isTransparentImage())) {
							linePaint.setColor(0xffffffff);
							canvas.drawRect(rImageDst, linePaint);
						}

						canvas.drawBitmap(im, null, rImageDst, imagePaint);

						// A selected image gets a selection-coloured frame.
						if ((style & 0x80000L) != 0) {
							linePaint.setColor(ProfileManager.getColor(10, false));
							canvas.drawRect(rImageDst, linePaint);
						}

						break;
					}
				}
			}

			// Missing or undecodable images draw the placeholder.
			imageParam.real_height = noimage.getHeight();
			imageParam.real_width = noimage.getWidth();
			canvas.drawBitmap(noimage, x, y - imageParam.real_height, textPaint);

		} while (false);
	}

	/**
	 * Computes the display size of image character npref into imageParam and writes the halving
	 * level into bits 36..40 and the usable flag 0x800000 of its style. In notes mode the height
	 * limit is one eighth. The first use decodes only the header and stores the size and type in
	 * the AlImage.
	 */
	protected final void getImageSize(OneWord oneWord, int npref, OnePage onePage, int npos, int nnext, int mode_res) {
		int pos = oneWord.pos[npref];
		int max_height = free_picture_height0;
		int max_width  = free_picture_width0;

		if (mode_res == 1) {
			max_height >>= 3;
		}

		oneWord.style[npref] &= ~0x1f000800000L;

		String iname = format.getImageNameByPos(pos);
		AlImage img;

		if (iname != null)
			img = format.getImageByName(iname);
		else
			img = null;

		if ((img == null) || ((img.iType & 0xff00) == 0xff00)) {     // bad image
		} else {
			// needScan is cleared before decoding, so a failed header read is not retried.
			if (img.needScan) {
				img.needScan = false;

				InputStream is = null;
				boolean isready = false;

				if (img.isReadyStream())
					isready = true;
				else {
					switch (img.iType & 0xff00) {
						case 2048:
							is = AlApp.main_resource.openRawResource(R.drawable.im025);
							break;
						case 4096:
							is = new BINInputStream(format, img.positionS, img.positionE);
							break;
						case 1024:
							is = new HEXInputStream(format, img.positionS, img.positionE);
							break;
						case 256:
							is = new MIMEInputStream(format, img.positionS, img.positionE);
							break;
						case 512:
							is = new MEMOInputStream(format, img.positionS, img.positionE);
							break;
					}
					if ((img.isAcceptedStream(false)) && (img.fillStream(is)) && img.isReadyStream())
						isready = true;
				}
				if ((is != null) || isready) try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;

					if (isready)
						BitmapFactory.decodeByteArray(img.image_data, 0, img.image_data.length, options);
					else if ((img.iType & 0xff00) != 512)
						BitmapFactory.decodeStream(is, null, options);
					else
						BitmapFactory.decodeByteArray(((MEMOInputStream) is).mem, 0, ((MEMOInputStream) is).memsz, options);

					// A header is accepted only with a MIME type and both sizes; the low byte of
					// iType becomes 1 (JPEG), 2 (BMP), 4 (GIF), 3 (PNG) or 0.
					if (options.outMimeType != null && options.outHeight != -1 && options.outWidth != -1) {
						img.height = imageParam.real_height = options.outHeight;
						img.width = imageParam.real_width = options.outWidth;
						oneWord.style[npref] |= 0x800000L;
						img.iType &= ~0xff;
						if (options.outMimeType.equalsIgnoreCase("image/jpeg"))
							img.iType |= 1;
						else if (options.outMimeType.equalsIgnoreCase("image/bmp"))
							img.iType |= 2;
						else if (options.outMimeType.equalsIgnoreCase("image/gif"))
							img.iType |= 4;
						else if (options.outMimeType.equalsIgnoreCase("image/png"))
							img.iType |= 3;
					}
				} catch (Exception e) {
					Log.e("read image error", Integer.toString(img.positionS));
				}
			} else {
				if (img.width != -1) {
					imageParam.real_height = img.height;
					imageParam.real_width = img.width;
					oneWord.style[npref] |= 0x800000L;
				}
			}
		}

		int k = 0;

		if ((oneWord.style[npref] & 0x800000L) != 0) {
			imageParam.height = imageParam.real_height;
			imageParam.width = imageParam.real_width;

			// Halves until the image fits the box. For example, 2000×1500 into 900×1200 gives
			// 1000×750 (k 1) and then 500×375 (k 2).
			while ((imageParam.height > max_height) || (imageParam.width > max_width)) {
				imageParam.height >>= 1;
				imageParam.width >>= 1;
				k += 1;
			}

			// With fitting enabled, a shrunk or flagged image goes back one level and is scaled to
			// fill the box exactly. In the example this gives k 1 and a scale of min(1200/750,
			// 900/1000) = 0.9, so 900×675.
			if ((picture_need_tune) && (((oneWord.style[npref] & 0x200000000000L) != 0) || k != 0)) {
				if (k > 0) {
					k -= 1;
					imageParam.height <<= 1;
					imageParam.width <<= 1;
				}
				float tune = Math.min(max_height / (float) imageParam.height, max_width / (float) imageParam.width);
				imageParam.height *= tune;
				imageParam.width *= tune;

			} else if (picture_need_tuneK != 1.0f) {
				if ((imageParam.height*picture_need_tuneK <= max_height) &&
						(imageParam.width*picture_need_tuneK <= max_width)) {

					imageParam.height *= picture_need_tuneK;
					imageParam.width *= picture_need_tuneK;
					if (k > 0)
						k -= 1;
					if ((k > 0) && (picture_need_tuneK > 2.0f))
						k -= 1;
					if ((k > 0) && (picture_need_tuneK > 4.0f))
						k -= 1;

				} else if (picture_need_tune) {
					float tune = Math.min(max_height / (float) imageParam.height, max_width / (float) imageParam.width);
					if (tune > 1.1f) {
						imageParam.height *= tune;
						imageParam.width *= tune;
						if (k > 0) k -= 1;
						if ((k > 0) && (tune > 2.0f)) k -= 1;
						if ((k > 0) && (tune > 4.0f)) k -= 1;
					}
				}
			}

			// The level is stored in five bits; a larger level drops the image to the placeholder.
			if (k <= 31) oneWord.style[npref] |= (((long) (k))<<36);
			else
				oneWord.style[npref] &= ~0x800000L;
		}
		if ((oneWord.style[npref] & 0x800000L) == 0) {// missing or unusable image: size of the placeholder
			imageParam.height = noimage.getHeight();
			imageParam.width = noimage.getWidth();
		}
	}

	/**
	 * Flags the characters of text lines for drawing: bit 0x80000 within the current selection,
	 * when either end lies on this page, and bit 0x1000 within each active stored mark that
	 * overlaps the page.
	 */
	private static final void markPage(OnePage calculatedPage) {
		if ((AlApp.fMark0.startPos != -1) && ((((AlApp.fMark0.startPos >= calculatedPage.start_position0) && (AlApp.fMark0.startPos < calculatedPage.end_position0)) ||
			((AlApp.fMark0.stopPos >= calculatedPage.start_position0) && (AlApp.fMark0.stopPos < calculatedPage.end_position0))))) {

			for (int i = 0; i < calculatedPage.countItems; i++) {
				OneItem it = calculatedPage.items.get(i);
				int cc = it.count;
				if (!it.isNote) {
					if (cc != 0) {
						for (int j = 0; j < it.count; j++) {
							if ((it.pos[j] >= AlApp.fMark0.startPos) && (it.pos[j] <= AlApp.fMark0.stopPos)) {
								it.style[j] |= 0x80000L;
							}
						}
					}
				}
			}
		}

		if (AlApp.fMark2.size() > 0) {
			AlMarker mrk;
			OneItem item;
			for (int j = 0, size = AlApp.fMark2.size(), cntItems = calculatedPage.countItems; j < size; j++) {
				mrk = AlApp.fMark2.get(j);
				if (!mrk.active) {
					continue;
				}
				if ((mrk.startPos <= calculatedPage.end_position0) && (mrk.stopPos >= calculatedPage.start_position0)) {
					for (int i = 0; i < cntItems; i++) {
						item = calculatedPage.items.get(i);
						int cc = item.count;
						if (!item.isNote) {
							if (cc != 0) {
								for (int k = 0; k < cc; k++) {
									if ((item.pos[k] >= mrk.startPos) && (item.pos[k] <= mrk.stopPos)) {
										item.style[k] |= 0x1000L;
									}
								}
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Finalises the lines of a column once per layout: it removes hyphen-split padding, stretches
	 * spaces, applies alignment and hanging punctuation, and then balances the bottom of the page.
	 * sLeft is how far opening punctuation hangs left and xx how far closing punctuation hangs
	 * right.
	 */
	private static final void prepareColumn(OnePage page, AlFontParameters font, int sLeft, int xx, boolean isChinezeOrAutoSpace) {

		int cntItems = page.countItems;
		OneItem item0;

		// In slide mode the next line after the page is prepared as well.
		if (CustomAnimate.needASSlideCalc()) {
			item0 = page.items.get(page.countItems);
			if ((item0 != null) && (item0.count > 0)) {
				if ((item0.pos[0] >= page.end_position0) && ((!ProfileManager.classicFirstLetter) ||
						((ProfileManager.classicFirstLetter && (item0.isEnd || ((item0.style[0] & 0x800000000L) == 0))))))
					cntItems++;
			}
		}

		boolean normaliseBottom = true;
		int cc, cw, count;
		boolean goNext;
		int cntText;
		boolean justArb;
		OneItem item, item1 = null;
		float editDiff, localDiff;
		for (int i = 0; i < cntItems; i++) {
			item = page.items.get(i);

			if (item.isPrepare)
				continue;
			else
				item.isPrepare = true;

			count = item.count;

			// The padding added after a hyphen split is removed, so the real free width is used.
			if (item.spaceAfterHyph0 != 0) {
				item.textWidth -= item.spaceAfterHyph0;
				item.spaceAfterHyph0 = 0;
			}

			// A line beside a classic first letter with negative height takes one line of height
			// from the descent of the first-letter line above it.
			if (ProfileManager.classicFirstLetter && (item.height < 0)) {
				int j = i - 1;
				item1 = null;
				while (j >= 0) {
					if (page.items.get(j).isNote) {
						j--;
					} else {
						item1 = page.items.get(j);
						break;
					}
				}
				if  ((item1 != null) && ((item1.style[0] & 0x800000000L) != 0)) {
					item1.base_line_down -= font.height + item.interline;
					item.height += font.height + item.interline;
				}
			}

			// Counts visible characters and characters with code 3.
			cw = cntText = 0;
			for (int j = 0; j < count; j++) {
				if (item.text[j] >= 32) {
					cntText++;
				}
				if (item.text[j] == 3) {
					cw++;
				}
			}

			if (cw > 0) {
				// A line holding only code 3 and an inserted hyphen loses the hyphen.
				if ((cntText == 1) && (cw == 1) && (item.text[1] == '-') && (item.pos[1] == -1)) {
					cntText = 0;
					count--;
					item.count--;
					item.textWidth -= item.width[1];
				}

				// A line holding only code 3 is centred with no indents, and when it is the page's
				// only line it is moved to the vertical middle. Beside a first letter it is
				// clamped to the width instead.
				if ((cntText == 0) && (cw == 1)) {
					item1 = null;
					if ((item.count == 1) && ProfileManager.classicFirstLetter) {
						int j = i - 1;
						while (j >= 0) {
							if (!page.items.get(j).isNote) {
								item1 = page.items.get(j);
								break;
							}
							j--;
						}
					}

					if ((item1 != null) && ((item1.style[0] & 0x800000000L) != 0)) {
						if (item.width[0] > item.allWidth) {
							item.width[0] = item.allWidth;
							item.textWidth = item.allWidth;
						}
					} else {
						item.justify = 0x300000000L;
						item.allWidth += item.isRed + item.isLeft + item.isRight;
						item.isRed = item.isLeft = item.isRight = 0;
						if (page.countItems == 1) {
							if (page.pageHeight > page.textHeight) {
								item.height += (page.pageHeight - page.textHeight) >> 1;
							}
							normaliseBottom = false;
						}
					}
				} else {
					if (page.countItems == 1) {
						normaliseBottom = false;
					}
				}
			}

			justArb = false;
			for (int j = 0; j < count; j++) {
				if (AlSymbols.isArabic(item.text[j])) {
					justArb = ArabicReverse.scanArabic(item, page.arabicItem);
					break;
				}
			}

			// Unless space factor 1 is configured, spaces grow by the smaller of an even share of
			// the free width and width / factor - width. For example, factor 0.5 on a 10-pixel
			// space caps the growth at 10.
			if ((ProfileManager.getFontSpace(0) != 1) && (item.isEnd || (item.justify != 0) ||
					(!PrefManager.getScreenFlag(65536)))) {
				cntText = 0;
				for (int j = 0; j < count; j++) {
					if ((item.text[j] == 32) && ((item.style[j] & 0x7000000L) == 0)) {
						cntText++;
					}
				}

				if (cntText != 0) {
					editDiff = (item.allWidth - item.textWidth) / cntText;
					for (int j = 0; j < count; j++) {
						if ((item.text[j] == 32) && ((item.style[j] & 0x7000000L) == 0)) {
							localDiff = item.width[j] / ProfileManager.getFontSpace(0) - item.width[j];
							if (localDiff > editDiff) {
								item.width[j] += editDiff;
								item.textWidth += editDiff;
							} else {
								item.width[j] += localDiff;
								item.textWidth += localDiff;
							}
						}
					}
				}
			}

			// a centered line with at least two spaces is switched to justify
			goNext = true;
			// A centred non-final line with bits 0x420000000000 and at least two spaces is
			// justified instead, even when justification is off.
			if ((item.count > 0) && (item.justify == 0x300000000L) &&
				((item.style[0] & 0x420000000000L) == 0x420000000000L) && (!item.isEnd)) {
				cw = 0;
				for (int j = 0; j < count; j++) {
					if (item.text[j] == ' ') {
						cw++;
					}
				}
				if (cw >= 2) {
					goNext = false;
					item.justify = 0;
				}
			}

			// right-to-left text is aligned right instead of left
			if (justArb && (item.justify == 0x100000000L)) {
				// Left-aligned right-to-left text is aligned right instead.
				item.justify = 0x200000000L;
			}

			// Unless the line has a list level, a full-justify line starting with an opening
			// bracket or quote hangs it into the left margin.
			if (item.justify == 0) {
				if ((item.count > 0) && ((item.style[0] >> 60) & 0x0F) == 0) {
					cc = Character.getType(item.text[0]);
					if ((cc == Character.START_PUNCTUATION) || (cc == Character.INITIAL_QUOTE_PUNCTUATION)) {
						item.allWidth += sLeft;
						item.isLeft -= sLeft;
					}
				}
				// Lines are stretched only when screen flag 65536 is set or the line was switched
				// above; paragraph ends are not stretched, and Arabic ones move right.
				if (goNext && !PrefManager.getScreenFlag(65536)) {
					continue;
				}
				if (item.isEnd) {
					if (justArb) {
						item.isLeft += (int) (item.allWidth - item.textWidth);
						if (item.isStart) {
							item.isLeft -= item.isRed;
						}
					}
					continue;
				}

				cntText = 0;
				// In Chinese mode, CJK characters other than letters and the last character also
				// take a share of the free width.
				if (isChinezeOrAutoSpace) {
					for (int ii = 0; ii < count; ii++) {
						if ((item.text[ii] == 32) || ((AlSymbols.isChineze(item.text[ii])) && (ii != count - 1) && (!AlSymbols.isLetter(item.text[ii])))) {
							cntText++;
						}
					}
				} else {
					for (int ii = 0; ii < count; ii++) {
						if (item.text[ii] == 32) {
							cntText++;
						}
					}
				}
				if (cntText > 0) {
					int last = count - 1;
					// trailing punctuation may hang into the margin
					cc = Character.getType(item.text[last]);
					// Trailing dashes, closing punctuation and these marks may hang xx pixels past
					// the edge.
					switch (cc) {
						case Character.DASH_PUNCTUATION:
						case Character.END_PUNCTUATION:
						case Character.FINAL_QUOTE_PUNCTUATION:
							item.textWidth -= xx;
							break;
						case Character.OTHER_PUNCTUATION:
							switch (item.text[last]) {
								case '!':
								case '.':
								case ',':
								case ':':
								case ';':
								case 0x037E:
								case '"':
								case '\'':
								case 0x002A:
								case 0x2022:
								case 0x2023://It's triangular dot bullets
								case 0x2024://It's single dot
								case 0x2025:
								case 0x2026:
								case 0x2027:
									item.textWidth -= xx;
									break;
							}
							break;
					}

					// Each gap takes rest / remaining gaps, so the rounding spreads out; for
					// example, 10 over 3 spaces gives 3, 3 and 4.
					int rest = (int) (item.allWidth - item.textWidth);
					int add;
					for (int j = 0; j < count; j++) {
						if (item.text[j] == 32) {
							add = rest / cntText;
							item.width[j] += add;
							cntText--;
							rest -= add;
						} else {
							if ((isChinezeOrAutoSpace) && (AlSymbols.isChineze(item.text[j])) && ((j != last) && (!AlSymbols.isLetter(item.text[j])))) {
								add = rest / cntText;
								item.width[j] += add;
								cntText--;
								rest -= add;

								if ((j == 0) || ((item.style[j - 1] & 0x10000000000000L) == 0))
									item.style[j] |= 0x10000000000000L;
							}
						}
					}
					if (justArb && item.isStart) {
						item.isLeft += -item.isRed;
					}
				} else
					if (isChinezeOrAutoSpace) {
						// With no gaps, Chinese text spreads the free width over its CJK
						// characters.
						int jap = 0, rest, add;
						for (int ii = 0; ii < count; ii++) {
							if ((AlSymbols.isChineze(item.text[ii]))) {
								jap++;
							}
						}
						if (jap > 0) {
							rest = (int) (item.allWidth - item.textWidth);
							for (int ii = 0; ii < count; ii++) {
								if ((AlSymbols.isChineze(item.text[ii]))) {
									add = rest / jap;
									jap--;
									if (add > 0) {
										item.width[ii] += add;
										rest -= add;

										if ((ii == 0) || ((item.style[ii - 1] & 0x10000000000000L) == 0))
											item.style[ii] |= 0x10000000000000L;
									}
								}
							}
						}
					}
			} else {
				// A left-aligned line starting with an opening bracket or quote hangs it into the
				// left margin.
				if ((item.justify == 0x100000000L) && (((cc = Character.getType(item.text[0])) == Character.START_PUNCTUATION) || (cc == Character.INITIAL_QUOTE_PUNCTUATION))) {
					item.isLeft -= sLeft;
				} else {
					// Centred lines move right by half the free width; right-aligned lines move by
					// all of it, plus the hang for trailing punctuation.
					if (item.justify == 0x300000000L) {
						cw = ((int) (item.allWidth - item.textWidth)) >> 1;
						item.isLeft += cw;
					} else {
						if (item.justify == 0x200000000L) {
							cc = Character.getType(item.text[item.count - 1]);
							switch (cc) {
								case Character.DASH_PUNCTUATION:
								case Character.END_PUNCTUATION:
								case Character.FINAL_QUOTE_PUNCTUATION:
									item.isLeft += xx;
									break;
								case Character.OTHER_PUNCTUATION:
									switch (item.text[count - 1]) {
										case '!':
										case '.':
										case ',':
										case ':':
										case ';':
										case 0x037E:
										case '"':
										case '\'':
										case 0x002A:
											item.textWidth -= xx;
											break;
									}
									break;
							}
							cw = (int) (item.allWidth - item.textWidth);
							item.isLeft += cw;
						}
					}
				}
			}
		}

		// In slide mode the free height is kept as overhead whenever a next line exists; otherwise
		// the bottom is balanced.
		page.overhead = 0;
		if (CustomAnimate.needASSlideCalc()) {
			item0 = page.items.get(page.countItems);
			if ((item0 != null) && (item0.count > 0)) {
				if ((item0.pos[0] >= page.end_position0) && ((!ProfileManager.classicFirstLetter) ||
						((ProfileManager.classicFirstLetter && (item0.isEnd || ((item0.style[0] & 0x800000000L) == 0)))))) {
					page.overhead = page.pageHeight - page.textHeight;
				}
			}
		} else
			if (PrefManager.getScreenFlag(131072) && normaliseBottom && (!page.notePresent)) {
				// Bottom balancing, enabled by screen flag 131072 and skipped on pages with notes
				// or a single centred line: the free height, less a negative spacing, is used only
				// when it is at most about one line.
				int mmm, mm1;
				mmm = page.pageHeight - page.textHeight;
				mm1 = 0;
				for (int j = 1; j < cntItems; j++) {
					item = page.items.get(j);
					if (!item.isNote && item.count > 0) {
						mm1 = item.interline;
					}
				}
				if (mm1 < 0) {
					mmm += mm1;
				}

				if ((mmm > 0) && (mmm >> 1 <= font.height >> 1)) {
					int dd = 0;
					// The first line is not counted; dd counts ordinary paragraph starts and llp
					// counts starts with bits 0x6000.
					int llp = 0;
					for (int j = 1; j < cntItems; j++) {
						item = page.items.get(j);

						if (item.count < 1) {
							continue;
						}

						if (((item.style[0] & 0x6000L) != 0) && (item.isStart)) {
							llp++;
						} else {
							if (item.isStart) {
								dd++;
							}
						}
					}

					// extra space per paragraph grows with screen density
					int dplx = 2;
					// 2 to 6 pixels per paragraph, depending on density, reduced until the total
					// fits. For example, 24 free pixels and 5 paragraphs at 3 give 15, leaving 9.
					if (AlApp.main_metrics.densityDpi >= 240) dplx++;
					if (AlApp.main_metrics.densityDpi >= 320) dplx++;
					if (AlApp.main_metrics.densityDpi >= 480) dplx++;
					if (AlApp.main_metrics.densityDpi >= 640) dplx++;
					while (dplx > 0) {
						if (dd * dplx < mmm) break;
						dplx--;
					}

					if (dd * dplx < mmm) {
						for (int j = 1; j < cntItems; j++) {
							item = page.items.get(j);
							if (item.isNote) continue;
							if (item.count < 1) {
								continue;
							}
							if (((item.style[0] & 0x6000L) == 0) || (!item.isStart)) {
								if (item.isStart) {
									item.height += dplx;
									mmm -= dplx;
								}
							}
						}
					}

					// Paragraphs with bits 0x6000 share what is left, and the last one takes the
					// remainder.
					if (llp != 0) {
						int ddp = mmm / llp;
						for (int j = 1; j < cntItems; j++) {
							item = page.items.get(j);
							if (item.isNote) continue;
							if (item.count < 1) {
								continue;
							}
							if (((item.style[0] & 0x6000L) != 0) && (item.isStart)) {
								item.height += ddp;
								mmm -= ddp;
								llp--;
								if (llp != 0) ddp = mmm / llp;
							}
						}
					}
				}

				// Whatever is still free is split evenly above and below by moving the page down
				// by half of it.
				if (mmm >> 1 <= font.height >> 1) {
					page.topMarg = mmm >> 1;
				}
		}
	}
	
}
