package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

public class calcVisual {

	public class OnePage {
		/**
		 * Only the first countItems entries are current. Later entries may hold stale data.
		 */
		public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);
		/**
		 * Stays at -1 until a layout assigns a position.
		 */
		public int start_position0 = -1;
		public int end_position0 = -1;
		public int countItems = 0;
		public int textHeight = 0;
		public int pageHeight = 0;
		public int topMarg = 0;
		public int overhead = 0;
		public int selectStart = -1;
		public int selectEnd = -1;
		public boolean notePresent = false;
		public int notesShift = 0;
		public final OneItem arabicItem = new OneItem();
	}

	public class OneItem {
		public int start_pos = 0;
		public boolean needHeihtImage0 = true;
		public int cntImage = 0;
		public boolean isEnd = false;
		public boolean isStart = false;
		public float isRed = 0.0f;
		public float isLeft = 0.0f;
		public float isRight = 0.0f;
		public int height = 0;
		public int base_line_up = 0;
		public int base_line_down = 0;
		public long justify = 0L;
		public int count = 0;
		public int realLength = 384;
		public float textWidth = 0.0f;
		public float allWidth = 0.0f;
		/**
		 * text, style, pos and width are parallel arrays indexed 0..count-1. realLength matches
		 * their 384 length.
		 */
		public char[] text = new char[384];
		public long[] style = new long[384];
		public int[] pos = new int[384];
		public float[] width = new float[384];
		public boolean isNote = false;
		public boolean isPrepare = false;
		public float spaceAfterHyph0 = 0.0f;
		public int interline = 0;
	}

	public class OneWord {
		public int complete;
		public int count;
		public int need_flags = 0;
		/**
		 * All arrays here have 386 slots except hyph, which has 388.
		 */
		public final int[] pos = new int[386];
		public final int[] base_line_up = new int[386];
		public final int[] base_line_down = new int[386];
		public final long[] style = new long[386];
		public final char[] text = new char[386];
		public final byte[] hyph = new byte[388];
		public final float[] width = new float[386];
	}

	private class StoredImage {
		public AlImage ais = null;
		public String name = null;
		public int scale = -1;
		public Bitmap image = null;
	}

	private class listLink {
		int start = -1;
		int end = -1;
	}

	public static final int FIND_LINK = 0; 
	public static final int FIND_IMAGE = 1;
	public static final int FIND_WORD = 2;
	public static final int FIND_TEXT = 3;

	public static final int MODE_BOOK = 0;
	public static final int MODE_DICT = 1;
	private int modeBook = 0;
	
	private AlFontParameters fontParam = new AlFontParameters();
	private AlImageParameters imageParam = new AlImageParameters();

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
	private static final int COMMAND_PREVLINENEW = 17;

	private static final int CALC_MODE_NORMAL = 0;
	private static final int CALC_MODE_NOTES = 1;
	private static final int CALC_MODE_PREV = 2;
	private static final int CALC_MODE_PREVLINE = 3;

	public static final int FLAG_WORD_DOHYPH = 1;
	private static final int FLAG_WORD_NOINSERTALL = 2;
	private static final int FLAG_WORD_NONE = 0;

	private static final int INTER_FLET = 10;
	private static final int INTER_NOTE = 9;
	private static final int INTER_TEXT = 8;
	
	private static final int MIN_ITEM_HEIGHT = 5;
	
	private static final int BREAK_HEIGHT = 11111;
	
	private static final boolean fl_contur = true;
	/**
	 * These are static, so the values are shared by every instance, including book and dictionary
	 * views.
	 */
	private static boolean fletter_colored = false;
	private static long fletter_mask0;
	private static long fletter_mask1;

	private static int countDrawing;
	private static int imageExternalNumer = 19741812;
	private static Bitmap noimage;
	private static final boolean specialDBUG = false;
	private static long style_notes;
	private static long style_titlenotes;
	private static final String testPage = "\u0428 .\u0430\u043d\u0433\u0439";

	public int getStandartItemHeight() {
		return fontParam.height;
	}
	private static final char CHAR4CALC_STD = (char) 97;
	private static final char CHAR4CALC_ARA = (char) 0;
	private int aPageSize;
	private AlFormats format;
	protected long[] style0;
	protected long[] styleNotes;
	protected char[] text0;
	protected char[] textNotes;
	
	private Bitmap selectMarker = null;
	public int[] contentPlace = null;
	private int[] gammaPixels = null;
	private int notesCounter = 0;

	private Paint textPaint = new Paint();
	private Paint linePaint = new Paint();
	private Paint imagePaint = new Paint(2);

	private int stored_image_active = 0;
	/**
	 * Two image slots, with stored_image_active choosing between them.
	 */
	private StoredImage[] stored_image = {new StoredImage(), new StoredImage()};

	protected final OneWord tmp_word0 = new OneWord();
	protected final OneWord note_word = new OneWord();
	/**
	 * In the code here, page1 is read only when twoPage is set.
	 */
	final OnePage page0 = new OnePage();
	final OnePage page1 = new OnePage();

	private int start_point = 0;
	private int width = -1;
	private int height = -1;
	private int free_picture_height0 = 1;
	private int free_picture_width0 = 1;
	private boolean picture_need_tune = true;
	private float picture_need_tuneK = 1.0f;
	private boolean needReCalc = false;
	private int[] interFH_0 = new int[8];
	private int[] interFH_1 = new int[8];
	private int[] interFH_2 = new int[8];
	private int[] interFI0 = new int[11];
	private boolean twoPage = false;
	private int marginL = 0;
	private int marginT = 0;
	private int marginR = 0;
	private int marginB = 0;
	private int u301mode = 0;
	private int vikluchL = 0;
	private int vikluchR = 0;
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
	private int reservHeight0 = 0;
	private boolean keepOneItem = true;

	private int btmW = 0;
	private int btmH = 0;
	/**
	 * btm and btmC are parallel by slot. drawText blits btm[btm_active] only when the matching
	 * canvas is set.
	 */
	public Canvas[] btmC = {null, null, null};
	public Bitmap[] btm = {null, null, null};
	public int btm_active = 0;

	protected final float[] tmp_wl = new float[386];
	protected final char[] arrCalc = new char[386];
	private long old_style = 0L;
	private boolean is_need_gc = false;
	private final char[] drawArr = new char[384];
	private final Rect rImageDst = new Rect();
	
	public calcVisual(int mode) {
		modeBook = mode;
		
		// Each page starts with one item. Readers go through countItems, not items.size(), so
		// countItems must never exceed the list size.
		page0.items.add(new OneItem());
		page1.items.add(new OneItem());
		
		textPaint.setTextSize(10.0f);
		
		linePaint.setAntiAlias(false);
		linePaint.setStrokeWidth(0);
		imagePaint.setDither(false);
		imagePaint.setAntiAlias(false);
		
		// The placeholder bitmap is static and decoded only once, then shared by every instance.
		if (noimage == null) {
			noimage = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.noimage);
		}
		
		// Slot 0 of the measuring buffer is preset to CHAR4CALC_STD.
		arrCalc[0] = CHAR4CALC_STD;
	}
	
	public final int getStartPoint() {
		return start_point;
	}
	public final int getEndPoint() {
		// With nothing laid out, the end collapses onto the start point.
		if (page0.countItems <= 0) return start_point;
		// In two-page mode the visible range ends on the second page.
		if (twoPage) return page1.end_position0; else return page0.end_position0;
	}

	/**
	 * Only the exact tap point is tested. Unlike the link, word and text lookups, there is no
	 * ydelta retry.
	 */
	public final boolean getIsImage(AlLinkPressed link, int xx, int yy, int ydelta) {
		boolean result = false;

		// The link is cleared before locking, so callers see an empty result even when the lock
		// fails.
		AlLinkPressed.clearLink(link);
		// If the lock fails, the method returns before the try, so unlockBook runs only after a
		// successful lockBook.
		if (!AlApp.ourInstance.lockBook(false)) return false;
		
		try {

			if (modeBook == MODE_BOOK) {
				// In book mode, format is re-read on every call and cleared unless isBookOpened()
				// reports 2. In other modes, whatever format was already set is used.
				format = null; 
				if (AlApp.ourInstance.isBookOpened() == 2) format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) return false;
			
			if (twoPage) {
				// Margins are mirrored across the spine. With width 800, marginL 20 and marginR
				// 10, the left column spans 20..390 and the right column spans 410..780. The ||
				// stops at the first column that reports a hit.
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

			AlApp.linkPressed.pos = position;
			AlApp.linkPressed.res = 1;
			AlApp.linkPressed.lnk = format.getLinkNameByPos(position);
			if (link.lnk != null) {
				AlLinkPressed.getTypeLink(format, AlApp.linkPressed);
				result = true;
			}
		}
		finally {
			AlApp.ourInstance.unlockBook();
		}

		return result;
	}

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
			// A null or empty word leaves res at 1 and returns false. Only a real word sets res to
			// 5 and fills lnk.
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

	public final void drawText(AlView view, Canvas mcv) {

		// This runs before the blit, so anything it renders into the active bitmap appears in this
		// draw.
		setRecalc(view,COMMAND_NONE,-1);
		
		
		// The bitmap is drawn at the origin with no paint, so no scaling or filtering is applied.
		if (btmC[btm_active] != null) {
			mcv.drawBitmap(btm[btm_active], 0.0f, 0.0f, null);
		}
	}

	public void selectFirstWord() {
		AlMarker.clear(AlApp.fMark0);
		
		//get first word on first page
		int cp = -1;
		// Note items are skipped so that the selection lands in body text. The first letter on
		// page0 wins, and page1 is searched only if page0 has none.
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
		
		// The mark stays cleared when no letter is visible or when no word can be resolved at that
		// position.
		if (cp != -1) {
			AlLinkPressed.clearLink(AlApp.linkPressed);	
			if (getPosWord(AlApp.linkPressed, cp)) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
		}
		
	}
	
	public void selectLastWord() {
		AlMarker.clear(AlApp.fMark0);

		//get last word, second page first
		int cp = -1;
		
		// The search runs backward, second page first, so the last visible letter on the spread is
		// found.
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
	
	public void selTextEndDec() {
		
		AlLinkPressed.clearLink(AlApp.linkPressed);	

		int cpSkip = AlApp.fMark0.stopPos;
		
		// The end is first widened to the start of the word that contains it. Searching strictly
		// before that start steps back a whole word, not a letter. If no word is found, the raw
		// stopPos is used.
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
			// The new end is held at or before cp, and is applied only while it stays above
			// startPos, so this step can never empty or invert the selection.
			int t = Math.min(AlApp.linkPressed.word_end0, cp);
			if (t > AlApp.fMark0.startPos) {
				AlApp.fMark0.stopPos = t;
			}
		}
	}
	
	private ArrayList<listLink> buildListLink() {
		
		ArrayList<listLink> mlist = new ArrayList<calcVisual.listLink>();
		mlist.clear();
		
		// m stays open across items and across pages, so a link that wraps lines or continues onto
		// page1 becomes one entry. A start met while m is already open is ignored. A start that is
		// never closed is dropped.
		int m = -1;
		
		// 4L marks a link start, 0x100000000000L a link end
		for(int a = 0; a < page0.countItems; a++) {
			OneItem aitem = page0.items.get(a); 
			if (aitem.isNote) continue;
			
			for (int i=0; i < aitem.count; i++) {
				if (((aitem.style[i] & 4L) != 0) && (m == -1)) {
					m = aitem.pos[i];
				}
				
				// An end flag on a space does not close the link, so trailing blanks never become
				// the end position.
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
		
		// Only a selection whose start and end both exactly match one link counts. A partial
		// overlap returns false.
		if (cp < 0 || cp >= mlist.size()) return false;
		
		listLink l = mlist.get(cp);
		AlApp.fMark0.startPos = l.start;
		AlApp.fMark0.stopPos = l.end;
	
		return true;
	}
	
}
