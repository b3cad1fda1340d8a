/*
 * Maps download keys to notification entries in a process-wide singleton. Each entry has a stable
 * id, an icon, a name, an optional big-icon URL and a lazily built NotificationCompat.Builder.
 * addNotification registers or refreshes an entry. updateNotification reads a result Bundle
 * through its k_download_* keys, picks the text and progress bar for the status code, and posts
 * the notification under the entry's id. cancelNotification, or status 6 in an update, removes the
 * entry and dismisses its notification. An optional NotificationViewProvider can supply custom
 * RemoteViews and a tap intent.
 */
package com.cyrovio.multithread.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载通知助手类
 */
public class NotificationHelper {

    private static NotificationHelper instance = null;
    private NotificationManager notificationManager = null;
    private NotificationViewProvider viewProvider = null;
    /**
     * Soft reference to the application context. Each public method that posts or cancels returns
     * early once the context has been reclaimed.
     */
    private SoftReference<Context> contextRef = null;
    /**
     * Icon that DownloadService passes when the intent has no notification_icon extra.
     */
    private int defaultIcon = 0;
    private Map<String, NotificationEntry> entries = null;
    /**
     * Ids start at 1 and grow with each new key, so a key that is removed and added again gets a
     * new id.
     */
    private int idCounter = 0;

