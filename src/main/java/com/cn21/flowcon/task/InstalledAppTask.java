/*
 * Base for background tasks that hold the application only through a weak reference and report to
 * a CompletionCallback. onPostExecute passes the subclass's return value together with
 * errorMessage, and onCancelled forwards cancellation. Subclasses clear errorMessage on success,
 * so a non-null message reaches the callback on failure paths. loadInstalledApps supplies the
 * filtered installed-package list that the bind and order tasks send to the server.
 */
package com.cn21.flowcon.task;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.lib.log.Logger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class InstalledAppTask<T> extends AsyncTask<Void, Void, T> {

	/**
	 * Weak, so a running task does not keep the application alive; getApp may return null, and
	 * callers check for it.
	 */
	private final Reference<FlowControlApplication> appRef;
	private final CompletionCallback<T> callback;
	/**
	 * Starts as the unexpected-situation text, so any path that does not clear or overwrite it
	 * reports that text.
	 */
	protected String errorMessage;

	public InstalledAppTask(FlowControlApplication application, CompletionCallback<T> callback) {
		this.errorMessage = application.getString(R.string.unexpected_situation_text);
		this.appRef = new WeakReference<FlowControlApplication>(application);
		this.callback = callback;
	}

	@Override
	protected void onCancelled() {
		if (callback != null) {
			callback.onCancelled();
		}
	}

	@Override
	protected void onPostExecute(T result) {
		// 当执行完成时，执行回调接口
		if (callback != null) {
			callback.onComplete(result, this.errorMessage);
		}
	}

	protected final FlowControlApplication getApp() {
		return appRef.get();
	}

	/**
	 * 加载本地已安装应用列表
	 */
	protected final ArrayList<LocalAppEntity> loadInstalledApps() {
		// Returns null when the application is gone or the package manager returns no list;
		// otherwise returns a possibly empty list.
		ArrayList<LocalAppEntity> localAppList = null;
		FlowControlApplication fc = getApp();
		if (fc != null) {
			PackageManager packageManager = fc.getPackageManager();
			List<ApplicationInfo> appList = fc.getPackageManager().getInstalledApplications(0);
			if (appList == null) {
				Logger.logDebug("读取本地安装应用列表为空");
			} else {
				localAppList = new ArrayList<LocalAppEntity>(appList.size());
				for (ApplicationInfo applicationInfo : appList) {
					// 排除系统应用
					if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
									&& (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
						// Preinstalled system apps are skipped unless updated: FLAG_SYSTEM alone
						// skips the app, while FLAG_SYSTEM with FLAG_UPDATED_SYSTEM_APP keeps it.
						continue;
					}
					// 排除不能访问互联网的应用
					if (packageManager.checkPermission(Manifest.permission.INTERNET, applicationInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
						continue;
					}
					// 若应用申请了VPN权限，也无法显示在流量控制应用列表里面
					if (!TextUtils.equals(fc.getPackageName(), applicationInfo.packageName)) {
						if (declaresVpnPermission(packageManager, applicationInfo.packageName)) {
							AnalyticsHelper.trackKeyPath(fc, applicationInfo.packageName + "应用不能被选择订购", "使用或声明了VPN权限");
							continue;
						}
					}

					LocalAppEntity localAppEntity = new LocalAppEntity(fc, applicationInfo.packageName, null);
					localAppList.add(localAppEntity);
				}
			}
		}
		return localAppList;
	}

	/**
	 * 检测指定包名的应用有没有声明VPN权限
	 */
	private boolean declaresVpnPermission(PackageManager packageManager, String applicationPackage) {
		// An app counts as declaring VPN if any service requires BIND_VPN_SERVICE; lookup failures
		// are logged and count as not declared.
		boolean declaresVpnPermission = false;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(applicationPackage, PackageManager.GET_SERVICES);
			if (packageInfo.services != null) {
				for (ServiceInfo service : packageInfo.services) {
					if ("android.permission.BIND_VPN_SERVICE".equals(service.permission)) {
						declaresVpnPermission = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.logWithException("检测指定应用是否有声明vpn权限失败", ex);
		}
		return declaresVpnPermission;
	}
}
