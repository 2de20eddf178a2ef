/*
 * Reads the table of contents from the app singleton and builds one indented label per entry.
 * While building, it notes the last entry whose start is not past the current book position and
 * scrolls to it. A tapped row's index maps straight back into the same list to fetch its start
 * position for the result.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlContent;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;

/**
 * Table of contents of the open book as a flat list, each entry indented by its level. The
 * chapter holding the reading position is selected; a chosen entry returns RESULT_OK with its
 * POSITION.
 */
public class AlReader3Content extends ListActivity {

	private ArrayList<AlContent> content = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		// A missing table becomes an empty list, so the adapter shows no rows and later clicks
		// never index a null list.
		content = AlApp.ourInstance.getContent();
		if (content == null) content = new ArrayList<AlContent>();

		ArrayList<String> names = new ArrayList<String>();
		int current = -1;
		int pos = AlApp.ourInstance.getBookPosition();
		for (int i = 0; i < content.size(); i++) {
			AlContent c = content.get(i);
			StringBuilder sb = new StringBuilder();
			// iType is the indent depth, four spaces per level: an entry with iType 2 gets eight
			// leading spaces.
			for (int j = 0; j < c.iType; j++)
				sb.append("    ");
			sb.append(c.name);
			names.add(sb.toString());
			// There is no break, so every entry is checked and current ends as the last index
			// whose positionS is not past pos. For example, starts 0, 500 and 900 with pos 700
			// give index 1.
			if (c.positionS <= pos)
				current = i;
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		if (current >= 0)
			getListView().setSelection(current);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// Row positions match indexes in content because names was filled in the same order.
		data.putExtra("POSITION", content.get(position).positionS);
		setResult(RESULT_OK, data);
		finish();
	}
}
