/*
 * Null-tolerant string tests and conversions used when replies are read and requests are built.
 */
package com.cn21.ued.apm.util;

public class StringUtils {

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		// The literal text "null" also counts as empty.
		return isEmpty(s) || "null".equals(s);
	}

	public static int parseIntOrDefault(String s, int def) {
		try {
			// Surrounding spaces are allowed. Null or non-numeric text gives def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String valueOrDefault(String s, String def) {
		return isNullOrEmpty(s) ? def : s;
	}

	public static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; parts != null && i < parts.length; i++)
			sb.append(i == 0 ? "" : separator).append(parts[i]);
		return sb.toString();
	}
}
