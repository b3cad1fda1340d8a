/*
 * Runs startup work on the AsyncTask background thread: it decides whether the guide screen is
 * needed, logs the login state, and pushes the VPN proxy's current stage into the application's
 * VPN state manager. The task result is always null. Callers read getNeedsGuide() after
 * completion, and that value is only recomputed while the application is still reachable.
 */
package com.cn21.flowcon.task;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.lib.log.Logger;

public class AppInitTask extends InstalledAppTask<Void> {
	/**
	 * Defaults to true, so the guide is shown when runInit finds the application already
	 * collected.
	 */
	private boolean needsGuide = true;

	@Override
	protected Void doInBackground(Void... os) {
		return runInit(os);
	}

	public AppInitTask(FCBaseActivity activity, CompletionCallback<Void> callback) {
		super((FlowControlApplication) activity.getApplication(), callback);
	}

	public boolean getNeedsGuide() {
		return needsGuide;
	}

	protected Void runInit(Void... params) {
		FlowControlApplication application = getApp();
		if (application == null) {
			Logger.logDebug("AppInitTask getContext is null");
		} else {
			// 检测是否需要显示引导页面
			needsGuide = shouldShowGuide(application);

			LoginToken account = application.getCurrentUser();
			if (account == null) {
				Logger.logDebug("流量控初始化，用户未登录");
			} else {
				Logger.logDebug("流量控初始化，用户已登录");
			}

			// Applies the proxy's current stage whether or not a user is logged in.
			application.getVpnStateManager().applyState(application, VpnProxyManager.getInstance().getStage());
		}
		return null;
	}

	/**
	 * 判断是否要显示引导页面
	 */
	private boolean shouldShowGuide(Context context) {
		// Returns false only when the stored version equals the installed versionCode and
		// loadUserAction(1) is false. For example, last 5, current 5 and action false give false,
		// while current 6 stores 6 and gives true. Any exception also yields true.
		boolean guide = false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int currentVersion = packageInfo.versionCode;

			FlowCache preferencesHelper = new FlowCache(context);
			int lastVersion = preferencesHelper.loadCurrentVersion();
			boolean action = preferencesHelper.loadUserAction(1);
			// Storing the new versionCode makes the next launch see an unchanged version.
			if (currentVersion != lastVersion) {
				// 版本发生变化
				preferencesHelper.saveCurrentVersion(currentVersion);
			}
			if (!action && currentVersion == lastVersion) {
				// 版本未变化且无需展示时，不显示引导页面
				return guide;
			}
		} catch (Exception ex) {
			Logger.logWithException("初始页面检测是否需要显示引导页面失败", ex);
		}
		return true;
	}

}
