/*
 * Hosts the app's four-tab main screen and routes work arriving from tabs, intents, activity
 * results and lifecycle callbacks. A tab-bar selection flows through selectFragment, which gates
 * the order tab on login, switches the pager and calls updateFragmentPage to set the toolbar and
 * menu views. A single HomeStateObservable is registered with every fragment, so setUser,
 * setStateId, setVersion and selectIndex calls made here reach all pages. Intent extras are
 * handled by checkNewIntentAction both on first load and on onNewIntent, and login results come
 * back through onActivityResult request codes that resume the interrupted action.
 */
package com.cn21.flowcon.activity.main;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.activity.discovery.DiscoveryFragment;
import com.cn21.flowcon.activity.home.HomeFragment;
import com.cn21.flowcon.activity.order.OrderFragment;
import com.cn21.flowcon.activity.user.UserDetailActivity;
import com.cn21.flowcon.activity.user.UserFragment;
import com.cn21.flowcon.adapter.MainPagerAdapter;
import com.cn21.flowcon.callback.ActionListener;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.callback.VersionUpdateCallback;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.VersionUpdateEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.vpn2.HomeStateObservable;
import com.cn21.flowcon.vpn2.VpnSwitchStatus;
import com.cn21.flowcon.ui.FCContentPager;
import com.cn21.flowcon.ui.MaterialDialog;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.lib.log.Logger;
import com.cn21.lib.ui.CN21TabBar;

import java.net.URLEncoder;

public class MainActivity extends FCBaseActivity {

    /**
     * Tab positions; they index mContentFragments, mToolBarTitles and the tab bar, so they must
     * stay 0 to 3 in this order.
     */
    public static final int FRAGMENT_HOME = 0;
    public static final int FRAGMENT_ORDER = 1;
    public static final int FRAGMENT_DISCOVERY = 2;
    public static final int FRAGMENT_USER = 3;

    /**
     * Page selectors for gotoUseHelper: USE_HELPER_NOTICE opens the detail page, any other value
     * opens the hot-questions page.
     */
    public static final int USE_HELPER_ALL = 0;
    public static final int USE_HELPER_NOTICE = 1;

    //页面请求码
    private static final int ORDER_REQUEST = 4;
    private static final int EXPERIENCE_REQUEST = 5;
    private static final int MATERIAL_REQUEST = 6;
    private static final int PERMISSION_REQUEST = 7;
    private static final int OUTSIDE_CAlL_REQUEST = 8;

    /**
     * Built once in initFragment and never replaced; the pager adapter shares this same array.
     */
    private FCBaseFragment[] mContentFragments;
    /**
     * Loaded from a string array resource; the home entry is blanked so the home page shows no
     * toolbar title.
     */
    private String[] mToolBarTitles;

    private FCContentPager mContentPager;
    private MainPagerAdapter mContentAdapter;
    private HomeStateObservable mObservable;

    /**
     * Starts at -1 so the first performSelect(FRAGMENT_HOME) passes the position != mCurrentIndex
     * check in selectFragment.
     */
    private int mCurrentIndex = -1;

    private TextView mUserMenu;
    private TextView mOrderMenu;
    private ImageView mHelperMenu;

    private CN21TabBar mTabBar;
    /**
     * Holds the novice URL while the user logs in, so the EXPERIENCE_REQUEST result can continue
     * to that page.
     */
    private String mMaterialWapUrl;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with setMainActivity(this) in initView, letting the shared context drop what it
        // holds for this screen.
        mFCContext.releaseResources();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the user check before the refresh check, so a login change updates the pages first
        // and a pending refresh then goes out with the new user.
        checkUserChanged();
        checkNewExperience();
        checkNeedRefresh();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.logDebug("MainActivity onNewIntent");
        // Must come before checkNewIntentAction, which reads every extra through getIntent().
        setIntent(intent);
        checkNewIntentAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("MainActivity onActivityResult");

