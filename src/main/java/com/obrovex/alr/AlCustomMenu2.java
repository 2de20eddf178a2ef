/*
 * Shows a popup menu dialog over the reader activity, made of six-entry pages; each page is the
 * arraySetting row whose state equals activeState. A grid click looks up that row and reads the
 * action at the adapter's item id. The action either sends a command to the activity and usually
 * closes the menu, or stores a new state and refreshes the adapter so the grid redraws from that
 * row. The constructor fixes the layout once: top-right with one column when menuUp holds,
 * otherwise full width at the bottom with two, three or six columns.
 */
package com.obrovex.alr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

public class AlCustomMenu2 extends Dialog {

    private static final String TAG = "CustomMenu";

    /**
     * Flag bit OR'ed onto a command action to keep the menu open after it runs; myListItemClick
     * tests it and then masks it off with 0xffffff, so command numbers must fit in the low 24
     * bits.
     */
    private final static int NOCLOSE_MENU = 1 << 30;
    /**
     * State of the root page and also the threshold that splits actions: a masked action below
     * 0x2000 is a command number, and a value at or above it names another row of arraySetting.
     */
    private final static int BASE_VISIBLE_STATE = 0x2000;

    /**
     * Page ids that callers can pass to activateState; each must equal the state field of an
     * arraySetting row for getOpt to find it.
     */
    public final static int OPEN_MENU = 0x2001;
    public final static int OPEN_GOTO = 0x2002;
    public final static int OPEN_FILE = 0x2004;
    public final static int ACTION_MENU = 0x2003;
    public final static int QUICK_ADJUST = 0x2006;

    /**
     * Caches the single TextView that carries both caption and icon; it is stored as the view tag
     * so recycled cells skip findViewById.
     */
    static class MenuHolder {
        public TextView text;
    }

