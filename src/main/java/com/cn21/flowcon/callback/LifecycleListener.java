package com.cn21.flowcon.callback;

/**
 * 生命周期回调接口
 * 
 */
public interface LifecycleListener {
	/**
	 * 开始运行时回调
	 */
	void onStart();

	/**
	 * 停止后回调
	 */
	void onStop();

	/**
	 * 销毁后回调
	 */
	void onDestroy();
}
