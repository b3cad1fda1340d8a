/*
 * Holds application-wide state for a VPN-based traffic app and wires its services together when
 * the process starts. onCreate reads the platform credentials and the device, OS and channel
 * values. It then starts the crash and analytics helpers and the account-login SDK, and hands
 * VpnProxyManager a monitor factory backed by FlowCache. It also registers one receiver for VPN
 * and screen broadcasts and starts the background monitor service. The logged-in token is kept in
 * memory and in FlowCache, and a forced upgrade sets a flag that blocks VPN use through
 * isVpnAllowed. Signed request strings, config and version checks, the upgrade dialog and the APK
 * download all run through this object, and releaseResources cancels pending requests and the
 * download.
 */
package com.cn21.flowcon;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.Locale;

import cn.com.chinatelecom.account.lib.auth.CtAuth;

import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.user.LoginActivity;
import com.cn21.flowcon.callback.BooleanEntityCallback;
import com.cn21.flowcon.callback.VersionUpdateCallback;
import com.cn21.flowcon.crash.CrashHandler;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.VersionUpdateEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.SysParamsRequest;
import com.cn21.flowcon.net.VersionUpdateRequest;
import com.cn21.flowcon.service.FCNetAssistService;
import com.cn21.flowcon.service.NotificationHelper;
import com.cn21.flowcon.service.OrderProxyMonitor;
import com.cn21.flowcon.service.VpnExceptionTask;
import com.cn21.flowcon.service.VpnSettingsProvider;
import com.cn21.flowcon.ui.DownloadDialog;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.flowcon.vpn.ICGProxyMonitor;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.flowcon.vpn2.VpnSwitchStatus;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.HashUtil;
import com.cn21.lib.log.Logger;
import com.cn21.lib.log.Md5Utils;
import com.cn21.lib.log.UrlEncoder;
import com.cn21.ued.apm.util.UEDAgent;
import com.cyrovio.multithread.sdk.DownloadLogger;
import com.cyrovio.multithread.sdk.DownloadService;

/**
 * <p/>
 * 应用全局状态管理类
 */
public class FlowControlApplication extends Application {
    // VPN账户
    private LoginToken currentUser;

    /**
     * 获取vpn代理监控类
     */
    public OrderProxyMonitor getVpnMonitor() {
        // Only the proxy callback in initVpn assigns this field, so it is null until
        // VpnProxyManager has asked for a monitor.
        return vpnMonitor;
    }

    //VPN监控类
    private volatile OrderProxyMonitor vpnMonitor;

    //VPN状态
    private VpnSwitchStatus vpnStateManager;

    /**
     * 获取VPN状态
     */
    public VpnSwitchStatus getVpnStateManager() {
        // Created in initVpn during onCreate, so it is non-null for any caller after application
        // start.
        return vpnStateManager;
    }

    // 是否需要刷新
    private boolean refreshNeeded = false;

    /**
     * Plain flag with no reads or writes in this class besides these accessors; callers set and
     * clear it.
     */
    public boolean isRefreshNeeded() {
        return this.refreshNeeded;
    }

    public void setRefreshNeeded(boolean needRefresh) {
        this.refreshNeeded = needRefresh;
    }

    // 应用下载渠道
    private String appChannel = "0";

    // 终端ID
    private String deviceId;

    // 操作系统版本
    private String osVersion;

    // 帐号是否被切换
    private boolean userChanged = false;

    // 是否正在升级
    private boolean updating = false;

    // 访问平台接口的密钥
    private String appId;
    /**
     * Both values come from NetworkController.getAppCredentials in initSdks. appSecret also
     * initialises the login SDK and is passed to FlowCache for the stored user. It is also the
     * source of the paras encryption key and the signature key.
     */
    private String appSecret;

    //流量上传事件次数
    private int flowEventCount = 0;
    private int reportCount = 0;


    // MainActivity，用于程序退出回收资源操作
    private MainActivity mainActivity;

    // 版本升级对象
    private VersionUpdateRequest versionRequest;
    // 取配置对象
    private SysParamsRequest configRequest;

    // 下载广播接收
    private BroadcastReceiver downloadReceiver;
    // VPN广播接收，处理服务器VPN异常处理结果
    private BroadcastReceiver vpnReceiver;

