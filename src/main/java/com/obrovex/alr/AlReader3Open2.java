/*
 * A file list screen. FileAdapter draws each OneFileItem in arr_list as an icon, a name, a stored
 * time from the database, and a line with type, size and date. Each item works out these labels
 * once, in its constructor. Its compareTo sorts the up entry first, then directories, then files.
 * Choosing recent files from the menu closes the screen with RESULT_FIRST_USER.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;

public class AlReader3Open2 extends ListActivity {
	public static final String PATH_ROOT = "/";
	public static final String PATH_UP = "..";

	public static final int ICON_DIR = R.drawable.is_fileopen_dir;
	public static final int ICON_NONE = 0;
	public static final int ICON_UP = R.drawable.is_fileopen_updir;
	public static final int ICON_BOOK = R.drawable.is_fileopen_rbk;
	public static final int ICON_UNK = R.drawable.is_fileopen_unk;
	public static final int ICON_ZIP = R.drawable.is_fileopen_arc;

	public static ListView lw;

	private FileAdapter fileAdapter = null;

	private String directory = null;
	private String filename = null;

	private ArrayList<OneFileItem> arr_list = new ArrayList<OneFileItem>();

	public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before the layout builds any view, or
        // it is not applied.
        if (PrefManager.isNeedWhiteTheme()) {
            setTheme(R.style.ThemeActionBarShowWindowLight);
        }

		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);
		getListView().setFocusableInTouchMode(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter gets the application context from AlApp for its inflater, not this activity.
		fileAdapter = new FileAdapter(AlApp.main_context);
		setListAdapter(fileAdapter);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.openmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.recentfiles:
                // The screen finishes with RESULT_FIRST_USER instead of a file. Any other item id
                // returns false, so default handling runs.
                setResult(Activity.RESULT_FIRST_USER);
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

	public class OneFileItem implements Comparable<OneFileItem> {
		public String name = null;
		public boolean dir = false;
		public int icon = ICON_NONE;
		public int size = 0;
		public String info0 = null;
		public String info1 = null;

		private Time myTime = new Time();

		/**
		 * Dir "b" against file "a.txt" gives -1, and the reverse call gives 1, so "b" is listed
		 * first. Two entries of the same kind fall through to a name comparison that ignores case.
		 */
		public int compareTo(OneFileItem item) {
			int result = 0;

			if (dir) {
				if (PATH_UP.equalsIgnoreCase(name) || !item.dir) {
					result = -1;
				}
			} else {
				if (PATH_UP.equalsIgnoreCase(item.name))
					return 1;
				if (item.dir)
					return 1;
			}

			if (result == 0) {
				result = name.compareToIgnoreCase(item.name);
			}

			return result;
		}

		/**
		 * l is a time in milliseconds and is used only for files. Database paths are built from
		 * the outer directory field, so that field must hold the folder before any item is built.
		 */
		public OneFileItem(String Name, boolean Dir, int Size, long l) {
			name = Name;
			dir = Dir;
			size = Size;

			if (dir) {
				icon = (Name.equalsIgnoreCase(PATH_UP)) ? ICON_UP : ICON_DIR;

				// info1 reads UP or DIR. info0 is the stored time for the folder path, and the up
				// entry has none.
				info1 = Name.equalsIgnoreCase(PATH_UP) ? "UP" : "DIR"; 
				info0 = Name.equalsIgnoreCase(PATH_UP) ? null : 
					AlApp.main_DB.getLastTimeDir(directory + '/' + Name);		
			} else {
				// The suffix is the part after the last dot, so "a.fb2.zip" gives "zip". The
				// .fb2.zip check further down then shows it as a book.
				String suff = getFileSufix(name).toLowerCase();

				icon = ICON_UNK;
				if ("FB2".equalsIgnoreCase(suff))
					icon = ICON_BOOK;
				else
					if ("HTML".equalsIgnoreCase(suff) ||
						"HTM".equalsIgnoreCase(suff) ||
						"SHTML".equalsIgnoreCase(suff))
					icon = ICON_BOOK;
				else
					if ("FBZ".equalsIgnoreCase(suff))
					icon = ICON_BOOK;
				else
					if ("TXT".equalsIgnoreCase(suff))
					icon = ICON_BOOK;
				else
					if ("ZIP".equalsIgnoreCase(suff)) {
					icon = ICON_ZIP;
					if (name.toLowerCase().endsWith(".fb2.zip"))
						icon = ICON_BOOK;
				}

				// Sizes from 2 MiB up show whole megabytes, sizes from 2 KiB up show kilobytes,
				// and smaller ones show bytes. For example, 3500000 >> 20 gives "3M" and 5000 >>
				// 10 gives "4k".
				if (Size >= 2 * 1024 * 1024)
					info1 = suff + " " + Integer.toString(Size >> 20) + 'M';
				else if (Size >= 2 * 1024)
					info1 = suff + " " + Integer.toString(Size >> 10) + 'k';
				else
					info1 = suff + " " + Integer.toString(Size);

				myTime.set(l);
				info1 = info1 + myTime.format(" %y-%m-%d %H:%M");
				
				info0 = AlApp.main_DB.getLastTimeFile(directory + '/' + Name);
			}
		}
	}

	public class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public FileAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arr_list.size();
		}

		@Override
		public Object getItem(int i) {
			return arr_list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			AlReader3OpenFile.ViewHolder holder;

			// A row is inflated only when no recycled view is passed in. On reuse, the holder kept
			// in the tag saves the findViewById calls.
			if (v == null) {
				v = mInflater.inflate(R.layout.openfile_item, null, true);
				holder = new AlReader3OpenFile.ViewHolder();

				holder.textView0 = (TextView) v.findViewById(R.id.textFileList0);
				holder.textView1 = (TextView) v.findViewById(R.id.textFileList1);
				holder.textView2 = (TextView) v.findViewById(R.id.textFileList2);
				holder.linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout3);
				holder.imageView = (ImageView) v.findViewById(R.id.imageFileList);
				
				v.setTag(holder);
			} else {
				holder = (AlReader3OpenFile.ViewHolder) v.getTag();
			}

			OneFileItem of = (OneFileItem) getItem(position);
						
			Bitmap d = null;

			// Icons come first from PrefManager.fileIcon, with slots 0 to 4 for up, directory,
			// book, unknown and zip. A null slot, or any exception while reading them, falls back
			// to the drawable resource in icon.
			try {
				switch (of.icon) {
				case ICON_UP:
					d = PrefManager.fileIcon[0];
					break;
				case ICON_DIR:
					d = PrefManager.fileIcon[1];
					break;
				case ICON_BOOK:
					d = PrefManager.fileIcon[2];
					break;
				case ICON_UNK:
					d = PrefManager.fileIcon[3];
					break;
				case ICON_ZIP:
					d = PrefManager.fileIcon[4];
					break;
				}
				
				if (d != null)
					holder.imageView.setImageBitmap(d);
				else
					holder.imageView.setImageResource(of.icon);
			} catch (Exception e) {
				holder.imageView.setImageResource(of.icon);
			}

			holder.textView0.setText(of.name);
			holder.textView1.setText(of.info0);
			holder.textView2.setText(of.info1);

			int ts;

			// The size settings are offsets: the name gets 22 + offset dp and both detail lines
			// get 15 + offset dp, never below 5. An offset of -20 on the name gives 2, which is
			// raised to 5. An offset of 0 keeps the layout size.
			if ((ts = PrefManager.getInt(R.string.keyoptuser_dialog_size0)) != 0) holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts = 22 + ts < 5 ? 5 : 22 + ts);
			if ((ts = PrefManager.getInt(R.string.keyoptuser_dialog_size1)) != 0) {
				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts = 15 + ts < 5 ? 5 : 15 + ts);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
			}
			

			
			// The width setting is a percent of horizontal text scale, so 80 gives 0.8. A value of
			// 90 leaves the scale unchanged.
			if ((ts = PrefManager.getInt(R.string.keyoptuser_dialog_width)) != 90) {
				holder.textView0.setTextScaleX(ts/(float)100);
				holder.textView1.setTextScaleX(ts/(float)100);
				holder.textView2.setTextScaleX(ts/(float)100);
			}
			
			return v;
		}
	}

	/**
	 * This returns the text after the last dot. A name ending in a dot gives "", and a name with
	 * no dot gives a single space.
	 */
	public static String getFileSufix(String s) {
		int i = s.lastIndexOf(".");
		return (i != -1) ? s.substring(i + 1, s.length()) : " ";
	}


}
