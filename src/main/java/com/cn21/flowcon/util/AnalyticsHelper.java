/*
 * Records app events by putting small maps into UedApplicaionData.customeventownQueue, and logs
 * finger-up touches, all behind one static switch. trackEvent and trackKeyDown both go through
 * trackKeyPath, so they get its enabled and null-context checks.
 */
package com.cn21.flowcon.util;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cn21.lib.log.Logger;
import com.cn21.ued.apm.constants.UedApplicaionData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计事件：放入APM的自定义事件队列，由APM记录并上报
 */
public final class AnalyticsHelper {

    /**
     * Starts false, so nothing is queued or logged until setTrackingEnabled(true) is called.
     */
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
        // LinkedHashMap keeps the keys in insertion order: eventId, then detail when it is given,
        // then the time in epoch milliseconds.
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("eventId", eventId);
        if (detail != null) event.put("detail", detail);
        event.put("time", System.currentTimeMillis());
        UedApplicaionData.customeventownQueue.offer(event);
    }

    public static void trackTouch(Activity activity, MotionEvent event) {
        // Only the finger-up action is logged, once per tap, and only to the debug log, never to
        // the event queue.
        if (sEnabled && event.getAction() == MotionEvent.ACTION_UP) {
            Logger.logDebug("touch " + activity.getClass().getSimpleName() + " " + event.getX() + "," + event.getY());
        }
    }

    public static void trackKeyDown(Activity activity, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Gives an id such as key_back_MainActivity, which is still dropped while tracking is
            // off.
            trackEvent(activity, "key_back_" + activity.getClass().getSimpleName());
        }
    }
}
