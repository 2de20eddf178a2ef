package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Thin line across the screen showing how far the book has been read. With the battery flag of
 * the screen settings, the lower half shows the battery level instead of the full height; the
 * thin mode (setMode0) halves the line's height.
 */
public class AlProgressLine extends View {
	private int position = 0;
	private int size = 0;
	private int battery = -1;
	private boolean charge = false;
	private boolean thin = false;

	private final Paint paint = new Paint();

	public AlProgressLine(Context context) {
		super(context);
	}

	/**
	 * Redraws only when a value changes. position is clamped to 0..sz when drawn, and a size of 0
	 * or less draws no progress part.
	 */
	public void setProgress(int pos, int sz) {
		if (pos != position || sz != size) {
			position = pos;
			size = sz;
			invalidate();
		}
	}

	public void resetProgress() {
		position = 0;
		size = 0;
		invalidate();
	}

	/**
	 * A level below 0 hides the battery part. Levels above 100 are drawn as 100.
	 */
	public void setBattery(int level, boolean isCharge) {
		if (level != battery || isCharge != charge) {
			battery = level;
			charge = isCharge;
			invalidate();
		}
	}

	/**
	 * The thin flag changes the measured height, so a new layout is needed as well as a redraw.
	 */
	public void setMode0(boolean newThin) {
		if (thin != newThin) {
			thin = newThin;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Line height is 4 dp, or 2 dp in thin mode, rounded to whole pixels and never under 1 px. For
	 * example, at density 1.5 this gives 6 px, or 3 px when thin.
	 */
	private int lineHeight() {
		float d = getResources().getDisplayMetrics().density;
		return Math.max(1, (int) ((thin ? 2 : 4) * d + 0.5f));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit from the parent, the suggested minimum width is used; otherwise the
		// view takes the full offered width.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
				getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
		int h = lineHeight();
		// An exact height from the parent overrides the computed line height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;

		boolean showBattery = battery >= 0 && PrefManager.getScreenFlag(PrefManager.SCREEN_BATTPROGRESS);
		// The progress part gets the larger half on odd heights. For example, h = 5 gives 3 px of
		// progress and 2 px of battery.
		int hp = showBattery ? (h + 1) >> 1 : h;

		if (size > 0) {
			// The product is computed in long so that large positions cannot overflow int. For
			// example, w = 1080, position 250 and size 1000 give 270 px.
			long pw = (long) w * Math.min(Math.max(position, 0), size) / size;
			// The profile color is forced opaque. This also resets the half alpha left on the
			// shared paint by a charging draw.
			paint.setColor(0xff000000 | ProfileManager.getColor(ProfileManager.COLOR_PROGRESSLINE, false));
			canvas.drawRect(0, 0, pw, hp, paint);
		}

		if (showBattery) {
			int bw = w * Math.min(battery, 100) / 100;
			paint.setColor(0xff000000 | ProfileManager.getColor(ProfileManager.COLOR_PROGRESSBATTERY, false));
			// While charging the battery part is drawn at half opacity.
			if (charge)
				paint.setAlpha(0x80);
			canvas.drawRect(0, hp, bw, h, paint);
		}
	}
}
