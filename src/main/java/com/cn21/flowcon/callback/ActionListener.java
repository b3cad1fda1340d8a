package com.cn21.flowcon.callback;

/**
 * 异步操作完成后返回的回调接口
 * 
 */
public interface ActionListener {
	/**
	 * 异步操作完成后成功返回的回调
	 */
	void onSuccess();

	/**
	 * 异步操作完成后失败的回调
	 */
	void onFailure();
}
