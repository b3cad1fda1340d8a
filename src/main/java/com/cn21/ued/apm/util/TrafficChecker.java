/*
 * Encrypts, compresses and posts one record to the packages service, timestamped on the server
 * clock. It then reads the reply code to keep the session state current.
 */
package com.cn21.ued.apm.util;

import android.content.Context;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.data.user.ApmUser;

import org.json.JSONObject;

/**
 * Sends one package record at once, outside the upload schedule.
 */
public class TrafficChecker {

	/** True when the server accepted the record. */
	public static boolean sendRecord(Context context, String record) {
		try {
			// The record is encrypted with the current key first, then gzipped and Base64-encoded.
			String data = ApmUser.compress(ApmUser.encrypt(record, UedApplicaionData.key));
			String rep = ApmUser.postReport(AppConfig.reportUrl(context, "packages"),
					System.currentTimeMillis() + UedApplicaionData.deltaBetweenServerAndClientTime, data,
					CacheRecordUploader.getProductId(context, null), 2, 1,
					CacheRecordUploader.getPublicKey(context, null), UedApplicaionData.UB_VERSION);
			if (StringUtils.isNullOrEmpty(rep))
				return false;
			JSONObject object = new JSONObject(rep);
			int code = object.getInt("code");
			// Code -1 drops the sid and marks a new session as needed, and code 0 replaces the key
			// for the next record. Any other code changes nothing and returns false.
			if (code == -1) {
				UedApplicaionData.isStart = true;
				UedApplicaionData.sid = "";
			} else if (code == 0) {
				UedApplicaionData.key = StringUtils.valueOrDefault(object.optString("key"), "");
			}
			return code == 0;
		} catch (Exception e) {
			Logger.e("TrafficChecker", "sendRecord failed: " + e);
			return false;
		}
	}
}
