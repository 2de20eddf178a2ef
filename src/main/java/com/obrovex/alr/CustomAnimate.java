package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.obrovex.alreader.R;

import java.util.ArrayList;

import fi.harism.curl.CurlView;

/**
 * Page-turn animation and auto-scroll, drawn by AlView from the calculator's two bitmaps: the
 * page shown before (btm[1 - btm_active]) and the new one (btm[btm_active]).
 *
 * Page turn (PrefManager.getAnimator(), keyscreen_anim): bits 0-3 switch it (0 off, 1 only for a
 * swipe, 2 always); bits 4-7 are the kind: 0 the new page slides in over the old, 1 the new page
 * pushes the old one out, 2 the new page fades in, 3 the old page slides away uncovering the new,
 * 8 (the curl view) and 9 a page curl, drawn here as a fold with its shadow; bits 8-15 give the
 * length in steps of 150 ms (0 gives 300 ms). A direction of 0x1000000 turns forward (the new
 * page comes from the right), 0x2000000 backward.
 *
 * Auto-scroll (keymain_as): bits 0-23 are the time per page in ms, bits 24-31 the mode: 0 a line
 * moves down with the new page above it, 1 the new page fades in, 2 the line steps from text line
 * to text line, 3 the text scrolls up (stepping by text lines with the white theme). Modes that
 * step are timed by AlView through wave2NextItem and getWave2Time.
 */
public class CustomAnimate {

	public static final int AS_LINE = 0;
	public static final int AS_FADE = 1;
	public static final int AS_WAVE = 2;
	public static final int AS_SLIDE = 3;

	/**
	 * The time per page is clamped to between 1 s and 10 min.
	 */
	private static final int AS_MIN_TIME = 1000;
	private static final int AS_MAX_TIME = 600000;

	/** Non-zero while a page turn runs: the kind plus 1. */
	public static int isWorkList = 0;
	/** True while an auto-scroll page runs. */
	public static boolean isWorkAS = false;

	private static final Paint paint = new Paint();
	private static final Paint shadowPaint = new Paint();
	private static final Rect src = new Rect();
	private static final Rect dst = new Rect();

	// page turn
	private static int listKind;
	private static boolean listForward;
	private static long listStart;
	private static long listTime;
	private static float listFrom;
	private static int listW, listH, listTop;

	// auto-scroll
	private static int asW, asH;
	private static float asPart;
	private static long asLast;
	private static boolean asPaused = false;
	private static int asStep;
	private static final ArrayList<Integer> prevLines = new ArrayList<Integer>();
	private static final ArrayList<Integer> asSteps = new ArrayList<Integer>();

	/**
	 * Stages of calcVisual.DrawNeedBitmap still owed for the new page: 3 both columns and gamma,
	 * 0 nothing owed (then every stage is drawn).
	 */
	private static int selfDraw = 0;

	/**
	 * Starts a page turn of the configured kind. w and h are the page size, and top is the band
	 * that stays still. A page with no size starts nothing.
	 */
	public static void start(int move, int w, int h, int direction, int top, CurlView curl) {
		if (w <= 0 || h <= 0)
			return;

		int anim = PrefManager.getAnimator();
		listKind = (anim >> 4) & 0x0f;
		// Only the backward bit is tested, so any other direction, 0 included, turns forward.
		listForward = (direction & 0x2000000) == 0;
		int steps = (anim >> 8) & 0xff;
		// Example: 3 steps give 450 ms, and 0 steps give 300 ms.
		listTime = steps > 0 ? steps * 150L : 300L;
		// The swipe that started the turn has already moved the page by move pixels.
		listFrom = Math.min(Math.max(move, 0), w) / (float) w;
		listW = w;
		listH = h;
		listTop = Math.min(Math.max(top, 0), h);
		listStart = System.currentTimeMillis();
		// Kinds without a case (4-7, 10-15) draw as slide over.
		isWorkList = listKind + 1;
	}

