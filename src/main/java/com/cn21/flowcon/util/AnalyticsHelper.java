package com.cn21.flowcon.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cn21.lib.log.Logger;
import com.cn21.ued.apm.util.ApmDatabaseHelper;

import org.json.JSONObject;

/**
 * 统计事件：记入APM的自定义事件缓存（customevent_cache），由APM上报
 */
public final class AnalyticsHelper {

    private static boolean sEnabled = false;

    private AnalyticsHelper() {
    }

    public static void setTrackingEnabled(Context context, boolean enabled) {
        sEnabled = enabled;
    }

    public static void trackEvent(Context context, String eventId) {
        trackKeyPath(context, eventId, null);
    }

    public static void trackKeyPath(Context context, String eventId, String detail) {
        if (!sEnabled || context == null) return;
        try {
            long now = System.currentTimeMillis();
            JSONObject event = new JSONObject().put("eventId", eventId).put("time", now);
            if (detail != null) event.put("detail", detail);
            ContentValues values = new ContentValues();
            values.put("insertTime", now);
            values.put("insertData", event.toString());
            ApmDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase()
                    .insert("customevent_cache", null, values);
        } catch (Exception ex) {
            Logger.logWithException("记录统计事件失败：" + eventId, ex);
        }
    }

    public static void trackTouch(Activity activity, MotionEvent event) {
        if (sEnabled && event.getAction() == MotionEvent.ACTION_UP) {
            Logger.logDebug("touch " + activity.getClass().getSimpleName() + " " + event.getX() + "," + event.getY());
        }
    }

    public static void trackKeyDown(Activity activity, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            trackEvent(activity, "key_back_" + activity.getClass().getSimpleName());
        }
    }
}