        // Each login or page flow started from here uses its own request code, and the matching
        // branch resumes what was interrupted.
        if (requestCode == ORDER_REQUEST) {  //界面跳转返回
            checkUserChanged();

            if (resultCode == RESULT_OK) {
                // Re-selects the order tab after the user returns; selectFragment now finds a
                // logged-in user and lets the switch through.
                mTabBar.performSelect(FRAGMENT_ORDER);
            }

        } else if (requestCode == EXPERIENCE_REQUEST) {
            if (resultCode == RESULT_OK) {
                gotoNewExperience(mMaterialWapUrl);
            }
        } else if (requestCode == MATERIAL_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Pushes state id 5 to every registered fragment once the novice page reports
                // success.
                updateFragment(5);
            }
        } else if (requestCode == OUTSIDE_CAlL_REQUEST) {
            checkUserChanged();

            if (resultCode == RESULT_OK) {
                // Repeats the deep-link handling after the login screen returns, now with a user,
                // so the link can reach the order tab.
                checkOutsideCall();
            }
        } else  if (requestCode == PERMISSION_REQUEST) {  //授权申请返回
            // Checks the actual overlay capability instead of resultCode, because the overlay
            // settings screen does not report a result.
            if (!SystemHelper.canDrawOverlays(this)) {
                //用户没有授予弹窗权限，保存特定状态
                Logger.logDebug("用户没有授予悬浮窗权限，取消订单提醒功能");
                FlowCache flowCache = new FlowCache(this);
                // Turns user action 5 off, so checkOverlayPermission stops asking until that flag
                // is set again.
                flowCache.saveUserAction(5, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // An empty grantResults array is treated as no answer and leaves the flag unchanged.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug("用户没有授予悬浮窗权限，取消订单提醒功能");
                FlowCache flowCache = new FlowCache(this);
                flowCache.saveUserAction(5, false);
            }
        }
    }

    @Override
    protected void handleRequestLogin(int resultCode, Intent data) {
        Logger.logDebug("用户帐号相关操作处理回调" + (mFCContext.getCurrentUser() == null ? "空" : "不为空"));
        checkUserChanged();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; checkRemindOpenVpn with type 4 either shows
        // the VPN reminder or moves the task to the background.
        checkRemindOpenVpn(4);
    }

    @Override
    protected void initView() {
        // Registers this activity with the shared context; onDestroy releases it again.
        mFCContext.setMainActivity(this);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = getActivityToolbar();
        toolbar.setNavigationIcon(null);

        mContentPager = (FCContentPager) findViewById(R.id.main_content_vp);

        mUserMenu = (TextView) findViewById(R.id.home_menu_user_tv);
        mUserMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFCContext.getCurrentUser() == null) {
                    // Uses request code 1, which none of the onActivityResult branches handle, so
                    // the outcome arrives only through handleRequestLogin and onResume.
                    mFCContext.startLoginForResult(MainActivity.this, 1);
                    AnalyticsHelper.trackEvent(MainActivity.this, "index_mobile_login");
                } else {
                    gotoUser();
                    AnalyticsHelper.trackEvent(MainActivity.this, "index_mobile");
                }
            }
        });
        mOrderMenu = (TextView) findViewById(R.id.order_menu_sort_tv);
        mHelperMenu = (ImageView) findViewById(R.id.home_menu_help_iv);
        mHelperMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("点击小控助手，跳转wap页");
                gotoUseHelper(USE_HELPER_ALL);
                AnalyticsHelper.trackEvent(MainActivity.this, "index_helper");
            }
        });

        //设置tab菜单响应回调
        mTabBar = (CN21TabBar) findViewById(R.id.main_tab_bar);
        mTabBar.setOnSelectedListener(new CN21TabBar.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                Logger.logDebug("下栏菜单选择：" + index);
                // All tab changes, including performSelect calls from code, go through
                // selectFragment.
                selectFragment(index);
            }
        });
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // initFragment hands mContentPager to the adapter, so initView must already have assigned
        // the pager.
        initFragment();
    }

    @Override
    protected void initData() {
        // Selects the home tab first, so any page switch requested by intent extras overrides it.
        mTabBar.performSelect(FRAGMENT_HOME);

        checkNewIntentAction();
    }

    public int getCurrentFragmentPosition() {
        return mCurrentIndex;
    }

    /**
     * Acts only in the disabled and preparing states; in any other state the call does nothing.
     */
    public void openVpnAction() {
        VpnSwitchStatus vpnHelper = mFCContext.getVpnStateManager();
        if (vpnHelper.isDisabled()) {
            showConfirm(vpnHelper.getTitle(), null);
        } else if (vpnHelper.isPreparing()) {
            //检测是否CTWAP接入点，给出提示
            if (TextUtils.equals("CTWAP", SystemHelper.getApnName(this))) {
                LifecycleListener actionListener = new LifecycleListener() {
                    @Override
                    public void onStart() {
                        // Opens the system APN settings screen and does not start the VPN here.
                        SystemHelper.openSettings("android.settings.APN_SETTINGS", getApplicationContext());
                    }

                    @Override
                    public void onStop() {
                        //用户点击后再次判断打开vpn
                        mFCContext.setVpnEnabled(true);
                        // Both dismiss callbacks start the VPN, so it opens whether the user
                        // changes the APN or not.
                        VpnProxyManager.getInstance().open();
                    }

                    @Override
                    public void onDestroy() {
                        //用户点击后再次判断打开vpn
                        mFCContext.setVpnEnabled(true);
                        VpnProxyManager.getInstance().open();
                    }
                };

                showConfirm(getString(R.string.default_dialog_title_text)
                        , getString(R.string.vpn_check_apn_notice_text)
                        , getString(R.string.default_dialog_confirm_text)
                        , getString(R.string.vpn_setting_apn_button)
                        , actionListener);
            } else {
                //正常打开vpn
                mFCContext.setVpnEnabled(true);
                VpnProxyManager.getInstance().open();
            }
        }
    }

    public void closeVpnAction() {
        VpnSwitchStatus vpnHelper = mFCContext.getVpnStateManager();
        //如果打开，则关闭vpn
        if (vpnHelper.getState() == 2) {
            mFCContext.setVpnEnabled(false);
            VpnProxyManager.getInstance().close();
        }
    }

    public void gotoUseHelper(int type) {
        gotoUseHelper(type, null);
    }

    /**
     * Builds a help URL on the server base from NetworkController and opens it in WebViewActivity
     * through the WEB_URL extra.
     */
    public void gotoUseHelper(int type, String title) {
        Logger.logDebug("跳转到小控助手页面");

        try {
            String idParams = "";
            if (title != null) {
                // The title is URL-encoded as UTF-8 and appended as a title parameter; with a null
                // title nothing is appended.
                idParams = "&title=" + URLEncoder.encode(title, "UTF-8");
            }
            String helpUrl;
            if (type == USE_HELPER_NOTICE) {
                helpUrl = NetworkController.getInstance(this).buildUrl("/jsp/mine/question/detail.jsp?tab=12") + idParams;
            } else {
                helpUrl = NetworkController.getInstance(this).buildUrl("/jsp/mine/question/hotQues.jsp") + idParams;
            }

            Intent intent = new Intent(this, WebViewActivity.class);
            Bundle args = new Bundle();
            args.putString("WEB_URL", helpUrl);
            intent.putExtras(args);
            startActivity(intent);

        } catch (Exception e) {
            Logger.logWithException("跳转到小控助手页面失败", e);
        }
    }

    public void gotoNewExperience(String noviceUrl) {
        // Needs both a logged-in user and a non-empty URL; otherwise nothing opens and the dialog
        // stays up.
        if (mFCContext.getCurrentUser() != null && !TextUtils.isEmpty(noviceUrl)) {
            Bundle args = new Bundle();
            // The user's phone id is added as the userid query parameter, for example
            // base?userid=phone.
            String userUrl = noviceUrl + "?userid=" + mFCContext.getCurrentUser().getPhoneId();

            Logger.logDebug("跳转到新手包领取页面：" + userUrl);
            args.putString("WEB_URL", userUrl);
            args.putInt("webview_type", 1);

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtras(args);

            // Started for a result so that a RESULT_OK return triggers updateFragment(5) in
            // onActivityResult.
            startActivityForResult(intent, MATERIAL_REQUEST);

            hideDialog();
        }
    }

    public void gotoOrderFragment(int index) {
        // Switches to the order tab first, then tells the observable which inner index the order
        // page should show.
        mTabBar.performSelect(FRAGMENT_ORDER);
        mObservable.selectIndex(index);
    }

    public void gotoUser() {
        Intent intent = new Intent(this, UserDetailActivity.class);
        startActivity(intent);
    }

    /**
     * Either keeps the activity alive in the background or ends it.
     */
    public void appLeave(boolean moveToBack) {
        if (moveToBack) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    public void updateUserInfo() {
        // The order tab needs a login, so a logged-out user on that tab is moved back to home;
        // otherwise the current page is redrawn.
        if (mCurrentIndex == FRAGMENT_ORDER && mFCContext.getCurrentUser() == null) {
            mTabBar.performSelect(FRAGMENT_HOME);
        } else {
            updateFragmentPage(mCurrentIndex);
        }

        // Fragments learn the new user only through the observable, so this runs in both branches.
        mObservable.setUser(mFCContext.getCurrentUser());
    }

    /**
     * Sets the toolbar title and top-bar menus for one tab, then shows that fragment's last toast;
     * index must be a valid tab position.
     */
    public void updateFragmentPage(int index) {
        Toolbar toolbar = getActivityToolbar();
        if (toolbar != null) {
            toolbar.setTitle(mToolBarTitles[index]);
        }

        if (index == FRAGMENT_HOME) {
            mHelperMenu.setVisibility(View.VISIBLE);
            mOrderMenu.setVisibility(View.GONE);
            mUserMenu.setVisibility(View.VISIBLE);

            // The user menu shows the masked phone number when one exists and the default
            // switch-number text otherwise.
            String mobile = (mFCContext.getCurrentUser() == null ? null : mFCContext.getCurrentUser().getPhoneId());
            if (TextUtils.isEmpty(mobile)) {
                mUserMenu.setText(getResources().getString(R.string.home_switch_mobile_text));
            } else {
                mUserMenu.setText(SystemHelper.maskMobile(mobile));
            }
        } else if (index == FRAGMENT_ORDER) {
            mHelperMenu.setVisibility(View.GONE);
            mUserMenu.setVisibility(View.GONE);
            mOrderMenu.setVisibility(View.VISIBLE);
        } else {
            mHelperMenu.setVisibility(View.GONE);
            mUserMenu.setVisibility(View.GONE);
            mOrderMenu.setVisibility(View.GONE);
        }

        //显示最新toast
        mContentFragments[index].showLastToast();
    }

    /**
     * Wraps a numeric state id and publishes it to every fragment registered with mObservable.
     */
    public void updateFragment(int statusId) {
        HomeStateObservable.StateChangeId stateChangeId = new HomeStateObservable.StateChangeId(statusId);
        mObservable.setStateId(stateChangeId);
    }

    /**
     * Type 3 shows a one-tap prompt and type 4 is the back-press exit reminder; either reminder
     * appears at most once per day per user.
     */
    public void checkRemindOpenVpn(int type) {
        if (mFCContext.getVpnStateManager().isPreparing()) {
            FlowCache flowCache = new FlowCache(this);
            //检测是否设置vpn打开提示
            if (mFCContext.isVpnAllowed()) {
                // If the VPN is already allowed, it is opened straight away and the app does not
                // leave, even for type 4.
                openVpnAction();
                return;
            } else if (!flowCache.isTimeFlagToday(type, mFCContext.getCurrentUser())) {
                if (type == 3) {
                    ActionListener listener = new ActionListener() {
                        @Override
                        public void onSuccess() {
                            openVpnAction();
                            AnalyticsHelper.trackEvent(mFCContext, "Box_switch_open");
                        }

                        @Override
                        public void onFailure() {
                            AnalyticsHelper.trackEvent(mFCContext, "Box_switch_cancel");
                        }
                    };

                    showPrompt(mContentPager, getString(R.string.vpn_home_check_remind_text)
                            , getString(R.string.vpn_remind_yes_text), listener);
                    // For type 3 the flag is saved as soon as the prompt is shown, whatever the
                    // user chooses.
                    flowCache.saveTimeFlag(type, mFCContext.getCurrentUser());
                } else if (type == 4) {
                    LifecycleListener actionListener = new LifecycleListener() {
                        @Override
                        public void onStart() {
                            openVpnAction();
                            AnalyticsHelper.trackEvent(mFCContext, "Box_switch_open");
                        }

                        @Override
                        public void onStop() {
                            //设置下次不提示
                            Logger.logDebug("用户取消vpn提醒，设置当天时间");
                            // For type 4 the flag is saved only when the user declines, and the
                            // app then goes to the background.
                            flowCache.saveTimeFlag(type, mFCContext.getCurrentUser());
                            appLeave(true);
                            AnalyticsHelper.trackEvent(mFCContext, "Box_switch_cancel");
                        }

                        @Override
                        public void onDestroy() {
                            Logger.logDebug("用户取消vpn提醒，设置当天时间");
                        }
                    };

                    showConfirm(getString(R.string.default_dialog_title_text)
                            , getString(R.string.vpn_home_exit_remind_text)
                            , getString(R.string.vpn_remind_no_text)
                            , getString(R.string.vpn_remind_yes_text)
                            , actionListener);

                    // Returns so the app stays in front while the dialog is up; leaving is left to
                    // the dialog's onStop.
                    return;
                }
            }
        }

        // Reached when no reminder is due; for type 4 this is the normal back-press outcome.
        if (type == 4) {
            appLeave(true);
        }
    }

    /**
     * Shows the novice material dialog whenever the context returns a config, sizing it to the
     * screen width.
     */
    private void checkNewExperience() {
        AppConfig.NoviceMaterial material = mFCContext.getExperienceConfig();
        if (material != null) {
            // Falls back to a width of 750 without a WindowManager, which selects the 540x720
            // size.
            int pagerWidth = 750;
            WindowManager wm = getWindowManager();
            if (wm != null) {
                pagerWidth = wm.getDefaultDisplay().getWidth();
            }

            int dialogWidth = 540;
            int dialogHeight = 720;
            // Widths above 750 (for example 1080) give 810x1080, widths of 480 or less give
            // 400x550, and widths from 481 to 750 keep 540x720.
            if (pagerWidth > 750) {
                dialogWidth = 810;
                dialogHeight = 1080;
            } else if (pagerWidth <= 480) {
                dialogWidth = 400;
                dialogHeight = 550;
            }

            showMaterial(material.noviceTag, dialogWidth, dialogHeight, new MaterialDialog.OnMaterialDialogListener() {
                @Override
                public void onContentClick() {
                    if (mFCContext.getCurrentUser() == null) {
                        // Saves the URL and logs in first; the EXPERIENCE_REQUEST result then
                        // calls gotoNewExperience with it.
                        mMaterialWapUrl = material.newUserUrl;
                        mFCContext.startLoginForResult(MainActivity.this, EXPERIENCE_REQUEST);
                    } else {
                        gotoNewExperience(material.newUserUrl);
                    }

                    FlowCache flowCache = new FlowCache(MainActivity.this);
                    // Content clicks and close clicks both turn user action 2 off.
                    flowCache.saveUserAction(2,false);

                    AnalyticsHelper.trackEvent(mFCContext, "Starter_kit");
                }

                @Override
                public void onCloseClick() {
                    hideDialog();
                    Logger.logDebug("新手包领取弹窗关闭，设置下次不操作领取新手包的行为");

                    FlowCache flowCache = new FlowCache(MainActivity.this);
                    flowCache.saveUserAction(2,false);
                }
            });
        }
    }

    private void checkUserChanged() {
        //检测是否需要更新用户信息
        if (mFCContext.isUserChanged()) {
            Logger.logDebug("检测到用户登录有变更，重新加载用户信息");
            mFCContext.setUserChanged(false);
            updateUserInfo();
        }
    }

    private void checkNeedRefresh() {
        //检测是否需要刷新
        if (mFCContext.isRefreshNeeded()) {
            mFCContext.setRefreshNeeded(false);
            updateFragment(5);
        }
    }

    /**
     * Reads the intent's data URI; only the order_share host is handled, and other hosts or no
     * data are ignored.
     */
    private void checkOutsideCall() {
        Uri uriData = getIntent().getData();
        if (uriData != null) {
            Logger.logDebug("来自外部的调用：" + uriData);
            String host = uriData.getHost();
            if (TextUtils.equals(host, "order_share")) {
                if (mFCContext.getCurrentUser() == null) {
                    // When no one is logged in, the link is held until the OUTSIDE_CAlL_REQUEST
                    // result runs this method again.
                    mFCContext.startLoginForResult(MainActivity.this, OUTSIDE_CAlL_REQUEST);
                } else {
                    String orderType = uriData.getQueryParameter("order_type");
                    // An order_type of local opens inner order index 0; any other value, missing
                    // included, opens index 1.
                    if (TextUtils.equals(orderType, "local")) {
                        gotoOrderFragment(0);
                    } else {
                        gotoOrderFragment(1);
                    }
                }
            }
        }
    }

    private void initFragment() {
        mToolBarTitles = getResources().getStringArray(R.array.main_tab_item_labels);
        mToolBarTitles[FRAGMENT_HOME] = "";

        // Created with the user logged in at start-up; later changes reach it through setUser.
        mObservable = new HomeStateObservable(mFCContext.getCurrentUser());

        mContentFragments = new FCBaseFragment[4];
        mContentFragments[FRAGMENT_HOME] = HomeFragment.newFragment(HomeFragment.class, FRAGMENT_HOME);
        mContentFragments[FRAGMENT_ORDER] = OrderFragment.newFragment(OrderFragment.class, FRAGMENT_ORDER);
        mContentFragments[FRAGMENT_DISCOVERY] = DiscoveryFragment.newFragment(DiscoveryFragment.class, FRAGMENT_DISCOVERY);
        mContentFragments[FRAGMENT_USER] = UserFragment.newFragment(UserFragment.class, FRAGMENT_USER);

        // Every fragment registers with the same observable, so one publish call reaches all four
        // pages.
        for (FCBaseFragment fragment : mContentFragments) {
            fragment.registerDataSetObserver(mObservable);
        }

        mContentAdapter = new MainPagerAdapter(getSupportFragmentManager(), mContentFragments);
        mContentPager.setAdapter(mContentAdapter);
    }

    private void selectFragment(int position) {
        // Ignores re-selection of the current tab and out-of-range positions.
        if (position != mCurrentIndex && position >= 0 && position < mContentFragments.length) {
            if (position == FRAGMENT_ORDER) {
                if (mFCContext.getCurrentUser() == null) {
                    //未登录，跳转登录界面
                    mFCContext.startLoginForResult(MainActivity.this, ORDER_REQUEST);
                    // Puts the tab bar back on the previous tab; mCurrentIndex is unchanged, so a
                    // repeated call for that index is ignored.
                    mTabBar.performSelect(mCurrentIndex);
                    return;
                }
            } else if (position == FRAGMENT_USER) {
                //进入我的页面时检查版本更新
                mFCContext.checkVersionUpdate(new VersionUpdateCallback() {
                    @Override
                    public void onVersionResult(boolean hasUpdate, VersionUpdateEntity updateEntity) {
                        if (hasUpdate) {
                            checkAndHandleUpgrade(updateEntity);
                        }
                    }
                });
            }

            // The index is set before updateFragmentPage and the page switch, so a caller of
            // getCurrentFragmentPosition sees the new tab.
            mCurrentIndex = position;
            updateFragmentPage(position);

            // Passing false switches pages without scroll animation.
            mContentPager.setCurrentItem(position, false);

            //统计页面切换
            switch (mCurrentIndex) {
                case FRAGMENT_HOME:
                    AnalyticsHelper.trackEvent(this, "tab_index");
                    break;
                case FRAGMENT_ORDER:
                    AnalyticsHelper.trackEvent(this, "tab_order");
                    break;
                case FRAGMENT_DISCOVERY:
                    AnalyticsHelper.trackEvent(this, "tab_discovery");
                    break;
                case FRAGMENT_USER:
                    AnalyticsHelper.trackEvent(this, "tab_my");
                    break;
            }
        }
    }

    /**
     * Processes the extras in a fixed order: upgrade, announcement, page index, VPN consent, pay
     * cancel, setting change, direct VPN open, then the deep link.
     */
    private void checkNewIntentAction() {
        //检查是否需要升级
        if (getIntent().hasExtra("intent_update_version"))
            checkAndHandleUpgrade((VersionUpdateEntity) getIntent().getParcelableExtra("intent_update_version"));
        FlowUtils.showAnnouncementIfNeeded(this);
        //检测布局切换
        int pageIndex = getIntent().getIntExtra("intent_fragment_index", -1);
        // Only the home and order indexes are honoured; the default -1 and other values leave the
        // tab unchanged.
        if (pageIndex == FRAGMENT_HOME) {
            mTabBar.performSelect(FRAGMENT_HOME);
        } else if (pageIndex == FRAGMENT_ORDER) {
            mTabBar.performSelect(FRAGMENT_ORDER);
        }
        //请求VPN权限
        Intent vpnIntent = getIntent().getParcelableExtra("intent_vpn");
        // An intent that resolves to an activity in this package is not started.
        if (vpnIntent != null && !resolvesToOwnPackage(vpnIntent)) {
            // Clears every URI grant flag, so the forwarded intent carries no URI read or write
            // permission from this app.
            vpnIntent.setFlags(vpnIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            try {
                // Request code 2 has no branch in onActivityResult here, so its result only
                // reaches the superclass.
                startActivityForResult(vpnIntent, 2);
            } catch (Exception e) {
                Logger.logWithException("打开vpn授权确认弹窗失败", e);
                showConfirm(getString(R.string.vpn_authorize_dialog_show_fail_text), null);
            }
        }
        //支付取消
        if (getIntent().getBooleanExtra("intent_pay_cancel", false)) {
            // Pay cancel publishes state id 2 and a setting change publishes 6; both go to every
            // fragment.
            updateFragment(2);
        }
        //设置变化更新
        if (getIntent().getBooleanExtra("intent_setting_change", false)) {
            updateFragment(6);
        }
        //直接打开vpn操作
        if (getIntent().getBooleanExtra("intent_want_open_vpn", false)) {
            openVpnAction();
        }

        checkOutsideCall();
    }

    private boolean resolvesToOwnPackage(Intent intent) {
        // Returns false when nothing can handle the intent.
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && TextUtils.equals(component.getPackageName(), getPackageName());
    }

    /**
     * A non-null entry shows the user-tab dot and passes the update on; null hides the badge and
     * clears the version on every fragment.
     */
    private void checkAndHandleUpgrade(VersionUpdateEntity updateEntity) {
        if (updateEntity != null) {
            Logger.logDebug("收到需要更新版本的消息");
            //显示升级通知
            mTabBar.showDotBadge(FRAGMENT_USER);
            mObservable.setVersion(updateEntity);
            //检测升级
            mFCContext.handleVersionUpdate(updateEntity, this, false);
        } else {
            //隐藏提醒
            mTabBar.hideBadge(FRAGMENT_USER);
            mObservable.setVersion(null);
        }
    }

    /**
     * Returns true only when the permission dialog was shown on this call.
     */
    public boolean checkOverlayPermission() {
        final FlowCache flowCache = new FlowCache(this);
        //检测是否需要发起授权
        if (flowCache.loadUserAction(5)) {
            if (!SystemHelper.canDrawOverlays(this)) {
                LoginToken loginToken = getFlowControlApplication().getCurrentUser();
                // The daily flag is saved before the dialog opens, so the prompt appears at most
                // once per day even if it is dismissed.
                if (!flowCache.isTimeFlagToday(5, loginToken)) {
                    flowCache.saveTimeFlag(5, loginToken);
                    //弹窗提示
                    showConfirm(getString(R.string.vpn_order_overlay_tip), new LifecycleListener() {
                        @Override
                        public void onStart() {
                            //跳转授权界面
                            if (!SystemHelper.requestOverlayPermission(MainActivity.this, PERMISSION_REQUEST)) {
                                flowCache.saveUserAction(5, false);
                                showConfirm(getText(R.string.skip_fail_notice_text), null);
                            }
                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
                    return true;
                }
            }
        }

        return false;
    }
}
