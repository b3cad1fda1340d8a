/*
 * Sends one signed request that returns JSON through the shared NetworkController, and routes the
 * outcome to the ResultErrorCallback methods that subclasses implement. execute checks whether a
 * login is needed, joins the access token and the caller's key=value pieces with "&", and signs
 * them through the application. It then builds a JsonRequest whose parseData hands the raw body to
 * the subclass's parseResponse. In the success listener, resCode 10000 goes to onResult with the
 * detail, 10014 logs the user out, and any other code goes to onError. Transport failures map to
 * -2 or -1, and execute, both listeners and cancel share the loading flag and currentRequest.
 */
package com.cn21.flowcon.net;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.ResultErrorCallback;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.lib.net.JsonRequest;
import com.cn21.lib.log.Logger;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * 抽象请求基类
 */
abstract public class BaseRequest<T> implements ResultErrorCallback<T> {
	/**
	 * Prefix of the token parameter; joinParams also uses it to hide the token value in the debug
	 * log.
	 */
	protected final String accessTokenKey = "accessToken=";
	
	protected final Context context;
	/**
	 * The request last built by execute; cancel clears it, and a later execute replaces it.
	 */
	private com.android.volley.Request currentRequest;
	/**
	 * Set true just before the request is queued, and false when either listener fires or cancel
	 * runs.
	 */
	private boolean loading = false;
	
	public BaseRequest(Context context) {
		this.context = context;
	}
	
	// 当前网络是否在加载
	public boolean isLoading() {
		return loading;
	}
	
	// 请求接口方法，tag为请求的标记
	public void execute(String tag, final String url, String ... params) {
		final FlowControlApplication fcContext = (FlowControlApplication) context.getApplicationContext();
		LoginToken userInfo = fcContext.getCurrentUser();
		// Stops before any network work when the subclass needs a user and nobody is logged in: it
		// reports -3 and opens the login screen.
		if (requiresLogin() && userInfo==null) {
			onError(-3, context.getString(R.string.loading_not_login_text));
			redirectToLogin();
			return;
		}
		
		// 拼装请求参数
		String accessToken = userInfo==null ? null : (accessTokenKey + userInfo.getAccessToken());
		NetworkController networkController = NetworkController.getInstance(context);
		String paramString = joinParams(accessToken, params);
		
		currentRequest = new JsonRequest(url, signParams(fcContext, paramString),
				new com.android.volley.Response.Listener<DetailResponse<T>>() {
					
					@Override
					public void onResponse(DetailResponse<T> response) {
						// 处理返回结果
						BaseRequest.this.loading = false; 
						// 10000 is the success code. 10014 means the session is no longer valid,
						// so the local login is dropped and the login screen opened before the
						// error is reported.
						if (response.getResCode() == 10000) 
							onResult(response.getDetail()); 
						else if (response.getResCode() == 10014) {
							fcContext.logout(); 
							redirectToLogin();
							onError(10014, 
									BaseRequest.this.context.getString(R.string.loading_user_invalid_text));
						} 
						else onError(response.getResCode(), response.getResMsg()); 
					}
				}, new com.android.volley.Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(com.android.volley.VolleyError error) {
						BaseRequest.this.loading = false;
						
						// NetworkError (and NoConnectionError) maps to -2 with the network-failure text; all others go
						// to onPlatformFailure (-1).
						if (error instanceof com.android.volley.NetworkError)
							onError(-2, 
									BaseRequest.this.context.getString(R.string.loading_net_fail_text));
						else onPlatformFailure();
					}
				}) {
			
			@Override
			protected Object parseData(String jsonString) {
				return parseJson(jsonString);
			}
			
			// 解析json返回
			protected DetailResponse<T> parseJson(String json) {
				Logger.logDebug("平台接口返回：" + json);
				return BaseRequest.this.parseResponse(json);
			}
		};
		
		// Subclasses pass their endpoint path as the tag.
		currentRequest.setTag((Object) tag);
		// Subclasses override this to change caching and the retry policy before the request is
		// queued.
		configureRequest(currentRequest);
		
