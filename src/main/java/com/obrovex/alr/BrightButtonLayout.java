/*
 * After normal drawing, covers the layout with translucent black at the level in the shared
 * BrightLayout.levelBright. Nothing is drawn when isEink0() is true and isDevice0() isn't 0.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BrightButtonLayout extends LinearLayout {

	public BrightButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrightButtonLayout(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (PrefManager.isEink0() && AlApp.isDevice0() != 0)
			return;

		if (BrightLayout.levelBright > 0) {
			if (ProfileManager.isBrightnessSlide()) {
				// Slide mode turns the level into the alpha byte: 40 gives 102, which is
				// 0x66000000. Otherwise only levels 1 to 7 draw, each with a fixed alpha.
				int i = (int) (BrightLayout.levelBright * 2.550D);
				i = i << 24;
				canvas.drawColor(i);
			} else
				switch (BrightLayout.levelBright) {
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
		}
	}
}
