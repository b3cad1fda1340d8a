/*
 * Fetches system parameters without needing a login and applies them during parsing. Embedded JSON
 * strings in the AppConfig are decoded into material, share and announcement objects. The novice
 * picture is downloaded to a disk cache, the IP blacklist goes to the VPN proxy, and the config is
 * saved through FlowCache. All of this, the download included, runs in parseResponse on the thread
 * where Volley parses, before onResult receives the config.
 */
package com.cn21.flowcon.net;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.cn21.lib.log.Md5Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;

/**
 * 获取系统参数请求
 */
public abstract class SysParamsRequest extends BaseRequest<AppConfig> {
	private final String sysParamsUrl = "/vpn/api/v1/getSysParams.do";
	
	public SysParamsRequest(Context context) {
		super(context);
	}

	public void requestSysParams() {
		execute(sysParamsUrl, NetworkController.getInstance(context).buildUrl(sysParamsUrl));
	}
	
	@Override
	protected DetailResponse<AppConfig> parseResponse(String jsonString) {
		DetailResponse<AppConfig> result = parseWithType(jsonString, 
				new TypeToken<AppConfig>(){}.getType());
		// With a code other than 10000 the detail is null, so applyConfig skips the decoding but
		// still passes null to saveConfig.
		applyConfig(result.getDetail());
		return result;
	}
	
	// 应用设置参数
	private void applyConfig(AppConfig config) {
		try {
			if (config != null) {
				// needUpdate is cleared on every fresh config before it is saved.
				config.setNeedUpdate(false);
				Gson gson = new Gson();
				
				// 存在新手物料
				if (!TextUtils.isEmpty(config.getTrialIcon())) {
					Logger.logDebug("配置新手物料");
					AppConfig.NoviceMaterial material = gson.fromJson(
							config.getTrialIcon(), AppConfig.NoviceMaterial.class);
					// 下载物料
					downloadMaterial(material);
					// 应用物料
					config.setNoviceMaterial(material);
				}
				
				// 存在分享物料
				if (!TextUtils.isEmpty(config.getSucOrderShare())) {
					Logger.logDebug("配置分享物料");
					config.setOrderShare(gson.fromJson(
							config.getSucOrderShare(), AppConfig.OrderShare.class));
				}
				
				// 存在VPN的IP黑名单
				if (!TextUtils.isEmpty(config.getIpBlacklist())) {
					Logger.logDebug("配置vpn的ip黑名单");
					// Entries are separated by "|"; "a|b" becomes two entries, a and b.
					String[] ips = config.getIpBlacklist().split("\\|");
					VpnProxyManager.getInstance().setBypassIps(ips);
				}
				
				// 存在系统公告
				if (!TextUtils.isEmpty(config.getSystemAnnouncement())) {
					Logger.logDebug("配置系统公告");
					config.setAnnouncement(gson.fromJson(
							config.getSystemAnnouncement(), AppConfig.Announcement.class));
				}
			}
			
			// 保存配置
			new FlowCache(context).saveConfig(config);
		} catch (com.google.gson.JsonSyntaxException jse) {
			Logger.logWithException("系统参数接口转换物料类异常", jse);
		}
	}

	// 下载图片物料到本地
	private void downloadMaterial(AppConfig.NoviceMaterial material) {
		if (material == null || TextUtils.isEmpty(material.newUserPic)) return;
		
		// The MD5 hex of the picture URL names the file, so the same URL maps to the same cached
		// file and is downloaded only once.
		material.noviceTag = Md5Utils.md5Hex(material.newUserPic);
		
		File saveDir = AppUtils.getDiskCacheDir(context, "VPN_MATERIAL");
		if (saveDir != null) {
			File material_file = new File(saveDir, material.noviceTag);
			if (!material_file.exists()) {
				AppUtils.downloadImage(material.newUserPic, material_file, 5000);
			} else {
				Logger.logDebug("物料已经存在，不需要重新下载");
			}
		} else {
			Logger.logDebug("下载新手包物料失败，保存地址为空");
		}
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	protected void configureRequest(com.android.volley.Request request) {
		// 3000 ms timeout with one retry; setShouldCache is not called, so Volley's default
		// caching applies.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(3000, 1, 1.0F));
	}
}
