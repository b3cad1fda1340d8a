package com.cn21.ued.apm.util;

import android.util.Log;

/**
 * SDK log; written only when the "UEDAPM" tag is loggable at DEBUG (adb shell setprop log.tag.UEDAPM DEBUG).
 */
public class Logger {
	private static final String TAG = "UEDAPM";

	public static void e(String tag, String msg) {
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, tag + ": " + msg);
	}

	public static void error(String tag, String msg) {
		Log.e(TAG, tag + ": " + msg);
	}

	public static void logValue(String name, int value) {
		e(name, String.valueOf(value));
	}
}
