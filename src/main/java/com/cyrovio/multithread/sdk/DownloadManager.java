package com.cyrovio.multithread.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * This class represent a download manager to manage file download process.
 */
public abstract class DownloadManager {
	/**
	 * Kept strongly for the manager's lifetime.
	 */
	private Context context;
	
	public DownloadManager(Context context) {
		this.context = context;
	}
	
	/**
	 * 获取上下文对象
	 */
	public Context getContext() {
		return context;
	}
	
	
	/**
	 * 获取通知的图标
	 */
	public abstract int getNotificationIcon();

	
	/**
	 * Receives a download result.
	 */
	abstract void onDownloadResult(int status, Bundle data);
}
