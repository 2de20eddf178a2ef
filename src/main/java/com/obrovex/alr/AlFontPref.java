/*
 * Preference that lets the user pick a font name from AlFont.allfonts in a single-choice dialog
 * and stores the chosen name as a string, defaulting to "Serif". Before the dialog opens, the
 * stored name is matched against the list to preselect a row, and the adapter draws each row in
 * its own typeface. Tapping a row saves its name and closes the dialog at once, because the
 * positive button is removed.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class AlFontPref extends DialogPreference implements DialogInterface.OnClickListener {

    private int selected_item;
    private FontAdapter adapter;

    public AlFontPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        return getPersistedString("Serif");
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        String s = getPersistedString("Serif");

        // Matches by exact equality. With duplicate names the last match wins; with no match,
        // selected_item keeps its previous value, which is 0 on first opening.
        for (int i = 0; i < AlFont.allfonts.size(); i++)
            if (AlFont.allfonts.get(i).aName.equals(s))
                selected_item = i;

        adapter = new FontAdapter();
        
        builder.setSingleChoiceItems(adapter, selected_item, this);
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog buttons report negative values, so only list positions are stored; cancel then
        // closes the dialog.
        if ((which >= 0) && (which < adapter.getCount())) {
            persistString(AlFont.allfonts.get(which).aName);
            getDialog().cancel();
        }
    }


    public class FontAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (AlFont.allfonts.size());
        }

        @Override
        public Object getItem(int position) {
            return (AlFont.allfonts.get(position).aName);
        }

        @Override
        public long getItemId(int position) {
            return (position);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Context context = AlFontPref.this.getContext();

            View view = null;

            // Reuses the recycled row when one is given; otherwise it inflates the platform
            // single-choice row, whose text1 view is a CheckedTextView.
            if (convertView == null) view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            else view = convertView;

            if (view != null) {
                CheckedTextView b = (CheckedTextView) view.findViewById(android.R.id.text1);
                b.setText(AlFont.allfonts.get(position).aName);

                // The preview in each font's own typeface is skipped when isDevice0 returns 2, and
                // also when getExample returns null.
                if (AlApp.isDevice0() != 2) {
                    Typeface t = AlFont.getExample(AlFont.allfonts.get(position).aName);

                    if (t != null) b.setTypeface(t);
                }
            }

            return (view);
        }
    }

    static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }

}
