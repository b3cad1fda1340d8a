/*
 * Builds the lists the bind/rebind screen shows for a chosen flow package. On the background
 * thread it reads installed apps and starts an OptionalPackageListRequest with them. It then
 * blocks on the task's own monitor until a request callback stores a result and calls notify, or
 * until cancelTask wakes it. Afterwards it caches unsupported apps for the user and sorts the
 * server's offers into bound, available and hint lists in a BindResult. The callbacks and the
 * waiting thread share result, optionalPackages and localApps through the task's fields.
 */
package com.cn21.flowcon.task;

import android.content.Context;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.net.OptionalPackageListRequest;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定or换绑时，加载用户可以进行绑定或换绑的应用列表
 * 
 */
public class BindableAppLoadTask extends InstalledAppTask<BindableAppLoadTask.BindResult> {

	/**
	 * May be null; then no apps are preselected and bindAppIds becomes an empty string.
	 */
	private FlowPackageEntity chosenPackage;
	// 服务器返回的可绑定或可换绑的应用列表
	private List<OptionalPackageEntity> optionalPackages;
	// 服务器返回的确定无法支持的应用列表
	private List<LocalAppEntity> localApps;

	/**
	 * Written by the request callbacks or by loadBindableApps, and handed to onPostExecute.
	 */
	private BindResult result;
	private OptionalPackageListRequest loader;

	@Override
	protected BindResult doInBackground(Void... os) {
		return loadBindableApps(os);
	}

	public BindableAppLoadTask(FCBaseActivity activity, FlowPackageEntity chosenPackage, CompletionCallback<BindResult> callback) {
		super((FlowControlApplication) activity.getApplication(), callback);
		this.chosenPackage = chosenPackage;
		this.loader = new OptionalPackageListRequest(activity, 1) {
			@Override
			public void onResult(List<OptionalPackageEntity> o) {
				handleOptionalPackages((List<OptionalPackageEntity>)o);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				SystemHelper.logError("请求可选购流量的应用列表失败", errorCode, errorMessage);
				// The result holds only the error code, so a code other than 10000 skips list
				// filling later.
				result = new BindResult();
				result.code = errorCode;
				BindableAppLoadTask.this.errorMessage = errorMessage;

				// Wakes the thread blocked in loadBindableApps; notify requires holding the task's
				// monitor.
				synchronized (BindableAppLoadTask.this) {
					BindableAppLoadTask.this.notify();
				}
			}

			public void handleOptionalPackages(List<OptionalPackageEntity> data) {
				BindableAppLoadTask.this.errorMessage = null;
				result = new BindResult();
				// 10000 marks success; loadBindableApps fills the lists only when the code equals
				// it.
				result.code = 10000;
				optionalPackages = data;
				localApps = getNotSupportApps();
				synchronized (BindableAppLoadTask.this) {
					BindableAppLoadTask.this.notify();
				}
			}
		};
	}

	/**
	 * cancel(true) interrupts the worker, the request is cancelled, and notifyAll wakes any waiter
	 * so the loop rechecks isLoading.
	 */
	public void cancelTask() {
		cancel(true);
		loader.cancel();

		synchronized (this) {
			this.notifyAll();
		}
	}

	protected BindResult loadBindableApps(Void... params) {
		try {
			FlowControlApplication fc = getApp();
			if (fc == null) {
				throw new Exception("系统资源被回收");
			}
			// 读取本地已安装应用列表
			List<LocalAppEntity> localAppList = loadInstalledApps();
			// With no installed apps, no request is sent and the result is a successful, complete,
			// empty one.
			if (localAppList == null || localAppList.isEmpty()) {
				result = new BindResult();
				result.code = 10000;
				result.complete = true;
			} else {
				// 请求平台接口获取本地可绑定的应用列表
				loader.requestOrderApps(localAppList);
				// 等待服务器返回可绑定应用列表
				while (loader.isLoading()) {
					// Rechecking isLoading while holding the lock avoids calling wait after the
					// callback has already notified, which would leave nobody to wake the thread.
					synchronized (this) {
						try {
							if (!loader.isLoading()) {
								break;
							}
							Logger.logDebug("等待请求平台接口获取可选购应用");
							this.wait();
							Logger.logDebug("平台接口返回可选购应用，等待完毕");
						} catch (Exception ie) {
							// An interrupt, for example from cancel(true), lands here; the request
							// is cancelled and the loop rechecks isLoading.
							Logger.ignoreException(ie);
							loader.cancel();
						}
					}
				}
			}
			// Throwing routes to the catch, which replaces the result with code -1.
			if (isCancelled()) {
				throw new Exception("任务已被取消");
			}

			// localApps is set only by the success callback; saved tells the caller the
			// unsupported list was cached for the current user.
			if (localApps != null && !localApps.isEmpty()) {
				result.saved = true;
				// 存储系统无法支持的应用列表到本地
				FlowCache preferencesHelper = new FlowCache(fc);
				preferencesHelper.saveNotSupportApps(fc.getCurrentUser(), localApps);
			}

			// Three or fewer installed apps count as complete: 3 apps sets complete, 4 leaves it
			// false.
			if (localAppList == null || localAppList.size() <= 3) {
				result.complete = true;
			}

			// 将系统返回的针对指定流量包可绑定或换绑的应用记录与本地安装的应用对应起来
			if (result.code == 10000) {
				List<LocalAppEntity> chosenAppList = null;
				if (chosenPackage != null) {
					chosenAppList = FlowUtils.parseBindApps(fc, chosenPackage.getBindApps(), chosenPackage.getBindAppNames());
					result.bindAppIds = chosenPackage.getBindApps();
				}
				// Ensures bindAppIds is never null on success, even when the package has no bound
				// apps.
				if (result.bindAppIds == null) {
					result.bindAppIds = "";
				}
				// 将返回的可绑定或换绑应用列表填充到返回结果类型
				fillBindResult(fc, result, optionalPackages, chosenAppList);
			}
		} catch (Exception ex) {
			Logger.logWithException("读取本地可绑定或换绑的应用列表失败：", ex);
			result = new BindResult();
			result.code = -1;
		}
		return result;
	}

