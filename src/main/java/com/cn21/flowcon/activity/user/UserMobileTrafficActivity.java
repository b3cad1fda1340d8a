/*
 * Shows the user's package traffic page. initData sets the bar to 15 and asks PlainTextRequest for
 * the package-query path. The returned HTML is loaded into the FCWebView against the
 * NetworkController base URL, and WebChromeClient progress then drives the bar until the page
 * completes. The request from initVariable and the web view from initView are shared by these
 * callbacks, so both must exist before initData runs. A failed request or a WebView load error
 * calls showLoadFailed, and the retry callback runs initData again.
 */
package com.cn21.flowcon.activity.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.PlainTextRequest;
import com.cn21.flowcon.ui.FCWebView;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

public class UserMobileTrafficActivity extends FCBaseActivity {
	private PlainTextRequest mHtmlRequest;
	private FCWebView mWebView;

	/**
	 * Floor for the displayed progress once HTML has arrived; e.g. a reported 30 shows as 60,
	 * while 80 shows as 80.
	 */
	private final int PROGRESS_SPECIAL = 60; // 页面加载时显示的最低进度

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHtmlRequest != null) {
			mHtmlRequest.cancel();
		}
		if (mWebView != null) {
			// The view is hidden and its zoom controls are enabled. Its destroy is then posted
			// after the zoom-controls timeout instead of running inside onDestroy, and any
			// exception from that late destroy is logged and dropped.
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.setVisibility(View.GONE);
			int delayTime = (int) ViewConfiguration.getZoomControlsTimeout();
			postRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						Logger.logDebug("web页面关闭");
						mWebView.destroy();
					} catch (Exception e) {
						Logger.ignoreException(e);
					}
				}
			}, delayTime);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and leaves the activity only when there is
		// nothing to go back to.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.mobile_traffic_activity);
		mWebView = (FCWebView) findViewById(R.id.mobile_traffic_main_fw);
		mWebView.setCallBack(new FCWebView.WebCallBack() {
			@Override
			public void onRetry() {
				initData();
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				mWebView.showLoadFailed();
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress < PROGRESS_SPECIAL) {
					mWebView.setProgress(PROGRESS_SPECIAL);
				} else {
					mWebView.setProgress(newProgress);
				}
				// Title and content change only when loading reports 100, so a partial load keeps
				// the previous title.
				if (newProgress == 100) {
					setTitle(view.getTitle());
					mWebView.showContent();
				}
			}
		});
	}

	@Override
	protected void initVariable(Bundle savedInstanceState) {
		mHtmlRequest = new PlainTextRequest(this) {
			@Override
			public void onResult(String htmlCode) {
				mWebView.setProgress(PROGRESS_SPECIAL);
				mWebView.loadDataWithBaseURL(
						NetworkController.getInstance(UserMobileTrafficActivity.this).getBaseUrl(),
						htmlCode, "text/html", "UTF-8", null);
			}

			@Override
			public void onError(int code, String message) {
				SystemHelper.logError("读取套餐流量wap页失败", code, message);
				mWebView.showLoadFailed();
			}

			@Override
			protected void redirectToLogin() {
				mFCContext.startLoginForResult(UserMobileTrafficActivity.this, 1);
			}
		};
	}

	@Override
	protected void initData() {
		mWebView.setProgress(15);
		mHtmlRequest.requestPath("/vpn/api/v1/packageQuery.do");
	}
}