		// 发出请求
		loading = true;
		networkController.addRequest(currentRequest);
	}
	
	// 取消请求
	public void cancel() {
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
		loading = false;
	}
	
	/**
	 * The application turns the joined parameter string into the value given to JsonRequest
	 * alongside the url.
	 */
	protected String signParams(FlowControlApplication application, String params) {
		return application.buildRequestUrl(params);
	}
	
	// 配置请求类
	protected void configureRequest(com.android.volley.Request request) {		
		request.setShouldCache(false);
		// 8000 ms timeout, one retry, backoff multiplier 1.0.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(8000, 1, 1.0F));
	}
	
	/**
	 * Used for every Volley error that is not a NetworkError.
	 */
	protected void onPlatformFailure() {
		onError(-1, context.getString(R.string.loading_platform_fail_text));
	}
	
	/**
	 * Opens the login screen only when the context is an Activity or the application itself; for
	 * any other context nothing happens.
	 */
	protected void redirectToLogin() {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			FlowControlApplication fcContext = (FlowControlApplication) activity.getApplication();
			fcContext.startLoginForResult(activity, 1);
		} else if (context instanceof FlowControlApplication) {
			FlowControlApplication fcContext = (FlowControlApplication) context;
			fcContext.startLoginForResult(context, 1);
		}
	}
	
	/**
	 * 处理服务器的无内容的通用返回格式：
	 * ｛
	 *  "resCode": 10000,
	 *  "resMsg":"OK",
	 *  "detail": {}
	 * ｝
	 */
	protected DetailResponse<Void> parseEmptyResponse(String jsonString) {
		// Keeps only resCode and resMsg, and the detail is always null. Returns null when the text
		// does not parse as a JSON object.
		DetailResponse<Void> response = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			response = new DetailResponse<Void>();
			response.setResCode(jsonObject.optInt("resCode"));
			response.setResMsg(jsonObject.optString("resMsg"));
			response.setDetail(null);
		} catch (Exception ex) {
			Logger.logWithException("FCBaseRequestHelper(" 
					+ getClass().getName() + ") 转换发生异常", ex);
		}
		
		return response;
	}
	
	/**
	 * 转换信息
	 * 服务器通用返回格式：
	 * {
	 *  "resCode": 10000,
	 *  "resMsg":"OK",
	 *  "detail": {}
	 * } 
	 * @param jsonString 待转换的json字符串
	 * @param classType 数据字段类型
	 * @return 泛型类型的一个返回实体类，转换失败时为null
	 */
	protected DetailResponse<T> parseWithType(String jsonString, Type classType) {
		// resMsg is read only for codes other than 10000, and the detail only for 10000. The
		// "detail" field is taken as a string and decoded by Gson into the given type, and any
		// exception, including a Gson failure, yields null.
		DetailResponse<T> response = null;
		
		try {
			response = new DetailResponse<T>();
			JSONObject jsonObject = new JSONObject(jsonString);
			int result = jsonObject.optInt("resCode");
			response.setResCode(result);
			if (result == 10000) {
				Gson gson = new Gson();
				response.setDetail((T)gson.fromJson(
						jsonObject.optString("detail"), classType));
			} else {
				response.setResMsg(jsonObject.optString("resMsg"));
			}
		} catch (Exception ex) {
			Logger.logWithException("FCBaseRequestHelper(" 
					+ getClass().getName() + ") 转换发生异常，", ex);
			response = null;
		}
		
		return response;
	}
	
	// 请求子类实现
	protected abstract boolean requiresLogin();

	/**
	 * Called from the JsonRequest's parseData with the raw body; what it returns reaches the
	 * success listener.
	 */
	protected abstract DetailResponse<T> parseResponse(String jsonString);
	
	// 根据参数判断连接参数
	private String joinParams(String accessToken, String ... params) {
		// Appends each non-empty piece plus "&", then drops the final "&". For example, token
		// "accessToken=x" with params "pageNo=1" and "" gives "accessToken=x&pageNo=1".
		StringBuilder paramBuff = new StringBuilder("");
		if (!TextUtils.isEmpty(accessToken)) {
			paramBuff.append(accessToken);
			paramBuff.append("&");
		}
		
		if (params != null) {
			for (String param : params) {
				if (!TextUtils.isEmpty(param)) {
					paramBuff.append(param);
					paramBuff.append("&");
				}
			}
		}
		if (paramBuff.length() > 0) {
			paramBuff.deleteCharAt(paramBuff.length()-1);
		}
		
		String result = paramBuff.toString();
		// 日志中隐藏访问令牌
		String logParams = TextUtils.isEmpty(accessToken) ? result : result.replace(accessToken, accessTokenKey + "***");
		Logger.logDebug("请求参数：" + logParams);
		return result;
	}
}
