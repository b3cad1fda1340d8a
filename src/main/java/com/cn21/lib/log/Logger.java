package com.cn21.lib.log;

import android.content.Context;
import android.util.Log;

/**
 * The app's logcat logger. Debug lines are written only while debug logging is on
 * ({@link #init(Context)} turns it on for debuggable builds).
 */
public final class Logger {

    private static final String TAG = "FlowCon";
    private static volatile boolean debug = true;

    private Logger() {
    }

    public static void init(Context context) {
        debug = AppUtils.isDebuggable(context);
    }

    public static void logDebug(String msg) {
        if (debug) Log.d(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logWithException(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void ignoreException(Throwable tr) {
        if (debug) Log.d(TAG, "ignored", tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    // Short names used by parts of the tree.
    public static void log(String msg) { logDebug(msg); }
    public static void log(String msg, Throwable tr) { logWithException(msg, tr); }
    public static void d(String msg) { logDebug(msg); }
    public static void ex(String msg, Throwable tr) { logWithException(msg, tr); }
    public static void ig(Throwable tr) { ignoreException(tr); }
    public static void debug(String msg) { logDebug(msg); }
}
