package com.cn21.ued.apm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cn21.lib.log.AppUtils;

/**
 * App settings the SDK reads: manifest meta-data, the stored product config, the network state and
 * the report server address (string resource "report_base_url", or the JVM property
 * "flowcon.base.url" when set).
 */
public class AppConfig {

	public static String read(Context context, String key) {
		return getMetaData(context, key);
	}

	/** A meta-data value as text, "" when absent. */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? "" : String.valueOf(value);
		} catch (Exception e) {
			return "";
		}
	}

	/** The stored product id, or null when no product is configured. */
	public static Object queryConfig(Context context, SQLiteDatabase database) {
		return CacheRecordUploader.getProductId(context, database);
	}

	public static boolean isNetworkConnected(Context context) {
		return AppUtils.isNetworkConnected(context);
	}

	public static boolean isWifiConnected(Context context) {
		return AppUtils.isWifiNetwork(context);
	}

	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null || !info.isConnected() ? "none" : info.getTypeName();
	}

	private static NetworkInfo activeNetwork(Context context) {
		try {
			return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	/** The address of one report service, e.g. reportUrl(ctx, "packages"). */
	public static String reportUrl(Context context, String name) {
		String base = System.getProperty("flowcon.base.url");
		if (StringUtils.isBlank(base)) {
			int id = context.getResources().getIdentifier("report_base_url", "string", context.getPackageName());
			base = id == 0 ? "" : context.getString(id);
		}
		return base + "/api/appReportRest/" + name;
	}
}
