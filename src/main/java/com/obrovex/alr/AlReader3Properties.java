/*
 * Builds a scrolling page for the book named in the start extras. The page is a column of buttons,
 * then one selectable text block with the path, the file's size and date when it exists on disk,
 * and what AlBookScan finds in the book. The title found by the scan, or else the disk file's
 * name, is kept in a field so that the favourite button, clicked later, stores the book under it.
 * A missing or null LAST becomes an empty name, so every later step works on a string.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlBookScan;
import com.obrovex.util.APIWrap;
import com.obrovex.util.abs_utilites;

import java.io.File;

/**
 * Properties of the book file named by LAST: path, size, date, authors, title and annotation. The
 * read button returns RESULT_OK with FILE = that name; NA (the book is already open) leaves the
 * button out. The favourite button adds the book to the favourites.
 */
public class AlReader3Properties extends Activity {

	/**
	 * Never null after onCreate; the read button returns it unchanged, archive part included.
	 */
	private String fileName = null;
	private String title = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		Bundle extra = getIntent().getExtras();
		boolean noAction = false;
		if (extra != null) {
			fileName = extra.getString("LAST");
			noAction = extra.getBoolean("NA", false);
		}
		if (fileName == null) fileName = "";

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);

		if (!noAction) {
			Button read = new Button(this);
			read.setText(R.string.propertymenu_read);
			read.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent data = new Intent();
					data.putExtra("FILE", fileName);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			lay.addView(read);
		}

		Button favor = new Button(this);
		favor.setText(R.string.propertymenu_favor);
		favor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean ok = AlApp.getMainFavor().addFavor(title, fileName);
				Toast.makeText(AlReader3Properties.this, ok ? R.string.message_ok : R.string.message_error,
						Toast.LENGTH_SHORT).show();
			}
		});
		lay.addView(favor);

		// an archive entry is "archive:entry"; the file on disk is the archive
		String realName = fileName.indexOf(':') != -1 ? fileName.substring(0, fileName.indexOf(':')) : fileName;
		// For "/books/a.zip:b.fb2" the size, date and fallback title come from "/books/a.zip"; a
		// name without ':' is used whole.
		File f = new File(realName);

		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.scr_prop_path)).append(": ").append(fileName).append('\n');
		if (f.exists()) {
			sb.append(getString(R.string.scr_prop_size)).append(": ").append(abs_utilites.correctFileSize((int) f.length())).append('\n');
			// "kk" prints the hour as 1 to 24, so midnight shows as 24.
			sb.append(getString(R.string.scr_prop_date)).append(": ").append(DateFormat.format("yyyy-MM-dd kk:mm", f.lastModified())).append('\n');
		}

		AlBookScan scan = new AlBookScan();
		// Author, title and annotation are added only when the scan succeeds, and each only when
		// not null, so a failed scan leaves just path, size and date.
		if (scan.scanFile(fileName, true)) {
			title = scan.getFileTitle();
			String author = scan.getFileAuthor();
			if (author != null)
				sb.append('\n').append(getString(R.string.library_author)).append(": ").append(author).append('\n');
			if (title != null)
				sb.append(getString(R.string.library_title)).append(": ").append(title).append('\n');
			String annotation = scan.getFileAnnotation();
			if (annotation != null)
				sb.append('\n').append(annotation).append('\n');
		}
		// Title is still null here if the scan failed or found none; f.getName() then gives the
		// last path part of the disk file, for "/books/a.zip:b.fb2" that is "a.zip".
		if (title == null)
			title = f.getName();

		TextView txt = new TextView(this);
		txt.setTextIsSelectable(true);
		txt.setText(sb.toString());
		lay.addView(txt);

		ScrollView sv = new ScrollView(this);
		sv.addView(lay);
		setContentView(sv);
		setTitle(R.string.openfilemenu_propertyfile);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
}
