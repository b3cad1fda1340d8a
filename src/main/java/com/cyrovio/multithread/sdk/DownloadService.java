/*
 * Runs downloads as an Android Service driven by Intent extras, whose keys are listed in the class
 * javadoc. Each start command first applies the boolean extras. It then registers a notification
 * entry for the key and lazily creates and starts one DownloadManager2 worker. Finally it forwards
 * the action to the worker. The worker reports back through ServiceHandler messages, and
 * dispatchResult sends each result Bundle as a local broadcast and then updates or cancels that
 * key's notification. onCreate initialises DownloadDatabase and NotificationHelper before any
 * intent is handled.
 */
package com.cyrovio.multithread.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Service args 参数
 * <ul>
 * <li>download_action 必选，action_start_download:启动下载，action_stop_download：暂停下载，action_cancel_download：取消下载，action_auto_manage:自动管理下载任务</li>
 * <li>download_url 必选</li>
 * <li>download_key 可选，不传递的话使用download_url</li>
 * <li>download_name 可选，下载名称</li>
 * <li>download_file_type 选填 0:apk文件；其他:普通文件</li>
 * <li>download_quick_enable 选填 是否启动快速下载，默认：false</li>
 * <li>save_path 选填 下载文件的本地保存路径</li>
 * <li>notification_show 选填 true:显示下载进度通知 false:不显示下载进度通知</li>
 * <li>notification_name 选填 下载通知显示的名称</li>
 * <li>notification_icon 选填 下载通知显示的图标</li>
 * <li>notification_big_icon 选填 下载通知显示的大图标</li>
 * </ul>
 */
public class DownloadService extends Service {

	private ServiceHandler handler;
	private DownloadManager2 worker = null;
	private NotificationHelper notificationHelper = null;
	/**
	 * These settings persist across intents because they are overwritten only when the matching
	 * extra is present.
	 */
	private boolean showNotification = false;
	/**
	 * Read only when the worker is first created, so a later intent that changes it has no effect
	 * on the running worker.
	 */
	private boolean quickEnable = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		DownloadLogger.log("download service on create");
		handler = new ServiceHandler(this);
		DownloadDatabase.initialize(getApplicationContext());
		notificationHelper = NotificationHelper.getInstance(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadLogger.log("download service on destroy");
		if (worker != null) {
			worker.stop();
			worker = null;
		}
		if (notificationHelper != null) {
			notificationHelper.release();
		}
		handler = null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		DownloadLogger.log("download service on start");
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// With START_STICKY the system may restart the service with a null intent, and
		// handleIntent ignores a null intent.
		return START_STICKY;
	}
	
	private void handleIntent(Intent intent) {
		if (intent != null) {
			applyBooleanExtras(intent);
			handleAction(intent);
		}
	}
	
	private void applyBooleanExtras(Intent intent) {
		if (intent.hasExtra("download_quick_enable")) {
			quickEnable = intent.getBooleanExtra("download_quick_enable", false);
		}
		if (intent.hasExtra("notification_show")) {
			showNotification = intent.getBooleanExtra("notification_show", false);
		}
	}
	
	private void handleAction(Intent intent) {
		String url = intent.getStringExtra("download_url");
		String key = intent.getStringExtra("download_key");
		// The key falls back to the URL. If both are empty, the check below returns early.
		if (TextUtils.isEmpty(key)) {
			key = url;
		}
		String savePath = intent.getStringExtra("save_path");
		String downloadName = intent.getStringExtra("download_name");
		// Defaults to -1 when the extra is absent. The javadoc treats 0 as an apk and any other
		// value as an ordinary file.
		int fileType = intent.getIntExtra("download_file_type", -1);
		String action = intent.getStringExtra("download_action");
		// Returning here skips the notification and the worker, but the boolean extras were
		// already applied by applyBooleanExtras.
		if (action == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		// 添加通知信息
		String notificationName = intent.getStringExtra("notification_name");
		int notificationIcon = intent.getIntExtra("notification_icon", notificationHelper.getDefaultIcon());
		String notificationBigIcon = intent.getStringExtra("notification_big_icon");
		notificationHelper.addNotification(key, notificationName, url, savePath,
				notificationIcon, notificationBigIcon);
		
		// 创建并启动下载管理器
		if (worker == null) {
			worker = new DownloadManager2(this, quickEnable);
			worker.setHandler(handler);
			worker.start();
		}

		// For an unknown action nothing is forwarded, but the notification entry and the worker
		// have still been set up.
		if ("action_start_download".equals(action)) {
			worker.addTask(key, downloadName,url, savePath, fileType);
		} else if ("action_stop_download".equals(action)) {
			worker.pauseTask(key);
		} else if ("action_cancel_download".equals(action)) {
			worker.cancelTask(key);
		} else if ("action_auto_manage".equals(action)) {
			worker.resumeTask(key,downloadName, url, savePath, fileType);
		}
	}
	
	public void dispatchResult(Bundle resultData) {
		if (resultData != null) {
			String key = resultData.getString("k_download_key");
			// 发送广播
			Intent broadcastIntent = new Intent("com.cyrovio.multithread.sdk.service_action");
			broadcastIntent.putExtra("download_response_data_key", resultData);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
			
			// 显示通知
			if (notificationHelper != null) {
				if (showNotification) {
					notificationHelper.updateNotification(resultData);
				} else {
					// With notifications off, every result cancels any entry registered for the
					// key.
					notificationHelper.cancelNotification(key);
				}
			}
		}
	}
	
	/**
	 * Holds the service only through a WeakReference, so pending messages do not keep it
	 * reachable. Once the service is collected, messages are dropped.
	 */
	private static class ServiceHandler extends Handler {
		private WeakReference<DownloadService> serviceRef;
		
		public ServiceHandler(DownloadService service) {
			serviceRef = new WeakReference<DownloadService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (serviceRef != null && serviceRef.get() != null 
					&& msg != null) {
				serviceRef.get().dispatchResult(msg.getData());
			}
		}
	}
}
