package com.obrovex.alr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrovex.util.APIWrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog list adapter whose rows show a text with its icon on the left. Icons and texts are
 * paired by index, so both arrays must have the same order.
 */
public class ArrayAdapterWithIcon2 extends ArrayAdapter<String> {

	private List<Drawable> drw = new ArrayList<Drawable>();

	public ArrayAdapterWithIcon2(Context context, String[] items, Integer[] images) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
		List<Integer> ids = Arrays.asList(images);
		for (int i = 0; i < ids.size(); i++) {
			// Icons are loaded once here, not for each row.
			Drawable d = AlApp.main_resource.getDrawable(ids.get(i).intValue());
			APIWrap.setFilterDrawable(d);
			drw.add(d);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		if (tv != null) {
			// Rows past the end of the icon list get no icon. The null also clears an icon left on
			// a recycled row.
			tv.setCompoundDrawablesWithIntrinsicBounds(position < drw.size() ? drw.get(position) : null, null, null, null);
			// 12 dp in pixels, for example 24 px at density 2.
			tv.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
		}
		return view;
	}
}
