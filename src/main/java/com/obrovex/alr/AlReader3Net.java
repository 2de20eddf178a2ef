/*
 * Shows the recent-files list from a database cursor and lets the user pick a book: tapping a row,
 * or confirming on the properties screen, returns the file name as the FILE extra with RESULT_OK
 * and closes the screen. init_list swaps in a fresh cursor and a new FileAdapter, which builds
 * OneFileItem rows from that cursor when asked. It runs at creation, after a single delete, and
 * from onTaskComplete once a background clean-up job started from the options menu finishes. The
 * Open file menu item ends with RESULT_FIRST_USER instead. On devices without touch input, the
 * left/right D-pad opens the row's context menu.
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
import com.obteVo.TitleView;

import java.io.File;

public class AlReader3Net extends ListActivity implements OnTaskCompleteListener {
	
	public static final int REQUEST_FILEPROPERTY = 1;
	private static final int CM_DELETE_ID = Menu.FIRST;
	private static final int CM_PROPERTY_ID = Menu.FIRST + 1;
	
	private FileAdapter fileAdapter = null;
	private AsyncTaskManager mAsyncTaskManager;
	
	private Cursor mCursor;

	/**
	 * One display row built from a cursor row: the raw id, name, position and size, plus derived
	 * text: percent and page count in info0, a short display name in pname and a formatted date in
	 * info1.
	 */
	public class OneFileItem {
		public String name = null;
		public int id = 0;
		public int size = 0;
		public int pos = 0;
		public String pname = null;
		public String info0 = null;
		public String info1 = null;
		
		private Time myTime = new Time(Time.getCurrentTimezone());
		
		public OneFileItem(int Id, String Name, String PName, int Pos, int Size, long time) {
			id = Id;
			name = Name;
			pos = Pos;
			size = Size;
			 
			// The page-size preference is used as a power-of-two shift; only 9 to 12 are accepted,
			// and any other value turns the page count off.
			int psize = PrefManager.getInt(R.string.keymain_pagesize);

			switch (psize) {
			case 9: case 10: case 11: case 12:
				break;
			default:
				psize = 0;
			}

			// Read percentage to two decimals, e.g. pos 250 of size 1000 gives "25.00%"; a size of
			// zero or less gives "0.00%" rather than dividing by zero.
			info0 = String.format("%.2f%%", size <= 0 ? 0.0f : (float) (pos *100.0f)/ (float) size);
			// Page count is size shifted right by psize plus one from the conditional, e.g. size
			// 5000 with psize 10 gives 4 + 1 = 5 pages, followed by the localized word for pages.
			if (psize != 0) info0 += String.format(", %d %s",(size >> psize) + (((1 << psize) - ((size) & ((1 << psize) - 1)) > 0) ? 1 : 0), AlApp.main_context.getString(R.string.recentfiles_pages));
		
			// Without a stored display name, the part of name after the last '/' is shown, so
			// "/sdcard/b/x.fb2" becomes "x.fb2"; a name with no slash is kept whole.
			if (PName == null || PName.length() == 0) {
				pname = name;
				int i = name.lastIndexOf((int) '/');
				if (i != -1) pname = name.substring(i + 1, name.length());
			} else pname = PName;
		
			// time is taken as epoch milliseconds and formatted with strftime-style fields,
			// two-digit year first.
			myTime.set(time);
			info1 = myTime.format("%y-%m-%d %H:%M");
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		
        super.onCreate(savedInstanceState);
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

    	mAsyncTaskManager = new AsyncTaskManager(this, this); 
    	// Passes the object retained by the previous activity instance, if any, to the task
    	// manager.
    	mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
        registerForContextMenu(getListView());
        
       	init_list();
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
           // When the menu carries no adapter info, the list's selected position is used instead,
           // both here and below.
           AdapterView.AdapterContextMenuInfo acmi = (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
           
           boolean f = true;
           
           if (item.getItemId() == CM_DELETE_ID) {
        	   long id = fileAdapter.getItemId(acmi != null ? acmi.position : getListView().getSelectedItemPosition());

        	   // A false result only shows a toast; the list is reloaded either way, and the
        	   // screen closes once no rows remain.
        	   boolean res = AlApp.main_DB.RecentdelDeletedNum(id);
        	   if (!res) Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();

        	   init_list();
        	   if (fileAdapter.getCount() == 0) finish();
           } else {
        	   if (item.getItemId() == CM_PROPERTY_ID) {
        		   Intent data = new Intent(this, AlReader3Properties.class);
        		   data.putExtra("LAST", ((OneFileItem) fileAdapter.getItem(acmi != null ? acmi.position : getListView().getSelectedItemPosition())).name);
        		   startActivityForResult(data, REQUEST_FILEPROPERTY);
        	   }
        	   // The properties item also goes on to the base handler, whose result becomes the
        	   // return value.
        	   f = super.onContextItemSelected(item);
           }
           return f;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the properties screen's result is handled: on RESULT_OK with a FILE extra, that
		// file is returned to this activity's own caller.
		switch (requestCode) {
		case REQUEST_FILEPROPERTY:
			if (resultCode == RESULT_OK) {
				
				String fname = null;
				if (data != null) {
					fname = data.getExtras().getString("FILE");
				}
								
				if (fname != null) loadFile(fname);
			}
		}
	}

	/**
	 * Passes the chosen name back as the FILE extra and closes the list.
	 */
	private void loadFile(String fname) {
		Intent data = new Intent();
		data.putExtra("FILE", fname);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		OneFileItem of = (OneFileItem) fileAdapter.getItem(position);
		loadFile(of.name);
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int num_str;
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menuInfo != null)
			num_str = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			else num_str = getListView().getSelectedItemPosition();
		
		if ( num_str != -1) {
			menu.setHeaderTitle(R.string.contextmenu_title);
			menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
		
			// the currently opened book cannot be deleted from the list
			int id = -1;
			// Only when isBookOpened() returns 2 is the open book's database id compared;
			// otherwise id stays -1.
			if (AlApp.ourInstance.isBookOpened() == 2) id = AlApp.main_book.book_idbase0;
			long itemId = menuInfo != null ? ((AdapterView.AdapterContextMenuInfo) menuInfo).id : fileAdapter.getItemId(num_str);
			if (itemId != id) menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
		}
			
	}
	
    /**
     * Fetches a new recent-files cursor and builds a new adapter each time; the adapter reads
     * mCursor directly, so the two are replaced together.
     */
    private void init_list() {
    	mCursor = AlApp.main_DB.getRecentCursor(false);
		// getItem and getItemId reposition the cursor themselves, so this only sets a starting
		// point.
		mCursor.moveToFirst();

		fileAdapter = new FileAdapter(AlApp.main_context);
        setListAdapter(fileAdapter);
        
        fileAdapter.notifyDataSetChanged();
    }

	/**
	 * List adapter over the activity's mCursor; each getItem call moves that shared cursor and
	 * builds a new OneFileItem, which also rereads the page-size preference.
	 */
	public class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		
        public FileAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context. getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        }

		public int getCount() {
	        return mCursor.getCount();
		}

		public Object getItem(int position) {
			mCursor.moveToPosition(position);
			// Column order used: 0 id, 1 file name, 2 time, 3 position, 4 size, 5 display name.
			OneFileItem of = new OneFileItem(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(5), mCursor.getInt(3), mCursor.getInt(4), mCursor.getLong(2));
			return of;
		}

		public long getItemId(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getInt(0);
		}

        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	// Row views are recycled: a newly inflated layout gets a ViewHolder stored as its tag,
        	// and a reused convertView hands its holder back.
        	AlReader3GridOpenFile.ViewHolder holder;
        	View lay = convertView;

        	if (lay == null) {
        		lay = mInflater.inflate(R.layout.openfile_item, null, true);
        		holder = new AlReader3GridOpenFile.ViewHolder();
        		holder.textMain = (TitleView) lay.findViewById(R.id.textFileList0);
        		holder.textLastTime = (TextView) lay.findViewById(R.id.textFileList1);
        		holder.textType = (TextView) lay.findViewById(R.id.textFileList2);
        		holder.linearLayout = (LinearLayout) lay.findViewById(R.id.linearLayout3);
        		holder.imageView = (ImageView) lay.findViewById(R.id.imageFileList);
        		lay.setTag(holder);
        	} else {
        		holder = (AlReader3GridOpenFile.ViewHolder) lay.getTag();
        	}
        	
			APIWrap.setFilterImageView(holder.imageView);

        	String rfile;
        	
        	OneFileItem of = (OneFileItem) getItem(position); 
        	
        	// only the part before ':' is checked as a file on disk
        	if (of.name.indexOf((int) ':') != -1)
        		rfile = of.name.substring(0, of.name.indexOf((int) ':'));
        	else
        		rfile = of.name;
        	
        	File f = new File(rfile);
        	if (f.exists()) {
        		// The icon shows whether the file part of the name exists on disk.
        		holder.imageView.setImageResource(R.drawable.il003);
        	} else {
        		holder.imageView.setImageResource(R.drawable.il002);
        	}
        	holder.textMain.setText(of.pname);
        	holder.textLastTime.setText(of.info0);
        	holder.textType.setText(of.info1);

        	// Font size offsets use a 22 dp base for the title and 15 dp for the two info lines,
        	// never below 5; e.g. an offset of -20 gives 2, which is raised to 5. An offset of
        	// zero leaves the layout's own size.
        	int ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
        	if (ts1  != 0)
        		holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  22 + ts1 < 5 ? 5 : 22 + ts1);
        	ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
        	if (ts1  != 0) {
        		holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  15 + ts1 < 5 ? 5 : 15 + ts1);
        		holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  15 + ts1 < 5 ? 5 : 15 + ts1);
        	}
            // A width of 90 leaves the horizontal scale untouched; any other value scales by
            // value/100, e.g. 80 gives 0.8.
            ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_width);
            if (ts1 != 90) {
            	holder.textMain.setTextScaleX(ts1/100.0f);
            	holder.textLastTime.setTextScaleX(ts1/100.0f);
            	holder.textType.setTextScaleX(ts1/100.0f);
            }
        	
        	return lay;
        }
    }

    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.recentmenu, menu);


		APIWrap.setMenuColor(this, menu, false);
    
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
    	switch (item.getItemId()) {
    	case R.id.bookmark_deletedall:
    		// Both clean-up jobs run through the task manager; when one ends, onTaskComplete
    		// reloads the list.
    		mAsyncTaskManager.setupTask(new Task(Task.TASK_RECENT_DELETEALL), null);
    		break;
    	case R.id.recentmenu_removedeleted:
    		mAsyncTaskManager.setupTask(new Task(Task.TASK_RECENT_DELETEDELETED), null);
    		break;
    	case R.id.mainmenu_open_file:
    		// RESULT_FIRST_USER with no data sets this exit apart from a chosen file, which comes
    		// back as RESULT_OK with FILE.
    		setResult(RESULT_FIRST_USER);
        	finish();
        	break;
    	default:
    		return false;
    	}
    	
        return true;
    }
    
	/**
	 * Called by the task manager when a job finishes; init_list fetches a new cursor so removed
	 * rows disappear.
	 */
	public void  onTaskComplete (Task task) {
		init_list(); 
	}
	
	public void onResume() {
		super.onResume();
		
		APIWrap.setOnResume(this, true);
	}

	/**
	 * Without touch input, left/right D-pad presses are consumed on key down and open the list's
	 * context menu on key up; all other keys go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				openContextMenu(getListView()); 
				return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
