package com.cn21.flowcon.callback;

import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;

import java.util.List;

/**
 * 应用列表点击回调接口
 * 
 */
public interface AppListener {
	/**
	 * 点击本地APP时的回调
	 */
	void onAppSelected(LocalAppEntity app);

	/**
	 * 点击可绑定/换绑应用时的回调
	 * 
	 * @param app
	 *            目标应用
	 * @param state
	 *            应用的处理方式
	 */
	void onAppStateChanged(LocalAppEntity app, int state);

	/**
	 * 点击可定制流量包时
	 */
	void onPackageSelected(OrderPackageEntity orderPackage);

	/**
	 * 保存用户对可定制流量包的应用设置完毕时的回调
	 */
	void onPackageAppBound(OrderPackageEntity orderPackage, LocalAppEntity bindApps);

	/**
	 * 向用户展示可流量控制的应用列表中
	 */
	void onAppsLoaded(List<LocalAppEntity> apps);

	/**
	 * 点击流控开关
	 */
	void onAppToggled(boolean checked, LocalAppEntity app);

	/**
	 * 在分享应用列表中移除应用时的回调
	 */
	void onAppRemoved(LocalAppEntity app);

}
