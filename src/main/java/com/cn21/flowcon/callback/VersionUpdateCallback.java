/*
 * Callback delivering whether a version check succeeded, plus the update details.
 */
package com.cn21.flowcon.callback;

import com.cn21.flowcon.model.VersionUpdateEntity;

/**
 * 检测版本更新完成后返回的更新信息
 * 
 */
public interface VersionUpdateCallback {
	void onVersionResult(boolean bool, VersionUpdateEntity version);
}
