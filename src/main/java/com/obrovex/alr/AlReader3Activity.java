/*
 * Runs the main reading screen: it builds the text view, header, status line, progress line,
 * button panel and optional slide drawer, then keeps them in step with the book position, battery
 * and clock. Buttons, menu items, dialog choices, key presses and taps all end in onCustomCommand,
 * which turns a numeric command into a view recalculation through vis_text.setRecalc, a dialog
 * built by id in onCreateDialog, a child activity or a background task. Long work goes through
 * mAsyncTaskManager and comes back in onTaskComplete, while child activities answer in
 * onActivityResult. Much state is shared through static fields of AlApp, PrefManager and
 * ProfileManager, such as SCREEN_MODE, in_fullscreen, linkPressed and fMark0. onResume rereads
 * preferences, registers the receivers and reapplies layout and brightness; onPause saves the
 * position and preferences and unregisters the receivers.
 */
package com.obrovex.alr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.obrovex.util.MyDictionary;
import com.onyx.android.sdk.device.DeviceInfo;
import com.onyx.android.sdk.device.EpdController;

import fi.harism.curl.CurlView;

/**
 * Also receives speech-engine callbacks through onUtteranceCompleted and task results through
 * onTaskComplete; most fields are views looked up once in onCreate and used until the activity is
 * destroyed.
 */