    private NotificationHelper(Context context) {
        this.contextRef = new SoftReference<>(context);
        this.entries = new HashMap<>();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public int getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Only the first caller's context is used, converted to the application context.
     */
    public synchronized static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 释放资源
     */
    public void release() {
        // After release, entries is null, so a second release does nothing. This object's other
        // methods also skip their entry work, while getInstance will build a new helper.
        if (entries == null) {
            return;
        }
        instance = null;
        entries.clear();
        entries = null;
    }

    /**
     * 将下载速度转化为字符串，返回null时使用结果数据中的速度字符串
     */
    public String formatSpeed(int downloadSpeed) {
        // Always returns null, so updateNotification falls back to the k_download_speedstr value.
        return null;
    }

    public void cancelNotification(String key) {
        if (contextRef == null || contextRef.get() == null) {
            DownloadLogger.log("addNotification error: context is recycled");
            return;
        }

        if (key != null && entries != null) {
            NotificationEntry entry = entries.get(key);
            if (entry != null) {
                entries.remove(key);
                notificationManager.cancel(entry.notificationId);
            }
        }
    }

    /**
     * 添加相关通知
     */
    public void addNotification(String key, String name, String url, String localPath,
                                int iconResId, String bigIconUrl) {
        if (contextRef == null || contextRef.get() == null) {
            DownloadLogger.log("addNotification error: context is recycled");
            return;
        }

        if (entries != null) {
            // An existing entry keeps its id and builder. The icon is always overwritten, but name
            // and big-icon URL change only when a new value is given.
            NotificationEntry entry = entries.get(key);
            if (entry == null) {
                DownloadLogger.log("add notification");
                entry = new NotificationEntry();
                entry.notificationId = ++idCounter;
                entry.builder = null;
                entries.put(key, entry);
            }
            entry.iconResId = iconResId;
            if (name != null) {
                entry.name = name;
            }
            if (!TextUtils.isEmpty(bigIconUrl)) {
                entry.bigIconUrl = bigIconUrl;
            }
        }
    }

    /**
     * 更新下载通知
     */
    public void updateNotification(Bundle data) {
        if (contextRef == null || contextRef.get() == null) {
            DownloadLogger.log("displayNotification error: context is recycled");
            return;
        }

        if (entries == null || data == null) {
            return;
        }

        String key = data.getString("k_download_key");
        int status = data.getInt("k_download_status");
        int progress = data.getInt("k_download_progress");
        int speed = data.getInt("k_download_speed");
        String speedString = data.getString("k_download_speedstr");
        String names = data.getString("k_download_name");


        NotificationEntry entry = entries.get(key);
        if (entry == null) {
            DownloadLogger.log("the notification dose not exists, key:" + key);
            return;
        }

        // 6: 已取消
        if (status == 6) {
            entries.remove(key);
            notificationManager.cancel(entry.notificationId);
            return;
        }

        NotificationCompat.Builder builder = entry.builder;
        // The builder is made on the first update and reused, so the small icon, timestamp and
        // title are fixed from that first update. Later name changes reach only the ticker.
        if (builder == null) {
            builder = new NotificationCompat.Builder(contextRef.get());
            builder.setSmallIcon(entry.iconResId);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            // The name in the Bundle takes precedence over the registered name for the title.
            builder.setContentTitle(names == null ? entry.name : names);
            entry.builder = builder;
        }

        builder.setContentInfo(progress + "%");

        String speedText = formatSpeed(speed);
        if (TextUtils.isEmpty(speedText)) {
            speedText = speedString;
        }

        // Status codes and their text: 3 shows "download complete" and removes the bar, 2 shows
        // "downloading" with the speed, 5 shows "download failed" and removes the bar, 1 shows
        // "paused" and 4 shows "waiting". Any other code leaves the text unchanged but still posts
        // the notification. The ticker uses the registered name as it is, or else the Bundle name
        // with a status prefix.
        switch (status) {
            case 3:
                if (entry.name != null) {
                    builder.setTicker(entry.name);
                }else if(names !=null){
                    builder.setTicker("下载完成："+names);
                }
                builder.setProgress(0, 0, false);
                builder.setContentText("下载完成");
                break;
            case 2:
                if (entry.name != null) {
                    builder.setTicker(entry.name);
                }else if(names !=null){
                    builder.setTicker("正在下载："+names);
                }
                builder.setContentText("正在下载，下载速度：" + speedText);
                // The maximum is 100, so progress is expected as a percentage from 0 to 100.
                builder.setProgress(100, progress, false);
                break;
            case 5:
                if (entry.name != null) {
                    builder.setTicker(entry.name);
                }else if(names !=null){
                    builder.setTicker("下载失败："+names);
                }
                builder.setProgress(0, 0, false);
                builder.setContentText("下载失败");
                break;
            case 1:
                if (entry.name != null) {
                    builder.setTicker(entry.name);
                }else if(names !=null){
                    builder.setTicker("暂停下载："+names);
                }
                builder.setProgress(100, progress, false);
                builder.setContentText("已暂停");
                break;
            case 4:
                if (entry.name != null) {
                    builder.setTicker(entry.name);
                }else if(names !=null){
                    builder.setTicker("等待下载："+names);
                }
                builder.setProgress(100, progress, false);
                builder.setContentText("正在等待");
                break;
            default:
                break;
        }

        // When a provider is set, its non-null RemoteViews replace the standard layout, and its
        // intent opens when the notification is tapped.
        if (this.viewProvider != null) {
            DownloadLogger.log("notification download name:"+data.getString("k_download_name"));
            RemoteViews remoteViews = viewProvider.createRemoteViews(entry.iconResId,
                    entry.bigIconUrl, data);
            if (remoteViews != null) {
                entry.remoteViews = remoteViews;
                builder.setContent(remoteViews);
            }
            PendingIntent contentIntent = viewProvider.createContentIntent(data);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
        }
        // Reposting under the same id replaces the existing notification instead of adding another
        // one.
        notificationManager.notify(entry.notificationId, builder.build());
    }


    public interface NotificationViewProvider {
        PendingIntent createContentIntent(Bundle data);

        RemoteViews createRemoteViews(int iconResId, String bigIconUrl, Bundle data);
    }

    /**
     * State kept per download key between addNotification and later updates or cancellation.
     */
    private static class NotificationEntry {
        public int notificationId;
        public int iconResId;
        public NotificationCompat.Builder builder;
        public RemoteViews remoteViews;
        public String bigIconUrl;
        public String name;
    }
}
