/*
 * Wraps WebView with its own settings, plus two child views: a white FCShadeView overlay for load
 * failures and a thin horizontal progress bar. Every load entry point marks the state as loading.
 * Callers report progress, failure and success through setProgress, showLoadFailed and
 * showContent. Each of these posts its work to the view's UI queue, so it can be called from other
 * threads. loadState ties the calls together: after a failure, showContent does nothing until a
 * new load or reload resets the state. The retry button forwards to the WebCallBack.
 */
package com.cn21.flowcon.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cn21.flowcon.R;
import com.cn21.lib.log.AppUtils;

import java.util.Map;

public class FCWebView extends WebView {

    public interface WebCallBack {

        void onRetry();
    }

    private FCShadeView shadeView;

    private ProgressBar progressBar;

    private WebCallBack callBack;

    /** 0 未初始化加载 1 开始加载 2 加载失败 3 加载成功 */
    private int loadState = 0;

    public FCWebView(Context context) {
        super(context);
        initSettings(context);
    }

    public FCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings(context);
    }

    public FCWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings(context);
    }

    public void setCallBack(WebCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Set after the super call, so a failure reported during loading cannot be overwritten by
        // this line later.
        loadState = 1;
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        loadState = 1;
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        loadState = 1;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loadState = 1;
    }

    @Override
    public void reload() {
        super.reload();
        loadState = 1;
    }

    public void setProgress(final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                // The bar is shown only strictly between 0 and 100. A value of 0 or 100 hides it,
                // so a finished load removes the bar.
                if (progress > 0 && progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showLoadFailed() {
        post(new Runnable() {
            @Override
            public void run() {
                // State 2 makes later showContent calls ignore success until a load method resets
                // the state to 1.
                loadState = 2;

                shadeView.setEnabled(true);
                shadeView.showStatus(R.mipmap.status_network,
                        getContext().getString(R.string.loading_platform_fail_title),
                        getContext().getString(R.string.loading_platform_fail_text));

                shadeView.setActionButton(getContext().getString(R.string.loading_retry_text), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping retry disables the shade; it is enabled again by showContent or
                        // the next failure.
                        shadeView.setEnabled(false);
                        if (callBack != null) {
                            callBack.onRetry();
                        }
                    }
                });

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void showContent() {
        post(new Runnable() {
            @Override
            public void run() {
                // A failed load keeps its shade until retry starts a new load.
                if (loadState == 2) return;
                // Success hides the shade and the bar.
                loadState = 3;
                shadeView.hide();
                shadeView.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings(Context context) {
        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSavePassword(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setAllowFileAccess(true);
        // Images load automatically only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ws.setLoadsImagesAutomatically(true);
        } else {
            ws.setLoadsImagesAutomatically(false);
        }
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setUseWideViewPort(true);
        ws.setDisplayZoomControls(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setLoadWithOverviewMode(true);
        ws.setGeolocationEnabled(true);

        // The shade starts hidden. Because setDefaultHeight is never called here, hide and show
        // only change its visibility.
        shadeView = new FCShadeView(context);
        shadeView.setBackgroundResource(R.color.white);
        shadeView.hide();
        addView(shadeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A 3dp horizontal bar, hidden until setProgress reports a value between 0 and 100.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.web_progress_horizontal));
        addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtils.dp2px(getResources(), 3)));
        progressBar.setVisibility(View.GONE);
    }
}