    /**
     * Runs before any activity; the rest of the class relies on initSdks having filled the
     * credentials and created the VPN state here.
     */
    public void onCreate() {
        super.onCreate();

        // 初始化必要的第三方SDK
        initSdks();

        // 启动流量和网速监控
        UEDAgent.startTrafficInfoAndNetSpeed(this);
    }

    /**
     * Credentials are read first because the login SDK and VpnProxyManager.init both take appId or
     * appSecret. initVpn runs last, so every field above is set before the VPN manager starts.
     */
    private void initSdks() {
        // 初始化访问平台接口的密钥
        String[] credentials = NetworkController.getAppCredentials(this);
        // Index 0 is taken as the app id and index 1 as the secret, so the returned array needs at
        // least two entries.
        this.appId = credentials[0];
        this.appSecret = credentials[1];

        // Clears the forced-upgrade flag; while it is true, isVpnAllowed returns false.
        this.updating = false;

        // 自定义的下载SDK
        DownloadLogger.configure(this, AppUtils.isDebuggable(this));

        // 自定义的崩溃统计日志
        AnalyticsHelper.setTrackingEnabled(this, true);
        CrashHandler.getInstance().init(this);

        // 终端id
        this.deviceId = AppUtils.getAndroidId(this);

        // OS版本
        this.osVersion = Build.VERSION.RELEASE;

        // 应用下载的渠道
        this.appChannel = AppUtils.getMetaDataString(this, getPackageName(), "UED_APM_APP_CHANNEL");
        // The channel comes from manifest meta-data and replaces the field's default of "0". It is
        // sent as appDownChannel and is part of the signed string.
        Logger.logDebug("渠道号：" + this.appChannel);

        // 天翼帐号登录SDK的初始化
        CtAuth.getInstance().init(this, appSecret);

        // 初始化VPN信息
        initVpn();
    }

    /**
     * 初始化VPN信息
     */
    private void initVpn() {
        // 初始化VPN状态
        this.vpnStateManager = new VpnSwitchStatus();

        // 设置VPN服务及代理监控回调
        VpnProxyManager.getInstance().setConfig(new VpnSettingsProvider(this));
        // The manager calls createMonitor to obtain a monitor and updateAccessToken when it should
        // be saved. Both pass getCurrentUser() to FlowCache along with the monitor.
        VpnProxyManager.getInstance().setCallback(new VpnProxyManager.ProxyCallback() {
            @Override
            public ICGProxyMonitor createMonitor(boolean useOpenWay, String accessToken) {
                Logger.logDebug("触发生成代理监控类");

                // A monitor saved earlier for this user is reused when present. The result goes
                // into the volatile field so getVpnMonitor and updateAccessToken see the same
                // instance from any thread.
                vpnMonitor = new FlowCache(getApplicationContext()).loadProxyMonitor(getCurrentUser());
                if (vpnMonitor == null) {
                    Logger.logDebug("缓存中没有代理监控类，只能创建新对象");
                    vpnMonitor = new OrderProxyMonitor();
                }
                return vpnMonitor;
            }

            @Override
            public void updateAccessToken(String accessToken) {
                Logger.logDebug("触发保存代理监控类");
                // Saves whatever the field holds at this moment, which is null if createMonitor
                // has not run yet.
                new FlowCache(getApplicationContext()).saveProxyMonitor(getCurrentUser(), vpnMonitor);
            }
        });

        // 注册VPN相关消息
        registerVpnReceiver();

        // 启动VPN的监听
        VpnProxyManager.getInstance().init(this, appId, appSecret
                , getString(R.string.app_name), 3, false);

        // 启动监听通知
        startMonitorService(false);
    }

