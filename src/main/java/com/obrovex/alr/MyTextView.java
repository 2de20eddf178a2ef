/*
 * Measures and draws a status-line text view on top of TitleView. setPattern asks for a new
 * layout, and onMeasure then widens the view to the pattern's width plus padding. setLine asks for
 * a redraw, and onDraw then adds the rule after the text is drawn.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.obteVo.TitleView;

/**
 * Status-line text. A pattern such as "88888" reserves the width of that text, so a changing
 * value does not make the line jump; setLine draws a rule under the text in the text colour.
 */
public class MyTextView extends TitleView {
	private String pattern = null;
	private boolean drawLine = false;
	private final Paint linePaint = new Paint();

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPattern(String newPattern) {
		pattern = newPattern;
		requestLayout();
	}

	public void setLine(boolean newLine) {
		if (drawLine != newLine) {
			drawLine = newLine;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// When the parent fixes the width exactly, the pattern has no effect.
		if (pattern == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
			return;

		int w = (int) (getPaint().measureText(pattern) + 0.5f) + getPaddingLeft() + getPaddingRight();
		// The pattern only widens the view; it never narrows it below the width TitleView
		// measured.
		if (w <= getMeasuredWidth())
			return;
		// The parent's limit still wins: a 120 px pattern under a 100 px AT_MOST limit gives 100.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
			w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
		setMeasuredDimension(w, getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (drawLine) {
			linePaint.setColor(getCurrentTextColor());
			// The rule is one dp thick, but never thinner than 1 px.
			linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
			// The line is raised by half its stroke so its whole thickness stays inside the bottom
			// edge.
			float y = getHeight() - linePaint.getStrokeWidth() / 2;
			canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, linePaint);
		}
	}
}