	/**
	 * Draws one frame of the page turn. Returns 1 while it runs; 0 once it has ended, and then
	 * nothing is drawn so the caller draws the page itself.
	 */
	public static int process(Canvas canvas, Bitmap old, Bitmap cur) {
		if (isWorkList == 0)
			return 0;

		float part = listFrom + (1.0f - listFrom) * (System.currentTimeMillis() - listStart) / listTime;
		// Recycled bitmaps end the turn at once instead of being drawn.
		if (part >= 1.0f || old == null || cur == null || old.isRecycled() || cur.isRecycled()) {
			isWorkList = 0;
			return 0;
		}

		int w = listW, h = listH, top = listTop;
		int shift = (int) (w * part);

		// The band above top (under a visible bar) is not animated.
		if (top > 0)
			drawPart(canvas, cur, 0, 0, w, top, 0, 0);

		canvas.save();
		// The clip keeps the moving pages out of the top band.
		canvas.clipRect(0, top, w, h);
		switch (listKind) {
		case 1: // push
			drawPart(canvas, old, 0, 0, w, h, listForward ? -shift : shift, 0);
			drawPart(canvas, cur, 0, 0, w, h, listForward ? w - shift : shift - w, 0);
			break;
		case 2: // fade
			drawPart(canvas, old, 0, 0, w, h, 0, 0);
			// paint is shared by every drawPart, so alpha goes back to 255 before anything else is
			// drawn.
			paint.setAlpha((int) (255 * part));
			drawPart(canvas, cur, 0, 0, w, h, 0, 0);
			paint.setAlpha(255);
			break;
		case 3: // uncover
			drawPart(canvas, cur, 0, 0, w, h, 0, 0);
			drawPart(canvas, old, 0, 0, w, h, listForward ? -shift : shift, 0);
			// The shadow falls on the new page, along the trailing edge of the old one.
			drawShadow(canvas, listForward ? w - shift : shift, top, h, listForward);
			break;
		case 8:
		case 9: { // curl: the turning page is cut at the fold, which moves across the page
			if (listForward) {
				int edge = w - shift;
				drawPart(canvas, cur, 0, 0, w, h, 0, 0);
				drawPart(canvas, old, 0, 0, edge, h, 0, 0);
				drawShadow(canvas, edge, top, h, true);
			} else {
				drawPart(canvas, old, 0, 0, w, h, 0, 0);
				drawPart(canvas, cur, 0, 0, shift, h, 0, 0);
				drawShadow(canvas, shift, top, h, true);
			}
			break;
		}
		default: // slide over
			drawPart(canvas, old, 0, 0, w, h, 0, 0);
			drawPart(canvas, cur, 0, 0, w, h, listForward ? w - shift : shift - w, 0);
			// The shadow falls on the old page, in front of the leading edge of the new one.
			drawShadow(canvas, listForward ? w - shift : shift, top, h, !listForward);
			break;
		}
		canvas.restore();
		return 1;
	}

	/**
	 * Copies the rectangle (x, y, x2, y2) of the bitmap onto the canvas moved by dx, dy.
	 */
	private static void drawPart(Canvas canvas, Bitmap b, int x, int y, int x2, int y2, int dx, int dy) {
		// Empty rectangles are skipped, for example the zero-width part of a curl that is just
		// starting.
		if (x2 <= x || y2 <= y)
			return;
		src.set(x, y, x2, y2);
		dst.set(x + dx, y + dy, x2 + dx, y2 + dy);
		canvas.drawBitmap(b, src, dst, paint);
	}

