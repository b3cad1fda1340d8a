/*
 * Shows one app's detail page in a web view with a download bar below it, both driven by a
 * LocalAppEntity passed in the intent; initData finishes at once without it. The click handler
 * reads the entity's status to start, pause or install a download, or to close the page. Progress
 * comes from the download service as a local broadcast, which doBroadcastForDownload maps onto the
 * entity before changeDownloadBarStyle redraws the bar. A system package-added receiver,
 * registered once install is possible, reloads the entity when that package appears. closePage
 * returns the entity and a pending-install flag to the caller.
 */
package com.cn21.flowcon.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.ui.FCDownloadBar;
import com.cn21.flowcon.ui.FCWebView;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.cyrovio.multithread.sdk.DownloadHelper;

import java.io.File;

/**
 * 应用详情页面
 */
public class AppDetailActivity extends FCBaseActivity {

    /**
     * Keys of the result extras that closePage sets for the caller.
     */
    public static final String RESPONSE_INSTALL = "response_install";

    public static final String RESPONSE_APP = "response_app";

    private FCWebView mWebView;
    private FCDownloadBar mDownloadBar;

    private LocalAppEntity mTargetApp;
    /**
     * Set when an install starts or a download completes, cleared when the package-added broadcast
     * for this app arrives; closePage returns it to the caller.
     */
    private boolean mNeedBroadcastInstall = false;
    /**
     * Records whether the status-5 style is already applied, so repeated progress updates change
     * only the text, not the background and colour.
     */
    private boolean mDownloading = false;

    /**
     * Each receiver is null while unregistered, which makes the start and stop methods safe to
     * call repeatedly.
     */
    private BroadcastReceiver mDownloadReceiver;
    private BroadcastReceiver mInstallReceiver;

    @Override
    protected void initView() {
        setContentView(R.layout.app_detail_activity);
        setTitle(R.string.app_detail_toolbar_text);
        Toolbar toolbar = getActivityToolbar();
        toolbar.setNavigationIcon(R.mipmap.navigation_webview_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });

        mWebView = (FCWebView) findViewById(R.id.app_detail_content_wv);
        mWebView.setCallBack(new FCWebView.WebCallBack() {
            @Override
            public void onRetry() {
                mWebView.reload();
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.logDebug("应用详情展示失败:" + errorCode + "," + description);
                mWebView.showLoadFailed();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 percent, automatic image loading is switched on if it was off, and the
                // content view replaces the loading state.
                if (newProgress == 100) {
                    if (!view.getSettings().getLoadsImagesAutomatically()) {
                        view.getSettings().setLoadsImagesAutomatically(true);
                    }
                    mWebView.showContent();
                }
                mWebView.setProgress(newProgress);
            }
        });

