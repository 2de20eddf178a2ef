/*
 * Feeds a slide-out menu list whose content depends on activeState. The static arraySlide table
 * holds one OneOpt per menu, each tied to a state id and carrying parallel arrays of action codes,
 * icons and captions. activateState finds the matching entry, stores it in mainOpt and refreshes
 * the list. getView draws the rows, and getCommand maps a tapped row either to a command sent to
 * the activity or to another state, which swaps the menu. The base menu adds two status rows built
 * from the time, battery, page and book strings.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

public class SlideAdapter extends BaseAdapter {
	/**
	 * State ids start here; any action value at or above it opens another menu instead of running
	 * a command.
	 */
	private static final int BASE_VISIBLE_STATE = 0x02000;
	/**
	 * This high flag bit on an action means run the command but keep the menu open. getCommand
	 * strips it with a 24-bit mask before use.
	 */
	private static final int NOCLOSE_MENU = 									0x40000000;

    public static final int OPEN_FILE = BASE_VISIBLE_STATE + 4;
	public static final int OPEN_GOTO = BASE_VISIBLE_STATE + 2;
	public static final int OPEN_MENU = BASE_VISIBLE_STATE + 1;
    public static final int ACTION_MENU = BASE_VISIBLE_STATE + 3;
    public static final int QUICK_ADJUST = BASE_VISIBLE_STATE + 6;

    /**
     * Each entry's action, picture and caption arrays must be the same length, because getView
     * reads picture and caption at the same row index as action. Action values below
     * BASE_VISIBLE_STATE are command codes. Others, such as 8203 and 8204 (BASE_VISIBLE_STATE + 11
     * and + 12), name another entry's state, which is how submenus and their up rows link
     * together.
     */
    public static final OneOpt[] arraySlide;
    static {
        arraySlide = new OneOpt[9];
        // Base menu. Its last action, 33, is the row hidden when a slide button already has
        // command 33; see isExitInActionBar.
        arraySlide[0] = OneOpt.addOne(BASE_VISIBLE_STATE,
            new int[] {
                OPEN_MENU,
                QUICK_ADJUST,
				ACTION_MENU,
                OPEN_GOTO,
                OPEN_FILE,
                76,
                33 },
            new int[] {
				R.drawable.tb001,
                R.drawable.im020,
                R.drawable.im004,
                R.drawable.im002,
                R.drawable.im006,
                R.drawable.tb002,
                R.drawable.tb033 },
			new int[] {
				R.string.command_openfile,
                R.string.command_looks,
                R.string.mainmenu_actions,
                R.string.mainmenu_goto,
                R.string.mainmenu_files,
				R.string.mainmenu_options,
                R.string.mainmenu_action_quit } );

        // The fifth row's command, icon and caption all switch together on whether TTS is present,
        // which keeps the three arrays aligned.
        arraySlide[1] = OneOpt.addOne(ACTION_MENU,
            new int[] {
				3,
				4,
				46,
                54,
                AlApp.isTTSPresent() ? 91 : 65,
                64,
                60,
                74,
                62,
                BASE_VISIBLE_STATE
            },
            new int[] {
				R.drawable.tb003,
				R.drawable.tb004,
                R.drawable.tb046,
				R.drawable.tb054,
                AlApp.isTTSPresent()? R.drawable.tb091: R.drawable.tb061,
				R.drawable.tb061,
                R.drawable.tb060,
                R.drawable.tb068,
				R.drawable.tb062,
				R.drawable.il005
            },
			new int[] {
				R.string.mainmenu_goto_find,
				R.string.mainmenu_action_select,
				R.string.mainmenu_dictionary,
                R.string.mainmenu_as,
                AlApp.isTTSPresent()? R.string.command_tts: R.string.command_addquickbookmark,
				R.string.textmenu_addbookmark,
                R.string.textmenu_addcite,
                R.string.propertymenu_favor,
				R.string.command_addshortcut,
				R.string.openfile_updir
            } );

        arraySlide[2] = OneOpt.addOne(OPEN_MENU,
                new int[] {
                        67,
                        68,
                        69,
                        70,
                        59,
                        BASE_VISIBLE_STATE
                },
                new int[] {
                        R.drawable.tb067,
                        R.drawable.tb068,
                        R.drawable.tb069,
                        R.drawable.tb070,
                        R.drawable.tb059,
                        R.drawable.il005
                },
                new int[] {
                        R.string.dialogopen_file,
                        R.string.dialogopen_favor,
                        R.string.dialogopen_library,
                        R.string.dialogopen_odps,
                        R.string.command_recentfiles,
                        R.string.openfile_updir
                } );

        arraySlide[3] = OneOpt.addOne(QUICK_ADJUST, new int[] {
                7,
				5,
				NOCLOSE_MENU | 14,
				NOCLOSE_MENU | 15,
                NOCLOSE_MENU | 86,
				87,
                8203,
				8204,
				BASE_VISIBLE_STATE
		    } ,
            new int[] {
                R.drawable.tb007,
                R.drawable.tb005,
                R.drawable.tb014,
                R.drawable.tb015,
                R.drawable.tb086,
                R.drawable.tb087,
                R.drawable.tb095,
                R.drawable.tb022,
                R.drawable.il005
			},
			new int[] {
                R.string.mainmenu_action_fullscreen,
				R.string.command_next_profile,
				R.string.mainmenu_action_incfont,
                R.string.mainmenu_action_decfont,
                R.string.optfont_bold,
                R.string.command_select_fontface,
                R.string.filedsandinterline,
                R.string.mainmenu_action_rotate,
                R.string.openfile_updir
			} );

		// Submenus entered from QUICK_ADJUST; their last action returns there rather than to the
		// base menu.
		arraySlide[4] = OneOpt.addOne(8203, new int[] {
                NOCLOSE_MENU | 28,
                NOCLOSE_MENU | 29,
				NOCLOSE_MENU | 99,
				NOCLOSE_MENU | 100,
				NOCLOSE_MENU | 101,
		        QUICK_ADJUST
		    } ,
            new int[] {
                R.drawable.il019,
                R.drawable.il020,
				R.drawable.tb095,
				R.drawable.tb095,
				R.drawable.tb095,
                R.drawable.il005
			},
			new int[] {
				R.string.action_incinterline,
				R.string.action_decinterline,
                R.string.margin_small,
                R.string.margin_normal,
				R.string.margin_big,
				R.string.openfile_updir
			} );

        arraySlide[5] = OneOpt.addOne(8204, new int[] {
                102,
                79,
                80,
                81,
                82,
                QUICK_ADJUST
        } ,
        new int[] {
                R.drawable.tb022e,
                R.drawable.tb022a,
                R.drawable.tb022b,
                R.drawable.tb022c,
                R.drawable.tb022d,
                R.drawable.il005
        },
        new int[] {
                R.string.command_rotate_system,
                R.string.command_rotate_0,
                R.string.command_rotate_90,
                R.string.command_rotate_180,
                R.string.command_rotate_270,
                R.string.openfile_updir
        } );

		arraySlide[6] = OneOpt.addOne(OPEN_GOTO,
            new int[] {
                6,
				63,
				31,
                NOCLOSE_MENU | 27,
                NOCLOSE_MENU | 26,

				NOCLOSE_MENU | 9,
				NOCLOSE_MENU | 10,
                NOCLOSE_MENU | 12,
				NOCLOSE_MENU | 11,
                BASE_VISIBLE_STATE
            } ,
            new int[] {
                R.drawable.tb006,
				R.drawable.tb063,
				R.drawable.tb031,
                R.drawable.tb027,
                R.drawable.tb026,

				R.drawable.tb019,
				R.drawable.tb017,
				R.drawable.tb012,
				R.drawable.tb011,
				R.drawable.il005
			},
			new int[] {
                R.string.mainmenu_goto_content,
				R.string.command_viewbookmark,
				R.string.action_gotopercent,
                R.string.action_prevposition,
				R.string.action_nextposition,
				R.string.mainmenu_goto_start,
				R.string.mainmenu_goto_end,
				R.string.mainmenu_goto_prevcontent,
				R.string.mainmenu_goto_nextcontent,
				R.string.openfile_updir
			} );

		arraySlide[7] = OneOpt.addOne(OPEN_FILE,
            new int[] {
				97,
				77,
                32,
                8,
                103,
                BASE_VISIBLE_STATE + 8,
                BASE_VISIBLE_STATE
		    } ,
            new int[] {
				R.drawable.il002,
				R.drawable.tb077,
                R.drawable.im009,
				R.drawable.tb008,
				R.drawable.tb096,
				R.drawable.im024,
                R.drawable.il005
 			},
			new int[] {
				R.string.action_help,
				R.string.openfilemenu_propertyfile,
                R.string.mainmenu_action_deletefile,
				R.string.info_about,
				R.string.command_viewtop,
                R.string.command_addonfile,
				R.string.openfile_updir
 			} );

		// BASE_VISIBLE_STATE + 8 has no named constant. OPEN_FILE's menu reaches it, and its last
		// action returns to OPEN_FILE.
		arraySlide[8] = OneOpt.addOne(BASE_VISIBLE_STATE + 8,
            new int[] {
				44,
				42,
				13,
				43,
				53,
                OPEN_FILE
		    },
			new int[] {
				R.drawable.tb044,
				R.drawable.im021,
				R.drawable.tb013,
				R.drawable.im021,
				R.drawable.tb053,
                R.drawable.il005
			},
			new int[] {
				R.string.command_edit,
				R.string.command_savetxt,
				R.string.command_srcview,
				R.string.command_savehtml,
				R.string.command_unpack,
				R.string.openfile_updir
			} );
	}

	/**
	 * View holder cached in the row's tag, so recycled rows skip findViewById.
	 */
	private static class MenuHolder {
		public TextView     text;
        public TextView     separator;
	}

    /**
     * State id of the menu being shown. mainOpt is the arraySlide entry found for it, or null if
     * none matches.
     */
    private int activeState = 0;
    private OneOpt mainOpt;

	private AlReader3Activity act;
	private LayoutInflater mInflater;

	/**
	 * Status text for the base menu's two extra rows. The setters only store it, so new text
	 * appears the next time rows are drawn.
	 */
	private String timeStr = "";
    private String battStr = "";

    private String bookStr = "";
    private String pageStr = "";

	private SlideAdapter() {
	}

	public SlideAdapter(AlReader3Activity a) {
		act = a;
		mInflater = (LayoutInflater)
            a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts on the base menu.
        activateState(0);
	}

	public void setTimeInfo(String s) {
		timeStr = s;
	}

    public void setBookInfo(String s) {
        bookStr = s;
    }

    public void setPageInfo(String s) {
        pageStr = s;
    }

    public void setBatteryInfo(String s) {
        battStr = s;
    }


    /**
     * 0 means the base menu. Any other value should be a state present in arraySlide; otherwise
     * mainOpt becomes null.
     */
    public void activateState(int a) {
        activeState = a == 0? BASE_VISIBLE_STATE : a;
        applyState();
    }

    /**
     * The base menu shows its actions plus two status rows, minus one when command 33 is already
     * on a slide button. For example, 7 actions give 9 rows, or 8 rows with the last action
     * hidden.
     */
    public int getCount() {
        if (activeState == BASE_VISIBLE_STATE)
            return mainOpt.action.length + 2 - isExitInActionBar();
        return mainOpt.action.length;
    }

    public Object getItem(int position) {
        return mainOpt;
    }

    public long getItemId(int a) {
        return a;
    }

    /**
     * Linear search of arraySlide by state: the first match wins, and null is returned when none
     * matches.
     */
    private OneOpt getOpt() {
        for (int i = 0; i < arraySlide.length; i++)
            if (arraySlide[i].state == this.activeState)
                return arraySlide[i];

        return null;
    }

    private void applyState() {
        mainOpt = getOpt();

        notifyDataSetChanged();
    }

    /**
     * Returns 1 when any of the first four slide buttons, or a visible fifth or sixth, has command
     * 33 assigned, else 0. The base menu's last action is 33, so subtracting this hides that row.
     * PrefManager is read again on every call.
     */
    private int isExitInActionBar() {
		if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1) == 33) return 1;
		if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2) == 33) return 1;
		if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3) == 33) return 1;
		if (PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4) == 33) return 1;
		if (act.slide_btn5.getVisibility() == View.VISIBLE && PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5) == 33) return 1;
		if (act.slide_btn6.getVisibility() == View.VISIBLE && PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6) == 33) return 1;
		return 0;
	}

	/**
	 * Returns true only when a command ran and the menu should close. In the base menu, rows past
	 * the shown actions are status rows and send command 77. Otherwise the flag bit decides
	 * closing and the low 24 bits give the code; codes at or above BASE_VISIBLE_STATE switch menus
	 * and return false. For example, NOCLOSE_MENU | 14 sends 14 | 0xF00000 = 0xF0000E and returns
	 * false.
	 */
	public boolean getCommand(long a) {
        boolean ccl = false;

        if (mainOpt != null) {
			if (activeState == BASE_VISIBLE_STATE && a >= mainOpt.action.length - isExitInActionBar()) {
				act.onCustomCommand(77, 0);
				return true;
			}

            int tmp = mainOpt.action[(int)a];
            boolean close = (tmp & NOCLOSE_MENU) == 0;
            tmp = tmp & 0x00FFFFFF;

            if (tmp < BASE_VISIBLE_STATE) {
                // Keep-open commands are marked by setting bits 20 to 23 of the code passed to the
                // activity.
                act.onCustomCommand(tmp | (close ? 0 : 0xF << 20), 0);
                ccl = close;
            } else
			    activateState(tmp);
        }
		return ccl;
	}

    /**
     * Fills a row from mainOpt, or, in the base menu from the first hidden action's position
     * onward, as a status row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		MenuHolder holder;

		if (vi == null) {
			vi = mInflater.inflate(R.layout.slide_item, null, true);
			
			holder = new MenuHolder();

			holder.text = (TextView) vi.findViewById(R.id.image_t1);
            holder.separator = (TextView) vi.findViewById(R.id.separator);

			vi.setTag(holder);
		} else
			holder = (MenuHolder) vi.getTag();

		// Where isDevice0 is nonzero, rows get 2 dp of padding rounded to pixels, for example 3 px
		// at density 1.5.
		if (AlApp.isDevice0() != 0) {
			int tmp = (int) (2.0f * AlApp.main_metrics.density + 0.5f);
			vi.setPadding(tmp, tmp, tmp, tmp);
		}

		holder.text.setTextColor(0xFF000000|PrefManager.getMenuTextColor());

		// Text size in dp is the dialog size preference, at least 1, plus 16. For example, 4 gives
		// 20, and the time row scales it by 1.4 to 28.
		int s = Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) + 16;

		Drawable res = null;

		// Status rows use the icon color and a placeholder drawable. The first shows time and
		// battery with the separator visible; the second shows page and book over up to six lines.
		if (activeState == BASE_VISIBLE_STATE && position >= mainOpt.action.length - isExitInActionBar()) {
			holder.text.setTextColor(0xFF000000|PrefManager.getMenuIconColor());
			holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			res = AlApp.main_resource.getDrawable (R.drawable.emt);

			if (position == mainOpt.action.length - isExitInActionBar()) {
				holder.text.setMaxLines(1);
				s = (int)(s * 1.4f);
                holder.separator.setVisibility(View.VISIBLE);
				holder.text.setText(timeStr + ", " + battStr);
			} else {
				holder.text.setMaxLines(6);
                holder.separator.setVisibility(View.GONE);
				holder.text.setText(pageStr + ", " + bookStr);
			}

            holder.separator.setVisibility(position == mainOpt.action.length - isExitInActionBar() ? View.VISIBLE : View.GONE);
        } else {
			holder.text.setMaxLines(1);
            // Caption and picture are resource ids taken from the arrays at the row's position.
            holder.text.setText(AlApp.main_resource.getString(mainOpt.caption[position]));
			res = AlApp.main_resource.getDrawable (mainOpt.picture[position]);
            holder.separator.setVisibility(View.GONE);
		}

		holder.text.setCompoundDrawablesWithIntrinsicBounds(res, null, null, null);
		// Passes the left drawable to APIWrap.setFilterCustomMenu once it is set.
		APIWrap.setFilterCustomMenu(holder.text.getCompoundDrawables()[0]);

		// Same device check as for the padding: sets a white drawing-cache background and enables
		// the cache.
		if (AlApp.isDevice0() != 0) {
			holder.text.setDrawingCacheBackgroundColor(0xFFFFFFFF);
			holder.text.setDrawingCacheEnabled(true);
		}

		holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, s);
		
		return vi;
	}
}
