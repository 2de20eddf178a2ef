package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * Shows the source text (markup) of the paragraphs on the current page or of the selection.
 */
public class AlSrcView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the window and the views made below
		// already use it.
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		TextView txt = new TextView(this);
		txt.setTextIsSelectable(true);
		String src = AlApp.ourInstance.getSourceText(AlApp.linkPressed);
		// A null source shows an empty, still selectable page.
		txt.setText(src != null ? src : "");

		ScrollView sv = new ScrollView(this);
		sv.addView(txt);
		setContentView(sv);
		setTitle(R.string.command_srcview);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
}
