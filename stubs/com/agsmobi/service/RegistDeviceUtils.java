/*
 * Stand-in for the device-registration service: it registers nothing and only logs.
 */
package com.agsmobi.service;

import android.content.Context;
import android.util.Log;

public class RegistDeviceUtils {

	public static void RegistDevice(Context context) {
		Log.i("RegistDeviceUtils", "device registration stand-in: " + context.getPackageName() + " not registered");
	}
}
