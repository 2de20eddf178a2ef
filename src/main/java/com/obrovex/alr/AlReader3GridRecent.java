/*
 * Shows recently read files from a database cursor with reading progress, a formatted time and,
 * for some book formats, a cover. onCreate builds the list at once through init_list, and
 * FileAdapter then reads the activity's cursor, making a OneFileItem for each bound row. Deleting
 * a row, clearing all or removing deleted entries each rebuild the list, and the screen closes
 * when a delete leaves it empty. Choosing a row, or a file returned from the properties screen,
 * finishes with RESULT_OK and the name in FILE; the open-file menu item finishes with
 * RESULT_FIRST_USER.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.io.File;

public class AlReader3GridRecent extends ListActivity implements OnTaskCompleteListener{
    static final public int REQUEST_FILEPROPERTY = 1;
	
	/**
	 * Shared with FileAdapter, which reads it directly; init_list swaps it and onDestroy closes
	 * it.
	 */
	private Cursor mCursor;
	private AsyncTaskManager mAsyncTaskManager;

    
    
	/**
	 * Heights add 6 dp, rounded to pixels, to the cover height; e.g. density 2.25 gives 13.5 + 0.5
	 * = 14 px.
	 */
	private int normalLayerHeight = 0;
    private int fullLayerHeight = 0;
    private int normalImageWidth = 0;
    private int fullImageWidth = 0;
	
    private static final int CM_DELETE_ID  = 1;
    private static final int CM_PROPERTY_ID  = 2;

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
    	
        super.onCreate(savedInstanceState);
        
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(getListView());
		
		init_list();
		
		normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int)(AlApp.main_metrics.density * 6 + 0.5f);
		fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int)(AlApp.main_metrics.density * 6 + 0.5f);
		normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
		fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if (item.getItemId() == CM_DELETE_ID) {
			// Without menu info the selected row is used, and its database id from column 0 names
			// the entry to delete; the list is rebuilt even when the delete fails.
			long id = fileAdapter.getItemId(acmi != null ? acmi.position : getListView().getSelectedItemPosition());
			boolean res = AlApp.main_DB.RecentdelDeletedNum(id);
			if (!res) Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();
			
			init_list();
			if (fileAdapter.getCount() == 0) finish();
			return true;
		} else if (item.getItemId() == CM_PROPERTY_ID) {
			// Only LAST with the file name is passed here; an OK result with FILE opens that file.
			Intent intent = new Intent(this, AlReader3Properties.class);
			OneFileItem of1 = (OneFileItem)fileAdapter.getItem(acmi != null ? acmi.position : getListView().getSelectedItemPosition());
			intent.putExtra("LAST", of1.name);
			startActivityForResult(intent, REQUEST_FILEPROPERTY);
		}
		
		return super.onContextItemSelected(item);
	}  
    
    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		if (requestCode == REQUEST_FILEPROPERTY) {
   			if (resultCode == RESULT_OK) {
   				String fname = null;
   				// The FILE extra is read only for a successful properties result; a result without
   				// data opens nothing.
   				if (data != null) fname = data.getExtras().getString("FILE");
   				if (fname != null) loadFile(fname); 
   			}
   		}
   	}

       
	private void loadFile(String fname) {
		Intent data = new Intent();
		data.putExtra("FILE", fname);
		setResult(RESULT_OK, data);
		finish();
	}


	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		OneFileItem of = (OneFileItem)fileAdapter.getItem(position);
		loadFile(of.name);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// -1 means no row is selected, and then no items are added.
		int itemPosition = -1;
		if (menuInfo != null) itemPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		else itemPosition = getListView().getSelectedItemPosition();
		if (itemPosition != -1) {
			menu.setHeaderTitle(R.string.contextmenu_title);
			menu.add(0, CM_PROPERTY_ID, 0,  AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));

			// the currently opened book cannot be removed from the list
			int id = -1;
			// Only state 2 of isBookOpened supplies an id; in any other state id stays -1 and
			// delete is offered whenever the row id differs from -1.
			if (AlApp.ourInstance.isBookOpened() == 2) id = AlApp.main_book.book_idbase0;
			if (fileAdapter.getItemId(itemPosition) != id)
				menu.add(0, CM_DELETE_ID, 0,  AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
		}
	}
	

	/**
	 * The new cursor is fetched before the old one is closed, and a new adapter is built over it;
	 * unlike a delete, a rebuild here does not finish the screen on an empty list.
	 */
	private void init_list() {
		Cursor oldCursor = mCursor;
		mCursor = AlApp.main_DB.getRecentCursor(false);
		if (oldCursor != null) oldCursor.close();

		mCursor.moveToFirst();

		fileAdapter = new FileAdapter(AlApp.main_context);
		setListAdapter(fileAdapter);

		fileAdapter.notifyDataSetChanged();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recentmenu, menu);
		
		APIWrap.setMenuColor(this, menu, false);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		
		res = true;
		// Clear-all and remove-deleted run as background tasks, and onTaskComplete rebuilds the
		// list afterwards; unknown items return false.
		switch (item.getItemId()) {
		case R.id.bookmark_deletedall :
			mAsyncTaskManager.setupTask(new Task(Task.TASK_RECENT_DELETEALL), null);
			break;  
		case R.id.recentmenu_removedeleted :
			mAsyncTaskManager.setupTask(new Task(Task.TASK_RECENT_DELETEDELETED), null);
			break;  
		case R.id.mainmenu_open_file :
			setResult(RESULT_FIRST_USER);
    		finish();
			break;  
			
		default: 
			res = false; 
			break;
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) mCursor.close();
		super.onDestroy();
	}

	@Override
	public void onTaskComplete(Task task) {
		init_list();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		APIWrap.setOnResume(this, true);
		
		// Mode 0 turns covers off with il003 as placeholder, modes 1 to 3 turn them on with a
		// placeholder chosen by isDevice0; other values keep useCover as it was.
		switch(PrefManager.isCoverShow()) {
		case 0:	useCover = false;
		    CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
		    break;
		case 1: useCover = true;
			CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc2 : R.drawable.bc1,true);
			break;
		case 2: useCover = true;
			CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2,true);
			break;
		case 3: useCover = true;
			CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3,true);
		    break;
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only on non-touch devices: left and right are consumed on key down and open the context
    	// menu on key up.
    	if (!AlApp.is_touch) switch(keyCode) {											
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
    	}
		return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (!AlApp.is_touch) switch(keyCode) {											
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			openContextMenu(getListView());
			return true;
    	}
		return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * Replaced on each init_list; the menu and click handlers read rows through it.
	 */
	private FileAdapter fileAdapter = null;
	/**
	 * Set in onResume from the cover preference; getView uses it for sizes and passes it to
	 * CoverManager.
	 */
	private boolean useCover = false;

	/**
	 * One recent-files row; the constructor derives the progress text, the display name and the
	 * time text, reading the page-size preference on every construction.
	 */
	public class OneFileItem {
        public String name = null;
        public int id = 0;
		public int size = 0;
		public int pos = 0;
		public String pname = null;
		public String info0 = null;
		public String info1 = null;
		public boolean isCover = false;

		private Time myTime = new Time(Time.getCurrentTimezone());
		
		public OneFileItem(int Id, String Name, String PName, int Pos, int Size, long time) {
            id = Id;
            name = Name;
            pos = Pos;
            size = Size;
            
            // page size is used as a shift; only these modes give a page count
            int psize = PrefManager.getInt(R.string.keymain_pagesize);
            switch (psize) {
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    psize = 0;
                    break;
            }
            
            // Cover formats are FB2, FBZ, EPUB, and ZIP files whose lowered name ends with
            // "fb2.zip", without requiring a dot before it.
            String suff = AlReader3OpenFile.getFileSufix(name).toLowerCase();
            if ("FB2".equalsIgnoreCase(suff) || "FBZ".equalsIgnoreCase(suff) || "EPUB".equalsIgnoreCase(suff)) 
            	isCover = true;
            else if ("ZIP".equalsIgnoreCase(suff) && name.toLowerCase().endsWith("fb2.zip")) 
            	isCover = true;
              
			// Progress is pos as a percentage of size with two decimals, or 0.00% when size is 0
			// or less; e.g. pos 250 of size 1000 gives "25.00%".
			info0 = String.format("%.2f%%", size <= 0 ? (float)0.00 : pos * 100.0f / size);
			// The page count is size shifted right by psize, plus one; e.g. size 5000 with psize
			// 10 gives 4 + 1 = 5 pages.
			if (psize != 0) {
                info0 += String.format(", %d %s",(size >> psize) + 1, AlApp.main_context.getString(R.string.recentfiles_pages));
			}
			
			


			// A null or empty display name falls back to the text after the last '/', e.g.
			// "/books/a.fb2" gives "a.fb2"; a name without '/' is used whole.
			if (PName == null || PName.length() == 0) {
			int z = name.lastIndexOf('/');
				pname = (z != -1) ? name.substring(z + 1, name.length()) : name;
			} else pname = PName;
			// The time is formatted in the current time zone as yy-mm-dd HH:MM.
			myTime.set(time);
			info1 = myTime.format("%y-%m-%d %H:%M");
		}
	}

	public class FileAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public FileAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		/**
		 * The number of items in the list is the number of rows in the
		 * recent files cursor.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return mCursor.getCount();
		}

		/**
		 * Builds the item for the cursor row at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int arg0) {
			mCursor.moveToPosition(arg0);
			// Columns are read by index in a different order from the constructor's: 0 id, 1 name,
			// 5 display name, 3 position, 4 size, 2 time.
			OneFileItem item = new OneFileItem(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(5), mCursor.getInt(3), mCursor.getInt(4), mCursor.getLong(2));
			return item;
		}

		/**
		 * Use the database id of the row as the item id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int arg0) {
			mCursor.moveToPosition(arg0);
			return mCursor.getInt(0);
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			AlReader3OpenFile.ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			View lay = convertView;
			if (lay == null) {
				lay = mInflater.inflate(R.layout.openfile_item, null, true);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new AlReader3OpenFile.ViewHolder();
				holder.textView0 = (TextView) lay.findViewById(R.id.textFileList0);
				holder.textView1 = (TextView) lay.findViewById(R.id.textFileList1);
				holder.textView2 = (TextView) lay.findViewById(R.id.textFileList2);
				holder.textView3 = (TextView) lay.findViewById(R.id.textFileList3);
				holder.linearLayout = (LinearLayout) lay.findViewById(R.id.linearLayout3);
				holder.imageView = (ImageView) lay.findViewById(R.id.imageFileList);

				 
				 lay.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (AlReader3OpenFile.ViewHolder) lay.getTag();
			}

			// Bind the data efficiently with the holder.
			OneFileItem of = (OneFileItem) getItem(position);
			APIWrap.setFilterImageView(holder.imageView);
			// Rows whose format can hold a cover show the third text line and get the taller
			// height when covers are on; the others hide that line.
			if (of.isCover) {
				holder.linearLayout.setMinimumHeight(useCover ? fullLayerHeight : normalLayerHeight);
				holder.textView3.setVisibility(View.VISIBLE);
			} else {

				
				holder.linearLayout.setMinimumHeight(normalLayerHeight);
				holder.textView3.setVisibility(View.GONE);
			}

			holder.imageView.setMinimumWidth(useCover ? fullImageWidth : normalImageWidth);
			// file names inside archives carry the entry after ':'
			String rfile;
			if (of.name.indexOf(':') != -1) rfile =  of.name.substring(0,of.name.indexOf(':'));
			else rfile = of.name;
			// Length and modification time are read only for an existing file and go to
			// CoverManager with the name.
			File f = new File(rfile);
			boolean fex = f.exists();
			long lastModify = 0;
			int sz = 0;
			if (fex) {
				lastModify = f.lastModified(); 
				sz = (int) f.length();
			}
			
			if (fex) { 
				// Cover formats always go through CoverManager, with useCover passed along; the
				// tag holds the row's name before the load starts and is cleared on every other
				// path.
				if (of.isCover) {
					holder.imageView.setTag(of.name);
					CoverManager.INSTANCE.loadBitmap(of.name, holder, sz, lastModify, true, useCover);
				}
				else {
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(R.drawable.il003);
				}
			} else {
				// A missing file overrides the cover layout set above: third line hidden, normal
				// height and the il006 image.
				holder.imageView.setTag(null);
				holder.textView3.setVisibility(View.GONE);
				holder.linearLayout.setMinimumHeight(normalLayerHeight);
				holder.imageView.setImageResource(R.drawable.il006);
			}
			holder.textView0.setText(of.pname);
			holder.textView1.setText(of.info0);
			holder.textView2.setText(of.info1);
			
			// Offsets from base sizes of 22 and 15 dp, clamped at 5; e.g. an offset of 4 gives a
			// 26 dp title, and zero leaves the layout's sizes.
			int ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
			if (ts1 != 0) {
				int ts0 = 22 + ts1;
				if (ts0 < 5) ts0 = 5;
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
			}
			ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
			if (ts1 != 0) {
				int ts0 = 15 + ts1;
				if (ts0 < 5) ts0 = 5;
				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
				holder.textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
			}
			
			// A percentage turned into a horizontal text scale, e.g. 110 gives 1.1; 90 leaves the
			// scale as it is.
			ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_width);
			if (ts1 != 90) {
				holder.textView0.setTextScaleX((float)(ts1) / 100);
				holder.textView1.setTextScaleX((float)(ts1) / 100);
				holder.textView2.setTextScaleX((float)(ts1) / 100);
				holder.textView3.setTextScaleX((float)(ts1) / 100);
			}
			
			return lay;

		}

	}
}
