/*
 * A GridView whose setup, redraw, draw mode and key handling depend on the value of
 * AlApp.isDevice0(). When that value is 0 it gets a fast scroller; for other values it uses a
 * reflected invalidate(int) or an N2EpdController mode, and maps device-specific key or scan codes
 * to paging. onKeyDown works out whether a key means up or down and jumps through scrollToPrevious
 * or scrollToNext. onKeyUp swallows the release of those same keys so GridView never sees them.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseGridView extends GridView {

	/**
	 * Cached result of the reflective lookup in invalidate(). It stays null until the first
	 * successful lookup, so a failed lookup is tried again on each call.
	 */
	Method invalidateSonyMethod = null;

	/**
	 * Shared by all three constructors. Fast scroll is set up only when isDevice0() returns 0, and
	 * the always-visible form needs API 11 or later.
	 */
	private void init() {
		if (AlApp.isDevice0() != 0) return;
		setFastScrollEnabled(true);
		if (AlApp.IS_API >= 11)
			APIWrap.setWrapFastScrollAlwaysVisible(this);
	}

	public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public BaseGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public BaseGridView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * On API 11+ the count comes from APIWrap. Older releases read GridView's private mNumColumns
	 * field by reflection, and any exception leaves the result at 0.
	 */
	protected int getNumColumnsCompat() {
		if (AlApp.IS_API >= 11)
			return APIWrap.getNumColumns(this);
        // Pre-Honeycomb hack to get column count
		int numberOfColumns = 0;
		try {
			Field numColumns = GridView.class.getDeclaredField("mNumColumns");
			if (numColumns != null) {
				numColumns.setAccessible(true);
				numberOfColumns = (Integer) numColumns.get(this);
				numColumns.setAccessible(false);
			}
		} catch (Exception e) {		}
		return numberOfColumns;
	}

	private void scrollToNext() {
        // The gap between the last and first visible positions is used as the step. For example,
        // first 10 and last 21 give 11, so the new selection is 22, clamped to the last item.
        int currentTopRow = getLastVisiblePosition() - getFirstVisiblePosition();
        int newPosition = getFirstVisiblePosition() + currentTopRow + 1;
        if (newPosition >= getCount()) newPosition = getCount() - 1;
        setSelection(newPosition);
	}
	private void scrollToPrevious() {
        int currentTopRow = getLastVisiblePosition() - getFirstVisiblePosition();
        // Steps back by the same gap: first 10 and last 21 give -1, which is clamped to 0.
        int newPosition = getFirstVisiblePosition() - currentTopRow;
        if (newPosition < 0) newPosition = 0;
        setSelection(newPosition);
	}

    @Override
    public void invalidate() {
		// Only for value 1: it calls invalidate(3) by reflection and returns. If the lookup fails
		// or the call throws, it falls through to the normal invalidate.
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
		// The cast requires the view's context to be an Activity when isDevice0() is 2.
		if (AlApp.isDevice0() == 2)
			N2EpdController.setMode(2,
					1,
					5,
					(Activity) getContext());

		super.onDraw(canvas);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releases are consumed for every key that onKeyDown turns into paging, so each page key
		// acts on press only.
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

		// Volume keys page for every isDevice0() value; other codes are checked per value. For
		// value 1 the key code must be 0, and the scan code then picks the direction.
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

            // Up pages backward and down pages forward; any other key goes to GridView's own
            // handling.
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
