// Stand-in for the e-ink device SDK (com.onyx.android.sdk.device.IDeviceFactory): the device
// interface that DeviceInfo hands out. Only the members the reader calls.
package com.onyx.android.sdk.device;

import android.content.Context;

public interface IDeviceFactory {

	enum TouchType { None, Touch }

	interface IDeviceController {
		boolean isEInkScreen();
		TouchType getTouchType(Context context);
		boolean hasFrontLight(Context context);
		void showSystemStatusBar(Context context);
		void hideSystemStatusBar(Context context);
	}
}