    // actions below BASE_VISIBLE_STATE are commands, others switch to a submenu state;
    // NOCLOSE_MENU keeps the menu open after the command
    public final static OneOpt[] arraySetting = {
            OneOpt.addOne(  BASE_VISIBLE_STATE,
                    new int[] {OPEN_MENU, OPEN_GOTO, QUICK_ADJUST, ACTION_MENU, 76, OPEN_FILE},
                    new int[] {R.drawable.tb001, R.drawable.im002, R.drawable.im020, R.drawable.im004, R.drawable.tb002, R.drawable.im006},
                    new int[] {R.string.command_openfile, R.string.mainmenu_goto, R.string.command_looks, R.string.mainmenu_actions, R.string.mainmenu_options, R.string.mainmenu_files}),
            OneOpt.addOne(  OPEN_MENU,
                    new int[] {67, 68, 69, 70, 59, BASE_VISIBLE_STATE},
                    new int[] {R.drawable.tb067, R.drawable.tb068, R.drawable.tb069, R.drawable.tb070, R.drawable.tb059, R.drawable.il005 },
                    new int[] {R.string.dialogopen_file, R.string.dialogopen_favor, R.string.dialogopen_library, R.string.dialogopen_odps, R.string.command_recentfiles, R.string.openfile_updir}),
            OneOpt.addOne(  OPEN_GOTO,
                    new int[] {6, 63, 31, 27, 0x2005, BASE_VISIBLE_STATE },
                    new int[] {R.drawable.tb006, R.drawable.tb063, R.drawable.tb031, R.drawable.tb027, R.drawable.tb094, R.drawable.il005},
                    new int[] {R.string.mainmenu_goto_content, R.string.command_viewbookmark, R.string.action_gotopercent, R.string.action_prevposition, R.string.command_gotonavigation, R.string.openfile_updir} ),
            OneOpt.addOne(  ACTION_MENU,
                    new int[] {4, 46, 54, AlApp.isTTSPresent()? 91 : 7, 0x2007, BASE_VISIBLE_STATE },
                    new int[] {R.drawable.tb004, R.drawable.tb046, R.drawable.tb054, AlApp.isTTSPresent()? R.drawable.tb091 : R.drawable.tb007, R.drawable.il019, R.drawable.il005},
                    new int[] {R.string.mainmenu_action_select, R.string.mainmenu_dictionary, R.string.mainmenu_as, AlApp.isTTSPresent()? R.string.command_tts : R.string.mainmenu_action_fullscreen, R.string.command_action_add, R.string.openfile_updir}),
            OneOpt.addOne(  OPEN_FILE,
                    new int[] {3, 0x2009, 32, 0x2008, 33, BASE_VISIBLE_STATE },
                    new int[] {R.drawable.tb003, R.drawable.im025, R.drawable.im009, R.drawable.im024, R.drawable.tb033, R.drawable.il005},
                    new int[] {R.string.mainmenu_goto_find, R.string.command_info, R.string.mainmenu_action_deletefile, R.string.command_addonfile, R.string.mainmenu_action_quit, R.string.openfile_updir} ),
            OneOpt.addOne(  0x2005,
                    new int[] {NOCLOSE_MENU | 9, NOCLOSE_MENU | 10, NOCLOSE_MENU | 25, NOCLOSE_MENU | 24, NOCLOSE_MENU | 11, OPEN_GOTO },
                    new int[] {R.drawable.tb019, R.drawable.tb017, R.drawable.tb025, R.drawable.tb024, R.drawable.tb011, R.drawable.il005},
                    new int[] {R.string.mainmenu_goto_start, R.string.mainmenu_goto_end, R.string.action_prev10page, R.string.action_next10page, R.string.mainmenu_goto_nextcontent, R.string.openfile_updir}),
            OneOpt.addOne(  QUICK_ADJUST,
                    new int[] {0x200c, 7, 5, 0x200b, 0x200a,  BASE_VISIBLE_STATE },
                    new int[] {R.drawable.tb022, R.drawable.tb007, R.drawable.tb005,  R.drawable.tb095, R.drawable.tb087, R.drawable.il005 },
                    new int[] {R.string.mainmenu_action_rotate, R.string.mainmenu_action_fullscreen, R.string.command_next_profile, R.string.filedsandinterline, R.string.quick_fontface, R.string.openfile_updir} ),
            OneOpt.addOne(  0x2007,
                    new int[] {64, 65, 60, 74, 62, ACTION_MENU },
                    new int[] {R.drawable.tb061, R.drawable.tb061, R.drawable.tb060, R.drawable.tb068, R.drawable.tb062, R.drawable.il005 },
                    new int[] {R.string.textmenu_addbookmark, R.string.command_addquickbookmark, R.string.textmenu_addcite, R.string.propertymenu_favor, R.string.command_addshortcut, R.string.openfile_updir} ),
            OneOpt.addOne(  0x2008,
                    new int[] {44, 42, 13, 43, 53, OPEN_FILE },
                    new int[] {R.drawable.tb044, R.drawable.im021, R.drawable.tb013,  R.drawable.im021, R.drawable.tb053, R.drawable.il005},
                    new int[] {R.string.command_edit, R.string.command_savetxt, R.string.command_srcview,  R.string.command_savehtml, R.string.command_unpack, R.string.openfile_updir} ),
            OneOpt.addOne(  0x2009,
                    new int[] {8, 77, 103, 97, 96, OPEN_FILE },
                    new int[] {R.drawable.tb008, R.drawable.tb077, R.drawable.tb096, R.drawable.il002, R.drawable.tb096, R.drawable.il005},
                    new int[] {R.string.info_about, R.string.openfilemenu_propertyfile, R.string.command_viewtopbook,  R.string.action_help, R.string.command_viewtopauthor, R.string.openfile_updir} ),
            OneOpt.addOne(  0x200a,
                    new int[] {NOCLOSE_MENU | 14, NOCLOSE_MENU | 93, NOCLOSE_MENU | 15, NOCLOSE_MENU | 86, 87, QUICK_ADJUST },
                    new int[] {R.drawable.tb014, R.drawable.tb087, R.drawable.tb015, R.drawable.tb086, R.drawable.tb087, R.drawable.il005 },
                    new int[] {R.string.mainmenu_action_incfont, R.string.command_nextfontface, R.string.mainmenu_action_decfont,  R.string.optfont_bold, R.string.command_select_fontface, R.string.openfile_updir} ),
            OneOpt.addOne(  0x200b,
                    new int[] {NOCLOSE_MENU | 28, NOCLOSE_MENU | 99, NOCLOSE_MENU | 29, NOCLOSE_MENU | 100, NOCLOSE_MENU | 101, QUICK_ADJUST },
                    new int[] {R.drawable.il019, R.drawable.tb095, R.drawable.il020, R.drawable.tb095, R.drawable.tb095, R.drawable.il005 },
                    new int[] {R.string.action_incinterline, R.string.margin_small, R.string.action_decinterline,  R.string.margin_normal, R.string.margin_big, R.string.openfile_updir} ),
            OneOpt.addOne(  0x200c,
                    new int[] {102, 79, 80, 81, 82,  QUICK_ADJUST },
                    new int[] {R.drawable.tb022e, R.drawable.tb022a,   R.drawable.tb022b,  R.drawable.tb022c, R.drawable.tb022d, R.drawable.il005},
                    new int[] {R.string.command_rotate_system, R.string.command_rotate_0,  R.string.command_rotate_90, R.string.command_rotate_180, R.string.command_rotate_270, R.string.openfile_updir} ),
            
    };

    
    /**
     * True between show and hide or dismiss; exposed through isShowMenu.
     */
    private boolean showMenu = false;
    private MenuAdapter menuAdapter = null;
    
