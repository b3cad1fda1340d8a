package com.cn21.lib.net;

import com.android.volley.j;
import com.android.volley.l;
import com.android.volley.o;
import com.android.volley.toolbox.d;
import com.android.volley.toolbox.i;
import com.cn21.lib.log.Logger;

/**
 * POST请求基类，子类负责把响应字符串解析为数据对象。
 */
public abstract class JsonRequest<T> extends i
{
	/**
	 * params is sent as the request body.
	 */
	public JsonRequest(String url, String params, o.b<T> listener, o.a_2 listener2)
	{
		// 1：POST
		super(1, url, params, listener, listener2);
	}
	
	@Override
	public String p()
	{
		return "application/x-www-form-urlencoded; charset=" + o();
	}
	
	@Override
	protected o<T> a(j response)
	{
		o<T> volleyResponse;
		try
		{
			// The body is decoded with the charset taken from the response headers, with "utf-8"
			// passed as the fallback argument.
			String jsonString = new String(response.b, d.a(response.c, "utf-8"));
			T data = parseData(jsonString);
			// A null parse result is turned into an error response, the same as a parse exception.
			if(data != null){
				volleyResponse = o.a(data, d.a(response));
			} else {
				throw new Exception("response data is null");
			}
		} catch (Exception e) {
			Logger.logError("parse network response error:" + e.toString());
			volleyResponse = o.a(new l(e));
		}

		return volleyResponse;
	}

	@Override
	public int compareTo(Object another){
		return 0;
	}

	protected abstract T parseData(String response);
}