    /**
     * Kept so that backing out of a forced upgrade can call appLeave on it; releaseResources drops
     * the reference.
     */
    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * 应用退出清理内存缓存
     */
    public void releaseResources() {
        Logger.logDebug("程序退出，回收资源");

        // Clearing updating here means a forced upgrade left unfinished no longer keeps
        // isVpnAllowed false.
        this.updating = false;
        this.mainActivity = null;

        // Each pending request is cancelled and nulled, so the next check builds a fresh one
        // instead of seeing a request that is still loading.
        if (this.versionRequest != null) {
            this.versionRequest.cancel();
            this.versionRequest = null;
        }

        if (this.configRequest != null) {
            this.configRequest.cancel();
            this.configRequest = null;
        }

        // The receiver is unregistered before the service is stopped, so no later download
        // broadcast can update a dialog or start an install.
        stopDownloadReceiver();
        stopService(new Intent(this, DownloadService.class));

        // 释放网络请求资源
        NetworkController.getInstance(this).release();
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    /**
     * Both login and logout set this to true; only setUserChanged sets it back.
     */
    public boolean isUserChanged() {
        return this.userChanged;
    }

    public void setUserChanged(boolean changed) {
        this.userChanged = changed;
    }

    /**
     * 获取基础参数字符串
     *
     * @param params 传入其他参数
     */
    public String buildRequestUrl(String params) {
        // If encryption fails, paras becomes an empty string, and that same string goes into both
        // the query and the signature, so the two always agree.
        String paras = encryptParams(params);
        if (paras == null) paras = "";
        String sign = signParams(paras);

        // clientType=2, format=json and version=v1.0 are fixed here and also appear as literals in
        // signParams; keep the two in step.
        return String.format(Locale.US, "appId=%s&clientType=2&format=json&version=v1.0&deviceId=%s&os=%s"
                        + "&appDownChannel=%s&paras=%s&sign=%s", appId, deviceId, osVersion
                , appChannel, paras, sign);
    }

    /**
     * 检查vpn是否允许操作
     */
    public boolean isVpnAllowed() {
        // Uses the non-short-circuit &, so the stored desire is read from FlowCache on every call.
        // The result is true only when that stored value is true and no forced upgrade is under
        // way.
        return new FlowCache(this).loadVpnDesire(getCurrentUser()) & !this.updating;
    }

    /**
     * 设置vpn是否可以操作
     * @param allowed 是否可以操作
     */
    public void setVpnEnabled(boolean allowed) {
        // Stored against the current user; with nobody logged in, getCurrentUser() is null and
        // that null is what FlowCache receives.
        new FlowCache(this).saveVpnDesire(getCurrentUser(), allowed);
    }

    /**
     * 获取账号信息
     */
    public LoginToken getCurrentUser() {
        // Lazily reads the stored user with appSecret. While nothing is stored the field stays
        // null, and every call reads FlowCache again.
        if (this.currentUser == null) {
            this.currentUser = new FlowCache(this).loadUser(appSecret);
        }

        return this.currentUser;
    }

    /**
     * 登录，保存账号信息
     * @param from 登录的账号
     */
    public void login(LoginToken from) {
        Logger.logDebug("登进，账号信息保存");

        // 用户账号变更
        setUserChanged(true);

        // A null token clears only the in-memory user and leaves the stored one untouched;
        // userChanged is set either way.
        this.currentUser = from;
        if (this.currentUser != null) {
            // Converts the lifetime from seconds to an absolute expiry in milliseconds. For
            // example, with expiresIn 7200 the token becomes invalid 7,200,000 ms after this call.
            this.currentUser.setInvalidTime(System.currentTimeMillis()
                    + this.currentUser.getExpiresIn() * 1000);
            new FlowCache(this).saveUser(from, appSecret);
        }
    }

    /**
     * 登出，清理账号相关的一切信息
     */
    public void logout() {
        Logger.logDebug("登出，所有账号相关信息清空");

        // 用户账号变更
        setUserChanged(true);

        // Clears the stored user before dropping the field. It then closes the VPN manager and
        // moves the state to not logged in, relying on vpnStateManager having been created in
        // onCreate.
        new FlowCache(this).clearUser(currentUser, appSecret);
        this.currentUser = null;

        VpnProxyManager.getInstance().close();
        this.vpnStateManager.setNotLoggedIn(this);
    }

    /**
     * 获取新手体验流程的APP配置信息
     * @return 返回null不显示
     */
    public AppConfig.NoviceMaterial getExperienceConfig() {
        // 流程配置
        AppConfig config = FlowUtils.loadConfig(this);
        // 1 开通开关
        if (!config.getTrialPackage()) {
            return null;
        }

        // 2 引导页面配置项不能为空
        if (config.getNoviceMaterial() == null
                || TextUtils.isEmpty(config.getNoviceMaterial().newUserPic)
                || TextUtils.isEmpty(config.getNoviceMaterial().newUserUrl)) {
            return null;
        }

        // 3 是否引导过
        boolean showNewbie = new FlowCache(this).loadUserAction(2);

        // 4 如果没有引导过引导过，是否登录了，登录后是否被赠送了免费包
        if (showNewbie) {
            // The guide shows only when the action flag read with id 2 is true, and then not to a
            // logged-in user who has already taken the novice experience. Flag true with no user
            // returns the material; flag true with isTakeNoviceExperience true returns null; flag
            // false returns null whatever the login state.
            if (getCurrentUser() != null && getCurrentUser().isTakeNoviceExperience()) {
                showNewbie = false;
            } else {
                showNewbie = true;
            }
        }

        return showNewbie ? config.getNoviceMaterial() : null;
    }

    // 检查配置更新
    public void checkConfigUpdate(final BooleanEntityCallback listener) {
        Logger.logDebug("检查是否有新配置");

        // Only one config request runs at a time. While one is loading, this call starts nothing
        // and its listener is never called.
        if (this.configRequest == null || !this.configRequest.isLoading()) {
            this.configRequest = new SysParamsRequest(this) {
                @Override
                public void onResult(AppConfig config) {
                    if (listener != null) {
                        listener.onResult(true, config);
                    }
                }

                @Override
                public void onError(int error, String message) {
                    // A failure reaches the listener as false with a null config, so callers must
                    // check the boolean before using the config.
                    SystemHelper.logError("请求配置失败", error, message);
                    if (listener != null) {
                        listener.onResult(false, null);
                    }
                }
            };
            this.configRequest.requestSysParams();
        }
    }

    /**
     * 用户登录
     * @param from 调用Target
     */
    public void startLoginForResult(Fragment from, int requestCode) {
        startLoginActivity(from, new Intent(), requestCode);
    }

    /**
     * 跳转登录页
     * @param from 调用Target
     */
    public void startLoginForResult(Context from, int requestCode) {
        // This overload also receives Activities, since they are Contexts; startLoginActivity
        // picks the launch form from the runtime type.
        startLoginActivity(from, new Intent(), requestCode);
    }

    /**
     * 登录
     * @param from 调用Target
     * @param intent 跳转入参
     */
    private <T> void startLoginActivity(T from, Intent intent, int requestCode) {
        // The Activity test must come before the Context test. An Activity is also a Context and
        // would otherwise be launched in a new task without a result.
        if (from instanceof Activity) {
            Activity activity = (Activity) from;
            intent.setClass(activity, LoginActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } else if (from instanceof Fragment) {
            Fragment fragment = (Fragment) from;
            // A Fragment that is not attached to a context starts nothing.
            if (fragment.getContext() != null) {
                intent.setClass(fragment.getContext(), LoginActivity.class);
                fragment.startActivityForResult(intent, requestCode);
            }
        } else if (from instanceof Context) {
            Context context = (Context) from;
            intent.setClass(context, LoginActivity.class);
            // Starting from a plain Context such as the Application needs FLAG_ACTIVITY_NEW_TASK.
            // No result comes back in this branch, so requestCode has no effect here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 获取app升级信息
     *
     * @param listener 回调方法
     */
    public void checkVersionUpdate(final VersionUpdateCallback listener) {
        Logger.logDebug("检测是否有新版本");

        // Same single-flight rule as checkConfigUpdate: while a version check is loading, a new
        // call is dropped along with its listener.
        if (this.versionRequest == null || !this.versionRequest.isLoading()) {
            this.versionRequest = new VersionUpdateRequest(this) {
                @Override
                public void onResult(VersionUpdateEntity entity) {
                    // An update counts only when versionCode is strictly greater than the
                    // installed version. With 12 against 11 the entity is passed; with 11 against
                    // 11 the listener gets success true with null, so callers tell "no update"
                    // from "failed" by the boolean.
                    if (entity != null && entity.getVersionCode() > entity.getCurrentVersion()) {
                        if (listener != null) {
                            listener.onVersionResult(true, entity);
                        }
                    } else if (listener != null) {
                        listener.onVersionResult(true, null);
                    }
                }

                @Override
                public void onError(int error, String message) {
                    SystemHelper.logError("检查新版本失败", error, message);
                    if (listener != null) {
                        listener.onVersionResult(false, null);
                    }
                }
            };
            this.versionRequest.checkUpdate();
        }
    }

    /**
     * 升级Dialog
     *
     * @param newVersion 升级信息
     * @param from       activity
     * @param fromManual 是否手动触发检查，如果未false，那么检查到了通知后1周之内不再主动提示升级
     */
    public void handleVersionUpdate(final VersionUpdateEntity newVersion, final FCBaseActivity from, final boolean fromManual) {
        // Nothing happens unless both an entity and an activity are given. Type 3 is skipped on
        // automatic checks, type 2 is shown every time, and other types show on manual checks or
        // when shouldRemindUpdate allows.
        if (newVersion != null && from != null) {
            // 更新类型为3的情况下系统忽略，手动检查时不忽略
            if (!fromManual && newVersion.getUpdateType() == 3) {
                return;
            }

            // 判断是否提示升级
            boolean shouldAskUpdate = shouldRemindUpdate(newVersion.getVersionCode());

            // 手动检查、需要提醒或强制升级时弹出升级对话框
            if (fromManual || shouldAskUpdate || newVersion.getUpdateType() == 2) {
                // The forced dialog gets a null left label, and its confirm does not dismiss it.
                // The dialog stays up so startDownload's receiver can show progress on it.
                if (newVersion.getUpdateType() == 2) {
                    // The description may be null. Its length, 0 in that case, is passed to
                    // highlightText as the offset where the appended forced-upgrade text starts,
                    // along with two size and colour pairs.
                    String des = newVersion.getUpdateDesc();
                    // 设置下载对话框
                    from.showDownload(
                            true,
                            true,
                            getString(R.string.version_update_title_text),
                            SystemHelper.highlightText(
                                    (des != null ? des : "") + getString(R.string.version_update_content_force_text)
                                    , des != null ? des.length() : 0
                                    , 14
                                    , getResources().getColor(R.color.text_main_color)
                                    , 14
                                    , getResources().getColor(R.color.app_theme_color))
                            , null
                            , getString(R.string.version_update_confirm_text)
                            , new DownloadDialog.OnDownloadDialogListener() {
                                @Override
                                public void onConfirm(DownloadDialog dialog) {
                                    startDownload(dialog, newVersion);
                                    AnalyticsHelper.trackEvent(FlowControlApplication.this, "Update_update");
                                }

                                @Override
                                public void onLeftClick(DownloadDialog dialog) {
                                    // Declining a forced upgrade calls appLeave(false) when a main
                                    // activity is registered; otherwise it only dismisses the
                                    // dialog.
                                    dialog.dismiss();
                                    AnalyticsHelper.trackEvent(FlowControlApplication.this, "Update_cancel");
                                    if (mainActivity != null) {
                                        mainActivity.appLeave(false);
                                    }
                                }

                                @Override
                                public void onCancel2(DownloadDialog dialog) {
                                    Logger.logDebug("下载弹窗被系统返回键取消");
                                    // The back key takes the same path as the left button, so the
                                    // forced dialog cannot be closed without that outcome.
                                    onLeftClick(dialog);
                                }
                            }
                    );

                    // Set once the dialog is shown. From here isVpnAllowed returns false until
                    // initSdks or releaseResources clears the flag, and the VPN is closed right
                    // away.
                    this.updating = true;
                    // 强制升级关闭VPN
                    VpnProxyManager.getInstance().close();
                } else {
                    // 设置下载对话框
                    from.showDownload(
                            false
                            , true
                            , getString(R.string.version_update_title_text)
                            , newVersion.getUpdateDesc()
                            , getString(R.string.version_update_cancel_text)
                            , getString(R.string.version_update_confirm_text)
                            , new DownloadDialog.OnDownloadDialogListener() {
                                @Override
                                public void onConfirm(DownloadDialog dialog) {
                                    // The optional dialog is dismissed before downloading. The
                                    // receiver in startDownload only updates type 2 dialogs, so it
                                    // leaves this one alone.
                                    dialog.dismiss();
                                    startDownload(dialog, newVersion);
                                    // Automatic prompts record a reminder time on both confirm and
                                    // dismiss, so the same version is not offered again for a
                                    // week; manual checks leave the record as it is.
                                    if (!fromManual) {
                                        saveRemindTime(newVersion.getVersionCode());
                                    }
                                }

                                @Override
                                public void onLeftClick(DownloadDialog dialog) {
                                    dialog.dismiss();
                                    if (!fromManual) {
                                        AnalyticsHelper.trackEvent(FlowControlApplication.this, "Update_next");
                                        saveRemindTime(newVersion.getVersionCode());
                                    }
                                }

                                @Override
                                public void onCancel2(DownloadDialog dialog) {
                                    onLeftClick(dialog);
                                }
                            }
                    );
                }
            }

        }
    }

    /**
     * 开始下载
     *
     * @param downloadDialog 下载弹窗
     * @param newVersion     新版本
     */
    private void startDownload(final DownloadDialog downloadDialog, final VersionUpdateEntity newVersion) {
        // 设置广播接收
        if (this.downloadReceiver == null) {
            // Only one download is tracked. While a receiver exists, a repeat call creates no
            // receiver and does not start the service.
            this.downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getBundleExtra("download_response_data_key");
                    // Broadcasts for other downloads are ignored by matching k_download_key
                    // against this version code as a string, which is the value sent as
                    // download_key below.
                    if (bundle != null && String.valueOf(newVersion.getVersionCode()).equals(bundle.getString("k_download_key"))) {
                        String savePath = bundle.getString("k_download_savepath");
                        int progress = bundle.getInt("k_download_progress");
                        int state = bundle.getInt("k_download_status");
                        // States 2 and 4 update progress, 3 leads to installation, and any other
                        // state unregisters and relabels the button to continue. Only a forced
                        // (type 2) dialog is touched.
                        if (state == 2 || state == 4) {
                            // 设置下载进度
                            if (downloadDialog != null && newVersion.getUpdateType() == 2) {
                                // The right button is restyled once, on the first progress
                                // broadcast while the dialog still reads 0.
                                if (downloadDialog.getProgress() == 0) {
                                    downloadDialog.setRightButtonStyle(R.color.app_theme_color
                                            , R.drawable.theme_label_bg_transparent_selector);
                                }
                                downloadDialog.setProgress(progress);
                            }
                        } else if (state == 3) {
                            if (downloadDialog != null && newVersion.getUpdateType() == 2) {
                                downloadDialog.setRightButtonStyle(R.color.text_white_color
                                        , R.drawable.fc_button_main_bg_selector);
                                downloadDialog.setButtons(null
                                        , getString(R.string.version_update_confirm_text));
                            }
                            // Unregistering also nulls downloadReceiver, so no further broadcast
                            // for this download reaches the installer, and a later confirm can
                            // start afresh.
                            stopDownloadReceiver();

                            SystemHelper.installApk(FlowControlApplication.this, savePath);
                        } else {
                            // Because downloadReceiver is now null, pressing the continue button
                            // runs startDownload again, which re-registers and restarts the
                            // service.
                            stopDownloadReceiver();

                            if (downloadDialog != null && newVersion.getUpdateType() == 2) {
                                downloadDialog.setRightButtonStyle(R.color.text_white_color
                                        , R.drawable.fc_button_main_bg_selector);
                                downloadDialog.setButtons(null
                                        , getString(R.string.version_update_continue_text));
                            }
                        }
                    }
                }
            };

            // The receiver is registered before the service is started, so the first broadcast
            // from the service has a listener.
            IntentFilter intentFilter = new IntentFilter("com.cyrovio.multithread.sdk.service_action");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, intentFilter);

            Intent serIntent = new Intent(this, DownloadService.class);
            serIntent.putExtra("notification_show", true);
            // This key is what onReceive compares against, tying broadcasts to this version.
            serIntent.putExtra("download_key", String.valueOf(newVersion.getVersionCode()));
            serIntent.putExtra("download_url", newVersion.getDownloadUrl());
            serIntent.putExtra("download_name", newVersion.getVersionName());
            serIntent.putExtra("download_file_type", 0);
            serIntent.putExtra("notification_name", newVersion.getVersionName());
            serIntent.putExtra("notification_icon", R.mipmap.ic_logo);
            serIntent.putExtra("download_action", "action_start_download");

            startService(serIntent);
        }
    }

    /**
     * 注销下载广播
     */
    private void stopDownloadReceiver() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
    }

