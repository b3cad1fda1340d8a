/*
 * Callback carrying a boolean outcome and an AppConfig once processing finishes.
 */
package com.cn21.flowcon.callback;

import com.cn21.flowcon.model.AppConfig;

/**
 * 业务处理完成后返回业务处理结果的回调接口
 * 
 */
public interface BooleanEntityCallback {
	void onResult(boolean bool, AppConfig appConfig);
}
