/*
 * Shows a list-based file picker for book files, both from the device file system and from inside
 * zip archives, and hands the chosen path back to the caller as the "FILE" extra. Navigation goes
 * through initPath0. It rebuilds arr_list from a directory listing or from AlApp.zipList, sorts
 * it, puts a ".." row first and refreshes FileAdapter; getUP trims one path level. The fields
 * Ndirectory/Nfilename0, Adirectory/Afilename0 and isArchive hold where the user is, and
 * OneFileItem and FileAdapter read them directly. Zip files are scanned either inline or through
 * AsyncTaskManager, and onTaskComplete then returns the single entry or switches into archive
 * mode.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class AlReader3OpenFile extends ListActivity implements OnTaskCompleteListener {
	/**
	 * PATH_ROOT is both the root path and the separator inserted when joining a directory and a
	 * name; PATH_UP is the name of the synthetic parent row.
	 */
	public final static String PATH_ROOT = "/";
	public final static String PATH_UP = "..";

	/**
	 * Item ids for the long-press context menu built in onCreateContextMenu.
	 */
	private static final int CM_DELETE_ID = 1;
	private static final int CM_PROPERTY_ID = 2;
	
	/**
	 * Request code for the properties screen; onContextItemSelected passes the literal 1, which
	 * equals this value.
	 */
	public final static int REQUEST_FILEPROPERTY = 1;
	
	/**
	 * Extra key with two uses: an incoming boolean that asks for the list to open at the last
	 * book, and the outgoing string path sent to the properties screen.
	 */
	public final static String COMM_LAST = "LAST";
	
	/**
	 * Drawable ids used as row icons; ICON_NONE (0) is the default before the OneFileItem
	 * constructor picks one.
	 */
	public static final int ICON_NONE = 0;
	public static final int ICON_DIR = R.drawable.il001;
	public static final int ICON_UNK = R.drawable.il002;
	public static final int ICON_BOOK = R.drawable.il003;
	public static final int ICON_ZIP = R.drawable.il004;
	public static final int ICON_UP = R.drawable.il005;
	public static final int ICON_BOOKDEL = R.drawable.il006;
	public static final int ICON_BOOKZIP = R.drawable.il009;
	public static final int ICON_BOOKMARK = R.drawable.il010;
	
	private FileAdapter fileAdapter = null;
	public  static ListView lw;

	/**
	 * Selects which pair of path fields is current: false means the file system (Ndirectory), true
	 * means inside the zip named by Nfilename0 (Adirectory).
	 */
	private boolean isArchive = false;

	private Menu mMenu;
	/**
	 * Index of the row drawn underlined because the last opened book is at or below it; -1 means
	 * no row.
	 */
	private int active = -1;
	/**
	 * Sort key read by OneFileItem.compareTo: 0 name, 1 time ascending, 2 size ascending, 5 time
	 * descending, 6 size descending; persisted in bits 20-22 of a preference int.
	 */
	private int mSort;
	/**
	 * Backing list for FileAdapter. Whenever isArchive is true or Ndirectory is not "/", index 0
	 * holds the ".." row, and reSort and goUpDir depend on that.
	 */
	private ArrayList <OneFileItem> arr_list = new ArrayList <OneFileItem> ();
	
	/**
	 * Row heights and image widths in pixels, filled once in onCreate and chosen per row in
	 * getView according to useCover.
	 */
	private int normalLayerHeight = 0;
	private int fullLayerHeight = 0;
	private int normalImageWidth = 0;
	private int fullImageWidth = 0;
	
	/**
	 * Full path sent to the properties screen, kept so onActivityResult can fall back to it when
	 * no "FILE" extra comes back.
	 */
	private String resultForPropertyFile = null;
	
	/**
	 * Current directory, with no trailing slash except for the root "/"; null until the first
	 * initPath0.
	 */
	private String Ndirectory = null;
	/**
	 * Path of the last opened book with any ":"-suffix removed; initPath0 uses it to choose the
	 * underlined row.
	 */
	private String lastFileName = null;
	/**
	 * Directory inside the open archive, in the same "/"-rooted, no-trailing-slash form as
	 * Ndirectory.
	 */
	private String Adirectory = null;
	/**
	 * Name to scroll to after a listing in the file system, usually the directory just left; while
	 * isArchive is true it also holds the archive's file name used to build paths.
	 */
	private String Nfilename0 = null;
	/**
	 * Name to scroll to inside the archive after going up a level.
	 */
	private String Afilename0 = null;
	
	private AsyncTaskManager mAsyncTaskManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);
		
		getListView().setFocusableInTouchMode(true);
		registerForContextMenu(getListView());

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Hands over whatever object was retained across the last configuration change, so a zip
        // scan that was running can be picked up again.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		fileAdapter = new FileAdapter(AlApp.main_context);

		// Extracts bits 20-22, e.g. a stored 0x00500000 shifts to 5 and masks to 5, which is
		// descending by time.
		mSort = PrefManager.getInt(R.string.keyoptuser_custom) >> 20;
		mSort &= 0x07;
		
		// Adds 6 dp of padding converted to pixels and rounded; at density 2.0 this is (int)(12 +
		// 0.5) = 12.
		normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int) (6 * AlApp.main_metrics.density + 0.5f);
		fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int) (6 * AlApp.main_metrics.density + 0.5f);
		normalImageWidth =  AlApp.ourInstance.getCoverWidthNormal();
		fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, but readIntent removes its extra after use, so returning from
		// another screen does not reset the listing.
		readIntent(getIntent());
	}

	@Override
    public void onPause() {
    	// Preferences such as the sort bits are written out before the activity can be stopped.
    	PrefManager.write_all();
    	super.onPause();
    	
    	System.gc();
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		readIntent(intent);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int num_str;
		boolean is_header = false;
		
		// Falls back to the list's selected position when no adapter info comes with the menu.
		if(menuInfo != null) {
			num_str = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		} else num_str = getListView().getSelectedItemPosition();
		
		if (num_str != AdapterView.INVALID_POSITION) {
			OneFileItem f = (OneFileItem) fileAdapter.getItem(num_str);

			// Properties are offered only for file rows; delete is offered for every row outside
			// an archive, directories included.
			if (!f.dir) {
				is_header = true;

				menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource
						.getString(R.string.openfilemenu_propertyfile));
			}
		
			if (!isArchive) {
				is_header = true;
				menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));		
			}
			// The header is set only when at least one item was added, e.g. not for a directory
			// row inside an archive.
			if (is_header)
				menu.setHeaderTitle(R.string.contextmenu_title);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi;
		
		acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if(item.getItemId() == CM_DELETE_ID) {
			// Joins directory and name, e.g. "/sdcard" + "/" + "a.fb2"; at the root Ndirectory
			// already ends with "/", giving "/a.fb2".
			String fn = arr_list.get((acmi != null ? acmi.position : getListView().getSelectedItemPosition())).name;
			
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				fn = PATH_ROOT + fn;
			}
			fn = Ndirectory + fn;
			
			boolean res = false;
			File	f = new File(fn);
			String s = AlApp.ourInstance.getOpenFileName();
			
			// the currently opened book is never deleted
			if(f.canWrite() && ((s == null) || !(s.startsWith(fn)))) {
				// File.delete fails on a non-empty directory, which also leads to the error toast
				// below.
				res = f.delete();
			}
			if (!res)
				Toast.makeText(this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();
			
			// A null name with isDir false empties the list and lists Ndirectory again without
			// changing it.
			initPath0(null, false, 0);
			return true;
		}
		
		if(item.getItemId() == CM_PROPERTY_ID) {

			// Builds the same form as setOpenFileIntent, e.g. "/sdcard/x.zip:/sub/a.fb2" inside an
			// archive or "/sdcard/a.fb2" outside one.
			resultForPropertyFile = Ndirectory;

			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				resultForPropertyFile += PATH_ROOT;
			}
			if(isArchive) {
				resultForPropertyFile += Nfilename0;
				resultForPropertyFile += ":";
				resultForPropertyFile += Adirectory;
				
				if(!PATH_ROOT.equalsIgnoreCase(Adirectory))
					resultForPropertyFile += PATH_ROOT;
			}
			
			resultForPropertyFile += (arr_list.get((acmi != null ? acmi.position : getListView().getSelectedItemPosition())).name);
			
			startActivityForResult(new Intent(this, AlReader3Properties.class).putExtra(AlReader3OpenFile.COMM_LAST, resultForPropertyFile), 1);
		}		
		
		// The property branch falls through here, so the result comes from the superclass rather
		// than true.
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A positive result from the properties screen opens the file at once: the returned "FILE"
		// path if there is one, otherwise the path that was sent.
		if (requestCode == REQUEST_FILEPROPERTY) {
			
			if (resultForPropertyFile != null) {
				if (resultCode == RESULT_OK) {
					String fname = null;
					
					if (data != null) {
						fname = data.getExtras().getString("FILE");
					}
						
					if (fname == null) fname = resultForPropertyFile;
					
					setOpenFileIntent(fname,true);
				}
			}
		}
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.openmenu, menu);
		
		APIWrap.setMenuColor(this, menu, false);
		
		mMenu = menu;
		// Exactly one of the first two inflated menu items is visible, depending on bit 0x800 of a
		// preference; the same bit makes Back go up a directory in onKeyUp.
		setCustomVisibleMenu();

		// Ticks the item that matches the stored sort; any other value leaves the checked states
		// as inflated.
		switch (mSort) {
			case	0:	mMenu.findItem(R.id.openmenu_sort1).setChecked(true);
						mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
						break;
			case	1:	mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort2).setChecked(true);
						mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
						break;
			case	2:	mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort3).setChecked(true);
						mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
						mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
						break;		
		case	5:	mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort6).setChecked(true);
					mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
					break;
		case	6:	mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
					mMenu.findItem(R.id.openmenu_sort7).setChecked(true);
					break;			
		}		
				
		return true;
	}
	private void setCustomVisibleMenu() {
		if (mMenu != null) {
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) { 
				mMenu.getItem(0).setVisible(true);
				mMenu.getItem(1).setVisible(false);
			} else {	
				mMenu.getItem(1).setVisible(true);
				mMenu.getItem(0).setVisible(false);
			}
		}
	}
	/**
	 * Depends on row 0 being ".." whenever the condition holds, so opening it runs getUP through
	 * initPath0. Returns false at the file-system root, which lets Back fall through to the
	 * default handling.
	 */
	private boolean goUpDir() {
		if (isArchive || !(Ndirectory.contentEquals(PATH_ROOT))) {
			OneFileItem of = (OneFileItem) fileAdapter.getItem(0);
			initPath0(of.name, of.dir, of.size);
			return true;
		}

		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case	R.id.openmenu_closedialog:
				finish();
			break;
		case R.id.openmenu_supdir:
				goUpDir();
				break;
		case R.id.mainmenu_open_file:
				// Result code 1, which differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the
				// caller can tell this choice apart from a picked file.
				setResult(1);
				finish();
				break;
		case	R.id.openmenu_sort1:
				mMenu.findItem(R.id.openmenu_sort1).setChecked(true);
				mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
				// Clears bits 20-22 and stores the new value, e.g. the size choice ORs in 2 << 20
				// = 0x200000; mSort is set only after this so reSort uses the new key.
				mSort = PrefManager.getInt(R.string.keyoptuser_custom) & ~(0x07 << 20);
				PrefManager.setInt(R.string.keyoptuser_custom, mSort);
				mSort = 0; 
				reSort(); 				
				break;
		case	R.id.openmenu_sort2:
				mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort2).setChecked(true);
				mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
				mSort = PrefManager.getInt(R.string.keyoptuser_custom) & ~(0x07 << 20);
				PrefManager.setInt(R.string.keyoptuser_custom, mSort | (1 << 20));
				mSort = 1;
				reSort(); 
				break;
		case	R.id.openmenu_sort3:
				mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort3).setChecked(true);
				mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
				mSort = PrefManager.getInt(R.string.keyoptuser_custom) & ~(0x07 << 20);
				PrefManager.setInt(R.string.keyoptuser_custom, mSort | (2 << 20));
				mSort = 2;
				reSort(); 
				break;
		case	R.id.openmenu_sort6:
				mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort6).setChecked(true);
				mMenu.findItem(R.id.openmenu_sort7).setChecked(false);
				mSort = PrefManager.getInt(R.string.keyoptuser_custom) & ~(0x07 << 20);
				PrefManager.setInt(R.string.keyoptuser_custom, mSort | (5 << 20));
				mSort = 5;
				reSort(); 
				break;
		case	R.id.openmenu_sort7:
				mMenu.findItem(R.id.openmenu_sort1).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort2).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort3).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort6).setChecked(false);
				mMenu.findItem(R.id.openmenu_sort7).setChecked(true);
				mSort = PrefManager.getInt(R.string.keyoptuser_custom) & ~(0x07 << 20);
				PrefManager.setInt(R.string.keyoptuser_custom, mSort | (6 << 20));
				mSort = 6;
				reSort(); 
				break;
		default:
			result =  false;
		}
			
		return result;
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Every row goes through initPath0: directories and ".." are entered, zip files scanned,
		// and other files returned.
		OneFileItem of = (OneFileItem) fileAdapter.getItem(position);
		initPath0(of.name, of.dir, of.size);
	}

	/**
	 * Moves one level up and remembers the name of the level left so it can be selected again.
	 * E.g. "/sdcard/books" becomes "/sdcard" with Nfilename0 "books", and "/sdcard" becomes "/"
	 * with Nfilename0 "sdcard". At the archive root it only leaves archive mode, so Nfilename0
	 * still names the zip and it is reselected.
	 */
	public void getUP() {
		if(isArchive) {
			if(Adirectory.equalsIgnoreCase("/")) {
				isArchive = false;
			} else {
				int i = Adirectory.lastIndexOf("/");

				if(i < 1) {
					Adirectory = "/";
					Afilename0 = null;
				} else {
					Afilename0 = Adirectory.substring(i + 1, Adirectory.length());
					
					Adirectory = Adirectory.substring(0, i);

					// Cuts a ":"-suffix from the remembered name, which matters when Adirectory
					// held a member path containing ":".
					i = Afilename0.lastIndexOf(":");
					if (i != -1) {
						Afilename0 = Afilename0.substring(0, i);
					}
				}
			}
		} else {
			int i = Ndirectory.lastIndexOf("/");
			if(i < 1) {
				Nfilename0 = null;
				if (Ndirectory.length() > 1) 
					Nfilename0 = Ndirectory.substring(1, Ndirectory.length());
				
				Ndirectory = "/";
			} else {
				Nfilename0 = Ndirectory.substring(i + 1, Ndirectory.length());
				
				Ndirectory = Ndirectory.substring(0, i);
				
				// A last-book path such as "/sdcard/x.zip:/a.fb2" climbs first to "/sdcard/x.zip:"
				// and then to "/sdcard" with Nfilename0 "x.zip", so the zip row is selected.
				i = Nfilename0.lastIndexOf(":");
				
				if (i != -1) {
					Nfilename0 = Nfilename0.substring(0,i);
				}
			}
		}
	}

	@Override
	public void onTaskComplete(Task task) {
		// Walks backward so removing an entry does not shift the ones still to be checked; entries
		// without a supported extension are dropped, and directories are rebuilt later in
		// initPath0.
		int i = AlApp.zipList.size() - 1;
		
		while (i >= 0) {
			if (!isValidFileExt(AlApp.zipList.get(i).fName.toLowerCase()))
				AlApp.zipList.remove(i);
			i--;
		}
		
		if (AlApp.zipList.size() == 0) {
			Toast.makeText(this, AlApp.main_resource.getString(R.string.message_empty_zip), Toast.LENGTH_SHORT).show();
		} else {
			if (AlApp.zipList.size() == 1) {
				// A single entry skips archive browsing; with isArchive still false this returns
				// the plain zip path, e.g. "/sdcard/x.zip".
				setOpenFileIntent(Nfilename0, false);
			} else {
				isArchive = true;
				// With several entries it enters archive mode; a null name with isDir true builds
				// the directory records and starts at "/".
				initPath0(null, true, 0);
			}
		}
	} 
	
	/**
	 * When fullname is true the name is returned unchanged; otherwise it is joined to the current
	 * location as in onContextItemSelected. Either way the activity finishes with RESULT_OK.
	 */
	private void setOpenFileIntent(String name, boolean fullname) {
		Intent data = new Intent();

		String resFile;
		
		if (!fullname) {
			resFile = Ndirectory;
			
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				resFile += PATH_ROOT;
			}
			
			if (isArchive) {
				resFile += Nfilename0;
				resFile += ":";
				resFile += Adirectory;
				
				if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
					resFile += PATH_ROOT;
			}
			
			resFile += name; 
		} else resFile = name;
		
		data.putExtra("FILE", resFile);
		
		setResult(RESULT_OK, data);
		finish();
		
	}
	/**
	 * Case-sensitive suffix check, so callers pass a lowercased name.
	 */
	public final static boolean isValidFileExt(String fname) {
		return (fname.endsWith(".fb2") || fname.endsWith(".zip") || fname.endsWith(".txt") || 
			fname.endsWith(".html") || fname.endsWith(".shtml") || fname.endsWith(".htm") || 
			fname.endsWith(".gz") || fname.endsWith(".epub") || fname.endsWith(".odt") ||  
			fname.endsWith(".doc") || fname.endsWith(".sxw") || fname.endsWith(".docx") || 
			fname.endsWith(".gzip") || fname.endsWith(".tcr") || fname.endsWith(".pdb") || 
			fname.endsWith(".prc") || fname.endsWith(".mobi") || fname.endsWith(".azw") || 
			fname.endsWith(".azw3") || fname.endsWith(".rtf") || fname.endsWith(".fbz"));
	}
	/**
	 * Clears the rows and rebinds the adapter so the view does not keep showing stale rows while
	 * the list is rebuilt.
	 */
	private void emptyList() {
		arr_list.clear();
		setListAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
	}
	/**
	 * Returns the last path part of f only if f is a direct child of Adirectory, otherwise null.
	 * With Adirectory "/a" (length 2), "/a/b.fb2" has its last '/' at index 2 and yields "b.fb2",
	 * while "/a/c/d.fb2" has it at 4 and is rejected. At "/", the last '/' must be at 0.
	 */
	private String getArchiveValidName(String f) {
		
		int	len_dir = Adirectory.length();
		
		if (f.lastIndexOf('/') > len_dir)			
			return null;
		
		if (!f.startsWith(Adirectory.length() > 1 ? (Adirectory + '/') : Adirectory))
			return null;
		
		if (f.contentEquals(Adirectory))
			return null;
		
		int i = f.lastIndexOf('/');
		
		return f.substring(i + 1);
	}
	private void readIntent(Intent intent) {
		if(intent != null) {
			try 
			{ 
				Bundle b = intent.getExtras();
				if (b != null) {
					// A missing extra reads as false, so the list is reset to the last book's
					// directory only on an explicit true.
					Boolean r = b.getBoolean(COMM_LAST);
					
					if (r != null) {
						if (r) {
							isArchive = false;
							initPath0(null, true, 0);
						}
					}
				}
				// Removing the extra keeps later onStart calls from resetting the view the user
				// has moved to.
				intent.removeExtra(COMM_LAST);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	/**
	 * Sorts again after the sort key changes: it takes off the ".." row, sorts, puts it back under
	 * the same rule as initPath0, and scrolls back to the remembered name.
	 */
	public void reSort() {
		
		if (isArchive) {
			arr_list.remove(0);
		} else {
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				arr_list.remove(0);
			}
		}

		
		Collections.sort(arr_list);
		
		if (isArchive) {
			arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		} else {
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
			}
		}
		
		setListAdapter(fileAdapter);
		
		if (isArchive) {
			if (Afilename0 != null)
				for(int i=0; i < arr_list.size(); i++) {
					if(Afilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						getListView().setSelection(i);
						break;
					}
				}
		} else {
			if (Nfilename0 != null)
				for(int i=0; i < arr_list.size(); i++) {
					if(Nfilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						getListView().setSelection(i);
						break;
					}
				}
		}
		
		fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Central navigation step. A null fileName resets: with isDir true it rebuilds from the
	 * archive's root or from the last book's location, and with isDir false it only lists again. A
	 * file name opens that file or scans a zip, and a directory name moves into it or goes up.
	 * Every path except the early returns then lists, sorts and binds.
	 */
	public void initPath0(String fileName, boolean isDir, int size) {
		if (fileName == null) {
			emptyList();
			if (isDir) {
				if (isArchive) {
					//make dir list
					StringBuilder s = new StringBuilder();
					AlFileList af;
					
					// len is fixed before the loop, so records added here are not expanded again;
					// the duplicate search covers only those added records, from index len on.
					int len = AlApp.zipList.size();
					for (int i = 0; i < len; i++) {
						af  = AlApp.zipList.get(i);
						
						s.setLength(0);
						s.append(af.fName);
						
						boolean fl;
						// Adds a record for each ancestor of an entry, e.g. "/a/b/c.fb2" adds
						// "/a/b" and then "/a", and stops when the only '/' left is at index 0.
						while (true) {
							int k = s.toString().lastIndexOf('/');
							if (k < 1) break;
							fl = true;
							s.setLength(k);
							
							for (int j = len; j < AlApp.zipList.size(); j++) {
								if (AlApp.zipList.get(j).fName.contentEquals(s.substring(0, k))) {
									fl = false;
									break;
								}
							}
							
							if (fl)
								AlApp.zipList.add(AlFileList.addListRec(s.substring(0, k), 0, 0 ,0 ,0 , 0, af.fFlag1));
						}
					}
					
					Adirectory = "/";
				} else {
					Ndirectory = null;
					// -1 means no last book; Ndirectory stays null and the normalisation below
					// turns it into "/".
					int i = AlApp.main_DB.getLastBookID(); 

					lastFileName = null;
					
					
					if (i != -1) {
						DBBookInfo	bf = AlApp.main_DB.getBookInfo1(i);
						Ndirectory = bf.fullName;
						// Keeps the part before ':', so a book inside a zip underlines the zip's
						// row or the directories above it.
						i = Ndirectory.indexOf(':');
						if (i != -1) {
							lastFileName = Ndirectory.substring(0, i);
						} else {
							lastFileName = Ndirectory;
						}
					}
				}
			}
		} else {
			if (!isDir) {
				// Only outside an archive is a zip opened for browsing; a zip inside an archive is
				// returned like any file.
				if (!isArchive && fileName.toLowerCase().endsWith(".zip")) {
					AlApp.zipList.clear();
					Nfilename0 = fileName;
					
					String ffn = PATH_ROOT.equalsIgnoreCase(Ndirectory) ? Ndirectory +  fileName : Ndirectory + PATH_ROOT  +  fileName;
					// small archives are scanned synchronously, large ones in a background task
					if (size < 4096 * 1024) {
						AlApp.main_book.scanZIP(ffn);
						this.onTaskComplete(null);
					} else {
						mAsyncTaskManager.setupTask(new Task(Task.TASK_SCANZIP), ffn);
					}
					return;
				} else {
					setOpenFileIntent(fileName,false);
					finish();
					return;
				}
			} else {
				emptyList();
				
				// Going up or down always rebuilds from an empty list; moving down clears the
				// remembered name, so the new listing scrolls nowhere special.
				if ("..".equalsIgnoreCase(fileName)) { 
					getUP();
				} else {
					if (isArchive) {
						if (!"/".equalsIgnoreCase(Adirectory))
							Adirectory += "/";
						Adirectory += fileName;
						
						Afilename0 = null;
					} else {
						if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
							Ndirectory += "/";
						Ndirectory += fileName;
						
						Nfilename0 = null;
					}
				}
				
			}
		}

		// Forces a leading "/" and drops a trailing one except at the root, e.g. "/a/" becomes
		// "/a".
		if (isArchive) {
			if (Adirectory == null || Adirectory.length() < 1 || Adirectory.charAt(0) != '/')
				Adirectory = "/";
			
			if(Adirectory.length() > 1 && Adirectory.charAt(Adirectory.length() - 1) == '/') {
				Adirectory  = Adirectory.substring(0, Adirectory.length() - 1);
			}
			
			setTitle("zip:" + AlCodeConvert.getZIPFileNameCP(Adirectory));
			
			for(int i = 0; i < AlApp.zipList.size(); i++) {
				AlFileList	af = AlApp.zipList.get(i);
				String s = getArchiveValidName(af.fName);
				// Listing stops adding once 2048 rows exist; a record counts as a directory when
				// both its unpacked size and position are zero, which is how the records added
				// above show up.
				if (s != null && arr_list.size() < 2048) {
					arr_list.add(new OneFileItem(s, (af.fUSize == 0 && af.fPosition == 0), af.fUSize, af.fTime));
				}
			}
		} else {
			if (Ndirectory == null || Ndirectory.length() < 1 || Ndirectory.charAt(0) != '/')
				Ndirectory = "/";
			if(Ndirectory.length() > 1 && Ndirectory.charAt(Ndirectory.length() - 1) == '/') {
				Ndirectory  = Ndirectory.substring(0, Ndirectory.length() - 1);
			}
		
			// climb up until an existing directory is reached
			while (true) {
				// A length of 1 or less means the root, which ends the climb even if it cannot be
				// read.
				if (Ndirectory.length() <= 1) break;
				File f = new File(Ndirectory);
				if (f.exists() && f.isDirectory()) break;
				
				getUP();
			}

			setTitle(Ndirectory);

			try {	
				// The filter collects rows as a side effect and always returns false, so listFiles
				// returns an empty array. It skips dot-names and unreadable entries, keeps
				// directories, and keeps files with a supported extension.
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (arr_list.size() <= 2048 && !name.startsWith(".")){
							File fi = new File(dir + "/" + name);
							if (fi.canRead()) {
								String fname = name.toLowerCase();
								int sz = (int) fi.length();
								if (fi.isDirectory() ? !name.equalsIgnoreCase(PATH_UP) : isValidFileExt(fname)) {
									arr_list.add(new OneFileItem(name, fi.isDirectory(), sz, fi.lastModified()));
								}
							}
						}
						return false;
					}
				};
				new File(Ndirectory).listFiles(filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sorting runs before the ".." row is added; compareTo would place it first anyway.
		Collections.sort(arr_list);
		
		if (isArchive) {
			arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		} else {
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
			}
		}
			    

		setListAdapter(fileAdapter);
		
		active = -1; 
		
		if (isArchive) {
			if(Afilename0 != null)
				for(int i=0; i < arr_list.size(); i++) {
					if(Afilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						getListView().setSelection(i);
						break;
					}
				}
		} else {
			// Directory rows are matched when the last book lies below them, file rows only on an
			// exact, case-insensitive match. E.g. with "/sdcard/books/x.fb2" and Ndirectory
			// "/sdcard", the "books" row is underlined.
			if (lastFileName != null) {
				if (lastFileName.startsWith(Ndirectory)) {
					for(int i=0; i < arr_list.size(); i++) {
						OneFileItem of = arr_list.get(i);
						
						if (of.dir) {
							if (lastFileName.startsWith((PATH_ROOT.equalsIgnoreCase(Ndirectory) ? PATH_ROOT + of.name: Ndirectory + PATH_ROOT + of.name))) {
								active = i;
								break;
							}
						} else {
							if (lastFileName.equalsIgnoreCase((PATH_ROOT.equalsIgnoreCase(Ndirectory) ? PATH_ROOT + of.name: Ndirectory + PATH_ROOT + of.name))) {
								active = i;
								break;
							}
						}
					}						
				}
			}			
			
			// Scrolls to the level just left, e.g. the "books" row after going up from
			// "/sdcard/books".
			if(Nfilename0 != null)
				for(int i=0; i < arr_list.size(); i++) {
					if(Nfilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						getListView().setSelection(i);
						break;
					}
				}
		}
		
		fileAdapter.notifyDataSetChanged();   
	}

	/**
	 * Returns the text after the last dot, e.g. "zip" for "a.fb2.zip", or a single space when
	 * there is no dot.
	 */
	public static String getFileSufix(String path) {
		int dotPosition=path.lastIndexOf(".");
		if (dotPosition!=-1) {
			return path.substring(dotPosition+1,path.length());
		} else return " ";
	}
	
	/**
	 * A list row. It is an inner class because its constructor and compareTo read isArchive,
	 * Ndirectory, Nfilename0, Adirectory and mSort, so rows must be created after those fields
	 * describe the location being listed.
	 */
	public class OneFileItem implements Comparable<OneFileItem> {
		public String name = null;
		public boolean dir = false;
		public int icon = ICON_NONE;
		public int size = 0;
		public String info0 = null;
		public String info1 = null;
		public boolean isCover = false;
		public long tm = 0;
		
		/**
		 * Holds this row's modification time; compareTo orders by it when sorting by time.
		 */
		private Time myTime = new Time(Time.getCurrentTimezone());
		
		@SuppressLint("DefaultLocale")
		public OneFileItem(String fileName, boolean isDir, int fileSize, long time) {
			name = fileName;
			dir = isDir;
			size = fileSize;
			tm = time;
			
			if (dir) {
				icon = fileName.equalsIgnoreCase(PATH_UP) ? ICON_UP : ICON_DIR;
				info1 = fileName.equalsIgnoreCase(PATH_UP) ? "UP" : "DIR";
			} else {
				String suff = AlReader3OpenFile.getFileSufix(name).toLowerCase();
				icon = ICON_UNK;
				
				if ("FB2".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
					// Covers are asked for only for some formats and never inside an archive.
					isCover = !isArchive;
				} else if ("HTML".equalsIgnoreCase(suff) || "HTM".equalsIgnoreCase(suff) || "SHTML".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
				} else if ("GZ".equalsIgnoreCase(suff) || "GZIP".equalsIgnoreCase(suff)) {
					icon = ICON_BOOKZIP;
				} else if ("FBZ".equalsIgnoreCase(suff)) {
					icon = ICON_BOOKZIP;
					isCover = !isArchive;
				} else if ("EPUB".equalsIgnoreCase(suff) ) {
					icon = ICON_BOOK;
					isCover = !isArchive;
				} else if ("ODT".equalsIgnoreCase(suff) || "SXW".equalsIgnoreCase(suff) || "DOCX".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
				} else if ("TXT".equalsIgnoreCase(suff) || "PDB".equalsIgnoreCase(suff) || "PRC".equalsIgnoreCase(suff)
						|| "MOBI".equalsIgnoreCase(suff)|| "AZW".equalsIgnoreCase(suff)|| "AZW3".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
				} else if ("RTF".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
				} else if ("TCR".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
				} else if ("DOC".equalsIgnoreCase(suff)) {
					icon = ICON_BOOK;
				} else if ("ZIP".equalsIgnoreCase(suff)) {
					// A zip shown inside an archive gets the book-zip icon, and any ".fb2.zip"
					// also gets a cover when outside one.
					icon = isArchive ? ICON_BOOKZIP : ICON_ZIP;
					if (name.toLowerCase().endsWith(".fb2.zip")) {
						icon = ICON_BOOKZIP;
						isCover = !isArchive;
					}
				}
				
				// Size labels: at least 2 MiB in whole MiB, at least 2048 bytes in whole KiB,
				// otherwise bytes; e.g. 3,500,000 gives "3M" and 5000 gives "4k". The suffix is
				// lowercased.
				if (fileSize >= (1024 * 2048))
					info1 = suff + " " + Integer.toString(fileSize >> 20) + 'M';
				else if (fileSize >= 2048)
					info1 = suff + " " + Integer.toString(fileSize >> 10) + 'k';
				else info1 = suff + " " + Integer.toString(fileSize);
				
				myTime.set(time);
				// Adds a two-digit year, month and day after a comma.
				info1 += myTime.format(", %y-%m-%d");
			}
			
			// Builds the same full path that setOpenFileIntent would return, so the database
			// lookup uses the key the book was opened with.
			String resFile = Ndirectory;

			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
				resFile += PATH_ROOT;
			}
			
			if (isArchive) {
				resFile += Nfilename0;
				resFile += ":";
				resFile += Adirectory;
				
				if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
					resFile += PATH_ROOT;
			}
			
			resFile += name; 
			
			info0 = AlApp.main_DB.getLastTimeFile(resFile);
		}
		
		@Override
		public int compareTo(OneFileItem d) {
			if (this.dir) {
				if ("..".equalsIgnoreCase(this.name)) {
					return -1;
				} else if (!d.dir)
					return -1;
			} else {
				if ("..".equalsIgnoreCase(d.name)) {
					return 1;
				} else if (d.dir)
					return 1;
			}
			
			if (mSort == 2) {
				if (this.size > d.size)
					return 1;
				else if (this.size < d.size)
					return -1;
			}
			
			if (mSort == 6) {
				if (this.size > d.size)
					return -1;
				else if (this.size < d.size)
					return 1;
			}
			
			if (mSort == 1) {
				if (this.myTime.toMillis(true) > d.myTime.toMillis(true))
					return 1;
				else if (this.myTime.toMillis(true) < d.myTime.toMillis(true))
					return -1;
			}

			if (mSort == 5) {
				if (this.myTime.toMillis(true) > d.myTime.toMillis(true))
					return -1;
				else if (this.myTime.toMillis(true) < d.myTime.toMillis(true))
					return 1;
			}
			
			return this.name.compareToIgnoreCase(d.name);
		}
	}

	/**
	 * Row views cached in each recycled row's tag, so findViewById runs once per inflated row; the
	 * holder is also passed to CoverManager.
	 */
	static class ViewHolder {
		public TextView textView0;
		public TextView textView1;
		public TextView textView2;
		public TextView textView3;
		public LinearLayout linearLayout;
		public ImageView imageView;		
	}
	
	/**
	 * Reads arr_list directly, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	public class FileAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public FileAdapter(Context context){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return arr_list.size();
		}

		@Override
		public Object getItem(int position) {
			return arr_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View lay = convertView;
			
			ViewHolder holder;
			
			if(lay == null){
				lay = mInflater.inflate(R.layout.openfile_item, null, true);
				
				holder = new ViewHolder();
				holder.textView0 = (TextView)lay.findViewById(R.id.textFileList0);
				holder.textView1 = (TextView)lay.findViewById(R.id.textFileList1);
				holder.textView2 = (TextView)lay.findViewById(R.id.textFileList2);
				holder.textView3 = (TextView)lay.findViewById(R.id.textFileList3);
				holder.linearLayout = (LinearLayout)lay.findViewById(R.id.linearLayout3);
				holder.imageView = (ImageView)lay.findViewById(R.id.imageFileList);
				
				lay.setTag(holder);
			}else{
				holder = (ViewHolder) lay.getTag();
			}

			OneFileItem of = (OneFileItem) getItem(position);
			
			APIWrap.setFilterImageView(holder.imageView);
			
			// Only cover rows other than position 0 get the taller height and the extra text line;
			// other rows are reset because views are reused.
			if (position != 0 && of.isCover) {
				if (useCover) 
					holder.linearLayout.setMinimumHeight(fullLayerHeight);
				else
					holder.linearLayout.setMinimumHeight(normalLayerHeight);
				
				holder.textView3.setVisibility(View.VISIBLE);
			} else {
				holder.linearLayout.setMinimumHeight(normalLayerHeight);
				holder.textView3.setVisibility(View.GONE);
			}
			
			holder.imageView.setMinimumWidth(useCover ? fullImageWidth : normalImageWidth);
			
			// The cover path has no archive part because isCover is false for rows created inside
			// an archive. The image view's tag records which file it was last bound to.
			if (of.isCover) {
				String resFile = Ndirectory;

				if (!PATH_ROOT.equalsIgnoreCase(Ndirectory)) {
					resFile += PATH_ROOT;
				}
			
				resFile += of.name;
			
				holder.imageView.setTag(resFile);
				CoverManager.INSTANCE.loadBitmap(resFile, holder, of.size, of.tm, true, useCover);
			} else {
				holder.imageView.setTag(null);
				holder.imageView.setImageResource(of.icon);
			}

			holder.textView0.setText(isArchive ? AlCodeConvert.getZIPFileNameCP(of.name) : of.name);
			holder.textView1.setText(of.info0);
			holder.textView2.setText(of.info1);
			
			// Underline on the white theme, underline plus fake bold otherwise. These bits are
			// cleared from every row and set only on the active row, since recycled views keep old
			// flags.
			int	mask;
			if (PrefManager.isNeedWhiteTheme())
				mask = Paint.UNDERLINE_TEXT_FLAG;
			else 
				mask = Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG;
			
			holder.textView0.setPaintFlags((holder.textView0.getPaintFlags() & ~mask) | (position == active ? mask : 0));
			
			// A stored 0 keeps the layout's size; any other value is offset by 22 dp with a floor
			// of 5, e.g. -4 gives 18 dp and -20 gives 5.
			int ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
			if (ts1 != 0) {
				ts1 += 24 - 2;
				if (ts1 < 5) ts1 = 5;
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
			}
			
			// Offset by 15 dp with the same floor, applied to the three secondary lines.
			ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
			if (ts1 != 0) {
				ts1 += 15;
				if (ts1 < 5) ts1 = 5;
				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
				holder.textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
			}
			
			// Horizontal scale in percent; 90 leaves the views as inflated, e.g. 110 gives a scale
			// of 1.1.
			ts1 = PrefManager.getInt(R.string.keyoptuser_dialog_width);
			if (ts1 != 90) {
				holder.textView0.setTextScaleX(ts1 / 100.0f);
				holder.textView1.setTextScaleX(ts1 / 100.0f);
				holder.textView2.setTextScaleX(ts1 / 100.0f);
				holder.textView3.setTextScaleX(ts1 / 100.0f);
			}
			
			return lay;
		}	
	}

	/**
	 * Set from the cover preference on each resume; chooses between the full and normal row height
	 * and image width.
	 */
	private boolean useCover = false;
	
	@Override
	public void onResume() {
		super.onResume();
		
		APIWrap.setOnResume(this, true);
		
		// 0 turns covers off with a plain placeholder; values 1-3 turn them on, with the
		// placeholder drawable chosen by isDevice0().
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
			CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc2 : R.drawable.bc3, true);
			break;
		case 3:
			useCover = true;
			CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() == 0 ? R.drawable.bc3 : R.drawable.bc4, true);
			break;
		}
		
		// Applied again on each resume, so the visible menu item matches the current preference
		// value.
		setCustomVisibleMenu();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without touch input, left and right on the D-pad are consumed here and open the context
		// menu on key up.
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return true;
			}
		}
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// When bit 0x800 is set, Back is consumed on key down under the same condition for
				// which goUpDir returns true on key up, so one press goes up one level.
				if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
					if (isArchive || !(Ndirectory.contentEquals(PATH_ROOT))) return true;
				}
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				openContextMenu(getListView());
				return true;
			}
		}
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) 
					if (goUpDir()) return true;
			break;
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
