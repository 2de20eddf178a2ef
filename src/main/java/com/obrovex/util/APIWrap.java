/*
 * Routes platform features through API-level checks. Each static method tests AlApp.IS_API, and
 * often AlApp.isDevice0(), then either forwards to a version-specific helper such as APIWrap11,
 * APIWrap14, APIWrap21 or APIWrap26, or falls back to an older call or a fixed default. It also
 * holds shared UI state: the static initializer decides once whether screens use an action bar
 * (modeActionBar, detectSoftPanel0), and setWrapOnCreate0, setWrapFullScreen and setMenuColor
 * later read those flags. Beyond dispatch it tints menu and toolbar icons from preferences,
 * applies window brightness and orientation from the profile, steps front-light or system
 * brightness, and rates colors as dark or light.
 */
package com.obrovex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.obrovex.alreader.R;
import com.onyx.android.sdk.device.DeviceInfo;
import com.onyx.android.sdk.device.FrontLightController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class APIWrap {
	
	
	/**
	 * Read in setWrapOnCreate0 to choose whether FLAG_HARDWARE_ACCELERATED is set or cleared on
	 * each window prepared there, so it must be set before that call.
	 */
	public static boolean isHardware0 = false;
	
	//-------------------------------------------------------------------------------------------------

	
	
	private static Drawable dialogDrawable = null;

	//-------------------------------------------------------------------------------------------------

	private static final int colorIconBlack = 0xffcccccc;
	/**
	 * Tint used when AlApp.isInverse1 is set; the lighter 0xffcccccc is used otherwise (see
	 * getIconColor).
	 */
	private static final int colorIconWhite = 0xff666666;		
	
	public static final Intent getOpenFileIntent(Activity activity, String orig) {
		if (AlApp.IS_API  < 24) {
		    	Intent intent = new Intent("android.intent.action.VIEW");
		    	intent.setDataAndType(Uri.parse(AlApp.linkPressed.lnk), "image/*");
		    	return intent; 
		}
		
		return APIWrap24.getOpenFileIntent(activity, orig);
	}	
	
	/**
	 * No-op below KitKat, where persistable URI grants do not exist.
	 */
	public static final void takePersistableUriPermission(ContentResolver cr, Uri uri, int flags) {
		if (AlApp.IS_API >= Build.VERSION_CODES.KITKAT) { 
			APIWrap19.takePersistableUriPermission(cr, uri, flags);
		}
	}	
	
	/**
	 * The builder from APIWrap21 is used only on Lollipop and later when isDevice0() reports 0;
	 * every other case gets a default AlertDialog.Builder.
	 */
	public static final AlertDialog.Builder getAlertBuilder(Activity activity) {
		if ((AlApp.IS_API >= Build.VERSION_CODES.LOLLIPOP) &&
			(AlApp.isDevice0() == 0)) return APIWrap21.getAlertBuilder(activity);
		
		return new AlertDialog.Builder(activity);
	}		
		
	/**
	 * Runtime permissions start at Marshmallow, so older versions report true without asking;
	 * testPermission below follows the same split.
	 */
	public static final boolean verifyPermission(Activity activity) {
		if (AlApp.IS_API >= Build.VERSION_CODES.M) {
			return APIWrap23.verifyPermission(activity);
		}
		
		return true;
	}
	
	public static final boolean testPermission(Activity activity) {
		if (AlApp.IS_API >= Build.VERSION_CODES.M) {
			return APIWrap23.testPermission(activity);
		}
		
		return true;
	}	
	
	/**
	 * Callers get an opaque object: the helper's result from Gingerbread on, or an Integer of 1
	 * below it, so they must not rely on its type.
	 */
	public static final Object initCookies() {
	    if (AlApp.IS_API >= Build.VERSION_CODES.GINGERBREAD) { 
	            return APIWrap11.initCookies();	        
	    }

	    return new Integer(1);
	}
	
	/**
	 * Below API 9 the string is returned unchanged, with no normalization.
	 */
	public static final String getNormalizeUnicode(String s) {
	    if (AlApp.IS_API >= Build.VERSION_CODES.GINGERBREAD) { 
                return APIWrap9.getNormalizeUnicode(s);
	    }
	    return s;
	}	
	
	/**
	 * Acts only when the action bar is in use, as decided by modeActionBar.
	 */
	public static final void setActionBright(Activity activity) {
	    if ((AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) && modeActionBar) {
	            APIWrap11.setActionBright(activity);
	    }
	}
	
	/**
	 * On Lollipop and later both steps run: the color is set through APIWrap11 and then the shadow
	 * is removed through APIWrap21.
	 */
	public static final void setActionBarColor(Activity activity) {
	    if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) { 
                APIWrap11.setActionBarColor(activity);
	    }
	    if (AlApp.IS_API >= Build.VERSION_CODES.LOLLIPOP) { 
                APIWrap21.disableShadow(activity);
	    }	    
	}	
	
	/**
	 * Returns 0 below Honeycomb, where no action bar is shown.
	 */
	public static final int getActionBarTopRectangle(Activity activity) {
	    if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
	            return APIWrap11.getActionBarTopRectangle(activity);
	    } 
	    return 0;
	}		
	
	/**
	 * Gives a tiled background decoded from dialog_texture.jpg in the AlReader folder under the
	 * main catalog preference. Returns null, so callers fall back to a solid color, when
	 * isDevice0() is not 0, the white theme is active, the API is below 14, the file is missing or
	 * unreadable, or decoding fails. Only a successful decode is cached in dialogDrawable, so a
	 * missing file is probed again on every call.
	 */
	public static final Drawable getDialogDrawable() {
		
		if ((AlApp.isDevice0() != 0) || 
		    PrefManager.isNeedWhiteTheme() ||
		    AlApp.IS_API < Build.VERSION_CODES.ICE_CREAM_SANDWICH
		    ) return null;
		
		if (dialogDrawable != null) return dialogDrawable;
		
		// The catalog preference is joined directly to the folder name, so it has to end with a
		// path separator for the file to be found.
		String s = PrefManager.getString(R.string.keymain_catalog) + 
				"AlReader/dialog_texture.jpg";
		
		File f = new File(s); 
		
		if (f.exists() && f.canRead()) {
			Bitmap bb = BitmapFactory.decodeFile(s);
			if (bb != null) {
				dialogDrawable = new BitmapDrawable(AlApp.main_resource, bb);
				if (dialogDrawable != null) {
					((BitmapDrawable) dialogDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					dialogDrawable.setBounds(0, 0, 0, 0);
					return dialogDrawable;
				}
			}
		}
		
		return null;
	}	
	
	/**
	 * Resolved once in the static initializer from the preference and the device; it only feeds
	 * modeActionBar.
	 */
	static private boolean disableActionBar = false;
	/**
	 * True when screens use an action bar; read by setActionBright, setMenuColor,
	 * setWrapOnCreate0, setWrapFullScreen, togleActionBar and showIfHideActionBar to pick their
	 * code paths.
	 */
	public static boolean modeActionBar = false;
	/**
	 * Set unconditionally on 3.x, and from ICS on when APIWrap14.isHasMenuKey() returns false;
	 * setWrapFullScreen uses it to choose the APIWrap11 full-screen path when no action bar is
	 * used.
	 */
	public static boolean detectSoftPanel0 = false;
	
	/**
	 * Cleared at the end of the static initializer; setWrapOnCreate0 recomputes modeActionBar only
	 * while it is still true.
	 */
	private static boolean needInit = true;
	
	public static boolean getActionBarMode() {
	    return modeActionBar; 
	}

	static {
	    
	    if (true) {
            // Preference 1 forces the action bar on, 3 forces it off, and 0 or any other value
            // decides by API: off below Honeycomb, on for 3.x, and from ICS on off only when a
            // hardware menu key exists.
            switch (PrefManager.isDisableActionBar0) {
            case 0: 
            default:
                if (AlApp.IS_API < Build.VERSION_CODES.HONEYCOMB) {
                    disableActionBar = true;
                } else 
                if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB && AlApp.IS_API < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    disableActionBar = false;
                } else {
                    disableActionBar = APIWrap14.isHasMenuKey(); 
                }
                    break;
            case 1: 
                disableActionBar = false; 
                    break;
            case 3: 
                disableActionBar = true; 
                    break;
            }
            
            // A nonzero isDevice0() overrides the preference and disables the action bar.
            if (AlApp.isDevice0() != 0) 
                disableActionBar = true; 
            
            // modeActionBar is never true below Honeycomb; from 3.x on it is the inverse of
            // disableActionBar. Example: API 19, preference 0, device 0 and no menu key give
            // disableActionBar false, so modeActionBar and detectSoftPanel0 both become true.
            if (AlApp.IS_API < Build.VERSION_CODES.HONEYCOMB) {
                modeActionBar = false;
            } else 
            if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB && AlApp.IS_API < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                modeActionBar = !disableActionBar;
                detectSoftPanel0 = true;
            } else 
            if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                detectSoftPanel0 =  !APIWrap14.isHasMenuKey();
                modeActionBar = !disableActionBar; 
            }
            
            needInit = false;
            
	    }
	}	
	
	/**
	 * Returns false below Honeycomb, so older devices are never reported as low on space.
	 */
	public static boolean getLowFreeSpace(File path, int percentMinimum) {
		if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
			return APIWrap11.getLowFreeSpace(path, percentMinimum);
		}
		return false;
	}
	
	/**
	 * 0 below Honeycomb stands for an unknown column count.
	 */
	public static int getNumColumns(GridView source) {
		if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
			return APIWrap11.getNumColumns(source);
		}
		return 0;
	}
	
	@SuppressWarnings("deprecation")
	public static void copy2Clipboard(String text) {
		// Before Honeycomb only the text-only android.text.ClipboardManager exists; from then on
		// the helper handles the clip-based API.
		if (AlApp.IS_API < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = 
			(android.text.ClipboardManager) AlApp.ourInstance.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else
			APIWrap11.copy2Clipboard(text);
	}
	

	public static void invalidateMenu(Activity activity) {
		if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) 
			APIWrap11.invalidateMenu(activity);
	}

	/**
	 * Default tint for menu icons: 0xff666666 when AlApp.isInverse1 is set, otherwise 0xffcccccc.
	 */
	public final static int getIconColor() {
		return (AlApp.isInverse1 ? colorIconWhite : colorIconBlack);
	}
	
	/**
	 * Last tint applied to the slide-menu indicator. 0x00110000 is both its starting value and
	 * what cc holds when no color was derived, which lets setMenuColor skip rebuilding the
	 * indicator when nothing changed.
	 */
	private static int older_color = 0x00110000;
	
	/**
	 * Tints each menu icon by the same rules as setFilterCustomMenu and keeps the applied color in
	 * cc. When setSliding is on, the slide menu preference and the action bar are in use, the API
	 * is 14 or more and cc differs from older_color, it tints the tb023 drawable and installs it
	 * as the slide indicator, through APIWrap21 on Lollipop and later and through APIWrap11
	 * before.
	 */
	public static void setMenuColor(final Activity activity, Menu menu, boolean setSliding) {
		int cc = 0x00110000;
		
		if (menu != null) {
		    
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item == null) continue;
			
				Drawable dd = item.getIcon();
				if (dd == null) continue;
				
				// White theme: black tint, except for isDevice0() values 3, 4, 6, 7, 8 and 10,
				// where the icon is left as it is; cc is not changed on this branch.
				if (PrefManager.isNeedWhiteTheme()) {
					int dev = AlApp.isDevice0();
					if (dev != 3 && dev != 4 && dev != 6 && dev != 7 && 
							dev != 8 && dev != 10)
						dd.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
				} else
				if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x8000000) != 0) {
					// Bit 0x8000000 of the custom option selects the user menu icon color; OR-ing
					// 0xff000000 forces full alpha, so a stored 0x336699 becomes 0xff336699.
					cc = 0xff000000 | PrefManager.getInt(R.string.keycolor_menuicon);
					dd.setColorFilter(cc, PorterDuff.Mode.SRC_ATOP);
				} else {
					if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						cc = getIconColor();
						dd.setColorFilter(cc, PorterDuff.Mode.SRC_ATOP);
					} else {
						// Below ICS icons keep their own colors and cc returns to the starting
						// value, so no indicator update follows.
						dd.clearColorFilter();
						cc = 0x00110000;
					}
				}
			    
			}
		} 
		
		// With a null or icon-less menu cc stays 0x00110000, so the indicator is rebuilt only if
		// older_color holds a different value from an earlier call.
		if (setSliding &&
		    PrefManager.useSlideMenu() &&
		    modeActionBar &&
		    (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
		    (cc != older_color)) {
		    
			Drawable d = AlApp.main_resource.getDrawable(R.drawable.tb023);
			setFilterCustomMenu(d);
			if (AlApp.IS_API >= Build.VERSION_CODES.LOLLIPOP) { 
				APIWrap21.setSlideIndicator(activity, d);
			} else {
				APIWrap11.setSlideIndicator(activity, d);
			}
			
			// Stored only after a rebuild, so the next call with the same color does nothing.
			older_color = cc;
		}	
	}	
	
	/**
	 * Delegates to setFilterCustomMenu.
	 */
	public static void setFilterDrawable(Drawable dd) {
	        setFilterCustomMenu(dd);
	}
	
	/**
	 * Applies one tint rule, checked in order: the white theme gives black except on isDevice0()
	 * values 3, 4, 6, 7, 8 and 10; otherwise the custom menu icon color when bit 0x8000000 of the
	 * custom option is set; otherwise getIconColor() from ICS on, or no filter below it. SRC_ATOP
	 * keeps the icon's shape and replaces its colors. A null drawable is ignored.
	 */
	public static void setFilterCustomMenu(Drawable dd) {
	        
		if (dd == null) return;
		
		  if (PrefManager.isNeedWhiteTheme()) {
			  int dev = AlApp.isDevice0();
			  if (dev != 3 && dev != 4 && dev != 6 && dev != 7 && dev != 8 && dev != 10) 
				  dd.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
		  } else 
		  if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x8000000) != 0) 
			  dd.setColorFilter(0xff000000 | PrefManager.getInt(R.string.keycolor_menuicon), PorterDuff.Mode.SRC_ATOP);
		  else {
	                if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
	                        dd.setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
	                }
	                else
	                        dd.clearColorFilter();
		  }
	}

	/**
	 * Delegates to setFilterToolbar.
	 */
	public static void setFilterImageView(ImageView toolbar_extra_button1) {
    		setFilterToolbar(toolbar_extra_button1);
	}
	
	/**
	 * Same tint rule as setFilterCustomMenu, applied to an ImageView; null is ignored.
	 */
	public static void setFilterToolbar(ImageView toolbar_extra_button1) {
		if (toolbar_extra_button1 == null) return;
    		
		  if (PrefManager.isNeedWhiteTheme()) {
			  int dev = AlApp.isDevice0();
			  if (dev != 3 && dev != 4 && dev != 6 && dev != 7 && dev != 8 && dev != 10)
				  toolbar_extra_button1.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
		  } else 
		  if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x8000000) != 0) 
			  toolbar_extra_button1.setColorFilter(0xff000000 | PrefManager.getInt(R.string.keycolor_menuicon), PorterDuff.Mode.SRC_ATOP);
		  else {
			    if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				toolbar_extra_button1.setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
				} else
				toolbar_extra_button1.clearColorFilter();
		  }
	}
	
	/**
	 * Same tint rule, applied to an ImageButton; null is ignored.
	 */
	public static void setFilterMenuButton(ImageButton pp) {
		if (pp == null) return;
    		
		  if (PrefManager.isNeedWhiteTheme()) {
			  int dev = AlApp.isDevice0();
			  if (dev != 3 && dev != 4 && dev != 6 && dev != 7 && dev != 8 && dev != 10)
				  pp.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
		  } else 
		  if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x8000000) != 0) 
			  pp.setColorFilter(0xff000000 | PrefManager.getInt(R.string.keycolor_menuicon), PorterDuff.Mode.SRC_ATOP);
		  else {
			    if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				pp.setColorFilter(getIconColor(), PorterDuff.Mode.SRC_ATOP);
				} else
					pp.clearColorFilter();
		  }
	}	
	
	/**
	 * Must run before the activity inflates its views, since setTheme only affects views created
	 * afterwards. The white theme takes precedence over the inverse setting.
	 */
	public static void setWhiteTheme(Activity current) {
    	if (PrefManager.isNeedWhiteTheme()) {
    	    current.setTheme(R.style.ThemeALREINK);
    	} else {
    	    if (PrefManager.isThemeInverse(false)) {
                current.setTheme(R.style.ThemeALRInverse);
    	    }
    	    else {
                current.setTheme(R.style.ThemeALRMain);
    	    }    	        
    	}
	}
	
	/**
	 * Decides whether all menu items may be shown. Below Honeycomb the answer is false and on 3.x
	 * true. From ICS on, the shorter screen side in pixels must reach 384 times the density
	 * bucket's upper bound: 288 at 0.75, 384 at 1.0, 576 at 1.5, 768 at 2.0, 1152 at 3.0 and 1536
	 * at 4.0. Example: 1080 by 1920 at density 3.0 gives 1080, below 1152, so false. Densities
	 * above 4.0 give false.
	 */
	public static boolean isShowAllMenuPoint() {
		boolean res = (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB);
		if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// minimum shorter screen side in pixels for each density
			float sc = Math.min(AlApp.main_metrics.heightPixels, AlApp.main_metrics.widthPixels);
			if (AlApp.main_metrics.density <= 0.75f) {
				res = (sc >= 288f);
			} else			
			if (AlApp.main_metrics.density <= 1.0f) {
				res = (sc >= 384f);
			} else			
			if (AlApp.main_metrics.density <= 1.5f) {
				res = (sc >= 576f);
			} else
			if (AlApp.main_metrics.density <= 2.0f) {
				res = (sc >= 768f);
			} else
			if (AlApp.main_metrics.density <= 3.0f) {
				res = (sc >= 1152f);
			} else
			if (AlApp.main_metrics.density <= 4.0f) {
				res = (sc >= 1536f);
			} else {
				res = false;
			}
		}
		return res; 
	}
	
	/**
	 * Below Honeycomb menu items have no action placement, so nothing is done.
	 */
	public static void showAsAction(MenuItem menuItem, int flag) {
		if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
			APIWrap11.showAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
    /**
     * Fast-scroll visibility exists only from Honeycomb; this overload and the GridView one below
     * do nothing on older versions.
     */
    public static void setWrapFastScrollAlwaysVisible(ListView lw) {
	if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
			APIWrap11.setWrapFastScrollAlwaysVisible(lw);
	}
    }    
	
    public static void setWrapFastScrollAlwaysVisible(GridView gd) {
	if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
			APIWrap11.setWrapFastScrollAlwaysVisible(gd);
	}
    }    
    
    public static void verifyLocale(Activity activity) {
    		AlApp.ourInstance.verifyAndSetLocale(activity);
    }	

    
    /**
     * Only Honeycomb and later get a slide menu; older versions do nothing.
     */
    public static void prepareSlideMenu(Activity current) {
    	if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
    		APIWrap11.prepareSlideMenu(current);
    	}
    }    
    
    /**
     * Prepares an activity window in a fixed order: locale, hardware acceleration, window
     * features, content view, theme colors, background, then action bar color. Window features
     * must be requested before setContentView, which is why the action-bar or title choice comes
     * first. idx is the layout passed to setContentView, w is the window whose background and left
     * icon are set, and mnCancel asks for a title with an icon instead of no title.
     */
    public static void setWrapOnCreate0(Activity current, Window w, int idx, boolean mnCancel) {
    	verifyLocale(current);
    	
		if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
			// The mask covers only FLAG_HARDWARE_ACCELERATED, so isHardware0 false clears it and
			// true sets it, leaving every other flag as it was.
			current.getWindow().setFlags(isHardware0 ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0,
			        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
	    if (needInit) {
	            
	            if (AlApp.IS_API < Build.VERSION_CODES.HONEYCOMB) 
	                modeActionBar = false;
	            else
	            if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB && AlApp.IS_API < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	                modeActionBar = true;
	            else
	            if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	                modeActionBar = !APIWrap14.isHasMenuKey();
	            
	            needInit = false;
	    }

		// APIWrap11 handles the action-bar case, and the mnCancel case from Honeycomb on;
		// otherwise the window gets no title bar, or a left-icon title when mnCancel is set.
		if (modeActionBar || (mnCancel && (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB)))
		    APIWrap11.setWrapOnCreate0(current, mnCancel);
		else 
		    if (!mnCancel) 
		        current.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    else
		        current.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		// For isDevice0() value 8, full screen is applied before the content view, on when
		// AlApp.in_fullscreen equals 1.
		if (AlApp.isDevice0() == 8) 
			setActivityFullScreen(current,AlApp.in_fullscreen == 1);
			
        current.setContentView(idx);
        
		// The left-icon resource can only be set after setContentView, so this step follows it.
		if (mnCancel && (AlApp.IS_API < Build.VERSION_CODES.HONEYCOMB)) 
			w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);		
        
		// Reads theme colors into AlApp.colorMainBack and colorMainText, passing their current
		// values as defaults so an attribute missing from the theme keeps them; an exception also
		// leaves them untouched. Each TypedArray is recycled before the next one is obtained.
		try {
			TypedArray a = current.obtainStyledAttributes(R.attr.mainBackColor, R.styleable.allThemeColor);
			AlApp.colorMainBack = a.getColor(0, AlApp.colorMainBack);
			a.recycle();       			
			a = current.obtainStyledAttributes(R.attr.mainTextColor, R.styleable.allThemeColor);
			AlApp.colorMainText = a.getColor(2, AlApp.colorMainText);
			a.recycle();
		} catch (Exception e) {
			
		}	
		
        // A texture from getDialogDrawable takes precedence; otherwise the main back color read
        // above fills the window.
        Drawable dw = APIWrap.getDialogDrawable(); 
        if (dw != null) {
        		w.setBackgroundDrawable(dw);
        } else
        		w.setBackgroundDrawable(new ColorDrawable(AlApp.colorMainBack));
   		
		setActionBarColor(current);
    }

    /**
     * Steps front-light brightness up or down through the device SDK. The method returns early
     * when no front light is reported; an exception during that check is ignored and the change is
     * attempted anyway. Stepping up first turns the light on if it is off. Every failure is
     * swallowed.
     */
    public static void setOnyxBacklight(Activity activity, boolean upc) {
	try {
            if (!DeviceInfo.singleton().getDeviceController().hasFrontLight(activity)) return;
        } catch (Exception e) {}
	
	try {
	    if (!FrontLightController.isLightOn(activity)) {
		if (upc)
		    FrontLightController.turnOn(activity);
            }
	    
	    int va  = FrontLightController.getBrightness(activity);
	    Log.e("onyx brightness", Integer.toString(va));
	    if (upc) {
		// Steps shrink toward the bottom: up adds 10 from 80, 5 from 5 and 1 below that; down
		// removes 10 above 80, 5 above 5 and 1 otherwise. Example: 82 up gives 92, 80 down gives
		// 75, and 3 down gives 2.
		if (va >= 80) va += 10;
		else if (va >= 5) va += 5;
		else va++;
	    } else {
		if (va > 80) va -= 10;
		else if (va > 5) va -= 5;
	        else
	            va--;
	    }
	    // A result of 0 or less turns the light off instead of setting it; anything above 255 is
	    // clamped to 255.
	    if (va <= 0) FrontLightController.turnOff(activity);
	    else {
		if (va > 255) va = 255;
	        FrontLightController.setBrightness(activity, va);
	    }
	} catch (Exception e) {}	
    }
    
	/**
	 * Cached reflective handles for PowerManager.setBacklight. At most one is ever set, and the
	 * (int, Context) form is preferred.
	 */
	private static Method texetBacklight0 = null;
	private static Method texetBacklight1 = null;
    
    /**
     * Moves system brightness by 10 on a 0 to 255 scale and pushes it through a setBacklight
     * method found on PowerManager by reflection. The direction is inverted unless isDevice0() is
     * 7 or 10, so upc true lowers brightness on other devices. Example: 250 with an effective upc
     * of true gives 260, clamped to 255.
     */
    public static void setTexetBacklight(Activity activity, boolean upc) {
	try {
	    int ii = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
	    
	    if (!((AlApp.isDevice0() == 7) || (AlApp.isDevice0() == 10))) upc = !upc; 
	    
	    if (upc) ii += 10; else ii -= 10; 
	    
	    if (ii < 0) ii = 0;
	    if (ii > 255) ii = 255; 
	    
	    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

	    // Lookups run only while neither method is known, so once one is found the cached handle
	    // is reused; if neither exists they are retried on every call.
	    try {
		if ((texetBacklight0 == null) && (texetBacklight1 == null))
			texetBacklight0 = PowerManager.class.getMethod("setBacklight", int.class, Context.class);
	    } catch (Exception e1) {}
	    
	    try {
		if ((texetBacklight0 == null)  && (texetBacklight1 == null))
	        	texetBacklight1 = PowerManager.class.getMethod("setBacklight", int.class);
	    } catch (Exception e1) {}	    
	    
	    
	    try {
		if (texetBacklight0 != null)
		    texetBacklight0.invoke(pm, ii, activity);
		else
	        if (texetBacklight1 != null)
		    texetBacklight1.invoke(pm, ii);
	        else 
	            Log.e("texet backlight", "not found");
	    } catch (Exception e) {
		e.printStackTrace();
		Log.e("texet backlight", "error");
	    }
	    
	    // The new value is also written to the system setting so the next call starts from it; a
	    // failure here, such as a missing settings-write permission, lands in the outer catch.
	    android.provider.Settings.System.putInt(activity.getContentResolver(), 
			android.provider.Settings.System.SCREEN_BRIGHTNESS, ii);
	} catch (Exception e) { 
	    e.printStackTrace();
	    Log.e("texet backlight", "global error");
	}
    }
    
    /**
     * Dialog counterpart of setHardBacklight: the same brightness mapping is applied to the
     * dialog's window, and only when isDevice0() is 0.
     */
    public static void setHardBacklightPreferency(Dialog dlg) {
    	if (AlApp.isDevice0() == 0) {
    		try {
    		    LayoutParams params = dlg.getWindow().getAttributes();
    		    
    		    // Bit 31 marks a manual brightness; bits 8 to 15 hold the slider value and bits 0
    		    // to 2 the step index.
    		    int pp = ProfileManager.getBrigthness();
    		    if ((0x80000000 & pp) != 0) {
    			if (ProfileManager.isBrightnessSlide()) {
    			    // Slider mode: the value is clamped to at most 200 and at least the profile
    			    // minimum, then 100 is subtracted and the result scaled to a fraction.
    			    // Example: 150 gives 0.5 and 200 gives 1.0.
    			    int rb = (pp & 0xff00) >> 8;
    			    if (rb > 200) 
    			        rb = 200;
    			    if (rb < ProfileManager.getMinSlideBacklight()) 
    			        rb = ProfileManager.getMinSlideBacklight();
    			    
    			    rb -= 100;
			    
    			    params.screenBrightness = ((float)rb) / 100f;			    
    			} else {
    			    // Step mode: the mapped level is cut to 5 bits (0 to 31); 30 and 31 become 28,
    			    // 0 becomes 1, and 29 is kept as a special case.
    			    int rb = PrefManager.getRealBright(pp & 7) & 0x1f;
    			    if (rb != 29) {
    				if (rb > 28) rb = 28;
    				else
    				    if (rb == 0) rb = 1;
    			    }

    			    // Levels 1 to 10 give 0.01 to 0.10, 29 gives 0.12, and 11 to 28 give (level
    			    // minus 8) / 20, so 11 gives 0.15 and 28 gives 1.0.
    			    if (rb <= 10)
    				params.screenBrightness = ((float)rb) / 100f;
    			    else 
    				if (rb == 29)
    				    params.screenBrightness = ((float)12) / 100f;
    				else {
    				    rb -= 8;
    				    params.screenBrightness = ((float)rb) / 20f;
    				}
    			}
   		    } else {
   			// -1 lets the window follow the system brightness.
   			params.screenBrightness = -1f;
   		    } 
    		    
    			dlg.getWindow().setAttributes(params);

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * Applies the profile brightness to the activity window when isDevice0() is 0, with the same
     * mapping as setHardBacklightPreferency; any exception leaves the window unchanged.
     */
    public static void setHardBacklight(Activity activity) {
    	if (AlApp.isDevice0() == 0) {
    		try {
    		    LayoutParams params = activity.getWindow().getAttributes();
    		    
    		    int pp = ProfileManager.getBrigthness();
    		    if ((0x80000000 & pp) != 0) {
    			if (ProfileManager.isBrightnessSlide()) {
    			    int rb = (pp & 0xff00) >> 8;
    			    if (rb > 200) 
    			        rb = 200;
    			    if (rb < ProfileManager.getMinSlideBacklight()) 
    			        rb = ProfileManager.getMinSlideBacklight();
    			    
    			    rb -= 100;
			    
    			    params.screenBrightness = ((float)rb) / 100f;			    
    			} else {
    			    int rb = PrefManager.getRealBright(pp & 7) & 0x1f;
    			    if (rb != 29) {
    				if (rb > 28) rb = 28;
    				else
    				    if (rb == 0) rb = 1;
    			    }

    			    if (rb <= 10)
    				params.screenBrightness = ((float)rb) / 100f;
    			    else 
    				if (rb == 29)
    				    params.screenBrightness = ((float)12) / 100f;
    				else {
    				    rb -= 8;
    				    params.screenBrightness = ((float)rb) / 20f;
    				}
    			}
   		    } else {
   			params.screenBrightness = -1f;
   		    } 
    			activity.getWindow().setAttributes(params);

    		} catch (Exception e) {
    		    
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Sets the orientation both as the activity request and in the window attributes, so the two
     * agree.
     */
    public static void setRealRotate(Activity activity, int rot) {
    	activity.setRequestedOrientation(rot);

		LayoutParams params = activity.getWindow().getAttributes();
		params.screenOrientation = rot;
		activity.getWindow().setAttributes(params);
    }
    
    /**
     * Maps the rotate preference to an orientation: 0 unspecified, 1 any sensor direction, 2 and 3
     * sensor portrait and landscape, 4 and 5 fixed portrait and landscape, 6 and 7 reversed
     * portrait and landscape. Below Gingerbread, which lacks the sensor and reverse constants,
     * simpler constants are used. Any other value leaves orientation alone. Each case is guarded,
     * so a rejected orientation only prints a stack trace.
     */
    public static void setOnResume(Activity activity, boolean fromResume) {
    	
		switch (PrefManager.getInt(R.string.keymain_rotate)) {
		case 0:
			try {
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				setRealRotate(activity, (AlApp.IS_API < Build.VERSION_CODES.GINGERBREAD) ? 
						ActivityInfo.SCREEN_ORIENTATION_SENSOR : 
						ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				setRealRotate(activity, (AlApp.IS_API < Build.VERSION_CODES.GINGERBREAD) 
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				setRealRotate(activity, (AlApp.IS_API >= Build.VERSION_CODES.GINGERBREAD) ?
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : 
								ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				setRealRotate(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				setRealRotate(activity, (AlApp.IS_API >= Build.VERSION_CODES.GINGERBREAD) ? 
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : 
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 7:
			try {
				setRealRotate(activity, (AlApp.IS_API >= Build.VERSION_CODES.GINGERBREAD) ? 
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : 
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;			
		}

    	// Brightness is reapplied only when called from resume.
    	if (fromResume) {
    	    setHardBacklight(activity);
    	}
    }   
    
    /**
     * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are both in the mask, so one is set and the
     * other cleared. In full-screen mode, screen flag 0x4000 still chooses FORCE_NOT_FULLSCREEN
     * and keeps the status bar.
     */
    public static void setActivityFullScreen(Activity activity, boolean fs) {
    	if (fs) {
    		setWrapFullScreen(activity, true, true);
		
    		if (PrefManager.getScreenFlag(0x4000))
    			activity.getWindow().setFlags(
    				LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
    				LayoutParams.FLAG_FULLSCREEN|LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
    				);    	
    		else 
    			activity.getWindow().setFlags(
    				LayoutParams.FLAG_FULLSCREEN,
    				LayoutParams.FLAG_FULLSCREEN|LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
    				);
    		
    	} else {
    		APIWrap.setWrapFullScreen(activity, false, true);
    		activity.getWindow().setFlags(
    			LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
    			LayoutParams.FLAG_FULLSCREEN|LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
    			);
    	}
    } 
    
    /**
     * Chooses the full-screen helper. isDevice0() value 8 always uses the hard-key variant;
     * otherwise the action-bar path runs, which also sets action bar brightness, then ICS without
     * an action bar is split by detectSoftPanel0. Below ICS without an action bar nothing is done.
     */
    public static void setWrapFullScreen(Activity current, boolean full, boolean hardkey) {
    	if (AlApp.isDevice0() == 8) {
    		
    		APIWrap14.setWrapFullScreenHardKey(current, full);
    	} else {
        	if ((AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) &&
        		(modeActionBar)) {
                
            		setActionBright(current);
            	    
                	APIWrap11.setWrapFullScreen(current, full, hardkey);
        	} else 
        	if ((AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
        		!modeActionBar && detectSoftPanel0) {
                	APIWrap11.setWrapFullScreen(current, full, hardkey);
        	} else 
        	if ((AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
        		!modeActionBar) {
        		APIWrap14.setWrapFullScreenHardKey(current, full);
        	}
        }
    }
    
    /**
     * Below Froyo the button brightness is left as it is.
     */
    public static void setBtnBright(LayoutParams slp, boolean bl) {
    	if (AlApp.IS_API >= Build.VERSION_CODES.FROYO) {
    		APIWrap8.setBtnBright(slp, bl); 
    	}
    }    
    
    /**
     * Returns true only when an action bar exists and was toggled, so false means nothing changed.
     */
    public static boolean togleActionBar(Activity activity) {
    	if ((AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) && modeActionBar) {
    		APIWrap11.togleActionBar(activity);
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns false without an action bar; otherwise returns the helper's answer.
     */
    public static boolean showIfHideActionBar(Activity activity) {
    	if ((AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) && modeActionBar) {
    		return APIWrap11.showIfHideActionBar(activity);
    	}
    	return false;
    }
    
    public static void setOldMenu(Activity activity) {
    }  
    
    /**
     * Multi-touch data is read only above API 5; before that a single pointer is reported, and
     * getX and getY ignore idx.
     */
    public static final int getPointerCount(MotionEvent event) {
        if (AlApp.IS_API > Build.VERSION_CODES.ECLAIR) {
                return APIWrap5.getPointerCount(event);
        } 
        return 1;
    }

    public static final float getX(MotionEvent event, int idx) {
        if (AlApp.IS_API > Build.VERSION_CODES.ECLAIR) {
                return APIWrap5.getX(event, idx);
        } 
        return event.getX();
    }

    public static final float getY(MotionEvent event, int idx) {
        if (AlApp.IS_API > Build.VERSION_CODES.ECLAIR) {
                return APIWrap5.getY(event, idx);
        } 
        return event.getY();
    }    
    
    /**
     * Media-button registration runs only from Honeycomb on; register and unregister share the
     * same check, so they stay paired.
     */
    public static final void registerMediaButtonEventReceiver(Activity parent, AudioManager am) {
        if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) {
            APIWrap11.registerMediaButtonEventReceiver(parent, am);
        } 
    }
    
    public static final void unregisterMediaButtonEventReceiver(Activity parent, AudioManager am) {
        if (AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB) { 
            APIWrap11.unregisterMediaButtonEventReceiver(parent, am);
        } 
    }    
    
    /**
     * Returns null below KitKat; otherwise returns whatever APIWrap19 gives.
     */
    public static final String getSpecialPath(Context context, Uri uri ) {
    	String res = null;
        if (AlApp.IS_API >= Build.VERSION_CODES.KITKAT) {
        	res = APIWrap19.getSpecialPath(context, uri);  
        } 
        return res;
    }
    
    /**
     * Shortcuts are only attempted from Oreo on; older versions return false.
     */
    public final static boolean addShortCut(Context c, Intent i, Icon icon, String s) {
	if (AlApp.IS_API >= Build.VERSION_CODES.O) { 
	    return APIWrap26.addShortCut(c, i, icon, s);
	}
	
	return false;
    }
   
    /**
     * From Oreo on the helper does the work. Before that, a compat notification is posted with id
     * 0, so each new one replaces the previous one, and auto cancel removes it when tapped; that
     * path always returns true.
     */
    public static boolean addNotification(Context c, PendingIntent pending, String band, String msg) {
	if (AlApp.IS_API >= Build.VERSION_CODES.O) {
		    return APIWrap26.addNotification(c, pending, band, msg);
	} 

	NotificationManager mgr = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
	mgr.notify(0, new NotificationCompat.Builder(c)
		.setContentIntent(pending)
		.setSmallIcon(R.drawable.icon)
		.setTicker(band)
		.setWhen(2)
		.setAutoCancel(true)
		.setContentTitle(band)
		.setContentText(msg)
		.build());	  
	return true;
    }
    
    public static void disableForceDark(View v) {
	if (AlApp.IS_API >= Build.VERSION_CODES.Q) { 
	    APIWrap29.disableForceDark(v);
	}
    }    
    
    /**
     * Splits at KitKat between the API 18 and API 19 helpers.
     */
    public static ArrayList<String> getExternalDirs(Context c) {
	if (AlApp.IS_API < Build.VERSION_CODES.KITKAT) 
	    return APIWrap18.getExternalDirs(c);
	
	return APIWrap19.getExternalDirs(c);
    }
    
    /**
     * Gives a path relative to a storage root, "/Android/data/" plus the package name plus
     * "/files", so callers must prepend the root.
     */
    public static String getAppPackageFiles() {
	return "/Android/data/" + AlApp.main_context.getPackageName() + "/files";
    }
    
    /**
     * Picks the bar color from preferences before applying it. The white theme forces white;
     * otherwise setting "1" gives white, "2" keeps the color passed in, and any other or missing
     * value gives black. The color is applied only when isDevice0() is 0, through APIWrap26 from
     * Oreo or APIWrap23 from Marshmallow; older versions do nothing.
     */
    public static void changeInterfaceColor1(Activity ctx, int color) {
	
	if (!PrefManager.isNeedWhiteTheme()) {
	    String s = PrefManager.getString(R.string.keyandrstatuscolor);
	    if (s != null) {
		if ("1".contentEquals(s)) color = 0xFFFFFFFF; else
		if (!"2".contentEquals(s)) color = 0xFF000000;
	    } else 
		color = 0xFF000000; // "по умолчанию"
	}
	else
	    color = 0xFFFFFFFF; 
	
	if (AlApp.isDevice0() != 0) return ;
	
	if (AlApp.IS_API >= Build.VERSION_CODES.O) {
	    APIWrap26.changeInterfaceColor(ctx, color);
	} else if (AlApp.IS_API >= Build.VERSION_CODES.M) {
	    APIWrap23.changeInterfaceColor(ctx, color);
	}
    }
    
    /**
     * Returns luminance from 0 to 255 using the BT.709 weights, rounded by adding 0.5; alpha is
     * ignored. Example: 0xFF808080 gives 128, and pure red 0xFFFF0000 gives 54.
     */
    public static int weightColor(int col) {
	float rr = (float)((col & 0x00FF0000) >> 16);
	float gg = (float)((col & 0x0000FF00) >> 8);
	float bb = (float)(col & 0x000000FF);
	
	return (int)((float)(0.2126 * rr + 0.7152 * gg + 0.0722 * bb) + 0.5f);
    }
    
    /**
     * A threshold of 128 splits the luminance range: 0xFF808080 (128) counts as light and
     * 0xFF7F7F7F (127) as dark.
     */
    public static boolean isDarkColor(int c) {
	return weightColor(c) < 128;
    }  
}
