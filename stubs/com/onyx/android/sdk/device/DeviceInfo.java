// Stand-in for the e-ink device SDK (com.onyx.android.sdk.device.DeviceInfo). It reports an
// ordinary device: no e-ink screen, no front light, touch as the system reports it, and the
// status bar shown or hidden through the activity's window.
package com.onyx.android.sdk.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;

public class DeviceInfo {

	public static final IDeviceFactory.IDeviceController currentDevice = new IDeviceFactory.IDeviceController() {
		public boolean isEInkScreen() {
			return false;
		}

		public IDeviceFactory.TouchType getTouchType(Context context) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ?
					IDeviceFactory.TouchType.Touch : IDeviceFactory.TouchType.None;
		}

		public boolean hasFrontLight(Context context) {
			return false;
		}

		public void showSystemStatusBar(Context context) {
			if (context instanceof Activity)
				((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		public void hideSystemStatusBar(Context context) {
			if (context instanceof Activity)
				((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	};

	private static final DeviceInfo instance = new DeviceInfo();

	public static DeviceInfo singleton() {
		return instance;
	}

	public IDeviceFactory.IDeviceController getDeviceController() {
		return currentDevice;
	}
}
