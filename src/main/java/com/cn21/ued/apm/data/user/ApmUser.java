/*
 * Keeps the device's APM id row and makes each server call as a form POST through post, which
 * turns any failure into null. The calls depend on order: authenticate stores ProductId and
 * PublicKey, which startSession and requestId send, and startSession sets sid and key, which
 * postReport and encrypt use. Report bodies are encrypted with the key and then compressed. A null
 * from either step reaches the server as an empty data field.
 */
package com.cn21.ued.apm.data.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.UrlEncoder;
import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.http.record.HttpRecord;
import com.cn21.ued.apm.instrumentation.HttpTrace;
import com.cn21.ued.apm.util.AppConfig;
import com.cn21.ued.apm.util.CacheRecordUploader;
import com.cn21.ued.apm.util.CryptoUtil;
import com.cn21.ued.apm.util.DeviceIdentity;
import com.cn21.ued.apm.util.Logger;
import com.cn21.ued.apm.util.StringUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

/**
 * The APM user (the "user" table row) and the SDK's calls to the report server: authentication,
 * session, device id, report posting, and the report encoding (AES by the session key, then gzip and
 * Base64).
 */
public class ApmUser {
	private static final String Tag = ApmUser.class.getName();

	private String imei;
	private String mac;
	private String apmid;
	private String createTime;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getApmid() {
		return apmid;
	}

	public void setApmid(String apmid) {
		this.apmid = apmid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Gives the MD5 of the UTF-8 text as 32 lowercase hex characters. Any failure, a null text
	 * included, yields an empty string.
	 */
	public static String digest(String s) {
		try {
			return CryptoUtil.toHex(MessageDigest.getInstance("MD5").digest(CryptoUtil.toBytes(s)));
		} catch (Exception e) {
			return "";
		}
	}

	public static String encrypt(String data, String charset, String key) throws Exception {
		return new UrlEncoder().encrypt(data, charset, key);
	}

	/** Encrypts a report with the session key; null when that fails. */
	public static String encrypt(String data, String key) {
		try {
			// A null key is passed on as an empty string. Any exception yields null.
			return encrypt(data, "UTF-8", key == null ? "" : key);
		} catch (Exception e) {
			return null;
		}
	}

	/** gzip, then Base64. */
	public static String compress(String data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(CryptoUtil.toBytes(data));
			// close finishes the gzip stream and writes its trailer, so the buffer must be read
			// only after it.
			gzip.close();
			return CryptoUtil.encode(out.toByteArray());
		} catch (Exception e) {
			return null;
		}
	}

	/** Posts one report with the current session id; the server's reply text, or null on failure. */
	public static String postReport(String url, long ts, String data, String productId, int osType,
			int format, String publicKey, String... versions) {
		// Sends the name/value pairs in this order. The versions are joined with commas, so
		// ("1.0", "2.0") becomes "1.0,2.0", and no versions give an empty value.
		return post(url, "ts", ts, "data", data, "productId", productId, "osType", osType, "format",
				format, "publicKey", publicKey, "sid", UedApplicaionData.sid, "versions",
				StringUtils.join(",", versions));
	}

	/** Asks the server for the product id and key of an E189CN app key and stores them. */
	public static void authenticate(Context context, String time, String secret, String appKey) {
		try {
			// A failed post gives null, which cannot be parsed, so the call ends in the catch and
			// leaves the stored product unchanged.
			JSONObject o = new JSONObject(post(AppConfig.reportUrl(context, "authenticate"), "appKey", appKey,
					"time", time, "secret", secret));
			// Only code 0 is success; a reply with no code reads as -1.
			if (o.optInt("code", -1) == 0) {
				UedApplicaionData.ProductId = o.getString("productId");
				UedApplicaionData.PublicKey = o.getString("publicKey");
				CacheRecordUploader.insertProductRecord(context, UedApplicaionData.ProductId,
						UedApplicaionData.PublicKey, null);
			}
		} catch (Exception e) {
			Logger.e(Tag, "authenticate failed: " + e);
		}
	}

