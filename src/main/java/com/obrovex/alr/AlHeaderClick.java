/*
 * Header area that turns a tap into a reader command: it reads the command number from the integer
 * preference named by tapKey and passes it to the activity's onCustomCommand. A tap counts only as
 * a down followed by an up with no cancel between, and nothing runs while AlApp.lock_touch is set.
 * Every touch event is consumed.
 */
package com.obrovex.alr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obrovex.alreader.R;

public class AlHeaderClick extends FrameLayout {
	private AlReader3Activity parent;
	private boolean doit = true;  
	protected int tapKey = R.string.keytap_header;

	public AlHeaderClick(Context context, AttributeSet attrs) {
		super(context, attrs);
		parent = (AlReader3Activity) context;
	}

	public AlHeaderClick(Context context) {
		super(context);
		parent = (AlReader3Activity) context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: { 
			  doit = false;
			  if (AlApp.lock_touch)
				  doit = true;
			  return true;
		}
		case MotionEvent.ACTION_CANCEL: {
			doit = true;
			return true;
		}
		case MotionEvent.ACTION_UP: {
			  if (doit) {
				  return true;
			  }
			  doit = true;
			  if (AlApp.lock_touch)
				  return true;
			  parent.onCustomCommand(PrefManager.getInt(tapKey), 0);
			  
			  return true;
		}
		default:
			break;
		}

		return true;
	}
	
}
