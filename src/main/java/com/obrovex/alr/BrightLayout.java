/*
 * A LinearLayout that dims each child after drawing it by filling with translucent black. The
 * level is held in the static levelBright, which BrightButtonLayout reads as well.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BrightLayout extends LinearLayout {
	/**
	 * Shared by every instance; 0 or below means no dimming.
	 */
	public static int levelBright = 0;

	public BrightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrightLayout(Context context) {
		super(context);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		
		if (PrefManager.isEink0() && AlApp.isDevice0() != 0)
			return result;
		
		int i;
		
		if (levelBright > 0)
			if (ProfileManager.isBrightnessSlide()) {
				i = (int) (levelBright * 2.550D);
				i = i << 24;
				canvas.drawColor(i);
			} else
				switch (levelBright) {
				case 1:
					canvas.drawColor(0x0C000000);
					break;
				case 2:
					canvas.drawColor(0x19000000);
					break;
				case 3:
					canvas.drawColor(0x2B000000);
					break;
				case 4:
					canvas.drawColor(0x40000000);
					break;
				case 5:
					canvas.drawColor(0x59000000);
					break;
				case 6:
					canvas.drawColor(0x80000000);
					break;
				case 7:
					canvas.drawColor(0xA9000000);
					break;
				}

		return result;
	}

	/**
	 * Stores the level for all layouts but repaints only this one. Repainting is skipped when
	 * isEink0() is true and isDevice0() isn't 0.
	 */
	public void setBright(int level) {
		levelBright = level;
		if (!PrefManager.isEink0() || AlApp.isDevice0() == 0)
			invalidate();
	}	
}
