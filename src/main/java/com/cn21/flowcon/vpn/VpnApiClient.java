/*
 * Queries an order-key endpoint for order data by openId or accessToken, signing each request with
 * appId and appSecret. It also records which IP addresses belong to the platform. Before each
 * query the endpoint host is resolved, and its IPs are added to a synchronized address set that
 * containsApi later checks. The debug flag chooses which endpoint both the resolution and the
 * request use, so set it before querying. ApiResponse wraps the returned JSON and maps its resCode
 * to success, expired-token and no-response checks.
 */
package com.cn21.flowcon.vpn;

import android.text.TextUtils;

import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.cn21.lib.log.Md5Utils;
import com.cn21.lib.log.UrlEncoder;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * VPN服务与综合平台的对接
 */
public class VpnApiClient {
	private static final String URL_ORDER_KEY_DEBUG = "http://203.0.113.10:8185/api/v1/0/getOrderKey.do";
	private static final String URL_ORDER_KEY = "http://open.platform.example/api/v1/0/getOrderKey.do";
	
	private String appId;
	private String appSecret;
	private String clientType = "2";
	private String format = "json";
	private String vpnName;
	// 订单信息
	private String openId;
	private String accessToken;
	/**
	 * Both maps serve as sets: each stored value is "true", and lookups only test whether a value
	 * is non-null.
	 */
	private Map<String, String> apiAddresses;
	private Map<String, String> ipAddresses;
	private boolean debug = false;
	private boolean wifiMode = false;
	private boolean useOpenWay;	// 是否使用开放通道
	// 网络状态改变延迟时间
	private int broadcastDelay = 0;
	