        mDownloadBar = (FCDownloadBar) findViewById(R.id.app_detail_download_db);
        mDownloadBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("应用详情点击按钮:" + mTargetApp.getStatus());
                // 点击开始/继续下载
                if (mTargetApp.getStatus() == 2 || mTargetApp.getStatus() == 4) {
                    // On mobile data the user is asked first; the confirm dialog's listener starts
                    // the download.
                    if (AppUtils.isMobileNetwork(AppDetailActivity.this)) {
                        showDownloadConfirm(mTargetApp);
                    } else {
                        download(true);
                    }
                }
                // 暂停下载
                else if (mTargetApp.getStatus() == 5) {
                    download(false);
                }
                // 点击安装
                else if (mTargetApp.getStatus() == 3) {
                    // 判断文件完整性
                    if (SystemHelper.isApkComplete(AppDetailActivity.this, mTargetApp.getSavePath())) {
                        // The flag is set before the installer opens, so closing the page now
                        // reports a pending install even if no package-added broadcast has arrived
                        // yet.
                        mNeedBroadcastInstall = true;
                        startInstallBroadcast();
                        SystemHelper.installApk(AppDetailActivity.this, mTargetApp.getSavePath());
                        AnalyticsHelper.trackEvent(AppDetailActivity.this, "App_detail_install");
                    } else {
                        Logger.logDebug("安装" + mTargetApp.getAppName() + "失败, 解析安装包异常, 需重新下载");
                        // An incomplete package is deleted, and the entity is reloaded so its
                        // status and the bar fall back from install-ready.
                        DownloadHelper.clearDownloadedFile(AppDetailActivity.this, mTargetApp.getPackageName(),
                                new File(mTargetApp.getSavePath()));
                        mTargetApp.loadAppInfo(AppDetailActivity.this);
                        changeDownloadBarStyle();
                    }
                }
                // 已安装, 关闭页面
                else if (mTargetApp.getStatus() == 0) {
                    closePage();
                }
            }
        });
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // Null here makes initData finish the activity.
        mTargetApp = getIntent().getParcelableExtra("intent_local_app");
    }

    @Override
    protected void initData() {
        if (mTargetApp == null) {
            finish();
        } else {
            AppConfig appConfig = FlowUtils.loadConfig(this);
            if (!TextUtils.isEmpty(appConfig.getAppDetail())) {
                // The package name goes through buildRequestUrl, and the result is appended after
                // '?' to the configured detail address.
                mWebView.loadUrl(appConfig.getAppDetail() + "?" + mFCContext.buildRequestUrl("appPackageName=" + mTargetApp.getPackageName()));
            } else {
                Logger.logWarn("应用详情页地址为空");
                mWebView.showLoadFailed();
            }
            changeDownloadBarStyle();
            // The download receiver stays registered for the activity's whole life and is removed
            // in onDestroy.
            startDownloadBroadcast();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web page history and closes the page only when there is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closePage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDownloadBroadcast();
        stopInstallBroadcast();
    }

    private void closePage() {
        Intent responseIntent = new Intent();
        // Toolbar close, back and the installed-state click all end here, so the caller always
        // gets RESULT_OK with both extras.
        responseIntent.putExtra(RESPONSE_INSTALL, mNeedBroadcastInstall);
        responseIntent.putExtra(RESPONSE_APP, mTargetApp);
        setResult(RESULT_OK, responseIntent);
        finish();
    }

    /**
     * true starts the download, false pauses it; each action is tracked under its own analytics
     * event.
     */
    private void download(boolean startOrPause) {
        if (startOrPause) {
            FlowUtils.startDownload(this, mTargetApp);
            AnalyticsHelper.trackEvent(this, "App_detail_download");
        } else {
            FlowUtils.pauseDownload(this, mTargetApp);
            AnalyticsHelper.trackEvent(this, "App_detail_suspend");
        }
    }

    private void startDownloadBroadcast() {
        if (mDownloadReceiver == null) {
            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The service's data arrives as a bundle under this key;
                    // doBroadcastForDownload ignores a null bundle.
                    doBroadcastForDownload(intent.getBundleExtra("download_response_data_key"));
                }
            };
            // Registered with LocalBroadcastManager, so only broadcasts sent in this app's process
            // reach it.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mDownloadReceiver, new IntentFilter("com.cyrovio.multithread.sdk.service_action"));
        }
    }

    private void stopDownloadBroadcast() {
        if (mDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

    private void startInstallBroadcast() {
        if (mInstallReceiver == null) {
            mInstallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String appPackage = intent.getDataString();
                    if (appPackage != null) {
                        // The data string has the form "package:<name>", so the prefix is stripped
                        // before comparing with the entity's package name.
                        doBroadcastForInstall(appPackage.replace("package:", ""));
                    }
                }
            };
            IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
            // PACKAGE_ADDED intents carry package data, so a filter without this scheme would not
            // match them.
            filter.addDataScheme("package");
            // Registered with the activity context rather than LocalBroadcastManager because
            // package-added is a system broadcast.
            registerReceiver(mInstallReceiver, filter);
        }
    }

    private void stopInstallBroadcast() {
        if (mInstallReceiver != null) {
            unregisterReceiver(mInstallReceiver);
            // Reset to null so a later startInstallBroadcast registers a fresh receiver.
            mInstallReceiver = null;
        }
    }

    private void changeDownloadBarStyle() {
        if (mTargetApp.getStatus() == 5) {
            // Status 5 updates the percentage text on every call but switches the background and
            // colour only on entry.
            mDownloadBar.setText(getString(R.string.app_detail_button_downloading_text, mTargetApp.getProgress()));
            if (!mDownloading) {
                mDownloading = true;
                mDownloadBar.setBackgroundResource(R.drawable.fc_button_less_bg_selector);
                mDownloadBar.setTextColor(getResources().getColor(R.color.app_theme_color));
            }
        } else if (mTargetApp.getStatus() == 2) {
            mDownloading = false;
            mDownloadBar.setText(getString(R.string.app_detail_button_normal_text, mTargetApp.getDownloadSize()));
            mDownloadBar.setBackgroundResource(R.drawable.fc_button_main_bg_selector);
            mDownloadBar.setTextColor(getResources().getColor(R.color.text_white_color));
        } else if (mTargetApp.getStatus() == 4) {
            mDownloading = false;
            // Status 4 keeps the last progress visible on the bar.
            mDownloadBar.setProgress(mTargetApp.getProgress());
            mDownloadBar.setText(getString(R.string.app_detail_button_continue_text));
            mDownloadBar.setBackgroundResource(R.drawable.fc_button_less_bg_selector);
            mDownloadBar.setTextColor(getResources().getColor(R.color.app_theme_color));
        } else if (mTargetApp.getStatus() == 0) {
            mDownloading = false;
            mDownloadBar.setText(getString(R.string.app_detail_button_installed_text));
            mDownloadBar.setBackgroundResource(R.drawable.fc_button_main_bg_selector);
            mDownloadBar.setTextColor(getResources().getColor(R.color.text_white_color));
        } else if (mTargetApp.getStatus() == 3) {
            mDownloading = false;
            mDownloadBar.setText(getString(R.string.app_detail_button_install_text));
            mDownloadBar.setBackgroundResource(R.drawable.fc_button_main_bg_selector);
            mDownloadBar.setTextColor(getResources().getColor(R.color.text_white_color));
            // Reaching status 3 by any path, including the first display, starts listening for the
            // install.
            startInstallBroadcast();
        }
    }

    /**
     * 监听到下载广播
     */
    private void doBroadcastForDownload(Bundle bundle) {
        if (bundle != null) {
            // Values are read on the receiving side, and the UI work is queued through
            // postRunnable with no delay.
            final String appPackage = bundle.getString("k_download_key");
            final String savePath = bundle.getString("k_download_savepath");
            final int progress = bundle.getInt("k_download_progress");
            final int status = bundle.getInt("k_download_status");

            postRunnable(new Runnable() {
                public void run() {
                    // Broadcasts for other packages are ignored, so other downloads cannot change
                    // this bar.
                    if(TextUtils.equals(appPackage, mTargetApp.getPackageName())) {
                        mTargetApp.setProgress(progress);//进度
                        mTargetApp.setSavePath(savePath);//保存路径
                        mDownloadBar.setProgress(progress);

                        // Service statuses map onto entity statuses: 4 or 2 become 5, 1 becomes 4,
                        // 3 becomes 3, and any other value becomes 2; for example, service status
                        // 1 shows the continue style.
                        if(status == 4 || status == 2) {
                            mTargetApp.setStatus(5);
                        } else if(status == 1) {
                            mTargetApp.setStatus(4);
                        } else if(status == 3) {//下载完成
                            mTargetApp.setStatus(3);
                            // A finished download marks an install as pending and starts listening
                            // for the package, as the install click does.
                            mNeedBroadcastInstall = true;
                            startInstallBroadcast();
                        } else {
                            mTargetApp.setStatus(2);
                        }
                        changeDownloadBarStyle();
                    }
                }
            }, 0);
        }
    }

    private void doBroadcastForInstall(final String appPackage) {
        postRunnable(new Runnable() {
            public void run() {
                Logger.logDebug("监听到应用安装:"+appPackage);
                if(TextUtils.equals(appPackage, mTargetApp.getPackageName())) {
                    // A matching install clears the pending flag, stops listening, and reloads the
                    // entity's info so the bar can show the installed style.
                    mNeedBroadcastInstall = false;
                    stopInstallBroadcast();
                    mTargetApp.loadAppInfo(AppDetailActivity.this);
                    changeDownloadBarStyle();
                }
            }
        }, 0);
    }

    private void showDownloadConfirm(final LocalAppEntity app) {
        // Only the listener's onStop starts the download; its onStart and onDestroy are empty.
        showConfirm(getString(R.string.default_dialog_title_text),
                getString(R.string.app_download_warning_text, app.getAppName(), app.getDownloadSize()),
                getString(R.string.app_download_persist_text),
                getString(R.string.app_download_giveup_text),
                new LifecycleListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStop() {
                        download(true);
                    }

                    @Override
                    public void onDestroy() {
                    }
                });
    }
}
