/*
 * Opens the cite layout with its folder button and marker checkbox hidden, loading the link text
 * from AlApp.linkPressed. The finish override copies the box text back to linkPressed.textEdit, so
 * every way out that calls finish, including actionSave and the default Back handling, passes the
 * edit back. actionSave only adds RESULT_FIRST_USER before finishing.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * Edits the source text the reader prepared in AlApp.linkPressed.lnk. The edited text goes back in
 * linkPressed.textEdit whenever the screen closes; saving returns result 1 (the reader saves at
 * once), leaving by Back returns RESULT_CANCELED (the reader asks whether to save a change).
 */
public class AlReader3Edit extends Activity {

	private EditText txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.cite, true);

		txt = (EditText)findViewById(R.id.editText1);
		// Edit mode has neither a folder nor a marker, so both controls of the shared layout are
		// removed.
		findViewById(R.id.button1).setVisibility(View.GONE);
		findViewById(R.id.checkBox1).setVisibility(View.GONE);

		ImageButton btnsave = (ImageButton) findViewById(R.id.buttonsave);
		btnsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionSave();
			}
		});
		if (AlApp.IS_API < 11) {
			btnsave.setVisibility(View.VISIBLE);
			APIWrap.setFilterMenuButton(btnsave);
		}

		// Same size rule as the other editors: zero keeps the layout size, otherwise the value
		// plus 15, floored at 5 dip (for example 2 gives 17).
		int z = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		if (z != 0) {
			z+=15; if (z<5) z=5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, z);
		}

		// The text is read from the shared linkPressed object rather than from the intent, and the
		// result goes back through the same object.
		txt.setText(AlApp.linkPressed.lnk);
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

	private void actionSave() {
		// RESULT_FIRST_USER has the value 1; finish then stores the text.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void finish() {
		// The text is stored before super.finish, so the edit is in place by the time the caller
		// gets its result.
		AlApp.linkPressed.textEdit = txt.getText().toString();
		super.finish();
	}
}
