/*
 * Serves as the abstract base for one download job. Subclasses supply the worker runnables, the
 * thread count and the per-part callbacks. The base class keeps paused and cancelled flags, whose
 * synchronized accessors make a change from one thread visible to others. It also keeps a weak
 * Context and two helpers. buildSavePath turns a name into a file path, and checkDownloadedFile
 * reuses an earlier completed download recorded in DownloadDatabase if its file still checks out.
 */
package com.cyrovio.multithread.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public abstract class DownloadTask {
    protected DownloadManager downloadManager;
    private boolean paused = false;
    private boolean cancelled = false;
    /**
     * The reference is weak, so getContext can return null once the context is collected. Both
     * helpers then return null.
     */
    private WeakReference<Context> contextRef = null;


    public DownloadTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * 获取上下文对象
     */
    public Context getContext() {
        return contextRef.get();
    }

    abstract void downloadPart(DownloadFile.Part part);

    /**
     * Create runnable collection according to the preferences.
     */
    public abstract Runnable[] createRunnables();

    /**
     * 获取线程数
     */
    public abstract int getThreadCount();

    abstract void onPartError(DownloadFile.Part part, String msg);

    abstract void onPartPaused(DownloadFile.Part part);

    abstract void onPartComplete(DownloadFile.Part part);

    /**
     * Release resource held by this.
     */
    abstract void cleanup();

    /**
     * 绑定下载管理器对象
     */
    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * 设置是否暂停
     */
    public synchronized void setPaused(boolean flag) {
        paused = flag;
    }

    /**
     * 设置是否取消
     */
    public synchronized void setCancelled(boolean flag) {
        cancelled = flag;
    }

    /**
     * 是否已暂停
     */
    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * 是否已取消
     */
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * 获取保存路径
     */
    protected String buildSavePath(String name) {
        String savePath = null;
        DownloadLogger.log("默认保存名称:" + name);
        Context context = this.getContext();
        if (context != null) {
            String fileName = null;
            try {
                // 先按照UTF-8编码，去掉原名称中的一些有空格，:等特殊字符
                fileName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Fallback path: removes '?', ':', '*' and spaces from the raw name. Java requires
                // UTF-8 support, so the encoder should not throw here.
                fileName = name.replaceAll("[\\?:* ]", "");
            }

            // Prefers the app's external Downloads directory. getExternalFilesDir returns null
            // when that storage is unavailable, and the app's internal files directory is used
            // instead.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                File file = new File(dir, fileName);
                savePath = file.getAbsolutePath();
            } else {
                File downloadDir = context.getFilesDir();
                if (downloadDir != null) {
                    File file = new File(downloadDir, fileName);
                    savePath = file.getAbsolutePath();
                }
            }
        }
        return savePath;
    }

    /**
     * 检查下载的文件是否完整，如果完成，则从数据库中获取相关的下载信息
     */
    protected DownloadFile checkDownloadedFile(String key) {
        DownloadLogger.log("检查已下载完毕文件是否存在");
        try {
            Context context = this.getContext();
            if (context == null) {
                return null;
            }
            // initialize only creates the helper once, so calling it here makes sure getInstance
            // below cannot throw.
            DownloadDatabase.initialize(context);

            DownloadFile result = DownloadDatabase.getInstance().queryDownloadResult(key);
            // 3: 下载完成
            if (result != null && result.getStatus() == 3) {
                File file = new File(result.getSavePath());
                if (file.exists()) {
                    switch (result.getFileType()) {
                        // 0: apk文件
                        case 0: {
                            boolean isApkExists = DownloadHelper.isApkDownloaded(context,
                                    result.getSavePath());
                            if (isApkExists) {
                                result.setProgress(100);
                                return result;
                            }
                        }
                        break;
                        default: {
                            return result;
                        }
                    }
                }
                // Reached when a completed record's file is missing or fails the apk check. The
                // stale download is cleared, and the method then returns null.
                DownloadHelper.clearDownloadedFile(context, key, file);
            }
        } catch (Exception ex) {
            // Any failure, including one from the database, is logged and treated as "nothing
            // downloaded".
            DownloadLogger.log("checkDownloadedFileExists fail:" + ex.getMessage());
        }
        return null;
    }
}