	public VpnApiClient(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
		apiAddresses = new HashMap<String, String>(0);
		ipAddresses = new HashMap<String, String>(0);
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isWifiMode() {
		return wifiMode;
	}

	public void setWifiMode(boolean wifiMode) {
		this.wifiMode = wifiMode;
	}

	public String getVpnName() {
		return vpnName;
	}

	public void setVpnName(String vpnName) {
		this.vpnName = vpnName;
	}
	
	public int getBroadcastDelay() {
		return broadcastDelay;
	}

	public void setBroadcastDelay(int broadcastDelay) {
		this.broadcastDelay = broadcastDelay;
	}

	public boolean isUseOpenWay() {
		return useOpenWay;
	}

	public void setUseOpenWay(boolean useOpenWay) {
		this.useOpenWay = useOpenWay;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * 判断是否包含平台的API地址
	 */
	public synchronized boolean containsApi(String address) {
		return apiAddresses.get(address) != null;
	}
	
	/**
	 * 添加平台的API地址
	 */
	public synchronized void addApis(String ... addresses) {
		if(addresses != null) {
			for(String address : addresses) {
				apiAddresses.put(address, "true");
			}
		}
	}

	/**
	 * 判断是否包含平台的数字IP地址
	 */
	public synchronized boolean containsIp(String address) {
		return ipAddresses.get(address) != null;
	}

	/**
	 * 添加平台的数字IP地址
	 */
	public synchronized void addIps(String ... addresses) {
		if(addresses != null) {
			for(String ip : addresses) {
				ipAddresses.put(ip, "true");
			}
		}
	}
	
	/**
	 * 通过openId查询订单信息
	 */
    public String queryByOpenId(String openId, String orderId) throws Exception {
		String targetUrl = getOrderKeyUrl();
		// Resolving first registers the endpoint's current IPs, so containsApi recognizes them.
		// Resolution failures are only logged and do not stop the request.
		resolveApiHosts(targetUrl);
		String plainTxt = "openId=" + openId;
		if(!TextUtils.isEmpty(orderId)) {
			plainTxt += "&orderId=" + orderId;
		}
		
		Logger.logDebug("\u8bf7\u6c42\u5e73\u53f0\u5730\u5740" + targetUrl + "\n\u8bf7\u6c42\u53c2\u6570\uff1a" + plainTxt + "\n");
		// buildRequestParams returns null if signing fails, and that null is passed straight to
		// the request. The returned JSON string is handed back unparsed.
		String jsonStr = AppUtils.httpRequest(targetUrl, buildRequestParams(plainTxt), 8000);
		Logger.logDebug("\u5e73\u53f0\u8fd4\u56de\u7ed3\u679c\uff1a" + jsonStr);
		
		return jsonStr;
	}
    
	/**
	 * 通过accessToken查询订单信息
	 */
    public String queryByAccessToken(String accessToken,  String orderId) throws Exception {
		String targetUrl = getOrderKeyUrl();
		resolveApiHosts(targetUrl);
		String plainTxt = "accessToken=" + accessToken;
		if(!TextUtils.isEmpty(orderId)) {
			plainTxt += "&orderId=" + orderId;
		}
		
		// 访问令牌不写入日志
		Logger.logDebug("\u8bf7\u6c42\u5e73\u53f0\u5730\u5740" + targetUrl + "\n\u8bf7\u6c42\u53c2\u6570\uff1a" + plainTxt.replace("accessToken=" + accessToken, "accessToken=***") + "\n");
		String jsonStr = AppUtils.httpRequest(targetUrl, buildRequestParams(plainTxt), 8000);
		Logger.logDebug("\u5e73\u53f0\u8fd4\u56de\u7ed3\u679c\uff1a" + jsonStr);
		
		return jsonStr;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void onFailure(String cardNumber, String vpnNumber) {
		
	}
	
	/**
	 * 解析综合平台的地址
	 */
	protected void resolveApiHosts(String apiTarget) {
		try {
			URL url = new URL(apiTarget);
			// A host with several A or AAAA records adds every resolved address.
			InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
			if(addresses != null) {
				String[] ips = new String[addresses.length];
				Logger.logDebug("DNS\u89e3\u6790\u51fa\u5e73\u53f0api\u7684IP\u5730\u5740\u662f\uff1a");
				for(int i=0;i<ips.length;i++) {
					ips[i] = addresses[i].getHostAddress();
					Logger.logDebug("->" + ips[i]);
				}
				
				addApis(ips);
			}
		} catch(Exception e) {
			Logger.logWithException("\u89e3\u6790\u7efc\u5408\u5e73\u53f0\u8bbf\u95ee\u57df\u540d\u65f6\u62a5\u9519", e);
		}
	}
	
	protected String getOrderKeyUrl() {
		return debug ? URL_ORDER_KEY_DEBUG : URL_ORDER_KEY;
	}
	
	protected String buildRequestParams(String plainTxt) {
		try {
			// MD5密文作为key加密字符串的内容
			String key = Md5Utils.md5Bytes(appSecret.getBytes("UTF-8"));
			String encodedTxt = new UrlEncoder().encode(plainTxt, "UTF-8", key);
			// 拼接成sign字符串
			String sign = appId + clientType + format + encodedTxt + appSecret;
			sign = Md5Utils.md5Hex(sign);
			
			return "appId=" + appId + "&clientType=" + clientType + "&format=" + format + "&paras=" + encodedTxt + "&sign=" + sign;
		} catch(Exception e) {
			Logger.logWithException("\u62fc\u63a5\u8bf7\u6c42\u53c2\u6570\u9519\u8bef", e);
		}
		
		return null;
	}
	
	public static class ApiResponse {
		private String rawJson;
		private JSONObject json;
		private int resCode;
		private String resMsg;
		// 数据是否有更新
		private boolean updated = false;
		// 是否清空原来的记录
		private boolean clearOld;
		
		/**
		 * resCode becomes -1 when the body is null or does not parse as JSON. Otherwise it is read
		 * from the parsed object.
		 */
		public ApiResponse(String json) {
			try {
				this.rawJson = json;
				if(json != null) {
					this.json = new JSONObject(json);
				} else {
					// -1代表没有响应
					this.resCode = -1;
				}
			} catch (Exception e) {
				Logger.logWithException("\u7efc\u5408\u5e73\u53f0\u8fd4\u56de\u6570\u636e\u89e3\u6790\u5f02\u5e38", e);
				// -1代表没有响应
				this.resCode = -1;
			}
			
			if(this.json != null) {
				// optInt yields 0 when resCode is absent, which counts as neither success nor no
				// response.
				this.resCode = this.json.optInt("resCode");
				this.resMsg = this.json.optString("resMsg");
			}
		}

		public JSONObject getJson() {
			return json;
		}

		public int getResCode() {
			return resCode;
		}

		public String getResMsg() {
			return resMsg;
		}
		
		/**
		 * 是否请求成功
		 */
		public boolean isSuccess() {
			// The platform reports success as 10000 and an expired access token as 10014.
			return resCode == 10000;
		}
		
		/**
		 * 访问令牌过期
		 */
		public boolean isTokenInvalid() {
			return resCode == 10014;
		}
		
		/**
		 * 是否有更新
		 */
		public boolean isUpdated() {
			return updated;
		}

		/**
		 * updated and clearOld default to false and are only changed through these setters by the
		 * code using the response.
		 */
		public void setUpdated(boolean updated) {
			this.updated = updated;
		}

		public boolean isNetworkError() {
			return this.resCode == -2;
		}
		
		public boolean isNoResponse() {
			return this.resCode == -1;
		}

		public boolean isClearOld() {
			return clearOld;
		}

		public void setClearOld(boolean clearOld) {
			this.clearOld = clearOld;
		}
	}
	
}
