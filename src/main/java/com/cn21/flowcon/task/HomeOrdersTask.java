/*
 * Fetches the user's currently valid orders for the home screen. The response starts as code -1
 * with a platform-failure message, and a missing application leaves it that way. No logged-in user
 * gives -3. A successful VPN proxy query replaces the response with the VPN monitor's response
 * entity, and connection or timeout causes inside a VpnException map to -2 with matching messages.
 */
package com.cn21.flowcon.task;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.HomeAllOrderEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.vpn.VpnException;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.lib.log.Logger;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * 加载首页的当前已经订购的应用列表
 * 
 */
public class HomeOrdersTask extends InstalledAppTask<DetailResponse<HomeAllOrderEntity>> {

	@Override
	protected DetailResponse<HomeAllOrderEntity> doInBackground(Void... os) {
		return loadHomeOrders(os);
	}

	public HomeOrdersTask(FlowControlApplication application, CompletionCallback callback) {
		super(application, callback);
	}

	protected DetailResponse<HomeAllOrderEntity> loadHomeOrders(Void... params) {
		DetailResponse<HomeAllOrderEntity> result = new DetailResponse<HomeAllOrderEntity>();
		result.setResCode(-1);
		FlowControlApplication fcContext = getApp();
		if (fcContext != null) {
			result.setResMsg(fcContext.getString(R.string.loading_platform_fail_text));
			LoginToken user = fcContext.getCurrentUser();
			if (user == null) {
				result.setResCode(-3);
				result.setResMsg(fcContext.getString(R.string.loading_not_login_text));
			} else {
				try {
					// The result is not returned by this call; it is read back from the
					// application's VPN monitor afterwards.
					VpnProxyManager.getInstance().queryValidOrder(user.getAccessToken(), null);
					result = fcContext.getVpnMonitor().getResponseEntity();
				} catch (VpnException e) {
					Logger.ignoreException(e);
					// A VpnException with any other cause keeps code -1 and the platform-failure
					// message.
					if (e.getCause() instanceof ConnectException) {
						result.setResCode(-2);
						result.setResMsg(fcContext.getString(R.string.loading_net_fail_text));
					} else if (e.getCause() instanceof SocketTimeoutException) {
						result.setResCode(-2);
						result.setResMsg(fcContext.getString(R.string.loading_timeout_text));
					}
				}
			}
		}
		return result;
	}

}
