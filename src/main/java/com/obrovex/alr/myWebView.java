/*
 * Adapts a WebView so hardware keys turn pages. onKeyDown maps keys to pageUp or pageDown: the
 * volume keys always, and extra key or scan codes only on certain device codes from
 * AlApp.isDevice0(). onKeyUp swallows the same keys, so both methods must keep the same key set.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

public class myWebView extends WebView {
	
	private static final String TAG = "myWebView";
	

	public myWebView(Context context) {
		super(context);
	}
	
	public myWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public myWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		// Each posted URL is written to the log at error level before the normal post.
		Log.e(TAG, url);
		super.postUrl(url, postData);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true for every key that onKeyDown pages on stops the release from being passed
		// on as unhandled.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (AlApp.isDevice0() == 1) {
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				final int scan=event.getScanCode();
				if (scan == 105 || scan == 106)
					return true;
			}
		} else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
			if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				return true;
			}
		} else if (AlApp.isDevice0() == 4) {
			if (keyCode == 143 || keyCode == 144) {
				return true;
			}
		}
		

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean next_page = false;
		boolean prev_page = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			prev_page = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			next_page = true;
		} else if (AlApp.isDevice0() == 1) {
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				final int scan=event.getScanCode();
				if (scan == 105)
					prev_page = true;
				else if (scan == 106)
					next_page = true;
			}
		} else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
			if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
				prev_page = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				next_page = true;
			}
		} else if (AlApp.isDevice0() == 4) {
			if (keyCode == 143) {
				prev_page = true;
			}
			else if (keyCode == 144) {
				next_page = true;
			}
		}


		if (next_page) {
			// false scrolls by one step rather than jumping to the bottom, and pageUp(false)
			// likewise avoids jumping to the top.
			pageDown(false);
			return true;
		}

		if (prev_page) {
			pageUp(false);
			return true;
		}

		// Keys with no page mapping return false without calling super, so WebView's own key-down
		// handling never runs for them.
		return false;
	}
}
