/*
 * Builds an MD5-hashed device identifier from the app key, read from configuration, and the first
 * non-empty value among the IMEI (only when READ_PHONE_STATE is held), ANDROID_ID and the system
 * serial property. Each helper catches its own exceptions and yields an empty string instead. As a
 * result, getEncryptedDeviceId returns "" when hashing fails or when the key and every identifier
 * are empty.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cn21.ued.apm.data.user.ApmUser;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class DeviceIdentity {
	private static String TAG = DeviceIdentity.class.getName();
	
	/**
	 * 获取APPKEY
	 * @param context
	 * @return
	 */
	public static String getAppKey(Context context){
		String appKey = "";
		try {
			appKey = getMetaValue(context, "E189CN_APPKEY");
		} catch (Exception ex) {
		}
		return appKey;
	}
	
	/**
	 * 读取配置值，失败时返回空字符串
	 * @param context
	 * @param key
	 * @return
	 */
	private static String getMetaValue(final Context context, final String key) {
		String value = "";
		try {
			value = AppConfig.read(context, key);
		} catch (final Exception e) {
			Logger.error(TAG, "get e189cn_appkey error !");
		}
		return value;
	}
	
	/**
	 * 获取ANDROID_ID
	 * @param context
	 * @return
	 */
	public static String getAndroidId(Context context){
		String android_id = "";		
		try {
			String android_device_id =  android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// A null ANDROID_ID leaves "", so getDeviceIdentifier moves on to the serial fallback.
			if (android_device_id != null)
				android_id += android_device_id;
		}
		catch(Exception ex){	
		}
		return android_id;
	}

	/**
	 * 获得串号(IMEI)，需要"android.permission.READ_PHONE_STATE"权限 如果获取不到，则采用android_id的值,
	 * 如果android_id的值获取不到，则采用系统序列号
	 * 
	 * @param context
	 * @return 手机IMEI
	 */
	private static String getDeviceIdentifier(Context context) {
		// An exception thrown outside the helpers, for instance by the permission check or
		// getDeviceId, returns "" at once without trying the fallbacks.
		try {
			boolean hasPERMISSION = ApmUser.hasPermission(context,
					"android.permission.READ_PHONE_STATE");
			// Without READ_PHONE_STATE the IMEI is skipped and only ANDROID_ID and the serial are
			// tried.
			if (hasPERMISSION) {
				String deviceId = "";
				TelephonyManager tm = null;
				// A null context leaves tm null and deviceId empty. getAndroidId then fails inside
				// its own catch and returns "", so the serial is used.
				if (context != null)
					tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					deviceId = tm.getDeviceId();

				if (TextUtils.isEmpty(deviceId)) {
					deviceId = getAndroidId(context);
				}
				if (TextUtils.isEmpty(deviceId)) {
					deviceId = getSystemSerial();
				}
				return deviceId;

			} else {
				String deviceId = getAndroidId(context);
				if (TextUtils.isEmpty(deviceId)) {
					deviceId = getSystemSerial();
				}
				return deviceId;
			}
		} catch (Exception ex) {
			return "";
		}
	}
	
	/** 获取系统Serial Number */
    private static String getSystemSerial(){
    	String property = "";
    	try{
    		Class<?> serialc = Class.forName("android.os.SystemProperties");
			Method method= serialc.getMethod("get",new Class[] {String.class,String.class });
	        // The static get is invoked by reflection with "unknown" as its default, so an unset
	        // property yields "unknown". That non-empty value ends the fallback chain, and ""
	        // comes only from a failed reflection call.
	        property = (String) method.invoke(serialc,new Object[] {"ro.serialno", "unknown" });
    	}
    	catch(Exception ex){
    		
    	}        
        return property;
    }
	
	/**
	 * 获取经MD5处理的设备唯一标识
	 * @param context
	 * @return
	 */
	public static String getEncryptedDeviceId(Context context){
		// Plain concatenation: with an empty app key the hash covers the identifier alone, and
		// source is empty only when both parts are.
		String source = getAppKey(context) + getDeviceIdentifier(context);
		if (!TextUtils.isEmpty(source)) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				// MD5 gives a 16-byte digest, which CryptoUtil.toHex turns into the returned text.
				byte[] bt = md.digest(CryptoUtil.toBytes(source));
				return CryptoUtil.toHex(bt);
			} catch (Exception e) {}
		}		
		return "";
	}
}
