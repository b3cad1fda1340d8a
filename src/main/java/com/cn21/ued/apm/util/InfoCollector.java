/*
 * Turns each queued record map into one text record, with a type fixed by the method that formats
 * it. It also builds the sys header from session state, SystemInfo, the package and the network.
 * Every path goes through format, which keeps the map's order and cleans the values.
 */
package com.cn21.ued.apm.util;

import android.content.Context;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.model.SystemInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats the collected items as report records: "type=...,key=value,..." with no tab, line break,
 * comma or equals sign inside a value (those separate records, fields and pairs in a package).
 */
public class InfoCollector {

	public static String formatUbueown(Context context, Map<String, Object> map) {
		return format("ubue", map);
	}

	/**
	 * Has the same type as formatUbueown; first and later visits differ only in the queue they
	 * come from.
	 */
	public static String formatFirstUbue(Context context, Map<String, Object> map) {
		return format("ubue", map);
	}

	public static String formatFps(Context context, Map<String, Object> map) {
		return format("fps", map);
	}

	public static String formatTrafficInfo(Map<String, Object> map) {
		return format("traffic", map);
	}

	public static String formatCustomEvent(Map<String, Object> map) {
		return format("custom", map);
	}

	public static String formatBlock(Context context, Map<String, Object> map) {
		return format("block", map);
	}

	public static String formatHttp(Context context, Map<String, Object> map) {
		return format("http", map);
	}

	public static String formatNetwork(Map<String, Object> map) {
		return format("network", map);
	}

	public static String formatSystemInfo(Context context, SystemInfo si) {
		// LinkedHashMap keeps this field order in the output.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("sid", UedApplicaionData.sid);
		map.put("productId", UedApplicaionData.ProductId);
		// apmid is null before the id is loaded, and format writes a null as an empty value.
		map.put("apmid", UedApplicaionData.apmid);
		map.put("brand", si.brand);
		map.put("model", si.model);
		map.put("osVersion", si.osVersion);
		map.put("sdk", si.sdkInt);
		map.put("package", context.getPackageName());
		try {
			// If the package lookup fails, appVersion is left out of the header and the header is
			// still built.
			map.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		// Missing meta-data gives an empty channel.
		map.put("channel", AppConfig.getMetaData(context, "UED_APM_APP_CHANNEL"));
		map.put("netType", AppConfig.getNetworkType(context));
		return format("sys", map);
	}

	/** The common header of a package. */
	public static String collectInfo(Context context, SystemInfo si) {
		return formatSystemInfo(context, si);
	}

	private static String format(String type, Map<String, Object> map) {
		// A null or empty map gives an empty string rather than a bare type field.
		if (map == null || map.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder("type=").append(type);
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// A null value becomes empty, and each tab, CR, LF, comma or equals sign in a value
			// becomes a space. For example, type t with {a="x,y", b=null} gives type=t,a=x y,b=.
			// Keys are not cleaned.
			String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
			sb.append(',').append(e.getKey()).append('=').append(value.replaceAll("[\t\r\n,=]", " "));
		}
		return sb.toString();
	}
}
