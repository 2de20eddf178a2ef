/*
 * Application object for an e-book reader. The constructor identifies the device from
 * android.os.Build fields and, where it applies, from the Onyx SDK. onCreate then sets up screen
 * metrics, button size, theme, locale, preferences and the shared book and database objects. After
 * that the class acts as a static hub: activities reach the open book (main_book), the position
 * calculator (main_calc), WorkDB and FavorDB through it. Many book accessors share one pattern.
 * They call lockBook(false) and, only if that succeeds, read the active AlFormats inside a try
 * block whose finally calls unlockBook, returning a default when the lock or the format is
 * missing. The reading position moves from main_calc into main_book.book_position, and
 * setBookPosition persists it to WorkDB. On exit it is also pushed to a marker file,
 * device-specific progress stores and a sync file or sync server.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obteVo.ALHyphen;
import com.obrovex.alreader.R;
import com.obrovex.enjine.AlFileList;
import com.obrovex.formats.AlBook;
import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlContent;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.Base32Hex;
import com.obrovex.util.SonyBookSelector;
import com.onyx.android.sdk.data.cms.OnyxBookProgress;
import com.onyx.android.sdk.data.cms.OnyxCmsCenter;
import com.onyx.android.sdk.data.cms.OnyxHistoryEntryHelper;
import com.onyx.android.sdk.data.cms.OnyxMetadata;
import com.onyx.android.sdk.device.DeviceInfo;
import com.onyx.android.sdk.device.IDeviceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Android creates one Application per process and runs this constructor before onCreate. The
 * constructor stores the instance in ourInstance, so static helpers such as isNetworkAvailable and
 * copyFromAsert2Card1 can reach a Context.
 */
