package com.obrovex.alr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Time;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obrovex.alreader.R;

import fi.harism.curl.CurlView;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener,
		TextToSpeech.OnUtteranceCompletedListener {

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
	 * Permission request codes start at 1000 so their results never collide with the REQUEST_
	 * codes 0 to 15.
	 */
	public static final int REQUEST_PERMISSION_ACTIVITY = 1001;
	public static final int REQUEST_PERMISSION = 1000;
	public static final int REQUEST_PERMISSION_TTS = 1002;

	public static final int DICTAN_ARTICLE_REQUEST_CODE = 100;

	public static final int SONY_DPAD_UP_SCANCODE = 105;
	public static final int SONY_DPAD_DOWN_SCANCODE = 106;
	public static final int SONY_DPAD_LEFT_SCANCODE = 125;
	public static final int SONY_DPAD_RIGHT_SCANCODE = 126;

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

	private static final int BRIGHTNESS_READINI = 0;
	private static final int BRIGHTNESS_VALUEPLUS = 2;
	private static final int BRIGHTNESS_VALUEMINUS = 3;
	private static final int BRIGHTNESS_TOSYSTEM = 4;

	private static long lastkeyevent = 0;

	/**
	 * Evaluated once at class load; true only for Samsung devices whose model contains "g891a".
	 */
	private static boolean NEW_METHOD_BACK_KEY = AlApp.getBuildField("MANUFACTURER").toLowerCase()
			.contentEquals("samsung") && AlApp.getBuildField("MODEL").toLowerCase().indexOf("g891a") != -1;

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

	private AsyncTaskManager mAsyncTaskManager;

	public CurlView glsfv = null;

	static AlFontParameters font_param = new AlFontParameters();

	private boolean DEBUG = true;

	protected LinearLayout slide_layout03;
	private ImageView slide_btn1, slide_btn2, slide_btn3, slide_btn4;
	public ImageView slide_btn5, slide_btn6;

	protected BrightLayout slide_list0;
	protected ListView slide_list02;
	protected DrawerLayout slide_menu;

	private SlideAdapter slide_adapter;

	public ClockFrame vis_background;

	public static boolean batteryCharge = false;
	public static int batteryLevel = 100;

	private int old_info_pos = -1;
	private int old_info_all = -1;

	private boolean newUpdatePosition = true;

	private Time statusTime = new Time(Time.getCurrentTimezone());

	BroadcastReceiver getBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

			batteryCharge = (status == BatteryManager.BATTERY_STATUS_CHARGING);
			// Multiplying before dividing keeps integer precision; level 45 of scale 50 gives 90,
			// and level 1 of scale 3 gives 33 rather than 0.
			batteryLevel = (100 * level / scale);

			// The first character is '~' when charging and a space otherwise, so "~90%" and " 90%"
			// have the same width.
			String b = String.format("%c%d%%", batteryCharge ? '~' : ' ', batteryLevel);
			vis_battery.setText(b);
			// The slide adapter can still be null here, so it is checked before use.
			if (PrefManager.useSlideMenu() && slide_adapter != null) {
				slide_adapter.setBatteryInfo(b);
			}
			vis_progress.setBattery(batteryLevel, batteryCharge);

			// Mode 4 never keeps the screen on, and the white theme keeps it on only in mode 3,
			// ignoring battery and tap time.
			if (AlApp.SCREEN_MODE == 4)
				setKeepScreen0(false);
			else if (PrefManager.isNeedWhiteTheme())
				setKeepScreen0(AlApp.SCREEN_MODE == 3);
			else {
				int tminute = PrefManager.getKeepBacklight0();

				// 255 stands for an unlimited backlight time
				if (tminute == 255)
					tminute = 99999;

				// Keeps the screen on in mode 3, or while charging or above 5% charge when the
				// last tap is within tminute minutes; tminute 5 allows 300000 ms, and 0 never
				// keeps it on.
				setKeepScreen0(AlApp.SCREEN_MODE == 3
						|| ((batteryCharge || (batteryLevel > 5)) && (tminute != 0) && 
						System.currentTimeMillis() - lastUserTapTime < tminute * 60000));
			}
		}
	};

	BroadcastReceiver getTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ProfileManager.useClockUnderText() && !PrefManager.isNeedWhiteTheme())
				vis_background.invalidate();

			statusTime.setToNow();
			
			// Zero-padded to two digits, so 9:05 shows as "09:05".
			String b =String.format("%02d:%02d", statusTime.hour, statusTime.minute); 
			vis_time.setText(b);
			if (PrefManager.useSlideMenu() && slide_adapter != null) {
				slide_adapter.setTimeInfo(b);
			}
			
			// The keep-screen state is re-evaluated each time this receiver fires, not only when
			// the battery state changes.
			setKeepScreen0(AlApp.SCREEN_MODE == 3 || isNeedKeepBacklight());
		}
	};

	private boolean stateWakeLock = false;

	private long lastUserTapTime = 0;

	private int backcolorold = -1;

	private Menu myMenu = null;
	private int gotoCurrentPosition = 0;

	private Handler newPosUIHandler = new Handler();
	Runnable mNewPos = new Runnable() {
		@Override
		public void run() {
			// -1 means no pending position; it is reset after use so the jump is applied once.
			if (AlApp.externalNewReadPoint != -1) {
				vis_text.setRecalc(6, AlApp.externalNewReadPoint, 0);
				AlApp.externalNewReadPoint = -1;
			}
		}
	};

	private final Handler handlerRE = new Handler();
	Runnable mRealExit = new Runnable() {
		@Override
		public void run() {
			AlApp.ourInstance.closeApplication();
			// The one-second pause happens only when the lowest two bits of this option equal 2.
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 3) == 2) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			finish();
			// finish() alone may leave the process running, so the process is ended explicitly.
			System.exit(0);
		}
	};

	private Bitmap shortcutBMP = null;
	private int shortcutWidth = -1;

	public AlCustomMenu2 customMenu = null;

	private int keyDownPresent = 0;
	private int repeat_key_count = 0;

}
