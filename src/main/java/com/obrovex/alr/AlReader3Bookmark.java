/*
 * Builds the bookmark editor on the shared cite layout and fills its text box from the incoming
 * extra. The save image button and the save menu item both call actionSave, which packs the text
 * and the marker flag into the result and then finishes. onResume applies the shared resume
 * handling.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * Editor for a new bookmark's text, with the same contract as AlReader3Cite: the incoming
 * "text", and in the result RESULT_OK with the edited "text" plus "mark" when the marker box is
 * checked. Empty text finishes without a result.
 */
public class AlReader3Bookmark extends Activity {

	private EditText 	txt;
	private CheckBox 	cbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is set up.
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		// Uses the same cite layout as the other text editors; only the folder button is hidden
		// here.
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.cite, true);

		txt = (EditText)findViewById(R.id.editText1);
		cbox = (CheckBox)findViewById(R.id.checkBox1);
		// bookmarks have no folder
		findViewById(R.id.button1).setVisibility(View.GONE);

		ImageButton btnsave = (ImageButton) findViewById(R.id.buttonsave);
		btnsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionSave();
			}
		});
		// Only below API 11 is the image button forced visible. On newer APIs it keeps the
		// visibility the layout gives it, and the menu item is the route to actionSave.
		if (AlApp.IS_API < 11) {
			btnsave.setVisibility(View.VISIBLE);
			APIWrap.setFilterMenuButton(btnsave);
		}

		// A stored value of zero keeps the layout's text size. Otherwise 15 is added and the
		// result is floored at 5 dip: 3 gives 18 dip, and -12 gives 3, which becomes 5.
		int z = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		if (z != 0) {
			z+=15; if (z<5) z=5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, z);
		}
		// The soft keyboard stays hidden when the screen opens, so the text is shown first and the
		// keyboard only appears on request.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// With no extra, the box keeps whatever the layout puts in it.
		String tmp = getIntent().getStringExtra(AlReader3Cite.sendTextExtra);
		if (tmp != null)
			txt.setText(tmp);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cite, menu);
		APIWrap.setMenuColor(this, menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.editmenu_save) {
			actionSave();
			return true;
		}
		return false;
	}

	/**
	 * With empty text no setResult happens, so the caller gets the Activity default,
	 * RESULT_CANCELED.
	 */
	private void actionSave() {
		String tmp = txt.getText().toString();
		if (tmp.length() > 0) {
			Intent data = new Intent();
			data.putExtra(AlReader3Cite.sendTextExtra, tmp);
			// The mark extra is added only when the box is checked, so its absence means no
			// marker.
			if (cbox.isChecked())
				data.putExtra(AlReader3Cite.sendMarkExtra, true);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
