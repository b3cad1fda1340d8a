/*
 * Static helpers over Android and HTTP: debuggability, ids, package metadata and version,
 * installed-app checks, cache folders, unit conversion, clipboard and keyboard, network state, and
 * simple POST and download calls. The network checks share activeNetwork, which yields null when
 * there is no connectivity service or no active network, so every check treats that case as
 * offline. httpRequest and downloadImage share copy, which closes the input stream when it is
 * done.
 */
package com.cn21.lib.log;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Device, package, network and unit helpers of the lib.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isDebuggable(Context context) {
        // FLAG_DEBUGGABLE is set for builds marked debuggable; Logger.init uses this test to
        // switch debug output on or off.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMetaDataString(Context context, String pkg, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            // Null when the package is missing, when it has no meta-data block, or when there is
            // no string under key.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string, not null, when the lookup fails, so callers can concatenate
            // the result directly.
            return "";
        }
    }

    /** Installed app's info, or null when the package is not installed. */
    public static ApplicationInfo getApplicationInfo2(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        // A null package name answers false without a lookup.
        return pkg != null && getApplicationInfo2(context, pkg) != null;
    }

    /** External cache dir when mounted, else the internal one, plus the given sub folder (created). */
    public static File getDiskCacheDir(Context context, String name) {
        File base = null;
        // The external cache is used only when storage is mounted and getExternalCacheDir returns
        // a folder; otherwise the internal cache dir is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) base = context.getCacheDir();
        File dir = new File(base, name);
        // Null when the folder neither exists nor can be created, so callers must check the
        // result.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static int dp2px(Resources res, int dp) {
        // Example: at a density of 2.0, 10 dp gives 20 px. Rounding rather than truncating turns
        // 1.5 px into 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int sp2px(Resources res, int sp) {
        // Works like dp2px but is also scaled by the user's font size setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics()));
    }

    public static int getStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        // Reads the platform's own dimen by name and gives 0 when the resource is not found.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text as plain text with no label.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens when no view has focus, because the window token comes from the focused
        // view.
        if (focus != null && imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "WIFI", "2G"/"3G"/"4G"/"5G" or "MOBILE" for a mobile network, "" when offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        // Only connected mobile networks reach this switch; subtypes not listed give MOBILE.
        switch (info.getSubtype()) {
            case 1: case 2: case 4: case 7: case 11: return "2G";            // GPRS EDGE CDMA 1xRTT IDEN
            case 3: case 5: case 6: case 8: case 9: case 10: case 12: case 14: case 15: return "3G";
            case 13: return "4G";                                              // LTE
            case 20: return "5G";                                              // NR
            default: return "MOBILE";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** POSTs the form body to url and returns the UTF-8 answer. */
    public static String httpRequest(String url, String body, int timeoutMs) throws IOException {
        // The connection is opened before the try so that finally can always disconnect it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            // A null body is sent as an empty form.
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as an IOException
            // naming the code and the url.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            copy(conn.getInputStream(), buf);
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** Saves the image at url into file; false (and no partial file) on any failure. */
    public static boolean downloadImage(String url, File file, int timeoutMs) {
        // Data goes to a .tmp file beside the target and is renamed only after a full copy, so
        // file never holds half an image.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            try {
                // A non-200 answer returns false; the finally blocks still disconnect and delete
                // the temporary file.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    copy(conn.getInputStream(), out);
                } finally {
                    out.close();
                }
            } finally {
                conn.disconnect();
            }
            // After a successful rename the temporary file no longer exists, so the delete in
            // finally only removes what is left after a failure.
            return tmp.renameTo(file);
        } catch (IOException e) {
            Logger.logWithException("download image failed: " + url, e);
            return false;
        } finally {
            tmp.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] b = new byte[8192];
            // Reads 8 KB at a time until read reports the end of the stream. The output stream
            // stays open for the caller to close.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        } finally {
            in.close();
        }
    }
}
