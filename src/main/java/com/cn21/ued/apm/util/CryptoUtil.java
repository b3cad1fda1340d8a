/*
 * Byte helpers for report encoding: UTF-8 bytes, lowercase hex and Base64 without line breaks.
 */
package com.cn21.ued.apm.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class CryptoUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] toBytes(String s) {
		return s.getBytes(Charset.forName("UTF-8"));
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		return sb.toString();
	}

	/** Base64 without line breaks. */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
