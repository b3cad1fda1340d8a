package com.cn21.ued.apm.model;

import android.os.Build;

/**
 * The device part of a report header; InfoCollector adds the app, network and session part.
 */
public class SystemInfo {
	public final String brand = Build.BRAND;
	public final String model = Build.MODEL;
	public final String osVersion = Build.VERSION.RELEASE;
	public final int sdkInt = Build.VERSION.SDK_INT;
}
