/*
 * Fetches one page of dynamic menu entries without needing a login, letting Volley cache the
 * response. It fills in the total page count from the returned total and the page size last
 * requested.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.FoundPage;
import com.google.gson.reflect.TypeToken;

/**
 * 动态菜单请求
 */
public abstract class DynamicMenuRequest extends BaseRequest<FoundPage> {
	private final String pageNoKey = "pageNo=";
	private final String pageSizeKey = "pageSize=";
	
	private final String dynamicMenuUrl = "/vpn/api/v1/getDynamicMenu.do";
	
	/**
	 * Read by computePages; requestMenu overwrites it on each call.
	 */
	private int requestPageSize = 20;
	
	public DynamicMenuRequest(Activity context) {
		super(context);
	}

	public void requestMenu(int pageNo, int pageSize) {
		requestPageSize = pageSize;
		execute(dynamicMenuUrl, NetworkController.getInstance(context).buildUrl(dynamicMenuUrl), 
				pageNoKey + pageNo, pageSizeKey + pageSize);
	}
	
	// 计算分页
	private void computePages(FoundPage foundPage) {
		if (foundPage != null) {
			// Ceiling division: a total of 45 with page size 20 gives 2 with remainder 5, so 3
			// pages. A page size of 0 throws ArithmeticException here.
			int remainder = foundPage.getTotal() % requestPageSize;
			int pages = foundPage.getTotal() / requestPageSize;
			if (remainder != 0) pages++;
			
			foundPage.setPages(pages);
		}
	}
	
	@Override
	protected DetailResponse<FoundPage> parseResponse(String jsonString) {
		DetailResponse<FoundPage> response = 
			parseWithType(jsonString, new TypeToken<FoundPage>(){}.getType());
		computePages(response==null ? null : response.getDetail());
		return response;
	}

	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	protected void configureRequest(com.android.volley.Request request) {
		// Unlike the base, this allows caching; 8000 ms timeout and one retry.
		request.setShouldCache(true);
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(8000, 1, 1.0F));
	}

}
