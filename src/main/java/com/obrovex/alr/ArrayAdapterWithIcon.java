/*
 * Shows a list of strings with an icon beside each row, using the libgoto_item layout. Each
 * constructor turns every image ID into a drawable up front and caches it in drw, and getView
 * pairs row position i with drawable i.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
	
	/**
	 * Index i holds the filtered drawable for images.get(i), so it lines up with item i.
	 */
	private List<Drawable> drw = new ArrayList<Drawable>();
	private List<Integer> images;

	public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
        super(context, R.layout.libgoto_item, R.id.textFileList0, items);
        this.images = images;
        for(int i = 0; i < this.images.size(); i++) {
        	// Drawables are loaded once per ID here, not once per row, and images must be
        	// non-null.
        	Drawable d = AlApp.main_resource.getDrawable(this.images.get(i));
        	APIWrap.setFilterDrawable(d);
        	drw.add(d);
        }
	}

	public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, R.layout.libgoto_item, R.id.textFileList0, items);
        this.images = Arrays.asList(images);
        for(int i = 0; i < this.images.size(); i++) {
        	Drawable d = AlApp.main_resource.getDrawable(this.images.get(i).intValue());
        	APIWrap.setFilterDrawable(d);
        	drw.add(d);
        }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and binds the item string to the textFileList0
		// view.
		View view = super.getView(position, convertView, parent);
		TextView tv=(TextView)view.findViewById(android.R.id.text1);
		TextView tvA=(TextView)view.findViewById(R.id.textFileList0);
		TextView tvD=(TextView)view.findViewById(R.id.textFileList2);
		ImageView iv=(ImageView)view.findViewById(R.id.imageFileList);
		// With fewer icons than items, say 3 items and 2 icons, row 2 gets no setImageDrawable
		// call and keeps whatever image the recycled view or layout already had.
		if (iv != null && position < drw.size())
			iv.setImageDrawable(drw.get(position));

		return view;
	}	
}
