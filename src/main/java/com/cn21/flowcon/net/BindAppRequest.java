/*
 * Binds one or more local apps to an ordered package. bindApps joins the apps' package names and
 * app names with "|" and sends them with the order id, keeping the order and apps for parsing.
 * parseResponse always reports resCode 10000, so the outcome always reaches onResult as an
 * OrderFinalResultEntity. That entity's success flag, description and per-app results carry the
 * server's real answer. Login is required, and there are no retries.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.BindResultDetailEntity;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.util.DateUtil;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.log.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定app操作
 */
public abstract class BindAppRequest extends BaseRequest<OrderFinalResultEntity> {
	/**
	 * Kept from bindApps so parseResponse can build per-app results when the server sends none.
	 */
	private LocalAppEntity[] chosenApps;
	private OrderPackageEntity orderPackage;
	
	private final String appPackageKey = "appPackageName=";
	private final String appNameKey = "appName=";
	private final String orderIdKey = "orderId=";
	private final String bindUrl = "/vpn/api/v1/bindApp.do";
	
	public BindAppRequest(Activity context) {
		super(context);
	}

	public void bindApps(OrderPackageEntity orderPackage, LocalAppEntity ... apps) {
		// For a missing order or an empty app list nothing is sent and no callback fires.
		if (orderPackage==null || apps==null || apps.length==0) return;

		this.orderPackage = orderPackage;
		this.chosenApps = apps;
		
		StringBuilder paramPackage = new StringBuilder("");
		StringBuilder paramApp = new StringBuilder("");
		// Pipes go between items only; apps a and b give "a|b".
		boolean isFirst = true;
		for (LocalAppEntity localApp : apps) {
			if (isFirst) isFirst = false;
			else {
				paramPackage.append("|");
				paramApp.append("|");
			}
			paramPackage.append(localApp.getPackageName());
			paramApp.append(localApp.getAppName());
		}
		
		Logger.logDebug("请求绑定类参数：" + paramPackage + "," + paramApp);
		execute(bindUrl, NetworkController.getInstance(context).buildUrl(bindUrl), 
				orderIdKey + orderPackage.getOrderId(), appPackageKey + paramPackage,
				appNameKey + paramApp);
	}
	
	@Override
	protected DetailResponse<OrderFinalResultEntity> parseResponse(String jsonString) {
		DetailResponse<OrderFinalResultEntity> response = new DetailResponse<OrderFinalResultEntity>();
		
		JSONObject json = null;
		try {
			json = new JSONObject(jsonString);
		} catch (Exception je) {
			Logger.logWithException("绑定请求请求接口返回异常", je);
		}
		
		// When the body is not JSON, the result is -1 and the description falls back to the
		// platform-failure text.
		int result = json==null ? -1 : json.optInt("resCode");
		String description = json==null ? context.getString(R.string.loading_platform_fail_text) : json.optString("resMsg");
		
		// Forced to 10000 so BaseRequest always calls onResult; the server's own code only drives
		// setHandleSuccess.
		response.setResCode(10000);
		response.setResMsg(description);
		
		OrderFinalResultEntity bindFinalResult = new OrderFinalResultEntity(orderPackage);
		bindFinalResult.setHandleSuccess(result==10000);
		bindFinalResult.setHandleTime(DateUtil.formatNow());
		bindFinalResult.setHandleOrderId(orderPackage.getOrderId());
		bindFinalResult.setType(2);
		bindFinalResult.setDescription(description);
		
		response.setDetail(bindFinalResult);
		
		JSONArray detailArray = json==null ? null : json.optJSONArray("detail");
		List<BindResultDetailEntity> bindList = null;
		// Without a detail array, FlowUtils gives each chosen app the overall result. The success
		// count is set only when that result is a success.
		if (detailArray==null || detailArray.length()==0) {
			// 没有返回绑定详情时，按整体结果生成绑定结果
			boolean isSuccess = (result==10000);
			bindList = FlowUtils.createBindResults(isSuccess, description, chosenApps);
			if (bindList!=null && isSuccess) 
				bindFinalResult.setSuccessCount(bindList.size());
		} else {
			// Otherwise the array is decoded into a list, and the success count is the number of
			// entries whose isBindSuccess is true.
			Gson gson = new Gson();
			String detailString = json.optString("detail");
			bindList = gson.fromJson(detailString, new TypeToken<ArrayList<BindResultDetailEntity>>(){}.getType());
			if (bindList != null) {
				int numberSuccess = 0;
				for (BindResultDetailEntity bindResult : bindList) {
					if (bindResult.isBindSuccess()) numberSuccess++;
				}
				bindFinalResult.setSuccessCount(numberSuccess);
			}
		}
		
		bindFinalResult.setBindResultList(bindList);
		
		return response;
	}

	@Override
	protected boolean requiresLogin() {
		return true;
	}

	@Override
	protected void configureRequest(com.android.volley.Request request) {
		request.setShouldCache(false);
		// 12000 ms timeout with no retries.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(12000, 0, 1.0F));
	}
}
