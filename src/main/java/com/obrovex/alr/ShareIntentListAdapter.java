/*
 * Shows a list of share targets, one row per ResolveInfo in items, with each app's label and icon
 * loaded through the supplied PackageManager.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrovex.alreader.R;

public class ShareIntentListAdapter extends ArrayAdapter {
	private final Activity 	context;
    Object[] items;
    
	private PackageManager pm = null;

	public ShareIntentListAdapter(Activity context, Object[] items, PackageManager _pm) {
		super(context, R.layout.share_text, items);
		this.context 	= context;
        this.items		= items;
        pm 				= _pm;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View root = inflater.inflate(R.layout.share_text, null, true);

		final TextView textField = (TextView) root.findViewById(R.id.shareName);

		textField.setText(((ResolveInfo)items[position]).activityInfo.applicationInfo.loadLabel(pm).toString());
		textField.setCompoundDrawablesWithIntrinsicBounds(((ResolveInfo)items[position]).activityInfo.applicationInfo.loadIcon(pm), null, null, null);
		textField.setCompoundDrawablePadding((int) (12* AlApp.main_metrics.density));

		return root;
	}
}