    /**
     * 判断是否应该提示升级
     * 前提条件：非强制升级
     */
    private boolean shouldRemindUpdate(int versionCode) {
        // 原则是1周之内只跳出一次升级弹窗
        FlowCache preferencesHelper = new FlowCache(this);
        // A stored record is split on | into a version and an expiry time in milliseconds, which
        // saveRemindTime produces. For a record of 12 and T, version 12 prompts only once the
        // clock reaches T, while version 13 prompts at once.
        String record = preferencesHelper.loadIgnoredVersion();
        if (!TextUtils.isEmpty(record)) {
            long time = 0;
            String[] times = record.split("\\|");
            if (times.length > 1) {
                int newVersion = 0;
                try {
                    // A failed parse leaves the defaults at 0. A bad time stops before the version
                    // is read, so the result is always true. A bad version prompts unless
                    // versionCode is 0.
                    time = Long.parseLong(times[1]);
                    newVersion = Integer.parseInt(times[0]);
                } catch (NumberFormatException nfe) {
                    Logger.logWarn("检查是否提示升级过程异常：" + nfe.getMessage());
                }

                // 不到一周同一版本不提示
                return newVersion != versionCode || System.currentTimeMillis() >= time;
            }
        }

        // An empty record, or one with no |, always prompts.
        return true;
    }

