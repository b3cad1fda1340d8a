/*
 * Exchanges an open token for a LoginToken without needing an existing login. A 10000 response
 * stores the token in the application during parsing, before onResult is called.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.lib.log.AppUtils;
import com.google.gson.reflect.TypeToken;

// 登录请求
public abstract class LoginRequest extends BaseRequest<LoginToken> {
	private final String openTokenKey = "openToken=";
	
	public LoginRequest(Activity context) {
		super(context);
	}

	public void loginWithToken(String openToken) {
		String loginUrl;
		if (AppUtils.isDebuggable(context)) {
			loginUrl = "/vpn/api/v1/userLogin.do";
		} else {
			loginUrl = "/vpn/api/v1/userLogin.do";
		}
		
		execute(loginUrl, NetworkController.getInstance(context).buildUrl(loginUrl), 
				openTokenKey + openToken);
	}
	
	@Override
	protected DetailResponse<LoginToken> parseResponse(String jsonString) {
		DetailResponse<LoginToken> result = parseWithType(
				jsonString, new TypeToken<LoginToken>(){}.getType());
		FlowControlApplication application = (FlowControlApplication) context.getApplicationContext();
		// A null result or any other code leaves the application's login unchanged.
		if (result != null && result.getResCode() == 10000) application.login(result.getDetail());
		return result;
	}
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	protected void configureRequest(com.android.volley.Request request) {
		request.setShouldCache(false);
		// 6000 ms timeout with no retries.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(6000, 0, 1.0F));
	}
}