	/**
	 * A shadow a few dp wide at x; toRight puts it right of x, else left of it.
	 */
	private static void drawShadow(Canvas canvas, int x, int top, int h, boolean toRight) {
		// The +1 keeps the shadow at least 1 px wide. At density 2 it is 25 px.
		int sw = (int) (12 * AlApp.main_metrics.density) + 1;
		int x2 = toRight ? x + sw : x - sw;
		// A new shader each time, because x changes every frame.
		shadowPaint.setShader(new LinearGradient(x, 0, x2, 0, 0x50000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawRect(Math.min(x, x2), top, Math.max(x, x2), h, shadowPaint);
	}

	// ---------------------------------------------------------------- auto-scroll

	public static int getTypeAS() {
		int t = (PrefManager.getInt(R.string.keymain_as) >>> 24) & 0xff;
		// Unknown modes (above 3) run as a moving line.
		return t > AS_SLIDE ? AS_LINE : t;
	}

	private static int getTimeAS() {
		int t = PrefManager.getInt(R.string.keymain_as) & 0x00ffffff;
		// Example: a stored 500 gives 1000 ms.
		return Math.min(Math.max(t, AS_MIN_TIME), AS_MAX_TIME);
	}

	private static boolean isStepAS() {
		int t = getTypeAS();
		return t == AS_WAVE || (t == AS_SLIDE && PrefManager.isNeedWhiteTheme());
	}

	/**
	 * True while auto-scroll lays pages out as one strip for scrolling: no top or bottom margin,
	 * the next page going on exactly where this one ends.
	 */
	public static boolean needASSlideCalc() {
		return AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS && getTypeAS() == AS_SLIDE;
	}

	/**
	 * True when auto-scroll steps by text lines; the page being left then hands its lines to
	 * getPrevPoint before the next one is laid out.
	 */
	public static boolean isSmooth() {
		return AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS && isStepAS();
	}

	/**
	 * Keeps the bottoms of the page's text lines (notes left out) as the step positions.
	 */
	public static void getPrevPoint(calcVisual.OnePage page) {
		prevLines.clear();
		int y = page.topMarg;
		if (!needASSlideCalc()) {
			int marg = ProfileManager.getMarg(1);
			// A negative margin is a percentage of the shorter screen side. -5 on 1080x1920 gives
			// 54 px. The strip layout has no margin, so none is added then.
			if (marg < 0)
				marg = -marg * Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) / 100;
			y += marg;
		}
		// Both bounds are checked, so a countItems larger than the list does no harm.
		for (int i = 0; i < page.countItems && i < page.items.size(); i++) {
			calcVisual.OneItem item = page.items.get(i);
			if (item.isNote)
				continue;
			y += item.height + item.base_line_up + item.base_line_down + item.interline;
			prevLines.add(y);
		}
	}

	public static void start_as(int w, int h) {
		asW = w;
		asH = h;
		asPart = 0;
		asLast = System.currentTimeMillis();
		asStep = 0;

		asSteps.clear();
		if (isStepAS()) {
			for (int i = 0; i < prevLines.size(); i++) {
				int y = prevLines.get(i);
				if (y > 0 && y < h && (asSteps.isEmpty() || y > asSteps.get(asSteps.size() - 1)))
					asSteps.add(y);
			}
			asSteps.add(h);
		}
		// The lines are used up, so a page laid out without getPrevPoint cannot reuse them.
		prevLines.clear();
		isWorkAS = w > 0 && h > 0;
	}

	/**
	 * Draws one frame of the auto-scroll page. Returns false, drawing nothing, when the page is
	 * done (or the bitmaps are gone) and auto-scroll moves on to the next page.
	 */
	public static boolean process_as(Canvas canvas, Bitmap old, Bitmap cur) {
		// Runs every frame but draws only while a page is owed, so the new page is complete before
		// it shows.
		flushSelfDraw();

		if (!isWorkAS)
			return false;
		if (old == null || cur == null || old.isRecycled() || cur.isRecycled()) {
			isWorkAS = false;
			return false;
		}

		int w = asW, h = asH;
		int pos;
		if (isStepAS()) {
			if (asStep >= asSteps.size()) {
				isWorkAS = false;
				return false;
			}
			// pos is the bottom of the last finished step. Step 0 starts at the top.
			pos = asStep == 0 ? 0 : asSteps.get(asStep - 1);
		} else {
			long now = System.currentTimeMillis();
			// While paused, no time is added, but asLast keeps moving, so the pause is not counted
			// after resume.
			if (!asPaused)
				asPart += (now - asLast) / (float) getTimeAS();
			asLast = now;
			if (asPart >= 1.0f) {
				isWorkAS = false;
				return false;
			}
			pos = (int) (h * asPart);
		}

		switch (getTypeAS()) {
		case AS_SLIDE:
			drawPart(canvas, old, 0, pos, w, h, 0, -pos);
			drawPart(canvas, cur, 0, 0, w, pos, 0, h - pos);
			break;
		case AS_FADE:
			drawPart(canvas, old, 0, 0, w, h, 0, 0);
			// The new page grows from transparent to opaque as pos goes from 0 to h.
			paint.setAlpha((int) (255 * pos / (float) h));
			drawPart(canvas, cur, 0, 0, w, h, 0, 0);
			paint.setAlpha(255);
			break;
		default: // line and its stepping form
			drawPart(canvas, cur, 0, 0, w, pos, 0, 0);
			drawPart(canvas, old, 0, pos, w, h, 0, 0);
			shadowPaint.setShader(null);
			// Alpha is forced to opaque whatever the profile colour holds.
			shadowPaint.setColor(0xff000000 | ProfileManager.getColor(ProfileManager.COLOR_ASLINE, false));
			int lw = Math.max(1, (int) (2 * AlApp.main_metrics.density));
			// The line is at least 1 px thick and never drawn below h.
			canvas.drawRect(0, pos, w, Math.min(pos + lw, h), shadowPaint);
			break;
		}
		return true;
	}

	/**
	 * Ends auto-scroll and leaves its screen mode; a page still owed is drawn.
	 */
	public static void stopAS0() {
		isWorkAS = false;
		asPaused = false;
		prevLines.clear();
		if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS)
			AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
		flushSelfDraw();
	}

