/*
 * Builds its screen in code: a scroll view holds a vertical layout with a reopen button above a
 * text block filled from AlApp.ourInstance.getInfoFromBook(). The button sets RESULT_OK with an
 * empty intent and finishes. A null info string is shown as empty text.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * Information on the open book (its file, format and title). The reopen button returns
 * RESULT_OK, which asks the reader for its code-page dialog.
 */
public class AlReader3FileInfo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);

		Button btn = new Button(this);
		btn.setText(R.string.infobtn_reopen);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
		lay.addView(btn);

		TextView txt = new TextView(this);
		// Selectable text lets the user copy parts of the book information.
		txt.setTextIsSelectable(true);
		String info = AlApp.ourInstance.getInfoFromBook();
		// A null string is replaced by an empty one, so the screen still opens with only the
		// button.
		txt.setText(info != null ? info : "");
		lay.addView(txt);

		// The whole layout, button included, sits in the scroll view, so long information scrolls
		// instead of being cut off.
		ScrollView sv = new ScrollView(this);
		sv.addView(lay);
		setContentView(sv);
		setTitle(R.string.command_info);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
}