@SuppressWarnings("deprecation")
public class AlReader3Activity extends Activity implements OnTaskCompleteListener,
		TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * Request codes for startActivityForResult; the calls and onActivityResult use the literal
	 * numbers rather than these names, so they must stay equal by value, e.g. the options screen
	 * is started with 13 and answered under requestCode == 13.
	 */
	public static final int REQUEST_OPENFILE = 0;
	public static final int REQUEST_FIND = 1;
	public static final int REQUEST_GOTO = 2;
	public static final int REQUEST_CONTENT = 3;
	public static final int REQUEST_CHANGECP = 4;
	public static final int REQUEST_COLORDICT = 5;
	public static final int REQUEST_EDIT = 6;
	public static final int REQUEST_RECENTLIST = 7;
	public static final int REQUEST_CITE = 8;
	public static final int REQUEST_BOOKMARK = 9;
	public static final int REQUEST_VIEWBOOKMARK = 10;
	public static final int REQUEST_FAVOR = 11;
	public static final int REQUEST_CATALOG = 12;
	public static final int REQUEST_OPTIONS = 13;
	public static final int REQUEST_NETLIB = 14;
	public static final int REQUEST_TABLE = 15;

	/**
	 * Permission request codes; onRequestPermissionsResult acts only on 1000, which is also the
	 * literal passed when dialog 31 asks for storage access.
	 */
	public static final int REQUEST_PERMISSION_ACTIVITY = 1001;
	public static final int REQUEST_PERMISSION = 1000;
	public static final int REQUEST_PERMISSION_TTS = 1002;

	/**
	 * onActivityResult matches this as the literal 100, and only when the result code was not 2, 1
	 * or RESULT_OK; it then shows a not-found message.
	 */
	public static final int DICTAN_ARTICLE_REQUEST_CODE = 100;

	/**
	 * Hardware scan codes; onKeyDown maps a zero key code with scan code 105, 106, 125 or 126 to
	 * D-pad up, down, left or right, using the same literal values.
	 */
	public static final int SONY_DPAD_UP_SCANCODE = 105;
	public static final int SONY_DPAD_DOWN_SCANCODE = 106;
	public static final int SONY_DPAD_LEFT_SCANCODE = 125;
	public static final int SONY_DPAD_RIGHT_SCANCODE = 126;

	/**
	 * Dialog ids for showDialog and onCreateDialog; callers use the literal numbers, so
	 * IDD_GOTO_PERCENT is showDialog(5) and IDD_NEWSYNCPOS is showDialog(10). Ids 13, 19, 29 and
	 * 30 have no case, and onCreateDialog returns null for them.
	 */
	static final int IDD_CHANGECP = 0;
	static final int IDD_EXTERNALLINK = 1;
	static final int IDD_EXTERNALIMAGE = 2;
	static final int IDD_BRIGHTNESS_NOT = 3;
	static final int IDD_ROTATE_NOT = 4;
	static final int IDD_GOTO_PERCENT = 5;
	static final int IDD_DEL_FILE = 6;
	static final int IDD_BACKMENU = 7;
	static final int IDD_BACKMENUADD = 8;
	static final int IDD_FIND = 9;
	static final int IDD_NEWSYNCPOS = 10;
	static final int IDD_QUIT = 11;
	static final int IDD_EDITSAVE = 12;
	static final int IDD_SELECTMENU = 14;
	static final int IDD_SELECTOPEN = 15;
	static final int IDD_FILEOPERATION = 16;
	static final int IDD_EXTERNALMAIL = 17;
	static final int IDD_WRONGPATH = 18;
	static final int IDD_CHANGETUNE = 20;
	static final int IDD_FONTCHANGE = 21;
	static final int IDD_EINKREFRESH = 22;
	static final int IDD_WORKBOOKMARK = 23;
	static final int IDD_SHARETEXT = 24;
	static final int IDD_MANUALSYNC = 25;
	static final int IDD_EXTERNALFILE = 26;
	static final int IDD_EXITAFTERPERMISSIONYES = 27;
	static final int IDD_EXITAFTERPERMISSIONNO = 28;
	static final int IDD_INFO_PERISSION = 31;

	/**
	 * Values of the need_change argument of setBrightnessLevel: 0 applies the stored level, 2
	 * steps up, 3 steps down and 4 returns the window to system brightness. Callers pass the
	 * literals.
	 */
	private static final int BRIGHTNESS_READINI = 0;
	private static final int BRIGHTNESS_VALUEPLUS = 2;
	private static final int BRIGHTNESS_VALUEMINUS = 3;
	private static final int BRIGHTNESS_TOSYSTEM = 4;

	/**
	 * Time of the last accepted key event. It is static, so it is shared across activity
	 * instances; onKeyDown drops a first press within 100 ms of it, and a repeat within 150 or
	 * 1000 ms.
	 */
	private static long lastkeyevent = 0;

	/**
	 * Computed once when the class loads, from the build manufacturer and a model substring. When
	 * true, onKeyDown does not act on the Back key; it only records state 2 in keyDownPresent, and
	 * onKeyUp does the work.
	 */
	private static boolean NEW_METHOD_BACK_KEY = AlApp.getBuildField("MANUFACTURER").toLowerCase()
			.contentEquals("samsung") && AlApp.getBuildField("MODEL").toLowerCase().indexOf("g891a") != -1;

	/**
	 * Page renderer created in onCreate and added to vis_background. Every redraw goes through its
	 * setRecalc, whose first argument selects the kind of update: 1 is used to redraw in place, 6
	 * to jump to a position and 8 after font, margin or profile changes.
	 */
	AlView vis_text;
	public AlHeaderClick vis_headerL;
	public MyTextView vis_headerT;
	private MyTextView vis_statuschapter, vis_time, vis_percent, vis_battery, vis_page, vis_as;
	private AlProgressLine vis_progress;
	public AlStatusClick vis_status;

	private ImageView vis_btn01, vis_btn5, vis_btn2, vis_btn9, vis_btn4, vis_btn6, vis_btn3, vis_btn7, vis_btn8;

	private BrightLayout vis_all0;
	private LinearLayout vis_all1;
	private LinearLayout vis_button;
	private HorizontalScrollView vis_hsv;

	private LinearLayout vis_bk_progress_0;
	private FrameLayout vis_bk_progress_1;
	private FrameLayout vis_bk_progress_2;

	/**
	 * Runs Task objects in the background and calls back onTaskComplete. It is rebuilt in every
	 * onCreate and takes over any task kept through onRetainNonConfigurationInstance.
	 */
	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * Page-curl view layered over the text. It stays null when it is not created or when adding it
	 * fails, so every use checks for null.
	 */
	public CurlView glsfv = null;

	static AlFontParameters font_param = new AlFontParameters();

	/**
	 * When true, onCreate, onStart and onNewIntent log the incoming intent's action, flags and
	 * data.
	 */
	private boolean DEBUG = true;

	protected LinearLayout slide_layout03;
	private ImageView slide_btn1, slide_btn2, slide_btn3, slide_btn4;
	public ImageView slide_btn5, slide_btn6;

	protected BrightLayout slide_list0;
	protected ListView slide_list02;
	protected DrawerLayout slide_menu;

	private SlideAdapter slide_adapter;

	public ClockFrame vis_background;

	/**
	 * Last battery state seen by getBatteryReceiver, kept static so other classes can read it;
	 * isNeedKeepBacklight uses both values to decide whether the screen may stay lit.
	 */
	public static boolean batteryCharge = false;
	public static int batteryLevel = 100;

	/**
	 * Position and book size last shown by onNewPosition; the status texts are rebuilt only when
	 * either value changes or newUpdatePosition is set.
	 */
	private int old_info_pos = -1;
	private int old_info_all = -1;

	/**
	 * Forces the next onNewPosition call to rebuild the status texts even when position and size
	 * are unchanged. It is set after focus, layout, profile and font changes, and cleared once the
	 * texts are rebuilt.
	 */
	private boolean newUpdatePosition = true;

	/**
	 * Reused clock for the "HH:MM" status text; setToNow is called before every read, e.g. 9:05 is
	 * shown as "09:05".
	 */
	private Time statusTime = new Time(Time.getCurrentTimezone());

	/**
	 * Registered in onResume for battery broadcasts and removed in onPause. Besides the battery
	 * text, it re-decides keep-screen-on on each broadcast, so the backlight timeout is also
	 * checked whenever the battery state changes.
	 */
	BroadcastReceiver getBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

			batteryCharge = (status == BatteryManager.BATTERY_STATUS_CHARGING);
			// Battery percent from the broadcast extras, e.g. level 45 of scale 100 gives 45.
			batteryLevel = (100 * level / scale);

			// A '~' marks charging and a space marks discharging, so 45 percent while charging
			// reads "~45%".
			String b = String.format("%c%d%%", batteryCharge ? '~' : ' ', batteryLevel);
			vis_battery.setText(b);
			if (PrefManager.useSlideMenu() && slide_adapter != null) {
				slide_adapter.setBatteryInfo(b);
			}
			vis_progress.setBattery(batteryLevel, batteryCharge);

			// Same rule as isNeedKeepBacklight: speech never holds the screen, and the white theme
			// holds it only during autoscroll. Otherwise the screen stays lit during autoscroll,
			// or while the battery allows it and the last tap is recent enough.
			if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS)
				setKeepScreen0(false);
			else if (PrefManager.isNeedWhiteTheme())
				setKeepScreen0(AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS);
			else {
				int tminute = PrefManager.getKeepBacklight0();

				// 255 stands for an unlimited backlight time
				if (tminute == 255)
					tminute = 99999;

				// The minute limit is turned into milliseconds, e.g. tminute 5 keeps the screen on
				// for 300000 ms after the last tap. This applies only while charging or above 5
				// percent battery, and never when the limit is 0.
				setKeepScreen0(AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS
						|| ((batteryCharge || (batteryLevel > 5)) && (tminute != 0) && 
						System.currentTimeMillis() - lastUserTapTime < tminute * 60000));
			}
		}
	};

	/**
	 * Registered in onResume only outside the white theme; it fires each minute. It repaints the
	 * clock drawn under the text when that option is on, refreshes the time text and re-decides
	 * keep-screen-on.
	 */
	BroadcastReceiver getTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ProfileManager.useClockUnderText() && !PrefManager.isNeedWhiteTheme())
				vis_background.invalidate();

			statusTime.setToNow();
			
			String b =String.format("%02d:%02d", statusTime.hour, statusTime.minute); 
			vis_time.setText(b);
			if (PrefManager.useSlideMenu() && slide_adapter != null) {
				slide_adapter.setTimeInfo(b);
			}
			
			setKeepScreen0(AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS || isNeedKeepBacklight());
		}
	};

	/**
	 * Mirrors whether FLAG_KEEP_SCREEN_ON is currently set, so setKeepScreen0 touches the window
	 * only on a real change. The flag must be changed only through setKeepScreen0, or this copy
	 * goes stale.
	 */
	private boolean stateWakeLock = false;

	/**
	 * Set in onUserInteraction and onResume; the keep-screen-on timeout counts from this moment.
	 */
	private long lastUserTapTime = 0;

	/**
	 * Key of the last colour applied by changeNavigationColor1, built from the fullscreen state
	 * and the colour; the initial -1 never matches, so the first call always applies.
	 */
	private int backcolorold = -1;

	/**
	 * Options menu saved by onCreateOptionsMenu so that onResume and onConfigurationChanged can
	 * recolour it; it is null until the menu is first built.
	 */
	private Menu myMenu = null;
	/**
	 * Book position at the moment the go-to dialog was built; its Cancel button returns the view
	 * there after the live previews have moved it.
	 */
	private int gotoCurrentPosition = 0;

	/**
	 * onActivityResult posts mNewPos on this handler with a 300 ms delay after a child activity
	 * returns a position.
	 */
	private Handler newPosUIHandler = new Handler();
	/**
	 * Consumes AlApp.externalNewReadPoint once: it jumps there with setRecalc mode 6, then resets
	 * the value to -1 so that a second post does nothing.
	 */
	Runnable mNewPos = new Runnable() {
		@Override
		public void run() {
			if (AlApp.externalNewReadPoint != -1) {
				vis_text.setRecalc(6, AlApp.externalNewReadPoint, 0);
				AlApp.externalNewReadPoint = -1;
			}
		}
	};

	private final Handler handlerRE = new Handler();
	/**
	 * Closes the application, finishes the activity and ends the process. It is posted with a
	 * delay by the quit command and by the permission-result dialogs.
	 */
	Runnable mRealExit = new Runnable() {
		@Override
		public void run() {
			AlApp.ourInstance.closeApplication();
			// When the position sync mode in the low two bits of keyoptuser_custom2 is 2, the
			// thread waits one second after closeApplication before finishing.
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 3) == 2) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			finish();
			System.exit(0);
		}
	};

	/**
	 * Icon bitmap for home-screen shortcuts, kept between calls; it is created as a square of
	 * button_size pixels on first use.
	 */
	private Bitmap shortcutBMP = null;
	private int shortcutWidth = -1;

	/**
	 * Popup start menu used when the slide drawer is off; showStartMenu replaces it and
	 * closeStartMenu dismisses it.
	 */
	public AlCustomMenu2 customMenu = null;

	/**
	 * Links onKeyDown to onKeyUp. 0 means nothing is pending, 1 means the down event was handled
	 * so the matching up event is swallowed, and 2 means a Back press is deferred to onKeyUp.
	 */
	private int keyDownPresent = 0;
	/**
	 * Counts auto-repeats of the current key on device kind 0. Any first press resets it; after
	 * more than 10 repeats, the scroll commands switch to their quick forms.
	 */
	private int repeat_key_count = 0;

	/**
	 * Builds the whole view tree once. A preference picks either the slide-drawer layout or the
	 * plain layout, so the drawer views stay null when the drawer is off, and every later drawer
	 * use checks useSlideMenu first.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(icicle);

		APIWrap.setOldMenu(this);

		// Display metrics are measured here only on the first creation; onConfigurationChanged and
		// onResume refresh them later.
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
				// A 2 dp border converted to pixels and rounded, e.g. density 1.5 gives 3.5, then
				// 3 pixels.
				int alarmlinewidth =
						(int) (2.0f * AlApp.main_metrics.density + 0.5f);
				slide_list01.setPadding(alarmlinewidth, alarmlinewidth, alarmlinewidth, alarmlinewidth);
				slide_list0.setBackgroundDrawable(PrefManager.getCardDevider());
			} else
				slide_list0.setBackgroundColor(PrefManager.getMenuBackColor() | 0xFF000000);

			// Option bit 8 moves the drawer to the right edge
			if ((PrefManager.getInt(R.string.keyoptuser_custom3) & 8) != 0)
				try {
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

			int use_width = 0;
			try {
				ViewGroup.LayoutParams par = slide_list02.getLayoutParams();

				// Extra drawer width is the dialog-size option (at least 1) times 12 dp. When all
				// menu points are shown, the width needed for a 328 dp row (9 × 32 + 8 × 4 + 8) is
				// used instead if it is larger. Example: density 2, layout width 500, option 2
				// gives 48 against 656 − 500 + 1 = 157, so the width becomes 657.
				int dsize_korr = (int) (Math.max(PrefManager.getInt(R.string.keyoptuser_dialog_size1), 1) * 12 * AlApp.main_metrics.density);
				if (APIWrap.isShowAllMenuPoint() && ((9 * 32 + 8 * 4 + 8) * AlApp.main_metrics.density - par.width + 1) > dsize_korr)
					dsize_korr = (int) ((9 * 32 + 8 * 4 + 8) * AlApp.main_metrics.density - par.width + 1);
				par.width += dsize_korr;

				// The drawer never exceeds 87 percent of the shorter screen side; on a 1080 × 1920
				// screen the cap is 939 pixels, so a width of 657 is kept.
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

				// The button row under the list takes the same width as the list, so both edges
				// line up.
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

			// Drawer buttons 5 and 6 appear only if they fit after 40 dp of margin: more than 288
			// dp shows both, and more than 240 dp shows only button 5. With width 657 at density
			// 2, the free width is 577, which exceeds 576, so both are shown.
			if (APIWrap.isShowAllMenuPoint() || !APIWrap.modeActionBar) {
				float free_width = use_width - 40 * AlApp.main_metrics.density;
				if (free_width > (32 * 9 * AlApp.main_metrics.density)) {
					slide_btn5.setVisibility(View.VISIBLE);
					slide_btn6.setVisibility(View.VISIBLE);
				} else if (free_width > (32 * 7.5f * AlApp.main_metrics.density)) {
					slide_btn5.setVisibility(View.VISIBLE);
				}
			}

			// No dimming is drawn behind the open drawer.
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
					// Refreshes the drawer list each time it opens, so it reflects the current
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
						// Finds which button was pressed and reads the command bound to it. The
						// drawer buttons exist only with the slide menu, and a view matching none
						// of them leaves n at -1.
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

						// The name is shown only for a command with an icon that passes
						// ActionCommand.isNeedAPI. Returning true then consumes the long press so
						// no click follows; returning false lets the platform go on.
						if (n != -1)
							if (ActionCommand.allImage[n] != 0)
								if (ActionCommand.isNeedAPI(ActionCommand.allAction[n])) {
									Toast.makeText(AlApp.main_activity, getResources().getString(ActionCommand.allName[n]), Toast.LENGTH_SHORT).show();

									return true;
								}

						return false;
					}

				};

		// Uses the same button-to-command lookup as the long press. A bound command with an icon
		// that passes isNeedAPI runs through onCustomCommand with level 0.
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

		// The progress line is created here, but setVisibleElements later places it into one of
		// the three progress frames.
		vis_progress = new AlProgressLine(this);
		vis_text = new AlView(this);
		vis_background.addView(vis_text);
		vis_text.setFocusable(true);
		vis_text.setFocusableInTouchMode(true);

		// The page-curl view is attempted only on device kind 0, API 14 or later and outside the
		// white theme. On any failure glsfv goes back to null and the reader works without it.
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
				vis_background.addView(glsfv);
			} catch (Exception e) {
				e.printStackTrace();
				glsfv = null;
			}

		AlApp.registerActivity(this);

		// Rebuilds the task manager and hands it any task kept across a configuration change, so a
		// load that was running during a rotation completes into this new instance.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		Intent intent = getIntent();
		if (DEBUG)
			if (intent != null) {
				Log.w("create - intent", intent.toString());

				Log.w("create - intent action", (intent.getAction() != null ? intent.getAction() : "null"));
				Log.w("create - intent flags", String.valueOf(intent.getFlags()));
				Log.w("create - intent data", (intent.getDataString() != null ? intent.getDataString() : "null"));
			}
		// Without a VIEW or SEND intent, and when the book state is 255, the state is set to 0 and
		// the last book is loaded in the background. VIEW and SEND intents are handled later, in
		// onStart.
		if ((intent == null) || ((!Intent.ACTION_VIEW.equals((intent.getAction() != null ? intent.getAction() : "null"))) &&
				(!Intent.ACTION_SEND.equals((intent.getAction() != null ? intent.getAction() : "null"))))) {
			if (AlApp.ourInstance.isBookOpened() == 255) {
				AlApp.main_book.setBookOpened(0);
				mAsyncTaskManager
						.setupTask(
								new Task(Task.TASK_LOADLASTBOOK),
								null);
			}
		}

		// On device kinds 3 and 8, a full e-ink refresh runs once after the first layout. The
		// listener removes itself, so later layouts do not trigger it again.
		if ((AlApp.isDevice0() == 3) || (AlApp.isDevice0() == 8)) {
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
	 * Applies a rotation mode 0–7 through APIWrap.setRealRotate and stores it. The value -1 means
	 * "next mode": stored values below 2 become 4, then the value is incremented, with 4 wrapping
	 * to 2 and 8 to 4. So 0 or 1 leads to 5, 2 and 3 alternate, and 4, 5, 6, 7 cycle. A stored
	 * value above 7 is left unchanged. Every path returns true, including a failure, which is only
	 * logged.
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
					// Before API 9, each sensor or reverse orientation is replaced by a fixed one.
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

			PrefManager.setInt(R.string.keymain_rotate, newValue);
		} catch (Exception e) {
			Log.e("rotate", "not set");
		}

		return true;
	}

	/**
	 * Runs the drawer item's command; the drawer is closed only when getCommand returns true and
	 * is left open otherwise.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int pos, long id) {
			if (slide_adapter.getCommand(id))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						slide_menu.closeDrawer(slide_list0);
					}
				});

		}
	}

	// reads the synchronized position from the network, then applies it on the UI thread
	private class SyncPositionTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs in the background. The network read fills AlApp.main_sync0, which onPostExecute
		 * reads back on the UI thread through onFindNewPos.
		 */
		@Override
		protected String doInBackground(String... params) {
			Log.e("SYNC", "READ");
			AlApp.ourInstance.readSyncNet1();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			onFindNewPos();
		}
	}

	/**
	 * Each regained focus forces a status refresh and reapplies the fullscreen window flags with
	 * cmds false, so the panels are not rebuilt.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			newUpdatePosition = true;
			setFullScreen(AlApp.in_fullscreen == 1, false);
		}
	}	

	/**
	 * Decides FLAG_KEEP_SCREEN_ON. It is false during speech, and with the white theme it is true
	 * only during autoscroll. Otherwise it is true during autoscroll, or while charging or above 5
	 * percent battery with a non-zero timeout and the last tap within that many minutes. A timeout
	 * of 255 is treated as 99999 minutes.
	 */
	public boolean isNeedKeepBacklight() {
		if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS) return false;
		if (PrefManager.isNeedWhiteTheme()) {
			return AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS ||
					AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS;
		}
		int ti0 = PrefManager.getKeepBacklight0();
		if (ti0 == 255) ti0 = 99999;

		return (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS) ||
				(((batteryCharge) || (batteryLevel > 5)) && (ti0 != 0))
				&& ((System.currentTimeMillis()-lastUserTapTime) < (long) (ti0*(60*1000)));
	}

	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON only when the requested state differs from stateWakeLock,
	 * so repeated calls from the receivers change nothing.
	 */
	public void setKeepScreen0(boolean need) {
		if (need) {
			if (!stateWakeLock) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stateWakeLock = true;
			}
		} else {
			if (stateWakeLock) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stateWakeLock = false;
			}
		}
	}

	/**
	 * Called with each new position to refresh the percent, page, progress, header and chapter
	 * texts. Example: pos 5000, book size 20000 and page size 1024 give "25.00%" and "5/20", from
	 * 5000 / 1024 + 1 and 20000 / 1024 + 1.
	 */
	public void onNewPosition(int pos, int book_size) {
		// Off e-ink, the clock text is refreshed on every call; on e-ink it is refreshed only
		// inside the block below, when the position data has changed.
		if (!PrefManager.isEink0()) {
			statusTime.setToNow();
			String st = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
			vis_time.setText(st);

			if (PrefManager.useSlideMenu() && slide_adapter != null)
				slide_adapter.setTimeInfo(st);
		}

		if ((old_info_pos != pos) || (old_info_all != book_size)|| (newUpdatePosition))
		{
			old_info_pos = pos;
			old_info_all = book_size;
			newUpdatePosition = false;

			if (PrefManager.isEink0()) {
				statusTime.setToNow();
				String st = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
				vis_time.setText(st);

				if (PrefManager.useSlideMenu() && slide_adapter != null)
					slide_adapter.setTimeInfo(st);
			}

			// A book size of zero or less shows "0.00%" instead of dividing by zero.
			String st = String.format("%.2f%%", book_size > 0 ? (float) 100.0f * pos / book_size :  0);
			vis_percent.setText(st);

			vis_progress.setProgress(pos, book_size);

			// getPageSize never returns less than 1, so the divisions below cannot divide by zero.
			int ps = getPageSize();

			st = String.format("%d/%d", pos/ps +1, book_size/ps +1);

			vis_page.setText(st);

			if (PrefManager.useSlideMenu() && slide_adapter != null)
				slide_adapter.setPageInfo(st);

			// The header is built from the header option bits plus 0x40, and 128 is added on odd
			// page indexes. For example, pos 5000 with page size 1024 is index 4, which is even,
			// so 128 is not added.
			String s = AlApp.ourInstance.getHeaderInfo(pos, ps, PrefManager.getInt(R.string.keyscreen_headerinfo)|0x40
			|(((pos/ps)&1) != 0 ? 128 : 0));
			if (s == null)
				vis_headerT.setText(null);
			else
				vis_headerT.setText(s);

			s = AlApp.ourInstance.getHeaderInfo(pos, ps, PrefManager.getInt(R.string.keyscreen_statusinfo)|(((pos/ps)&1) != 0 ? 128 : 0));
			if (s == null)
				vis_statuschapter.setText(null);
			else
				vis_statuschapter.setText(s);

			// The drawer header shows the same book information for the new position.
			if (PrefManager.useSlideMenu() && slide_adapter != null)
				slide_adapter.setBookInfo(AlApp.ourInstance.getSlideBookInfo(pos, ps));
		}
	}

	/**
	 * After a handled configuration change, the metrics are read again, the two-page setting is
	 * reloaded, the menu is recoloured and the next position update rebuilds the status texts.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
		ProfileManager.reloadTwoPage();

		APIWrap.setMenuColor(this, myMenu, true);
		APIWrap.invalidateMenu(this);

		newUpdatePosition = true;

		if (customMenu != null)
			customMenu.changeColumnCount();
	}

	/**
	 * Every touch or key press restarts the keep-screen-on timeout.
	 */
	@Override
	public void onUserInteraction() {
		lastUserTapTime = System.currentTimeMillis();
	}

	/**
	 * Removes the find and go-to dialogs (ids 9 and 5) so they are rebuilt with fresh values. It
	 * then closes the menus, saves the book position, stops autoscroll, releases keep-screen-on
	 * and writes the preferences, all before the receivers are removed.
	 */
	@Override
	public void onPause() {

		removeDialog(9);
		removeDialog(5);
		TTSData.isShow = false;

		closeStartMenu();
		AlApp.ourInstance.setBookPosition(1);
		CustomAnimate.stopAS0();
		setKeepScreen0(false);
		PrefManager.write_all();

		// Each unregister call has its own try, because the time receiver is registered only
		// outside the white theme, and unregistering a receiver that was never registered throws.
		try {
			unregisterReceiver(getBatteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (!PrefManager.isNeedWhiteTheme())
				unregisterReceiver(getTimeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		vis_progress.resetProgress();

		AlApp.main_sync0.setNeedTrue();
		// Device kind 8 gets the system status bar shown again through DeviceInfo; any failure
		// there is ignored.
		if (AlApp.isDevice0() == 8) {
			try {
				DeviceInfo.currentDevice.showSystemStatusBar(this);
			} catch (Exception e) {
			}
		}

		super.onPause();

		// The curl view is paused after super.onPause and resumed in onResume.
		if (glsfv != null) glsfv.onPause();

		System.gc();
	}

	/**
	 * Only request 1000, the storage permission, is handled. Granted shows dialog 27 and refused
	 * shows dialog 28; both end the application through mRealExit. An empty result, as when the
	 * request is cancelled, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		switch(permsRequestCode){
			case 1000:

				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						showDialog(27);
					else
						showDialog(28);
				}
				break;
		}
	}

	/**
	 * Rebuilds the screen from the preferences each time the activity returns. The preferences are
	 * reread before the layout, brightness and fullscreen steps that depend on them.
	 */
	@Override
	public void onResume() {
		super.onResume();

		TTSData.isShow = true;

		APIWrap.verifyLocale(this);

		// Clears any find highlight left from earlier.
		AlMarker.clear(AlApp.fMark0);

		// Every mode except speech falls back to plain text mode, so autoscroll, selection and
		// dictionary modes end when the screen returns.
		if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS)
			AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;

		// Sync is needed only when the book state is 2; onCustomCommand uses the same state to
		// guard many book commands.
		if (AlApp.ourInstance.isBookOpened() == 2) {
			AlApp.main_sync0.setNeed(true);
		} else {
			AlApp.main_sync0.setNeed(false);
		}

		// A book state of 255 also starts loading the last book, just as in onCreate.
		if (AlApp.ourInstance.isBookOpened() == 255) {
			Log.e("onResume load last book", AlApp.shtampTime());
			mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADLASTBOOK), null);
		}

		newUpdatePosition = true;		

		getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);

		// The catalog folder is read before and after rereading the preferences, so that a change
		// made on another screen can be checked further down.
		String oldDir = PrefManager.getString(R.string.keymain_catalog);

		PrefManager.read_all(false);

		String newDir = PrefManager.getString(R.string.keymain_catalog);

		// Screen flag 33554432 puts the status line first and the header last. The views are moved
		// only when the current first child does not match.
		if (PrefManager.getScreenFlag(33554432)) {
			if (vis_all1.getChildCount() > 0 && vis_all1.getChildAt(0) != vis_status) {
				vis_all1.removeView(vis_status);
				vis_all1.removeView(vis_headerL);
				vis_all1.addView(vis_status,0);
				vis_all1.addView(vis_headerL);
			}
		} else {
			if (vis_all1.getChildCount() > 0 && vis_all1.getChildAt(0) != vis_headerL) {
				vis_all1.removeView(vis_status);
				vis_all1.removeView(vis_headerL);
				vis_all1.addView(vis_headerL, 0);
				vis_all1.addView(vis_status);
			}
		}

		// From API 11, hardware acceleration follows APIWrap.isHardware0; setFlags with value 0
		// and mask FLAG_HARDWARE_ACCELERATED clears the flag.
		if (AlApp.IS_API >= 11) {    if (APIWrap.isHardware0)
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		else
			getWindow().setFlags(0,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		ProfileManager.reinit0();


		if ((PrefManager.getInt(R.string.keyoptuser_image)&(0x400)) != 0)
			vis_headerT.setLine(true);
		else
			vis_headerT.setLine(false);		

		// The keep-screen-on timeout counts from the return to this screen.
		lastUserTapTime = System.currentTimeMillis();

		setKeepScreen0(isNeedKeepBacklight());

		// Both receivers are registered here and removed in onPause. The battery broadcast is
		// sticky, so the current battery state is delivered at once.
		IntentFilter ifr = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(getBatteryReceiver, ifr);
		ifr = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		ifr.addDataScheme("file");

		if (!PrefManager.isNeedWhiteTheme())
			registerReceiver(getTimeReceiver,new IntentFilter(Intent.ACTION_TIME_TICK));


		AlApp.ourInstance.resetTextBuffer();


		// in_fullscreen -1 means no choice has been made yet, so main flag 1 decides. Otherwise
		// the remembered state is reapplied with cmds true, which also rebuilds the panels.
		if (AlApp.in_fullscreen == -1)  {
			if (PrefManager.getMainFlag(1)) setFullScreen(true, true); else setFullScreen(false, true);
		} else
			setFullScreen(AlApp.in_fullscreen == 1, true);
		setVisibleElements();

		APIWrap.setMenuColor(this, myMenu, true);
		APIWrap.invalidateMenu(this);


		// обновление меню
		if (PrefManager.useSlideMenu() && slide_list02 != null)
			((BaseAdapter) slide_list02.getAdapter()).notifyDataSetChanged();

		// The reloaded settings are drawn with a mode 8 recalculation, then brightness is applied
		// with mode 0.
		vis_text.updateEink();
		vis_text.setRecalc(8, -1, 0);
		setBrightnessLevel(0);
		APIWrap.setOnResume(this, false);

		// On device kind 0 with main flag 4, the window's buttonBrightness field is set to 0
		// through reflection; if the field is missing, the exception is ignored.
		if (AlApp.isDevice0() == 0 && PrefManager.getMainFlag(4)) {
			WindowManager.LayoutParams wmlp = getWindow().getAttributes();
			try {
				wmlp.getClass().getField("buttonBrightness").set(wmlp, 0);
			} catch (Exception e) {}
			getWindow().setAttributes(wmlp);
		}
		// Sync mode 1 reads the sync file at once and offers any found position with dialog 10.
		// Mode 2 reads over the network in SyncPositionTask, which makes the same offer when it
		// finishes.
		if (AlApp.main_sync0.isNeed()) {
			switch ((PrefManager.getInt(R.string.keyoptuser_custom2)&0x3)) {
				case 1:
					AlApp.ourInstance.readSyncFile();
					if (AlApp.main_sync0.getNewPos() != -1)
						showDialog(10);
					break;
				case 2:
					Log.e("SYNC READ", "OnResume");
					new SyncPositionTask().execute("");
					break;
			}
		}

		// A changed catalog folder that is missing, not writable or not a folder shows dialog 18,
		// whose button resets the preference to the default.
		if (oldDir != null && newDir != null && !oldDir.contentEquals(newDir)) {

			File f = new File(newDir);
			if (!f.exists() || !f.canWrite() || !f.isDirectory())
				showDialog(18);
		}

		if (glsfv != null) {
			glsfv.onResume();
			glsfv.setTapsEnable(true);
			// The curl view is visible only when the animator setting masked with 0xf0 equals 128.
			glsfv.setVisibility((PrefManager.getAnimator() &0xf0) == 128 ? View.VISIBLE : View.GONE);
		}
		// The drawer returns to state 0 on every resume.
		if (PrefManager.useSlideMenu() && slide_adapter != null)
			slide_adapter.activateState(0);
	}

	/**
	 * Toggles AlApp.lock_touch and shows a toast with the new state; any failure is only logged.
	 */
	private final void lockTouch() {
		try {
			String s;
			if (AlApp.lock_touch) {
				AlApp.lock_touch = false;
				s = AlApp.main_resource.getString(R.string.command_lock_touch_message_off);
			} else {
				AlApp.lock_touch = true;
				s = AlApp.main_resource.getString(R.string.command_lock_touch_message_on);
			}
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("brightness on-off", "not set");
		}
	}

	/**
	 * Switches between manual and system brightness, only on device kind 0. The high bit of the
	 * profile brightness marks manual mode. Switching on sets that bit, keeps the low 16 bits and
	 * applies the level. Switching off runs mode 4 while the bit is still set, which clears the
	 * overlay and returns the window to system brightness, then clears the bit.
	 */
	private final void backlightONOFF() {
		if (AlApp.isDevice0() != 0) return;

		try {
			String s;

			int lv = ProfileManager.getBrigthness();

			if ((lv&0x80000000) == 0) {
				ProfileManager.setBrigthness(lv&0xffff | 0x80000000);
				s = AlApp.main_resource.getString(R.string.command_backlight_message_on);
				setBrightnessLevel(0);
			} else {
				setBrightnessLevel(4);
				ProfileManager.setBrigthness(lv&0xffff);
				s = AlApp.main_resource.getString(R.string.command_backlight_message_off);
			}

			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			Log.e("brightness on-off", "not set");
		}
	}

	/**
	 * Applies brightness for the current profile. It returns false only when a step (2 or 3) is
	 * requested while manual brightness is off; callers answer that with dialog 3. Device kinds 3
	 * and 8, and 6, 7 and 10, only step a device backlight through APIWrap, and other non-zero
	 * kinds do nothing.
	 */
	private boolean setBrightnessLevel(int need_change) {
		if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {

			if (AlApp.is_backlight) {
				if (need_change == 2 || need_change == 3) {
					APIWrap.setOnyxBacklight(this, (need_change == 2));
					return true;
				}
			}
			return true;
		}
		if (AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
			if (need_change == 2 || need_change == 3) {
				APIWrap.setTexetBacklight(this, (need_change == 2));
			}
			return true;
		}
		if (AlApp.isDevice0() != 0) return true;

		try {
			int brightness;
			int brightnessLight = 0;
			WindowManager.LayoutParams lp = getWindow().getAttributes();

			if (AlApp.IS_API >= 8 && AlApp.isDevice0() == 0) {
				APIWrap.setBtnBright(lp, PrefManager.getMainFlag(4));
			}
			int ti = ProfileManager.getBrigthness();

			// Extended brightness is on unless bit 0x200000 of keyoptuser_custom2 is set. It lets
			// slide levels under 100 feed a value to vis_all0.setBright and the curl shadow.
			boolean isExtendedBrightness = (((PrefManager.getInt(R.string.keyoptuser_custom2)&(0x200000)) == 0) ? true : false);

			// With the high bit clear, the window follows system brightness (-1) and the overlay
			// is removed; a step request in this state returns false.
			if ((ti&0x80000000) == 0) {
				if (need_change != 2 && need_change != 3) {
					lp.screenBrightness = -1.0f;
					getWindow().setAttributes(lp);
					vis_all0.setBright(0);
					if (glsfv != null) glsfv.setProgrammShadow(brightnessLight);
				} else
					return false;
			} else {
				// Slide mode keeps a level of 30–200 in bits 8–15, and step mode keeps a level of
				// 0–7 in the low three bits. A stored slide level below 30 is treated as 150.
				int brlevel = (ProfileManager.isBrightnessSlide()) ? (ti>>8)&255: ti&7;

				if (ProfileManager.isBrightnessSlide()) {
					if (brlevel < 30) brlevel = 150;
					if (brlevel > 200) brlevel = 200;
				}
				int oldlevel = brlevel;
				// In slide mode, ProfileManager picks the next or previous valid level.
				if (need_change == 2) {
					if (ProfileManager.isBrightnessSlide()) {
						brlevel = ProfileManager.getValidNextBackLight(brlevel, isExtendedBrightness);
					} else {
						// step up to the next level with a different real brightness
						while (brlevel < 7) {
							brlevel++;
							if (PrefManager.getRealBright(oldlevel) != PrefManager.getRealBright(brlevel))
								break;
						}
						// If no level up to 7 has a different real brightness, the level stays
						// unchanged. For example, when levels 3, 4 and 5 map to the same value and
						// 6 differs, stepping up from 3 lands on 6.
						if (PrefManager.getRealBright(oldlevel) == PrefManager.getRealBright(brlevel))
							brlevel = oldlevel;
					}
				} else if (need_change == 3) {
					if (ProfileManager.isBrightnessSlide()) {
						brlevel = ProfileManager.getValidPrevBackLight(brlevel, isExtendedBrightness);
					} else {
						// step down to the previous level with a different real brightness
						while (brlevel > 0) {
							brlevel--;
							if (PrefManager.getRealBright(oldlevel) != PrefManager.getRealBright(brlevel))
								break;
						}
						if (PrefManager.getRealBright(oldlevel) == PrefManager.getRealBright(brlevel))
							brlevel = oldlevel;
					}
				}

				// Only a changed level is stored, together with the manual bit, e.g. slide level
				// 150 becomes 0x80009600.
				if (brlevel != oldlevel)
					ProfileManager.setBrigthness(0x80000000 | (ProfileManager.isBrightnessSlide() ? brlevel << 8 : brlevel));

				// Slide levels from 100 to 200 map to a window brightness of 0.0 to 1.0, e.g. 150
				// gives 0.5. With extended brightness on, a level under 100 sets the overlay to
				// 100 minus the level, e.g. 80 gives 20.
				if (ProfileManager.isBrightnessSlide()) {
					if (brlevel < 100) brightnessLight = 100-brlevel;
					if (!isExtendedBrightness) brightnessLight = 0;
					if (brlevel > 200) brlevel = 200;
					if (brlevel < ProfileManager.getMinSlideBacklight()) brlevel = ProfileManager.getMinSlideBacklight();

					brlevel -= 100;
					lp.screenBrightness = (brlevel)  / 100.0f;

				} else {

					// In step mode, the real brightness code holds the overlay in bits 5–7 and the
					// window brightness in bits 0–4. In the low part, 0 becomes 1, 29 is kept, and
					// 30 and 31 become 28.
					ti = PrefManager.getRealBright(brlevel);
					brightnessLight = (ti >> 5) & 7;

					if ((ti & 0x1f) == 29)
						brightness = 29;
					else if ((ti & 0x1f) > 28)
						brightness = 28;
					else
						brightness = (ti & 0x1f) == 0 ? 1 : ti & 31;

					// Values up to 10 are read as percent, 29 gives 0.12, and any other value
					// gives (b − 8) / 20, e.g. 18 gives 0.5 and 28 gives 1.0.
					if (brightness <= 10) {
						lp.screenBrightness = brightness / 100.0f;
					} else {
						if (brightness == 29)
							lp.screenBrightness = 0.12f;
						else
							lp.screenBrightness = (brightness - 8) / 20.0f;
					}
				}

				// Every mode except 4 applies the overlay to the layout, the button panel, the
				// action bar and the curl view.
				if (need_change != 4) {

					vis_all0.setBright(brightnessLight);
					// The button panel is repainted only when it is visible, and not on an e-ink
					// device of non-zero kind.
					if ((PrefManager.isEink0() && AlApp.isDevice0() != 0) || vis_button.getVisibility() !=  View.VISIBLE)
						;
					else
						vis_button.invalidate();
					APIWrap.setActionBright(this);

					if (glsfv != null) {
						// For the curl shadow, step overlays 1–7 become 12, 25, 43, 64, 89, 128 or
						// 169, and slide overlays are multiplied by 2.55, e.g. 20 gives 51.
						if (brightnessLight > 0) {
							if (!ProfileManager.isBrightnessSlide()) {
								switch (brightnessLight) {
									case 1:
										brightnessLight = 12;
										break;
									case 2:
										brightnessLight = 25;
										break;
									case 3:
										brightnessLight = 43;
										break;
									case 4:
										brightnessLight = 64;
										break;
									case 5:
										brightnessLight = 89;
										break;
									case 6:
										brightnessLight = 128;
										break;
									case 7:
										brightnessLight = 169;
										break;
									default:
										brightnessLight = 0;
										break;
								}
							} else
								brightnessLight = (int) (brightnessLight * 2.55);
						} else
							brightnessLight = 0;


						glsfv.setProgrammShadow(brightnessLight);
					}
				} else {
					// Mode 4 clears every overlay and returns the window to system brightness; the
					// stored level is kept.
					vis_all0.setBright(0);
					if ((PrefManager.isEink0() && AlApp.isDevice0() != 0) || vis_button.getVisibility() !=  View.VISIBLE)
						;
					else
						vis_button.invalidate();
					APIWrap.setActionBright(this);

					if (glsfv != null) glsfv.setProgrammShadow(0);
					lp.screenBrightness = -1.0f;
				}
				// The window attributes are written once, after every field has been set.
				getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
			Log.e("brightness", "not set");
		}
		return true;
	}

	/**
	 * Position units per page. Preference values 9–12 fix 512, 1024, 2048 or 4096; any other value
	 * asks main_calc, and 1024 is used when it reports less than 1.
	 */
	public int getPageSize() {
		int p = PrefManager.getInt(R.string.keymain_pagesize);
		switch (p) {
			case 9:
				return 512;
			case 10:
				return 1024;
			case 11:
				return 2*1024;
			case 12:
				return 4*1024;
		}
		p = AlApp.main_calc.getPageSize();
		return p >= 1 ? p : 1024;
	}

	/**
	 * Shows or hides the header, status fields, progress line and button panel, using one set of
	 * preferences for fullscreen and another for windowed mode. Screen flags 4096, 8192, 256, 512,
	 * 1024 and 2048 in fullscreen play the roles that 16, 32, 1, 2, 4 and 8 play in windowed mode.
	 */
	public void setVisibleElements() {
		// v becomes the progress line's mode. It starts from screen flag 1048576 and becomes false
		// when getScreenFlag reports the combined mask: 7936 in fullscreen, the sum of 256 to
		// 4096, or 31 in windowed mode.
		boolean v = PrefManager.getScreenFlag(1048576);

		if (PrefManager.useSlideMenu()) {
			setRealSlidePanel();
		}

		if (AlApp.in_fullscreen == 1) {
			setStatusSize();

			if (PrefManager.getBool(R.string.keyviewf_button)) {
				vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE : View.GONE);
			} else {
				vis_button.setVisibility(View.GONE);
			}

			vis_headerL.setVisibility(PrefManager.getBool(R.string.keyviewf_header) ? View.VISIBLE : View.GONE);
			vis_status.setVisibility(PrefManager.getBool(R.string.keyviewf_status) ? View.VISIBLE : View.GONE);

			// When the progress line is shown in the status area, it goes into frame 2 if flag
			// 33554432 puts the status line first, otherwise into frame 1, and the chapter text is
			// shown. Otherwise it sits alone in frame 0 and the chapter text is hidden.
			if (PrefManager.getScreenFlag(4096)) {
				vis_bk_progress_0.setVisibility(View.GONE);

				if (PrefManager.getScreenFlag(33554432)) {
					vis_bk_progress_2.setVisibility(View.VISIBLE);
					vis_bk_progress_1.setVisibility(View.GONE);
				} else {
					vis_bk_progress_1.setVisibility(View.VISIBLE);
					vis_bk_progress_2.setVisibility(View.GONE);
				}
				vis_statuschapter.setVisibility(View.VISIBLE);

				// A view can have only one parent, so the progress line is removed from whichever
				// frame holds it before it is added to the chosen one.
				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					if (PrefManager.getScreenFlag(33554432)) {
						vis_bk_progress_2.addView(vis_progress);
					} else {
						vis_bk_progress_1.addView(vis_progress);
					}
				}

			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);

				vis_statuschapter.setVisibility(View.GONE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					vis_bk_progress_0.addView(vis_progress);
				}
			}

			// With flag 8192 off, the progress line and both status frames are hidden.
			if (!PrefManager.getScreenFlag(8192)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}

			vis_page.setVisibility(PrefManager.getScreenFlag(256) ? View.VISIBLE : View.GONE);
			vis_percent.setVisibility(PrefManager.getScreenFlag(512) ? View.VISIBLE : View.GONE);
			vis_time.setVisibility(PrefManager.getScreenFlag(1024) ? View.VISIBLE : View.GONE);
			vis_battery.setVisibility(PrefManager.getScreenFlag(2048) ? View.VISIBLE : View.GONE);

			if (PrefManager.getScreenFlag(7936)) {
				v = false;
			}
		} else {
			setStatusSize();
			if (PrefManager.getBool(R.string.keyvieww_button)) {
				vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE : View.GONE);
			} else {
				vis_button.setVisibility(View.GONE);
			}

			vis_headerL.setVisibility(PrefManager.getBool(R.string.keyvieww_header) ? View.VISIBLE : View.GONE);
			vis_status.setVisibility(PrefManager.getBool(R.string.keyvieww_status) ? View.VISIBLE : View.GONE);

			if (PrefManager.getScreenFlag(16)) {
				vis_bk_progress_0.setVisibility(View.GONE);

				if (PrefManager.getScreenFlag(33554432)) {
					vis_bk_progress_2.setVisibility(View.VISIBLE);
					vis_bk_progress_1.setVisibility(View.GONE);
				} else {
					vis_bk_progress_1.setVisibility(View.VISIBLE);
					vis_bk_progress_2.setVisibility(View.GONE);
				}
				vis_statuschapter.setVisibility(View.VISIBLE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					if (PrefManager.getScreenFlag(33554432)) {
						vis_bk_progress_2.addView(vis_progress);
					} else {
						vis_bk_progress_1.addView(vis_progress);
					}
				}

			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);

				vis_statuschapter.setVisibility(View.GONE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					vis_bk_progress_0.addView(vis_progress);
				}
			}

			if (!PrefManager.getScreenFlag(32)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}

			vis_page.setVisibility(PrefManager.getScreenFlag(1) ? View.VISIBLE : View.GONE);
			vis_percent.setVisibility(PrefManager.getScreenFlag(2) ? View.VISIBLE : View.GONE);
			vis_time.setVisibility(PrefManager.getScreenFlag(4) ? View.VISIBLE : View.GONE);
			vis_battery.setVisibility(PrefManager.getScreenFlag(8) ? View.VISIBLE : View.GONE);

			if (PrefManager.getScreenFlag(31)) {
				v = false;
			}
		}

		vis_progress.setMode0(v);
	}

	/**
	 * Sets each drawer button's icon from its bound command. A command that is out of range or has
	 * no icon leaves the button's current image, and missing buttons are skipped.
	 */
	private void setRealSlidePanel() {
		int t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn1 != null) {
			slide_btn1.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn2 != null) {
			slide_btn2.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn3 != null) {
			slide_btn3.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn4 != null) {
			slide_btn4.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn5 != null) {
			slide_btn5.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn6 != null) {
			slide_btn6.setImageResource(ActionCommand.allImage[t]);
		}
	}

	/**
	 * Shows each panel button whose bound command is in range and has an icon, and hides the rest.
	 * It returns whether any button is shown, so setVisibleElements hides an empty panel.
	 */
	private boolean setRealButtonPanel() {
		int img;
		int cnt = 0;

		int btn = PrefManager.getReplaceCommandInt(R.string.btnpnl1);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn01.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn01.setImageResource(img);
			vis_btn01.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl2);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn2.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn2.setImageResource(img);
			vis_btn2.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl3);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn3.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn3.setImageResource(img);
			vis_btn3.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl4);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn4.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn4.setImageResource(img);
			vis_btn4.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl5);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn5.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn5.setImageResource(img);
			vis_btn5.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl6);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn6.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn6.setImageResource(img);
			vis_btn6.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl7);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn7.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn7.setImageResource(img);
			vis_btn7.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl8);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn8.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn8.setImageResource(img);
			vis_btn8.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl9);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn9.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn9.setImageResource(img);
			vis_btn9.setVisibility(View.VISIBLE);
			cnt++;
		}

		return (cnt > 0);
	}

	/**
	 * Opens a book sent while the activity is already running. The intent data is cleared
	 * afterwards so the same intent is not handled twice.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		try {
			if (DEBUG && (intent != null)) {
				Log.w("newint - intent", intent.toString());
				Log.w("newint - intent action", intent.getAction() != null ? intent.getAction() : "null");
				Log.w("newint - intent flags", String.valueOf(intent.getFlags()));

				Log.w("newint - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
			}

			if ((intent != null) && (Intent.ACTION_VIEW.equals(intent.getAction()!= null ? intent.getAction() : "null") ||
									 Intent.ACTION_SEND.equals(intent.getAction()!= null ? intent.getAction() : "null"))) {
				Uri u = intent.getData();
				if (u != null) {
					String as = null;

					if ("alreader".equals(u.getScheme())) {
						as = intent.getDataString().replace("alreader:///", "/");
					} else if ((AlApp.IS_API >= 19) && "content".equals(u.getScheme())) {
						String ts = intent.getType();

						if (ts != null) {
							Log.e("newint-intentData-mime", ts);
						}

						as = u.toString();
					} else if (!u.equals(Uri.parse("file:///")))
						as = u.getPath();

					if (as != null) {
						String enc = u.getEncodedPath();

						Log.w("newint - intent data(0)", as);
						Log.w("newint - intent data(1)", enc);
					}

					// A book that is already open is not reloaded. It matches when the open name
					// equals the new one ignoring case, or starts with the new name followed by
					// ":/", e.g. "/x/a.zip:/in.fb2" for "/x/a.zip".
					if (as != null) {
						String old = AlApp.ourInstance.getOpenFileName();
						if ((old != null) &&
							( old.equalsIgnoreCase(as) || old.startsWith(as + ":/")	)) {
							// this book is already open
						} else {
							AlApp.main_book.setBookOpened(0);
							mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADBOOK), as);
						}
					}
				}

				intent.setData(null);
			}
		} catch (Exception e) {
			Log.w("newint-intentDataExcept", "*");
			e.printStackTrace();
		}



		super.onNewIntent(intent);
	}

	/**
	 * Offers a newly found sync position with dialog 10. When the read failed, it shows the sync
	 * error, if there is one; a successful read with no new position (-1) does nothing.
	 */
	private void onFindNewPos() {
		if (AlApp.main_sync0.getRes()) {
			if (AlApp.main_sync0.getNewPos() != -1) {
				showDialog(10);
			}
		} else {
			if (AlApp.main_sync0.getError() != null) {
				Toast.makeText(AlReader3Activity.this, String.format("%s \"%s\"",
						AlApp.main_resource.getString(R.string.message_error_sync),
						AlApp.main_sync0.getError()), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onStop() {
		Log.d("onStop", "ok");

		super.onStop();
	}

		/**
		 * First handles storage permission: before the warning has been seen (preference 0) dialog
		 * 31 is shown, otherwise APIWrap verifies the permission. Then a VIEW or SEND intent loads
		 * its book as onNewIntent does, but without the already-open check, and the intent data is
		 * cleared.
		 */
		@Override
		protected void onStart() {
			super.onStart();

			if ( PrefManager.getInt(R.string.keymain_permission) == 0) {
				showDialog(31);
			} else {
				APIWrap.verifyPermission(AlReader3Activity.this);
			}

			try {
				Intent intent = getIntent();

				if (DEBUG && (intent != null)) {
					Log.w("start - intent", intent.toString());
					Log.w("start - intent action", intent.getAction() != null ? intent.getAction() : "null");
					Log.w("start - intent flags", String.valueOf(intent.getFlags()));

					Log.w("start - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
				}

				if ((intent != null) && (Intent.ACTION_VIEW.equals(intent.getAction()!= null ? intent.getAction() : "null") ||
										 Intent.ACTION_SEND.equals(intent.getAction()!= null ? intent.getAction() : "null"))) {

					Uri u = intent.getData();

					if (u != null) {
						String as = null;

						if ("alreader".equals(u.getScheme())) {
							as = intent.getDataString().replace("alreader:///", "/");
						} else if ((AlApp.IS_API >= 19) && "content".equals(u.getScheme())) {
							String ts = intent.getType();

							if (ts != null) {
								Log.e("newint-intentData-mime", ts);
							}

							as = u.toString();
						} else if (!u.equals(Uri.parse("file:///")))
							as = u.getPath();

						if (as != null) {
							String enc = u.getEncodedPath();

							Log.w("start - intent data (0)", as);
							Log.w("start - intent data (1)", enc);
						}

						if (as != null) {
							Log.e("onstart", "load 1");
							AlApp.main_book.setBookOpened(0);

							Log.e("onstart", "load 2");
							mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADBOOK), as);
						}
					}
					intent.setData(null);
				}
			} catch (Exception e) {
				Log.w("startint data exception", "*");
				e.printStackTrace();
			}
		}

	/**
	 * Unregisters from AlApp and dismisses the task dialogs before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		AlApp.unregisterActivity();

		mAsyncTaskManager.dismissAllDialog();

		super.onDestroy();
	}

	/**
	 * Returns the running task so that the next onCreate can take it over.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mAsyncTaskManager.retainTask();
	}

	/**
	 * Reapplies the current profile: fonts, status text colour (profile colour 7), toolbar icon
	 * filters and the background. The low byte of the background type decides where the pictures
	 * go. At the end the text buffer is cleared and a relayout is requested.
	 */
	public void onChangeProfile() {
		AlFont.reCreateAll();

		int tmpxx = ProfileManager.getColor(7, true);

		vis_headerT.setTextColor(tmpxx);
		vis_page.setTextColor(tmpxx);
		vis_percent.setTextColor(tmpxx);
		vis_as.setTextColor(tmpxx);
		vis_battery.setTextColor(tmpxx);
		vis_time.setTextColor(tmpxx);
		vis_statuschapter.setTextColor(tmpxx);
		setStatusSize();

		tmpxx = ProfileManager.getColor(1, false);
		vis_hsv.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
		vis_button.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
		APIWrap.setFilterToolbar(vis_btn01);
		APIWrap.setFilterToolbar(vis_btn2);
		APIWrap.setFilterToolbar(vis_btn3);
		APIWrap.setFilterToolbar(vis_btn4);
		APIWrap.setFilterToolbar(vis_btn5);
		APIWrap.setFilterToolbar(vis_btn6);
		APIWrap.setFilterToolbar(vis_btn7);
		APIWrap.setFilterToolbar(vis_btn8);
		APIWrap.setFilterToolbar(vis_btn9);

		if (PrefManager.useSlideMenu()) {
			APIWrap.setFilterToolbar(slide_btn1);
			APIWrap.setFilterToolbar(slide_btn2);
			APIWrap.setFilterToolbar(slide_btn3);
			APIWrap.setFilterToolbar(slide_btn4);
			APIWrap.setFilterToolbar(slide_btn5);
			APIWrap.setFilterToolbar(slide_btn6);
		}

		vis_all0.setBackgroundColor(tmpxx);

		boolean replace_background = true;
		int back_picture = ProfileManager.useBackgroundType0();

		// the low byte selects the background mode
		switch (back_picture & 0xff) {
			// Type 0 uses no pictures; the profile colour fills vis_all1 and the other layers are
			// transparent.
			case 0:
				vis_all1.setBackgroundDrawable(null);
				vis_text.setBackgroundDrawable(null);
				vis_headerL.setBackgroundDrawable(null);
				vis_status.setBackgroundDrawable(null);
				vis_headerL.setBackgroundColor(Color.TRANSPARENT);
				vis_status.setBackgroundColor(Color.TRANSPARENT);
				vis_background.setBackgroundColor(Color.TRANSPARENT);

				vis_all1.setBackgroundColor(tmpxx);
				break;

			// Types 4 and 5 put the background picture on vis_all1 and make the header, status and
			// text frame transparent.
			case 4:
			case 5:
				vis_headerL.setBackgroundColor(Color.TRANSPARENT);
				vis_status.setBackgroundColor(Color.TRANSPARENT);
				vis_background.setBackgroundColor(Color.TRANSPARENT);
				vis_all1.setBackgroundColor(Color.TRANSPARENT);

				vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
				vis_text.setBackgroundDrawable(null);
				vis_headerL.setBackgroundDrawable(null);
				vis_status.setBackgroundDrawable(null);


				break;

			// Types 6 and 7 put the back picture on vis_all1 and the page picture on the text
			// frame, and give the header and status their own pictures where present, with
			// paddings reset to 0.
			case 6:
			case 7: {
				vis_all1.setBackgroundDrawable(null);
				vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundBackPicture());

				vis_headerL.setBackgroundColor(Color.TRANSPARENT);
				vis_status.setBackgroundColor(Color.TRANSPARENT);
				vis_background.setBackgroundColor(Color.TRANSPARENT);

				if (ProfileManager.getBackgroundPicture() != null) {
					vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
				}

				Drawable tmpd1;
				if ((tmpd1 = ProfileManager.getBackgroundHeaderPicture()) != null) {
					vis_headerL.setBackgroundDrawable(tmpd1);
				}
				if ((tmpd1 = ProfileManager.getBackgroundStatusPicture()) != null) {
					vis_status.setBackgroundDrawable(tmpd1);
				}
				vis_background.setPadding(0, 0, 0, 0);
				vis_status.setPadding(0, 0, 0, 0);
				vis_headerL.setPadding(0, 0, 0, 0);
				vis_button.setPadding(0, 0, 0, 0);
				break;
			}

			default:
				// Other types with high byte 1 set the profile colour on vis_all1, then the page
				// picture on vis_all1 with the back picture on vis_all0. Without a page picture,
				// the back picture goes on vis_all1.
				if ((back_picture & 0xff00) == 0x100) {
					vis_all1.setBackgroundDrawable(null);
					vis_text.setBackgroundDrawable(null);
					vis_headerL.setBackgroundDrawable(null);
					vis_status.setBackgroundDrawable(null);
					vis_headerL.setBackgroundColor(Color.TRANSPARENT);
					vis_status.setBackgroundColor(Color.TRANSPARENT);
					vis_background.setBackgroundColor(Color.TRANSPARENT);
					vis_all1.setBackgroundColor(tmpxx);

					if (ProfileManager.getBackgroundPicture() != null) {
						vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
						Drawable tmpd1 = ProfileManager.getBackgroundBackPicture();
						if (tmpd1 != null)
							vis_all0.setBackgroundDrawable(tmpd1);
					} else {
						Drawable tmpd1 = ProfileManager.getBackgroundBackPicture();
						if (tmpd1 != null)
							vis_all1.setBackgroundDrawable(tmpd1);
					}

				} else {
					// Any remaining type works like types 6 and 7, but uses the profile colour on
					// vis_all1 when there is no back picture.
					Drawable tmpd1 = null;

					if (replace_background) tmpd1 = ProfileManager.getBackgroundBackPicture();
					if (tmpd1 != null)
						vis_all1.setBackgroundDrawable(tmpd1);
					else
						replace_background = false;
					if (!replace_background) {
						vis_all1.setBackgroundDrawable(null);
					}

					vis_headerL.setBackgroundColor(Color.TRANSPARENT);
					vis_status.setBackgroundColor(Color.TRANSPARENT);
					vis_background.setBackgroundColor(Color.TRANSPARENT);
					if (!replace_background) {
						vis_all1.setBackgroundColor(tmpxx);
					}

					if (ProfileManager.getBackgroundPicture() != null) {
						vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
					}

					if ((tmpd1 = ProfileManager.getBackgroundHeaderPicture()) != null) {

						vis_headerL.setBackgroundDrawable(tmpd1);
					}
					if ((tmpd1 = ProfileManager.getBackgroundStatusPicture()) != null) {
						vis_status.setBackgroundDrawable(tmpd1);
					}
					vis_background.setPadding(0, 0, 0, 0);
					vis_status.setPadding(0, 0, 0, 0);
					vis_headerL.setPadding(0, 0, 0, 0);
					vis_button.setPadding(0, 0, 0, 0);
				}
				break;
		}
		System.gc();
		AlApp.ourInstance.resetTextBuffer();

		vis_background.invalidate();
		vis_progress.invalidate();
		vis_headerL.invalidate();
		vis_text.setRecalc(8, -1, 0);

		changeNavigationColor1(false);
	}

	/**
	 * Recolours the system bars only when forced, or when the colour or the fullscreen state has
	 * changed. The key puts in_fullscreen at bit 25, e.g. fullscreen 1 with colour 0x202020 gives
	 * 0x2202020.
	 */
	public void changeNavigationColor1(boolean force) {
		int old1 = ProfileManager.getColor(1, false);

		if (force || ((AlApp.in_fullscreen << 25) | old1) != backcolorold) {
				APIWrap.changeInterfaceColor1(this, 0xff000000 | old1);
				backcolorold = (AlApp.in_fullscreen << 25) | (old1);
			}
	}

	/**
	 * Takes padding values from the text view. A non-zero top or bottom is replaced by the header
	 * font size, so only zero or non-zero matters. Flag 33554432 swaps the sides, because header
	 * and status then trade places.
	 */
	public void setHeaderMargins(int left, int top, int right, int bottom) {

		if (top != 0) top = (int) vis_headerT.getTextSize();
		if (bottom != 0) bottom = (int) vis_headerT.getTextSize();

		// With the white theme, padding is rewritten only when it differs from the current value.
		if (PrefManager.isNeedWhiteTheme()) {
			int ll = vis_headerL.getPaddingLeft();
			int rr = vis_headerL.getPaddingRight();
			int bb = vis_headerL.getPaddingTop();
			int tt = vis_headerL.getPaddingBottom();

			if (ll != left || bb != top || rr != right || tt != bottom)
				vis_headerL.setPadding(left, PrefManager.getScreenFlag(33554432)?0:top, right, PrefManager.getScreenFlag(33554432)?top:0);
			ll = vis_status.getPaddingLeft();
			rr = vis_status.getPaddingRight();
			tt = vis_status.getPaddingTop();
			bb = vis_status.getPaddingBottom();

			if (ll != left || tt != 0 || rr != right || bb != bottom)
				vis_status.setPadding(left, PrefManager.getScreenFlag(33554432)?bottom:0, right, PrefManager.getScreenFlag(33554432)?0:bottom);
		} else {
			if (PrefManager.getScreenFlag(33554432)) {
				vis_headerL.setPadding(left + 2, 0, right + 2, top);
				vis_status.setPadding(left, bottom, right, 0);
			} else {
				vis_headerL.setPadding(left + 2, top, right + 2, 0);
				vis_status.setPadding(left, 0, right, bottom);
			}
		}
	}

	/**
	 * Applies the status font to the header and status texts: the typeface, the pixel size from
	 * profile font 3, antialiasing from the clear-type setting, and the horizontal scale. Size
	 * unit 0 in setTextSize means pixels.
	 */
	public void setStatusSize() {
		int fontsize = ProfileManager.getFontSize(3);

		Typeface tmpTPF = AlFont.getStatusTPF();

		vis_headerT.setGravity((PrefManager.getInt(R.string.keyoptuser_image) & 0x10) != 0 ? Gravity.CENTER : Gravity.RIGHT);
		vis_headerT.setTypeface(tmpTPF);
		vis_page.setTypeface(tmpTPF);
		vis_percent.setTypeface(tmpTPF);
		vis_time.setTypeface(tmpTPF);
		vis_battery.setTypeface(tmpTPF);
		vis_statuschapter.setTypeface(tmpTPF);
		vis_headerT.setTextSize(0.0F,  fontsize);
		vis_page.setTextSize(0.0F, fontsize);
		vis_percent.setTextSize(0.0F, fontsize);
		vis_time.setTextSize(0.0F, fontsize);
		vis_battery.setTextSize(0.0F, fontsize);
		vis_statuschapter.setTextSize(0.0F, fontsize);

		if (ProfileManager.isClearType()) {
			vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_page.setPaintFlags(vis_page.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_percent.setPaintFlags(vis_percent.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_time.setPaintFlags(vis_time.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_battery.setPaintFlags(vis_battery.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
			vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
		} else {
			vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_page.setPaintFlags(vis_page.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_percent.setPaintFlags(vis_percent.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_time.setPaintFlags(vis_time.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_battery.setPaintFlags(vis_battery.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
			vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
		}

		// Turns the width percent into a scale, e.g. 90 gives 0.9.
		float scaleX = ((float) ProfileManager.getFontWidth(3)) / 100;

		vis_headerT.setTextScaleX(scaleX);
		vis_page.setTextScaleX(scaleX);
		vis_percent.setTextScaleX(scaleX);
		vis_time.setTextScaleX(scaleX);
		vis_battery.setTextScaleX(scaleX);
		vis_statuschapter.setTextScaleX(scaleX);
	}

	/**
	 * Receives every finished background task. A null task only redraws. Scan, save, find and sync
	 * tasks report and return. TASK_SAVEEDIT reports and then continues, like every other task,
	 * including loads, into the book-loaded handling below.
	 */
	@Override
	public void onTaskComplete(Task task) {

		if (task == null) {
			vis_text.updateEink();
			vis_text.setRecalc(1, -1,0);
			return;
		}

		// A finished library scan opens the catalog with request 12 and reports the result: a
		// toast on non-zero device kinds, a notification otherwise.
		if (task.mState == Task.TASK_SCAN_ALL) {
			newUpdatePosition = true;

			startActivityForResult(new Intent(this,AlReader3GridCatalog.class).putExtra("LAST", true), 12);

			 if (AlApp.isDevice0() != 0) {
				 Toast.makeText(this, AlApp.TaskResult, Toast.LENGTH_LONG).show();
			 } else {

					 int PI_FLAG = 0;

					 PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), getClass()), PI_FLAG);

					 APIWrap.addNotification(this, contentIntent, AlApp.main_resource.getString(R.string.scan_result), AlApp.TaskResult);
			 }
			 return;
		}

		if (task.mState == Task.TASK_SAVETXT || task.mState == Task.TASK_SAVEHTML || task.mState == Task.TASK_ADD_FAVOR || task.mState == Task.TASK_SAVECITE || task.mState == Task.TASK_SAVEBOOKMARK) {
			// Bit 0x10000 of keyoptuser_custom2 silences success messages; failures are always
			// shown.
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()) {
					Toast.makeText(this, task.getResult()?R.string.message_ok_savetxt:R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
			}
			return;
		}

		if (task.mState == Task.TASK_SAVEEDIT && ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()))
			Toast.makeText(this, task.getResult()?R.string.message_ok_edit:R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();

			// fMark0.startPos of -1 means the search found nothing; otherwise the view jumps to
			// the match with mode 16.
			if (task.mState == Task.TASK_FIND || task.mState == Task.TASK_FINDNEXT) {
				if (AlApp.fMark0.startPos == -1) {
					Toast.makeText(this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
					vis_text.setRecalc(1, -1,0);
				} else {
						vis_text.setRecalc(16, AlApp.fMark0.startPos,0);
				}
			return;
			}

			// Same handling as onFindNewPos, except that the error text comes from
			// AlApp.TaskResult.
			if (task.mState == Task.TASK_SYNCPOSITION1) {
		if (AlApp.main_sync0.getRes()) {
						if (AlApp.main_sync0.getNewPos() != -1) {
													showDialog(10);
						}
		} else
			if (AlApp.main_sync0.getError() != null)
				Toast.makeText(this, String.format("%s \"%s\"", AlApp.main_resource.getString(R.string.message_error_sync), AlApp.TaskResult), Toast.LENGTH_SHORT).show();
		return;
	}


		// Any state other than 2 after a load means failure; whether there is a name, and whether
		// it starts with "content:", picks the message.
		if (AlApp.ourInstance.isBookOpened() != 2) {
			if (AlApp.lastLoadFileName != null) {
				if (AlApp.lastLoadFileName.startsWith("content:"))
					Toast.makeText(AlReader3Activity.this, R.string.load_content_error, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(AlReader3Activity.this, R.string.load_text_error, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(AlReader3Activity.this, R.string.load_text_simple_error, Toast.LENGTH_SHORT).show();
		}

		vis_text.updateEink();
		// Redraws at the saved book position; device kind 8 then gets a full refresh.
		vis_text.setRecalc(1, AlApp.ourInstance.getBookPosition(), 0);
		if (AlApp.isDevice0() == 8)
			EpdController.refreshScreen(vis_text,  EpdController.UpdateMode.GC);

			if (AlApp.ourInstance.isBookOpened() == 2) {
				// the low two bits select how the reading position is synchronized
				switch(PrefManager.getInt(R.string.keyoptuser_custom2) & 3) {
					// Sync mode 0 only saves the position after a load, mode 1 reads the sync file
					// and offers a newer place, and mode 2 starts the network read.
					case 0:
						if ((AlApp.ourInstance.isBookOpened() == 2 &&
								 task.mState == Task.TASK_LOADBOOK) ||
								 task.mState == Task.TASK_LOADLASTBOOK)
									AlApp.ourInstance.setBookPosition(1);
						break;
					case 1:

						AlApp.ourInstance.readSyncFile();
						if (AlApp.main_sync0.getNewPos() != -1) {
													showDialog(10);
						}
						break;
					case 2:
						Log.e("SYNC READ","onTask");
						(new SyncPositionTask()).execute("");
						break;
				}
			}
	}

	/**
	 * Opening the menu leaves fullscreen without rebuilding the panels, except on e-ink kinds 3
	 * and 8; onOptionsMenuClosed restores it.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		int device = AlApp.isDevice0();

		 if ((device != 3) && (device != 8)) setFullScreen(false, false);
		 return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		  setFullScreen((AlApp.in_fullscreen == 1), false);
		  super.onOptionsMenuClosed(menu);
	}

	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
		  APIWrap.setMenuColor(this, menu, true);
		  return  super.onPrepareOptionsMenu(menu);
	  }

	/**
	 * In slide mode, menu items 0, 1, 3, 4, 5 and 6 take the icon and title of drawer buttons 1 to
	 * 6 when that command has an icon and passes isNeedAPI. Item 2 stays as inflated, and any
	 * error here is only logged.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (PrefManager.useSlideMenu()) {
			getMenuInflater().inflate(R.menu.mainmenu2_slide, menu);

			try {

				int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
				if (c > 0 && ActionCommand.allImage[c] != 0) {
					if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						MenuItem menuItem = menu.getItem(0);
						if (menuItem != null) {

							menuItem.setIcon(ActionCommand.allImage[c]);
							menuItem.setTitle(ActionCommand.allName[c]);

						}
					}
				}

				c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
				if (c > 0 && ActionCommand.allImage[c] != 0) {
					if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						MenuItem menuItem = menu.getItem(1);
						if (menuItem != null) {
							menuItem.setIcon(ActionCommand.allImage[c]);
							menuItem.setTitle(ActionCommand.allName[c]);

						}
					}
				}

				c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
				if (c > 0 && ActionCommand.allImage[c] != 0) {
					if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						MenuItem menuItem = menu.getItem(3);
						if (menuItem != null) {
							menuItem.setIcon(ActionCommand.allImage[c]);
							menuItem.setTitle(ActionCommand.allName[c]);

						}
					}
				}

				c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
				if (c > 0 && ActionCommand.allImage[c] != 0) {
					if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						MenuItem menuItem = menu.getItem(4);
						if (menuItem != null) {

							menuItem.setIcon(ActionCommand.allImage[c]);
							menuItem.setTitle(ActionCommand.allName[c]);

						}
					}
				}

				c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
				if (c > 0 && ActionCommand.allImage[c] != 0) {
					if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						MenuItem menuItem = menu.getItem(5);
						if (menuItem != null) {
							menuItem.setIcon(ActionCommand.allImage[c]);
							menuItem.setTitle(ActionCommand.allName[c]);
						}
					}
				}

				c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
				if (c > 0 && ActionCommand.allImage[c] != 0) {
					if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						MenuItem menuItem = menu.getItem(6);
						if (menuItem != null) {
							menuItem.setIcon(ActionCommand.allImage[c]);
							menuItem.setTitle(ActionCommand.allName[c]);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// These visibility changes address items by position in the inflated menus, so the
			// order of items in the menu resources must not change.
			if (APIWrap.isShowAllMenuPoint()) {
				menu.getItem(5).setVisible(true);
				menu.getItem(6).setVisible(true);
			}
		} else {
			getMenuInflater().inflate(R.menu.mainmenu2, menu);

			if (APIWrap.isShowAllMenuPoint()) {
				menu.getItem(2).setVisible(true);
				menu.getItem(5).setVisible(false);
				menu.getItem(6).setVisible(true);
				menu.getItem(7).setVisible(true);
			}
		}

		// Kept so that onResume and onConfigurationChanged can recolour the menu.
		myMenu = menu;

		APIWrap.setMenuColor(this, menu, true);


		return true;
	}

	/**
	 * Maps menu items to command numbers that run through onCustomCommand with level 0; the
	 * start-menu items open a menu state instead.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		if (item == null) return true;
		boolean retValue = false;

		switch (item.getItemId()) {
			case R.id.command_addbookmark:
				retValue = onCustomCommand(64, 0);
				break;

			case R.id.command_addcite:
				retValue = onCustomCommand(60, 0);
				break;

			case android.R.id.home:
				if (slide_menu != null) {
					if (slide_menu.isDrawerOpen(slide_list0)) {
						slide_menu.closeDrawer(slide_list0);
					} else {
						slide_menu.openDrawer(slide_list0);
					}
				}
				return true;
			case R.id.mainmenu_open_file:
				retValue = onCustomCommand(1, 0);
				break;
			case R.id.newmainmenu_open_file:
				// showStartMenu(8193) is the same menu state that command 1 opens.
				showStartMenu(8193);
				retValue = true;
				break;
			case R.id.newmainmenu_goto:
				showStartMenu(8194);
				retValue = true;
				break;
			case R.id.mainmenu_as:
				retValue = onCustomCommand(54, 0);
				break;
			case R.id.mainmenu_tts:
				retValue = onCustomCommand(91, 0);
				break;
			case R.id.mainmenu_help:
				retValue = onCustomCommand(97, 0);
				break;
			case R.id.mainmenu_next_profile:
				retValue = onCustomCommand(5, 0);
				break;
			case R.id.mainmenu_prev_profile:
				retValue = onCustomCommand(40, 0);
				break;
			case R.id.mainmenu_action_backapplication:
				retValue = onCustomCommand(30, 0);
				break;
			case R.id.mainmenu_goto_content:
				retValue = onCustomCommand(6, 0);
				break;
			case R.id.mainmenu_goto_percent:
				retValue = onCustomCommand(31, 0);
				break;
			case R.id.mainmenu_goto_start:
				retValue = onCustomCommand(9, 0);
				break;
			case R.id.mainmenu_goto_end:
				retValue = onCustomCommand(10, 0);
				break;
			case R.id.mainmenu_goto_find:
				retValue = onCustomCommand(3, 0);
				break;
			case R.id.mainmenu_actions:
				retValue = onCustomCommand(71, 0);
				break;
			case R.id.mainmenu_goto_bookmark:
				retValue = onCustomCommand(63, 0);
				break;
			case R.id.mainmenu_quickoptions:
				showStartMenu(8198);
				return true;
			case R.id.mainmenu_options:
				retValue = onCustomCommand(2, 0);
				break;
			case R.id.mainmenu_top:
				retValue = onCustomCommand(103, 0);
				break;
			case R.id.mainmenu_dictionary:
				retValue = onCustomCommand(46, 0);
				break;
			case R.id.mainmenu_action_backup:
				retValue = onCustomCommand(37, 0);
				break;
			case R.id.mainmenu_action_incfont:
				retValue = onCustomCommand(14, 0);
				break;
			case R.id.mainmenu_action_decfont:
				retValue = onCustomCommand(15, 0);
				break;
			case R.id.mainmenu_action_addon:
				retValue = onCustomCommand(72, 0);
				break;
			case R.id.mainmenu_action_fullscreen:
				retValue = onCustomCommand(7, 0);
				break;
			case R.id.newmainmenu_file:
				showStartMenu(8196);
				return true;
			case R.id.newmainmenu_openmenu:
				retValue = onCustomCommand(23, 0);
				break;
			case R.id.mainmenu_action_rotate:
				retValue = onCustomCommand(22, 0);
				break;
			case R.id.mainmenu_action_changetune:
				retValue = onCustomCommand(78, 0);
				break;
			case R.id.mainmenu_action_changecodepage:
				retValue = onCustomCommand(73, 0);
				break;
			case R.id.mainmenu_action_select:
				retValue = onCustomCommand(4, 0);
				break;
			case R.id.mainmenu_action_quit:
				retValue = onCustomCommand(33, 0);
				break;
			case R.id.mainmenu_info:
				retValue = onCustomCommand(8, 0);
				break;
			case R.id.mainmenu_goto_next10:
				retValue = onCustomCommand(24, 0);
				break;
			case R.id.mainmenu_goto_prev10:
				retValue = onCustomCommand(25, 0);
				break;
			case R.id.mainmenu_goto_nextcontent:
				retValue = onCustomCommand(11, 0);
				break;
			case R.id.mainmenu_goto_prevcontent:
				retValue = onCustomCommand(12, 0);
				break;
			case R.id.mainmenu_goto_nextposition:
				retValue = onCustomCommand(26, 0);
				break;
			case R.id.mainmenu_goto_prevposition:
				retValue = onCustomCommand(27, 0);
				break;
			// Drawer-button items run the bound command when it is valid, otherwise a fixed
			// default: 5, 6, 3, 64, 54 and 91 for buttons 1 to 6.
			case R.id.slideaction_b1:
				{
					final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
					if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						retValue = onCustomCommand(c,0);
					} else {
						retValue = onCustomCommand(5,0);
					}
				}
				break;
			case R.id.slideaction_b2:
				{
					final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
					if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						retValue = onCustomCommand(c,0);
					} else {
						retValue = onCustomCommand(6,0);
					}
				}
				break;
			case R.id.slideaction_b3:
				{
					final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
					if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						retValue = onCustomCommand(c,0);
					} else {
						retValue = onCustomCommand(3,0);
					}
				}
				break;
			case R.id.slideaction_b4:
				{
					final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
					if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						retValue = onCustomCommand(c,0);
					} else {
						retValue = onCustomCommand(64,0);
					}
				}
				break;
			case R.id.slideaction_b5:
				{
					final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
					if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						retValue = onCustomCommand(c,0);
					} else {
						retValue = onCustomCommand(54,0);
					}
				}
				break;
			case R.id.slideaction_b6:
				{
					final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
					if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
						retValue = onCustomCommand(c,0);
					} else {
						retValue = onCustomCommand(91,0);
					}
				}
				break;
		}
		return retValue;
	}

	/**
	 * With cmds true the change lasts: in_fullscreen is set and the panels are rebuilt. With cmds
	 * false only the window flags change for a while, as around menus and focus changes. Both
	 * forms recolour the system bars.
	 */
	public void setFullScreen(boolean start, boolean cmds) {
		if (cmds) {
			if (start) {
				APIWrap.setWrapFullScreen(this, true, true);
				// Screen flag 16384 keeps the system status bar visible even in fullscreen
				// reading.
				if (PrefManager.getScreenFlag(16384)) {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN |
									WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				} else {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN |
									WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
				// In slide mode with the action bar, the drawer's button row is shown only in
				// fullscreen.
				if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && slide_layout03 != null)
					slide_layout03.setVisibility(View.VISIBLE);
				AlApp.in_fullscreen = 1;
			} else {
				APIWrap.setWrapFullScreen(this, false, true);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN |
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && slide_layout03 != null)
					slide_layout03.setVisibility(View.GONE);
				AlApp.in_fullscreen = 0;
			}
			setVisibleElements();
		} else {
			// Temporary fullscreen clears the force flag, except on device kind 8.
			if (start) {
				if (AlApp.isDevice0() != 8)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				APIWrap.setWrapFullScreen(this, true, true);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
		changeNavigationColor1(true);
	}

	/**
	 * Opens the pressed link's file in an external viewer; an empty link or a failure does
	 * nothing.
	 */
	protected void openImageOnViewer(){
		if (AlApp.linkPressed.lnk != null &&  AlApp.linkPressed.lnk.length() > 0){
			try {
				startActivity(APIWrap.getOpenFileIntent(this, AlApp.linkPressed.lnk));
			} catch (Exception ignored){
				ignored.printStackTrace();
			}
		}
	}

	protected void openLinkOnBrowser(){
		if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 0){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AlApp.linkPressed.lnk));
			try {
				startActivity(i);
			} catch (Exception ignored){

			}
		}
	}

	/**
	 * Loads the linked file as a book after dropping the first seven characters of the link; a
	 * link of seven characters or fewer is ignored.
	 */
	protected void openFileAsBook(){
		if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 7){
			AlApp.ourInstance.setBookPosition(1);
			mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADBOOK), AlApp.linkPressed.lnk.substring(7));
		}
	}

	/**
	 * The link text is a table number; 0 or text that is not a number does nothing, and a table
	 * that is found opens in AlReader3Table with request 15.
	 */
	protected void openLinkTable(){
		if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 0) {
			int n = 0;
			try {
				n = Integer.parseInt(AlApp.linkPressed.lnk);
			} catch (Exception ignored){}
			if (n != 0) {
				String body = AlApp.ourInstance.getTableBody(n);

				 if (body != null) {
					 Intent in = new Intent(this, AlReader3Table.class);
					 in.putExtra("TABLE_BODY", body);
					 startActivityForResult(in, 15);
				}
			}
		}
	}

	protected void openHelp() {
		Intent in = null;
		try {
			in = new Intent(this, AlReader3Help.class);
			startActivity(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the pressed link in as the recipient of a send intent and offers a chooser; a failure
	 * does nothing.
	 */
	protected void openMailExternal(){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String aEmailList[] = { Uri.parse(AlApp.linkPressed.lnk).toString() };
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		try {
			startActivity(Intent.createChooser(emailIntent, "send mail..."));
		}catch (Exception ignored){

		}
	}

	/**
	 * Builds each dialog the first time its id is shown; the platform then reuses the dialog. That
	 * is why callers that need fresh content call removeDialog before showDialog. Unknown ids
	 * return null.
	 */
	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder     mydialog = APIWrap.getAlertBuilder(AlReader3Activity.this);
		// Before API 14, the white or inverse theme forces an inverted dialog background.
		if (AlApp.IS_API < 14 && (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false)))
			mydialog.setInverseBackgroundForced(true);

		mydialog.setIcon(R.drawable.icon);

		switch (id) {
			case 0: // change code page
				mydialog.setTitle(R.string.title_changecp);
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// The list marks the book's current code page. A choice stores it as the last code
				// page and reloads the book with the code-page task.
				mydialog.setSingleChoiceItems(AlSymbols.changeCP, AlSymbols.getActiveByCP(AlApp.ourInstance.getCodePage()),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								String cp = AlSymbols.getCPByActive(item);
								PrefManager.setInt(R.string.keylastcp, Integer.valueOf(cp));
								mAsyncTaskManager
										.setupTask(
												new Task(Task.TASK_CHANGECP),
												cp
										);
								dialog.cancel();
							}
						}
				);

				return mydialog.create();

			// Id 1: asks before opening the pressed link in a browser.
			case 1:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externallink) +
						"\r\n" + AlApp.linkPressed.lnk);
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openLinkOnBrowser();
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 2: asks before opening the image link in an external viewer.
			case 2:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externalimage));
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openImageOnViewer();
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 3: shown when a brightness step is refused because manual brightness is off; OK
			// switches it on.
			case 3:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.error_set_brihtness));
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								backlightONOFF();
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 4: rotation warning with a single OK button.
			case 4:
				mydialog.setTitle(R.string.massage_warning);
				mydialog.setMessage(R.string.error_set_rotate);
				mydialog.setCancelable(true);

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				return mydialog.create();
			// Id 5: go-to dialog with a percent field, a page field and a seek bar kept in step;
			// each change previews the place with mode 7. OK keeps the place with mode 6, and
			// Cancel returns to the position recorded here.
			case 5:
				mydialog.setTitle(R.string.action_gotopercent);
				mydialog.setCancelable(true);

				final View goto_view = getLayoutInflater().inflate(R.layout.gotopercent, (ViewGroup) findViewById(R.id.dialog_gotopercent));
				final TextView textT = (TextView) goto_view.findViewById(android.support.v4.R.id.text2);
				textT.setText(AlApp.main_resource.getString(R.string.dialog_goto_page) + " " +
						Integer.toString(
							AlApp.main_book.book_size / getPageSize() + 1
						)
				);
				final EditText editT1 = (EditText) goto_view.findViewById(R.id.edittext1);
				editT1.setSelectAllOnFocus(true);
				final EditText editT2 = (EditText) goto_view.findViewById(R.id.edittext2);
				editT2.setSelectAllOnFocus(true);
				gotoCurrentPosition = AlApp.main_book.book_position;

				final SeekBar seekB1 = (SeekBar) goto_view.findViewById(R.id.seekbar1);
				// Progress is the percent of the book, e.g. position 5000 of 20000 gives 25. An
				// empty book divides by position × 100 + 1, which gives 0.
				seekB1.setProgress(
						AlApp.main_book.book_position * 100 /
								(AlApp.main_book.book_size > 0 ?
										AlApp.main_book.book_size : (AlApp.main_book.book_position * 100 + 1))
				);
				seekB1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					private int oldVal = -1;

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// oldVal skips repeated callbacks for the same value, and only moves made
						// by the user update the fields and the view, so setting the progress from
						// a text field does not loop back.
						if (oldVal != seekBar.getProgress()) {
							oldVal = seekBar.getProgress();
							if (fromUser) {
								editT1.setText(Integer.toString(oldVal));
								// e.g. 25 percent of 20000 with 1024 per page gives page 5000 /
								// 1024 + 1 = 5.
								editT2.setText(Integer.toString(
												oldVal * AlApp.main_book.book_size / 100 / getPageSize() + 1
										)
								);
								vis_text.noUpdateEink();

								vis_text.setRecalc(
										7,
										oldVal * AlApp.main_book.book_size / 100,
										0);
							}
						}
					}
				});

				// Both fields accept at most 5 characters; the page field takes only digits, and
				// the percent field also takes '.' and ','.
				InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(5);
				// Rejects the whole inserted text if any character is not a digit; returning null
				// keeps it unchanged.
				InputFilter digitFilter = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						for (int i = start; i < end; ++i) {
							switch (Character.toLowerCase(source.charAt(i))) {
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									break;
								default:
									return "";
							}
						}
						return null;
					}
				};
				InputFilter digitFilter2 = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						for (int i = start; i < end; ++i) {
							char c = Character.toLowerCase(source.charAt(i));
							switch (c) {
								case '.':
								case ',':
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									break;
								default:
									return "";
							}
						}
						return null;
					}
				};
				editT1.setFilters(new InputFilter[] { digitFilter2, lengthFilter });
				editT2.setFilters(new InputFilter[] { digitFilter, lengthFilter });
				editT1.setText(Float.toString(AlApp.main_book.book_position * 100.0f / AlApp.main_book.book_size));
				editT2.setText(Integer.toString(AlApp.main_book.book_position / getPageSize() + 1));

				editT1.addTextChangedListener(new TextWatcher() {
					private float oldVal = -1.0f;

					@Override
					public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2,
											  final int arg3) {
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count,
												  final int after) {
					}

					@SuppressLint("DefaultLocale")
					@Override
					public void afterTextChanged (final Editable editable)
					{
						String s = editable.toString();
						if (s == null || s.length() <= 0)
							return;

						float val;
						try {
							val = Float.parseFloat(s);
						} catch (Exception e) {
							val = oldVal;
						}

						// Values outside 0–100, and text that fails to parse such as a comma, are
						// ignored. Only while this field has focus are the seek bar, the page
						// field and the view updated, so updates coming from the other field do
						// not bounce back.
						if (val != oldVal && val >= 0 && val <= 100) {
							oldVal = val;
							if (editT1.hasFocus()) {
								seekB1.setProgress(Math.round(oldVal));
								// e.g. 25.0 percent of 20000 rounds to 5000, which is page 5000 /
								// 1024 + 1 = 5.
								editT2.setText(
										Long.toString(Math.round(AlApp.main_book.book_size * oldVal / 100.0f) / getPageSize() + 1));
								vis_text.noUpdateEink();

								vis_text.setRecalc(
										7,
										Math.round(AlApp.main_book.book_size * oldVal / 100.0f),
										0);
							}
						}
					}
				});

				editT2.addTextChangedListener(new TextWatcher() {
					private int oldVal = -1;
					@Override
					public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2,
											  final int arg3) {
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start,
												  final int count, final int after) {
					}

					@SuppressLint("DefaultLocale")
					@Override
					public void afterTextChanged(final Editable editable) {
						String s = editable.toString();
						if (s == null || s.length() <= 0)
							return;

						int val = Integer.parseInt(s);
						// Pages start at 1 and cannot pass book_size / page size + 1. For example,
						// page 5 with 1024 per page moves to 4096, sets the seek bar to 4096 × 100
						// / 20000 = 20 and shows "20.48".
						if (val != oldVal && val > 0 && (val - 1) <= AlApp.main_book.book_size / getPageSize()) {
							oldVal = val;
							if (editT2.hasFocus()) {
								seekB1.setProgress(((oldVal - 1) * getPageSize() * 100) / AlApp.main_book.book_size);
								editT1.setText(String.format("%.2f", (oldVal - 1.0f) * getPageSize() * 100 / AlApp.main_book.book_size));
								vis_text.noUpdateEink();
								vis_text.setRecalc(
										7,
										(oldVal - 1) * getPageSize(),
										0);
							}
						}
					}
				});

				mydialog.setView(goto_view);
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.setRecalc(
								1,
								gotoCurrentPosition,
								0);
						dialog.cancel();
					}
				});

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.setRecalc(
								6,
								-1,
								0);
						dialog.cancel();
					}
				});

				// The dialog sits at the bottom, lifted by 12 percent of the screen height when
				// the button panel is visible and by 7 percent otherwise.
				final AlertDialog dialog8 = mydialog.create();
				WindowManager.LayoutParams wmlp = dialog8.getWindow().getAttributes();
				wmlp.gravity = Gravity.BOTTOM;
				wmlp.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;
				dialog8.getWindow().setAttributes(wmlp);
				return dialog8;

			// Id 6: deletes the open book after confirmation, only when the book state is 2, then
			// opens the file menu with command 1 if the deletion succeeded.
			case 6:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.delete_current_file) +
						"\r\n" + AlApp.ourInstance.getOpenFileName());
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (AlApp.ourInstance.isBookOpened() == 2) {
									if (AlApp.ourInstance.deleteBook())
										onCustomCommand(1, 0);
								}
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 7: Back menu with history steps (commands 27 and 26), open file, going to the
			// home screen and quitting.
			case 7:
				mydialog.setTitle(R.string.mainmenu_actions);
				mydialog.setCancelable(true);

				mydialog.setItems(
						new String[]{
								AlApp.main_resource.getString(R.string.action_prevposition),
								AlApp.main_resource.getString(R.string.action_nextposition),
								AlApp.main_resource.getString(R.string.command_openfile),
								AlApp.main_resource.getString(R.string.action_backapplication),
								AlApp.main_resource.getString(R.string.action_quitapplication),
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										onCustomCommand(27, 0);
										break;
									case 1:
										onCustomCommand(26, 0);
										break;
									case 2:
										onCustomCommand(1, 0);
										break;
									case 3:
										onCustomCommand(30, 0);
										break;
									case 4:
										onCustomCommand(33, 0);
										break;
								}
								dialog.cancel();
							}
						});
				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				return mydialog.create();

			// Id 8: the same Back menu without the history steps.
			case 8:
				mydialog.setTitle(R.string.mainmenu_actions);
				mydialog.setCancelable(true);

				mydialog.setItems(
						new String[]{
								AlApp.main_resource.getString(R.string.command_openfile),
								AlApp.main_resource.getString(R.string.action_backapplication),
								AlApp.main_resource.getString(R.string.action_quitapplication),
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										onCustomCommand(1, 0);
										break;
									case 1:
										onCustomCommand(30, 0);
										break;
									case 2:
										onCustomCommand(33, 0);
										break;
								}
								dialog.cancel();
							}
						});
				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
					}
				});

				return mydialog.create();

			// Id 9: search dialog; the text is limited to 31 characters and starts with the last
			// search.
			case 9:
				mydialog.setTitle(R.string.mainmenu_goto_find);

				final View find_view = getLayoutInflater().inflate(R.layout.find, (ViewGroup) findViewById(R.id.dialog_find));
				final EditText editFd = (EditText) find_view.findViewById(R.id.edittext1);
				final CheckBox checkBox1 = (CheckBox) find_view.findViewById(R.id.checkBox1);
				checkBox1.setChecked(false);

				mydialog.setView(find_view);
				mydialog.setCancelable(true);

				editFd.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31) } );

				editFd.setText(PrefManager.getString(R.string.keymain_find));
				editFd.setSelectAllOnFocus(true);

				mydialog.setPositiveButton(AlApp.main_resource.getString(R.string.mainmenu_goto_find), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// The dialog is created and shown here so that its positive button exists and can
				// be rebound below.
				final AlertDialog dialog0 = mydialog.create();
				editFd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean hasFocus) {
						if (hasFocus)
							try {
								dialog0.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							} catch (Exception ignored) {
								//do nothing
							}
					}
				});

				wmlp = dialog0.getWindow().getAttributes();
				wmlp.gravity = Gravity.BOTTOM;
				wmlp.verticalMargin = vis_button.getVisibility() == View.VISIBLE ? 0.12f : 0.07f;
				dialog0.getWindow().setAttributes(wmlp);
				dialog0.show();

				// the positive button is rebound so that the dialog stays open after a search
				Button back = dialog0.getButton(AlertDialog.BUTTON_POSITIVE);
				back.setOnClickListener(new View.OnClickListener() {
					// Counts the characters that are letters, digits or punctuation other than
					// '?'; at least two are needed, e.g. "a?" fails and "ab" passes.
					private boolean correct2find(String s) {
						int cnt = 0;
						for (int i = 0; i < s.length(); i++) {
							char c = s.charAt(i);
							if (c != '?' && ((AlSymbols.isLetterOrDigit(c) || AlSymbols.isPunctuation(c))))
								cnt++;
						}
						return (cnt >= 2);
					}
					public void onClick(View v) {
						String s = editFd.getText().toString();
						if (correct2find(s)) {

							PrefManager.setString(R.string.keymain_find, s);

							// A checked box starts TASK_FIND, an unchecked one TASK_FINDNEXT; the
							// box is cleared after every press.
							if (checkBox1.isChecked()) {
								mAsyncTaskManager
									.setupTask(
											new Task(Task.TASK_FIND),
											null
									);
							} else {
								mAsyncTaskManager
									.setupTask(
											new Task(Task.TASK_FINDNEXT),
											null
									);
							}
						} else {
							Toast.makeText(AlApp.main_activity, R.string.message_findstringincorrect, Toast.LENGTH_SHORT).show();
						}
						checkBox1.setChecked(false);

						try {
							((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(editFd.getWindowToken(), 0);
						} catch (Exception ignored) {
						}
					}
				});

				return dialog0;

			// Id 10: offers to jump to the sync position held in main_sync0.
			case 10:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.find_new_pos));
				mydialog.setCancelable(true);

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								vis_text.setRecalc(
										6,
										AlApp.main_sync0.getNewPos(),
										0);
								dialog.cancel();
							}
						});
				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 11: quit confirmation; OK ends the process at once.
			case 11:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.message_quit));
				mydialog.setCancelable(true);

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AlApp.ourInstance.closeApplication();
								finish();
								System.exit(0);
								dialog.cancel();
							}
						});
				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 12: asks whether to save the edits; OK turns sync off and starts the save task.
			case 12:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.message_editsave));
				mydialog.setCancelable(true);

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AlApp.main_sync0.setNeed(false);
								mAsyncTaskManager
									.setupTask(
											new Task(Task.TASK_SAVEEDIT),
											null
									);
								dialog.cancel();
							}
						});
				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 14: menu for the selected text. r_mod redraws with 11 in selection mode and with
			// 10 otherwise, as command 4 does.
			case 14:
				mydialog.setCancelable(true);
				mydialog.setTitle(R.string.mainmenu_actions);
				mydialog.setItems(
						new String[]{
								AlApp.main_resource.getString(R.string.textmenu_addcite),
								AlApp.main_resource.getString(R.string.textmenu_addbookmark),
								AlApp.main_resource.getString(R.string.textmenu_marker),
								AlApp.main_resource.getString(R.string.textmenu_dictionary),
								AlApp.main_resource.getString(R.string.textmenu_sendto),
								AlApp.main_resource.getString(R.string.textmenu_copy),
								AlApp.main_resource.getString(R.string.command_edit),
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								int r_mod = (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT ? 11 : 10);
								switch (which) {
									case 0:
										onCustomCommand(60, 0);
										break;
									case 1:
										onCustomCommand(64, 0);
										break;
									case 2:
										AlApp.addMarker(
												AlApp.fMark0.startPos,
												AlApp.fMark0.stopPos,
												true
										);
										vis_text.setRecalc(
												r_mod,
												-1,
												0);
										break;
									case 3:
										send2Dict(
												AlApp.ourInstance.getWorkText(AlApp.linkPressed),
												true
										);
										vis_text.setRecalc(
												r_mod,
												-1,
												0);
										break;
									case 4:
										AlApp.ourInstance.share4Text(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
										vis_text.clearSelect();
										break;
									case 5:
										APIWrap.copy2Clipboard(AlApp.ourInstance.getWorkText(AlApp.linkPressed));
										vis_text.setRecalc(
												r_mod,
												-1,
												0);
										break;
									case 6:
										onCustomCommand(44, 0);
										break;
								}
								dialog.cancel();
							}
						});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				return mydialog.create();

			// Id 15: open menu with file browser, favourites, library, network catalogs and recent
			// files, mapped to commands 67, 68, 69, 70 and 59.
			case 15:
				mydialog.setCancelable(true);
				mydialog.setTitle(R.string.command_openfile);

				String[] mmm1 = new String[] {
						AlApp.main_resource.getString(R.string.dialogopen_file),
						AlApp.main_resource.getString(R.string.dialogopen_favor),
						AlApp.main_resource.getString(R.string.dialogopen_library),
						AlApp.main_resource.getString(R.string.dialogopen_odps),
						AlApp.main_resource.getString(R.string.command_recentfiles),
				};

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								onCustomCommand(67, 0);
								break;
							case 1:
								onCustomCommand(68, 0);
								break;
							case 2:
								onCustomCommand(69, 0);
								break;
							case 3:
								onCustomCommand(70, 0);
								break;
							case 4:
								onCustomCommand(59, 0);
								break;
						}
						dialog.cancel();
					}
				};

				// Icons are shown only from API 14 on, outside the white theme and with bit
				// 0x2000000 of keyoptuser_image clear.
				if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
						!PrefManager.isNeedWhiteTheme() &&
						((PrefManager.getInt(R.string.keyoptuser_image) & 0x2000000) == 0)) {

					Integer[] mmm2 = new Integer[]{
							R.drawable.tb067,
							R.drawable.tb068,
							R.drawable.tb069,
							R.drawable.tb070,
							R.drawable.tb059,
					};

					mydialog.setAdapter(new ArrayAdapterWithIcon2(this, mmm1, mmm2), onClickListener);
				} else {
					mydialog.setItems(mmm1, onClickListener);
				}

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				return mydialog.create();

			// Id 16: file menu mapped, in list order, to commands 74, 77, 13, 44, 32, 62, 42, 43
			// and 53.
			case 16:
				mydialog.setCancelable(true);
				mydialog.setTitle(R.string.command_addonfile);
				mydialog.setItems(
						new String[]{
								AlApp.main_resource.getString(R.string.propertymenu_favor),
								AlApp.main_resource.getString(R.string.openfilemenu_propertyfile),
								AlApp.main_resource.getString(R.string.command_srcview),
								AlApp.main_resource.getString(R.string.command_edit),
								AlApp.main_resource.getString(R.string.mainmenu_action_deletefile),
								AlApp.main_resource.getString(R.string.command_addshortcut),
								AlApp.main_resource.getString(R.string.command_savetxt),
								AlApp.main_resource.getString(R.string.command_savehtml),
								AlApp.main_resource.getString(R.string.command_unpack),
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										onCustomCommand(74, 0);
										break;
									case 1:
										onCustomCommand(77, 0);
										break;
									case 2:
										onCustomCommand(13, 0);
										break;
									case 3:
										onCustomCommand(44, 0);
										break;
									case 4:
										onCustomCommand(32, 0);
										break;
									case 5:
										onCustomCommand(62, 0);
										break;
									case 6:
										onCustomCommand(42, 0);
										break;
									case 7:
										onCustomCommand(43, 0);
										break;
									case 8:
										onCustomCommand(53, 0);
										break;
								}
								dialog.cancel();
							}
						});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				return mydialog.create();

			// Id 17: asks before passing the link to a mail app.
			case 17:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externallink) +
						"\r\n" + AlApp.linkPressed.lnk);
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openMailExternal();
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 18: wrong catalog path; the positive button restores the default path.
			case 18:
				mydialog.setTitle(R.string.massage_warning);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.message_wrongpath));
				mydialog.setCancelable(true);

				mydialog.setPositiveButton(AlApp.main_resource.getString(R.string.message_setdefault),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								PrefManager.setMainCatalogPref();
								dialog.cancel();
							}
						});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 20: multi-choice settings from getTuneCheckArray; each choice updates that same
			// array.
			case 20:
				mydialog.setTitle(R.string.infobtn_retune);
				mydialog.setCancelable(true);

				final boolean[] checks = AlApp.ourInstance.getTuneCheckArray();

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Bit 16 is always set, and bit i marks item i. For example, items
								// 0 and 2 checked give 0x10005 (65541), which is passed to the
								// task as text.
								int val = 1 << 16;
								int next_v = 1;
								for (int i = 0; i < checks.length; i++) {
									if (checks[i])
										val |= next_v;
									next_v = next_v << 1;
								}
								mAsyncTaskManager
										.setupTask(
												new Task(Task.TASK_CHANGETUNE),
												Integer.toString(val)
										);
								dialog.cancel();
							}
						});

				mydialog.setMultiChoiceItems(AlApp.ourInstance.getTuneStringArray(), checks,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checks[which] = isChecked;
							}
						});

				return mydialog.create();

			// Id 21: font list with live preview. Each pick recreates the fonts and relays out the
			// text; Cancel restores the font name recorded when the dialog was built.
			case 21:
				final View changefont_view = getLayoutInflater().inflate(R.layout.changefont, (ViewGroup) findViewById(R.id.dialog_changefont));
				final ListView changefont_list = (ListView)changefont_view.findViewById(R.id.list1);
				mydialog.setView(changefont_view);
				mydialog.setTitle(R.string.optfont_title);
				mydialog.setCancelable(true);

				final String prevF = ProfileManager.getFontName(0);
				final String[] array_spinner = AlFont.getAllFont();

				final ArrayAdapterSingleChoice adapter = new ArrayAdapterSingleChoice(
						this, array_spinner, AlFont.getFontNumber(ProfileManager.getFontName(0)));

				changefont_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				changefont_list.setAdapter(adapter);
				changefont_list.setSelection(AlFont.getFontNumber(ProfileManager.getFontName(0)));
				changefont_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						ProfileManager.setFontName(0, AlFont.getFontNameByNumber(position));
						adapter.setSelected(position);
						AlStack.clearPrevPosition();
						newUpdatePosition = true;

						AlFont.reCreateAll();

						vis_text.setRecalc(8, -1, 0);
					}
				});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ProfileManager.setFontName(0, prevF);
								AlStack.clearPrevPosition();
								newUpdatePosition = true;
								AlFont.reCreateAll();
								vis_text.setRecalc(8, -1, 0);
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				// Sized from the screen: 66 percent of the shorter side wide and 85 percent of the
				// longer side high, e.g. 712 × 1632 on a 1080 × 1920 screen.
				final AlertDialog dialog5 = mydialog.create();
				final WindowManager.LayoutParams lp = dialog5.getWindow().getAttributes();
				lp.gravity = Gravity.RIGHT;
				lp.verticalMargin = 0.05F;
				lp.horizontalMargin = 0.05F;
				lp.width = (int)(Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.66f);
				lp.height = (int)(Math.max(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels) * 0.85f);
				dialog5.getWindow().setAttributes(lp);
				return dialog5;

			// Id 22: e-ink quality. The marked entry is the first value equal to the stored one,
			// and a value that fails to parse is stored as 7.
			case 22:
				mydialog.setTitle(R.string.optmain_eink_quality);
				mydialog.setCancelable(true);

				String[] items1 = AlApp.main_resource.getStringArray(R.array.eink_quality_array);
				final String[] items2 = AlApp.main_resource.getStringArray(R.array.eink_quality_values);
				int ch = 0;
				for (int i = 0; i < items2.length; i++) {
					if (Integer.toString(PrefManager.getEINKMax()).contentEquals(items2[i])) {
						ch = i;
						break;
					}
				}

				mydialog.setSingleChoiceItems(items1, ch,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								int val = 7;
								try {
									val = Integer.parseInt(items2[item]);
								}catch(Exception ignored) {}
								PrefManager.setInt(R.string.keymain_eink_quality, val);

								vis_text.setRecalc(8, -1, 0);

								dialog.cancel();
							}
						}
				);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				return mydialog.create();

			// Id 23: add a bookmark (command 61) or view the bookmarks (command 63).
			case 23:
				mydialog.setCancelable(true);
				mydialog.setTitle(R.string.command_actionbookmark);
				mydialog.setItems(
						new String[]{
								AlApp.main_resource.getString(R.string.textmenu_addbookmark),
								AlApp.main_resource.getString(R.string.command_viewbookmark),
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										onCustomCommand(61, 0);
										break;
									case 1:
										onCustomCommand(63, 0);
										break;
								}
								dialog.cancel();
							}
						});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				return mydialog.create();
			// Id 24: lists every activity that accepts a plain-text send; a pick shows that
			// activity's class name and clears the selection.
			case 24:
				final Activity activity = this;
				mydialog.setCancelable(false);
				mydialog.setTitle(R.string.textmenu_sendto);
				final Intent send_inent = new Intent(android.content.Intent.ACTION_SEND);
				send_inent.setType("text/plain");
				final PackageManager send_pm = getPackageManager();
				List<ResolveInfo> send_infolist = send_pm.queryIntentActivities(send_inent, 0);
				final ShareIntentListAdapter send_adapter = new ShareIntentListAdapter(this, send_infolist.toArray(), send_pm);
				mydialog.setAdapter(send_adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo info = (ResolveInfo) send_adapter.getItem(which);
						Toast.makeText(activity, info.activityInfo.name, Toast.LENGTH_SHORT).show();
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				return mydialog.create();
			// Id 25: manual sync. Read starts SyncPositionTask; write calls writeSyncPos1(true)
			// and only logs an IOException.
			case 25:
				mydialog.setCancelable(false);
				mydialog.setTitle(R.string.command_manualsync);
				mydialog.setItems(
						new String[]{
								AlApp.main_resource.getString(R.string.command_manualsyncread),
								AlApp.main_resource.getString(R.string.command_manualsyncwrite)
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case 0:
										Log.e("SYNC READ", "Manual");
										SyncPositionTask syncPositionTask = new SyncPositionTask();
										syncPositionTask.execute("");
										break;
									case 1:
										try {
											AlApp.ourInstance.writeSyncPos1(true);
										} catch (IOException e) {
											e.printStackTrace();
										}
										break;
								}

								dialog.cancel();
							}
						});

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vis_text.clearSelect();
						dialog.cancel();
					}
				});

				return mydialog.create();
			// Id 26: asks before opening the linked file as a book.
			case 26:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.open_externallink) +
						"\r\n" + AlApp.linkPressed.lnk);
				mydialog.setCancelable(true);

				mydialog.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openFileAsBook();
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Ids 27 and 28: after a permission answer, the only button ends the application 300
			// ms later; the dialog cannot be cancelled.
			case 27:
			case 28:
				mydialog.setTitle(R.string.massage_access);
				mydialog.setMessage(AlApp.main_resource.getString(id == 27 ? R.string.message_after_permission_yes : R.string.message_after_permission_no));
				mydialog.setCancelable(false);

				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								handlerRE.postDelayed(mRealExit, 300);
								dialog.cancel();
							}
						});

				return mydialog.create();

			// Id 31: storage warning. OK records that it was seen, then requests
			// WRITE_EXTERNAL_STORAGE with code 1000 if it is not yet granted.
			case 31:
				mydialog.setTitle(R.string.massage_warning);
				mydialog.setMessage(AlApp.main_resource.getString(R.string.message_permission_warning));
				mydialog.setCancelable(false);
				final Activity activity1 = this;
				mydialog.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								PrefManager.setInt(R.string.keymain_permission, 1);
								if (!APIWrap.testPermission(activity1))
									ActivityCompat.requestPermissions(activity1, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1000);

								dialog.cancel();
							}
						});
				return mydialog.create();

			default:
				return null;
		}
	}

	/**
	 * Answers child activities by request code. The table (15), options (13) and edit (6) requests
	 * are checked first. After those, result codes 2, 1 and RESULT_OK are tested before the
	 * request code, and request 100 is reached only when none of them matched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent retdata) {
		if (requestCode == 15) {
			Log.e("MAIN", "request table " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = retdata.getExtras();
				if (extra != null) {
					// The table returns its target as RETGOTO; the jump runs through mNewPos after
					// 300 ms.
					Integer pos = extra.getInt("RETGOTO");
					Log.e("MAIN", "request table " + pos);
					if (pos != null) {
						AlApp.externalNewReadPoint = pos.intValue();
						newPosUIHandler.postDelayed(mNewPos, 300);
					}
				}
			}
		} else if (requestCode == 13) {
			// Options result codes: 1 reopens the code-page dialog, 3 reopens the settings dialog
			// and 2 runs command 37.
			if (resultCode == 1) {
				AlReader3Activity.this.removeDialog(0);
				AlReader3Activity.this.showDialog(0);
			} else if (resultCode == 3) {
				AlReader3Activity.this.removeDialog(20);
				AlReader3Activity.this.showDialog(20);
			} else if (resultCode == 2) {
				 onCustomCommand(37, 0);
			 }

			return;
		} else if (requestCode == 6) {
		 // When compareEditText returns false nothing happens; result 1 saves at once, and any
		 // other result asks with dialog 12.
		 if (!(AlApp.ourInstance.compareEditText(AlApp.linkPressed)))
			 return;
			if (resultCode == 1) {
				AlApp.main_sync0.setNeed(false);
				mAsyncTaskManager.setupTask(new Task(Task.TASK_SAVEEDIT), null);
			} else {
				this.showDialog(12);
			}
		} else if (resultCode == 2) {
			// Result 2 from the catalog (request 12) starts a full scan.
			if (requestCode == 12) mAsyncTaskManager.setupTask(new Task(Task.TASK_SCAN_ALL), null);

			return;
		} else if (resultCode == 1) {
				// Result 1 from a file list reopens the open-file menu state. From the bookmark
				// list (request 10), it loads NEWFILE without its first seven characters.
				if (requestCode == 0 || requestCode == 12 || requestCode == 7 ||requestCode == 14 || requestCode == 11) {
						this.showStartMenu(8193);
					return;
				} else 	if (requestCode == 10) {
					Bundle extra = retdata.getExtras();
					if (extra != null) {
						String str = extra.getString("NEWFILE");
						if (str != null) {
							AlApp.ourInstance.setBookPosition(1);
							mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADBOOK), str.substring(7));
						}
					}
					return;
				}
		} else if (resultCode == Activity.RESULT_OK) {

			Bundle extra = retdata.getExtras();
			// File lists return FILE; loading it turns sync off.
			if (requestCode == 0 || requestCode == 14) {
				String str = extra.getString("FILE");
				if (str != null) {
					Log.e("open from activity", str);
					mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADBOOK), str);
					AlApp.main_sync0.setNeed(false);
				}
			} else if (requestCode == 7 || requestCode == 11|| requestCode == 12) {
				String str = extra.getString("FILE");
				if (str != null) {
					Log.e("open from activity", str);
					mAsyncTaskManager.setupTask(new Task(Task.TASK_LOADBOOK), str);
					AlApp.main_sync0.setNeed(false);
				}
			} else if (requestCode == 3 || requestCode == 10) {
				// Content and bookmark lists return POSITION; a negative value is ignored, and any
				// other goes through mNewPos.
				int newPos = extra.getInt("POSITION");
				if (newPos >=0) {
					AlApp.externalNewReadPoint = newPos;
					newPosUIHandler.postDelayed(mNewPos, 300);
				}
			} else if (requestCode == 4) {
				// The file-info screen (request 4) reopens the code-page dialog when the book
				// allows it.
				if (AlApp.ourInstance.canChangeCodePage()) {
					this.removeDialog(0);
					this.showDialog(0);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 8) {
				// Cite (8) and bookmark (9) results may first mark the word range; the text is
				// then saved in the background.
				if (extra.getBoolean("mark")) {
					AlApp.addMarker(AlApp.linkPressed.word_start0,
							AlApp.linkPressed.word_end0, true);
					AlReader3Activity.this.vis_text.setRecalc(1, -1, 0);
				}
				mAsyncTaskManager.setupTask(new Task(Task.TASK_SAVECITE),
						extra.getString("text"));
			} else if (requestCode == 9) {
				if (extra.getBoolean("mark")) {
					AlApp.addMarker(AlApp.linkPressed.word_start0,
							AlApp.linkPressed.word_end0, true);
					AlReader3Activity.this.vis_text.setRecalc(1, -1, 0);
				}
				mAsyncTaskManager.setupTask(new Task(Task.TASK_SAVEBOOKMARK),
						extra.getString("text"));

			}
		} else if (requestCode == 100) {
			Toast.makeText(getApplicationContext(), R.string.message_notfound, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Toggles the status-line preference for the current screen mode and re-lays out the panels.
	 */
	private void setStatusBarOnOff() {
		if (AlApp.in_fullscreen == 1) {
			PrefManager.setBool(R.string.keyviewf_status,
					!PrefManager.getBool(R.string.keyviewf_status));
		} else {
			PrefManager.setBool(R.string.keyvieww_status,
					!PrefManager.getBool(R.string.keyvieww_status));
		}
		setVisibleElements();
	}

	private void setButtonPanelOnOff() {
		if (AlApp.in_fullscreen == 1) {
			PrefManager.setBool(R.string.keyviewf_button,
					!PrefManager.getBool(R.string.keyviewf_button));
		} else {
			PrefManager.setBool(R.string.keyvieww_button,
					!PrefManager.getBool(R.string.keyvieww_button));
		}
		setVisibleElements();
	}

	/**
	 * Looks up AlApp.linkPressed.lnk in the dictionary and repaints the text frame.
	 */
	private void send2Dict(String dictstr, boolean showall) {
		MyDictionary.showDict1(AlApp.linkPressed.lnk, this, this, showall);
		AlReader3Activity.this.vis_background.invalidate();
	}

	/**
	 * Adds a home-screen shortcut that reopens the current book. The icon is drawn from the book's
	 * image when one can be saved and decoded, otherwise a built-in image is used. API 26+ goes
	 * through APIWrap.addShortCut; older versions use the launcher install broadcast.
	 */
	private void addShortcutBook() {
		boolean isok = false;
		try {
			String fn = AlApp.ourInstance.getOpenFileName();
			String t = AlApp.ourInstance.getTitleBook();
			if (fn != null && t != null) {
				isok = false;
				Bitmap BMP = null;
				// When saveImage2File0 succeeds, the file named by linkPressed.textEdit is decoded
				// into the icon.
				if (AlApp.main_calc.saveImage2File0(AlApp.main_book
						.getActiveFormat(), "*", null, AlApp.linkPressed)) {
					if (shortcutBMP == null) {
						shortcutWidth = AlApp.ourInstance.button_size;
						shortcutBMP = Bitmap.createBitmap(shortcutWidth, shortcutWidth,
								Bitmap.Config.ARGB_4444);
					}
					try {
						if (shortcutBMP != null) {
							isok = true;

							Canvas pixelBuf = new Canvas(shortcutBMP);
							pixelBuf.drawColor(0, PorterDuff.Mode.CLEAR);

							BitmapFactory.Options opts = new BitmapFactory.Options();
							// The first decode reads only the size. The sample size then doubles
							// until both sides fit within twice the icon size; e.g. 1000 × 800
							// with a 96-pixel icon gives 500 × 400 at 2, 250 × 200 at 4 and 125 ×
							// 100 at 8.
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeFile (AlApp.linkPressed.textEdit, opts);

							opts.inSampleSize = 1;
							while (opts.outHeight > shortcutWidth * 2 || opts.outWidth > shortcutWidth * 2) {
								opts.inSampleSize*=2;
								opts.outHeight/=2;
								opts.outWidth/=2;
							}
							opts.inJustDecodeBounds = false;
							BMP = BitmapFactory.decodeFile (AlApp.linkPressed.textEdit, opts);


							if (BMP != null) {
								isok = true;

								// Fits the image into the square, keeping its shape, and centres
								// it. For 125 × 100, the scale is 0.768, the width 96 and the
								// height 76, so top is 10 and bottom 86.
								float scale =  Math.min(((float)shortcutWidth)/opts.outHeight, ((float)shortcutWidth)/opts.outWidth);
								Rect rect = new Rect();
								rect.left = (shortcutWidth - (int)(opts.outWidth * scale)) >> 1;
								rect.right = shortcutWidth - rect.left;
								rect.top = (shortcutWidth - (int)(opts.outHeight * scale)) >> 1;
								rect.bottom = shortcutWidth - rect.top;

								pixelBuf.drawBitmap(BMP, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));

								isok =  BMP != null && shortcutBMP != null;
							} else
								isok = false;
						} else {
							isok = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						isok = false;
					}
				}

				// Without a drawn image, the built-in picture becomes the icon.
				if (!isok) {
					shortcutBMP = BitmapFactory
							.decodeResource(AlApp.main_resource,
									R.drawable.il003);

					isok = shortcutBMP != null;
				}

				Intent intentShortCut;
				if (AlApp.IS_API >= 26) {
					intentShortCut = new Intent(getApplicationContext(), AlReader3Activity.class);
				} else {
					intentShortCut = new Intent();
					intentShortCut.setClassName(AlReader3Activity.this,getLocalClassName());
				}

				/* set up the shortcut intent */
				intentShortCut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentShortCut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentShortCut.setAction(Intent.ACTION_VIEW);
				// From API 19 the book path goes into a URI in the reader's own scheme, which
				// onStart and onNewIntent turn back into the path.
				if (AlApp.IS_API >= 19)
					intentShortCut.setData(Uri.parse("alreader://" + AlApp.ourInstance.getOpenFileName()));
				else
					intentShortCut.setData(Uri.parse("file://" + AlApp.ourInstance.getOpenFileName()));

				Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortCut);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, t);

				if (isok) {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutBMP);
				} else
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(
									AlApp.main_context,
									R.drawable.il003));

				if (BMP!=null) {
					BMP.recycle();BMP = null;
					System.gc();
				}

				// On API 26+, the result of APIWrap.addShortCut decides the message; the broadcast
				// path always reports success.
				if (AlApp.IS_API >= 26) {
					isok = APIWrap.addShortCut(AlReader3Activity.this, intentShortCut, isok ? Icon.createWithBitmap(shortcutBMP) : Icon.createWithResource(AlApp.main_context, R.drawable.il003), t);
				} else {
					addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					sendBroadcast(addIntent);
					isok = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		}

		Toast.makeText(this,
				isok ? R.string.message_shortcutok : R.string.message_errorshortcut,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Central command dispatcher. The low 20 bits carry the command number, and bits 20–23 mark a
	 * non-text source. Levels 3 and 4 turn a tap zone from 1 to 9 into the command bound to a
	 * short or long tap. It always returns true.
	 */
	public boolean onCustomCommand(int custom, int level) {
		// high bits are passed on to the scroll recalculation
		int flags = custom & ~0xffffff;
		// Example: 0x01000011 gives flags 0x01000000, isTEXT true and command 17, while 0x00100011
		// gives isTEXT false.
		boolean isTEXT = (custom & 0xf00000) == 0;
		custom = custom & 0xfffff;

		if (level == 3) {
			switch (custom) {
			case 1:
				custom = PrefManager.getInt(R.string.keytaps_short1);
				break;
			case 2:
				custom = PrefManager.getInt(R.string.keytaps_short2);
				break;
			case 3:
				custom = PrefManager.getInt(R.string.keytaps_short3);
				break;
			case 4:
				custom = PrefManager.getInt(R.string.keytaps_short4);
				break;
			case 5:
				custom = PrefManager.getInt(R.string.keytaps_short5);
				break;
			case 6:
				custom = PrefManager.getInt(R.string.keytaps_short6);
				break;
			case 7:
				custom = PrefManager.getInt(R.string.keytaps_short7);
				break;
			case 8:
				custom = PrefManager.getInt(R.string.keytaps_short8);
				break;
			case 9:
				custom = PrefManager.getInt(R.string.keytaps_short9);
				break;
			}
		} else if (level == 4) {
			switch (custom) {
			case 1:
				custom = PrefManager.getInt(R.string.keytaps_long1);
				break;
			case 2:
				custom = PrefManager.getInt(R.string.keytaps_long2);
				break;
			case 3:
				custom = PrefManager.getInt(R.string.keytaps_long3);
				break;
			case 4:
				custom = PrefManager.getInt(R.string.keytaps_long4);
				break;
			case 5:
				custom = PrefManager.getInt(R.string.keytaps_long5);
				break;
			case 6:
				custom = PrefManager.getInt(R.string.keytaps_long6);
				break;
			case 7:
				custom = PrefManager.getInt(R.string.keytaps_long7);
				break;
			case 8:
				custom = PrefManager.getInt(R.string.keytaps_long8);
				break;
			case 9:
				custom = PrefManager.getInt(R.string.keytaps_long9);
				break;
			}
		}

		// In fullscreen, every command reapplies the fullscreen wrapper without rebuilding the
		// panels.
		if (AlApp.in_fullscreen != 0)
			APIWrap.setWrapFullScreen(this, true, false);

		// Only commands from text sources close an open drawer.
		if (isTEXT && PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0))
			slide_menu.closeDrawer(slide_list0);

		// while autoscroll runs, most commands are filtered or stop it first
		if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS) {
			switch (custom) {
			// During autoscroll, 7 pauses scrolling, while 23, 71, 20 and 21 run normally. 54
			// stops scrolling, 16 and 18 only cancel the next shift, and 17 and 19 change the
			// speed.
			case 7:
				CustomAnimate.pauseAS();
				custom = 0;
				break;
			case 23:
			case 71:
			case 20:
			case 21:
				break;
			// 45 stops autoscroll when bit 0x200 of keyoptuser_custom is set, but is dropped with
			// a message either way.
			case 45:
				if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());
				}
				Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
				custom = 0;
				break;
			case 54:
				CustomAnimate.stopAS0();
				setKeepScreen0(isNeedKeepBacklight());
				vis_text.setRecalc(1, -1, flags);
				custom = 0;
				break;
			case 16:
			case 18: // page next
				vis_text.disableNextShift();
				custom = 0;
				break;
			case 17:
				CustomAnimate.incASSpeed();
				vis_text.setPaintTuneValue(3);
				custom = 0;
				break;
			case 19:
				CustomAnimate.decASSpeed();
				vis_text.setPaintTuneValue(3);
				custom = 0;
				break;
			// When bit 0x200 is set, other commands stop autoscroll and then run; otherwise they
			// are dropped with a message.
			default:
				if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());
					break;
				}
				vis_text.disableNextShift();
				Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
				custom = 0;
				break;
			}
		} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS) {
			// Speech mode ignores every command.
			custom = 0;
		}

		switch (custom) {
		case 103:
			startActivity(new Intent(this, AlReader3Top.class).putExtra("BOOKS", true));
			break;

		case 96:
			startActivity(new Intent(this, AlReader3Top.class).putExtra("AUTHOR", true));
			break;

		case 97:
			openHelp();
			break;	

		case 87:
			removeDialog(21);
			showDialog(21);
			break;	

		case 104:
			removeDialog(25);
			showDialog(25);
			break;	

		case 90:
			removeDialog(22);
			showDialog(22);
			break;	

		case 92:
			removeDialog(23);
			showDialog(23);
			break;	

		// Quit: bit 0x200000 of keyoptuser_image exits after 300 ms without asking.
		case 33:
			if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x200000) != 0) {
				handlerRE.postDelayed(mRealExit, 300);
			} else showDialog(11);
			break;

		// Commands 76 and 2 open the options screen with request 13 and mark the preferences for
		// rereading.
		case 76:
		case 2:
			AlStack.clearPrevPosition();
			startActivityForResult(
					new Intent(this,
							AlApp.is_touch ? AlReader3Options.class : AlReader3Options.class), 13);
			PrefManager.needRead = true;
			break;


		case 71:
			showStartMenu(8195);
			break;	
		case 1:
			showStartMenu(8193);
			break;
		// Commands 41 and 3 rebuild and show the search dialog.
		case 41:
		case 3:
			removeDialog(9);
			showDialog(9);
			break;

		case 66: // button panel on/off
			setButtonPanelOnOff();
			vis_text.setRecalc(1, -1, 0);
			break;
		case 55: // status bar on/off
			setStatusBarOnOff();
			vis_text.setRecalc(1, -1, 0);
			break;	

		case 54: // autoscroll
			// Autoscroll keeps the screen on for its whole run.
			AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_AS;
			setKeepScreen0(true);
			vis_text.setRecalc(2, -1, flags);
			break;

		// Command 45 marks the pressed word as the selection and opens the dictionary.
		case 45:
			AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
			AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			send2Dict(AlApp.linkPressed.lnk, false);
			vis_text.setRecalc(1, -1, 0);
			break;
		// Command 44 collects the source text of the pressed range and opens the editor with
		// request 6, which onActivityResult answers.
		case 44:
			if (!AlApp.ourInstance.canEditable()) {
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			} else {
				AlApp.ourInstance.getSourceText(AlApp.linkPressed);
				AlApp.ourInstance.prepareForEdit(AlApp.linkPressed);
				startActivityForResult(new Intent(this, AlReader3Edit.class),
						6);
			}
			break;

		// The favourites list opens only when there are favourites.
		case 68:
			if (AlApp.ourInstance.getCountFavor() <= 0) {
				Toast.makeText(this, R.string.message_not_favor,
						Toast.LENGTH_SHORT).show();
			} else {
				newUpdatePosition = true;
				startActivityForResult(new Intent(this,
						AlReader3GridFavor.class).putExtra("LAST", true),
						11);
			}
			break;
		case 69:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this, AlReader3GridCatalog.class)
					.putExtra("LAST", true), 12);
			break;

		case 37:
			startActivity(new Intent(this, AlReader3Backup.class));
			PrefManager.needRead = true;
			break;//backup

		case 59:
			newUpdatePosition = true;
			startActivityForResult(
					new Intent(this,
							AlReader3GridRecent.class).putExtra("LAST", true),
					7);
			break;

		case 70:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this, AlReader3GridNet.class)
					.putExtra("LAST", true), 14);
			break;


		// Many book commands require book state 2 and do nothing otherwise.
		case 72:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			showDialog(16);
			break;

		// Profile change: drops AlStack's previous position, forces a status refresh and reapplies
		// brightness; the tune indicator 7 is shown only with more than two profiles.
		case 5:
			AlStack.clearPrevPosition();
			newUpdatePosition = true;

			ProfileManager.changeProfileNext0();
			setBrightnessLevel(0);
			if (PrefManager.getCountProfiles() > 2)
				vis_text.setPaintTuneValue(7);
			break;

		case 6:
			if (!AlApp.ourInstance.isContentPresent()) {
				Toast.makeText(this, R.string.message_not_content,
						Toast.LENGTH_SHORT).show();
			} else {
				newUpdatePosition = true;
				if (AlApp.is_touch)
					startActivityForResult(new Intent(this,
							AlReader3TreeContent.class).putExtra("LAST", true),
							3);
				else
					startActivityForResult(new Intent(this,
							AlReader3Content.class).putExtra("LAST", true),
							3);
			}
			break;

		case 49: // gamma
			if (ProfileManager.incGamma())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(5);
			break;

		case 50: // gamma
			if (ProfileManager.decGamma())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(5);
			break;

		case 51: // bold
			if (ProfileManager.incWeight())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(4);
			break;

		case 52: // bold
			if (ProfileManager.decWeight())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(4);
			break;

		case 78: // tunecolor
			if (!AlApp.ourInstance.canChangeTune()) {
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			} else {
				AlApp.ourInstance.setBookPosition(1);
				removeDialog(20);
				showDialog(20);
			}
			break;

		case 38:
			backlightONOFF();
			break;

		case 39:
			lockTouch();
			break;

		case 40: // prior prof
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			ProfileManager.changeProfilePrev0();
			setBrightnessLevel(0);
			if (PrefManager.getCountProfiles() > 2)
				vis_text.setPaintTuneValue(7);
			break;

		// Layout commands follow one pattern: clear AlStack's previous position, force a status
		// refresh, recreate fonts where the shapes change, and relayout with mode 8.
		// setPaintTuneValue shows which value was changed even when the change was refused.
		case 14:
			if (ProfileManager.incFont()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(2);
			break;
		case 56: // font width
			if (ProfileManager.incWidth()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(8);
			break;

		case 57: // font width
			if (ProfileManager.decWidth()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(8);
			break;

		case 93: // next font
			ProfileManager.setFontName(0, AlFont.setNextFont(ProfileManager.getFontName(0)));
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(11);
			break;

		case 15:
			if (ProfileManager.decFont()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(2);
			break;

		case 29:
			if (ProfileManager.incInterline(false)) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(6);
			break;

		case 28:
			if (ProfileManager.incInterline(true)) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(6);
		break;

		// Commands 79–82 and 102 set a fixed rotation mode; command 22 steps to the next one.
		case 79:
			setRotateScreen(4);
			break;

		case 80:
			setRotateScreen(5);
			break;

		case 81:
			setRotateScreen(6);
			break;

		case 82:
			setRotateScreen(7);
			break;

		case 102:
			setRotateScreen(0);
			break;

		case 22:
			newUpdatePosition = true;

			if (!setRotateScreen(-1)) showDialog(4);
			break;

		// Page and scroll moves: 16 and 18 use modes 3 and 5, and 17 and 19 use modes 2 and 4 with
		// the caller's flags.
		case 16:
			vis_text.setRecalc(3, -1, 0);
			break;

		case 18:
			vis_text.setRecalc(5, -1, 0);
			break;

		case 17:
			vis_text.setRecalc(2, -1, flags);
			break;

		case 19:
			vis_text.setRecalc(4, -1, flags);
			break;

		// Command 4 uses mode 11 in selection mode and mode 10 otherwise.
		case 4:
				vis_text.setRecalc(
						AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_SELECT ? 10 : 11, -1, 0);
			break;

		case 73:
			if (!AlApp.ourInstance.canChangeCodePage())
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			else {
				AlApp.ourInstance.setBookPosition(1);
				removeDialog(0);
				showDialog(0);
			}
			break;

		// The bookmark list needs an open book with at least one bookmark; it opens with request
		// 10.
		case 63:
			if (AlApp.ourInstance.isBookOpened() != 2
					|| AlApp.ourInstance.getCountBookmark0() <= 0) {
				Toast.makeText(this, R.string.message_not_bookmark,
						Toast.LENGTH_SHORT).show();
			} else {
				newUpdatePosition = true;
				startActivityForResult(new Intent(this,
						AlReader3ReadBookmark.class).putExtra("LAST", AlApp.main_book.getActiveFormat().getFullName()),
						10);
			}
			break;

		case 42:
			mAsyncTaskManager.setupTask(new Task(Task.TASK_SAVETXT), null);
			break;

		case 43:
			mAsyncTaskManager.setupTask(new Task(Task.TASK_SAVEHTML), null);
			break;

		// Command 46 toggles dictionary mode; without touch, the first word is selected for key
		// navigation.
		case 46:
			AlApp.SCREEN_MODE = AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_DICT ? AlApp.SCREEN_MODE_DICT : AlApp.SCREEN_MODE_TEXT;
			if (!AlApp.is_touch) {
				AlApp.main_calc.selectFirstWord();
				vis_text.setRecalc(1, -1, 0);
			}
			vis_background.invalidate();
			break;
		case 8:
			startActivityForResult(new Intent(this,
					AlReader3FileInfo.class),
					4);
			break;

		// Brightness steps; a refusal shows dialog 3.
		case 20:
			if (!setBrightnessLevel(2)) showDialog(3);
			else vis_text.setPaintTuneValue(1);
			break;

		case 21:
			if (!setBrightnessLevel(3)) showDialog(3);
			else vis_text.setPaintTuneValue(1);
			break;

		// Command 30 sends the home-screen intent and leaves the book open.
		case 30:
			Intent a = new Intent("android.intent.action.MAIN");
			a.addCategory("android.intent.category.HOME");
			a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AlApp.ourInstance.startActivity(a);
			break;

		case 11:
			AlApp.ourInstance.goNextContent();
			break;

		case 12:
			AlApp.ourInstance.goPrevContent();
			break;

		// Command 9 goes to the start with mode 6 at 0, and command 10 goes to the end with mode
		// 9.
		case 9:
			vis_text.setRecalc(6, 0, 0);
			break;

		case 10:
			vis_text.setRecalc(9, 0, 0);
			break;

		case 31:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			removeDialog(5);
			showDialog(5);
			break;

		case 32:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			removeDialog(6);
			showDialog(6);
			break;

		// Commands 64 and 61 open the bookmark screen with request 9 and the working text; 61 also
		// marks the pressed word.
		case 64:
		case 61:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			Intent intent = new Intent(AlReader3Activity.this,
					AlReader3Bookmark.class);
			intent.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
			if (custom == 61) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
			startActivityForResult(intent, 9);
			break;

		// Command 75 toggles network sync: low bits of 2 become 0, and any other value becomes 2,
		// e.g. 0x11 gives 0x12 and 0x12 gives 0x10.
		case 75:
			int userVal = PrefManager.getInt(R.string.keyoptuser_custom2);
			if ((userVal & 0x3) == 2) userVal &= ~0x3;
			else userVal = (userVal & ~0x3) | 2;
			PrefManager.setInt(R.string.keyoptuser_custom2, userVal);

			vis_text.setPaintTuneValue(9);
			break;

		// Command 105 saves the position and loads the previous book, or shows a message when
		// there is none.
		case 105:
			AlApp.ourInstance.setBookPosition(1);
			String s = AlApp.openPrevBook();
			if (s == null) {
				Toast.makeText(AlApp.main_activity,
						getResources().getString(R.string.message_cant_read_prev_book),
						Toast.LENGTH_SHORT).show();
			} else {
				mAsyncTaskManager.setupTask(
						new Task(Task.TASK_LOADBOOK), s);
			}
			break;

		// Command 60 opens the cite screen with request 8.
		case 60:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			Intent intent2 = new Intent(AlReader3Activity.this,
					AlReader3Cite.class);
			intent2.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
			startActivityForResult(intent2, 8);
			break;

		// Command 53 unpacks only archives.
		case 53:
			if (AlApp.ourInstance.currentBookIsArchive())
				mAsyncTaskManager.setupTask(
						new Task(Task.TASK_UNPACK), null);

			else
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			break;

		// Commands 24 to 27 are the quick moves, using modes 12 to 15.
		case 24:
			vis_text.setRecalc(12, -1, 0);
			break;

		case 25:
			vis_text.setRecalc(13, -1, 0);
			break;

		case 26:
			vis_text.setRecalc(14, -1, 0);
			break;

		case 27:
			vis_text.setRecalc(15, -1, 0);
			break;

		case 13:
			if (!AlApp.ourInstance.canViewSource()) {
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent p = new Intent(this, AlSrcView.class);
				startActivity(p);
			}
			break;

		// Command 7 toggles fullscreen as a lasting change.
		case 7:
			newUpdatePosition = true;
			setFullScreen(AlApp.in_fullscreen == 0, true);
			break;

		case 23:
			showStartMenu(0);
			break;

		case 83:
			ProfileManager.setInterline(0);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(6);
			break;

		case 84:
			ProfileManager.setInterline(6);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(6);
			break;

		case 85:
			ProfileManager.setInterline(16);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(6);
			break;

		case 98:
			ProfileManager.toggleItalic();
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;

		case 86:
			ProfileManager.toggleBold();
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;

		case 74:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			String[] params0 = new String[2];
			params0[0] = AlApp.ourInstance.getFavorName();
			params0[1] = AlApp.ourInstance.getOpenFileName();
			if (params0[0] != null && params0[1] != null)
				mAsyncTaskManager.setupTaskArr(new Task(Task.TASK_ADD_FAVOR), params0);
			break;

		case 77:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			String openFileName = AlApp.ourInstance.getOpenFileName();
			Intent props = new Intent(this, AlReader3Properties.class);
			props.putExtra("LAST", openFileName);
			props.putExtra("NA", true);
			startActivity(props);
			break;

		case 99:
			ProfileManager.toggleMargins(1);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			break;

		case 100:
			ProfileManager.toggleMargins(2);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			break;

		case 101:
			ProfileManager.toggleMargins(3);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			break;

		// Commands 88 and 89 set one or two pages; command 95 toggles between them.
		case 88:
		case 89:
			ProfileManager.setTwoPage(custom==89);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;

		case 95:
			ProfileManager.setTwoPage(ProfileManager.isTwoColumn() == 0);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;

		// Commands 91 and 106 start speech and differ only in startTTS's second argument; speech
		// releases keep-screen-on.
		case 91:
			if (TTSData.startTTS(this, true))
				setKeepScreen0(false);
			else
				Toast.makeText(
						this,
						getResources().getString(R.string.error_init_tts),
						Toast.LENGTH_SHORT).show();
			break;

		case 106:
			if (TTSData.startTTS(this, false))
				setKeepScreen0(false);
			else
				Toast.makeText(
						this,
						getResources().getString(R.string.error_init_tts),
						Toast.LENGTH_SHORT).show();
			break;

		case 62:
			addShortcutBook();
			break;

		case 67:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this,
					AlReader3GridOpenFile.class).putExtra("LAST", true),
					0);
			break;

		// Command 65 saves a quick bookmark from the working text, cut to 128 characters plus an
		// ellipsis; bit 0x800000 also marks the word.
		case 65:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			String q = AlApp.ourInstance.getWorkText(AlApp.linkPressed);
			if (q != null) {
				if (q.length() > 128)
					q = q.substring(0, 128) + "\u2026";
				if ((PrefManager.getInt(
						R.string.keyoptuser_custom) & 0x800000) != 0) {
					AlApp.addMarker(AlApp.linkPressed.word_start0, AlApp.linkPressed.word_end0, true);
					vis_text.setRecalc(1, -1, 0);
				}
				mAsyncTaskManager.setupTask(new Task(Task.TASK_SAVEBOOKMARK),
						q);
			}
			break;

		default:
			break;

		}

		return true;
	}

	/*
	 * Opens the slide menu or the popup menu in the given state
	 */
	private void showStartMenu(int kind) {
		// In slide mode, kind 0 toggles the drawer and other kinds open it in that state. The
		// popup menu is built anew each time, leaving fullscreen first on device kind 0.
		if (PrefManager.useSlideMenu()) {
			if (kind == 0 && slide_menu.isDrawerOpen(slide_list0)) {
				closeStartMenu();
			} else {
				slide_menu.openDrawer(slide_list0);
				slide_adapter.activateState(kind);
			}
		} else {
			if (AlApp.isDevice0() == 0)
				setFullScreen(false, false);

			if (customMenu != null)
				customMenu = null;

			customMenu = new AlCustomMenu2(this);
			customMenu.activateState(kind);
		}
	}

	/**
	 * Closes whichever start menu is in use; the popup is dismissed and dropped.
	 */
	private void closeStartMenu() {
		if (PrefManager.useSlideMenu()) {
			slide_menu.closeDrawer(slide_list0);
		} else {
			if (customMenu != null) {
				customMenu.dismiss();
				customMenu = null;
			}
		}
	}

	/**
	 * Handles keys in stages: the curl view's tap lock, the menu key, a deferred Back, speech
	 * volume, the debounce, app switch, Back, scan-code mapping, the key-to-action lookup and
	 * repeats. Each handled press sets keyDownPresent, so onKeyUp swallows its release.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("keydown1", Integer.toString(keyCode));
		if (glsfv != null && !glsfv.isTapsEnable()) {
			keyDownPresent = 1;
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showStartMenu(0);
			keyDownPresent = 1;
			return true;
		}

		if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
			keyDownPresent = 0;
			return true;
		}

		if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				TTSData
				.incVolume(this);
				keyDownPresent = 1;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				TTSData.decVolume(this);
				keyDownPresent = 1;
				return true;
			}
		}



		// Debounce: a first press counts only when more than 100 ms have passed since the last
		// accepted key, and a repeat only after 150 ms on kind 0 or 1000 ms elsewhere. For
		// example, after a key accepted at 1000, a press at 1080 is skipped and one at 1150 is
		// taken. A skipped press still runs the checks below, but no command.
		boolean process_key = true;
		if (event.getRepeatCount() == 0) {
			long ctime = event.getEventTime();
			if (ctime - lastkeyevent > 100) {
				process_key = true;
				lastkeyevent = ctime;
			} else {
				process_key = false;
			}
		} else {
			long ctime = event.getEventTime();
			if (ctime - lastkeyevent > ((AlApp.isDevice0() == 0) ? 150 : 1000)) {
				process_key = true;
				lastkeyevent = ctime;
			} else {
				process_key = false;
			}
		}


		if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			onCustomCommand(23, 0);
			keyDownPresent = 1;
			return true;
		}

		// With the deferred method, Back only records state 2 here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (NEW_METHOD_BACK_KEY) {
				keyDownPresent = 2;
				return true;
			}

			// Back first leaves the drawer, autoscroll, speech, dictionary or selection mode, and
			// does nothing more.
			if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
				slide_menu.closeDrawer(slide_list0);
				keyDownPresent = 1;
				return true;
			}

			if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS) {
				CustomAnimate.stopAS0();
				setKeepScreen0(isNeedKeepBacklight());

				AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
				vis_background.invalidate();

				return true;
			} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS) {
				TTSData.stopTTS0(this);
				vis_background.invalidate();
				keyDownPresent = 1;
				return true;
			} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
				AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
				vis_background.invalidate();
				return true;
			} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
				vis_text.clearSelect();
				return true;
			}

			// When Back has no bound action (0), keykey_backmenu decides on the first press. 1
			// steps back or shows dialog 8, and 2 steps back if possible. 3, and 2 with no
			// history, go to the platform; any other value shows dialog 7.
			if (PrefManager.getInt(R.string.keykey_back) == 0) {
				if (event.getRepeatCount() == 0) {
					int typeMenu = PrefManager.getInt(R.string.keykey_backmenu);
					switch (typeMenu) {
						case 1:
							if (AlStack.backwardEnable())
								onCustomCommand(27, 0);
							else
								showDialog(8);

							keyDownPresent = 1;
							return true;
						case 2:
							if (AlStack.backwardEnable()) {
								onCustomCommand(27, 0);
								keyDownPresent = 1;
								return true;
							}
						case 3:
							break;
						default:
							showDialog(7);
							keyDownPresent = 1;
							return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			}
		}

		// A key code of 0 is mapped from scan codes 105, 106, 125 and 126 to D-pad keys; other
		// scan codes go to the platform.
		if (keyCode == 0) {
			switch (event.getScanCode()) {
			case 126:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			case 125:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case 106:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case 105:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			default:
				return super.onKeyDown(keyCode, event);

			}
		}

		int action = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			action = PrefManager.getInt(R.string.keykey_back);
			break;

		case KeyEvent.KEYCODE_SEARCH:
			action = PrefManager.getInt(R.string.keykey_find);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			action = PrefManager.getInt(R.string.keykey_camera);
			break;

		// Key code 151 is handled only on device kind 4 and shares the key-7 binding.
		case 151:
			if (AlApp.isDevice0() != 4)
				return super.onKeyDown(keyCode, event);
			action = PrefManager.getInt(R.string.keykey_7);
			break;
		case KeyEvent.KEYCODE_7:
			action = PrefManager.getInt(R.string.keykey_7);
			break;
		case KeyEvent.KEYCODE_8:
			action = PrefManager.getInt(R.string.keykey_8);
			break;
		case KeyEvent.KEYCODE_9:
			action = PrefManager.getInt(R.string.keykey_9);
			break;

		case KeyEvent.KEYCODE_0:
			action = PrefManager.getInt(R.string.keykey_0);
			break;
		case KeyEvent.KEYCODE_1:
			action = PrefManager.getInt(R.string.keykey_1);
			break;
		case KeyEvent.KEYCODE_2:
			action = PrefManager.getInt(R.string.keykey_2);
			break;
		case KeyEvent.KEYCODE_3:
			action = PrefManager.getInt(R.string.keykey_3);
			break;
		case KeyEvent.KEYCODE_4:
			action = PrefManager.getInt(R.string.keykey_4);
			break;
		case KeyEvent.KEYCODE_5:
			action = PrefManager.getInt(R.string.keykey_5);
			break;
		case KeyEvent.KEYCODE_6:
			action = PrefManager.getInt(R.string.keykey_6);
			break;

		case KeyEvent.KEYCODE_FOCUS:
			action = PrefManager.getInt(R.string.keykey_focus);
			break;

		case KeyEvent.KEYCODE_ENTER:
			action = PrefManager.getInt(R.string.keykey_enter);
			break;

		case KeyEvent.KEYCODE_MENU:
			if (AlApp.in_fullscreen != 0 && APIWrap.togleActionBar(this)) {
				keyDownPresent = 1;
				return true;
			}
			action = 0;
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PAGE_UP:
		case 143:
			// Without touch, volume-up and page-up run the fixed command 19, and volume-down and
			// page-down run command 17. With touch, the volume bindings apply, and device kind 10
			// gives volume-up the minus binding.
			if (!AlApp.is_touch)
				action = 19;
			else {
				action = PrefManager.getInt(R.string.keykey_volplus);
				if (AlApp.isDevice0() == 10)
					action = PrefManager.getInt(R.string.keykey_volminus);
			}
			keyDownPresent = 1;
			break;
		// Without touch, D-pad keys first move the selection edges or the dictionary word, or step
		// between links on the page. Only when there is no link is the highlight cleared and the
		// bound action run.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else {
					if (AlApp.main_calc.isPrevLinkPresent()) {
						vis_text.setRecalc(1, -1, 0);
						return true;
					} else
						AlMarker.clear(AlApp.fMark0);
				}
			action = PrefManager.getInt(R.string.keykey_left);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case 144:
			if (!AlApp.is_touch)
				action = 17;
			else
				action = PrefManager.getInt(R.string.keykey_volminus);
			keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartInc(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else {
					if (AlApp.main_calc.isNextLinkPresent()) {
						vis_text.setRecalc(1, -1, 0);
						return true;
					} else
						AlMarker.clear(AlApp.fMark0);
				}
			action = PrefManager.getInt(R.string.keykey_right);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_SWITCH_CHARSET:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextEndInc();
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}

			action = PrefManager.getInt(R.string.keykey_down);
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_PICTSYMBOLS:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextEndDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}

			action = PrefManager.getInt(R.string.keykey_up);
			break;

		// Center without touch: selection mode opens dialog 14, dictionary mode runs command 45,
		// and otherwise a selected link is followed.
		case KeyEvent.KEYCODE_DPAD_CENTER:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					keyDownPresent = 1;
					showDialog(14);
					return true;
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
					action = 45;
					break;
				} else {
					if (AlApp.main_calc.isSelectedLinkPresent()) {
						keyDownPresent = 1;
						if (AlApp.main_calc.getPosLink(AlApp.linkPressed,
								AlApp.fMark0.startPos)) {
							AlMarker.clear(AlApp.fMark0);
							vis_text.linkPress(AlApp.linkPressed);
							return true;
						}
						AlMarker.clear(AlApp.fMark0);
						vis_text.setRecalc(1, -1, 0);
						return true;
					} else
						AlMarker.clear(AlApp.fMark0);
				}
			action = PrefManager.getInt(R.string.keykey_center);
			break;

		case KeyEvent.KEYCODE_SPACE:
			action = PrefManager.getInt(R.string.keykey_space);
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		// Unbound keys go to the platform; actions out of range are swallowed.
		if (action == 0)
			return super.onKeyDown(keyCode, event);

		if ((action < 1) || (action >= ActionCommand.allAction.length)) {
			keyDownPresent = 1;
			return true;
		}

		// On repeat, only actions with bit 0x400 in allAction repeat. Device kind 10 turns repeats
		// of keys 143 and 144 into the volume-plus binding. Kind 0 switches 17 and 19 to 24 and 25
		// after more than 10 repeats; other kinds switch at once and drop any other action.
		if (event.getRepeatCount() > 0) {
			if ((AlApp.isDevice0() == 10) && ((keyCode == 144) || (keyCode == 143))) {
				action = PrefManager.getInt(R.string.keykey_volplus);
				keyDownPresent = 1;
			} else {
				if ((ActionCommand.allAction[action] & 0x400) == 0) {
					keyDownPresent = 1;
					return true;
				}

				// repeated scroll commands switch to their quick variants
				if (AlApp.isDevice0() == 0) {
					repeat_key_count++;
					if (repeat_key_count > 10) {
						if (action == 17)
							action = 24;
						else if (action == 19)
							action = 25;
					}

				} else {
					if (action == 17)
						action = 24;
					else if (action == 19)
						action = 25;
					else {
						keyDownPresent = 1;
						return true;
					}
				}

			}
		} else {
			repeat_key_count = 0;
		}
		if (process_key)
			onCustomCommand(action, 0);

		keyDownPresent = 1;
		return true;
	}

	/**
	 * Swallows the release of any press that onKeyDown handled. For a deferred Back (state 2), it
	 * now does the Back work: it closes the drawer, leaves a special mode, or applies the
	 * Back-menu rules, where 2 does nothing without history.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("keyup1", Integer.toString(keyCode));
		if (keyDownPresent != 0) {
			if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
				if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
					slide_menu.closeDrawer(slide_list0);
				}

				if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());

					AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
					vis_background.invalidate();
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS) {
					TTSData.stopTTS0(this);
					vis_background.invalidate();
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
					AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
					vis_background.invalidate();
				} else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
					vis_text.clearSelect();
				} else if (PrefManager.getInt(R.string.keykey_back) == 0) {
					int typeMenu = PrefManager.getInt(R.string.keykey_backmenu);
					switch (typeMenu) {
						case 1:
							if (AlStack.backwardEnable())
								onCustomCommand(27, 0);
							else
								showDialog(8);
						break;
						case 2:
							if (AlStack.backwardEnable())
								onCustomCommand(27, 0);
							break;
						case 3:
							onCustomCommand(PrefManager.getInt(R.string.keykey_back), 0);
							break;
						default:
							showDialog(7);
						break;
					}
				}

			}

			keyDownPresent = 0;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// A stop has cleared TTSData: the completion of the utterance then being spoken ends here.
		if (TTSData.mTts == null) return;
		// Only "END MESSAGE" continues reading; any other id stops speech.
		if (utteranceId.contentEquals("END MESSAGE")) {
			int timer = PrefManager.getInt(R.string.keytts_timer);
			final long ctime = System.currentTimeMillis();

			// The timer is in seconds from TTSData.timestart, e.g. 600 stops speech with a message
			// after ten minutes.
			if (ctime - TTSData.timestart > timer * 1000) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TTSData.visTTS.stopTTS();

						Toast mes = Toast.makeText(AlApp.main_activity,
								getResources().getString(R.string.message_ttstimer_stop),
								Toast.LENGTH_SHORT);
						mes.show();
					}
				});
			} else {
				// continueTTS1 gives the next range to speak; currentVisual -1 means nothing is
				// left and speech stops.
				final TTSPoint cp = TTSData.continueTTS1();

				if (cp.currentVisual == -1) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TTSData.visTTS.stopTTS();
						}
					});

				} else {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// View changes run on the UI thread; the spoken range is highlighted
							// through fMark0.
							int ss = AlApp.main_calc.getStartPoint();
							int ee = AlApp.main_calc.getEndPoint();

							AlApp.fMark0.startPos = cp.speakStart;
							AlApp.fMark0.stopPos = cp.speakEnd;

							// When the range leaves the shown page, the view jumps to its start,
							// and while the screen is hidden the position is saved too; otherwise
							// the page is redrawn in place.
							if ((cp.speakStart < ss) || (cp.speakEnd > ee)) {
								vis_text.setRecalc(6, cp.speakStart, 0);
								if (!TTSData.isShow)
									AlApp.ourInstance.setBookPosition(1);
							} else {
								vis_text.setRecalc(6, ss, 0);
							}

						}
					});
				}
			}
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TTSData.visTTS.stopTTS();
				}
			});

		}
	}

}