	public static String buildSessionInfo() {
		return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	/** Starts a session: sid, report key, server clock and upload strategy come from the reply. */
	public static boolean startSession(Context context, String pageMark, String pageName, String info) {
		try {
			long now = System.currentTimeMillis();
			JSONObject o = new JSONObject(post(AppConfig.reportUrl(context, "session"), "productId",
					UedApplicaionData.ProductId, "publicKey", UedApplicaionData.PublicKey, "deviceId",
					DeviceIdentity.getEncryptedDeviceId(context), "pageMark", pageMark, "pageName", pageName,
					"info", info));
			if (o.optInt("code", -1) != 0)
				return false;
			UedApplicaionData.key = o.optString("key", "");
			// The server time is compared with the time of sending, so the offset includes the
			// round trip. A reply with no time gives an offset of 0.
			UedApplicaionData.deltaBetweenServerAndClientTime = o.optLong("time", now) - now;
			// Without a strategy field, the previous strategy stays.
			UedApplicaionData.dataUploadStrategy = o.optInt("strategy", UedApplicaionData.dataUploadStrategy);
			// The sid is read last. Without it the call throws and returns false while isStart is
			// still true, although the key, offset and strategy are already set.
			UedApplicaionData.sid = o.getString("sid");
			UedApplicaionData.isStart = false;
			return true;
		} catch (Exception e) {
			Logger.e(Tag, "startSession failed: " + e);
			return false;
		}
	}

	/** Gets an APM id for this device from the server once, and keeps it in the user table. */
	public static void requestId(Context context) {
		// An existing user row means an id was already issued, so the server is asked only while
		// no row is stored.
		if (CacheRecordUploader.queryApmUser(context, null) != null)
			return;
		try {
			JSONObject o = new JSONObject(post(AppConfig.reportUrl(context, "requestId"), "productId",
					UedApplicaionData.ProductId, "deviceId", DeviceIdentity.getEncryptedDeviceId(context)));
			if (o.optInt("code", -1) == 0) {
				ApmUser user = new ApmUser();
				user.setApmid(o.getString("apmid"));
				user.setCreateTime(o.getString("createTime"));
				// The imei stored is the encrypted device id, the same value that was sent as
				// deviceId.
				user.setImei(DeviceIdentity.getEncryptedDeviceId(context));
				user.setMac("");
				CacheRecordUploader.saveApmUser(context, user, null);
				CacheRecordUploader.queryApmUser(context, null);
			}
		} catch (Exception e) {
			Logger.e(Tag, "requestId failed: " + e);
		}
	}

	public static void initTrace(HttpTrace trace, String url, String method) {
		HttpRecord record = trace.getRecord();
		record.url = url;
		record.method = method;
		record.timestamp = System.currentTimeMillis();
		// With no HTTP context, which is the case before UEDAgent.init, the network type is
		// recorded as empty.
		record.networkType = UedApplicaionData.contextHttp == null ? ""
				: AppConfig.getNetworkType(UedApplicaionData.contextHttp);
	}

	public static void recordError(HttpTrace trace, IOException e) {
		HttpRecord record = trace.getRecord();
		// Counts from the timestamp that initTrace set. The error code is 901 for an unknown host,
		// 903 for a timeout and 900 for any other I/O error.
		record.responseTime = System.currentTimeMillis() - record.timestamp;
		record.errorCode = e instanceof UnknownHostException ? 901 : e instanceof SocketTimeoutException ? 903 : 900;
	}

	/** A form POST; the reply body, or null. */
	private static String post(String url, Object... pairs) {
		try {
			StringBuilder body = new StringBuilder();
			// pairs alternates names and values, so its length must be even; an odd length throws
			// at the last index and the post returns null. Names are appended without encoding,
			// and a null value is sent empty, so ("a", 1, "b", null) gives a=1&b=.
			for (int i = 0; i < pairs.length; i += 2) {
				if (i > 0)
					body.append('&');
				body.append(pairs[i]).append('=')
						.append(URLEncoder.encode(pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]), "UTF-8"));
			}
			return AppUtils.httpRequest(url, body.toString(), 20000);
		} catch (Exception e) {
			Logger.e(Tag, "post " + url + " failed: " + e);
			return null;
		}
	}
}