	public static void pauseAS() {
		asPaused = !asPaused;
		asLast = System.currentTimeMillis();
	}

	/** Faster: less time per page. */
	public static void incASSpeed() {
		setTimeAS(getTimeAS() - stepTimeAS());
	}

	/** Slower: more time per page. */
	public static void decASSpeed() {
		setTimeAS(getTimeAS() + stepTimeAS());
	}

	private static int stepTimeAS() {
		// About 5% of the page time in whole 100 ms, at least 100. Example: 10000 ms gives 500,
		// and 3999 ms gives 100.
		return Math.max(100, getTimeAS() / 2000 * 100);
	}

	private static void setTimeAS(int t) {
		t = Math.min(Math.max(t, AS_MIN_TIME), AS_MAX_TIME);
		// The mode byte is kept and only the time changes.
		PrefManager.setInt(R.string.keymain_as, (PrefManager.getInt(R.string.keymain_as) & 0xff000000) | t);
	}

	/**
	 * Time the current step stays shown: its share of the page time by its height. While paused
	 * the position is polled every 200 ms.
	 */
	public static long getWave2Time() {
		if (asPaused || !isWorkAS || asH <= 0 || asStep >= asSteps.size())
			return 200;
		int from = asStep == 0 ? 0 : asSteps.get(asStep - 1);
		// Example: 10000 ms per page, a step from 400 to 500 and h 2000 give 500 ms. The result is
		// never below 20 ms.
		long t = (long) getTimeAS() * (asSteps.get(asStep) - from) / asH;
		return Math.max(t, 20);
	}

	public static void wave2NextItem() {
		if (isWorkAS && !asPaused)
			asStep++;
	}

	// ---------------------------------------------------------------- deferred page drawing

	/**
	 * Called by the calculator for a page laid out during auto-scroll: the page is drawn when the
	 * scroll first shows it (or when auto-scroll stops), not during the layout.
	 */
	public static boolean needSelfDrawFull() {
		// Always returns true. Every stage is owed until the scroll shows the page.
		selfDraw = 3;
		return true;
	}

	public static boolean needSelfDrawGet(int stage) {
		// With selfDraw 2, stages 1 and 2 give true and stage 3 gives false. With 0 every stage
		// gives true.
		return selfDraw == 0 || selfDraw >= stage;
	}

	public static void needSelfDrawDec(int stages) {
		if (selfDraw > 0)
			selfDraw = Math.max(0, selfDraw - stages);
	}

	private static void flushSelfDraw() {
		if (selfDraw > 0 && AlApp.main_calc != null)
			AlApp.main_calc.DrawNeedBitmap();
		// Reset even without a calculator, so nothing stays owed.
		selfDraw = 0;
	}
}
