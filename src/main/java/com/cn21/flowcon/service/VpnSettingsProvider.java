package com.cn21.flowcon.service;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.vpn.VpnApiClient;
import com.cn21.lib.log.Logger;

import java.net.URL;

/**
 * The VPN's platform client as the app configures it: the app's credentials, and getOrderKey.do asked at
 * the platform base URL setting instead of the fixed addresses of VpnApiClient.
 */
public class VpnSettingsProvider extends VpnApiClient {
	private final FlowControlApplication app;

	public VpnSettingsProvider(FlowControlApplication app) {
		super(app.getAppId(), app.getAppSecret());
		this.app = app;
	}

	@Override
	protected String getOrderKeyUrl() {
		try {
			return NetworkController.getInstance(app).buildUrl(new URL(super.getOrderKeyUrl()).getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onFailure(String host, String error) {
		Logger.logWarn("VPN连接异常：" + host + "\n" + error);
	}
}
