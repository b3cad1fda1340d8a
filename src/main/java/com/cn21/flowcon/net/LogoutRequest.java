/*
 * Sends a logout call that requires a login and carries only the access token. The reply is parsed
 * with parseEmptyResponse, so the result never has a detail.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.model.DetailResponse;

/**
 * 注销请求
 */
public abstract class LogoutRequest extends BaseRequest<Void> {
	private String logoutUrl = "/vpn/api/v1/logout.do";
	
	public LogoutRequest(Activity context) {
		super(context);
	}

	public void requestLogout() {
		execute(logoutUrl, NetworkController.getInstance(context).buildUrl(logoutUrl));
	}
	
	@Override
	protected boolean requiresLogin() {
		return true;
	}
	
	@Override
	protected DetailResponse<Void> parseResponse(String jsonString) {
		return parseEmptyResponse(jsonString);
	}
}
