/*
 * Loads the platform's optional flow packages for an order page. Type 1 first sends the filtered
 * installed-app list, and on success also records and caches the unsupported apps for the current
 * user. As in the bind task, the background thread waits on the task's monitor until a request
 * callback sets result and notifies, or until cancelTask wakes it. The result is then returned to
 * InstalledAppTask.onPostExecute.
 */
package com.cn21.flowcon.task;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.net.OptionalPackageListRequest;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

import java.util.List;

/**
 * 加载平台系统可供选择的定制流量包列表
 * 
 */
public class OptionalPackageTask extends InstalledAppTask<OptionalPackageTask.OptionalPackageResult> {

	private OptionalPackageResult result;
	private OptionalPackageListRequest loader;
	// 服务器返回的确定无法支持的应用列表
	private List<LocalAppEntity> localApps;

	public class OptionalPackageResult {
		public int errorCode;
		/**
		 * 是否包含可选购的专属应用
		 */
		public boolean hasLocalApps = false;
		/**
		 * 当前页面的可选购流量包或可订购应用列表
		 */
		public List<OptionalPackageEntity> packages;
		/**
		 * 标记是否已读完本地应用里所有系统支持的可订购应用
		 */
		public boolean complete = false;
	}

	/**
	 * Type 1 sends installed apps; any other type sends a null app list.
	 */
	private int requestType;

	@Override
	protected OptionalPackageResult doInBackground(Void... os) {
		return loadOptionalPackages(os);
	}

	/**
	 * cancel(true) interrupts the worker, the request is cancelled, then notify lets a blocked
	 * wait return.
	 */
	public void cancelTask() {
		cancel(true);
		loader.cancel();

		synchronized (this) {
			this.notify();
		}
	}

	public OptionalPackageTask(FlowControlApplication fcContext, int type, CompletionCallback<OptionalPackageResult> callback) {
		super(fcContext, callback);
		requestType = type;
		this.loader = new OptionalPackageListRequest(fcContext, type) {
			@Override
			public void onResult(List<OptionalPackageEntity> o) {
				handleOptionalPackages((List<OptionalPackageEntity>)o);
			}

			// Does nothing when the request is cancelled; the task notices cancellation through
			// isCancelled after the wait loop.
			protected void onCancelled() {
				return;
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				SystemHelper.logError("请求可选购流量的应用列表失败", errorCode, errorMessage);
				result = new OptionalPackageResult();
				result.errorCode = errorCode;
				OptionalPackageTask.this.errorMessage = errorMessage;
				synchronized (OptionalPackageTask.this) {
					OptionalPackageTask.this.notify();
				}
			}

			public void handleOptionalPackages(List<OptionalPackageEntity> data) {
				OptionalPackageTask.this.errorMessage = null;
				result = new OptionalPackageResult();
				result.errorCode = 10000;
				result.packages = data;
				// Only type 1 sent installed apps, so only it records unsupported apps; the save
				// runs even when that list is empty or null.
				if (requestType == 1) {
					localApps = getNotSupportApps();
					if (localApps != null && !localApps.isEmpty()) {
						result.hasLocalApps = true;
					}
					// 存储系统无法支持的应用列表到本地
					new FlowCache(fcContext).saveNotSupportApps(fcContext.getCurrentUser(), localApps);
				}

				synchronized (OptionalPackageTask.this) {
					OptionalPackageTask.this.notify();
				}
			}
		};
	}

	protected OptionalPackageResult loadOptionalPackages(Void... params) {
		try {
			FlowControlApplication fcContext = getApp();
			if (fcContext == null) {
				throw new Exception("系统资源被回收");
			}
			List<LocalAppEntity> localAppList = null;
			if (requestType == 1) {
				// 读取本地安装应用列表
				localAppList = loadInstalledApps();
				// No installed apps returns a successful, complete, empty result without any
				// request.
				if (localAppList == null || localAppList.isEmpty()) {
					// 未安装任何应用
					result = new OptionalPackageResult();
					result.errorCode = 10000;
					result.complete = true;
					return result;
				}
			}
			// 请求平台接口获取可选购应用列表
			loader.requestOrderApps(localAppList);

			// 等待服务器返回结果
			while (loader.isLoading()) {
				// Rechecking isLoading under the lock prevents waiting after the callback's notify
				// has already happened.
				synchronized (this) {
					try {
						if (!loader.isLoading()) {
							break;
						}
						Logger.logDebug("等待请求平台接口获取可选购应用");
						this.wait();
						Logger.logDebug("平台接口返回可选购应用，等待完毕");
					} catch (Exception ie) {
						Logger.ignoreException(ie);
						loader.cancel();
					}
				}
			}

			// Throwing routes to the catch, which returns errorCode -1.
			if (isCancelled()) {
				throw new Exception("任务已被取消");
			}

			if (requestType == 1) {
				// 比较本地安装应用数量
				if (localAppList == null || localAppList.size() <= 3) {
					result.complete = true;
				}
			}
		} catch (Exception ex) {
			Logger.logWithException("订购页面获取可订购专属应用列表失败", ex);
			result = new OptionalPackageResult();
			result.errorCode = -1;
		}
		return result;
	}

}
