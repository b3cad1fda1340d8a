/*
 * Asks for the flow packages that apply to the given apps, without needing a login, and adds a
 * formatted size string to each. It keeps the base request settings: no cache, 8000 ms timeout,
 * one retry.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.util.FlowUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 流量包信息获取请求
 */
public abstract class PackageListRequest extends BaseRequest<ArrayList<FlowPackageEntity>> {
	private final String appPackageKey = "appPackageName=";
	
	public PackageListRequest(Activity context) {
		super(context);
	}

	public void requestPackages(LocalAppEntity ... apps) {
		// Each package name is followed by "|", so apps a and b give "appPackageName=a|b|"; with
		// no apps the parameter is just "appPackageName=".
		StringBuilder paramString = new StringBuilder();
		
		if (apps!=null) {
			for (LocalAppEntity buyApp : apps) {
				paramString.append(buyApp.getPackageName());
				paramString.append("|");
			}
		}
		
		String packageUrl = "/vpn/api/v1/getPackageList.do";
		execute(packageUrl, NetworkController.getInstance(context).buildUrl(packageUrl), 
				appPackageKey + paramString.toString());
	}
	
	@Override
	protected DetailResponse<ArrayList<FlowPackageEntity>> parseResponse(String jsonString) {
		// 转换返回结果
		DetailResponse<ArrayList<FlowPackageEntity>> result = 
			parseWithType(jsonString, new TypeToken<ArrayList<FlowPackageEntity>>(){}.getType());
		
		// 计算流量文本格式
		if (result.getDetail()!=null) {
			for (FlowPackageEntity buyPackage : result.getDetail()) {
				// FlowUtils turns the raw size into the display text stored on each entity.
				buyPackage.setPackageSizeString(FlowUtils.formatFlowSize(buyPackage.getPackageSize()));
			}
		}
		
		return result;
	}
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}
}
