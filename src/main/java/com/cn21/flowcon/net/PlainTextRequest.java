/*
 * Fetches a platform path and returns the body text as detail, with resCode 10000 unless the body
 * is an error envelope. parseResponse changes the code only when the body is a JSON object whose
 * resCode is present and not 10000. The text stays as detail even then.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.model.DetailResponse;

import org.json.JSONObject;

/**
 * 读取平台返回的HTML页面（如套餐流量查询页），页面文本作为结果交给onResult
 */
public abstract class PlainTextRequest extends BaseRequest<String> {

	public PlainTextRequest(Activity context) {
		super(context);
	}

	/**
	 * @param path 相对平台地址的路径，如 /vpn/api/v1/packageQuery.do
	 */
	public void requestPath(String path) {
		// No parameters are sent, only the full url built from the path.
		execute(path, NetworkController.getInstance(context).buildUrl(path));
	}

	@Override
	protected DetailResponse<String> parseResponse(String text) {
		DetailResponse<String> response = new DetailResponse<String>();
		response.setResCode(10000);
		response.setDetail(text);
		// An error comes back as the usual JSON envelope instead of a page.
		if (text != null && text.trim().startsWith("{")) {
			try {
				JSONObject json = new JSONObject(text);
				if (json.has("resCode") && json.optInt("resCode") != 10000) {
					response.setResCode(json.optInt("resCode"));
					response.setResMsg(json.optString("resMsg"));
				}
			} catch (Exception ignored) {
			}
		}
		return response;
	}

	@Override
	protected boolean requiresLogin() {
		return true;
	}
}
