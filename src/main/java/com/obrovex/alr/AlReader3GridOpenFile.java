/*
 * Shows a grid of folders and supported book files so the user can pick one, and returns the
 * chosen path to the caller as a "FILE" extra. Browsing works in two modes. In the filesystem
 * mode, Ndirectory holds the folder. In the archive mode, isArchive is set, AlApp.zipList holds
 * the scanned entries of the ZIP named by Nfilename0, and Adirectory holds the folder inside that
 * ZIP. Opening a folder, a ZIP or "..", and each reload, goes through initPath0, which fills
 * arr_list. FileAdapter then draws arr_list. The sort order, column count, shelf background and
 * author display are packed into preference bit fields in onPause and read back in readIntent.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obteVo.TitleView;
import com.obrovex.alreader.R;
import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.util.APIWrap;
import com.obrovex.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class AlReader3GridOpenFile extends Activity implements OnTaskCompleteListener {

	/**
	 * Drawable ids that OneFileItem assigns by entry type; ICON_UNK and ICON_BOOKDEL share one
	 * drawable, as do ICON_BOOK and ICON_BOOKZIP.
	 */
	public final static int ICON_DIR = R.drawable.tb001;
	public final static int ICON_UNK = R.drawable.il002;
	public final static int ICON_BOOK = R.drawable.il003;
	public final static int ICON_ZIP = R.drawable.il004;
	public final static int ICON_UP = R.drawable.il005;
	public final static int ICON_BOOKDEL = R.drawable.il002;
	public final static int ICON_NONE = 0;
	public final static int ICON_BOOKMARK = R.drawable.tb063;
	public static final int ICON_BOOKZIP = R.drawable.il003;

	/**
	 * Serves both as the root path and as the separator appended when paths are joined; joins skip
	 * it when the base is already the root, so no double slash appears.
	 */
	public final static String PATH_ROOT = "/";
	/**
	 * Name of the synthetic parent entry that sits at index 0 of arr_list whenever the view is
	 * inside an archive or below the filesystem root.
	 */
	public final static String PATH_UP = "..";

	private FileAdapter fileAdapter = null;

	/**
	 * COMM_LAST is read as a boolean extra on incoming intents, where true forces a full reload.
	 * It is also sent as a string extra holding the file path to the properties screen.
	 */
	public final static int REQUEST_FILEPROPERTY = 1;
	public final static String COMM_LAST = "LAST";



	/**
	 * Index in arr_list of the entry matching the last opened book, drawn with extra paint flags
	 * in getView; -1 when nothing matches.
	 */
	private int active = -1;

	/**
	 * True while browsing inside a scanned ZIP; most path building and the meaning of Adirectory
	 * and Afilename0 depend on it.
	 */
	private boolean isArchive = false;

	/**
	 * Entries of the current folder in sorted order, with the ".." entry inserted at index 0 after
	 * sorting so that it never takes part in the sort.
	 */
	private ArrayList<OneFileItem> arr_list = new ArrayList<OneFileItem>();

	public static ListView lw;
	private BaseGridView mGrid = null;
	private int numCol = 0;


	/**
	 * mBack is the shelf drawable and is non-null only when showShelf is on; the adapter pads rows
	 * and draws it behind every cell.
	 */
	private boolean showShelf = false;
	private Drawable mBack = null;
	private boolean mDevider = false;

	/**
	 * Cover row heights include 6 dp of padding added in readIntent; the widths are the cover
	 * image widths for plain icons and for full covers.
	 */
	private int normalLayerHeight = 0;
	private int fullLayerHeight = 0;
	private int normalImageWidth = 0;
	private int fullImageWidth = 0;

	private boolean useRealAuthor = false;

	/**
	 * Path last sent to the properties screen, used as the result when that screen returns
	 * RESULT_OK without a "FILE" extra.
	 */
	private String resultForPropertyFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect before any view is
		// created.
		APIWrap.setWhiteTheme(this);

		super.onCreate(savedInstanceState);

        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);

        mGrid = (BaseGridView) findViewById(R.id.gridview);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        		myListItemClick(p, v, pos, id);
        	}
        });

        mGrid.setFocusableInTouchMode(true);

		registerForContextMenu(mGrid);
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Picks up a ZIP scan task retained across a configuration change, so a running scan still
		// reports to onTaskComplete.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		fileAdapter = new FileAdapter(AlReader3GridOpenFile.this);
	}

	/**
	 * Runs readIntent on every start, but that method reloads only when the intent still carries
	 * COMM_LAST=true and then strips it, so a later start does not reset the view.
	 */
	protected void onStart() {
        super.onStart();

		readIntent(getIntent());
	}
	
	/**
	 * Saves view options into two preference ints. For example, numCol 2, shelf shown and real
	 * author off give custom2 bits 0x2000 | 0x20000, with bit 14 left clear.
	 */
	public void onPause() {
		int workA = PrefManager.getInt(R.string.keyoptuser_custom2);
		
		// 0xffffffff - 0x27000 equals the complement of 0x27000, clearing bits 12–14 and 17 before
		// they are rewritten: two bits for the column mode (0–3), bit 14 set when the shelf is
		// hidden, bit 17 set when real authors are off.
		workA &= 0xffffffff - 0x27000;
		workA |= numCol << 12;
		if (!showShelf)
			workA |= (1 << 14); 
		
		if (!useRealAuthor)
			workA |= (1 << 17); 

		PrefManager.setInt(R.string.keyoptuser_custom2, workA);
		
		workA = PrefManager.getInt(R.string.keyoptuser_custom);
		// Subtraction binds tighter than &, so this clears bits 20–22 (0x700000), which then
		// receive the low three bits of mSort.
		workA = workA & 0xffffffff - 0x700000;
		workA |= (mSort & 7) << 20;
		PrefManager.setInt(R.string.keyoptuser_custom, workA);	

		PrefManager.write_all();
		
		super.onPause();
		System.gc();
	}

	/**
	 * A new intent to the running activity is handled like a start, so COMM_LAST=true reloads the
	 * list.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		readIntent(intent);
	}

	/**
	 * Joins the current folder and the item name, then reports true only for an existing directory
	 * that is both readable and writable. This gates the downloads-folder menu entry.
	 */
	private boolean canWrite(OneFileItem it) {
		String workA = it.name;

		if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
			workA = PATH_ROOT + workA;
		
		workA = Ndirectory + workA;
		
		File f = new File(workA);
		
		if (!f.exists() || !f.canRead() || !f.isDirectory() || !f.canWrite())
			return false;
		
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		boolean hasMenu = false;

		int position = 0;

		// Without menu info, as when the menu is opened from the keypad, the grid's selected
		// position is used instead.
		if(menuInfo != null){
			position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		}else{
			position = mGrid.getSelectedItemPosition();
		}
		if (position == ListView.INVALID_POSITION)
			return;
		OneFileItem fi = (AlReader3GridOpenFile.OneFileItem) fileAdapter.getItem(position);
		if (fi == null)
			return;


		if (!fi.dir) {
			menu.add(0, CM_PROPERTY_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_propertyfile));
			hasMenu = true;
		}

		// Position 0 is excluded from the folder, downloads and delete entries; inside archives
		// only the properties entry can appear, and only for files.
		if (fi.dir && !isArchive && position != 0) {
			menu.add(0, CM_ADDLIBRARY_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_setlibrarypath));
			hasMenu = true;
		}

		if (fi.dir && !isArchive && position != 0 && canWrite(fi)) {
			menu.add(0, CM_ADDOPDS_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_setdownloadspath));
			hasMenu = true;
		}

		if (!isArchive && position != 0) {
			menu.add(0, CM_DELETE_ID, 0, AlApp.main_resource.getString(R.string.openfilemenu_deletefile));
			hasMenu = true;
		}

		if (hasMenu)
			menu.setHeaderTitle(R.string.contextmenu_title);
	}

	private Menu mMenu3;

	/**
	 * Handles the four context entries, resolving the item from the menu info or from the grid
	 * selection in the same way as onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int position = 0;
		if (menuInfo!=null) {
			position = menuInfo.position;
		} else  {
			position = mGrid.getSelectedItemPosition();
		}

		OneFileItem fi = (AlReader3GridOpenFile.OneFileItem) mGrid.getItemAtPosition(position);
		if (fi == null)
			return true;

		if (item.getItemId() == CM_DELETE_ID) {
			if (menuInfo != null) {
				position = menuInfo.position;
			}else {
				position = mGrid.getSelectedItemPosition();
			}
			fi = arr_list.get(position);

			boolean isFail = false;

			String workA = fi.name;

			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				workA = PATH_ROOT + workA;

			workA = Ndirectory + workA;

			File f = new File(workA);

			String enjine = AlApp.ourInstance.getOpenFileName();
			// Deletion is refused when the file is not writable or when the path of the book
			// currently open starts with it, which covers the open book and any folder holding it;
			// a failed File.delete also gives the error toast.
			if (!f.canWrite() || (enjine != null && enjine.startsWith(workA)))
				isFail = true;
			else			
				if (!f.delete())
					isFail = true;

			if (isFail)
		    	Toast.makeText(AlReader3GridOpenFile.this, AlApp.main_resource.getString(R.string.error_deletefile), Toast.LENGTH_SHORT).show();
			
			// Reloads the current folder (a null name with dir false keeps Ndirectory and only
			// relists it), then moves the selection to the previous slot.
			initPath0(null, false, 0);
        	mGrid.setSelection(position - 1);
        	return true;

		} else if (item.getItemId() == CM_PROPERTY_ID) {
			// Builds the full path the same way as setOpenFileIntent; inside an archive it has the
			// form "/sdcard/b.zip:/x/c.fb2" for entry c.fb2 in folder /x.
			resultForPropertyFile = Ndirectory;

			if (!PATH_ROOT.equalsIgnoreCase(resultForPropertyFile))
				resultForPropertyFile += PATH_ROOT;

			if (isArchive) {
				resultForPropertyFile += Nfilename0 + ":" + Adirectory;
				if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
			        resultForPropertyFile += PATH_ROOT;
			} 
			resultForPropertyFile += arr_list.get(menuInfo != null ? menuInfo.position : mGrid.getSelectedItemPosition()).name;
			
			startActivityForResult(new Intent(AlReader3GridOpenFile.this, AlReader3Properties.class).putExtra(COMM_LAST, resultForPropertyFile), REQUEST_FILEPROPERTY);
			
		
		} else if (item.getItemId() == CM_ADDLIBRARY_ID) {
				
				// Saves the folder's full path as the library catalog preference; the OPDS branch
				// below stores it under the downloads key instead.
				String filethemA = Ndirectory;
				
				if (!PATH_ROOT.equalsIgnoreCase(filethemA))
					filethemA += PATH_ROOT;
				
				filethemA += arr_list.get(menuInfo != null ? menuInfo.position : mGrid.getSelectedItemPosition()).name;
				
				PrefManager.setString(R.string.keymain_cataloglib, filethemA);

		    	Toast.makeText(AlReader3GridOpenFile.this, R.string.message_ok_savetxt, Toast.LENGTH_SHORT).show();

		} else if (item.getItemId() == CM_ADDOPDS_ID) {
			
			String filethemA = Ndirectory;
			
			if (!PATH_ROOT.equalsIgnoreCase(filethemA))
				filethemA += PATH_ROOT;
			
			filethemA += arr_list.get(menuInfo != null ? menuInfo.position : mGrid.getSelectedItemPosition()).name;
			
			PrefManager.setString(R.string.keymain_catalogopds, filethemA);

	    	Toast.makeText(AlReader3GridOpenFile.this, R.string.message_ok_savetxt, Toast.LENGTH_SHORT).show();

		}

		// The delete branch returns above; the other branches fall through to the superclass
		// result.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the properties screen's result is handled, and only after a path was sent;
		// RESULT_OK opens the returned file, or the file that was shown, as a full path.
		if (requestCode == REQUEST_FILEPROPERTY && resultForPropertyFile != null) {
			if (resultCode == RESULT_OK) {
				String rezzzz = null;
				if (data != null) 
					rezzzz = data.getExtras().getString("FILE");
				if (rezzzz == null)
					rezzzz = resultForPropertyFile;
				setOpenFileIntent(rezzzz, true);
			}
		}
	}

	/**
	 * Item ids passed to menu.add in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CM_DELETE_ID = 1;
	private static final int CM_PROPERTY_ID = 2;
	private static final int CM_ADDLIBRARY_ID = 3;
	private static final int CM_ADDOPDS_ID = 4;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.openmenu, menu);
		APIWrap.setMenuColor(this, menu, false);
		mMenu3 = menu;
		setCustomVisibleMenu();
		return true;
	}

	/**
	 * Adjusts the options menu from preferences; it depends on onCreateOptionsMenu having stored
	 * mMenu3, and it runs again on each resume.
	 */
	private void setCustomVisibleMenu() {
		if (mMenu3 == null)
			return;
		
		// Bit 11 of custom2 selects which of menu items 1 and 2 is shown. The same bit also makes
		// the Back key climb folders in onKeyDown and onKeyUp.
		if ((PrefManager.getInt(R.string.keyoptuser_custom2) & (1 << 11)) != 0) {
			mMenu3.getItem(1).setVisible(true);
			mMenu3.getItem(2).setVisible(false);
		} else {
			mMenu3.getItem(2).setVisible(true);
			mMenu3.getItem(1).setVisible(false);
		}
		
		if (!AlApp.is_touch)
			mMenu3.getItem(0).setVisible(false);
		
		// Under the white theme the shelf toggle, at position 4 of the first submenu, is hidden; a
		// missing submenu or item is ignored through the empty catch.
		if (PrefManager.isNeedWhiteTheme())
			try {
				
				android.view.SubMenu q1 = mMenu3.getItem(0).getSubMenu();
				q1.getItem(4).setVisible(false);
				
			} catch (Exception e) {
		}
		

		setCheckedMenu();
	}

	/**
	 * Goes up by opening item 0, which is the ".." entry whenever the view is in an archive or
	 * below the root; returns false at the filesystem root so Back can close the screen.
	 */
	private boolean goUpDir() {
		if (isArchive || !Ndirectory.contentEquals(PATH_ROOT)) {
			OneFileItem fi = (AlReader3GridOpenFile.OneFileItem) fileAdapter.getItem(0);
			initPath0(fi.name, fi.dir, fi.size);
			return true;
		} else
			return false;
	}

	/**
	 * Column and sort choices are stored in numCol and mSort and applied at once; pausing persists
	 * them. mSort values follow the menu order, with 5 and 6 as the descending variants of time
	 * and size.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.openmenu_closedialog:
			finish();
			return true;
		case R.id.openmenu_supdir:
			goUpDir();
			return true;
		case R.id.mainmenu_open_file:
			setResult(1);
			finish();
			return true;
		case R.id.library_column_auto:
			numCol = 0;
			setColumnCount();
			return true;
		case R.id.library_column_1:
			numCol = 1;
			setColumnCount();
			return true;
		case R.id.library_column_2:
			numCol = 2;
			setColumnCount();
			return true;
		case R.id.library_column_autowide:
			numCol = 3;
			setColumnCount();
			return true;
        case R.id.openmenu_sort1:
        	mSort = 0;
            reSort();	
            return true;
        case R.id.openmenu_sort2:
        	mSort = 1;
            reSort();	
            return true;
        case R.id.openmenu_sort3:
        	mSort = 2;
            reSort();	
            return true;
        case R.id.openmenu_sort6:
        	mSort = 5;
            reSort();	
            return true;
        case R.id.openmenu_sort7:
        	mSort = 6;
            reSort();	
            return true;
        case R.id.library_shelf:
			showShelf = !showShelf; 
			reloadBack();
			return true;
        case R.id.library_author:
			useRealAuthor = !useRealAuthor; 
			reloadBack();
			return true;
		}
		return false;
	}
	
	/**
	 * A click on a padding cell yields null from getItem and does nothing; any other item is
	 * opened through initPath0.
	 */
	public void myListItemClick(AdapterView a, View v, int pos, long id) {
		OneFileItem fi = (AlReader3GridOpenFile.OneFileItem) fileAdapter.getItem(pos);
		if (fi != null)
			initPath0(fi.name, fi.dir, fi.size);
		
	}
	
	/**
	 * Moves one level up in the active mode and records the folder just left in Nfilename0 or
	 * Afilename0 so the next listing selects it. At the archive root, it leaves archive mode
	 * instead.
	 */
	public void getUP() {
		int ind;
		
		// Clearing isArchive keeps Ndirectory and Nfilename0, so the next listing shows the folder
		// holding the ZIP with the ZIP selected.
		if (isArchive) {
			if (Adirectory.equalsIgnoreCase(PATH_ROOT))
				isArchive = false;
			else {
				ind = Adirectory.lastIndexOf(PATH_ROOT);
				if (ind < 1) {
					Afilename0 = null;
					Adirectory = PATH_ROOT;
				} else {
					Afilename0 = Adirectory.substring(ind + 1, Adirectory.length());
					Adirectory = Adirectory.substring(0, ind);
					
					ind = Afilename0.lastIndexOf(":");
					if (ind != -1)
						Afilename0 = Afilename0.substring(0, ind);
				}
			
			}				
		} else {
			// Example: "/sdcard/Books" gives Nfilename0 "Books" and Ndirectory "/sdcard";
			// "/sdcard" then gives "sdcard" and "/". Any part from ':' on is dropped from the
			// remembered name.
			ind = Ndirectory.lastIndexOf(PATH_ROOT);
			if (ind < 1) {
				Nfilename0 = null;
				if (Ndirectory.length() > 1)
					Nfilename0 = Ndirectory.substring(1, Ndirectory.length());
				Ndirectory = PATH_ROOT;
			} else {
				Nfilename0 = Ndirectory.substring(ind + 1, Ndirectory.length());
				Ndirectory = Ndirectory.substring(0, ind);
				
				ind = Nfilename0.lastIndexOf(":");
				if (ind != -1)
					Nfilename0 = Nfilename0.substring(0, ind);
			}
		}

	}
	
	/**
	 * One grid entry; being an inner class, its constructor reads the outer isArchive, Ndirectory,
	 * Nfilename0 and Adirectory, and compareTo reads mSort, so items must be built after those are
	 * set.
	 */
	public class OneFileItem implements Comparable<OneFileItem> {
		public String name = null;
		public String sort_name = null;
		public boolean dir = false;
		public int icon = 0;
		public int size = 0;
		public String info0 = null;
		public String info1 = null;
		public boolean isCover = false;
		public long tm = 0;
		public boolean utf8 = false;
		/**
		 * Set from tm only for files; compareTo uses it for the time orders.
		 */
		private Time myTime = new Time(Time.getCurrentTimezone());

		public OneFileItem(String workName, boolean dir, int size, long tm, boolean utf8) {
			this(workName, dir, size, tm);
			this.utf8 = utf8;
		}

		public OneFileItem(String workName, boolean dirA, int sizeA, long tmA) {
			name = workName;
			dir = dirA;
			size = sizeA;
			tm = tmA;

			// Folders sort by their plain name; files use getSortName so that numbers compare by
			// value.
			if (dirA)
				sort_name = name;
			else
				sort_name = getSortName();

			if (dirA) {
				icon = workName.equalsIgnoreCase(PATH_UP) ? ICON_UP
						: ICON_DIR;
				info1 = workName.equalsIgnoreCase(PATH_UP) ? "UP" : "DIR";
			} else {
				String s = getFileSufix(name).toLowerCase();
				icon = ICON_UNK;
				if ("fb2".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
					isCover = !isArchive; 
				} else if ("fb3".equalsIgnoreCase(s)) {
						icon = ICON_BOOK;
						isCover = !isArchive; 
				} else if ("HTML".equalsIgnoreCase(s) || "HTM".equalsIgnoreCase(s) || "SHTML".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("GZ".equalsIgnoreCase(s) || "GZIP".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("FBZ".equalsIgnoreCase(s)) {
				    icon = ICON_BOOK;
					isCover = !isArchive; 
				} else if ("EPUB".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
					isCover = !isArchive; 
				} else if ("ODT".equalsIgnoreCase(s) || "SXW".equalsIgnoreCase(s) || "DOCX".equalsIgnoreCase(s) || "DOCM".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("TXT".equalsIgnoreCase(s) || "PDB".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("PRC".equalsIgnoreCase(s) || "MOBI".equalsIgnoreCase(s) || "AZW".equalsIgnoreCase(s) || "AZW3".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
					isCover = !isArchive; 
				} else if ("RTF".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("TCR".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("DOC".equalsIgnoreCase(s)) {
					icon = ICON_BOOK;
				} else if ("ZIP".equalsIgnoreCase(s)) {
					// A ZIP outside an archive shows the ZIP icon, one listed inside an archive
					// the book icon; names ending .fb2.zip or .fb3.zip count as books, and they
					// can get covers only outside archives.
					icon = isArchive ? ICON_BOOKZIP : ICON_ZIP;
					if (name.toLowerCase().endsWith(".fb2.zip") || name.toLowerCase().endsWith(".fb3.zip")) {
						icon = ICON_BOOK;
						isCover = !isArchive; 
					}
					
				} 


				// Size text uses whole units: 3,500,000 bytes gives "3M" (>> 20), 5,000 gives "4k"
				// (>> 10), and anything under 2048 is shown in bytes.
				if (sizeA >= 2097152) {
					info1 = s + "  " + Integer.toString(sizeA >> 20) + "M";
				} else if (sizeA >= 2048) {
					info1 = s + "  " + Integer.toString(sizeA >> 10) + "k";
				} else
					info1 = s + "  " + Integer.toString(sizeA);

				// Time.month is zero-based, hence the +1 in the date text.
				myTime.set(tm);
				
				info1 += String.format(", %04d-%02d-%02d", myTime.year, myTime.month + 1, myTime.monthDay);
			}

			// Rebuilds the same full path that setOpenFileIntent would return, so the database
			// lookup of the last read time uses the same key.
			String curr = Ndirectory;
			
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				curr += PATH_ROOT;
			
			if (isArchive) {
				curr += Nfilename0 + ":" + Adirectory;
				if (!PATH_ROOT
						.equalsIgnoreCase(Adirectory))
					curr += PATH_ROOT;
			}
			
			curr += name;
			
			info0 = AlApp.main_DB.getLastTimeFile(curr);
		}


		/**
		 * Pads every digit run to at least seven digits so that text order follows number order.
		 * Example: "vol2.fb2" becomes "vol0000002.fb0000002". Longer runs stay as they are, and a
		 * name with no digits is returned unchanged.
		 */
		private String getSortName() {
			if (name == null)
				return null;
			
			StringBuilder ret = new StringBuilder();
			ret.setLength(0);
			StringBuilder number = new StringBuilder();
			number.setLength(0);
			int state = -1;
			char o;

			for (int i = 0; i < name.length(); i++) {
				o = name.charAt(i);

				if (state == -1 || state == 0) {
					
					if (o == '0' || (o >= '1' && o <= '9')) {
						number.append(o);
						state = 1;
					} else
						ret.append(o);
					
				} else if (state == 1) {
					if (o == '0' || (o >= '1' && o <= '9')) {
						number.append(o);
					} else {
						
						while (number.length() < 7)
							number.insert(0, '0');
						ret.append(number);							
						number.setLength(0);
						
						ret.append(o);
						state = 0;
					}
				}
			}

			if (number.length() > 0) {
				while (number.length() < 7)
					number.insert(0, '0');
				ret.append(number);							
				number.setLength(0);
			}
			
			if (state == -1)
				return name;
			else
				return ret.toString();			
			
		}
		
		/**
		 * Puts ".." first, then folders before files, then applies the size or time order chosen
		 * by mSort. Ties, and mSort 0, fall back to a case-insensitive compare of sort_name.
		 */
		@Override
		public int compareTo(OneFileItem another) {
			if (dir) {
				if (PATH_UP.equalsIgnoreCase(name))
					return -1;
				if (!another.dir)
					return -1;				
			} else {
				if (PATH_UP.equalsIgnoreCase(another.name))
					return 1;
				if (another.dir)
						return 1;				
			}
			
			if (mSort == 2 ) {
				if (size > another.size)
					return 1;
				else if (size < another.size)
					return -1;
			}

			if (mSort == 6 ) {
				if (size > another.size)
					return -1;
				else if (size < another.size)
					return 1;
			}
			
			if (mSort == 1 ) {
				if (myTime.toMillis(true) > another.myTime.toMillis(true))
					return 1;
				else if (myTime.toMillis(true) < another.myTime.toMillis(true))
					return -1;
			}
			
			if (mSort == 5 ) {
				if (myTime.toMillis(true) > another.myTime.toMillis(true))
					return -1;
				else if (myTime.toMillis(true) < another.myTime.toMillis(true))
					return 1;
			}
			
			return sort_name.compareToIgnoreCase(another.sort_name);
		}
	}

	/**
	 * Clears the model and rebinds the adapter so that the grid drops the old cells before the new
	 * listing is built.
	 */
	private void emptyList() {
		arr_list.clear();
		mGrid.setAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs after a ZIP scan, directly for small files and through the task manager for large ones.
	 * The loop walks backward so that removals do not shift the entries not yet checked.
	 */
	@Override
	public void onTaskComplete(Task task) {
		int i = AlApp.zipList.size();
		do {
			i--;
			if (i < 0)
				break;
			if (!isValidFileExt(AlApp.zipList.get(i).fName.toLowerCase()))
				AlApp.zipList.remove(i);
		} while (true);

		// One remaining entry opens the ZIP itself, as Ndirectory plus Nfilename0, because
		// isArchive is still false here; more entries switch to archive mode and list its root.
		if (AlApp.zipList.size() == 0)
			Toast.makeText(AlReader3GridOpenFile.this, AlApp.main_resource.getString(R.string.message_empty_zip), Toast.LENGTH_SHORT).show();
		else if (AlApp.zipList.size() == 1)
			setOpenFileIntent(Nfilename0, false);
		else {	
			isArchive = true;
			initPath0(null, true, 0);
		}
	}
	
	/**
	 * With full false, builds "folder/file" or, inside an archive, "folder/zip:inner/file"; with
	 * full true, the path is used as given. Either way, the result is returned as the "FILE" extra
	 * and the activity finishes.
	 */
	private void setOpenFileIntent(String file, boolean full) {
		Intent intent = new Intent();

		String rezzzz = file;
		
		if (!full) {
			rezzzz = Ndirectory;
			
			if (!PATH_ROOT.equalsIgnoreCase(rezzzz))
				rezzzz += PATH_ROOT;
			
			if (isArchive) {
			    rezzzz += Nfilename0 + ":" + Adirectory;
				if (!PATH_ROOT
						.equalsIgnoreCase(Adirectory))
					rezzzz += PATH_ROOT;
			}
			
			rezzzz += file;
		}

		intent.putExtra("FILE", rezzzz);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Expects an already lowercased name and matches only on the suffix.
	 */
	public static final boolean isValidFileExt(String lowercasefn) {		
		return lowercasefn.endsWith(".fb2") || lowercasefn.endsWith(".zip")
				|| lowercasefn.endsWith(".txt")
				|| lowercasefn.endsWith(".html")
				|| lowercasefn.endsWith(".shtml")
				|| lowercasefn.endsWith(".htm")
				|| lowercasefn.endsWith(".gz")
				|| lowercasefn.endsWith(".epub")
				|| lowercasefn.endsWith(".odt")
				|| lowercasefn.endsWith(".doc")
				|| lowercasefn.endsWith(".sxw")
				|| lowercasefn.endsWith(".docx")
				|| lowercasefn.endsWith(".docm")
				|| lowercasefn.endsWith(".gzip")
				|| lowercasefn.endsWith(".tcr")
				|| lowercasefn.endsWith(".pdb")
				|| lowercasefn.endsWith(".prc")
				|| lowercasefn.endsWith(".mobi")
				|| lowercasefn.endsWith(".azw")
				|| lowercasefn.endsWith(".azw3")
				|| lowercasefn.endsWith(".rtf")
				|| lowercasefn.endsWith(".fb3")
				|| lowercasefn.endsWith(".md")
				|| lowercasefn.endsWith(".maff")
				|| lowercasefn.endsWith(".rst")
				|| lowercasefn.endsWith(".fbz")
				;
	}
	
	/**
	 * Returns the last path part of a ZIP entry that sits directly in Adirectory, else null. With
	 * Adirectory "/a", "/a/b.fb2" gives "b.fb2", while "/a/c/d.txt" fails the first test since its
	 * last slash, at 4, lies past index 2.
	 */
	private String getArchiveValidName(String s) {
		
		if (s.lastIndexOf('/') > Adirectory.length())
			return null;

		if (!s.startsWith((Adirectory.length() > 1) ? Adirectory + "/" : Adirectory))
			return null;

		if (s.contentEquals(Adirectory))
			return null;

		return s.substring(s.lastIndexOf('/') + 1);
	}

	
	private void readIntent(Intent intent) {
		boolean needReload = false;
		
		if (intent != null) {
			try {
				Bundle extras = intent.getExtras();
				Boolean Flast;
				// getBoolean yields false when the key is absent; the extra is then removed so
				// that a later onStart with the same intent does not reload.
				if (extras != null && (Flast = extras.getBoolean(COMM_LAST)) != null
						&& Flast == true) {
					isArchive = false;
					needReload = true;
				}
				intent.removeExtra(COMM_LAST);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		} 

		if (needReload) {
			// Cover modes 1–3 choose a placeholder size, shifted one step up when isDevice0 is
			// nonzero; 0 turns covers off and uses the book icon.
			int workA = PrefManager.isCoverShow();
			if (workA != 0) {
				switch (workA) {
				case 1:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc2 : R.drawable.bc1, true);
					break;
				case 2:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc3 : R.drawable.bc2, true);
					break;
				case 3:
					useCover = true;
					CoverManager.INSTANCE.setPlaceholder(AlApp.isDevice0() != 0 ? R.drawable.bc4 : R.drawable.bc3, true);
					break;
				}
			} else {
				useCover = false;
				CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
			}
			
			// 6 dp is rounded to pixels: at density 1.5, (int)(9.0 + 0.5) adds 9 px.
			normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal() + (int)(6.0f * AlApp.main_metrics.density + 0.5f);
			fullLayerHeight = AlApp.ourInstance.getCoverHeightFull() + (int)(6.0f * AlApp.main_metrics.density + 0.5f);
			normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
			fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
			
			// Decodes the bits written in onPause; the shelf is always off under the white theme,
			// and without touch input a single column is forced.
			int qwqw = PrefManager.getInt(R.string.keyoptuser_custom2);
			useRealAuthor = (qwqw & (1 << 17)) == 0;

			qwqw = PrefManager.getInt(R.string.keyoptuser_custom);
			qwqw = (qwqw >> 20) & 7;
			mSort = qwqw;
			
			qwqw = PrefManager.getInt(R.string.keyoptuser_custom2);
			showShelf = (qwqw & (1 << 14)) == 0;
			if (PrefManager.isNeedWhiteTheme())
				showShelf = false;
			numCol = (qwqw >> 12) & 3;
			if (!AlApp.is_touch)
				numCol = 1;
			
			reloadBack();

			
			setColumnCount();
			initPath0(null, true, 0);
		}
	}
	
	/**
	 * In shelf mode, tries a user nine-patch at catalog + "AlReader/bookshelf.9.png", which needs
	 * a chunk with paddings, and otherwise uses the built-in shelf for the theme. Without the
	 * shelf, mBack stays null and the card divider setting is read.
	 */
	private void reloadBack() {
		mBack = null; 
		
		if (showShelf) {
			File f = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/bookshelf.9.png"); 
			boolean skinUsed = false;
			try {
				if (f.exists() && f.canRead()) {
					Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (bmp != null) {
						byte[] chunk = bmp.getNinePatchChunk();
						if (chunk != null) {
							NinePathChunk chunkObject = NinePathChunk.deserialize(chunk);
							Rect mPadding = chunkObject.mPaddings;
							if (chunkObject != null && chunkObject.mPaddings != null) {
								mBack = new NinePatchDrawable(AlApp.main_resource, bmp, chunk, chunkObject.mPaddings, null);
								skinUsed = true;
							}
						}
					}
				} 
			} catch (Exception er) {
				mBack = null;
			}	
			
			
			// Also covers a skin file that was missing, unreadable or had no nine-patch chunk.
			if (!skinUsed) {
				mBack = AlApp.main_resource.getDrawable(
				PrefManager.isThemeInverse(false) ? R.drawable.sb_white : R.drawable.sb_black);			 	
			} 		
		} else
			mDevider = PrefManager.isCardUI();
		
		setCheckedMenu();
		mGrid.invalidateViews();
	}
	
	/**
	 * Mirrors mSort, numCol, showShelf and useRealAuthor into the checked state of the menu; this
	 * needs the options menu and its first submenu, else it returns.
	 */
	private void setCheckedMenu() {
		if (mMenu3 == null)
			return;
		
		SubMenu q1 = mMenu3.getItem(0).getSubMenu();
		
		if (q1 == null)
			return;
		
		switch (mSort) {
		case 0:
        	mMenu3.findItem(R.id.openmenu_sort1).setChecked(true);
        	break;
		case 1:
        	mMenu3.findItem(R.id.openmenu_sort2).setChecked(true);
        	break;
		case 2:
        	mMenu3.findItem(R.id.openmenu_sort3).setChecked(true);
        	break;
		case 5:
        	mMenu3.findItem(R.id.openmenu_sort6).setChecked(true);
        	break;
		case 6:
        	mMenu3.findItem(R.id.openmenu_sort7).setChecked(true);
        	break;
		}
		

		switch (numCol) {
		case 0:
			q1.getItem(0).setChecked(true);
			break;
		case 1:
			q1.getItem(1).setChecked(true);
			break;
		case 2:
			q1.getItem(2).setChecked(true);
			break;
		case 3:
			q1.getItem(3).setChecked(true);
			break;
		}
		
		q1.getItem(4).setChecked(showShelf);
		q1.getItem(5).setChecked(!useRealAuthor);
	}

	/**
	 * Without touch input, one column is always used. Modes 0 and 3 set a preferred column width
	 * and pass -1 instead of a count; modes 1 and 2 fix the count.
	 */
	private void setColumnCount() {
		if (!AlApp.is_touch) {
			mGrid.setNumColumns(1);
			setCheckedMenu();
			return;
		}

		switch (numCol) {
		case 0:
			mGrid.setColumnWidth(PrefManager.getAutoNormalWidthGrid());
			mGrid.setNumColumns(-1);
			break;
		case 1:
			mGrid.setNumColumns(1);
			break;
		case 2:
			mGrid.setNumColumns(2);
			break;
		case 3:
			mGrid.setColumnWidth(PrefManager.getAutoWideWidthGrid());
			mGrid.setNumColumns(-1);
			break;
		}
		
		setCheckedMenu();
	}

	/**
	 * Views of one grid cell, cached in the cell's tag so recycled cells skip findViewById.
	 */
	static class ViewHolder {
		public LinearLayout layoutBack;
		public TitleView textMain;
		public TextView textLastTime;
		public TextView textType;
		public TextView textDescription0;
		public TextView textGanre;
		public LinearLayout linearLayout;
		public ImageView imageView;
		public TextView separator;
	}	
	
    /**
     * Sort mode 0–7 as stored in bits 20–22 of the custom preference; compareTo acts on 1, 2, 5
     * and 6 and otherwise sorts by name.
     */
    private int mSort;

    /**
     * Removes ".." before sorting and puts it back at index 0 under the same conditions initPath0
     * uses; then it rebinds and selects the remembered entry.
     */
    public void reSort() {
		if (isArchive)
			arr_list.remove(0);
		else
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				arr_list.remove(0);
			
    	Collections.sort(arr_list);
		if (isArchive)
			arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		else
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
			
		mGrid.setAdapter(fileAdapter);
		if (isArchive) {
			if (Afilename0 != null)
				for (int i = 0; i < arr_list.size(); i++)
					if (Afilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						mGrid.setSelection(i);
						break;
					}
		} else
			if (Nfilename0 != null)
				for (int i = 0; i < arr_list.size(); i++)
					if (Nfilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						mGrid.setSelection(i);
						break;
					}
		
		fileAdapter.notifyDataSetChanged();		
		setCheckedMenu();
    }

    
    /**
     * Central navigation step. A null name resets, either to the archive root or to the folder of
     * the last opened book, and then lists. A folder name enters that folder or handles "..". A
     * file name either scans a ZIP or returns the file and finishes. Listings end sorted, with
     * "..", selection and the active index restored.
     */
    public void initPath0(String workName, boolean dir, int size) {

		// With a null name and dir false, the current folder is just listed again after clearing.
		if (workName == null) {
			
		emptyList();
			
		if (dir) {
			if (isArchive) {
				int i, j;
				int max = AlApp.zipList.size();
				StringBuilder onePath = new StringBuilder(); 

				// add the parent folders of every archive entry that are not listed yet
				for (i = 0; i < max; i++) {
                    // A scanned ZIP may list only files, so each missing parent folder of an entry
                    // is added as a record; the inner search starts at max, so only records added
                    // here are checked for duplicates.
                    AlFileList a = AlApp.zipList.get(i);
					onePath.setLength(0);
					onePath.append(a.fName);

					while (onePath.toString().lastIndexOf('/') >= 1) {
						onePath.setLength(onePath.toString().lastIndexOf('/'));
						int qqq = onePath.length();
						
						boolean needAdd = true;
					
						for (j = max; j < AlApp.zipList
								.size(); j++) {
							if (AlApp.zipList.get(j).fName.contentEquals(onePath.substring(0, qqq))) {
								needAdd = false;
								break;
							}
						}
						
						if (needAdd)
							AlApp.zipList.add(AlFileList.addListRec(onePath.substring(0, qqq), 0, 0, 0, 0, 0, a.fFlag1));
					}
				} 

				Adirectory = PATH_ROOT;
			} else {
				Ndirectory = null;

				// Starts from the folder of the last opened book. Text before ':' is kept in
				// lastFileName, which is the ZIP path for a book inside an archive, and it is used
				// below to mark the active entry.
				int aid  = AlApp.main_DB.getLastBookID();
				lastFileName = null;
				if (aid != -1) {
					Ndirectory = AlApp.main_DB.getBookInfo1(aid).fullName;
					int ii = Ndirectory.indexOf(':');
					if (ii != -1)
						lastFileName = Ndirectory.substring(0, ii);
					else
						lastFileName = Ndirectory;
				}

			}
		}
		} else {
			if (dir) {
				emptyList();
				if (PATH_UP.equalsIgnoreCase(workName)) {
					getUP();
				} else {
					if (isArchive) {
						if (!PATH_ROOT.equalsIgnoreCase(Adirectory))
							Adirectory += PATH_ROOT;

						Adirectory += workName;
						Afilename0 = null;
					} else {
						if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
							Ndirectory += PATH_ROOT;
						Ndirectory += workName;
						Nfilename0 = null;
					}
				}
			} else {
				// Only a .zip outside an archive is scanned; ZIPs listed inside an archive are
				// opened like books.
				if (!isArchive
						&& workName.toLowerCase().endsWith(".zip")) {
					AlApp.zipList.clear();
					Nfilename0 = workName;
					
					String workA = Ndirectory;

					if (PATH_ROOT.equalsIgnoreCase(Ndirectory))
						workA += workName;
					else
						workA += PATH_ROOT + workName;
						
					// ZIPs under 4 MiB (4,194,304 bytes) are scanned on this thread; larger ones
					// go to a background task that calls onTaskComplete when it finishes.
					if (size < 4194304) {
						AlApp.main_book.scanZIP(workA);
						onTaskComplete(null);						
					} else {
						mAsyncTaskManager.setupTask(new Task(Task.TASK_SCANZIP), workA);
					}

				} else {
					setOpenFileIntent(workName, false);
					finish();
				}
				return;
			}
		}

        // Falls back to the external storage path and then to the root when Ndirectory is not an
        // absolute path.
        if (!isArchive) {
			if (Ndirectory == null || Ndirectory.length() < 1
					|| Ndirectory.charAt(0) != '/')
				Ndirectory = Environment.getExternalStorageDirectory()
						.getPath();

			if (Ndirectory == null || Ndirectory.length() < 1
					|| Ndirectory.charAt(0) != '/')
				Ndirectory = PATH_ROOT;

			// A trailing slash is stripped so that joins with PATH_ROOT and the "/storage" style
			// checks below match.
			if (Ndirectory.length() > 1
					&& Ndirectory.charAt(Ndirectory.length() - 1) == '/')
				Ndirectory = Ndirectory
						.substring(0, Ndirectory.length() - 1);

			// Climbs with getUP until an existing directory is found; the loop stops at "/" since
			// its length is 1.
			while (Ndirectory.length() > 1) {
				File f = new File(Ndirectory);
				if (!f.exists() || !f.isDirectory()) {
					getUP();
				} else
					break;
			}

			setTitle(Ndirectory);

			File a = new File(Ndirectory);
			
			// The root, mount-style folders and unreadable folders are replaced by a list of
			// storage cards, each shown as a folder named without its leading slash.
			if (!a.exists() || !a.canRead() || PATH_ROOT.equalsIgnoreCase(Ndirectory) ||
					"/storage".equalsIgnoreCase(Ndirectory) ||
					"/mnt".equalsIgnoreCase(Ndirectory) ||  
					"/storage/emulated".equalsIgnoreCase(Ndirectory)
					) {
				
				Ndirectory = PATH_ROOT;
				setTitle(PATH_ROOT);

				
				ArrayList<String> extPaths = FileUtils.getAllCardNames();
				
				for (int p = 0; p < extPaths.size(); p++) {
					File btKite = new File(extPaths.get(p));
					int qwsize = (int) btKite.length();
					arr_list.add(new OneFileItem(extPaths.get(p).substring(1), true, qwsize, btKite.lastModified()));
				};

			
			} else {
				
				try {
					// The filter adds entries to arr_list itself and always returns false, so the
					// array listFiles returns is not used.
					new File(Ndirectory).listFiles(new FilenameFilter() {
	                    public boolean accept(final File dir, final String file) {
	    	                // Caps the listing near 2048 entries; hidden dot names, unreadable
	    	                // entries, folders named ".." and files without a supported suffix are
	    	                // skipped.
	    	                if (arr_list.size() > 2048)
	    	                	return false;
	    	     	
	                        if (file.startsWith("."))
	                            return false;
	
	                		File btKite = new File(dir + "/" + file);
	
	                		if (!btKite.canRead())
	                			return false;
	
	                		String lowercasefn = file.toLowerCase();
	
		                    int qwsize = (int) btKite.length();
		                    
	                        boolean dir0 = btKite.isDirectory();
	
	                        if (dir0) {
	                            if (file.equalsIgnoreCase(PATH_UP))
	                            	return false;
	                        } else 
	                        	if (!isValidFileExt(lowercasefn))
	                        		return false;
	
	                        arr_list.add(new OneFileItem(file, dir0, qwsize, btKite.lastModified()));
	
	    	                return false;
	                    }
	                });
	
	                
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
        } else { // archive
            // Normalizes Adirectory as Ndirectory is normalized above, but without any existence
            // check, since the entries come from zipList.
            if (Adirectory == null || Adirectory.length() < 1
                    || Adirectory.charAt(0) != '/')
                Adirectory = PATH_ROOT;


            if (Adirectory.length() > 1
                    && Adirectory.charAt(Adirectory.length() - 1) == '/')
                Adirectory = Adirectory
                        .substring(0, Adirectory.length() - 1);

            setTitle("zip:" + AlCodeConvert.getZIPFileNameCP(Adirectory, false));

            for (int z = 0; z < AlApp.zipList.size(); z++) {
                    AlFileList a = AlApp.zipList.get(z);
                    // An entry with no unpacked size and position 0 is treated as a folder, as the
                    // records added above are; bit 0x800 of fFlag1 becomes the utf8 flag used to
                    // decode the name. At most 4096 entries are listed.
                    String workA = getArchiveValidName(a.fName);
                    if ((workA != null) && (arr_list.size() < 4096))
                    arr_list.add(new OneFileItem(workA, a.fUSize == 0 && a.fPosition == 0, a.fUSize, a.fTime, ((a.fFlag1 & 0x800) != 0)));

            } 


        }

		
		// Sorting must precede the insert of "..", which compareTo would otherwise also place
		// first.
		Collections.sort(arr_list);

		if (isArchive)
			arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
		else
			if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
				arr_list.add(0, new OneFileItem(PATH_UP, true, 0, 0));
			
		
		mGrid.setAdapter(fileAdapter);
		active = -1;
		
		if (isArchive) {
			if (Afilename0 != null)
				for (int i = 0; i < arr_list.size(); i++)
					if (Afilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						mGrid.setSelection(i);
						break;
					}
		} else {
			
			// Marks as active a folder on the path of the last opened book, or the file itself;
			// names are joined without a doubled slash at the root.
			if (lastFileName != null && lastFileName.startsWith(Ndirectory))
				
				for (int i = 0; i < arr_list.size(); i++) {
					OneFileItem fi = arr_list.get(i);
					if (fi.dir) {
						if (lastFileName.startsWith((PATH_ROOT.equalsIgnoreCase(Ndirectory) ? "" : Ndirectory) + PATH_ROOT + fi.name)) {
							active = i;
							break;
						}
					} else {
						if (lastFileName.equalsIgnoreCase((PATH_ROOT.equalsIgnoreCase(Ndirectory) ? "" : Ndirectory) + PATH_ROOT + fi.name)) {
							active = i;
							break;
						}
					}
				}
					
			
			// Selects the folder or ZIP just left, as remembered by getUP, so the user stays at
			// the same place.
			if (Nfilename0 != null) 
				for (int i = 0; i < arr_list.size(); i++)
					if (Nfilename0.equalsIgnoreCase(arr_list.get(i).name)) {
						mGrid.setSelection(i);
						break;
					}
		} 
			
		fileAdapter.notifyDataSetChanged();		
    }
	
	/**
	 * Returns the text after the last dot, or a single space when there is no dot; "a.b.fb2" gives
	 * "fb2".
	 */
	public static String getFileSufix(String aName) {
		String ret;
		int ind = aName.lastIndexOf(".");
		if (ind != -1)
			ret = aName.substring(ind + 1, aName.length());
		else
			ret = " ";
		return ret;
	}

	/**
	 * lastFileName is the path of the last opened book, or of the ZIP holding it; Nfilename0 and
	 * Afilename0 name the entry to select in the next listing.
	 */
	private java.lang.String lastFileName;
	private java.lang.String Ndirectory;
	private java.lang.String Adirectory;
	private String Nfilename0 = null;
	private String Afilename0 = null;
	private AsyncTaskManager mAsyncTaskManager;
	private boolean useCover = false;

	/**
	 * Reapplies the menu visibility on resume, since the bit-11 preference may have changed.
	 */
	@Override
	public void onResume() {
		super.onResume();
        APIWrap.setOnResume(this, true);


		setCustomVisibleMenu();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch && (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)) {
			return true;
		}

		// When bit 11 is set and there is a level to climb, Back is consumed on key down so that
		// onKeyUp can go up a folder instead of closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & (1 << 11)) != 0 && 
					(isArchive || !Ndirectory.contentEquals(PATH_ROOT)))
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Without touch input, left and right open the context menu for the selected cell; their
		// key down events are consumed in onKeyDown.
		if (!AlApp.is_touch && (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)) {
			openContextMenu(mGrid);
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & (1 << 11)) != 0 && goUpDir())
				return true;
		}
			
		return super.onKeyUp(keyCode, event);
	}


	/**
	 * Adapts arr_list to the grid, adding blank padding cells to fill the last shelf row.
	 */
	public class FileAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int realCount;

		public FileAdapter(Context ctx) {
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * realCount is refreshed here and used by getItem and getItemId, so positions past it are
		 * padding. Example: 7 items in 3 columns give 9 cells while a shelf is shown.
		 */
		@Override
		public int getCount() {
			int cn = AlReader3GridOpenFile.this.mGrid.getNumColumnsCompat();
			realCount = AlReader3GridOpenFile.this.arr_list.size();
			
			// pad the last shelf row with empty cells
			if (mBack != null) {
				int others = realCount % cn;
				if (others != 0)
					return realCount + cn - others;
			}
				
			return realCount;
		}

		/**
		 * Returns null for padding cells, which click and menu handlers treat as nothing to act
		 * on.
		 */
		@Override
		public Object getItem(int position) {
			if (position >= realCount)
				return null;
			else
				return arr_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			if (position >= realCount)
				return -1;
			else
				return position;
		}

		/**
		 * Pixel sizes computed once on the first fixed-height layout and reused for all cells;
		 * they follow the text size preferences in effect at that time.
		 */
		private int addonIamgeHeight = 0;
		private int addonTextHeight = 0;
		private int largeTextHeight = 0;
		private int smallTextHeight = 0;
		
		/**
		 * Sizes a cell: one column without a shelf wraps its content above a minimum height;
		 * otherwise a fixed height comes from the image width, the text heights and the number of
		 * info lines.
		 */
		private void setLayoutHeight(ViewHolder holder, int imageWidth, boolean portrait, int variants, boolean isFull) {
			int l;
			
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
			params.width = imageWidth;
			holder.imageView.setLayoutParams(params);


			if (mBack == null && AlReader3GridOpenFile.this.mGrid.getNumColumnsCompat() == 1) {
				holder.textMain.setMaxLines(2);

				l = isFull ? fullLayerHeight : normalLayerHeight; 
				holder.linearLayout.setMinimumHeight(l);
				params = (android.widget.LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
				
				
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.linearLayout.setLayoutParams(params);
				
			} else {
				if (addonIamgeHeight == 0) {
					addonIamgeHeight = (int)(3.0f * AlApp.main_metrics.density + 0.5f) * 2;
					addonTextHeight = (int)(3.0f * AlApp.main_metrics.density + 0.5f) * 2;
					
					Paint.FontMetrics pp = new Paint.FontMetrics();


					l = PrefManager.getInt(R.string.keyoptuser_dialog_size0) + 22; if (l < 5) l = 5;
					holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, l);
					holder.textMain.getPaint().getFontMetrics(pp);
					
					// Height of one title line from the font metrics, rounded; the first pass's
					// guard means it is summed only once.
					largeTextHeight += (int)(pp.bottom - pp.top + pp.leading + 0.5f);


					l = PrefManager.getInt(R.string.keyoptuser_dialog_size1) + 15; if (l < 5) l = 5;
					holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, l);
					holder.textLastTime.getPaint().getFontMetrics(pp);
					
					smallTextHeight = (int)(pp.bottom - pp.top + pp.leading + 0.5f);
				
				}
				
				params = (android.widget.LinearLayout.LayoutParams) holder.linearLayout.getLayoutParams();
				if (portrait) {
					// Portrait covers are 1.5 times as tall as wide, plus padding: a 100 px width
					// with 12 px padding gives 162 px.
					params.height = imageWidth + (imageWidth >> 1) + addonIamgeHeight;
				} else {
					params.height = imageWidth + addonIamgeHeight * 2;	
				}
				
				int txtHeight = addonTextHeight + largeTextHeight + smallTextHeight * variants;
				if (txtHeight > params.height)
					params.height = txtHeight; 
				
				// Title lines that fit after the info lines: with height 162, small text 20 × 2,
				// padding 12 and large 40, (162 − 40 − 12) / 38 gives 2.
				int textLines = (int) ((params.height * 1.f - smallTextHeight * variants - addonTextHeight) / (largeTextHeight * 0.95f));
				holder.textMain.setMaxLines(textLines);
				
				// Adds room for the card divider, 4 dp, or 1 dp otherwise; the float result is
				// truncated into the int height.
				params.height += ((mBack == null && mDevider) ? 4 : 1) * AlApp.main_metrics.density;
				
	
				holder.linearLayout.setLayoutParams(params);
			}
		}
		
		/**
		 * Builds or reuses a cell, sizes it, and fills it from the item or blanks it for padding;
		 * text sizes and scale are reapplied each time because recycled cells may hold another
		 * item's settings.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View rv;
			int i;
			
			if (convertView == null) {
				rv = mInflater
						.inflate(R.layout.openfile_itemgrid, null, true);
				holder = new ViewHolder();
				
				holder.layoutBack = (LinearLayout)rv.findViewById(R.id.layoutBack);
				holder.textMain = (TitleView) rv.findViewById(R.id.textFileList0);
				holder.textLastTime = (TextView) rv.findViewById(R.id.textFileList1);
				holder.textType = (TextView) rv.findViewById(R.id.textFileList2);
				holder.textDescription0 = (TextView) rv.findViewById(R.id.textFileList3);
				holder.linearLayout = (LinearLayout) rv.findViewById(R.id.linearLayout3);
				
				
				holder.imageView = (ImageView) rv.findViewById(R.id.imageFileList);
				holder.separator = (TextView)rv.findViewById(R.id.textSeparator);

				
				rv.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				rv = convertView;
			}
			

			OneFileItem fi = (OneFileItem) getItem(position);

            APIWrap.setFilterImageView(holder.imageView);
			int imageWidth = useCover ? fullImageWidth : normalImageWidth; 
			int aCnt = useRealAuthor ? 2 : 1;
			// Full cover height is used only for items that can have a cover while covers are on;
			// isCover is never set inside archives.
			boolean fullCover = fi != null && fi.isCover && useCover;
			setLayoutHeight(holder, imageWidth, true, aCnt, fullCover);
			
			// The separator line is shown only in the plain list style, without the shelf or card
			// divider.
			holder.separator.setVisibility(mBack != null || mDevider ? View.GONE : View.VISIBLE);
				
			try {
				ViewGroup.LayoutParams a = holder.layoutBack.getLayoutParams();
				if (a != null) {
					if (mBack == null && mDevider)
						((ViewGroup.MarginLayoutParams)a).setMargins((int)(4.0f * AlApp.main_metrics.density + 0.5f), (int)(2.0f * AlApp.main_metrics.density + 0.5f), (int)(4.0f * AlApp.main_metrics.density + 0.5f), (int)(2.0f * AlApp.main_metrics.density + 0.5f));
					else
						((ViewGroup.MarginLayoutParams)a).setMargins(0, 0, 0, 0);
					holder.layoutBack.setLayoutParams(a);
				}
			} catch (Exception e) {}
			

			// A padding cell keeps only the background so the shelf continues across the empty
			// slots.
			if (fi == null) {
				holder.textMain.setText(null);
				holder.textLastTime.setText(null);
				holder.textType.setText(null);
				holder.textDescription0.setText(null);
				holder.imageView.setImageBitmap(null);
				if (mBack != null)				
					holder.layoutBack.setBackgroundDrawable(mBack);					
				else
					holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());

				holder.imageView.setTag(null);
				return rv;
			}

			// The author line appears only for cover-capable items when real authors are on; index
			// 0 is excluded, which holds ".." below the root.
			if (position == 0 || !fi.isCover) {
				holder.textDescription0.setVisibility(View.GONE);
			} else {
				holder.textDescription0.setVisibility(useRealAuthor ? View.VISIBLE : View.GONE);
			}

			// The image tag holds the book's filesystem path for loadBitmap; archive parts are not
			// needed, since cover items only occur outside archives.
			if (fi.isCover) {
				String name = Ndirectory;

				if (!PATH_ROOT.equalsIgnoreCase(Ndirectory))
					name += PATH_ROOT;

				name += fi.name;
				
				holder.imageView.setTag(name);

				if (useCover || useRealAuthor) {
					CoverManager.INSTANCE.loadBitmap(name, holder, fi.size, fi.tm, 1, useCover);
				} else {
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(fi.icon);
				}
			} else {
				holder.imageView.setTag(null);
				holder.imageView.setImageResource(fi.icon);
			}

			// Names inside an archive are decoded with the entry's utf8 flag before display.
			String workA = isArchive ? AlCodeConvert.getZIPFileNameCP(fi.name, fi.utf8) : fi.name;
			holder.textMain.setText(workA);
			
			holder.textLastTime.setText(fi.info0);
			holder.textType.setText(fi.info1);

			// Clears the highlight bits and sets them again only on the active row, so a recycled
			// cell loses an earlier highlight; the mask differs under the white theme.
			i = holder.textMain.getPaintFlags() & ((PrefManager.isNeedWhiteTheme()) ? 0xffffffff - 0x08 : 0xffffffff - 40); 
			if (position == active)
				i |= (PrefManager.isNeedWhiteTheme()) ? 0x08 : 40; 
			holder.textMain.setPaintFlags(i);
			
			
			// A zero preference leaves the layout's text size; otherwise the base of 22 (title) or
			// 15 (info) is added, with 5 as the minimum.
			i = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
			if (i != 0) {
				i += 22;
				if (i < 5)
					i = 5;
				holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
			}
			i = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
			if (i != 0) {
				i += 15;
				if (i < 5)
					i = 5;
				holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
				holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
				holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i);
			}

			// A width preference of 90 leaves the text scale untouched; any other value scales
			// horizontally by value / 100.
			i = PrefManager.getInt(R.string.keyoptuser_dialog_width);
			if (i != 90) {
				holder.textMain.setTextScaleX(i / 100.f);
				holder.textLastTime.setTextScaleX(i / 100.f);
				holder.textType.setTextScaleX(i / 100.f);
				holder.textDescription0.setTextScaleX(i / 100.f);
			}
			
			if (mBack != null)				
				holder.layoutBack.setBackgroundDrawable(mBack);					
			else
				holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());					
			
			return rv;
		}

	}
}
