/*
 * Shows a web page or an inline HTML string in an FCWebView and connects it to native features
 * chosen by an integer type passed in the launching intent. initVariable reads the intent extras
 * into fields and sets up the JS bridge and menu popup for that type, then initData starts
 * loading. ErrorWebViewClient records each started page URL, and isTrustedPage compares its host
 * with the network base host before JsBridge returns user data. File choosers, login and
 * overlay-permission requests go out through startActivityForResult and come back through
 * onActivityResult, which routes each request code to its handler.
 */
package com.cn21.flowcon.activity.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.user.UserDetailActivity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.ui.FCWebView;
import com.cn21.flowcon.ui.WebMenuPopup;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.ShareHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

import java.lang.reflect.Method;

public class WebViewActivity extends FCBaseActivity {

    /**
     * Intent extra keys read in initVariable. WEB_TYPE selects the branch in setupWebViewByType
     * and the menu visibility in onPrepareOptionsMenu, and it defaults to 0 when absent.
     */
    public static final String WEB_URL = "WEB_URL";

    public static final String WEB_SHARE_TITLE = "SHARE_TITLE_KEY";

    public static final String WEB_SHARE_CONTENT = "SHARE_CONTENT_KEY";

    public static final String WEB_SHARE_ICON_URL = "SHARE_ICON_URL_KEY";

    public static final String WEB_SHARE_APP = "SHARE_APP_TITLE_KEY";
    public static final String WEB_HTML = "WEB_HTML";

    public static final String WEB_TYPE = "webview_type";

    /**
     * Request codes for activity results and permission requests. onActivityResult tells returning
     * results apart only by these values, so they must stay distinct.
     */
    private static final int RELOAD_REQUEST = 4;

    private static final int UPLOAD_REQUEST = 5;
    
    private static final int UPLOAD_FOR_5_REQUEST = 6;
    
    private static final int OVERLAY_REQUEST = 7;

    private FCWebView mWebView = null;

    private WebMenuPopup mWebMenuPopupWindow;

    private String mUrl;

    private String mShareTitle;

    private String mShareContent;

    private String mShareIconUrl;

    private String mNativeHtmlData;

    private boolean mAddAppTitle = false;

    private FCWebChromeClient mChromeClient;

    /**
     * Read once from WEB_TYPE. Types 0 and 1 install the JS bridge, types 2 and 3 build a sharing
     * popup, and type 1 also controls whether closePage reports RESULT_OK.
     */
    private int mActivityType;

    /**
     * Set by handleResult, and true only when the page reported 10000.
     */
    private boolean mHandleSuccess;

    /**
     * Set by page script through setWebDialogShowing. While it is true, Back closes the in-page
     * dialog instead of navigating.
     */
    private boolean mWebDialogShowing = false;

    /**
     * Becomes true only after the reflective WebView onPause call succeeds, so onResume never
     * resumes a WebView that was not paused this way.
     */
    private boolean isOnPause = false;

    /**
     * Written on the UI thread in onPageStarted and read by bridge methods, which WebView calls on
     * its own background thread; volatile makes the latest value visible to that thread.
     */
    private volatile String mCurrentPageUrl;