    private AlReader3Activity act = null;
    
    private BrightLayout menuLayout = null;

    private GridView mGrid = null;

    /**
     * State id of the row being shown; the constructor sets it to the root page, and item clicks
     * and activateState change it.
     */
    private int activeState = 0;
    /**
     * Set by changeColumnCount; getItemId reads it to choose the position-to-item mapping, so both
     * must agree.
     */
    private int columnsCount = 3;

    /**
     * Fixed at construction: true for the top-anchored single-column list, false for the bottom
     * grid.
     */
    private boolean menuUp = false;

    /**
     * Divider line, shown only in bottom mode and tinted with the menu text color.
     */
    TextView separator = null;
     
	public AlCustomMenu2(Context context) {
		super(context, R.style.dialog_menu);

        // The cast requires the reader activity as context; commands and full-screen changes go
        // through it.
        act = (AlReader3Activity) context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quicktune_grid);
		separator =  (TextView) findViewById(R.id.separator_menu);

        // Top mode needs action-bar mode from APIWrap and bit 0x2000000 of the user image option
        // cleared.
        menuUp = APIWrap.getActionBarMode() &&
                ((PrefManager.getInt(R.string.keyoptuser_image) & 0x2000000) == 0);

        if (menuUp)
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        else
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		
        if (menuUp) {
            try {
                // Places the popup just below the action bar when APIWrap reports a nonzero
                // offset; if the call throws, a 3% vertical margin is used instead.
                int h = APIWrap.getActionBarTopRectangle(act);

                if (h != 0)
                    params.y = h;
            } catch(Exception e) {
                params.verticalMargin = 0.03f;
            }

            params.gravity = Gravity.TOP | Gravity.RIGHT;
            // Base width is 270 dp plus 11 dp per dialog-size step (at least one), capped at 85%
            // of the shorter screen side. For density 2, step 1 and a 1080 px short side this
            // gives min(540 + 22, 918) = 562 px.
            params.width = (int) (270 * AlApp.main_metrics.density);

            int cmult = Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1);
            int add = (int) (cmult * 11 * AlApp.main_metrics.density);
            params.width = (int) Math.min(params.width + add, Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) * 0.85f);
            params.horizontalMargin = 0.03f;
        } else {
            params.gravity = Gravity.BOTTOM;
			// Forcing full alpha keeps the separator opaque whatever alpha the stored text color
			// has.
			separator.setBackgroundColor(0xff000000 | PrefManager.getMenuTextColor());
			separator.setVisibility(View.VISIBLE);
		}
		
		// The edited attributes take effect only once they are written back to the window.
		getWindow().setAttributes(params);
		
        menuLayout = (BrightLayout) findViewById(R.id.dialog_quicktune);
		mGrid = (GridView) findViewById(R.id.gridview);
		mGrid.setFastScrollEnabled(false);
		
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                myListItemClick(parent, v, position, id);
            }
        });

        // Must run after mGrid and menuLayout are looked up, since both methods use them.
        changeColumnCount();
        setMenuColor();

        activeState = BASE_VISIBLE_STATE;

        this.setCanceledOnTouchOutside(true);

        // The adapter reads its count and items live from this dialog's fields, so later
        // notifyDataSetChanged calls are enough to switch pages.
        menuAdapter = new MenuAdapter(AlApp.main_context);
        mGrid.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    public boolean isShowMenu() {
		return showMenu;
	}

    public boolean isMenuUp() {
        return menuUp;
    }

    /**
     * Top mode uses one column. Otherwise landscape starts at three and portrait at two, then
     * grows while each column would be at least 300 dp wide. A 360 dp portrait screen stays at 2
     * (180 dp each). An 800 dp portrait screen goes to 3 (266 dp each). A 1280 dp landscape screen
     * goes to 6 (426 dp each at three).
     */
    public void changeColumnCount() {
        if (menuUp)
            columnsCount = 1;
        else {
            columnsCount = AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels ? 3 : 2;
            float w = (float) AlApp.main_metrics.widthPixels / AlApp.main_metrics.density;
            if (w / columnsCount >= 300)
                if (columnsCount == 2) {
                    columnsCount = 3;
                    if (w / 3 >= 300)
                        columnsCount = 6;
                } else
                    columnsCount = 6;
        }

        mGrid.setNumColumns(columnsCount);
    }

	/**
	 * The id here is the adapter's getItemId for the tapped position, so it indexes the same entry
	 * the cell displays.
	 */
	public void myListItemClick(AdapterView  parent, View view, int position, long id){
        OneOpt t = getOpt();

        if (t != null) {
            // Example from the 0x2005 row: NOCLOSE_MENU | 9 gives autoclose false and cts 9, so
            // command 9 runs and the page stays. The last entry, OPEN_GOTO, is at or above the
            // threshold and becomes the new state.
            int cts = t.action[(int) id];
            boolean autoclose = (cts & NOCLOSE_MENU) == 0;
            cts &= 0xffffff;

            Log.d(TAG, Integer.toString(cts) + "/" + Integer.toString((int)id));

            if (cts < BASE_VISIBLE_STATE) {
                act.onCustomCommand(cts, 0);
                // When the menu stays open, the background and cells are rebuilt from the current
                // preferences after the command.
                if (!autoclose) {
                    setMenuColor();
                    menuAdapter.notifyDataSetChanged();
                } else {
                    // Full-screen mode is reapplied before closing, and dismiss reapplies it once
                    // more after the window goes away.
                    act.setFullScreen(AlApp.in_fullscreen == 1, false);
                    this.dismiss();
                }
                return;
            }

            // Switching pages only changes activeState; applyState then redraws the grid from the
            // new row.
            activeState = cts;
        } else
            Log.d(TAG, "options null");

        Log.d(TAG,"applyState");
        applyState();
    }
	
	/**
	 * Colors and cells are reapplied on every show, so preference changes made while the menu was
	 * hidden appear when it reopens.
	 */
	@Override
	public void show() {
        Log.d(TAG,"start show");
		super.show();
        Log.d(TAG,"set color");
		setMenuColor();

		applyState();
		
		showMenu = true;
	}
	
	/**
	 * Opens the menu directly on a given page; 0 means the root page.
	 */
	public void activateState(int state){
        Log.d(TAG, Integer.toString(state) + " activateState");
        activeState = state == 0 ? BASE_VISIBLE_STATE : state;
        show();
	}
	
	@Override
	public void hide() {
        Log.d(TAG, "hide");
		showMenu = false;
		super.hide();
	}
	
	/**
	 * Restores the activity's full-screen mode after the window is removed.
	 */
	@Override
	public void dismiss() {
		showMenu = false;

		super.dismiss();

		act.setFullScreen(AlApp.in_fullscreen == 1, false);
    }

	/**
	 * Keeps the RGB of the stored menu background and sets alpha to 0xff for the white theme or
	 * 0xf0 otherwise; for example, a stored 0x123456 without the white theme gives 0xf0123456. In
	 * bottom mode the window background is made fully transparent, so only the layout's color
	 * shows.
	 */
	private void setMenuColor(){
        int bg = PrefManager.getMenuBackColor() & 0xffffff;
        bg |= PrefManager.isNeedWhiteTheme()?0xff000000:0xf0000000;

        menuLayout.setBackgroundColor(bg);
		if (!menuUp)
	        getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
	
	
	/**
	 * Linear search for the row whose state equals activeState; returns null when none matches.
	 */
	private OneOpt getOpt() {
        for (int i = 0; i < arraySetting.length; i++)
            if  (arraySetting[i].state == activeState)
                return arraySetting[i];

        return null;
    }
	
	
	/**
	 * Page changes go through this refresh; the adapter reads activeState and columnsCount on each
	 * call.
	 */
	private void applyState()
	{
        menuAdapter.notifyDataSetChanged();
	}

  	
	public class MenuAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public MenuAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

		/**
		 * In top mode a submenu shows only five cells, so with the one-column mapping the sixth
		 * entry is never displayed. In every submenu row that entry switches back to a parent
		 * state; the root page shows all six.
		 */
		@Override
        public int getCount() {
            if (menuUp && (activeState != BASE_VISIBLE_STATE))
                return 5;
            else return 6;
        }

        /**
         * Every position returns the whole current row; getView picks the entry through getItemId.
         */
        @Override
        public Object getItem(int position) {
            return getOpt();
        }

        // maps grid position to item index so items read in column order
        @Override
        public long getItemId(int position) {
            // Grid cells fill row by row, so with three columns positions 0-5 map to items 0, 1,
            // 4, 2, 3, 5: column one shows items 0 and 2, column two 1 and 3, column three 4 and
            // 5. With six columns or one, items 1 and 2 trade places. Any other count, or a
            // position outside 0-5, uses the position itself.
            if (columnsCount == 3) {
                if (position == 0)
                    return 0;
                if (position == 1)
                    return 1;
                if (position == 2)
                    return 4;
                if (position == 3)
                    return 2;
                if (position == 4)
                    return 3;
                if (position == 5)
                    return 5;
            } else if ((columnsCount == 6) || (columnsCount == 1)) {
                if (position == 0)
                    return 0;
                if (position == 1)
                    return 2;
                if (position == 2)
                    return 1;
                if (position == 3)
                    return 3;
                if (position == 4)
                    return 4;
                if (position == 5)
                    return 5;
            }

            return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuHolder v;

			// New cells get a holder in their tag; recycled cells reuse it. Both item layouts must
			// contain a TextView with id image_t1.
			if (convertView == null) {
                if (menuUp)
                    convertView = mInflater.inflate(R.layout.quicktune_itemaction, null, true);
                else
                    convertView = mInflater.inflate(R.layout.quicktune_itemgrid, null, true);

                v = new MenuHolder();
                v.text = (TextView) convertView.findViewById(R.id.image_t1);

                convertView.setTag(v);
            } else
				v = (MenuHolder) convertView.getTag();

                    // Caption and icon come from the row's caption and picture arrays at the
                    // mapped item index.
                    OneOpt p = (OneOpt) getItem(position);

                    int op = (int) getItemId(position);

                    v.text.setText(AlApp.main_resource.getString(p.caption[op]));
                    Drawable d = AlApp.main_resource.getDrawable(p.picture[op]);
                    v.text.setTextColor(0xff000000 | PrefManager.getMenuTextColor());

                    // In bottom mode the inverted theme draws captions in fake bold.
                    if (PrefManager.isThemeInverse(false) && !menuUp) {
				    	int flag = v.text.getPaintFlags();
                        v.text.setPaintFlags(flag | Paint.FAKE_BOLD_TEXT_FLAG);
				    }
                // The icon sits left of the caption in the list and above it in the grid; the
                // APIWrap filter is applied to that same compound drawable slot.
                if (menuUp) {
                    v.text.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    APIWrap.setFilterCustomMenu(v.text.getCompoundDrawables()[0]);
                } else {
                            v.text.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                            APIWrap.setFilterCustomMenu(v.text.getCompoundDrawables()[1]);
                        }

                    // When isDevice0 reports a nonzero value, the cell's drawing cache is turned
                    // on with a white cache background.
                    if (AlApp.isDevice0() != 0) {
                        v.text.setDrawingCacheBackgroundColor(0xffffffff);
                        v.text.setDrawingCacheEnabled(true);
                    }

                // In top mode the caption size grows with the dialog-size step: 17 dp plus the
                // step, so at least 18 dp.
                if (menuUp && APIWrap.isShowAllMenuPoint()) {
                    int cmult = Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1);
                    v.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 + cmult);
                }

            return convertView;
        }
	}

    /**
     * Menu and Back close the menu on key down and report the key as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The matching key-up for Menu and Back is consumed too, so the default dialog handling does
     * not also act on it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
