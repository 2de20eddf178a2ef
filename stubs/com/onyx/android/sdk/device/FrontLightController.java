// Stand-in for the e-ink device SDK (com.onyx.android.sdk.device.FrontLightController). An
// ordinary device has no front light (DeviceInfo says so); this keeps the light's on/off state
// and brightness (0..255) in the process.
package com.onyx.android.sdk.device;

import android.content.Context;

public class FrontLightController {

	private static boolean lightOn = false;
	private static int brightness = 0;

	public static boolean isLightOn(Context context) {
		return lightOn;
	}

	public static void turnOn(Context context) {
		lightOn = true;
	}

	public static void turnOff(Context context) {
		lightOn = false;
	}

	public static int getBrightness(Context context) {
		return brightness;
	}

	public static void setBrightness(Context context, int value) {
		brightness = value;
	}
}