	/**
	 * 填充当前可绑定或换绑的应用列表、已经选择绑定的应用列表以及提示应用列表
	 */
	private void fillBindResult(Context context, BindResult result, List<OptionalPackageEntity> optionalPackageList, List<LocalAppEntity> chosenAppList) {
		// Example: chosen apps are [A,B], and the offers' first apps are A (any status), C (status
		// 0) and D (status 3). This gives boundApps [A,B], availableApps [C], and hintApps [D]
		// with the 'ordered' memo.
		if (result == null || context == null) {
			return;
		}

		// 创建数组
		result.availableApps = new ArrayList<LocalAppEntity>((optionalPackageList == null ? 0 : optionalPackageList.size()));
		result.boundApps = new ArrayList<LocalAppEntity>(chosenAppList == null ? 0 : chosenAppList.size());
		result.hintApps = new ArrayList<LocalAppEntity>(0);

		// 根据已选应用列表查找为已绑定应用还是可换绑应用
		if (optionalPackageList != null) {
			for (OptionalPackageEntity optional : optionalPackageList) {
				LocalAppEntity currentApp = null;
				if (optional.getBindAppList() != null && !optional.getBindAppList().isEmpty()) {
					// Only the first app of each offer is used; offers with no apps are skipped.
					currentApp = optional.getBindAppList().get(0);
				}
				if (currentApp == null) {
					continue;
				}
				boolean match = false;
				// 查找该应用已经被用户选来绑定
				if (chosenAppList != null) {
					for (LocalAppEntity targetApp : chosenAppList) {
						// Matching relies on LocalAppEntity.equals. Removing the match leaves
						// chosenAppList holding only apps the server did not offer, and break
						// stops iterating the list just changed.
						if (currentApp.equals(targetApp)) {
							// 找到，该应用已经被选中
							match = true;
							result.boundApps.add(targetApp);
							chosenAppList.remove(targetApp);
							break;
						}
					}
				}
				// 如果未找到已选中项，则：
				if (!match) {
					// 非正常订购应用会加入到提示列表
					if (optional.getOrderStatus() != 0) {
						// 获取订购项的状态编码，处理对应的提示内容
						if (optional.getOrderStatus() == 3) {
							// 已订购
							currentApp.setMemo(context.getString(R.string.bind_package_ordered_cant_hint_text));
						} else if (optional.getOrderStatus() == 2) {
							// 订购中
							currentApp.setMemo(context.getString(R.string.bind_package_ordering_cant_hint_text));
						} else if (optional.getOrderStatus() == 1) {
							// 未支付
							currentApp.setMemo(context.getString(R.string.bind_package_nopay_cant_hint_text));
						}
						// 加入到提示列表
						result.hintApps.add(currentApp);
						// A nonzero status never reaches availableApps; statuses other than 1, 2
						// and 3 go to the hints without a memo set here.
						continue;
					}

					// 订购项是可绑定的
					result.availableApps.add(currentApp);
				}
			}
		}
		// Preselected apps missing from the offers are still reported as bound, after the matched
		// ones.
		if (chosenAppList != null) {
			result.boundApps.addAll(chosenAppList);
		}
	}

	public class BindResult {
		/**
		 * 10000 on success, the server's code on a request error, or -1 after an exception.
		 */
		public int code;
		/**
		 * 已选择绑定的应用列表
		 */
		public List<LocalAppEntity> boundApps;
		/**
		 * 提示应用列表
		 */
		public List<LocalAppEntity> hintApps;
		/**
		 * 用户可选购应用列表
		 */
		public List<LocalAppEntity> availableApps;
		/**
		 * 判断服务器返回的应用列表是否保存到本地
		 */
		public boolean saved = false;
		/**
		 * 判断本地安装的应用是否已经请求过服务器
		 */
		public boolean complete = false;
		/**
		 * 返回的绑定应用的ID字符串
		 */
		public String bindAppIds;
	}

}
