package com.obrovex.alr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

/**
 * Single-choice list adapter that marks one row, the selected one, and nothing else.
 */
public class ArrayAdapterSingleChoice extends ArrayAdapter<String> {

	/**
	 * A negative or out-of-range value leaves every row unchecked.
	 */
	private int selected;

	public ArrayAdapterSingleChoice(Context context, String[] items, int selected) {
		super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items);
		this.selected = selected;
	}

	public void setSelected(int position) {
		// Redraws the visible rows so the new mark shows.
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View tv = view.findViewById(android.R.id.text1);
		// Rows are recycled, so every row is set, whether checked or unchecked. Otherwise a reused
		// row keeps an old check.
		if (tv instanceof Checkable)
			((Checkable) tv).setChecked(position == selected);
		// A single-choice list re-applies its own checked row after getView, so it is told too.
		if (parent instanceof AbsListView && selected >= 0 && selected < getCount()
				&& !((AbsListView) parent).isItemChecked(selected))
			((AbsListView) parent).setItemChecked(selected, true);
		return view;
	}
}
