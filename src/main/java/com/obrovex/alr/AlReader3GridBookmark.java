/*
 * Shows the global bookmark list as a grid and returns the chosen bookmark's name to the caller as
 * the "LAST" extra of a RESULT_OK result. Loading happens only when the starting intent carries a
 * "LAST" extra: readIntent then opens the bookmark cursor, builds a FileAdapter over it and
 * restores column mode, shelf and author flags from packed bits of the keyoptuser_custom2
 * preference, which onPause packs back. The adapter reads rows straight from the shared cursor,
 * pads the last row with empty cells when a shelf background is drawn, and sizes each cell from
 * cover width and font metrics. Menu choices change the column mode or the shelf and re-apply
 * layout and check marks.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obteVo.TitleView;
import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.io.File;

@SuppressLint("HandlerLeak")
public class AlReader3GridBookmark extends Activity implements OnTaskCompleteListener {
    /**
     * Bookmark rows from the global favourites store; replaced and closed by init_list, closed in
     * onDestroy, and read by position in the adapter, which moves it on every access.
     */
    private Cursor                          mCursor;

    private AsyncTaskManager mAsyncTaskManager;

    private FileAdapter fileAdapter = null;
    private String      activeBook = null;

    private BaseGridView mGrid = null;


    /**
     * Column mode 0..3, packed into bits 12-13 of keyoptuser_custom2: 0 auto-fit narrow, 1 single
     * column, 2 two columns, 3 auto-fit wide.
     */
    private int numCol = 0;
    private boolean showShelf = false;
    /**
     * Card-style separators; only refreshed while the shelf is off.
     */
    private boolean mDevider = false;
    /**
     * Shelf background for cells; null whenever the shelf is off, and when set it switches on row
     * padding and the shelf cell layout in the adapter.
     */
    private Drawable mBack = null;

    /**
     * Cell minimum heights for single-column plain mode: cover height plus 6dp, rounded.
     */
    private int normalLayerHeight = 0;
    private int fullLayerHeight = 0;
    private int normalImageWidth = 0;
    private int fullImageWidth = 0;

    private boolean useRealAuthor = false;

    private boolean useCover = false;



    @Override
    protected void onStart() {
        super.onStart();
        this.readIntent(getIntent());
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onPause() {
        // Clears bits 12-14 and 17 (mask 0x27000) and stores numCol in bits 12-13; the 0x4000 and
        // 0x20000 bits are stored inverted, set meaning off, so numCol 2 with shelf on and real
        // author off yields base | 0x2000 | 0x20000.
        int tmp = (PrefManager.getInt(R.string.keyoptuser_custom2) & ~0x27000) | (numCol << 12);
        if (!showShelf) {tmp |= 0x4000;}
        if (!useRealAuthor) {tmp |= 0x20000;}
        
        PrefManager.setInt(R.string.keyoptuser_custom2, tmp);
        PrefManager.write_all();
        
        super.onPause();
        System.gc();        
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }
    
    
    /**
     * Reloads only when the intent carries a "LAST" extra; removing it afterwards makes a later
     * onStart with the same intent skip the reload, while onNewIntent can bring a fresh one.
     */
    private void readIntent(Intent newIntent) {
        boolean doRefresh = false;
        
        if (newIntent != null) {
            try {
            	Bundle bundle = newIntent.getExtras();
            	if (bundle != null && bundle.getString("LAST") != null) {
            	    init_list();
            	    doRefresh = true;
            	}
            	newIntent.removeExtra("LAST");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    	
        
        if (doRefresh) {
            // Cover mode picks the placeholder; modes 1-3 take the next larger drawable where
            // isDevice0 is non-zero, and other values leave useCover and the placeholder
            // unchanged.
            switch (PrefManager.isCoverShow()) {
            case 0:
                useCover = false;
                CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
                break;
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
            default:
                break;
            }

            // 6dp rounded: density 2 gives (int)12.5 = 12 px on top of the cover height.
            normalLayerHeight = (int)( 6 * AlApp.main_metrics.density+0.5f) + AlApp.ourInstance.getCoverHeightNormal();
            fullLayerHeight = (int)( 6 * AlApp.main_metrics.density+0.5f) + AlApp.ourInstance.getCoverHeightFull();
            normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
            fullImageWidth = AlApp.ourInstance.getCoverWidthFull();

            // Cleared bits mean on, matching the inverted storage in onPause.
            useRealAuthor = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x20000) == 0;
            showShelf = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x4000) == 0;
            // The white theme forces the shelf off, and setCustomVisibleMenu hides its menu
            // toggle.
            if (PrefManager.isNeedWhiteTheme()) {
                showShelf = false;
        	}
            numCol = PrefManager.getInt(R.string.keyoptuser_custom2);
            numCol = (numCol >> 12) & 3;
            // Without touch input only the single-column list is used.
            if (!AlApp.is_touch) numCol = 1;
            
            // reloadBack sets mBack, which getCount and getView read, before the column count is
            // applied.
            reloadBack();
            setColumnCount();
        }
    }

    /**
     * Builds mBack for shelf mode from bookshelf.9.png in the AlReader folder of the main catalog
     * when that file decodes with a nine-patch chunk, otherwise from a built-in shelf chosen by
     * theme inversion; any exception while loading falls back the same way. With the shelf off,
     * mBack stays null and mDevider is refreshed instead.
     */
    private void reloadBack() {
        mBack = null;

    	if (showShelf) {
            File file = new File (PrefManager.getString(R.string.keymain_catalog) + "AlReader/bookshelf.9.png");

            try {
                if (file.exists() && file.canRead()) {
                    Bitmap bb = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bb != null) {
                        byte[] cc = bb.getNinePatchChunk();
                        // A plain PNG without a chunk cannot be stretched as a nine-patch, so it
                        // falls through to the built-in shelf.
                        if (cc != null) {
                            NinePathChunk c = NinePathChunk.deserialize(cc);
                            Rect r = c.mPaddings;

                            if (c != null && r != null)
                                mBack = new NinePatchDrawable(AlApp.main_resource, bb, cc, c.mPaddings, null);
                        }
                    }
                }
            } catch (Exception e) {mBack = null;}

            if (mBack == null) {
                mBack = AlApp.main_resource.getDrawable(PrefManager.isThemeInverse(false) ? R.drawable.sb_white : R.drawable.sb_black);
            }
    	} else {
            mDevider = PrefManager.isCardUI();
    	}

        setCheckedMenu();
    	
    	// Redraws existing cells so the new background, padding and heights apply.
    	mGrid.invalidateViews();
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);			
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfilegrid, true);
        
    	// BaseGridView supplies getNumColumnsCompat, which the adapter uses for padding and cell
    	// layout.
    	mGrid = (BaseGridView) findViewById(R.id.gridview);

    	mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
            	AlReader3GridBookmark.this.myListItemClick(myAdapter, myView, myItemInt, mylng);
            }
    	});		

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches a task kept across a configuration change; its completion reloads the list
        // through onTaskComplete.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
    }

    /**
     * Hands the bookmark name back as the "LAST" extra and closes the grid.
     */
    private void loadFile(String bookID) {
		Intent intent = new Intent();
		intent.putExtra("LAST", bookID);
		setResult(RESULT_OK, intent);
        finish();
    }

    public void myListItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
        // Padding cells past the cursor give null and are ignored.
        OneFileItem r = (OneFileItem) fileAdapter.getItem(myItemInt);

        if (r != null) {
            loadFile(r.name);
        }
    }

    /**
     * Must run after onCreate, since it sets the adapter on mGrid; each call closes the old cursor
     * and gives the grid a fresh adapter, which also recomputes its cached text heights.
     */
    private void init_list() {
    	if (mCursor != null) mCursor.close();
    	mCursor = AlApp.getMainFavor().getBookmarkGlobalCursor();

		mCursor.moveToFirst();

		fileAdapter = new FileAdapter(this);
		mGrid.setAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
    }

    @SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.globalmenu, menu);
        this.menu = menu;
        
        setCustomVisibleMenu();
        
		APIWrap.setMenuColor(this, menu, false);
    	return true;
    }

    Menu menu = null;
    /**
     * Needs the menu from onCreateOptionsMenu, so onResume repeats it; item 0 holds the view
     * submenu, whose item 4 is the shelf toggle hidden for the white theme, and a missing submenu
     * throws and is ignored.
     */
    private void setCustomVisibleMenu() {
    	if (menu == null) return;
    	
    	if (!AlApp.is_touch) {
            menu.getItem(0).setVisible(false);
    	}

    	if (PrefManager.isNeedWhiteTheme()) {
    		try {
                menu.getItem(0).getSubMenu().getItem(4).setVisible(false);
    		} catch (Exception e) {}
    	}
    	
    	setCheckedMenu();
    }

    private void setCheckedMenu() {
    	if (menu == null) return;
    	
    	// Submenu items 0-3 are the column modes indexed by numCol, item 4 the shelf and item 5
    	// the inverted real-author flag.
    	SubMenu tmp = menu.getItem(0).getSubMenu();
    	
    	if (tmp == null) return;
    	
    	
    	switch (numCol) {
    		case 0:
    	    	tmp.getItem(0).setChecked(true);
                break;
    		case 1:
    	    	tmp.getItem(1).setChecked(true);
    	    	break;
    		case 2:
    	    	tmp.getItem(2).setChecked(true);
    	    	break;
    		case 3:
    	    	tmp.getItem(3).setChecked(true);
    	    	break;
    	}
    	tmp.getItem(4).setChecked(showShelf);
    	tmp.getItem(5).setChecked(!useRealAuthor);
    }

    /**
     * Mode 0 auto-fits columns at least 5 button sizes wide and mode 3 at 7, so wider cells give
     * fewer columns: with button_size 60 a 1080 px grid gets about 3 columns in mode 0 and 2 in
     * mode 3.
     */
    private void setColumnCount() {
        if (!AlApp.is_touch) {
        	mGrid.setNumColumns(1);
        	setCheckedMenu();
        	return;
        }
        
        switch (numCol) {
        	case 1:
        		mGrid.setNumColumns(1);
        		break;
        	case 2:
        		mGrid.setNumColumns(2);
        		break;
        	case 3:
        		mGrid.setColumnWidth(7 * AlApp.ourInstance.button_size);
        		mGrid.setNumColumns(GridView.AUTO_FIT);
        		break;
        	default:
        		mGrid.setColumnWidth(5 * AlApp.ourInstance.button_size);
        		mGrid.setNumColumns(GridView.AUTO_FIT);
        }
        setCheckedMenu();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.library_column_autowide:
	    		numCol = 3;
	    		setColumnCount();
	    		return true;
	    	case R.id.library_column_auto:
	    		numCol = 0;
	    		setColumnCount();
	    		return true;
	    	case R.id.library_column_2:
	    		numCol = 2;
	    		setColumnCount();
	    		return true;
	    	case R.id.library_column_1:
	    		numCol = 1;
	    		setColumnCount();
	    		return true;
	    	case R.id.library_shelf:
	    		// reloadBack also updates the check marks and redraws the cells.
	    		showShelf = !showShelf;
	    		reloadBack();
	    		return true;
	    	case android.R.id.home:
	    		setResult(RESULT_CANCELED, null);
                finish();
	    		return true;
    		default: 
    	    	return false;
    	}
    }
    
    @Override
    public void onTaskComplete(Task task) {

    	init_list();
    }

	/**
	 * Adapter over mCursor; getCount must run before getItem and getItemId, because it sets
	 * realCount, the limit past which positions are empty shelf cells.
	 */
	public class FileAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int realCount;
 
        public FileAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
 
        public int getCount() {

        	int currentCol = mGrid.getNumColumnsCompat();

        	realCount = mCursor.getCount();

        	// with a shelf background the last row is padded with empty cells
        	if (mBack != null) {
        		// 10 bookmarks in 3 columns leave tail 1, so 12 cells are reported and the last
        		// two are empty.
        		int tail = realCount % currentCol;
        		if  (tail != 0) return realCount + currentCol - tail;
        	}

        	return realCount;
        }
 
        /**
         * Maps cursor column 0 to id, 2 to name, 1 to display path and 3 to position, size and
         * date, building a new item on each call; the cursor position moves as a side effect.
         */
        public Object getItem(int position) {
        	if (position >= realCount) return null;

        	mCursor.moveToPosition(position); 		

        	return new OneFileItem(
        			mCursor.getInt(0),    mCursor.getString(2),
        			mCursor.getString(1), mCursor.getInt(3),
        			mCursor.getInt(3),    mCursor.getLong(3)
        			);
        }
 
        /**
         * -1 marks a padding cell.
         */
        public long getItemId(int position) {
            if (position >= realCount) return -1;
            mCursor.moveToPosition(position); 
        	return mCursor.getInt(0);
        }
 
        /**
         * Padding and font heights are computed once per adapter, on the first shelf or
         * multi-column layout; addonIamgeHeight stays 0 until then and serves as the flag.
         */
        private int addonIamgeHeight = 0;
        private int addonTextHeight = 0;
        private int largeTextHeight = 0;
        private int smallTextHeight = 0;
        

        /**
         * Sizes the cover and its row. Single column without shelf lets the row wrap with a
         * minimum height and two title lines. Otherwise the row height comes from imageWidth (one
         * and a half times when showAdd) plus padding, is raised to fit one title line and mode
         * small lines, and the title gets as many lines as fit.
         */
        private void setLayoutHeight(AlReader3GridOpenFile.ViewHolder v, int imageWidth, boolean showAdd, int mode, boolean isBig) {
        	LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) v.imageView.getLayoutParams();
        	
        	lay.width = imageWidth;
            v.imageView.setLayoutParams(lay);

        	if ((mBack == null && mGrid.getNumColumnsCompat() == 1)) {
        		v.textMain.setMaxLines(2);
        		v.linearLayout.setMinimumHeight(isBig?fullLayerHeight:normalLayerHeight);
        		lay = (LinearLayout.LayoutParams) v.linearLayout.getLayoutParams();
        		lay.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            	v.linearLayout.setLayoutParams(lay);
        		return;
        	}
        		
	    	if (addonIamgeHeight == 0) {
	    		// Each addon is 3dp rounded, then doubled: density 2 gives 6 * 2 = 12 px.
	    		addonIamgeHeight += (int)( 3 * AlApp.main_metrics.density+0.5f);
	    		addonIamgeHeight *= 2;
	    		
	    		addonTextHeight += (int)( 3 * AlApp.main_metrics.density+0.5f);
	    		addonTextHeight *= 2;

	    		  
	    		Paint p = null;
	    		Paint.FontMetrics fm = new Paint.FontMetrics();
	    		
	    		int hh = 15;
	    		// Same sizes as getView uses: the preference plus 22 dp for the title and plus 15
	    		// dp for the small lines, at least 5; they are set here so the measured paint
	    		// matches.
	    		hh = PrefManager.getInt(R.string.keyoptuser_dialog_size0) + 22;
		    	if (hh < 5) hh = 5;
		    	
		    	v.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hh);
		    	p = v.textMain.getPaint();
		    	
		    	p.getFontMetrics(fm);
		    	// Line height is bottom minus top plus leading, rounded.
		    	largeTextHeight += (int) (fm.bottom - fm.top + fm.leading + 0.5f);
		    	
		    	hh = PrefManager.getInt(R.string.keyoptuser_dialog_size1) + 15;
		    	if (hh < 5) hh = 5;
		    	
		    	v.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hh);
		    	p = v.textLastTime.getPaint();

		    	p.getFontMetrics(fm);
		    	
	    		smallTextHeight = (int) (fm.bottom - fm.top + fm.leading + 0.5f);
	    	}

        	
			
    		lay = (LinearLayout.LayoutParams) v.linearLayout.getLayoutParams();

    		if (showAdd) {
    			// imageWidth 100 with addon 12 gives 100 + 50 + 12 = 162.
    			lay.height = (int) (imageWidth + (imageWidth >> 1) + addonIamgeHeight);
    		} else {
    			lay.height = imageWidth + addonIamgeHeight * 2;
    		}
    		int tmp = largeTextHeight + smallTextHeight * mode + addonTextHeight;
    		
    		// Title block is one large line, mode small lines and padding: 40 + 2 * 25 + 12 = 102
    		// stays below 162, so 162 is kept.
    		if (tmp > lay.height) lay.height = tmp;
    		
    		// Title lines fitting the rest, with 5% slack per line: (162 - 50 - 12) / 38 = 2.6,
    		// truncated to 2.
    		tmp = (int) (((lay.height * 1.0f) - smallTextHeight * mode - addonTextHeight) / (largeTextHeight * 0.95f));
    		
    		v.textMain.setMaxLines(tmp);

    		// Adds 4dp for card dividers without shelf, else 1dp, after the line count so the gap
    		// never gains a title line.
    		lay.height += (int)(AlApp.main_metrics.density * ((mBack == null && mDevider)?4:1));
    		
        	v.linearLayout.setLayoutParams(lay);
        }

        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder type is shared with AlReader3GridOpenFile, and this holder is what
            // CoverManager.loadBitmap receives.
            AlReader3GridOpenFile.ViewHolder holder;

            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.openfile_itemgrid, null, true);           	
                holder = new AlReader3GridOpenFile.ViewHolder();

                holder.layoutBack = (LinearLayout) convertView.findViewById(R.id.layoutBack);
                holder.textMain = (TitleView) convertView.findViewById(R.id.textFileList0);
        	    holder.textLastTime = (TextView) convertView.findViewById(R.id.textFileList1);
        	    holder.textType = (TextView) convertView.findViewById(R.id.textFileList2);
        	    holder.textDescription0 = (TextView) convertView.findViewById(R.id.textFileList3);
        	    holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout3);
        	    holder.imageView = (ImageView) convertView.findViewById(R.id.imageFileList);
        	    holder.separator = (TextView) convertView.findViewById(R.id.textSeparator);
        	    
                convertView.setTag(holder);
            } else {
            	holder = (AlReader3GridOpenFile.ViewHolder)convertView.getTag();
            }

        	// Null for padding cells past the last bookmark.
        	OneFileItem item = (OneFileItem) getItem(position);

        	APIWrap.setFilterImageView(holder.imageView);

        	// Always asks for the taller image area and two small lines; the tall row height is
        	// used only for cover-capable books while covers are on.
        	setLayoutHeight(holder, useCover?fullImageWidth:normalImageWidth, true, 2, item!=null && item.isCover && useCover);

        	// The separator line shows only in plain mode, with neither shelf nor cards.
        	holder.separator.setVisibility((mBack == null && !mDevider)?View.VISIBLE:View.GONE);
        	
        	// Card mode gives each cell 4dp side and 2dp top and bottom margins, other modes reset
        	// them to 0 because recycled views may carry card margins; params that are not margin
        	// params throw and are ignored.
        	try {    
        		ViewGroup.LayoutParams rand = holder.layoutBack.getLayoutParams();
        		if (rand != null) {
        			if ((mBack == null && mDevider)) {
        				((ViewGroup.MarginLayoutParams) rand).setMargins(
        						(int)( 4 * AlApp.main_metrics.density+0.5f),
        						(int)( 2 * AlApp.main_metrics.density+0.5f),
        						(int)( 4 * AlApp.main_metrics.density+0.5f),
        						(int)( 2 * AlApp.main_metrics.density+0.5f));
        			} else {
        				((ViewGroup.MarginLayoutParams) rand).setMargins(0,0,0,0);
        			}
        			
        			holder.layoutBack.setLayoutParams(rand);
        		}
        	} catch (Exception ignored) {
        	}
        	
        	// Empty shelf cell: clears whatever a recycled view held and keeps the shelf
        	// background.
        	if (item == null) {
        		holder.textMain.setText(null);
        		holder.textLastTime.setText(null);
        		holder.textType.setText(null);
        		holder.textDescription0.setText(null);
        		
        		holder.imageView.setImageBitmap(null);

    			if (mBack != null) { 
        			holder.layoutBack.setBackgroundDrawable(mBack);
        		} else {
        			holder.layoutBack.setBackgroundDrawable(null);
        		}
        		
    			holder.imageView.setTag(null);
        		return convertView;
        	}
        	
        	holder.textDescription0.setVisibility(View.VISIBLE);

        	holder.textDescription0.setText(item.name);

        	int t1 = 0;
        	long t2 = 0;

        	// Names may hold a suffix after the first colon; only the part before it is checked as
        	// a file, so "/books/a.zip:x.fb2" checks "/books/a.zip".
        	String fileName = item.name.indexOf(':') != -1?item.name.substring(0, item.name.indexOf(':')):item.name;
        	
        	File file = new File(fileName);
        	boolean fileExists = file.exists();

        	if (fileExists) {
        		// Modification time and length, truncated to int, go to CoverManager with the
        		// name.
        		t2 = file.lastModified(); 
        		t1 = (int)file.length();
        	}

        	if (fileExists) {
	        	if (item.isCover) {
	        		// The tag records the item a cover was requested for; every other branch
	        		// clears it.
	        		holder.imageView.setTag(item.name);
	        		CoverManager.INSTANCE.loadBitmap(item.name, holder, t1, t2, 0, true);
	        	} else {
	        		holder.imageView.setTag(null);
	        		holder.imageView.setImageResource(R.drawable.il003);
	        	}
        	} else {
        		// Missing files get the il002 image and the normal minimum height.
        		holder.imageView.setTag(null);

        		holder.linearLayout.setMinimumHeight(normalLayerHeight);
        		holder.imageView.setImageResource(R.drawable.il002);
        	}
        	
        	holder.textMain.setText(item.pname);
        	holder.textLastTime.setText(item.info0);
        	holder.textType.setText(item.info1);

    		// A preference of 0 keeps the current size; other values are offset as in
    		// setLayoutHeight and clamped to 5 dp.
    		int hh = PrefManager.getInt(R.string.keyoptuser_dialog_size0);
    		if (hh != 0) {
    			hh += 22;
    			if (hh < 5) hh = 5;
    		
    			holder.textMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hh);
        	}
    		
    		hh = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
    		if (hh != 0) {
    			hh += 15;
    			if (hh < 5) hh = 5;

    			holder.textLastTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hh);
    			holder.textType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hh);
    			holder.textDescription0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hh);
    		}
    		
    		// Width 90 is left alone; other values scale text horizontally by value / 100, so 80
    		// gives 0.8.
    		t1 = PrefManager.getInt(R.string.keyoptuser_dialog_width);
        	if (t1 != 90) {
        		holder.textMain.setTextScaleX(t1/100f);
        		holder.textLastTime.setTextScaleX(t1/100f);
        		holder.textType.setTextScaleX(t1/100f);
        		holder.textDescription0.setTextScaleX(t1/100f);
        	}
    		
    		// Without a shelf the card divider drawable from preferences is the background.
    		if (mBack != null) { 
    			holder.layoutBack.setBackgroundDrawable(mBack);
    		} else {
    			holder.layoutBack.setBackgroundDrawable(PrefManager.getCardDevider());
    		}
        	
            return convertView;
        }
 

    }

    /**
     * Display data for one bookmark row, built from the cursor on each getItem call.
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

	    
        public OneFileItem(int aid, String aname, String pathName, int apos, int asize, long adate) {

    		String tmpStr;
    		
    		id = aid;
    		name = aname;
    		pos = apos;
    		size = asize;
    		
    		int lenSize = PrefManager.getInt(R.string.keymain_pagesize);
    		
    		// Lower-cased file suffix; FB3, FB2, FBZ, EPUB, PRC, PDB, MOBI, AZW and AZW3 mark
    		// items whose covers are loaded, and ZIP counts only for names ending in fb2.zip or
    		// fb3.zip.
    		tmpStr = AlReader3GridOpenFile.getFileSufix(name).toLowerCase();  
    				
    		if ("FB3".equalsIgnoreCase(tmpStr) || "FB2".equalsIgnoreCase(tmpStr) || "FBZ".equalsIgnoreCase(tmpStr) || "EPUB".equalsIgnoreCase(tmpStr)) {
    			isCover = true;
    		} else
    		if ("PRC".equalsIgnoreCase(tmpStr) || "PDB".equalsIgnoreCase(tmpStr) || "MOBI".equalsIgnoreCase(tmpStr) || "AZW".equalsIgnoreCase(tmpStr) || "AZW3".equalsIgnoreCase(tmpStr)) {
    			isCover = true;
    		} else 
    		if ("ZIP".equalsIgnoreCase(tmpStr) && (name.toLowerCase().endsWith("fb2.zip") || name.toLowerCase().endsWith("fb3.zip"))) {
    			isCover = true;
    		}
    			
    		
    		// Last-read time text for the name, looked up in the main database and shown as the
    		// second line.
    		info0 = AlApp.main_DB.getLastTimeFile(aname);
    		
    		// Without a stored display path the title is the name after its last slash, so
    		// "/books/a.fb2" becomes "a.fb2".
    		if (pathName == null || pathName.length() == 0) {
    			int i = name.lastIndexOf('/');
    			pname = name;
    			if (i != -1) pname = name.substring(i + 1, name.length());
    		} else {
    			pname = pathName;
    		}

    		
    		// The suffix is shown as the type line.
    		info1 = tmpStr;
        }
	}


    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);
        // Reapplies visibility and check marks, as the menu may have been built before the state
        // was loaded.
        setCustomVisibleMenu();
    }

    @Override
    protected void onDestroy() {
        // The adapter reads this cursor, so it stays open until the activity ends.
        if (mCursor != null) mCursor.close();
        super.onDestroy();
    }

    // without touch, left/right keys open the context menu instead of moving
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!AlApp.is_touch && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            openContextMenu(mGrid);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
