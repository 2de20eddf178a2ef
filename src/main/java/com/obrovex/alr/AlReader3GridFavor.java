/*
 * Shows the favorites list from a database cursor, one row per file with its display name, a text
 * from main_DB, a formatted time and, for some book formats, a cover. init_list closes any old
 * cursor, opens a new one and wraps it in a fresh FileAdapter, whose getView builds a OneFileItem
 * from the current row on every call. onCreate does not fill the list: init_list runs when the
 * starting intent carries a true LAST extra, after a row is deleted and after each background task
 * ends. Choosing a row, or a file returned from the properties screen, finishes with RESULT_OK and
 * the file name in FILE.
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

public class AlReader3GridFavor extends ListActivity implements OnTaskCompleteListener {
	public static final int REQUEST_FILEPROPERTY = 1;
	
	/**
	 * One favorites row as read from the cursor; the constructor computes all display texts at
	 * once, including a database lookup for info0, so every getItem call repeats that lookup.
	 */
	public class OneFileItem {
		public int id = 0;
		public String fname = null;
		public String pname = null;
		public boolean isCover = false;		
		
		public long tm = 0;
		
		public String info0 = null;
		public String info1 = null;
		public String info3 = null;
		
		private Time myTime = new Time(Time.getCurrentTimezone());
		
		public OneFileItem(int fileId, String fileName, String parentName, long time) {
			id = fileId;
			fname = fileName;
			pname = parentName;
			tm = time;
			
			info3 = fileName;
			
			
			// info0 is whatever main_DB.getLastTimeFile returns for this file name; it is shown as
			// the second text line.
			info0 = AlApp.main_DB.getLastTimeFile(fname);
				
			
			// The time column is taken as milliseconds; %y gives a two-digit year, so the text has
			// the form yy-mm-dd HH:MM in the device's current time zone.
			myTime.set(time);
			info1 = myTime.format("%y-%m-%d %H:%M");

			String suff = AlReader3OpenFile.getFileSufix(fname).toLowerCase();	
			
			// Covers are looked for only in FB2, FBZ and EPUB files and in ZIP files whose lowered
			// name ends with ".fb2.zip", so "book.FB2.zip" qualifies too.
			isCover = false;
			
			if ("FB2".equalsIgnoreCase(suff)) {
				isCover = true;
			} else if ("FBZ".equalsIgnoreCase(suff)) {
				isCover = true;
			} else if ("EPUB".equalsIgnoreCase(suff)) {
				isCover = true;
			} else if ("ZIP".equalsIgnoreCase(suff) && fname.toLowerCase().endsWith(".fb2.zip")) {
				isCover = true;
			}
		}		
	}
	
	
	/**
	 * Adapter over the activity's mCursor; it keeps no rows of its own, so every call moves the
	 * shared cursor and relies on init_list having set it.
	 */
	public class FileAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
        public FileAdapter(Context context) {
        	mContext = context;
        	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
		public int getCount() {
            return mCursor.getCount();
        }

        @Override
		public Object getItem(int position) {
            // Columns are read by index: 0 id, 1 file name, 2 display name, 3 time; a new item is
            // built on each call.
            mCursor.moveToPosition(position);

            OneFileItem of = new OneFileItem (
            		mCursor.getInt(0),
            		mCursor.getString(1),
            		mCursor.getString(2),
            		mCursor.getLong(3)
            	);

            return of;
        }

        @Override
		public long getItemId(int position) {
            mCursor.moveToPosition(position);
            // The id handed to the list, and used by delete, is the database id from column 0, not
            // the position.
            return mCursor.getInt(0);
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lay = convertView;
			AlReader3OpenFile.ViewHolder holder;
			
            // Rows are recycled: a view is inflated only when the list offers none, and the holder
            // kept in its tag avoids repeated findViewById calls.
            if (lay == null) {
    			lay = mInflater.inflate(R.layout.openfile_item, null, true);
    			holder = new AlReader3OpenFile.ViewHolder();    			
    			holder.textView0 = (TextView) lay.findViewById(R.id.textFileList0);
    			holder.textView1 = (TextView) lay.findViewById(R.id.textFileList1);
    			holder.textView2 = (TextView) lay.findViewById(R.id.textFileList2);
    			holder.textView3 = (TextView) lay.findViewById(R.id.textFileList3);
    			holder.linearLayout = (LinearLayout) lay.findViewById(R.id.linearLayout3);    			
    			holder.imageView = (ImageView) lay.findViewById(R.id.imageFileList);
    			
				lay.setTag(holder);
            } else {
            	holder = (AlReader3OpenFile.ViewHolder) lay.getTag();
            }

            APIWrap.setFilterImageView(holder.imageView);
            
			OneFileItem of = (OneFileItem) getItem(position);			
			
			// Image width and row height follow useCover, which onResume sets from preferences; a
			// row gets the taller height only when covers are on and its format can hold one.
			holder.imageView.setMinimumWidth(useCover ? fullImageWidth : normalImageWidth);
			
			if (of.isCover) {
				if (useCover) {
		    		holder.linearLayout.setMinimumHeight(fullLayerHeight);
				} else {
					holder.linearLayout.setMinimumHeight(normalLayerHeight);
				}
			} else {
				holder.linearLayout.setMinimumHeight(normalLayerHeight);
			}

			String rfile;
			
			// A name with ':' points inside an archive; only the part before the first ':' is
			// checked on disk, e.g. "/sdcard/a.zip:b.fb2" checks "/sdcard/a.zip".
			if (of.fname.indexOf(':') != -1)
				rfile = of.fname.substring(0, of.fname.indexOf(':'));
			else
				rfile = of.fname;
			
			// Length and modification time go to CoverManager with the name; they are read even
			// for a missing file, where File gives 0 for both.
			File f = new File(rfile);
	        boolean fex = f.exists();
	        int		sz  = (int) f.length();
	        long	dt  = (int) f.lastModified();
	        
			// The full-name line (info3) is hidden when the full name already ends with the
			// display name, e.g. "/books/a.fb2" shown as "a.fb2".
			if (of.fname.endsWith(of.pname)) {
				holder.textView3.setVisibility(View.GONE);
			} else {
				holder.textView3.setVisibility(View.VISIBLE);
				holder.textView3.setText(of.info3);
			}
			
			// The image tag is set to the file name before a cover load and cleared on every other
			// path, so a recycled view never keeps the name of a row it no longer shows.
			if (useCover && of.isCover) {
				
		        if (fex) {
					holder.imageView.setTag(of.fname);
					CoverManager.INSTANCE.loadBitmap(of.fname, holder, sz, dt, false, true);
				} else {
					holder.imageView.setTag(null);
					// A missing file shows il006 whether or not covers are on; an existing file
					// without a cover shows il003.
					holder.imageView.setImageResource(R.drawable.il006);
				}
			} else {
				holder.imageView.setTag(null);
				holder.imageView.setImageResource(fex ? R.drawable.il003 : R.drawable.il006);
			}

			holder.textView0.setText(of.pname);
			holder.textView1.setText(of.info0);			
			holder.textView2.setText(of.info1);			
			
			// Preference values are offsets from base sizes in dp, 22 for the title and 15 for the
			// other lines, clamped at 5; e.g. an offset of -20 gives 2, raised to 5. Zero leaves
			// the layout's sizes unchanged.
			int ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
			if (ts1 != 0) {
				int ts0 = 22 + ts1;
				if (ts0 < 5)
					ts0 = 5; 
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
			}
			
			ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
			if (ts1 != 0) {
				int ts0 = 15 + ts1;
				if (ts0 < 5)
					ts0 = 5; 
				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
				holder.textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts0);
			}
			
			// The width value is a percentage turned into a horizontal text scale, e.g. 80 gives
			// 0.8; 90 leaves the scale untouched.
			int tw = PrefManager.getInt(R.string.keyoptuser_dialog_width);
			if (tw != 90) {
				holder.textView0.setTextScaleX(tw / 100.f);
				holder.textView1.setTextScaleX(tw / 100.f);
				holder.textView2.setTextScaleX(tw / 100.f);	
				holder.textView3.setTextScaleX(tw / 100.f);
			}				
			
			return lay;
		}
    }	

	// Menu item ids
    private static final int CM_DELETE_ID = 1;
    private static final int CM_PROPERTY_ID = 2;
	
	/**
	 * Shared with FileAdapter, which reads it directly; init_list replaces it and onDestroy closes
	 * it.
	 */
	private Cursor mCursor;
	private FileAdapter fileAdapter = null;
	/**
	 * Pixel sizes set once in onCreate; the two heights add 6 dp of padding to the cover height.
	 */
	private int normalLayerHeight = 0;
	private int fullLayerHeight = 0;
	private int normalImageWidth = 0;
	private int fullImageWidth = 0;
	/**
	 * Set by onResume from the cover preference; modes 1 to 3 turn covers on.
	 */
	private boolean useCover = false;
	
	private AsyncTaskManager mAsyncTaskManager;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        
        APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.openfile, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(getListView());      
        
        // The +0.5 rounds 6 dp to the nearest pixel, e.g. density 2.25 gives 13.5 + 0.5 = 14 px
        // added to the cover height.
        normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (AlApp.main_metrics.density * 6 + 0.5f);
        fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (AlApp.main_metrics.density * 6 + 0.5f);
        normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
        fullImageWidth = AlApp.ourInstance.getCoverWidthFull();        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == CM_DELETE_ID) {
        	// Without menu info (keyboard use) the selected position is used; the list is rebuilt
        	// even when the delete fails, so it always matches the database.
        	long id = fileAdapter.getItemId(info != null ? info.position : getListView().getSelectedItemPosition());
        	boolean res = AlApp.getMainFavor().FavordelDeletedNum(id);
        	if (!res)
        		Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();

        	init_list();
            return true;
        } else if (item.getItemId() == CM_PROPERTY_ID) {
        	
        	// The properties screen gets the file name in LAST and NF set to true; if it returns
        	// OK with FILE, onActivityResult opens that file.
        	Intent data = new Intent(this, 	AlReader3Properties.class);
        	
            OneFileItem of = (OneFileItem) fileAdapter.getItem(
            		info != null ? info.position : getListView().getSelectedItemPosition());        	
        	
            data.putExtra("LAST", of.fname);
        	data.putExtra("NF", true);
        	startActivityForResult(data, REQUEST_FILEPROPERTY);	            
        }

        return super.onContextItemSelected(item);

    }	
    

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Without menu info the selected row is used; -1 means nothing is selected, and then the
        // menu gets no items.
        int num_str;
        if (menuInfo != null)
        	num_str =  ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        else
        	num_str = getListView().getSelectedItemPosition();
        
        if (num_str != -1) {
	    	menu.setHeaderTitle(R.string.contextmenu_title);
            menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
            menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
        }
    }    


   /**
    * The old cursor is closed before a new one is fetched; an empty favorites list finishes the
    * activity, so deleting the last row or clearing all also closes the screen.
    */
   private void init_list() {
	   if (mCursor != null) mCursor.close();
	   mCursor = AlApp.getMainFavor().getFavorCursor(false);
       mCursor.moveToFirst();
       
	   fileAdapter = new FileAdapter(AlApp.main_context);
       setListAdapter(fileAdapter);
       fileAdapter.notifyDataSetChanged();	   

       if (fileAdapter.getCount() == 0)
           finish();
       
   }
   
   
   /**
    * The list is built only when the intent carries LAST as true; the extra is then removed so a
    * later onStart with the same intent does not rebuild it. Errors are printed and otherwise
    * ignored.
    */
   private void readIntent(Intent intent) {
       if (intent == null)
       	return;

       try {
       	Bundle b = intent.getExtras();
       	if (b != null) {
       		Boolean r = b.getBoolean("LAST");
       		if (r != null && r)
       			init_list();
       	}
       	intent.removeExtra("LAST");
       } catch (Exception e) {
       	e.printStackTrace();
       }
   }
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	readIntent(getIntent());
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }    

    @Override
    protected void onDestroy() {
    	if (mCursor != null) mCursor.close();
    	super.onDestroy();
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
	    // A new intent goes through the same LAST check before the base class handles it.
	    readIntent(intent);
        super.onNewIntent(intent);
	}    

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);

       getMenuInflater().inflate(R.menu.recentmenu, menu);

       APIWrap.setMenuColor(this, menu, false);
       
       return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
       
   		// Clear-all and remove-deleted run as background tasks, and onTaskComplete rebuilds the
   		// list afterwards; unknown items return false.
   		switch (item.getItemId()) {
           case R.id.bookmark_deletedall:
               mAsyncTaskManager.setupTask(new Task(Task.TASK_FAVOR_DELETEALL), null);
           	   break;
   		case R.id.mainmenu_open_file:
			// Finishes with result code 1 and no data.
			setResult(1);
			finish();
			break;
           case R.id.recentmenu_removedeleted:
               mAsyncTaskManager.setupTask(new Task(Task.TASK_FAVOR_DELETEDELETED), null);
           	   break;
           default:
       	    	result = false;
               break;
   		}

   		return result;
   }    
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful properties result with a FILE extra opens a file; a result without
        // data does nothing.
        if ((requestCode == REQUEST_FILEPROPERTY) && (resultCode == RESULT_OK)) {
        	
        	String fname = null;
        	if (data != null)
        		fname = data.getExtras().getString("FILE");
        	if (fname != null)
        		loadFile (fname);
        }		
	}	
    
    
    /**
     * Hands the chosen name back to the caller in FILE with RESULT_OK and closes the screen.
     */
    private void loadFile (String fname) {
    	Intent data = new Intent();
    	data.putExtra("FILE", fname);
    	
        setResult(RESULT_OK, data);
        finish();    	
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {

    	
    	OneFileItem of = (OneFileItem) fileAdapter.getItem(position);
    	loadFile (of.fname);
    }

	@Override
	public void onTaskComplete(Task task) {
		// Every finished task, whatever its kind, rebuilds the list from a fresh cursor.
		init_list();
	}	
	

    @Override
    public void onResume() {

    	super.onResume();
    	
    	APIWrap.setOnResume(this, true);

	  	// Mode 0 turns covers off with il003 as placeholder; modes 1 to 3 turn them on with a
	  	// placeholder picked by isDevice0; any other value leaves useCover as it was.
	  	switch (PrefManager.isCoverShow()) {
	    	case 0:
	    		useCover = false;
	    		CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
	    		break;
	    	case 1:
	    		useCover = true;
	      		CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc1 : R.drawable.bc2, true);
	    		break;
	    	case 2:
	    		useCover = true;
	      		CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2, true);
	    		break;
	    	case 3:
	    		useCover = true;
	      		CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3, true);
	    		break;
	    	default:
	    		break;
			}	    	
    }	    
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// On non-touch devices left and right are swallowed on key down and open the row's context
    	// menu on key up, so both handlers must treat the same keys.
    	if (!AlApp.is_touch)
    		switch (keyCode) {
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			return true;
    		}
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

    	if (!AlApp.is_touch)
    		switch (keyCode) {
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			openContextMenu(getListView());
    			return true;
    		}
    	
    	return super.onKeyUp(keyCode, event);
    }	
}