public class AlApp
		extends Application
{
	private static final String	PATH_ROOT = "/";

	public static final boolean DEBUG_DRAW = false;

	/**
	 * These directory names are relative. Callers prefix them with the catalog path from
	 * PrefManager, so myDIRCite becomes "<catalog>AlReader/sync/cites/" and myDIRTmp becomes
	 * "<catalog>AlReader/tmp/".
	 */
	public final static String  myDIR = "AlReader";
	public final static String  myDIRTmp = myDIR + "/tmp/";
	public final static String  myDIRDownload = "/Download/";
	public final static String  myDIREdit = myDIR + "/editors/";
	public final static String  myDIRSync0 = myDIR + "/sync/";
	public final static String  myDIRCite = myDIRSync0 + "cites/";
	public final static String  myDIRBackup = myDIR + "/backup/";

	/**
	 * Shared holder for text taken from the book for editing; compareEditText and saveEditFile
	 * both work on this instance.
	 */
	public final  static AlLinkPressed	linkPressed = new AlLinkPressed();

	public static final String ExtStorage = Environment.getExternalStorageDirectory().getPath();

	public static final int IS_API = Build.VERSION.SDK_INT;

	public static int externalNewReadPoint = -1;

	/**
	 * Set by the constructor to 2 or 1 for specific model strings when the DEVICE_NOOK_TOUNCH
	 * branch matches; otherwise it stays 0.
	 */
	public static int NOOK120 = 0;
	public static boolean USE_OPENGL = false;

	/**
	 * Device codes; getDevName maps each one to a label. Codes 10 and 11 are declared further
	 * down, out of numeric order, but every value is distinct.
	 */
	public static final int DEVICE_ALL = 0;
	public static final int DEVICE_SONY_PRST1 = 1;
	public static final int DEVICE_NOOK_TOUNCH = 2;
	public static final int DEVICE_ONYX2 = 3;
	public static final int DEVICE_TEXET138 = 4;
	public static final int DEVICE_TOLINO = 5;
	public static final int DEVICE_TEXET176FL = 6;
	public static final int DEVICE_TEXET4N = 7;
	public static final int DEVICE_ONYX4 = 8;
	public static final int DEVICE_EPDUNIVERSAL = 9;
	public static final int DEVICE_ARTATECH_NEW = 12;

	public static final int DEVICE_NOOK3_ = 11;
	public static final int DEVICE_TEXET4R = 10;

	public static final int NOOK_OLD = 0;
	public static final int NOOK_NEW = 1;
	public static final int NOOK_GL = 2;

	public static final int DEVICE_TEST = 999;

	static public String lastLoadFileName = null;

	public final static int	SCREEN_MODE_TEXT = 0;
	public final static int	SCREEN_MODE_DICT = 1;
	public final static int	SCREEN_MODE_SELECT = 2;
	public final static int	SCREEN_MODE_AS = 3;
	public final static int	SCREEN_MODE_TTS = 4;

	/**
	 * While this equals SCREEN_MODE_SELECT, getSourceText and getWorkText take their range from
	 * the selection marker fMark0 instead of the visible page.
	 */
	public static int SCREEN_MODE = SCREEN_MODE_TEXT;

	public static final ArrayList<AlFileList> zipList = new ArrayList<AlFileList>();
	
	public static int vm_heap = 0;

	/**
	 * The default is true. The constructor sets it false only for DEVICE_TEXET138, or from the
	 * Onyx touch-type query.
	 */
	public static boolean is_touch = true;
	public static boolean is_backlight = false;

	/**
	 * Written only by the constructor and read through isDevice0, so the device class is fixed for
	 * the life of the process.
	 */
	private static int device;
	public static long deviceID;

	/**
	 * Any code outside the known set, including one written by mistake, yields the label "error".
	 */
	public static final String getDevName() {
		switch (device) {
			case 999: return "TEST";
			case 0: return "ALL";
			case 1: return "SONY T1/2";
			case 2: return "NST";
			case 3: return "ONYX2";
			case 4: return "T138";
			case 5: return "TOLINO";
			case 6: return "T176";
			case 7: return "TN";
			case 8: return "ONYX4";
			case 9: return "UNIVERSAL";
			case 10: return "TR";
			case 11: return "Nook Glowlight 3";
			case 12: return "Arta NEW";
			default:
				return "error";
		}
	}
	public static DisplayMetrics main_metrics = null;
	public static calcVisual main_calc = null;
	/**
	 * Screen-quality level 0, 1 or 2, chosen in onCreate from density and physical size.
	 */
	public static int main_fine = 0;
	/**
	 * Physical screen diagonal in inches, computed in onCreate from pixel counts divided by
	 * densityDpi.
	 */
	public static double main_diagonal = 0;
	public static AlBook main_book;
	public static String main_lang = null;

	public static CatalogDB main_library;
	public static Context main_context;
	public static Resources main_resource;
	public static String TaskResult = null;
	/**
	 * True whenever the constructor recognised any specific device, meaning device is not
	 * DEVICE_ALL.
	 */
	public static boolean isNeedWhite1 = false;
	public static int heapSize = 0;
	
	public static int colorMainBack = Color.BLACK;
	public static int colorMainText = Color.WHITE;
	
	public static boolean isInverse1 = false;

	public static int NonCompatDendityDPI = 0;

	public static int in_fullscreen = -1;

	public static boolean lock_touch = false;

	
	public static WorkDB main_DB;
	public static FavorDB main_favor;

	/**
	 * Opens FavorDB lazily on first use, passing 4 to the constructor from API 14 up and using the
	 * no-argument constructor below that. The instance is kept until closeMainFavor.
	 */
	public static final FavorDB getMainFavor() {
		if (main_favor == null) {
			if (IS_API >= 14)
				main_favor = new FavorDB(4);
			else
				main_favor = new FavorDB();
		}
		return main_favor;
	}


	/**
	 * After this call the next getMainFavor opens a new FavorDB. onCreate also nulls main_favor so
	 * the first access reopens it.
	 */
	public static final void closeMainFavor() {
		if (main_favor != null) {
			main_favor.close();
			main_favor = null;
		}
	}

	public static AlReader3Activity main_activity;

	public static AlApp ourInstance;

	public static syncPosStruct main_sync0;

	/**
	 * Pads the current millisecond clock to 18 characters with leading spaces, so a 13-digit value
	 * gets five spaces. Stamps of the same width then sort as text in time order.
	 */
	public static final String shtampTime() {
		return String.format("%18d", System.currentTimeMillis());
	}	
	public int button_size = 36;

	/**
	 * Reads a public static String field of android.os.Build by name through reflection. Any
	 * failure, such as a field absent on this API level, gives "". A field that holds null comes
	 * back as null, which is why BRAND is null-checked below.
	 */
	public static final String getBuildField(String fieldName) {
		try {
			Field field = android.os.Build.class.getField(fieldName);
			return (String) field.get(null);
		} catch (Exception ignored) {}
		return "";
	}

	public static AlApp getOurInstance() {
		return ourInstance;
	}

	/**
	 * Runs before onCreate, so device detection here relies only on Build fields and the Onyx SDK
	 * queries, not on preferences.
	 */
	public AlApp() {
		super();

		ourInstance = this;
		device = DEVICE_ALL;


		try {
			// MANUFACTURER, MODEL, DEVICE and BRAND are read once. The checks below lower-case
			// them as each comparison requires; model comparisons for some devices stay
			// case-sensitive.
			String	m = AlApp.getBuildField("MANUFACTURER");
			String 	m1 = AlApp.getBuildField("MODEL");
			String 	m2 = AlApp.getBuildField("DEVICE");
			String 	m3 = AlApp.getBuildField("BRAND");
			if (m3 == null) m3 = "*";

			// All three strings must match exactly after lower-casing, except the model, which is
			// compared as written.
			boolean 	is_TE =
					m.toLowerCase().contentEquals("artatech") &&
							m1.contentEquals("inkbook explore") &&
							m3.toLowerCase().contentEquals("inkbook")
					;
			boolean	is_NS = m.toLowerCase().contentEquals("barnesandnoble") && m2.toLowerCase().contentEquals("zoom2");
			boolean is_S1 = m.toLowerCase().contentEquals("sony") && m1.startsWith("PRS-T");
			// The model alone is enough to classify these two models, whatever the manufacturer or
			// device string is.
			is_NS = is_NS || m1.contentEquals("BNRV510") || m1.contentEquals("BNRV520");


			if (m.toLowerCase().contentEquals("smartdevices") && m1.toLowerCase().startsWith("z1")) {
				m2.toLowerCase().startsWith("s2122b");
			}


			boolean is_T1 = (m2.toLowerCase().contentEquals("texet") && m1.toLowerCase().contentEquals("rk29sdk"));

			boolean is_T4 = (m1.toLowerCase().contentEquals("trekstor") && m2.toLowerCase().contentEquals("rk29sdk")) ||
					(m1.toLowerCase().contentEquals("bk6024l") && m2.toLowerCase().contentEquals("texet")) ||
					(m1.toLowerCase().contentEquals("tb-176fl") && m2.toLowerCase().contentEquals("tb-176fl")) ||
					(m1.toLowerCase().contentEquals("tb-156hd") && m2.toLowerCase().contentEquals("tb-156hd"))
					;

			boolean	is_T176fl = (m1.toLowerCase().contentEquals("tb-576hd") && m2.toLowerCase().contentEquals("tb-576hd"));

			// OpenGL is enabled for every device except one manufacturer string, matched exactly
			// and case-sensitively.
			USE_OPENGL = true;
			if ("Xiaomi".contentEquals(m)) {
				USE_OPENGL = false;
			}
			// The checks run in this order and the first match decides the device code, so a
			// device matching is_TE never reaches the later branches.
			if (is_TE) {
				device = DEVICE_ARTATECH_NEW;
			} else if (is_NS) {
				device = DEVICE_NOOK_TOUNCH;

				// The NOOK120 level is 2 for the three BNRV5xx models, 1 for BNRV300 and BNRV350,
				// and stays 0 for other models that matched is_NS.
				if ((m1.contentEquals("BNRV500") || m1.contentEquals("BNRV510") || m1.contentEquals("BNRV520"))) {
					NOOK120 = 2;
				} else if (m1.contentEquals("BNRV300") || m1.contentEquals("BNRV350")) {
					NOOK120 = 1;
				}
			} else if (is_S1) {
				device = DEVICE_SONY_PRST1;
				
			} else if (is_T1) {
				device = DEVICE_TEXET138;
				is_touch = false;
			} else if (is_T176fl) {
				is_backlight = true;
				// Below API 14 both of these branches fall back to DEVICE_TEXET176FL. From API 14
				// they split into DEVICE_TEXET4R and DEVICE_TEXET4N.
				device = (IS_API < 14 ? DEVICE_TEXET176FL : DEVICE_TEXET4R);
			} else if (is_T4) {
				is_backlight = true;
				device = (IS_API < 14 ? DEVICE_TEXET176FL : DEVICE_TEXET4N);
			} else {
				is_touch = main_resource.getBoolean(R.bool.hasTouch);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Second detection pass: BRAND is compared case-insensitively to five names, and
		// MANUFACTURER is tried only when BRAND does not match.
		boolean is_onyx = false;

		try {
			String	m3 = AlApp.getBuildField("BRAND");
			is_onyx = m3.equalsIgnoreCase("Onyx") ||
						m3.equalsIgnoreCase("Onyx-Intl") ||
					m3.equalsIgnoreCase("Artatech") ||
					m3.equalsIgnoreCase("CasaDeLiBro") ||
					m3.equalsIgnoreCase("MacCentre");
			if (!is_onyx) {
				m3 = AlApp.getBuildField("MANUFACTURER");
				is_onyx = m3.equalsIgnoreCase("Onyx") ||
						m3.equalsIgnoreCase("Onyx-Intl") ||
						m3.equalsIgnoreCase("Artatech") ||
						m3.equalsIgnoreCase("CasaDeLiBro") ||
						m3.equalsIgnoreCase("MacCentre");
			}


		} catch (Exception ignored) { }

		// The Onyx path runs only when no earlier rule set a device code and the API is 8 or
		// higher, so a model already classified above is never overridden.
		if (is_onyx && (device == DEVICE_ALL) && (IS_API >= 8)) {
			try {
				// Only e-ink screens are classified. A failing touch query leaves touch enabled
				// and a failing front-light query leaves backlight off, so one SDK failure does
				// not block the others.
				if (DeviceInfo.currentDevice.isEInkScreen()) {

					try {
						is_touch = DeviceInfo.currentDevice.getTouchType(this) != IDeviceFactory.TouchType.None;
					} catch (Exception ignored) {
						is_touch = true;
					}

					try {
						is_backlight = DeviceInfo.currentDevice.hasFrontLight(this);
					} catch (Exception ignored) {
						is_backlight = false;
					}
					try {
						device =  (IS_API < 14 ? DEVICE_ONYX2 : DEVICE_ONYX4);
					} catch (Exception ignored) { }
				}
			} catch (Exception ignored) {
			}
		}
		// The try wrapper cannot change the result: isFull is simply whether a device code other
		// than DEVICE_ALL was assigned.
		boolean isFull = true;

		try {
			isFull = device != DEVICE_ALL;
		} catch (Exception e) {
			e.printStackTrace();
		}


		isNeedWhite1 = isFull;

		AlStack.clearStack();
	}


	public static int isDevice0() {
		return device;
	}

	/**
	 * Text-to-speech counts as unavailable on exactly five device codes and as available on every
	 * other code, including DEVICE_ALL.
	 */
	static public boolean isTTSPresent() {
		return !(isDevice0() == DEVICE_NOOK_TOUNCH || isDevice0() == DEVICE_TEXET138 ||
				 isDevice0() == DEVICE_TEXET4N || isDevice0() == DEVICE_TEXET4R ||
				 isDevice0() == DEVICE_TEXET176FL);
	}


	/**
	 * True when the language of the application's current configuration equals lang, ignoring
	 * case.
	 */
	public boolean useLand(String lang) {
		return (getBaseContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(lang));
	}
	
	/**
	 * Applies the language saved in preferences to the application (activity null) or to a single
	 * activity. main_lang records the language the application started with, and it is only
	 * updated on the application path.
	 */
	public void verifyAndSetLocale(Activity activity) {
        if (activity == null && main_lang == null) {
      		main_lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        }
	
		// A null preference value passes the early checks, because equalsIgnoreCase on a literal
		// returns false for null, and is then stopped by the null check below.
		String language =  PrefManager.getString(R.string.keylocal);
		// these locales are skipped before API 10
		if ("el".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("uk".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("be".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("pl".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("bg".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("tr".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("az".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("hu".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("sk".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("cs".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("ro".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("it".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("pt".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		if ("ar".equalsIgnoreCase(language) && IS_API < 10) {
			return;
		}
		// Only these twenty language codes are applied. Any other stored value leaves the current
		// locale as it is.
		if (language != null &&
				(language.equalsIgnoreCase("en") || language.equalsIgnoreCase("ru") ||
					language.equalsIgnoreCase("el") || language.equalsIgnoreCase("de") ||
					language.equalsIgnoreCase("be") || language.equalsIgnoreCase("zh") ||
					language.equalsIgnoreCase("pl") ||
					language.equalsIgnoreCase("tr") || language.equalsIgnoreCase("bg") ||
					language.equalsIgnoreCase("az") || language.equalsIgnoreCase("hu") ||
					language.equalsIgnoreCase("es") || language.equalsIgnoreCase("sk") ||
					language.equalsIgnoreCase("cs") || language.equalsIgnoreCase("fr") ||
					language.equalsIgnoreCase("ro") || language.equalsIgnoreCase("pt") ||
					language.equalsIgnoreCase("ar") || language.equalsIgnoreCase("it") ||
					language.equalsIgnoreCase("uk")
				)) {

			String lang = (activity == null ? getBaseContext().getResources().getConfiguration().locale.getLanguage() :
											  activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());
			// The configuration is rebuilt only when the wanted language differs from the current
			// one, which avoids a resource reload on every call.
			if (! language.equalsIgnoreCase(lang)) {
				Locale locale = new Locale(language);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				
				// The application path also refreshes main_lang. The activity path only updates
				// that activity's resources.
				if (activity == null) {
					getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());					
					main_lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
				} else {
					activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
				}
			}
		}
	}
	/**
	 * Reapplies the chosen language after each configuration change, since the new configuration
	 * carries the system locale.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		verifyAndSetLocale(null);
	}

	public int getCoverWidthNormal() {
		return button_size;
	}

	/**
	 * Cover width depends on the cover preference (1 to 3) and on whether a specific device was
	 * detected. For example, with button_size 72 and mode 2, a detected device gets 144 and
	 * DEVICE_ALL gets 108. Any other mode returns button_size.
	 */
	public int getCoverWidthFull() {
		switch (PrefManager.isCoverShow()) {
			case 1:
				if (isDevice0() != DEVICE_ALL) {
					return (int) (button_size * 1.5);
				}
				return button_size;
			case 2:
				if (isDevice0() != DEVICE_ALL) {
					return (int) (button_size * 2);
				}
				return (int) (button_size * 1.5);
			case 3:
				if (isDevice0() != DEVICE_ALL) {
					return (int) (button_size * 3);
				}
				return button_size << 1;
		}
		return button_size;
	}

	public int getCoverWidthForNet() {
		if (isDevice0() != DEVICE_ALL) {
			return (int) (button_size * 1.5);
		}
		return button_size;
	}

	/**
	 * Height is one and a half times the width, using a shift: a width of 54 gives 54 + 27 = 81.
	 */
	public int getCoverHeightForNet() {
		return getCoverWidthForNet() + (getCoverWidthForNet() >> 1);
	}

	public int getCoverHeightNormal() {
		return button_size;
	}

	/**
	 * The same 3:2 ratio as the network cover: a width of 144 gives a height of 216.
	 */
	public int getCoverHeightFull() {
		return getCoverWidthFull() + (getCoverWidthFull() >> 1);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The resource, context, WorkDB and sync holders are created first, because the
		// preference, theme and locale steps below depend on them.
		main_resource = getApplicationContext().getResources();
		main_context = getApplicationContext();
		main_DB = new WorkDB();
		main_sync0 = new syncPosStruct();

		Base32Hex.decode2int("0065", false);
		Base32Hex.decode2int("0072", false);
		Base32Hex.decode2int("00GH", false);
		Base32Hex.decode2int("0176", false);

		// Maximum heap in megabytes: 268435456 bytes >> 20 gives 256.
		heapSize=(int)(Runtime.getRuntime().maxMemory()>>20);

		main_metrics= main_context.getResources().getDisplayMetrics();

		// Width and height are converted to inches before Pythagoras is applied. A 1080x1920
		// screen at 480 dpi gives 2.25 and 4.0, so the diagonal is about 4.59.
		double y = main_metrics.heightPixels/(double)main_metrics.densityDpi;
		double x = main_metrics.widthPixels/(double)main_metrics.densityDpi;
		main_diagonal = Math.sqrt(y*y + x*x);
		
		NonCompatDendityDPI = main_metrics.densityDpi;

		// Level 2 needs at least 240 dpi on a screen of 7 inches or more. Otherwise level 1 needs
		// a short side over 480 pixels at no more than 160 dpi, and level 2 needs a long side over
		// 960 pixels at no more than 240 dpi. The 1080x1920 at 480 dpi example matches none of
		// these and stays at 0.
		if (main_metrics.densityDpi >= 240 && main_diagonal >= 7.0) {
			main_fine = 2;
		} else {
			if (Math.min(main_metrics.heightPixels, main_metrics.widthPixels) > 480 && main_metrics.densityDpi <= 160) {
				main_fine = 1;
			} else if (Math.max(main_metrics.heightPixels, main_metrics.widthPixels) > 960  && main_metrics.densityDpi <= 240) {
				main_fine = 2;
			}
		}

        // The thresholds are the standard density buckets (480, 320, 240, 160). Any density above
        // 160 and below 320 gets 72, so a 213 dpi screen also gets 72, and densities below 160 get
        // 36.
        if (main_metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
        	button_size = 144;
        } else if (main_metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
        	button_size = 96;
        } else if (main_metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
        	button_size = 72;
        } else if (main_metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
        	button_size = 72;
        } else if (main_metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
        	button_size = 48;
        } else {
        	button_size = 36;
        }

        // All preferences are loaded here, before the device id, theme and locale are read from
        // PrefManager below.
        PrefManager.read_all(true);

		deviceID = PrefManager.getLong(R.string.keymain_id);
		// The white e-ink theme takes precedence over the inverse theme. Only the inverse branch
		// sets isInverse1.
		if (PrefManager.isNeedWhiteTheme()) {
			setTheme(R.style.ThemeALREINK);
		} else if (PrefManager.isThemeInverse(true)) {
			setTheme(R.style.ThemeALRInverse);
			isInverse1 = true;
		} else {
			setTheme(R.style.ThemeALRMain);
		}
		// Called with null, so it fills main_lang, which the hyphenation check below reads.
		verifyAndSetLocale(null);

		PrefManager.makeBackup(true, null);
		ProfileManager.emptycall();
		
		 // The shared book and calculator exist only from this point on, so every book accessor
		 // needs onCreate to have run.
		 main_book = new AlBook();
		 main_calc = new calcVisual(0);
		 
		 main_favor = null;
		 main_library = null;

		 // Hyphenation data is reloaded only when the starting language is "ru". Any exception,
		 // such as one from a null main_lang, is caught and only printed.
		 try {
			 if (main_lang.contentEquals("ru"))
			 	ALHyphen.reinit_hyph(this, 1);
		 } catch (Exception e) {
		 	e.printStackTrace();
		 }
	}

	/**
	 * The position is saved through main_DB before main_DB is closed. Preferences are written in
	 * between.
	 */
	public void closeApplication() {
		setBookPosition(1);
		
		PrefManager.write_all();

		main_DB.close();
	}


	/**
	 * Returns the previously opened book's path if that file still exists and is readable,
	 * otherwise null. A stored name such as "/sd/a.zip:inner.fb2" is cut at the first ':' to
	 * "/sd/a.zip", the file that is checked.
	 */
	public static final String openPrevBook() {
		String result = null;

		int id = main_DB.getPrevBookID();

		if (id != -1) {
			DBBookInfo info = main_DB.getBookInfo1(id);

			if (info != null && info.fullName != null && info.fullName.length() > 0) {
				result = info.fullName;
				int index = result.indexOf(':');
				if (index != -1)
					result = result.substring(0, index);
				File file = new File(result);
				if (file.exists() && file.canRead())
					return result;
			}
		}

		return null;
	}

	/**
	 * Typical accessor: it returns false when the lock is refused or no format is active.
	 * isEdit(true) is asked here, while canEditable asks isEdit(false).
	 */
	public boolean canViewSource() {
		boolean result = false;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.isEdit(true);
		} finally {
			unlockBook();
		}

		return result;
	}

	public boolean canEditable() {
		boolean result = false;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = b.isEdit(false);
			} finally {
				unlockBook();
			}

		return result;
	}

	/**
	 * Exceptions from the format's table extraction are caught, so a failed or missing table
	 * yields null.
	 */
	public String getTableBody(int position) {
		String result = null;
		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null) {
				try {
					result = b.getTableBody(position, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			unlockBook();
		}

		return result;
	}

	/**
	 * Resolves a named link in the open book to its start position, or -1 when there is no book,
	 * no such link or the lock is refused.
	 */
	public int getInternalLink0(String lnk) {
		int result = -1;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null) {
				AlLink link = b.getLinkByName0(lnk, false);
				if (link != null)
					result = link.positionS;
			}
		} finally {
			unlockBook();
		}

		return result;
	}

	public boolean canChangeCP() {
		boolean result = false;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.canChangeCP();
		} finally {
			unlockBook();
		}

		return result;
	}
	
	public void resetArchiveName()	{
		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				b.resetArchiveName();
		} finally {
			unlockBook();
		}
	}

	/**
	 * The only accessor here that calls lockBook(true). currentVisual becomes 0 when the format
	 * supplied a next speech point, and -1 when it did not or the lock was refused.
	 */
	public void getNextPointTTS(TTSPoint tts) {
		boolean result = false;

		if (lockBook(true))
			try {
				AlFormats b = getBookFormat();

				if (b != null) {
					result = b.getNextPointTTS(tts);
				}
			} finally {
				unlockBook();
			}

		tts.currentVisual = (!result ? - 1 : 0);
		if (tts.currentVisual == -1) {
			tts.currentVisual += 1;
			tts.currentVisual -= 1;
		}
	}

	/**
	 * Saves the position with id -1, where setBookPosition passes book_idbase0. It then closes the
	 * database and writes preferences before the superclass call.
	 */
	@Override
	public void onTerminate() {
		if (lockBook(false))
			try {
				AlFormats form = getBookFormat();
				if (form != null)
					main_DB.saveFileInfo01(-1, main_book.book_public, main_book.book_position, form.getTune(), form.getCP0(), form.getSize());
			} finally {
				unlockBook();
			}

		main_DB.close();
		PrefManager.write_all();

		super.onTerminate();
	}
	
	public static void registerActivity(AlReader3Activity activity) {
		main_activity = activity;
	}
	
	public static void setHeaderMargins0(int l, int t, int r, int b) {
		if (main_activity != null)
			main_activity.setHeaderMargins(l, t, r, b);
	}
	
	/**
	 * The sync state is reset before reading, so a missing file, refused lock or read error leaves
	 * it empty.
	 */
	public void readSyncFile() {
		main_sync0.reset();
		
		if (lockBook(false)) {
			try {
				readSyncFile0();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				unlockBook();
			}
		}
	}

	/**
	 * Returns true if the connectivity check itself throws, so callers go ahead and attempt the
	 * network call in that case.
	 */
	public static boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getOurInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			return activeNetInfo != null && activeNetInfo.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Synchronous fetch of the remote position for the current book, with 5-second connect and
	 * socket timeouts. The result reaches main_sync0 only on HTTP 200 with a body; no connection
	 * or any exception marks it as a connect error.
	 */
	public void readSyncNet1() {		
		main_sync0.reset();

	    String id1 = AlBook.getValidNetNameUser(PrefManager.getString(R.string.keysync_syncnet));
		try {
			
			if (isNetworkAvailable()) {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 5000;
				HttpConnectionParams.getConnectionTimeout(httpParameters);
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				// The query sends the sync user id from preferences, the URL-encoded book file key
				// book_files0 and a fixed application tag.
				HttpPost httpPost = new HttpPost("http://reader-sync.example/aldb/index2.php?o=get&u=" + id1 + "&p=null&n=" + URLEncoder.encode(main_book.book_files0) + "&a=AlReader");

				HttpResponse response = httpClient.execute(httpPost);
				if (response.getStatusLine() != null) {
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						if (entity != null)
							main_sync0.scanNet(EntityUtils.toString(entity));
		             }
				}
			}
			else 
				main_sync0.setErrorNoConnect();
				
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("readsync", "except");
			main_sync0.setErrorNoConnect();
		}
		
	}

	/**
	 * Copies a content URI to a local file and returns its path, or null when copying fails. The
	 * name and size come from OpenableColumns, and the file goes to the download folder or the
	 * app's first external files directory.
	 */
	public String saveContent2File2(String uri, Activity activity) throws IOException
	{
		String	sourcename = null;
		long	sourcesize = 0;

		Uri orig = Uri.parse(uri);

		ContentResolver contentResolver = activity.getContentResolver();

		Cursor cursor = null;
		try {
			 // A null cursor or a missing row throws here and is caught. The name then comes from
			 // the URI's last path segment.
			 cursor = contentResolver.query(orig, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);

			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			cursor.moveToFirst();
			if (sizeIndex >= 0) {
				sourcesize = cursor.getLong(sizeIndex);
				Log.e("contName0", Long.toString(sourcesize));
			}

			if (nameIndex >= 0) {
				sourcename = cursor.getString(nameIndex);
				Log.e("contName1", (sourcename == null ? "XX" + "null" : sourcename));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cursor != null) {
			cursor.close();
		}

		if (sourcename == null) {
			sourcename = orig.getLastPathSegment();
			Log.e("contName2", (sourcename == null ? "null" : sourcename));
		}

		// Drops any directory part, so a provider name containing slashes cannot point outside the
		// target folder.
		sourcename = getFileNameOnly(sourcename);

		// Names without an extension get a prefix of hex size and hex time: a 4096-byte source
		// called "doc" becomes "1000doc", then "<hex millis>1000doc".
		if (sourcename == null || !sourcename.contains(".")) {
			if (sourcesize >= 0) {
				sourcename = Long.toHexString(sourcesize) + (sourcename == null ? "" : sourcename);
			}
			sourcename = Long.toHexString(System.currentTimeMillis()) + sourcename;
		}

		// The download path is used only if it is a writable directory. Otherwise the first
		// external files directory is used, or "/sdcard/" if none is returned.
		File sdcard = new File(PrefManager.getDownloadPath());
		if (sdcard.isDirectory() && sdcard.canWrite()) {
			sourcename = PrefManager.getDownloadPath() +  (sourcename == null ? "_" : sourcename);
		} else {
			File[] filesDirs = activity.getExternalFilesDirs(null);
			if (filesDirs == null)
				filesDirs = new File[] {new File("/sdcard/")};
			sourcename = filesDirs[0].getAbsolutePath() + '/' +  (sourcename == null ? "_" : sourcename);
		}

		File ff = new File(sourcename);
		// An existing readable file is reused when its length matches the provider's size, or when
		// the size is unknown (0), which avoids a second copy.
		if (ff.exists() && ff.canRead() && ff.isFile() && ((sourcesize == 0) || ff.length() == sourcesize)) {
			Log.e("contName3", "file exists " + Long.toString(ff.length()));
			return sourcename;
		}
		Log.e("contName4", "file loading...");

		// Copies the stream in 4 KB chunks until read returns 0 or less. The running total is only
		// logged.
		try {
			InputStream stream_in = contentResolver.openInputStream(orig);
			if (stream_in != null) {
				FileOutputStream stream_out = new FileOutputStream(ff);

				int len = 0;
				int len_total = 0;
				byte [] buffer = new byte [4096];

				do {
					len = stream_in.read(buffer);
					if (len > 0) {
						len_total += len;
						stream_out.write(buffer, 0, len);
					}
				} while (len > 0);


				stream_out.close();
				stream_in.close();
				Log.e("contName5", Integer.toString(len_total));
				return sourcename;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("contName6", "except load");
		return null;
	}

	/**
	 * Simpler variant: the name comes straight from DISPLAY_NAME under the download path, and any
	 * existing readable file of that name is returned without comparing sizes.
	 */
	public String saveContent2File(Uri orig, Activity activity) throws IOException
	{
		ContentResolver contentResolver = activity.getContentResolver();

		Cursor cursor = contentResolver.query(orig, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);

		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

		cursor.moveToFirst();
		String sourcename = PrefManager.getDownloadPath() +  getFileNameOnly(cursor.getString(nameIndex));
		Long sourcesize = cursor.getLong(sizeIndex);

		// Without a '.' anywhere in the built path, the name is replaced by the hex of the current
		// time.
		if (sourcename == null || !sourcename.contains(".")) {
			sourcename = Long.toHexString(System.currentTimeMillis());
		}

		try {
			InputStream stream = contentResolver.openInputStream(orig);
			if (stream != null) {
				File ff = new File(sourcename);
				if (ff.exists() && ff.canRead() && ff.isFile()) {
					stream.close();
					return sourcename;
				}

				FileOutputStream stream_ = new FileOutputStream(ff);

				int len = 0;
				byte [] buffer = new byte [1024];

				do {
					len = stream.read(buffer);
					if (len > 0)
						stream_.write(buffer, 0, len);
				} while (len > 0);


				stream_.close();
				stream.close();
				return sourcename;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the last path component, so "a/b/c.txt" gives "c.txt"; null stays null.
	 */
	private static String getFileNameOnly(String name) {
		return name == null ? null : new File(name).getName();
	}

	/**
	 * The local sync file is "<catalog>AlReader/sync/<book_files0>". One read of at most 64 bytes
	 * is handed to scanFile, with len -1 for an empty file.
	 */
	private void readSyncFile0() throws IOException {
		File file = new File(PrefManager.getString(R.string.keymain_catalog) + myDIRSync0 + main_book.book_files0);

		if (file.exists()) {
			FileInputStream stream = new FileInputStream(file);

			byte [] buffer = new byte[64];
			int len = stream.read(buffer);
			
			main_sync0.scanFile(buffer, len);
		}
	}

	/**
	 * Sync mode is the low two bits of a preference: 1 writes the local sync file and 2 posts to
	 * the server. A manual call always uses mode 2, and modes 0 and 3 write nothing.
	 */
	public void writeSyncPos1(boolean is_manual) throws IOException {
		int TType = PrefManager.getInt(R.string.keyoptuser_custom2);
		TType = TType & 3;

		if (is_manual)
			TType = 2;

		if (TType == 1) {
			// The local record is "#<device id>#<start point>", for example "#42#1234". It
			// replaces the file's previous contents.
			String outString = "#" + Long.toString(PrefManager.getLong(R.string.keymain_id)) + "#" + main_calc.getStartPoint();

			File file = new File(PrefManager.getString(R.string.keymain_catalog) + myDIRSync0 + main_book.book_files0);
			if (!file.exists()) {
				file.createNewFile();
			}

			if (file.exists() && file.canWrite()) {
				FileOutputStream stream = new FileOutputStream(file);
				stream.write(outString.getBytes());
				stream.close();
				stream.flush();
			}
		} else if (TType == 2) {
			Log.e((is_manual ? "MANUALSYNC" : "SYNC"), "WRITE");

			if (isNetworkAvailable()) {
				// The network record uses '!' separators instead, such as "!42!1234", and is sent
				// only when the sync name from preferences is non-empty.
				final String syncString = "!" + Long.toString(PrefManager.getLong(R.string.keymain_id)) + "!" + main_calc.getStartPoint();
				final String id1 = AlBook.getValidNetNameSync(PrefManager.getString(R.string.keysync_syncnet));

				if (id1 != null && id1.length() > 0) {
					// The post runs on its own thread with 10-second timeouts, so this method
					// returns before the server answers. Errors there are only logged.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								HttpParams httpParameters = new BasicHttpParams();
								int timeoutConnection = 10000;
								HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
								int timeoutSocket = 10000;
								HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

								DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
								HttpPost httpPost = new HttpPost("http://reader-sync.example/aldb/index2.php?o=put&u=" + id1 + "&p=null&n=" + URLEncoder.encode(main_book.book_files0) + "&a=AlReader&v=" + syncString);

								HttpResponse response = httpClient.execute(httpPost);
								if (response.getStatusLine() != null) {
									if (response.getStatusLine().getStatusCode() == 200) {
										HttpEntity entity = response.getEntity();
										Log.d("ENT", (entity != null ? EntityUtils.toString(entity) : null));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("writesync", "except");
							}
						}
					});
					t.start();
				}
			} else {
				Log.e("SYNC", "NO CONNECT");
			}
		}
	}

	/**
	 * Counts position changes since the last database save. setBookPosition saves once it exceeds
	 * 20.
	 */
	protected static int countSave = 0;
	
	/**
	 * flag 1 saves unconditionally and then runs the exit work: markers, device progress and sync.
	 * flag 0 records the current start point and saves only when countSave is over 20. After 21
	 * changed positions, the next call saves and resets the counter, and that same call can count
	 * again.
	 */
	public void setBookPosition(int flag) {
		String txt;

		if (lockBook(false))
			try {
				AlFormats curr = getBookFormat();

				if (flag == 1 || countSave > 20) {
					countSave = 0;

					if (curr != null) {
						int cp = curr.getCP0();
						int max = curr.getSize();
						int pg = curr.getTune();

						// saveFileInfo01 returns the record id, which is stored back so later
						// saves reuse the same row.
						main_book.book_idbase0 = main_DB.saveFileInfo01(main_book.book_idbase0, main_book.book_public, main_book.book_position, pg, cp, max);

						// EXIT book and save MARKER if needed
						if (flag == 1) {
							// The marker file sits beside the book as "<dir>/<last name>.mrk". It
							// is written only when markers changed, and an empty marker list
							// deletes it instead.
							if (AlApp.need_save_marker) {
								txt = curr.getRealFilePath();
								txt = txt.substring(0, txt.lastIndexOf('/') + 1) + curr.getLastName01(true) + ".mrk";

								FileOutputStream stream = null;

								File ff = new File(txt);

								if (fMark2.size() > 0) {
									try {
										stream = new FileOutputStream(ff);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}

									if (stream != null) {
										// Fixed eight-byte header, followed by eight bytes for
										// each active marker.
										byte[] buffer = new byte[8];

										buffer[0] = 0x12;
										buffer[1] = 0x0c;
										buffer[2] = 0x13;
										buffer[3] = (byte) 'J';
										buffer[4] = (byte) 'A';
										buffer[5] = (byte) 'l';
										buffer[6] = (byte) 'a';
										buffer[7] = (byte) 'n';

										try {
											stream.write(buffer);
										} catch (IOException e) {
											e.printStackTrace();
										}

										// Each active marker is written as big-endian start and
										// stop ints; for example, start 300 is written as 00 00 01
										// 2C. Inactive markers are skipped.
										for (int i = 0; i < fMark2.size(); i++) {
											AlMarker ms = fMark2.get(i);
											if (ms.active) {
												buffer[0] = (byte) ((ms.startPos >> 24) & 0xff);
												buffer[1] = (byte) ((ms.startPos >> 16) & 0xff);
												buffer[2] = (byte) ((ms.startPos >> 8) & 0xff);
												buffer[3] = (byte) ((ms.startPos >> 0) & 0xff);

												buffer[4] = (byte) ((ms.stopPos >> 24) & 0xff);
												buffer[5] = (byte) ((ms.stopPos >> 16) & 0xff);
												buffer[6] = (byte) ((ms.stopPos >> 8) & 0xff);
												buffer[7] = (byte) ((ms.stopPos >> 0) & 0xff);

												try {
													stream.write(buffer);
												} catch (IOException e) {
													e.printStackTrace();
												}

											}
										}

										try {
											stream.close();
											// The dirty flag is cleared only after the stream
											// closes without an error, so a failed close keeps it
											// set for the next exit.
											need_save_marker = false;
										} catch (IOException e) {
											e.printStackTrace();
										}

										try {
											stream.flush();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								} else {
									ff.delete();
								}
							}

							// device-specific reading progress
							switch (isDevice0()) {
								case DEVICE_SONY_PRST1:
									try {
										SonyBookSelector sony = new SonyBookSelector(main_activity);
										long lastUsedBook = sony.getContentId(curr.getRealFilePath());
										if (lastUsedBook != 0) {
											sony.setReadingTime(lastUsedBook);
											sony.requestBookSelection(lastUsedBook);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									File file = new File(curr.getRealFilePath());
									if (file.exists()) {
										if (main_activity != null) {
											txt = file.getAbsolutePath();
											try {
												txt = file.getCanonicalPath();
											} catch(Exception e) {
												Log.d("alr", "setBookPosition getting filename/path", e );
											}
											try {
												Uri SONY_CONTENT_CONTINUE_READING = Uri.parse("content://com.sony.drbd.ebook.internal.provider/continuereading");
												ContentValues values = new ContentValues();
												values.put("file_path", txt);
												values.put("current_page", Long.valueOf(main_book.book_position / main_activity.getPageSize() + 1));
												values.put("total_pages", Long.valueOf(max / main_activity.getPageSize() + 1));
												Uri result = main_activity.getContentResolver().insert(SONY_CONTENT_CONTINUE_READING, values);
												if (result != null) {
													Log.d("alr", "setBookPosition: filename = " + curr.getRealFilePath() + " pos=" + main_book.book_position + " size=" + max);
												}
												else
												{
													Log.d("alr", "setBookPosition : error inserting in database!");
												}
											} catch(Exception e) {
												Log.d("alr", "setBookPositon parse/values!", e );
											}
										}
									}
									break;
								case DEVICE_ONYX2:
								case DEVICE_ONYX4:
									// The Onyx progress store is used only when the keymain_onyx
									// preference is non-zero. Existing metadata is updated;
									// otherwise new metadata is created from the file and
									// inserted, and the reading history is recorded in either
									// case.
									if (PrefManager.getInt(R.string.keymain_onyx) != 0) {
										try {
											OnyxMetadata amd = OnyxCmsCenter.getMetadata(main_context, main_book.getActiveFormat().getRealFilePath());
											OnyxBookProgress abp = new OnyxBookProgress(main_book.book_position / main_activity.getPageSize() + 1, max / main_activity.getPageSize() + 1);
											if (amd != null) {
												amd.setProgress(abp);

												OnyxCmsCenter.updateMetadata(main_context, amd);

											} else {
												amd = OnyxMetadata.createFromFile(main_book.getActiveFormat().getRealFilePath());
												if (amd != null) {
													amd.setProgress(abp);
													OnyxCmsCenter.insertMetadata(main_activity, amd);
												}
											}

											OnyxHistoryEntryHelper.recordFinishReading(main_context, abp);
										} catch (Exception e) {
											Log.e("onyx", "set progress error");
										}
									}
									break;
								case DEVICE_TEXET138:
									try {
										String fullpath = main_book.getActiveFormat().getRealFilePath();
										int totalpage = max / main_activity.getPageSize() + 1;
										int currpage = main_book.book_position / main_activity.getPageSize() + 1;

										main_book.saveLastPageTexet148(main_context, fullpath, currpage, totalpage);
										main_book.setHistoryTexet148(main_context, fullpath);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								case DEVICE_TEXET4R:
								case DEVICE_TEXET176FL:
								case DEVICE_TEXET4N:
									try {
										// The first string passed to ShtampTexetFile is the total
										// page count and the second is the current page, both as
										// decimal text.
										String fullpath = Long.toString(max / main_activity.getPageSize() + 1);
										String pageNumber = Long.toString(main_book.book_position / main_activity.getPageSize() + 1);
										main_book.ShtampTexetFile(null, null, null, fullpath, pageNumber , null);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
							}

							// Every exit save also writes the sync position according to the
							// sync-mode preference.
							try {
								writeSyncPos1(false);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Only a changed start point raises countSave. The activity is notified of the
				// position in every flag-0 call.
				if (flag == 0) {
					int pos = main_calc.getStartPoint();

					if (main_book.book_position != pos) {
						countSave++;
						main_book.book_position = pos;
					}

					if (main_activity != null) {
						main_activity.onNewPosition(pos, main_book.book_size);
					}
				}

			} finally {
				unlockBook();
			 }
	}
	
	public int getBookSize() {
		int result = 0;
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();
	
				if (b != null)
					result = b.getSize();

			} finally {
				unlockBook();
			 }

		return result;
	}
	
	/**
	 * Total pages are size / page size + 1, so 10000 characters at 2000 per page gives 6. This
	 * divides by main_activity's page size, so it needs a registered activity.
	 */
	public int getTotalPage() {
		int result = 0;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = b.getSize() / main_activity.getPageSize() + 1;

			} finally {
				unlockBook();
			}

		return result;
	}

	/**
	 * Uses the stored book_position rather than asking the format. The format is only checked for
	 * presence.
	 */
	public int getCurrentPage() {
				int result = 0;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = main_book.book_position / main_activity.getPageSize() + 1;

			} finally {
				unlockBook();
			}

		return result;
	}

	/**
	 * Highlight markers for the open book; need_save_marker says whether the .mrk file must be
	 * rewritten on exit.
	 */
	public static final ArrayList<AlMarker> fMark2 = new ArrayList<AlMarker>();
	public static boolean need_save_marker = false;

	public static final void clearMarkerList() {
		fMark2.clear();
	}

	/**
	 * Selection marker whose range getSourceText and getWorkText use in select mode. It starts at
	 * -1,-1, which makes both methods do nothing.
	 */
	public final static  AlMarker fMark0 = new AlMarker(-1, -1);

	/**
	 * Adding a range that overlaps any active marker deactivates those markers instead of adding a
	 * new one. With [10,20] active, addMarker(15,30) removes it, and because nothing active
	 * remains the list is cleared. addMarker(40,50) would be appended.
	 */
	public static final void addMarker(int start, int stop, boolean need_save) {

		// The flag is sticky: once a change asks to be saved, later calls with need_save false
		// cannot clear it.
		if (!need_save_marker) need_save_marker = need_save;

		boolean noz = true;

		int sz = fMark2.size();
		
		for (int i = 0; i < sz; i++) {
			AlMarker ms = fMark2.get(i);
			if (ms.active) {
				// Overlap means the new start or stop lies inside the old range, or the new range
				// strictly encloses it.
				if ((start >= ms.startPos && start <= ms.stopPos) ||
					(stop >= ms.startPos && stop <= ms.stopPos) ||
					(start < ms.startPos && stop > ms.stopPos)) {

					ms.active = false;
					noz = false;
				}
			}
		}
		
		if (noz) {
			fMark2.add(new AlMarker(start, stop));
		} else {
			noz = true;
			for (int i = 0; i < sz; i++) {
				AlMarker ms = fMark2.get(i);				
				if (ms.active) {
					noz = false;
					break;
				}
			}
			
			if (noz) {
				clearMarkerList();
			}
		}
	}

	/**
	 * Normalises a search string: '?' becomes char 0x08, letters are lower-cased, digits are kept,
	 * punctuation becomes '.', runs of space separators collapse to one space, and everything else
	 * is dropped. "Hello,  world?" becomes "hello. world", because the trailing 0x08 is trimmed.
	 */
	private String getCorrectFindString(String txt) {
		StringBuilder sb = new StringBuilder();

		sb.setLength(0);

		for (int i = 0; i < txt.length(); i++) {
			char znak = txt.charAt(i);
			if (znak == '?') {
				sb.append((char)0x08);
			} else if (AlSymbols.isLetter(znak)) {
				sb.append((char) Character.toLowerCase(znak));
			} else if (AlSymbols.isDigit(znak)) {
				sb.append(znak);
			} else if (AlSymbols.isPunctuation(znak)) {
				sb.append('.');
			} else if (Character.getType(znak) == Character.SPACE_SEPARATOR) {
				if (sb.length() <= 0 || Character.getType(sb.charAt(sb.length() - 1)) != Character.SPACE_SEPARATOR)
					sb.append(' ');
			}
		}

		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == (char)0x08) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * Searches from the beginning without taking the book lock. Strings shorter than two
	 * characters after normalisation are ignored.
	 */
	public void findStringFromStart() {
		AlFormats book = getBookFormat();
		String txt = getCorrectFindString(PrefManager.getString(R.string.keymain_find).toLowerCase());

		if (txt != null && txt.length() > 1 && book != null) {
			book.findStr(0, txt);
		}
	}
	
	/**
	 * Searches from the end point of the current screen, so a repeated call moves forward past the
	 * page already shown.
	 */
	public void findStringFromCurrent() {
		AlFormats book = getBookFormat();
		String txt = getCorrectFindString(PrefManager.getString(R.string.keymain_find).toLowerCase());
		
		if (txt != null && txt.length() > 1 && book != null) {
			book.findStr(main_calc.getEndPoint(), txt);
		}
	}

	public boolean canChangeCodePage() {
		boolean result = false;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.canChangeCP();
		} finally {
			unlockBook();
		}

		return result;
	}
	
	/**
	 * True only if the format allows tuning and also supplies both the label array and the check
	 * array the tuning dialog needs.
	 */
	public boolean canChangeTune() {
		boolean result = false;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.canChangeTune() && b.getTuneStringArray() != null && b.getTuneCheckArray() != null;
		} finally {
			unlockBook();
		}

		return result;
	}
	
	public int getCodePage() {
		int result = -1;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result  = b.getCP0();
		} finally {
			unlockBook();
		}

		return result;
	}
	
	public CharSequence[] getTuneStringArray() {
		CharSequence[] result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.getTuneStringArray();
		} finally {
			unlockBook();
		}

		return result;
	}
	
	public boolean[] getTuneCheckArray() {
		boolean[] result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.getTuneCheckArray();
		} finally {
			unlockBook();
		}

		return result;
	}

	/**
	 * Jumps to the next table-of-contents entry after the current screen's end. It does nothing
	 * when there is no book or activity, the end point is -1, or the format returns a position
	 * earlier than the start.
	 */
	public void goNextContent() {
		
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b == null || main_activity == null)
					return;
				
				int start = main_calc.getEndPoint();
				if (start == -1) return;
				
				int res = b.getNextContent(start);
				if (res < start) return;
				
				main_activity.vis_text.setRecalc(6, res, 0);
		} finally {
			unlockBook();
		 }
	}
	
	public ArrayList<AlContent> getContent() {
		ArrayList<AlContent> result = null;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = b.getContent();
		} finally {
			unlockBook();
		}
		return result;
	}
	
	public boolean isContentPresent() {
		boolean result = false;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = b.isContentPresent();
		} finally {
			unlockBook();
		 }

		return result;
	}
	
	/**
	 * Moves back from the current start point. A result equal to the start means there is no
	 * earlier entry, so nothing happens.
	 */
	public void goPrevContent() {		
		
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b == null || main_activity == null)
					return;
				
				int start = main_calc.getStartPoint();
				if (start == -1) return;
				
				int res = b.getPrevContent(start);
				if (start == res) return;
				
				main_activity.vis_text.setRecalc(6, res, 0);
		} finally {
			unlockBook();
		 }
	}
	
	/**
	 * Returns -1 when the lock is refused. Here the unlock is a plain call, not in a finally
	 * block.
	 */
	public int getBookPosition() {
		int result = -1;

		if (lockBook(false)) {
			result = main_book.book_position;
			unlockBook();
		 }

		return result;
	}
	
	public static void unregisterActivity() {
		main_activity = null;
	}

	/**
	 * Fills link with the source text of the visible page, or of the selection in select mode. It
	 * returns null when there is no book or either bound is -1.
	 */
	public String getSourceText(AlLinkPressed link) {
		link.lnk = null;
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null) {
					if (SCREEN_MODE != SCREEN_MODE_SELECT) {
						link.word_start0 = main_calc.getStartPoint();
						link.word_end0 = main_calc.getEndPoint();
					} else {
						link.word_start0 = fMark0.startPos;
						link.word_end0 = fMark0.stopPos;
					}

					if (link.word_start0 != -1 && link.word_end0 != -1) {
						b.getSourceText(link);
					}
				}
		} finally {
			unlockBook();
		 }

		return link.lnk;
	}

	public String getWorkText(AlLinkPressed link) {
		link.lnk = null;
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null) {
					if (SCREEN_MODE != SCREEN_MODE_SELECT) {
						link.word_start0 = main_calc.getStartPoint();
						// Unlike getSourceText, the end bound here is one less than the screen's
						// end point.
						link.word_end0 = main_calc.getEndPoint() - 1;
					} else {
						link.word_start0 = fMark0.startPos;
						link.word_end0 = fMark0.stopPos;
					}
					if (link.word_start0 != -1 && link.word_end0 != -1)
						b.getWorkText(link);
				}
		} finally {
			unlockBook();
		 }

		return link.lnk;
	}
	
	/**
	 * Escapes text for an editor: newline becomes "\n" followed by a real CR LF, CR becomes "\r",
	 * tab becomes "\t", a backslash is doubled and a no-break space becomes "\_". getTextFromEdit
	 * reverses this.
	 */
	public void prepareForEdit(AlLinkPressed link) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < link.lnk.length(); i++) {
			switch (link.lnk.charAt(i)) {
				case '\n':
					sb.append('\\');
					sb.append('n');
					sb.append('\r');
					sb.append('\n');
					break;
				case '\r':
					sb.append('\\');
					sb.append('r');
					break;
				case '\t':
					sb.append('\\');
					sb.append('t');
					break;
				case '\\':
					sb.append('\\');
					sb.append('\\');
					break;
				// Char 160 is U+00A0, the no-break space.
				case  160:
					sb.append('\\');
					sb.append('_');
					break;
				default:
					sb.append(link.lnk.charAt(i));
			}
		}
		link.lnk = sb.toString();
	}
	
	/**
	 * Reverses prepareForEdit. Every char below a space is dropped, including the real CR LF added
	 * after "\n", and escapes are mapped back. A backslash followed by any other char drops both,
	 * so "a\n\r\nb" turns back into "a" newline "b".
	 */
	private String getTextFromEdit(String text) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < text.length(); i++) {

			if (text.charAt(i) >= ' ') {
				if (text.charAt(i) == '\\') {
					i++;
					if (i < text.length()) {
						switch (text.charAt(i)) {
							case 'r':
							case 'R':
								sb.append('\r');
								break;
							case 'T':
							case 't':
								sb.append('\t');
								break;
							case '\\':
								sb.append('\\');
								break;
							case 'N':
							case 'n':
								sb.append('\n');
								break;
							case '_':
								sb.append('\u00A0');
								break;
						}
					}
				}
				else {
					sb.append(text.charAt(i));
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Works on the shared linkPressed. It unescapes both the original and the edited text, stores
	 * the unescaped edit back into textEdit, and returns true when the two differ in length or in
	 * any char.
	 */
	public boolean compareEditText(AlLinkPressed link) {

		String original = "";
		if (linkPressed.lnk != null && linkPressed.lnk.length() != 0)
			original = getTextFromEdit(linkPressed.lnk);
		
		String edited = "";
		if (linkPressed.textEdit != null && linkPressed.textEdit.length() != 0)
			edited = getTextFromEdit(linkPressed.textEdit);
		
		linkPressed.textEdit = edited;
		
		if (original.length() != edited.length())
			return true;

		for (int i = 0; i < original.length(); i++)	{
			if (original.charAt(i) != edited.charAt(i))
				return true;
		}
		
		return false;
	}

	/**
	 * The position comes from main_calc before the lock is taken. File name, display title, size
	 * and code page come from the format under the lock, and the bookmark is stored only if a
	 * format was present.
	 */
	public boolean saveBookmark(String txt) {
		AlFormats b;
		int position = main_calc.getStartPoint();

		int size = 0;
		int codepage = -1;
		String title = null;
		String fn1 = null;

		boolean noerror = false;

		if (lockBook(false))
		try {
			b = getBookFormat();
			if (b != null) {
				noerror = true;

				fn1 = b.getFullName();
				title = getFavorName();
				size = b.getSize();
				codepage = b.getCP0();
			}
		} finally {
			unlockBook();
		 }

		if (! noerror) return false;

		return getMainFavor().saveBookmark(title, fn1, txt, codepage, position, size);
	}

	/**
	 * Opens a share chooser with the passed text as the body. The subject holds the time, the
	 * position percentage, the short author/title and the book's last name. Nothing is sent for an
	 * empty book or when no activity is registered.
	 */
	public void share4Text(String txt) {
		int position = main_calc.getStartPoint();

		int size = 0;
		String additional = null;
		String subtitle = null;

		boolean noerror = false;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();
				if (b != null) {
					noerror = true;

					subtitle = b.getLastName01(true);
					size = b.getSize();
					additional = b.getTitleAuthorShort();
				}
			} finally {
				unlockBook();
			}

		if (!noerror) return;

		if (size > 0) {
			Time currentDate = new Time(Time.getCurrentTimezone());
			currentDate.setToNow();


			// Time.month is zero-based, hence +1. With position 500 and size 2000 the percentage
			// shows as 25.00%.
			String shareBody = String.format("**>%02d/%02d/%02d %02d:%02d, %.2f%% %s <%s",
					currentDate.monthDay, currentDate.month + 1, currentDate.year, currentDate.hour, currentDate.minute, position * 100f / size, (additional == null ? "" : additional), subtitle);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
			sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
			sendIntent.setType("text/plain");

			if (main_activity != null) {
				main_activity.startActivity(Intent.createChooser(sendIntent, main_resource.getString(R.string.textmenu_sendto)));
			}
		}
	}

	public boolean deleteBookmark(String lnk) {
		if (lnk != null)
			return getMainFavor().delBookmarkAll(lnk);
		else
			return false;
		
	}
	
	/**
	 * Writes every bookmark of lnk to "<catalog>AlReader/<last segment of lnk>.abmk.txt". Both
	 * branches of the name logic end with that same last segment once the directory is stripped at
	 * the next step. It returns true only when the name was built and every write succeeded.
	 */
	public boolean exportBookmark(String lnk) {
		File aFile = null;
		boolean noError = true;
		FileOutputStream stream = null;

		boolean noerror = false;

		String filename = lnk;
		String filename1 = null;

		int idx;

		try {
			idx = filename.indexOf(':');
			filename1 = lnk.substring(lnk.lastIndexOf('/') + 1);
			if (idx >= 0) {
				filename = filename.substring(0, idx);
				filename = filename.substring(0, filename.lastIndexOf('/') + 1) + filename1;
			}
			filename = filename + ".abmk.txt";
			noerror = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		filename = filename.substring(filename.lastIndexOf('/') + 1);

		filename = myDIR + '/' + filename;

		filename = PrefManager.getString(R.string.keymain_catalog) + filename;

		if (noerror) {
			char[] outchar = new char[2048];
			byte[] outbyte = new byte[8192];

			aFile = new File(filename);
			int pos = 0;
			if (! aFile.exists()) {
				// A UTF-8 byte-order mark is written only when the export file did not exist
				// before.
				outchar[0] = '\ufeff';
				pos++;
			}

			try {
				stream = new FileOutputStream(aFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				noError = false;
			}

			if (noError && stream != null) {
				String tmpStr = "\r\n" + "**>" + filename1;
				System.arraycopy(tmpStr.toCharArray(), 0, outchar, pos, tmpStr.length());
				int len = AlCodeConvert.wide2utf8(outchar, pos + tmpStr.length(), outbyte);
				try {
					stream.write(outbyte, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
					noError = false;
				}

				Time tt = new Time(Time.getCurrentTimezone());

				// Cursor columns used here: 1 is the bookmark text, 2 the time in milliseconds, 3
				// the position and 4 the book size.
				Cursor ll = getMainFavor().getBookmarkCursor(false, lnk, 2);
				while (noError && ll.moveToNext()) {
					try {
						tt.set(ll.getLong(2));

						String ggg = ll.getString(1);
						// Text is capped at 1024 chars, so the record fits the 2048-char buffer.
						// The byte buffer allows four bytes per char.
						if (ggg.length() > 1024)
							ggg = ggg.substring(0, 1024);

						tmpStr = String.format("\r\n" + "##>%02d/%02d/%02d %02d:%02d, %.2f%%\r\n%s\r\n", tt.monthDay, tt.month + 1, tt.year, tt.hour, tt.minute, ll.getInt(3) * 100f / ll.getInt(4), ggg);
						System.arraycopy(tmpStr.toCharArray(), 0,  outchar, 0, tmpStr.length());
						stream.write(outbyte, 0, AlCodeConvert.wide2utf8(outchar, tmpStr.length(), outbyte));
					} catch (Exception e) {
						e.printStackTrace();
						noError = false;
					}
				}
				ll.close();

				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					noError = false;
				}
			}
		}
		
		return noerror && noError;
	}
	
	/**
	 * txt has the form "<group>:<text>", and a group of "/" means none. The citation is appended
	 * to "<book dir>/<last name>.cite.txt" and also to
	 * "<catalog>AlReader/sync/cites/<group>/cite.txt". It returns false on the first write error
	 * or when no book is open.
	 */
	public boolean saveCite(String txt) {
		boolean f1 = false;
		String s1 = null;

		if (txt == null || txt.length() < 1)
			return false;

		int idx1 = txt.indexOf(':');
		s1 = txt.substring(0, idx1);
		txt = txt.substring(idx1 + 1, txt.length());

		if (s1.equalsIgnoreCase("/")) {
			s1 = null;
		}
		
		int position = main_calc.getStartPoint();

		int size = 0;
		String additional = null;
		String filename = null;
		String subtitle = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();
			if (b != null) {
				filename = b.getRealFilePath();
				filename = filename.substring(0, filename.lastIndexOf('/') + 1);
				subtitle = b.getLastName01(true);
				filename = filename + subtitle + ".cite.txt";
				size = b.getSize();
				additional = b.getTitleAuthorShort();
				if (additional != null) additional = String.format("**>%s\r\n", additional);
				f1 = true;
			}
		} finally {
			unlockBook();
		}

		// The char buffer holds at least 2048 + 32 chars and grows with the text or the author
		// line. For 100 chars of text it is 2080 chars, and the byte buffer is 4 x 2080 + 32 =
		// 8352 for UTF-8 expansion.
		int bufLen = txt.length();
		if (bufLen < 2048)
			bufLen = 2048;

		bufLen += 32;
		if (additional != null)
			bufLen = Math.max(additional.length() + 32, bufLen);

		if (! f1) return false;

		if (size > 0) {
			Time currentDate = new Time(Time.getCurrentTimezone());
			currentDate.setToNow();

			String shareBody = String.format("\r\n**>%02d/%02d/%02d %02d:%02d, %.2f%%, %s\r\n", currentDate.monthDay, currentDate.month+1, currentDate.year, currentDate.hour, currentDate.minute, position*100f/size, (s1 == null ? "/" : s1));

			char[] outchar = new char [bufLen];
			byte[] outbyte = new byte [outchar.length*4+32];

			int pos = 0;

			File aFile = new File(filename);
			// A new file starts with a byte-order mark, which goes into the first slot of the
			// header's buffer.
			if (! aFile.exists()) {
				outchar[pos++] = '\ufeff';
				try {
					aFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Each entry is appended by seeking to the current end: a timestamp/percentage/group
			// header, the optional author line, then the text with CR LF.
			if (aFile.canWrite()) {
				RandomAccessFile raFile;
				try {
					raFile = new RandomAccessFile(aFile, "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}

				System.arraycopy(shareBody.toCharArray(), 0, outchar, pos, shareBody.length());

				int byteCount = AlCodeConvert.wide2utf8(outchar, pos + shareBody.length(), outbyte);
				if (byteCount > 0)
					try {
						raFile.seek(raFile.length());
						raFile.write(outbyte, 0, byteCount);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}

				if (additional != null) {
					pos = 0;
					System.arraycopy(additional.toCharArray(), 0, outchar, pos, additional.length());
					int xx1 = AlCodeConvert.wide2utf8(outchar, pos + additional.length(), outbyte);
					if (xx1 > 0)
						try {
							raFile.write(outbyte, 0, xx1);
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
				}

				pos = 0;
				System.arraycopy(txt.toCharArray(), 0, outchar, pos, txt.length());
				pos += txt.length();
				outchar[pos++] = 0x0d;
				outchar[pos++] = 0x0a;
				int yy = AlCodeConvert.wide2utf8(outchar, pos , outbyte);

				if (yy > 0)
					try {
						raFile.write(outbyte, 0, yy);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}

				try {
					raFile.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			// The group file gets the same text, but the header omits the group and puts the
			// book's last name on its own line.
			filename = PrefManager.getString(R.string.keymain_catalog) + myDIRCite + (s1 == null ? "" : s1) + "/cite.txt";

			aFile = new File(filename);

			int pos1 = 0;

			if (! aFile.exists()) {
				pos1 = 1;
				outchar[0] = '\ufeff';
			}

			RandomAccessFile raFile;

			try {
				raFile = new RandomAccessFile(aFile, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			shareBody = String.format("\r\n**>%02d/%02d/%02d %02d:%02d, %.2f%%", currentDate.monthDay, currentDate.month + 1, currentDate.year, currentDate.hour, currentDate.minute, position * 100f / size);
			System.arraycopy(shareBody.toCharArray(), 0, outchar, pos1, shareBody.length());
			int byteCount = AlCodeConvert.wide2utf8(outchar, pos1 + shareBody.length(), outbyte);

			if (byteCount > 0) {
				try {
					raFile.seek(raFile.length());
					raFile.write(outbyte, 0, byteCount);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			shareBody = String.format("\r\n**>%s\r\n", subtitle);
			System.arraycopy(shareBody.toCharArray(), 0, outchar, 0, shareBody.length());
			byteCount = AlCodeConvert.wide2utf8(outchar, shareBody.length(), outbyte);
			if (byteCount > 0) {
				try {
					raFile.write(outbyte, 0, byteCount);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}


			if (additional != null) {
				System.arraycopy(additional.toCharArray(), 0, outchar, 0, additional.length());
				byteCount = AlCodeConvert.wide2utf8(outchar, additional.length(), outbyte);
				if (byteCount > 0) {
					try {
						raFile.write(outbyte, 0, byteCount);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}

			pos = 0;
			System.arraycopy(txt.toCharArray(), 0, outchar, pos, txt.length());
			pos += txt.length();
			outchar[pos++] = 0x0d;
			outchar[pos++] = 0x0a;
			int yy = AlCodeConvert.wide2utf8(outchar, pos , outbyte);

			if (yy > 0)
				try {
					raFile.write(outbyte, 0, yy);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

			try {
				raFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} // size > 0

		return f1;
	}
	
	/**
	 * Returns filename if it exists or can be created as a writable file. Otherwise it returns
	 * "<catalog>AlReader/editors/" plus a day-month-year-hour-minute prefix and "_" before the
	 * bare name. Paths with no '/' after the first char are returned unchanged.
	 */
	private String getCorrectWriteFile(String filename) {
		int idx1 = filename.lastIndexOf('/');	
		if (idx1 > 0) {
			File aFile = null;
			
			aFile = new File(filename);
			if (!aFile.exists())
				try {
					aFile.createNewFile();
				} catch (IOException e1) {
				}

			if (aFile == null || ! aFile.exists() || ! aFile.isFile() || ! aFile.canWrite()) {
				Time currentDate = new Time(Time.getCurrentTimezone());
				currentDate.setToNow();
				
				String shareBody = String.format("%02d%02d%02d%02d%02d_", currentDate.monthDay, currentDate.month+1, currentDate.year, currentDate.hour, currentDate.minute);
				filename = PrefManager.getString(R.string.keymain_catalog) + myDIREdit + shareBody + filename.substring(idx1 + 1);
			}
		}
		
		return filename;
	}

	/**
	 * Writes the current book through save2Edit to an editable file beside it, falling back as
	 * getCorrectWriteFile does. It then closes the book and records the old position, tune, code
	 * page and size under the new name so reopening resumes there.
	 */
	public boolean unpackFile() {
		boolean status = false;
		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();
			if (b != null) {
				int pos = main_calc.getStartPoint();

				int cp = b.getCP0();
				int max = b.getSize();
				int	pg = b.getTune();
				String filename = b.getRealFilePath();
				filename = filename.substring(0, filename.lastIndexOf('/') + 1) + b.getLastName01(true);
				filename = getCorrectWriteFile(filename);

				Log.d("unpack file", filename);
				if (b.save2Edit(filename, null)) {
					Log.d("close book", "current");
					closeBook();
					// save position

					try {
						Log.d("write 2 db", filename);
						main_DB.saveNeedFileInfo1(-1, filename, null, pos, pg, cp, max);	
						Log.d("write 2 db", "Ok");
						status = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			unlockBook();
		}
		
		return status;
	}

	public boolean currentBookIsArchive() {
		boolean result = false;
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();
				if (b != null) {
					result = b.currentBookIsArchive();
				}
			} finally {
				unlockBook();
			}

		return result;
	}

	/**
	 * Saves edits held in linkPressed. An existing non-empty file at the target name is renamed to
	 * "<name>._<yyyyMMddHHmm>" when it is not the open file. The book is written to
	 * "###tmp_edit###.tmp", then closed, and the temp file replaces the target.
	 */
	public boolean saveEditFile() {
		boolean status = false;
		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();
			if (b != null) {
				int pos = main_calc.getStartPoint();

				int cp = b.getCP0();
				int pg = b.getTune();
				String filename1 = b.getRealFilePath();
				String filename0 = b.getRealFilePath();
				filename0 = filename0.substring(0, filename0.lastIndexOf('/') + 1);
				String filename = filename0 + b.getLastName01(true);
				String tmpwritefile = filename0 + "###tmp_edit###.tmp";

				filename = getCorrectWriteFile(filename);

				// for changing name
				if (! filename.contentEquals(filename1)) {
					try {
						File ff = new File(filename);
						if (ff != null && ff.exists() && ff.length() > 0) {
							Time currentDate = new Time(Time.getCurrentTimezone());
							currentDate.setToNow();

							String shareBody = String.format("._%04d%02d%02d%02d%02d", currentDate.year, currentDate.month + 1, currentDate.monthDay, currentDate.hour, currentDate.minute);

							ff.renameTo(new File(filename + shareBody));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				tmpwritefile = getCorrectWriteFile(tmpwritefile);
				Log.d("save file", tmpwritefile);
				if (b.save2Edit(tmpwritefile, linkPressed)) {
					Log.d("close book", filename1);
					closeBook();

					// replace the target file with the temporary one
					File ff = new File(tmpwritefile);
					File ff1 = new File(filename);

					// closeBook has already run, so the old target is deleted and the temp file
					// renamed while no book is open.
					if (ff1.exists()) {
						Log.d("delete file", filename);
						ff1.delete();
					}

					Log.d("rename file", tmpwritefile);
					ff.renameTo(ff1);

					// A new position record is written only when the saved file's name differs
					// from the one that was open.
					if (! filename.contentEquals(filename1)) {
						// save position
						try {
							Log.d("write 2 db", filename);
							main_DB.saveNeedFileInfo1(-1, filename, null, pos, pg, cp, b.getSize());
							Log.d("write 2 db", "Ok");
							status = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						status = true;
					}
				}
			}
		} finally {
			unlockBook();
		 }
		
		return status;
	}

	public void changeProfile() {
		if (main_activity != null) {
			 main_activity.onChangeProfile();
		}
	}

	/**
	 * The active format of main_book, or null when none is open. Most accessors here check for
	 * null before use.
	 */
	public AlFormats getBookFormat() {
		return main_book.getActiveFormat();
	}

	public InputStream GetInputStream(String name) throws IOException {
		return ourInstance.getAssets().open(name);
	}

	public int isBookOpened() {	
		return main_book.isBookOpened();
	}

	public void createDebugFile() {
		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();
			if (b != null)
				b.createDebugFile();
		} finally {
			unlockBook();
		 }
	}
	
	public int getCountBookmark0() {
		int result = 0;
		if (lockBook(false))
			try {
				result = getMainFavor().getBookmarkCursorCount0(main_book.getActiveFormat().getFullName());
			} finally {
				unlockBook();
			}

		return result;
	}
	
	public int getCountFavor() {
		int result = 0;
			if (lockBook(false))
				try {
					result = getMainFavor().getFavorCursorCount();
				} finally {
					unlockBook();
				}

		return result;
	}
	
	public void resetTextBuffer() {
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();
				if (b != null) {
					b.resetTextBuffer();
				}
			} finally {
				unlockBook();
			}
	}
	
	/**
	 * In two-column mode, when bit 64 and any of the low three bits are set, the header is built
	 * twice. Mode 65 gives calls with 129 and 1, and the results are joined with U+FFFF for the
	 * caller to split.
	 */
	public String getHeaderInfo(int pos, int max, int mode) {
		String result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null) {
				if (ProfileManager.isTwoColumn() == 1 && (mode & 64) != 0 && (mode & 7) != 0) {
					String s1 = b.getHeaderText(pos, max, ((mode & 63) | 128));
					String s2 = b.getHeaderText(pos, max, (mode & 63) & 0x7f);
					result = s1 + '\uffff' + s2;
				} else
				result = b.getHeaderText(pos, max, mode);
			}
		} finally {
			unlockBook();
		 }

		return result;
	}
	
	/**
	 * Always asks the format for header mode 5.
	 */
	public String getSlideBookInfo(int pos, int max) {
		String result = null;
		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = b.getHeaderText(pos, max, 5);
			} finally {
				unlockBook();
			}

		return result;
	}

	public String getOpenFileName() {
		String result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null) {
				result = b.getFullName();
			}
		} finally {
			unlockBook();
		}

		return result;
	}

	public String getTitleBook() {
		String result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.getTitleOrFileName();
		} finally {
			unlockBook();
		}

		return result;
	}

	public String getNetName() {
		String result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.netName;
		} finally {
			unlockBook();
		}

		return result;
	}

	public String getFavorName() {
		String result = null;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null)
					result = AlFormats.createNetName0(b.book_authors, b.book_title, getOpenFileName(), true);
			} finally {
				unlockBook();
			}
		return result;
	}

	public String getOpenPublicFileName() {
		String result = null;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null)
				result = b.getPublicFileName();
		} finally {
			unlockBook();
		}

		return result;
	}

	/**
	 * Same as getOpenFileName but reads the format without taking the book lock.
	 */
	public String getOpenFileNameNoLock() {
		String result = null;

		AlFormats b = getBookFormat();
		if (b != null)  {
			result = b.getFullName();
		}

		return result;
	}

	public String getOpenPublicFileNameNoLock() {
		String result = null;

		AlFormats b = getBookFormat();
		if (b != null)
			result = b.getPublicFileName();

		return result;
	}

	public boolean saveTxtFile() {
		boolean result = false;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null) {
				result = b.save2Txt();
			}
		} finally {
			unlockBook();
		}

		return result;
	}

	public boolean saveHTMLFile() {
		boolean result = false;

		if (lockBook(false))
		try {
			AlFormats b = getBookFormat();

			if (b != null) {
				result = b.save2HTML();
			}
		} finally {
			unlockBook();
		 }

		return result;
	}

	public String getInfoFromBook() {
		String result = null;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null) {					
					result = b.getInfoFileString();
				}
			} finally {
				unlockBook();
			 }
		return result;
	}

	/**
	 * The path is read under the lock. The position is then saved and the book closed before the
	 * file and its ".mrk" and ".cite.txt" side files are deleted. It returns whether the book file
	 * itself was deleted.
	 */
	public boolean deleteBook() {
		boolean result = false;

		String currFile = null;

		if (lockBook(false))
			try {
				AlFormats b = getBookFormat();

				if (b != null) {					
					currFile = b.getRealFilePath();
				}
			} finally {
				unlockBook();
			 }

		if (currFile != null) {
			setBookPosition(1);
			closeBook();

			File file = new File(currFile);
			result = file.delete();

			file = new File(currFile + ".mrk");
			if (file.exists() && file.canWrite()) file.delete();

			file = new File(currFile + ".cite.txt");
			if (file.exists() && file.canWrite()) file.delete();
		}

		return result;
	}

	/**
	 * Any open book is closed first. The result is 2 only when isBookOpened reports 2 afterwards;
	 * otherwise the half-open book is closed and 0 is returned.
	 */
	public int openBook01(String fileName, int mode, int csPDB) {
		closeBook();
		main_book.openBook01(fileName, mode, csPDB);
		if (2 == isBookOpened())
			return 2;
		else {
			closeBook();
			return 0;
		}
	}

	public int closeBook()	{
		if (main_book != null)
			main_book.closeBook();

		return isBookOpened();
	}

	@Override
	public File getDatabasePath(String name) {
	    return super.getDatabasePath(name);
	}

	/**
	 * One AlBookScan shared by scanDIR and scanFile, created on first use.
	 */
	protected static AlBookScan main_scan = null;
	
	/**
	 * Scans a directory and publishes the scanner's result text in the static TaskResult.
	 */
	public boolean scanDIR(String path, Task task) {
		if (main_scan == null) main_scan = new AlBookScan();
		boolean status = main_scan.scanDirectory(path, true, task);	
		TaskResult = main_scan.getResultStr();
		return status;
	}

	public AlBookScan getBookScan() {
		return main_scan;
	}

	public boolean scanFile(String path) {
		if (main_scan == null) main_scan = new AlBookScan();
		return main_scan.scanFile(path, true);
	}

	/**
	 * Every locked accessor goes through here. A false result means the caller must not touch the
	 * book and must not call unlockBook.
	 */
	public boolean lockBook(boolean isThread) {
		return main_book.lockBook(isThread);
	}

	public void unlockBook() {
		main_book.unlockBook();
	}

	/**
	 * Copies asset nn, unpacked with gzip when isGZIP is set, into path under the name larger, or
	 * nn when larger is null. An existing target is kept as is, and the result is whether the
	 * target exists afterwards.
	 */
	public boolean copyFromAsert2Card1(String path, String nn, String larger, boolean isGZIP) {
		File f0 = new File(path);
		
		// The destination directory must already exist and be writable; nothing is created here.
		if (! f0.exists() || ! f0.canWrite())
			return false;

		f0 = new File(path + '/' + (larger == null ? nn : larger));
		
		if (f0.exists())
			return true;
		
		FileOutputStream out = null;
		InputStream als = null;
		
		try {
			 als = ourInstance.GetInputStream(nn);
			 if (isGZIP)
				als = new GZIPInputStream(als);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (als != null)
			try {
				out = new FileOutputStream(f0);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		if (out == null || als == null) return f0.exists();
		
		byte[] buffer = new byte[16384];
		int ln = 0;
		do {
			try {
				ln = als.read(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (ln > 0)
				try {
					out.write(buffer, 0, ln);
				} catch (IOException e) {
					e.printStackTrace();
				}
		} while (ln > 0);
		
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return f0.exists();
	}

	/**
	 * Starts a minimum-priority thread that removes old files under "<catalog>AlReader/tmp/", then
	 * returns at once. Start failures are ignored.
	 */
	public synchronized void clearTmpFiles() {
		Thread t = new Thread() {
			public void run() {
				try {
					Long cTime = System.currentTimeMillis();

					String fDIR1 = PrefManager.getString(R.string.keymain_catalog) + AlApp.myDIRTmp;

					clearTmpFilesDirectory(fDIR1, cTime);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		try {
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Age limits in milliseconds: 172800000 is 48 hours, for files under a path containing "_net".
	 * 2592000000 is 30 days, for every other file and for directories.
	 */
	private static final Long 	DEL_TIME_NET = 172800000L;
	private static final Long	DEL_TIME_LOCAL = 2592000000L;

	/**
	 * isNet is worked out from the full path, so every subdirectory below a "_net" directory also
	 * uses the 48-hour limit.
	 */
	private void clearTmpFilesDirectory(String dir, final Long cTime) {

		File fDIR1 = new File(dir);
		final boolean isNet = dir.contains("_net");

		// The filter serves only as a visitor: it always returns false, and the returned array is
		// ignored. Names starting with '.' and entries that are not both readable and writable are
		// skipped.
		fDIR1.listFiles(new FilenameFilter() {
							public boolean accept(File mydir, String name) {
								Long filetime;

								if (name.startsWith(".")) {
									return false;
								}
								File aFile = new File(mydir + "/" + name);

								if (aFile.canRead() && aFile.canWrite()) {
									if (aFile.isDirectory()) {

										// Subdirectories are cleaned first, so an old directory
										// may be empty by the time it is deleted. File.delete
										// fails on a directory that still holds files.
										clearTmpFilesDirectory(aFile.getAbsolutePath(), cTime);

										filetime = aFile.lastModified();

										if ((cTime - filetime) > DEL_TIME_LOCAL) {
											try {
												aFile.delete();
											} catch (Exception e) {
											}
										}

									} else if (aFile.isFile()) {
										filetime = aFile.lastModified();

										// A file is deleted when its last-modified time is older
										// than the limit for its tree. Failures are swallowed so
										// one locked file does not stop the walk.
										if ((cTime - filetime) > (isNet ? DEL_TIME_NET : DEL_TIME_LOCAL)) {
											try {
												aFile.delete();
											} catch (Exception e) {
											}
										}
									}
								}

								return false;
							}
						}
		);
	}

}
