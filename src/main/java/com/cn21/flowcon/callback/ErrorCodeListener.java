/*
 * Listener receiving a single integer error code from an operation.
 */
package com.cn21.flowcon.callback;

/**
 * 返回错误码
 * 
 */
public interface ErrorCodeListener {

	void onErrorCode(int errorCode);
}
