/*
 * A FrameLayout with the three standard view constructors, so it can be made in code or inflated
 * from XML, with or without a default style.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyBackLinearLayout extends FrameLayout {
	private Drawable backD = null; 
	private int backColor = 0;  
	

	public MyBackLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MyBackLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyBackLinearLayout(Context context) {
		super(context);
	}
}
