/*
 * Completion callback: InstalledAppTask calls onComplete with the result and message, or
 * onCancelled.
 */
package com.cn21.flowcon.callback;

/**
 * 业务处理完成的回调接口
 */
public interface CompletionCallback<T> {
	void onComplete(T result, String errorMsg);
	void onCancelled();
}
