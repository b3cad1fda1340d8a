/*
 * Builds the app's notifications and posts them: createNotification sets up one shared
 * low-importance channel on first use, then builds an auto-cancelling notification whose tap opens
 * the app's launch activity, and showNotification posts it under a caller-chosen id. getTitle
 * supplies the app name that also serves as the channel name, and cancel removes one fixed id.
 */
package com.cn21.flowcon.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cn21.flowcon.R;

/**
 * 应用通知：VPN前台服务、VPN异常及开启提醒，点击打开应用
 */
public final class NotificationHelper {
    private static final String CHANNEL = "flowcon_vpn";

    private NotificationHelper() {
    }

    public static String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    public static Notification createNotification(Context context, String ticker, String title, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the lookup limits creation to the first call, and every
        // notification built here uses this one channel, so its low importance applies to all of
        // them.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getTitle(context), NotificationManager.IMPORTANCE_LOW));
        }
        // The launch intent is null when the package has no launcher activity; the notification is
        // then built without a tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_logo).setTicker(ticker).setContentTitle(title).setContentText(content)
                .setAutoCancel(true);
        if (launch != null) {
            // Request code 0 with the same launch intent means repeated calls get the same
            // PendingIntent back.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public static void showNotification(Context context, String ticker, String title, String content, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is already shown replaces that notification instead of
        // adding another.
        manager.notify(id, createNotification(context, ticker, title, content));
    }

    /** Removes the assist service's reminder (id 998). */
    public static void cancel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(998);
    }
}
