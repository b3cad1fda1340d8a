/*
 * Volley POST request that sends a form-encoded body and turns the response text into T through
 * the subclass's parseData. A parsing failure and a null result from parseData both reach Volley
 * as a ParseError.
 */
package com.cn21.lib.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cn21.lib.log.Logger;

/**
 * POST请求基类，子类负责把响应字符串解析为数据对象。
 */
public abstract class JsonRequest<T> extends com.android.volley.toolbox.JsonRequest
{
	public JsonRequest(String url, String params, Response.Listener<T> listener, Response.ErrorListener listener2)
	{
		// 1：POST
		super(1, url, params, listener, listener2);
	}
	
	@Override
	public String getBodyContentType()
	{
		return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response)
	{
		Response<T> volleyResponse;
		try
		{
			// Takes the charset from the response headers and falls back to UTF-8 when none is
			// given.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			T data = parseData(jsonString);
			if(data != null){
				// Cache headers parsed from the response let Volley store the result under its
				// caching rules.
				volleyResponse = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
			} else {
				throw new Exception("response data is null");
			}
		} catch (Exception e) {
			Logger.logError("parse network response error:" + e.toString());
			volleyResponse = Response.error(new ParseError(e));
		}

		return volleyResponse;
	}

	@Override
	public int compareTo(Object another){
		// Uses Volley's Request ordering; the cast throws ClassCastException when the argument is
		// not a Volley Request.
		return super.compareTo((com.android.volley.Request) another);
	}

	protected abstract T parseData(String response);
}
