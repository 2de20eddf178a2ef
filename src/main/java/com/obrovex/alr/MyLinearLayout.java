/*
 * After drawing each child, fills that child's bounds with translucent black. setBright sets how
 * strong the fill is.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {
	private int levelBright = 7;
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		
		// darken the child with a translucent black overlay, lower level means darker
		canvas.save();
		// Save, clip and restore keep the fill inside this child and leave the canvas unchanged
		// for the next child.
		canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
		// Levels 0 to 6 give alpha 0x70 down to 0x10 in steps of 0x10. Level 7, the start value,
		// and any value outside 0 to 7 draw nothing.
		switch (levelBright) {
		case 0:
			canvas.drawColor(0x70000000);
			break;
		case 1:
			canvas.drawColor(0x60000000);
			break;
		case 2:
			canvas.drawColor(0x50000000);
			break;
		case 3:
			canvas.drawColor(0x40000000);
			break;
		case 4:
			canvas.drawColor(0x30000000);
			break;
		case 5:
			canvas.drawColor(0x20000000);
			break;
		case 6:
			canvas.drawColor(0x10000000);
			break;
		case 7:
			break;
		}
		canvas.restore();

		return more;
	}
	
	public void setBright(int level) {
		levelBright = level;
		// invalidate makes the new level show on the next draw.
		invalidate();
	}

	public MyLinearLayout(Context context) {
		super(context);
	}
	
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
