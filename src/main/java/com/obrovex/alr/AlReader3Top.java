/*
 * Builds one ranked list of text rows from the recent-books cursor, chosen by the AUTHOR extra.
 * For books, each row pairs a percentage read with a display name. For authors, every recent book
 * is scanned with AlBookScan and each author's appearances are tallied in a map. Both paths fill
 * Counted values, sort them highest first with sortDesc and format them as strings; an empty
 * result shows one "none" row instead.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlBookScan;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Tops of the books read, from the recent-books list: with BOOKS the books by how far they are
 * read, with AUTHOR the authors by how many of their books were read.
 */
public class AlReader3Top extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		boolean authors = getIntent().getBooleanExtra("AUTHOR", false);
		setTitle(authors ? R.string.command_viewtopauthor : R.string.command_viewtopbook);

		ArrayList<String> rows = authors ? getTopAuthors() : getTopBooks();
		if (rows.size() == 0)
			rows.add(getString(R.string.scr_top_none));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	/**
	 * One row before formatting; value holds a percentage for books and a count for authors.
	 */
	private static class Counted {
		String name;
		float value;
	}

	private static void sortDesc(ArrayList<Counted> list) {
		Collections.sort(list, new Comparator<Counted>() {
			@Override
			public int compare(Counted a, Counted b) {
				// Arguments reversed for highest first; Collections.sort is stable, so equal books
				// keep cursor order, while equal authors keep the map's unspecified order.
				return Float.compare(b.value, a.value);
			}
		});
	}

	/**
	 * Cursor columns: 0 id, 1 name, 2 time, 3 pos, 4 size, 5 display name.
	 */
	private ArrayList<String> getTopBooks() {
		ArrayList<Counted> list = new ArrayList<Counted>();
		Cursor c = AlApp.main_DB.getRecentCursor(true);
		while (c.moveToNext()) {
			Counted one = new Counted();
			String name = c.getString(1);
			String pname = c.getString(5);
			// Without a display name the part after the last '/' is shown: "/books/a.fb2" gives
			// "a.fb2", and a name with no '/' is kept whole.
			if (pname == null || pname.length() == 0)
				pname = name.substring(name.lastIndexOf('/') + 1);
			one.name = pname;
			int size = c.getInt(4);
			// pos 300 of size 1200 gives 25.0, formatted below as "25.00%  a.fb2"; a size of 0 or
			// less counts as 0.
			one.value = size <= 0 ? 0.0f : c.getInt(3) * 100.0f / size;
			list.add(one);
		}
		c.close();
		sortDesc(list);

		ArrayList<String> res = new ArrayList<String>();
		for (Counted one : list)
			res.add(String.format("%.2f%%  %s", one.value, one.name));
		return res;
	}

	private ArrayList<String> getTopAuthors() {
		HashMap<String, Integer> count = new HashMap<String, Integer>();
		AlBookScan scan = new AlBookScan();
		Cursor c = AlApp.main_DB.getRecentCursor(true);
		while (c.moveToNext()) {
			// Books that fail to scan or list no author add nothing to the tally.
			if (!scan.scanFile(c.getString(1), false))
				continue;
			ArrayList<String> authors = scan.getAllAuthor();
			if (authors == null) continue;
			for (String a : authors) {
				Integer n = count.get(a);
				count.put(a, n == null ? 1 : n + 1);
			}
		}
		c.close();

		ArrayList<Counted> list = new ArrayList<Counted>();
		for (Map.Entry<String, Integer> e : count.entrySet()) {
			Counted one = new Counted();
			one.name = e.getKey();
			one.value = e.getValue();
			list.add(one);
		}
		sortDesc(list);

		ArrayList<String> res = new ArrayList<String>();
		for (Counted one : list)
			res.add(String.format("%d  %s", (int) one.value, one.name));
		return res;
	}
}