    private boolean isTrustedPage() {
        String url = mCurrentPageUrl;
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(NetworkController.getInstance(this).getBaseUrl()).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login screen started from handleResult returns here. A cancelled login closes the
        // page instead of leaving it on the failed result.
        if (requestCode == RELOAD_REQUEST) {
            // 来自登录界面的返回
            if (resultCode == RESULT_OK) {
                reloadWebPage();
            } else {
                closePage();
            }
        } else if (requestCode == UPLOAD_REQUEST) {
            if (mChromeClient != null) {
                // A cancelled pick or missing data still passes null, so the WebView's pending
                // callback is always completed.
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                mChromeClient.receiveData(result);
            }
        } else if (requestCode == UPLOAD_FOR_5_REQUEST) {
            if (mChromeClient != null) {
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                mChromeClient.receiveDataFor5(result);
            }
        }else if (requestCode == OVERLAY_REQUEST ){
            // The result code is ignored here; only the current overlay permission state decides.
            // When the permission is still missing, user action 5 is saved as false.
            if(!SystemHelper.canDrawOverlays(this)){
                Logger.logDebug("用户没有授予悬浮窗权限，取消订单提醒功能");
                FlowCache flowCache = new FlowCache(this);
                flowCache.saveUserAction(5, false);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, which Android delivers when the request is interrupted, is
        // ignored.
        if(requestCode == OVERLAY_REQUEST && grantResults.length > 0 && grantResults[0] !=PackageManager.PERMISSION_GRANTED){
            Logger.logDebug("用户没有授予悬浮窗权限，取消订单提醒功能");
            FlowCache flowCache = new FlowCache(this);
            flowCache.saveUserAction(5, false);
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.webview_activity);

        final Toolbar toolbar = getActivityToolbar();

        // Both items are consumed by returning true. "more" does nothing when the current type
        // built no popup.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item.getItemId() == R.id.more) {
                        if (mWebMenuPopupWindow != null) {
                            mWebMenuPopupWindow.showBelow(toolbar);
                        }
                    } else if (item.getItemId() == R.id.close) {
                        closePage();
                    }
                } catch (Exception ex) {
                    Logger.ignoreException(ex);
                }

                return true;
            }
        });

        mWebView = (FCWebView) findViewById(R.id.fc_web_main_wv);
        // 单击重连
        mWebView.setCallBack(new FCWebView.WebCallBack() {
            @Override
            public void onRetry() {
                reloadWebPage();
            }
        });

        // Kept in a field because onActivityResult must hand chooser results back to this client.
        mChromeClient = new FCWebChromeClient();
        mWebView.setWebChromeClient(mChromeClient);

        mWebView.setWebViewClient(new ErrorWebViewClient());
        mWebView.setDownloadListener(new ExternalDownloadListener());

    }


    @Override
    protected void initVariable(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mUrl = bundle.getString(WEB_URL);
            mShareTitle = bundle.getString(WEB_SHARE_TITLE);

            if (!TextUtils.isEmpty(mShareTitle)) {
                setTitle(mShareTitle);
            }

            mShareContent = bundle.getString(WEB_SHARE_CONTENT);
            mShareIconUrl = bundle.getString(WEB_SHARE_ICON_URL);
            mAddAppTitle = bundle.getBoolean(WEB_SHARE_APP);
            mNativeHtmlData = bundle.getString(WEB_HTML);
            mActivityType = bundle.getInt(WEB_TYPE, 0);
        }

        setupWebViewByType();
    }


    @Override
    protected void initData() {
        // An HTML extra takes precedence over the URL extra. The HTML is loaded with the network
        // base URL as its base, so relative links in it resolve against that host.
        if (mNativeHtmlData == null) {
            mWebView.loadUrl(mUrl, null);
        } else {
            mWebView.loadDataWithBaseURL(NetworkController.getInstance(this).getBaseUrl(), mNativeHtmlData,
                    "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.more);

            // "more" is hidden for types 0, 1 and 4 and shown for every other type, including
            // types for which no popup was built.
            if (mActivityType == 4 || mActivityType == 0 || mActivityType == 1) {
                if (item != null) {
                    item.setVisible(false);
                }
            } else {
                if (item != null) {
                    item.setVisible(true);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_popup, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open in-page dialog is closed first, then history is walked back, and
        // the page closes only when there is nothing left to go back to. The flag is cleared
        // before the script runs, so a second Back press navigates even if the page never reports
        // the dialog as closed.
        if (mWebDialogShowing) {
            mWebDialogShowing = false;
            // 关闭页面内的弹窗
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("关闭wap页里的弹窗");
                    mWebView.loadUrl("javascript:closePopWindow()");
                }
            }, 0);
            
            
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closePage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mWebView != null) {
                Logger.logDebug("web页面is OnPause");
                // onPause is looked up by reflection. Any failure, such as the method being
                // absent, is logged and leaves isOnPause false.
                Method method = mWebView.getClass().getMethod("onPause");
                method.invoke(mWebView, (Object[]) null);
                isOnPause = true;
            }
        } catch (Exception ex) {
            Logger.ignoreException(ex);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (isOnPause) {
                if (mWebView != null) {
                    Logger.logDebug("web页面重新唤起");
                    Method method = mWebView.getClass().getMethod("onResume");
                    method.invoke(mWebView, (Object[]) null);
                }

                isOnPause = false;
            }
        } catch (Exception ex) {
            Logger.ignoreException(ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mWebView != null) {
            // The WebView is hidden, and its destroy call is posted to run after the zoom-controls
            // timeout in milliseconds. Errors thrown by destroy are swallowed.
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.setVisibility(View.GONE);
            // 延时销毁WebView
            int delayTime = (int) ViewConfiguration.getZoomControlsTimeout();
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("web页面关闭");
                    try {
                        mWebView.destroy();
                    } catch (Exception ex) {
                        Logger.ignoreException(ex);
                    }
                }
            }, delayTime);
        }

        isOnPause = false;

    }


    public void reloadWebPage() {
        if (mWebView != null) {
            // Reloads only when a URL is present, so a WebView that never loaded anything is left
            // untouched.
            if (!TextUtils.isEmpty(mWebView.getUrl())) {
                Logger.logDebug("wap页面重加载");
                mWebView.reload();
            }
        }
    }

    public void closePage() {
        // For type 1 the caller gets RESULT_OK only if the page reported success. For every other
        // type, and for type 1 without success, no result is set before finishing.
        if (mActivityType == 1) {
            // web处理成功才接收返回记录
            if (mHandleSuccess) {
                setResult(RESULT_OK);
            }
        }

        finish();
    }

    private void setupWebViewByType() {
        // Types other than 0 to 3, such as 4, leave mWebMenuPopupWindow null.
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again now that the type is known.
        switch (mActivityType) {
            case 0:
            case 1:
                //增加JS互调桥
                Logger.logDebug("设置启动Android和JS互调机制");
                // Page script reaches JsBridge as the global object named "webview". It is added
                // only for types 0 and 1.
                mWebView.addJavascriptInterface(new JsBridge(), "webview");

                mWebMenuPopupWindow = new WebMenuPopup(this, false);
                break;
            case 2:
            case 3:
                mWebMenuPopupWindow =
                        new WebMenuPopup(this, mUrl, mShareTitle, mShareContent, mShareIconUrl, mAddAppTitle, true);
                break;
        }

        this.invalidateOptionsMenu();
    }

    /**
     * These methods run on the WebView's JavaScript thread, not the UI thread, which is why UI
     * work is posted with runOnUiThread.
     */
    private class JsBridge {
        public JsBridge() {
        }

        @JavascriptInterface
        public String getUserMobile() {
            Logger.logDebug("JS 调用获取号码");
            // Returns null unless the current page's host matches the base host, the same check
            // that getUserAccessToken applies.
            if (!isTrustedPage()) {
                return null;
            }
            LoginToken userEntity = mFCContext.getCurrentUser();
            return userEntity != null ? userEntity.getPhoneId() : null;
        }

        @JavascriptInterface
        public void finish() {
            Logger.logDebug("JS 调用结束");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public String getUserAccessToken() {
            Logger.logDebug("JS 调用获取令牌");
            if (!isTrustedPage()) {
                return null;
            }
            return mFCContext.getCurrentUser() != null ? mFCContext.getCurrentUser().getAccessToken() : null;
        }

        @JavascriptInterface
        public void handleResult(final int result) {
            Logger.logDebug("JS 调用结果：" + result);
            // mHandleSuccess is updated before the UI work is posted, so closePage sees the new
            // value. A result of 10014 starts login and waits for RELOAD_REQUEST; every other code
            // closes the page.
            mHandleSuccess = result == 10000;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 10014) {
                        mFCContext.startLoginForResult(WebViewActivity.this, RELOAD_REQUEST);
                    } else {
                        // 其他结果都直接返回
                        closePage();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setWebDialogShowing(boolean isShowing) {
            Logger.logDebug("JS 调用web弹窗展示：" + isShowing);
            // Only stores the flag; onBackPressed reads it and clears it.
            mWebDialogShowing = isShowing;
        }

        @JavascriptInterface
        public String getPhoneModel() {
            Logger.logDebug("JS调用获取手机型号:" + Build.BRAND + "," + Build.MANUFACTURER
                    + "," + Build.DEVICE + "," + Build.DISPLAY + "," + Build.ID);
            // The result has the form MANUFACTURER|BRAND|model. If the model contains a space
            // after its first character, only the part from that space on is kept, space included:
            // manufacturer "M", brand "B" and model "AB C1" give "M|B| C1". A model with no space,
            // or one starting with a space, is used whole. If reading the model throws, the model
            // part is left empty.
            String model = "";

            try {
                model = Build.MODEL;
                int index = model.indexOf(' ');

                if (index > 0) {
                    return Build.MANUFACTURER + "|" + Build.BRAND + "|"
                            + model.substring(index);
                } else {
                    return Build.MANUFACTURER + "|" + Build.BRAND + "|"
                            + model;
                }
            } catch (Exception ex) {
                Logger.ignoreException(ex);
            }

            return Build.MANUFACTURER + "|" + Build.BRAND + "|";
        }

        @JavascriptInterface
        public void skipActivity(final int which, final String action) {
            Logger.logDebug("跳转到指定页面：" + which + "-" + action);
            //页面跳转
            if (which == 1) {
                if (!SystemHelper.openActivity(WebViewActivity.this, action)) {
                    showConfirm(getText(R.string.skip_fail_notice_text), null);
                }
            } else if (which == 2) {
                if (!SystemHelper.openSettings("android.settings.APN_SETTINGS",
                        WebViewActivity.this)) {
                    showConfirm(getText(R.string.skip_fail_notice_text), null);
                }
            } else if (which == 3) {
                // 跳转到主页面，vpn开关打开
                Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
                intent.putExtra("intent_want_open_vpn", true);
                startActivity(intent);
            } else if (which == 4) {
                // 跳转到我的页面
                Intent intent = new Intent(WebViewActivity.this, UserDetailActivity.class);
                startActivity(intent);
            } else if (which == 5) {//跳转到QQ扫一扫
                if (!ShareHelper.openQqScan(WebViewActivity.this)) {
                    //启动失败则提示
                    showToast(getString(R.string.qq_uninstalled));
                }
            }else if(which == 6){//跳转打开系统申请悬浮窗权限页面
                if(!SystemHelper.requestOverlayPermission(WebViewActivity.this,OVERLAY_REQUEST)){
                    //跳转失败则提示
                    showConfirm(getText(R.string.skip_fail_notice_text), null);
                }
            }
        }
    }

    private class FCWebChromeClient extends WebChromeClient {
        /**
         * One pending callback for the single-Uri API and one for the array API. Each is cleared
         * after delivery so the next chooser request can be accepted.
         */
        public ValueCallback<Uri> mUploadMessage;

        private ValueCallback<Uri[]> mUploadMessageForAndroid5;

        public void receiveData(Uri result) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }

        public void receiveDataFor5(Uri result) {
            if (mUploadMessageForAndroid5 != null) {
                // The array callback always gets a non-null array: empty for a cancelled pick,
                // with one element otherwise.
                Uri[] resultArray = result == null ? new Uri[0] : new Uri[1];
                if (result != null) {
                    resultArray[0] = result;
                }
                
                mUploadMessageForAndroid5.onReceiveValue(resultArray);
                mUploadMessageForAndroid5 = null;
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100, images are switched back on if they were off, the title is taken from the
            // page, and the content view is shown. Below 15 the bar is held at the baseline, so
            // progress 7 shows as 15 while 40 shows as 40.
            if (newProgress == 100) {
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }

                setTitle(mWebView.getTitle());

                mWebView.showContent();
            }

            // loading时保持进度条基线不低于15%
            mWebView.setProgress(newProgress < 15 ? 15 : newProgress);
        }


        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            Logger.logDebug("触发文件选择（5.0及以上版本）");
            openFileChooserImplForAndroid5(filePathCallback);
            // Returning true tells WebView the chooser is handled, so filePathCallback must later
            // receive a value through receiveDataFor5.
            return true;
        }

        /**
         * Not an override. It matches the method signature that older WebView versions call to
         * open a file chooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Logger.logDebug("触发文件选择（4.0-5.0版本）");
            openFileChooserImpl(uploadMsg);
        }

        private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
            try {
                // While an earlier callback is still pending, a new request is not stored and no
                // chooser is shown. Only images are offered.
                if (mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(i, getString(R.string.image_chooser_title_text)),
                            UPLOAD_REQUEST);
                }
            } catch (Exception ex) {
                Logger.logWithException("WebView触发文件选择器失败", ex);
            }
        }

        @SuppressLint("NewApi")
        private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
            try {
                // Follows the same single-pending rule as openFileChooserImpl, but builds the
                // chooser directly with ACTION_CHOOSER instead of createChooser.
                if (mUploadMessageForAndroid5 == null) {
                    mUploadMessageForAndroid5 = uploadMsg;
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("image/*");

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent
                            .putExtra(Intent.EXTRA_TITLE, getString(R.string.image_chooser_title_text));

                    startActivityForResult(chooserIntent, UPLOAD_FOR_5_REQUEST);
                }
            } catch (Exception ex) {
                Logger.logWithException("WebView触发文件选择器失败", ex);
            }
        }
        


    }

    private class ErrorWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each started page overwrites the URL that isTrustedPage checks.
            mCurrentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description,
                String failingUrl) {
            Logger.logError("网页链接加载失败：" + description + "->" + failingUrl);
            // Any load error switches the view to the failure layout, whose retry calls back into
            // reloadWebPage.
            mWebView.showLoadFailed();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }


    private class ExternalDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            try {
                Logger.logDebug("跳转下载:" + url + "," + userAgent + "," + contentDisposition + ","
                        + mimetype + "," + contentLength);
                // Downloads are not handled in the app. The URL goes to whichever activity handles
                // ACTION_VIEW, and if no handler exists or the URL is bad, the error is only
                // logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
                Logger.logWithException("WebView下载跳转发生异常", ex);
            }
        }
    }

}
