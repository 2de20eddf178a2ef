/*
 * Wraps newer platform features: requesting a pinned launcher shortcut, posting a notification on
 * a lazily created channel, and tinting the status and navigation bars with matching light or dark
 * icon flags. Each method works directly on the Context or Activity passed in and keeps no state
 * of its own.
 */
package com.obrovex.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.obrovex.alreader.R;

public class APIWrap26 {
	public static final boolean addShortCut(
			Context context,
			Intent openIntent,
			Icon icon,
			String label) {
		boolean result = false;
		try {
			ShortcutManager s_manager = context.getSystemService(ShortcutManager.class);
			// The id is built from the current time in milliseconds, so calls in different
			// milliseconds get distinct ids.
			ShortcutInfo s_info = new ShortcutInfo.Builder(
					context,
					"id" + Long.toString(System.currentTimeMillis())).
					setShortLabel(label).
					setLongLabel(label).
					setIcon(icon).
					setIntent(openIntent).
					build();

			// The boolean returned by requestPinShortcut is not used; result is true whenever no
			// exception was thrown.
			s_manager.requestPinShortcut(s_info, null);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean addNotification(Context context, PendingIntent pendingIntent, String title, String text) {
		NotificationManager	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created only on the first call; later calls reuse it, so editing its
		// settings here does not reach an existing channel.
		if (notificationManager.getNotificationChannel("ALR_NOTIFY_CHANNEL_1") == null) {
			NotificationChannel nc = new NotificationChannel("ALR_NOTIFY_CHANNEL_1", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			nc.enableVibration(true);
			nc.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationManager.createNotificationChannel(nc);
		}

		Notification notification = new NotificationCompat.Builder(context, "ALR_NOTIFY_CHANNEL_1")
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.icon).setTicker(title)
				.setWhen(2L).setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(text)
				.build();

		// Id 0 is fixed, so each call replaces the previous notification posted here instead of
		// adding another.
		notificationManager.notify(0, notification);
		return true;
	}

	public static void changeInterfaceColor(Activity view, int color) {

		boolean isDarkColor = APIWrap.isDarkColor(color);

		view.getWindow().setStatusBarColor(color);
		view.getWindow().setNavigationBarColor(color);
		int flags = view.getWindow().getDecorView().getSystemUiVisibility();


		if (isDarkColor) {
			// Bits are subtracted only when set, so other flags stay untouched; e.g. flags 0x2010
			// (both light flags) become 0.
			if ((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0)
				flags -= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

			if ((flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0)
				flags -= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		} else {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		}
		view.getWindow().getDecorView().setSystemUiVisibility(flags);

	}



}
