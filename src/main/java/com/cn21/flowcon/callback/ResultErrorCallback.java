/*
 * Generic callback returning either a result or an error code and message.
 */
package com.cn21.flowcon.callback;

/**
 * 业务处理完成后返回业务处理结果的回调接口
 */
public interface ResultErrorCallback<T> {
	void onResult(T t);
	void onError(int errCode, String errMsg);
}
