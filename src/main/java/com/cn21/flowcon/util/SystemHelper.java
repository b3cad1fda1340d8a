/*
 * Static helpers around the platform: two-part styled text, brand checks, overlay permission, the
 * mobile APN, opening settings pages, launching other apps and installing APKs, plus masking of
 * phone numbers and naming of carrier codes. openSettings, openActivity, launchApp and installApk
 * start activities through start. start adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts and
 * turns any failure into a logged false, so callers branch on the returned boolean instead of
 * catching.
 */
package com.cn21.flowcon.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.cn21.lib.log.Logger;
import com.cyrovio.multithread.sdk.DownloadHelper;

import java.io.File;

/**
 * 系统相关的工具方法
 */
public final class SystemHelper {

    private SystemHelper() {
    }

    public static void logError(String what, int code, String message) {
        Logger.logError(what + "：" + code + "," + message);
    }

    /**
     * 文字分两段显示，[0,split)用size1/color1，其余用size2/color2（字号单位dp）
     */
    public static SpannableString highlightText(CharSequence text, int split, int size1, int color1, int size2, int color2) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        int end = span.length();
        // Split is clamped to [0, length]. For 12GB, split 2 styles 12 with size1/color1 and GB
        // with size2/color2; split 10 covers the whole text and leaves the second part empty.
        split = Math.max(0, Math.min(split, end));
        // The true argument makes the sizes dp values, scaled by the screen density.
        span.setSpan(new AbsoluteSizeSpan(size1, true), 0, split, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(color1), 0, split, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(size2, true), split, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(color2), split, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static boolean isBrand(String brand) {
        // Matches either the brand or the manufacturer, ignoring case; brand must not be null.
        return brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 the permission is granted at install, so true is returned without asking.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static boolean requestOverlayPermission(Activity activity, int requestCode) {
        // False tells the caller that no settings page was opened: either the platform is below
        // API 23 or the launch failed.
        if (Build.VERSION.SDK_INT < 23) return false;
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), requestCode);
            return true;
        } catch (Exception ex) {
            Logger.logWithException("打开悬浮窗授权页失败", ex);
            return false;
        }
    }

    /**
     * 当前移动网络的接入点名称（大写），非移动网络返回null
     */
    public static String getApnName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Wi-Fi, no network, and a mobile network without extra info all give null.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null) {
            return null;
        }
        return info.getExtraInfo().toUpperCase();
    }

    public static boolean openSettings(String action, Context context) {
        Intent intent = new Intent(action);
        if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
            // Only the app-details page needs the package URI, which opens this app's own page;
            // other actions are sent without data.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        return start(context, intent);
    }

    public static boolean openActivity(Context context, String action) {
        // A null action gives false without trying to start anything.
        return action != null && start(context, new Intent(action));
    }

    public static boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // No launch intent means the package is missing or has no launcher activity, and false is
        // returned.
        return intent != null && start(context, intent);
    }

    private static boolean start(Context context, Intent intent) {
        try {
            // Starting from a non-activity context needs a new task, otherwise startActivity
            // throws.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Logger.logWithException("页面跳转失败：" + intent, ex);
            return false;
        }
    }

    public static String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 11) return mobile;
        // Keeps the first three characters and everything from the eighth on, so 12345678901
        // becomes 123****8901. Null or shorter input comes back unchanged.
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    public static String carrierName(int operator) {
        // Codes 1 to 3 map to the three carrier names; any other code gives the unknown label.
        switch (operator) {
            case 1: return "中国电信";
            case 2: return "中国移动";
            case 3: return "中国联通";
            default: return "未知";
        }
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException ex) {
            // Null when the package is not installed.
            return null;
        }
    }

    public static boolean isApkComplete(Context context, String path) {
        return path != null && DownloadHelper.isApkDownloaded(context, path);
    }

    public static void installApk(Context context, String path) {
        if (path == null) return;
        File apk = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From API 24 a file URI cannot be handed to another app, so a content URI from this
            // app's FileProvider authority is used. Older versions use the plain file URI.
            Uri uri = Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk) : Uri.fromFile(apk);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Grants the installer read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            start(context, intent);
        } catch (IllegalArgumentException ex) {
            // getUriForFile throws IllegalArgumentException when the file is outside the
            // provider's configured paths; the install is then skipped after logging.
            Logger.logWithException("安装包路径不可用：" + path, ex);
        }
    }
}