    /**
     * 保存升级版本和提示时间
     */
    private void saveRemindTime(int versionCode) {
        FlowCache preferencesHelper = new FlowCache(this);
        // The expiry is now plus 7*24*60*60*1000 = 604,800,000 ms. That product still fits in an
        // int before it is added to the long time.
        preferencesHelper.saveIgnoredVersion(versionCode
                , Long.toString(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000)); // 一周时间
    }

    /**
     * 对请求平台的paras参数进行加密操作，没有加密密钥或加密异常返回null
     *
     * @param params 原始参数
     */
    private String encryptParams(String params) {
        String paras = null;
        try {
            // The key is the MD5 digest of appSecret's UTF-8 bytes. Any exception is logged and
            // yields null, which buildRequestUrl turns into an empty paras.
            paras = new UrlEncoder().encrypt(params, "UTF-8", Md5Utils.digest(appSecret.getBytes("UTF-8")));
        } catch (Exception exception) {
            Logger.logWithException("平台接口参数加密失败", exception);
        }

        return paras;
    }

    /**
     * 对于平台接口要进行签名处理
     * <p/>
     * 签名规则：
     * 1.各种参数平列在一起
     * 2.使用密钥计算签名
     * 3.把结果转化为字符串输出
     *
     * @param paras 原始平台登录参数
     * @return 签名后的参数
     */
    private String signParams(String paras) {
        // Joins the values with no separators, in the order of the query fields: appId, then the
        // literals "2", "json" and "v1.0" for clientType, format and version, then deviceId,
        // osVersion, appChannel and paras. The result is hashed with appSecret as key and
        // hex-encoded.
        String preSign = appId + "2" + "json" + "v1.0" + deviceId + osVersion
                + appChannel + paras;
        return HashUtil.toHex(HashUtil.hashWithKey(preSign, appSecret));
    }

