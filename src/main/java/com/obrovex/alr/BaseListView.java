/*
 * A ListView with the same device-dependent fast scroll, reflected redraw, draw mode and key
 * mapping as BaseGridView. Paging here uses setSelectionFromTop instead of a fixed step. A down
 * key moves the last visible row to the top. An up key places the row after the first visible one
 * at the bottom edge, so the screenful before it comes into view.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;

import java.lang.reflect.Method;

public class BaseListView extends ListView {

	/**
	 * Cached reflective invalidate(int) lookup. It stays null until found, so a failed lookup is
	 * retried on every call.
	 */
	Method invalidateSonyMethod = null;

	/**
	 * Fast scroll is enabled only when isDevice0() returns 0; the always-visible form needs API 11
	 * or later.
	 */
	private void init() {
		if (AlApp.isDevice0() != 0) return;
		setFastScrollEnabled(true);
		if (AlApp.IS_API >= 11)
			APIWrap.setWrapFastScrollAlwaysVisible(this);
	}

	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public BaseListView(Context context) {
		super(context);
		init();
	}
	
	private void scrollToNext() {
		// The partly visible last row becomes the top row, so consecutive pages overlap by that
		// row.
		int position = getLastVisiblePosition();
		if (position < getCount())
			setSelectionFromTop(position, 0);
	}
	
	private void scrollToPrevious() {
		// Example: with first visible 10, row 11's top is put at the view's height, so rows up to
		// 10 fill the screen above it. Near the end the row is clamped to the last item.
		int position = getFirstVisiblePosition() + 1;
		if (position >= getCount()) position = getCount() - 1;
		setSelectionFromTop(position, getHeight());
	}

    @Override
    public void invalidate() {
		// Only for value 1 is invalidate(3) called by reflection. A failed lookup or call falls
		// back to the normal invalidate.
		if (AlApp.isDevice0() == 1) {

			if (invalidateSonyMethod == null)
				try {
					invalidateSonyMethod = super.getClass().getMethod("invalidate", Integer.TYPE);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}

			if (invalidateSonyMethod != null)
				try {
					invalidateSonyMethod.invoke(this, 3);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		super.invalidate();
    }	

	@Override
	protected void onDraw(Canvas canvas) {
		if (AlApp.isDevice0() == 2)
			N2EpdController.setMode(2,
					1,
					5,
					(Activity) getContext());

		super.onDraw(canvas);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes the release of each key that onKeyDown pages on, so paging happens on press
		// only.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return true;			
		
		if (AlApp.isDevice0() == 2) {

		} else if (AlApp.isDevice0() == 1) {
			if (keyCode == 0)
				if (event.getScanCode() == 105)
					return true;
				else if (event.getScanCode() == 106)
					return true;
		} else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
			if (keyCode == 92)
				return true;
			else if (keyCode == 93)
				return true;
		} else if (AlApp.isDevice0() == 4) {
			if (keyCode == 143)
				return true;
			else if (keyCode == 144)
				return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean up = false;
        boolean down = false;

		// Volume keys page everywhere; for value 1 the key code is 0 and the scan code picks the
		// direction.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP :
			up = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN :
			down = true;
			break;			
		default:
			if (AlApp.isDevice0() == 2) {

			} else if (AlApp.isDevice0() == 1) {
				if (keyCode == 0) {
					if (event.getScanCode() == 105)
						up = true;
					else if (event.getScanCode() == 106) 
						down = true;
				}				
			} else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
				if (keyCode == 92)
					up = true;
				else if (keyCode == 93)
					down = true;
			} else if (AlApp.isDevice0() == 4) {
				if (keyCode == 143)
					up = true;
				else if (keyCode == 144)
					down = true;
			}
		}

            // Non-paging keys fall through to ListView's own handling.
            if (up) {
                    scrollToPrevious();
                    return true;
            } else if (down) {
                    scrollToNext();
                    return true;
            } else {
                    return super.onKeyDown(keyCode, event);
            }
    }
}
