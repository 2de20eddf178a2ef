package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;
import com.onyx.android.sdk.device.EpdController;

import fi.harism.curl.CurlView;

/**
 * The main reading activity. It builds either the drawer layout or the plain layout depending on a
 * preference, then wires the status bar, the button panel and the text view. It also receives task
 * completion and speech utterance callbacks.
 */
public class AlReader3Activity extends Activity
    implements
    OnTaskCompleteListener,
    TextToSpeech.OnUtteranceCompletedListener {
    private AsyncTaskManager mAsyncTaskManager;
    protected DrawerLayout slide_menu;
    private SlideAdapter slide_adapter;
    protected BrightLayout slide_list0;
    protected ListView slide_list02;

    private ImageView slide_btn1;
    private ImageView slide_btn2;
    private ImageView slide_btn3;
    private ImageView slide_btn4;
    public ImageView slide_btn5;
    public ImageView slide_btn6;

    protected LinearLayout slide_layout03;
    private MyTextView vis_as;

    public AlHeaderClick vis_headerL;
    public MyTextView vis_headerT;
    public AlStatusClick vis_status;
    private LinearLayout vis_button;
    private MyTextView vis_page;
    private MyTextView vis_percent;
    private MyTextView vis_time;
    private MyTextView vis_battery;
    private MyTextView vis_statuschapter;

    private FrameLayout vis_bk_progress_2;
    private FrameLayout vis_bk_progress_1;
    private LinearLayout vis_bk_progress_0;
    private BrightLayout vis_all0;
    private LinearLayout vis_all1;
    private HorizontalScrollView vis_hsv;

    private ImageView vis_btn01;
    private ImageView vis_btn2;
    private ImageView vis_btn3;
    private ImageView vis_btn4;
    private ImageView vis_btn5;
    private ImageView vis_btn6;
    private ImageView vis_btn7;
    private ImageView vis_btn8;
    private ImageView vis_btn9;
    AlView vis_text;
    private AlProgressLine vis_progress;
    public ClockFrame vis_background;

    /**
     * When true, onCreate logs the intent it was started with.
     */
    private boolean DEBUG = true;

    public CurlView glsfv = null;

    @Override
    public void onCreate(Bundle icicle) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(icicle);

        APIWrap.setOldMenu(this);

        // Display metrics are fetched only once and kept in AlApp. They must be set before the
        // density-based sizes below are worked out.
        if (AlApp.main_metrics == null) {
            AlApp.main_metrics = new DisplayMetrics();
            getWindow()
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(AlApp.main_metrics);
        }

        if (PrefManager.useSlideMenu()) {
            APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.main_slide, false);
            APIWrap.prepareSlideMenu(this);

            slide_menu =
                    (DrawerLayout) findViewById(R.id.drawer_layout);
            slide_list0 =
                    (BrightLayout) findViewById(R.id.left_drawer);

            BrightLayout slide_list01 =
                    (BrightLayout) findViewById(R.id.left_drawer01);
            if (PrefManager.isNeedWhiteTheme()) {
                // Sets a 2dp border, rounded to whole pixels: density 1.5 gives 3px.
                int alarmlinewidth =
                        (int) (2.0f * AlApp.main_metrics.density + 0.5f);
                slide_list01.setPadding(alarmlinewidth, alarmlinewidth, alarmlinewidth, alarmlinewidth);
                slide_list0.setBackgroundDrawable(PrefManager.getCardDevider());
            } else
                slide_list0.setBackgroundColor(PrefManager.getMenuBackColor() | 0xFF000000);

            // Option bit 8 moves the drawer to the right edge
            if ((PrefManager.getInt(R.string.keyoptuser_custom3) & 8) != 0)
                try {
                    // If the layout params are not DrawerLayout params, the cast throws, the error
                    // is printed, and the drawer stays on its default side.
                    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) slide_list0.getLayoutParams();
                    params.gravity = Gravity.RIGHT;
                    slide_list0.setLayoutParams(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            slide_list02 =
                    (ListView) findViewById(R.id.left_drawer02);
            if (PrefManager.isNeedWhiteTheme()) {
                slide_list02.setBackgroundColor(Color.TRANSPARENT);
            }

            // Stays 0 if the width step throws, and the panel and button checks below then work
            // from 0.
            int use_width = 0;
            try {
                ViewGroup.LayoutParams par = slide_list02.getLayoutParams();

                int dsize_korr = (int) (Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) * 12 * AlApp.main_metrics.density);
                // The list must fit nine 32dp buttons, eight 4dp gaps and 8dp more: 328dp in all.
                // At density 2 that is 656px, so a 500px list grows by at least 157px. Otherwise
                // it grows by the dialog size option times 12dp, with the option counted as at
                // least 1.
                if (APIWrap.isShowAllMenuPoint() && ((9 * 32 + 8 * 4 + 8) * AlApp.main_metrics.density - par.width + 1) > dsize_korr)
                    dsize_korr = (int) ((9 * 32 + 8 * 4 + 8) * AlApp.main_metrics.density - par.width + 1);
                par.width += dsize_korr;

                // Caps the width at 87% of the shorter screen side. A 1080x1920 screen gives a cap
                // of 939px, whatever the growth above asked for.
                use_width = (int) Math.min(par.width, Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) * 0.87f);
                par.width = use_width;
                slide_list02.setLayoutParams(par);
            } catch (Exception e) {
                e.printStackTrace();
            }

            slide_layout03 =
                    (LinearLayout) findViewById(R.id.left_drawer03);
            slide_layout03.setBackgroundColor(PrefManager.getMenuBackColor() | 0xff000000);
            // Takes clicks on the button panel so they do nothing
            slide_layout03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            try {
                ViewGroup.LayoutParams par = slide_layout03.getLayoutParams();

                // Gives the button panel the same width as the list so the two drawer parts line
                // up.
                par.width = use_width;
                slide_layout03.setLayoutParams(par);
            } catch (Exception e) {
                e.printStackTrace();
            }

            slide_btn1 = (ImageView) findViewById(R.id.slide_btn1);
            slide_btn2 = (ImageView) findViewById(R.id.slide_btn2);
            slide_btn3 = (ImageView) findViewById(R.id.slide_btn3);
            slide_btn4 = (ImageView) findViewById(R.id.slide_btn4);

            slide_btn5 = (ImageView) findViewById(R.id.slide_btn5);
            slide_btn6 = (ImageView) findViewById(R.id.slide_btn6);

            if (APIWrap.isShowAllMenuPoint() || !APIWrap.modeActionBar) {
                // Leaves 40dp out of the drawer width. Both extra buttons appear above 288dp, only
                // slide_btn5 above 240dp, and neither below that.
                float free_width = use_width - 40 * AlApp.main_metrics.density;
                if (free_width > (32 * 9 * AlApp.main_metrics.density)) {
                    slide_btn5.setVisibility(View.VISIBLE);
                    slide_btn6.setVisibility(View.VISIBLE);
                } else if (free_width > (32 * 7.5f * AlApp.main_metrics.density)) {
                    slide_btn5.setVisibility(View.VISIBLE);
                }
            }

            // A zero scrim colour means the content is not dimmed while the drawer is open.
            slide_menu.setScrimColor(0);
            slide_menu.setDrawerShadow(R.drawable.background_selector, GravityCompat.START);

            slide_adapter = new SlideAdapter(this);
            slide_list02.setAdapter(slide_adapter);
            slide_list02.setOnItemClickListener(new DrawerItemClickListener());

            slide_menu.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Refreshes the list each time the drawer opens, so items reflect the current
                    // state.
                    slide_adapter.notifyDataSetChanged();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
        } else {
            APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.main, false);
        }

        vis_background = (ClockFrame) findViewById(R.id.frameForText);
        vis_headerL = (AlHeaderClick) findViewById(R.id.header_layout);
        vis_headerT = (MyTextView) findViewById(R.id.text_header1);

        vis_status = (AlStatusClick) findViewById(R.id.status_layout);
        vis_button = (LinearLayout) findViewById(R.id.button_layout);

        vis_page = (MyTextView) findViewById(R.id.status_page);
        vis_percent = (MyTextView) findViewById(R.id.status_percent);
        vis_as = (MyTextView) findViewById(R.id.status_as);
        vis_time = (MyTextView) findViewById(R.id.status_time);
        vis_battery = (MyTextView) findViewById(R.id.status_battery);
        vis_statuschapter = (MyTextView) findViewById(R.id.textcolon2);

        vis_bk_progress_2 = (FrameLayout) findViewById(R.id.frameForProgress2);
        vis_bk_progress_1 = (FrameLayout) findViewById(R.id.frameForProgress1);
        vis_bk_progress_0 = (LinearLayout) findViewById(R.id.frameForProgress0);
        vis_all0 = (BrightLayout) findViewById(R.id.vis_all0);
        vis_all1 = (LinearLayout) findViewById(R.id.vis_all1);

        vis_btn01 = (ImageView) findViewById(R.id.button_layout_image1);
        vis_btn2 = (ImageView) findViewById(R.id.button_layout_image2);
        vis_btn3 = (ImageView) findViewById(R.id.button_layout_image3);
        vis_btn4 = (ImageView) findViewById(R.id.button_layout_image4);

        vis_btn5 = (ImageView) findViewById(R.id.button_layout_image5);
        vis_btn6 = (ImageView) findViewById(R.id.button_layout_image6);
        vis_btn7 = (ImageView) findViewById(R.id.button_layout_image7);
        vis_btn8 = (ImageView) findViewById(R.id.button_layout_image8);
        vis_btn9 = (ImageView) findViewById(R.id.button_layout_image9);
        vis_hsv = (HorizontalScrollView) findViewById(R.id.button_hsv);

        // A long press shows the name of the command bound to the button
        View.OnLongClickListener longClick =
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        int n = -1;
                        if (v == vis_btn01)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl1);
                        else if (v == vis_btn2)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl2);
                        else if (v == vis_btn3)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl3);
                        else if (v == vis_btn4)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl4);
                        else if (v == vis_btn5)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl5);
                        else if (v == vis_btn6)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl6);
                        else if (v == vis_btn7)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl7);
                        else if (v == vis_btn8)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl8);
                        else if (v == vis_btn9)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl9);
                        else if (v == slide_btn1)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
                        else if (v == slide_btn2)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                        else if (v == slide_btn3)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                        else if (v == slide_btn4)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                        else if (v == slide_btn5)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                        else if (v == slide_btn6)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);

                        // n stays -1 when the view is none of the panel or drawer buttons.
                        // Returning false leaves the long press to normal handling. Returning
                        // true, after the command name is shown, consumes it.
                        if (n != -1)
                            if (ActionCommand.allImage[n] != 0)
                                if (ActionCommand.isNeedAPI(ActionCommand.allAction[n])) {
                                    Toast.makeText(AlApp.main_activity, getResources().getString(ActionCommand.allName[n]), Toast.LENGTH_SHORT).show();

                                    return true;
                                }

                        return false;
                    }

                };

        View.OnClickListener click =
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int n = -1;
                        if (v == vis_btn01)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl1);
                        else if (v == vis_btn2)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl2);
                        else if (v == vis_btn3)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl3);
                        else if (v == vis_btn4)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl4);
                        else if (v == vis_btn5)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl5);
                        else if (v == vis_btn6)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl6);
                        else if (v == vis_btn7)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl7);
                        else if (v == vis_btn8)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl8);
                        else if (v == vis_btn9)
                            n = PrefManager.getReplaceCommandInt(R.string.btnpnl9);
                        else if (v == slide_btn1)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
                        else if (v == slide_btn2)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                        else if (v == slide_btn3)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                        else if (v == slide_btn4)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                        else if (v == slide_btn5)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                        else if (v == slide_btn6)
                            n = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);

                        // Runs the command only under the same checks the long press uses, so a
                        // button whose long press shows nothing also does nothing on click.
                        if (n != -1) {
                            if (ActionCommand.allImage[n] != 0) {
                                if (ActionCommand.isNeedAPI(ActionCommand.allAction[n])) {
                                    onCustomCommand(n, 0);
                                }
                            }
                        }
                    }

                };

        vis_btn01.setOnClickListener(click);
        vis_btn2.setOnClickListener(click);
        vis_btn3.setOnClickListener(click);
        vis_btn4.setOnClickListener(click);
        vis_btn5.setOnClickListener(click);
        vis_btn6.setOnClickListener(click);
        vis_btn7.setOnClickListener(click);
        vis_btn8.setOnClickListener(click);
        vis_btn9.setOnClickListener(click);

        vis_btn01.setOnLongClickListener(longClick);
        vis_btn2.setOnLongClickListener(longClick);
        vis_btn3.setOnLongClickListener(longClick);
        vis_btn4.setOnLongClickListener(longClick);
        vis_btn5.setOnLongClickListener(longClick);
        vis_btn6.setOnLongClickListener(longClick);
        vis_btn7.setOnLongClickListener(longClick);
        vis_btn8.setOnLongClickListener(longClick);
        vis_btn9.setOnLongClickListener(longClick);

        // The drawer buttons are looked up only in the drawer layout and are null otherwise, so
        // their listeners are attached only here.
        if (PrefManager.useSlideMenu()) {
            slide_btn1.setOnClickListener(click);
            slide_btn2.setOnClickListener(click);
            slide_btn3.setOnClickListener(click);
            slide_btn4.setOnClickListener(click);
            slide_btn5.setOnClickListener(click);
            slide_btn6.setOnClickListener(click);

            slide_btn1.setOnLongClickListener(longClick);
            slide_btn2.setOnLongClickListener(longClick);
            slide_btn3.setOnLongClickListener(longClick);
            slide_btn4.setOnLongClickListener(longClick);
            slide_btn5.setOnLongClickListener(longClick);
            slide_btn6.setOnLongClickListener(longClick);
        }

        if (AlApp.isDevice0() != 0) {
            vis_percent.setPattern("8888888");
            vis_time.setPattern("88888");
            vis_page.setPattern("88888/88888");
            vis_battery.setPattern("8888888");
        }

        vis_progress = new AlProgressLine(this);
        vis_text = new AlView(this);
        vis_background.addView(vis_text);
        vis_text.setFocusable(true);
        vis_text.setFocusableInTouchMode(true);

        // The page-curl view is built only when isDevice0 is 0, the API level is 14 or higher, and
        // the white theme is off. If building or adding it throws, glsfv is left null, so every
        // later use must check for null.
        if ((AlApp.isDevice0() == 0) && (AlApp.IS_API >= 14) && (!PrefManager.isNeedWhiteTheme()))
            try {
                glsfv = new CurlView(this);
                glsfv.setBackgroundColor(Color.TRANSPARENT);
            } catch (Exception e) {
                e.printStackTrace();
                glsfv = null;
            }

        if (glsfv != null)
            try {
                // Added after vis_text, so the curl view is drawn on top of the text view in the
                // frame.
                vis_background.addView(glsfv);
            } catch (Exception e) {
                e.printStackTrace();
                glsfv = null;
            }

        AlApp.registerActivity(this);

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Picks up a task kept across a configuration change, so it is not started twice.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        Intent intent = getIntent();
        // Logs only; a missing action or data string is printed as "null".
        if (DEBUG)
            if (intent != null) {
                Log.w("create - intent", intent.toString());

                Log.w("create - intent action", (intent.getAction() != null ? intent.getAction() : "null"));
                Log.w("create - intent flags", String.valueOf(intent.getFlags()));
                Log.w("create - intent data", (intent.getDataString() != null ? intent.getDataString() : "null"));
            }
        // Reopening runs only when the activity was not started to view or receive content. A null
        // action becomes the string "null", which matches neither action, so it counts as a plain
        // start.
        if ((intent == null) || ((!Intent.ACTION_VIEW.equals((intent.getAction() != null ? intent.getAction() : "null"))) &&
                (!Intent.ACTION_SEND.equals((intent.getAction() != null ? intent.getAction() : "null"))))) {
            // The open state is reset to 0 before Task(2) is queued, so the same state is not
            // picked up again.
            if (AlApp.ourInstance.isBookOpened() == 255) {
                AlApp.main_book.setBookOpened(0);
                mAsyncTaskManager
                        .setupTask(
                                new Task(2),
                                null);
            }
        }

        if ((AlApp.isDevice0() == 3) || (AlApp.isDevice0() == 8)) {
            // A one-shot listener: it removes itself after the first layout, so the full-screen
            // refresh runs only once. It is used only for isDevice0 values 3 and 8.
            vis_text.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            EpdController.refreshScreen(vis_text, EpdController.UpdateMode.GC);
                            vis_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        }
                    });
        }

        APIWrap.getActionBarMode();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * With -1 the stored setting is read and moved to the next value, then saved. Stored 0 or 1
     * becomes 5, 2 and 3 swap with each other, and 4 to 7 cycle as 4→5→6→7→4. For example, stored
     * 7 becomes 8, which wraps to 4. A stored value outside 0..7 returns at once with nothing
     * changed or saved. Any exception is logged, and the method still returns true in every case.
     */
    private boolean setRotateScreen(int newValue) {
        try {
            if (newValue == -1) {
                newValue = PrefManager.getInt(R.string.keymain_rotate);
                if (newValue < 2) newValue = 4;

                if (newValue >= 0 && newValue <= 7) {
                    newValue++;
                    if (newValue == 4)
                        newValue = 2;
                    if (newValue == 8)
                        newValue = 4;
                } else
                    return true;
            }

            switch (newValue) {
                case 0:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 1:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case 2:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 3:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 4:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 5:
                    APIWrap.setRealRotate(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 6:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 7:
                    APIWrap.setRealRotate(this, AlApp.IS_API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }

            // Saves the value that was applied, so the next -1 call steps on from here.
            PrefManager.setInt(R.string.keymain_rotate, newValue);
        } catch (Exception e) {
            Log.e("rotate", "not set");
        }

        return true;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int pos, long id) {
            // The drawer is closed only when getCommand returns true for the item id.
            if (slide_adapter.getCommand(id))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slide_menu.closeDrawer(slide_list0);
                    }
                });

        }
    }

}
