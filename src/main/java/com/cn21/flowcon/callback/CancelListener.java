/*
 * Single-method listener fired when an asynchronous UI operation is cancelled.
 */
package com.cn21.flowcon.callback;

/**
 * UI页面异步操作的取消事件
 * 
 */
public interface CancelListener {

	void onCancel();
}
