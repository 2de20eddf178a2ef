/*
 * Helpers for menu-key detection and status bar control: devices whose isDevice0 code is 8 go
 * through DeviceInfo, and all others go through system UI flags.
 */
package com.obrovex.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;

import com.obrovex.alr.AlApp;
import com.onyx.android.sdk.device.DeviceInfo;

public class APIWrap14 {
    public static boolean isHasMenuKey() {
        boolean result = ViewConfiguration.get(AlApp.main_context).hasPermanentMenuKey();

        return result;
    }

    /**
     * Only ever shows the action bar, if there is one, and never hides it.
     */
    public static void disablePanel0(Activity ap) {
        if (ap.getActionBar() != null) {
            ap.getActionBar().show();
        }
    }

    /**
     * On device code 8, hiding also sends a hide_status_bar broadcast, and any exception is
     * swallowed. Other devices only switch low-profile dimming on or off.
     */
    public static void setWrapFullScreenHardKey(Activity activity, boolean var) {
        if (AlApp.isDevice0() == 8) {
            try {
                if (var) {
                    DeviceInfo.currentDevice.hideSystemStatusBar(activity);
                    activity.sendBroadcast(new Intent("hide_status_bar"));
                } else {
                    DeviceInfo.currentDevice.showSystemStatusBar(activity);
                }
            } catch (Exception e) {
            }
        }
        if (AlApp.isDevice0() != 8) {
            activity.getWindow().getDecorView().setSystemUiVisibility(var ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
