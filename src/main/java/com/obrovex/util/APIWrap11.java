/*
 * Static helpers that wrap framework calls for activities: action bar setup, colour, dimming and
 * visibility, fullscreen system UI flags, media-button registration, a process-wide cookie
 * handler, clipboard copy, and fast-scroll and menu tweaks. No instances are kept. Each method
 * reads its state from the Activity it is given and from static settings in PrefManager, AlApp,
 * ProfileManager and BrightLayout. The only state of its own is a flag that makes the action bar's
 * parent background be painted black once per process. setWrapOnCreate0 has to run before the
 * activity's content view is set, because it requests a window feature.
 */
package com.obrovex.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.BrightLayout;
import com.obrovex.alr.MediaButtonReceiver;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.ProfileManager;
import com.obrovex.alreader.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class APIWrap11 {

    /**
     * Set to true the first time setActionBright dims the bar and never reset. It is set before
     * the paint attempt, so a paint that throws is not retried.
     */
    private static boolean isChangeActionBackground = false;

    /**
     * Register and unregister build the same ComponentName from this package and
     * MediaButtonReceiver, so calling them as a pair undoes the registration.
     */
    public static final void registerMediaButtonEventReceiver(Activity context, AudioManager obj) {
        obj.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
    }

    public static final void unregisterMediaButtonEventReceiver(Activity context, AudioManager obj) {
        obj.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
    }

    /**
     * Installs a CookieManager that accepts every cookie as the JVM-wide default handler, so later
     * URL connections in the process share its store. Calling this again replaces the handler, and
     * the earlier store is no longer used.
     */
    public static final Object initCookies() {
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        return cookieManager;
    }

    /**
     * Returns the y position where the action bar ends: the bar height plus the top of the visible
     * display frame, e.g. 56 + 24 = 80 px. It returns 0 when there is no action bar, and the
     * height is 0 before layout.
     */
    public static final int getActionBarTopRectangle(Activity activity) {
        int result = 0;
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            Rect rt = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rt);
            result = ab.getHeight() + rt.top;
        }

        return result;
    }

    public static final void setActionBarColor(Activity activity) {
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            if (ab != null) {
                // OR-ing in the alpha byte forces full opacity, so a stored 0x336699 becomes
                // 0xff336699.
                int col = 0xff000000 | PrefManager.getMenuBackColor();
                ab.setBackgroundDrawable(new ColorDrawable(col));
            }
        }
    }

    /**
     * Dims the action bar container to follow the brightness level by setting its alpha. It is
     * skipped when isEink0 is on and isDevice0 is nonzero. The container is looked up by the
     * framework's own id name, and any failure, including the cast to FrameLayout, is swallowed.
     */
    public static final void setActionBright(Activity activity) {
        if (!PrefManager.isEink0() || AlApp.isDevice0() == 0) {
            try {
                FrameLayout catView = (FrameLayout) activity.findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));

                if (catView != null) {
                    // A level of 0 or below keeps the bar fully opaque.
                    float b = 1.0f;
                    if (BrightLayout.levelBright > 0) {
                        // In slide mode the level is read as a percent. Otherwise levels 1 to 7
                        // map to fixed steps, and any higher level maps to 1.0.
                        b = ProfileManager.isBrightnessSlide() ?
                                ((float) BrightLayout.levelBright / 100) :
                                BrightLayout.levelBright == 1 ? 0.047058824f :
                                        BrightLayout.levelBright == 2 ? 0.09803922f :
                                                BrightLayout.levelBright == 3 ? 0.16862746f :
                                                        BrightLayout.levelBright == 4 ? 0.2509804f :
                                                                BrightLayout.levelBright == 5 ? 0.34901962f :
                                                                        BrightLayout.levelBright == 6 ? 0.5019608f :
                                                                                BrightLayout.levelBright == 7 ? 0.6627451f : 1.0f;
                        // Inverting and squaring makes alpha fall quickly as the level rises.
                        // Slide level 40 gives 0.4, then 0.6, then 0.36; step level 6 gives about
                        // 0.50, then 0.50, then about 0.25; level 8 ends at 0.
                        b = 1.0f - b;
                        b = b * b;

                        // The parent is painted black once, so the translucent bar shows black
                        // beneath it.
                        if (!isChangeActionBackground) {
                            try {
                                isChangeActionBackground = true;
                                ((View) catView.getParent()).setBackgroundColor(0xff000000);
                            } catch (Exception e) {

                            }
                        }
                    }
                    catView.setAlpha(b);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Must run before setContentView, since requestWindowFeature is rejected once content is
     * added. The title shows when var is true. The logo shows only below API 21 with the slide
     * menu enabled, and the home icon needs that same condition and var being false.
     */
    public static void setWrapOnCreate0(Activity activity, boolean var) {
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        if (activity.getActionBar() == null) {
            return;
        }
        activity.getActionBar().setDisplayShowTitleEnabled(var);
        if (!var) {
            if (AlApp.IS_API < 21 && !PrefManager.isDisableSlideMenu) {
                activity.getActionBar().setDisplayShowHomeEnabled(true);
            } else {
                activity.getActionBar().setDisplayShowHomeEnabled(false);
            }
        } else {
            activity.getActionBar().setDisplayShowHomeEnabled(false);
        }
        if (AlApp.IS_API < 21 && !PrefManager.isDisableSlideMenu) {
            activity.getActionBar().setDisplayUseLogoEnabled(true);
        } else {
            activity.getActionBar().setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * Does nothing when the window has no action bar, as do prepareSlideMenu and the visibility
     * helpers below.
     */
    public static void setSlideIndicator(Activity activity, Drawable indicator) {
        if (activity.getActionBar() == null) {
            return;
        }
        activity.getActionBar().setIcon(indicator);
    }

    public static void prepareSlideMenu(Activity activity) {
        if (activity.getActionBar() == null) {
            return;
        }
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * True when the free bytes are below less. The int threshold limits it to about 2 GiB, and a
     * path that names no partition reports 0 free, so it counts as low.
     */
    public static boolean getLowFreeSpace(File file, int less) {
        return (file.getFreeSpace() < less);
    }

    public static void setWrapFastScrollAlwaysVisible(ListView list) {
        list.setFastScrollAlwaysVisible(true);
    }

    public static void setWrapFastScrollAlwaysVisible(GridView list) {
        list.setFastScrollAlwaysVisible(true);
    }

    public static void showAsAction(MenuItem item, int action) {
        item.setShowAsAction(action);
    }

    public static int getNumColumns(GridView obj) {
        return obj.getNumColumns();
    }

    /**
     * copy to clipboard
     */
    public static void copy2Clipboard(String copyText) {
        // Uses the application instance, so it works without an Activity. The new clip, with its
        // fixed label, replaces the current primary clip.
        ClipboardManager clipboard = (ClipboardManager) AlApp.ourInstance.getSystemService(AlApp.ourInstance.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("AlReader", copyText);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Enters or leaves fullscreen using system UI flags chosen by API level. hideActionbar is read
     * only when entering, and leaving always shows the action bar again.
     */
    public static void setWrapFullScreen(Activity activity, boolean var, boolean hideActionbar) {
        if (var) {
            // On API 19 and up, with detectSoftPanel0 set, the status and navigation bars are
            // hidden in sticky immersive mode; otherwise they are only dimmed with low profile.
            if (AlApp.IS_API >= Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        APIWrap.detectSoftPanel0 ?
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                :
                                View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (AlApp.IS_API == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // API 18 exactly has no immersive flags, so hiding the navigation bar also needs
                // the top bit of the keyoptuser_image setting. Without that bit only low profile
                // applies.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        APIWrap.detectSoftPanel0 && ((PrefManager.getInt(R.string.keyoptuser_image) & 0x80000000) != 0) ?
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                :
                                View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                // Below API 14 only low profile is set. API 14 to 17 use the same gate as API 18
                // but add LAYOUT_STABLE and leave out LOW_PROFILE.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        AlApp.IS_API < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                                :
                                AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                                        APIWrap.detectSoftPanel0
                                        && ((PrefManager.getInt(R.string.keyoptuser_image) & 0x80000000) != 0) ?
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        :
                                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                );
            }
            if (hideActionbar) {
                if (activity.getActionBar() != null) {
                    activity.getActionBar().hide();
                }
            }
        } else {
            if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Both branches clear every flag, since SYSTEM_UI_FLAG_VISIBLE is 0.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }

            if (activity.getActionBar() != null) {
                activity.getActionBar().show();
            }
        }
    }

    /**
     * Returns true only when a bar existed and was hidden, so the caller knows this call is what
     * showed it.
     */
    public static boolean showIfHideActionBar(Activity activity) {
        boolean result = false;
        if (activity.getActionBar() != null) {
            if (!activity.getActionBar().isShowing()) {
                result = true;
                activity.getActionBar().show();
            }
        }
        return result;
    }

    /**
     * Flips action bar visibility. Nothing happens when there is no action bar.
     */
    public static void togleActionBar(Activity activity) {
        if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            if (activity.getActionBar() != null) {
                activity.getActionBar().hide();
            }
        } else {
            if (activity.getActionBar() != null) {
                activity.getActionBar().show();
            }
        }
    }

    public static void invalidateMenu(Activity activity) {
        // Asks the framework to rebuild the options menu, which calls onCreateOptionsMenu again.
        activity.invalidateOptionsMenu();
    }
}
