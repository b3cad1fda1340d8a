/*
 * Asks the server whether a newer version exists, sending the installed versionCode, and needs no
 * login. The returned entity is stamped with the installed versionCode and versionName so callers
 * can compare them.
 */
package com.cn21.flowcon.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.VersionUpdateEntity;
import com.cn21.lib.log.Logger;
import com.google.gson.reflect.TypeToken;

/**
 * 版本更新查询请求
 */
public abstract class VersionUpdateRequest extends BaseRequest<VersionUpdateEntity> {
	private final String versionKey = "version=";
	/**
	 * Set in checkUpdate before execute, and read back in parseResponse through applyVersionInfo.
	 */
	private String versionName;
	private int versionCode;
	
	private final String checkUpdateUrl = "/vpn/api/v1/checkUpdate.do";
	
	public VersionUpdateRequest(Context context) {
		super(context);
	}

	protected void applyVersionInfo(VersionUpdateEntity entity) {
		if (entity!=null) {
			entity.setCurrentVersion(versionCode);
			entity.setCurrentVersionName(versionName);
		}
	}
	
	public void checkUpdate() {
		// 请求升级查询接口
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
			execute(checkUpdateUrl, NetworkController.getInstance(context).buildUrl(checkUpdateUrl), 
					versionKey + info.versionCode);
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.logWithException("请求检查新版本过程失败", ex);
		}
	}
	
	@Override
	protected DetailResponse<VersionUpdateEntity> parseResponse(String jsonString) {
		DetailResponse<VersionUpdateEntity> result = parseWithType(jsonString, 
				new TypeToken<VersionUpdateEntity>(){}.getType());
		// Guards against a null result, which parseWithType returns on any conversion failure.
		applyVersionInfo(result==null ? null : result.getDetail());
		return result;
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}
}