    /**
     * 在合适的时机，并在VPN成功之前使用
     */
    public void startMonitorService(boolean runningTask) {
        Logger.logDebug("尝试打开监听服务");

        // startService can throw, for instance when the platform refuses to start a service for an
        // app in the background, so failures are only logged.
        try {
            Intent intent = new Intent(this, FCNetAssistService.class);
            // The receiver below passes true only for stage 6 (no network); the service reads the
            // value under running_task_check_action.
            intent.putExtra("running_task_check_action", runningTask);
            startService(intent);
        } catch (Exception ex) {
            Logger.logWithException("打开后台监听服务失败", ex);
        }
    }

    /**
     * 在合适的时机关闭监听服务，一般在VPN开启后调用
     */
    public void stopMonitorService() {
        Logger.logDebug("尝试关闭监听服务");

        try {
            stopService(new Intent(this, FCNetAssistService.class));
        } catch (Exception ex) {
            Logger.logWithException("关闭后台监听服务失败", ex);
        }
    }

    /**
     * 注册VPN操作回调处理
     */
    private void registerVpnReceiver() {
        // The null check registers the receiver at most once, however often this method is called.
        if (this.vpnReceiver == null) {
            this.vpnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // vpn 状态反馈
                    String action = intent.getAction();
                    if ("com.cn21.flowcon.vpn.state.action".equals(intent.getAction())) {
                        // Every stage is first passed to vpnStateManager. Stage 5 stops the
                        // monitor service and puts the VPN service in the foreground with
                        // notification id 999 and the opened text. Stage 6 restarts the monitor
                        // with the running-task check, and any other stage restarts it without.
                        int stage = intent.getExtras().getInt("fc_vpn_stage");
                        vpnStateManager.applyState(FlowControlApplication.this, stage);

                        if (stage == 5) {
                            stopMonitorService();

                            String content = getString(R.string.vpn_opened_text);

                            String title = NotificationHelper.getTitle(getApplicationContext());
                            VpnProxyManager.getInstance().startForeground(999,
                                    NotificationHelper.createNotification(
                                            getApplicationContext(), content, title, content));
                        } else if (stage == 6) {  //无网
                            startMonitorService(true);
                        } else {
                            startMonitorService(false);
                        }
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        Logger.logDebug("监听到屏幕关闭");
                        // Screen-off restarts the monitor except at stage 5, where the stage
                        // handling above stopped it.
                        if (VpnProxyManager.getInstance().getStage() != 5) {
                            startMonitorService(false);
                        }
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        Logger.logDebug("监听到用户解锁");
                        // After unlock the monitor restarts with the running-task check at stage 6
                        // and without it at any other stage except 5.
                        if (VpnProxyManager.getInstance().getStage() == 6) { //无网
                            startMonitorService(true);
                        } else if (VpnProxyManager.getInstance().getStage() != 5) { //非vpn通道
                            startMonitorService(false);
                        }
                    } else if ("com.cn21.flowcon.vpn.order.action".equals(action)) {
                        Bundle data = intent.getExtras();
                        // Order status reports carry the exception code, order id, status, package
                        // and app name from the extras into VpnExceptionTask, which runs on this
                        // thread.
                        new VpnExceptionTask(FlowControlApplication.this,
                                data.getString("vpn_data_exception"),
                                data.getString("vpn_data_order_id"),
                                data.getInt("vpn_data_order_status"),
                                data.getString("vpn_data_app_package"),
                                data.getString("vpn_data_app_name")).run();
                    } else if ("com.cn21.flowcon.vpn.authorize.action".equals(action)) {
                        try {
                            // The authorization intent from the VPN layer is passed to
                            // MainActivity as intent_vpn. NEW_TASK is needed because this starts
                            // from the application context, and any failure, such as missing
                            // extras, is swallowed.
                            Intent vpn = (Intent) intent.getExtras().getParcelable("vpn_data_auth_intent");
                            Intent link = new Intent(getApplicationContext(), MainActivity.class);
                            link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            link.putExtra("intent_vpn", vpn);
                            startActivity(link);
                        } catch (Exception ex) {
                            Logger.ignoreException(ex);
                        }
                    } else if ("com.cn21.flowcon.vpn.exception.action".equals(action)) {
                        Bundle data = intent.getExtras();
                        // Exception code "10009" logs the user out before the generic exception
                        // task runs for the same code.
                        if (TextUtils.equals(data.getString("vpn_data_exception"), "10009")) {
                            logout();
                        }
                        new VpnExceptionTask(FlowControlApplication.this,
                                data.getString("vpn_data_exception")).run();
                    } else if("com.cn21.flowcon.vpn.flow.action".equals(action)) {  //处理流量使用情况
                        // 首次及每600次流量事件上报一次使用事件
                        if (flowEventCount == 0 || flowEventCount >= 600) {
                            Logger.logDebug("上报VPN服务使用事件");
                            flowEventCount = 0;
                            AnalyticsHelper.trackEvent(FlowControlApplication.this, "customized_DAU");
                        }
                        flowEventCount++;
                    }
                }
            };

            // 注册VPN监听内容
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cn21.flowcon.vpn.authorize.action");
            filter.addAction("com.cn21.flowcon.vpn.exception.action");
            filter.addAction("com.cn21.flowcon.vpn.order.action");
            filter.addAction("com.cn21.flowcon.vpn.state.action");
            filter.addAction("com.cn21.flowcon.vpn.flow.action");
            // The VPN actions come through LocalBroadcastManager, but screen-off and user-present
            // are system broadcasts. The same receiver is therefore also registered with the
            // context and gets both kinds.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.vpnReceiver, filter);
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(this.vpnReceiver, screenFilter);
        }
    }
}
