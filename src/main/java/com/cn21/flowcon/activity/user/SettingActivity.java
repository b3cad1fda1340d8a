/*
 * Shows the settings screen with three on/off switches (renew reminder, feedback notices,
 * order-status alerts), an About entry and a version-update entry. initVariable loads the three
 * flags from FlowCache, initView wires the rows, and initData paints the switch icons and the
 * version label. Clicks flip the flags only in memory and repaint them through changeSettingStyle.
 * onDestroy writes all three flags back and restarts MainActivity if the renew flag changed.
 * Turning on order alerts needs overlay permission, so that flag may be set later, in
 * onActivityResult or onRequestPermissionsResult.
 */
package com.cn21.flowcon.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.callback.VersionUpdateCallback;
import com.cn21.flowcon.model.VersionUpdateEntity;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.SystemHelper;

public class SettingActivity extends FCBaseActivity implements View.OnClickListener {

    private View mCheckUpdateItem = null;
    /**
     * Renew flag as loaded when the page opened; onDestroy compares it with mNowRenewRemind to
     * decide whether MainActivity must be told of a change.
     */
    private boolean mLastRenewRemind;
    private boolean mNowRenewRemind;
    /**
     * Set to true only when overlays can be drawn, either directly in checkOrderAlertPermission or
     * later in one of the two permission result callbacks.
     */
    private boolean mOrderAlertRemind;
    private TextView mRenewTV, mVersionTV, mOrderTv, mFeedbackTv;
    /**
     * Pending update passed in by the caller or found by requestNewVersion; null means no newer
     * version is known, which selects the "latest version" label.
     */
    private VersionUpdateEntity mVersionUpdateEntity;
    //是否打开悬浮窗权限请求返回码的标识
    private final static int OVERLAY_REQUEST = 4;
    private boolean mFeedbackRemind;
    /**
     * Created in initVariable; onDestroy relies on it to persist the flags.
     */
    private FlowCache mFCPreferencesHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decides by SystemHelper.canDrawOverlays, not by resultCode, so returning from the
        // permission screen turns the switch on whenever the permission is now present; if it is
        // still missing, the flag and icon stay as they were.
        if(requestCode == OVERLAY_REQUEST && SystemHelper.canDrawOverlays(this)){
            mOrderAlertRemind = true;
            changeSettingStyle(5);
            if(mOrderAlertRemind) {
                showToast(getString(R.string.setting_order_open_text));
            } else {
                showToast(getString(R.string.setting_order_close_text));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runtime-permission path for the same request code; an empty grantResults array, as for
        // an interrupted request, leaves the flag untouched.
        if(requestCode == OVERLAY_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            mOrderAlertRemind = true;
            changeSettingStyle(5);
            if(mOrderAlertRemind) {
                showToast(getString(R.string.setting_order_open_text));
            } else {
                showToast(getString(R.string.setting_order_close_text));
            }
        }
    }

    // 关闭页面前保存用户操作
    @Override
    protected void onDestroy() {
        // The keys 3, 5 and 4 are the same codes that initVariable loads and changeSettingStyle
        // uses for the renew, order-alert and feedback rows, so each flag is read and written
        // under one key.
        super.onDestroy();
        mFCPreferencesHelper.saveUserAction(3,
                mNowRenewRemind);
        mFCPreferencesHelper.saveUserAction(5,
                mOrderAlertRemind);
        mFCPreferencesHelper.saveUserAction(4,
                mFeedbackRemind);
        //续购提醒有变化时通知主页面
        if (mNowRenewRemind != mLastRenewRemind) {
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity receives this extra as the signal that the renew setting changed.
            intent.putExtra("intent_setting_change", true);
            startActivity(intent);
        }
    }

    @Override
    protected void initView() {
        // Every row includes the same menu-item layout, so child views are looked up inside each
        // row by the shared ids common_menu_name_tv, common_menu_right_tv and the line views.
        setContentView(R.layout.setting_activity);
        setTitle(R.string.settings);
        //订单状态提醒
        View itemOrder = findViewById(R.id.setting_order_alert);

        itemOrder.setOnClickListener(this);
        itemOrder.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemOrder.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        ((TextView) itemOrder.findViewById(R.id.common_menu_name_tv)).setText(R.string.setting_order_alert_title_text);
        // The right-hand TextView of each switch row carries no text here; changeSettingStyle puts
        // the open or closed icon on its right side.
        mOrderTv = (TextView) itemOrder.findViewById(R.id.common_menu_right_tv);

        // 消息推送
        View itemFeedback = findViewById(R.id.setting_notification_feedback);
        itemFeedback.setOnClickListener(this);
        itemFeedback.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemFeedback.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        //自定义标题样式
        String firstTitle = getString(R.string.setting_notice_feedback_title_text);
        ((TextView) itemFeedback.findViewById(R.id.common_menu_name_tv))
                .setText(SystemHelper.highlightText(
                        firstTitle + getString(R.string.setting_notice_feedback_subtitle_text),
                        firstTitle.length(),
                        16,
                        getResources().getColor(R.color.text_main_color),
                        12,
                        getResources().getColor(R.color.text_third_color)));
        mFeedbackTv = (TextView) itemFeedback.findViewById(R.id.common_menu_right_tv);

        //续购提醒
        View itemRenew = findViewById(R.id.setting_renew);
        itemRenew.setOnClickListener(this);
        itemRenew.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemRenew.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        ((TextView) itemRenew.findViewById(R.id.common_menu_name_tv)).setText(R.string.setting_renew_title_text);
        mRenewTV = (TextView) itemRenew.findViewById(R.id.common_menu_right_tv);
        // 关于软件
        View itemAbout = findViewById(R.id.setting_about);

        itemAbout.setOnClickListener(this);
        itemAbout.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemAbout.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        ((TextView) itemAbout.findViewById(R.id.common_menu_name_tv)).setText(R.string.setting_about_title_text);
        // 检查软件更新
        mCheckUpdateItem = findViewById(R.id.setting_update);

        // Version label that checkNewVersion fills in once initData runs.
        mVersionTV = (TextView) mCheckUpdateItem.findViewById(R.id.common_menu_right_tv);

        mCheckUpdateItem.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        mCheckUpdateItem.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        ((TextView) mCheckUpdateItem.findViewById(R.id.common_menu_name_tv)).setText(R.string.setting_update_title_text);
        mCheckUpdateItem.setOnClickListener(this);
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // May be null when the caller put no entity; UserFragment passes its mNewVersion here,
        // which is null until an update has been reported.
        mVersionUpdateEntity = getIntent().getParcelableExtra("intent_update_version");
        mFCPreferencesHelper = new FlowCache(this);
        mLastRenewRemind = mFCPreferencesHelper
                .loadUserAction(3);
        // Both start equal, so an unchanged renew switch sends no notice from onDestroy.
        mNowRenewRemind = mLastRenewRemind;
        mOrderAlertRemind = mFCPreferencesHelper
                .loadUserAction(5);
        mFeedbackRemind = mFCPreferencesHelper
                .loadUserAction(4);
    }

    @Override
    protected void initData() {
        // Relies on the right-hand TextViews from initView and the flags from initVariable already
        // being set.
        changeSettingStyle(3);
        changeSettingStyle(5);
        changeSettingStyle(4);

        checkNewVersion();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_order_alert: //悬浮窗权限处理
                // Passes the state the user wants, the opposite of the current one; the flag
                // itself is changed inside checkOrderAlertPermission.
                checkOrderAlertPermission(!mOrderAlertRemind);
                // Analytics track
                AnalyticsHelper.trackEvent(this, "My_set_Orderstatus");
                break;
            case R.id.setting_notification_feedback:
                // The toggle is only in memory until onDestroy saves it.
                mFeedbackRemind = !mFeedbackRemind;
                changeSettingStyle(4);
                if(mFeedbackRemind) {
                    showToast(getString(R.string.setting_feedback_open_text));
                } else {
                    showToast(getString(R.string.setting_feedback_close_text));
                }
                // Analytics track
                AnalyticsHelper.trackEvent(this, "My_set_feedback");
                break;
            case R.id.setting_renew:
                mNowRenewRemind = !mNowRenewRemind;
                changeSettingStyle(3);
                if(mNowRenewRemind) {
                    showToast(getString(R.string.setting_renew_open_text));
                } else {
                    showToast(getString(R.string.setting_renew_close_text));
                }
                // Analytics track
                AnalyticsHelper.trackEvent(this, "My_set_ReOrderswitch");
                break;
            case R.id.setting_about:
                Intent i1 = new Intent();
                i1.setClass(this, AboutActivity.class);
                startActivity(i1);
                //Analytics track
                AnalyticsHelper.trackEvent(this, "My_aboutus");
                break;
            case R.id.setting_update:
                AnalyticsHelper.trackEvent(this, "My_update");
                // Either starts a network check or, when an update is already known, hands it
                // straight to the update handler.
                requestNewVersion();
                break;
            default:
                break;
        }
    }

    /**
     * Maps a setting code to its row and paints the open or closed icon from the current flag; for
     * example, type 3 with mNowRenewRemind true puts the open icon on mRenewTV. An unknown code
     * leaves targetView null, so nothing is drawn.
     */
    private void changeSettingStyle(int type) {
        TextView targetView = null;
        Drawable targetDrawable = null;
        switch (type) {
            case 3:
                targetView = mRenewTV;
                if (mNowRenewRemind) {
                    targetDrawable = getResources().getDrawable(
                            R.mipmap.setting_renew_remind_open_icon);
                } else {
                    targetDrawable = getResources().getDrawable(
                            R.mipmap.setting_renew_remind_close_icon);
                }
                break;
            case 4:
                targetView = mFeedbackTv;
                if (mFeedbackRemind) {
                    targetDrawable = getResources().getDrawable(
                            R.mipmap.setting_renew_remind_open_icon);
                } else {
                    targetDrawable = getResources().getDrawable(
                            R.mipmap.setting_renew_remind_close_icon);
                }
                break;
            case 5:
                targetView = mOrderTv;
                if (mOrderAlertRemind) {
                    targetDrawable = getResources().getDrawable(
                            R.mipmap.setting_renew_remind_open_icon);
                } else {
                    targetDrawable = getResources().getDrawable(
                            R.mipmap.setting_renew_remind_close_icon);
                }
                break;
            default:
                break;
        }

        if (targetView != null) {
            // Places the icon on the right and clears any left, top or bottom drawable on that
            // view.
            targetView.setCompoundDrawablesWithIntrinsicBounds(null, null, targetDrawable, null);
        }
    }

    private void checkNewVersion() {
        // With an update known, the label reads "update now" in red with a right arrow; otherwise
        // it reads "latest version" in gray with no drawable.
        if (mVersionUpdateEntity != null) {
            mVersionTV.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.mipmap.common_item_arrow_right), null);
            mVersionTV.setTextColor(ContextCompat.getColor(this, R.color.red_color));
            mVersionTV.setText(getString(R.string.update_now));
        } else {
            mVersionTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mVersionTV.setTextColor(ContextCompat.getColor(this, R.color.gray_color));
            mVersionTV.setText(getString(R.string.latest_version));
        }
    }

    private void requestNewVersion() {
        // With no update cached, a loading toast is shown and mFCContext is asked to check for
        // one.
        if (mVersionUpdateEntity == null) {
            showLoadingToast(getString(R.string.version_requesting_text));
            mFCContext.checkVersionUpdate(new VersionUpdateCallback() {
                @Override
                public void onVersionResult(final boolean success, final VersionUpdateEntity newVersion) {
                    // The result is acted on only after the loading toast has been dismissed, so a
                    // follow-up toast or dialog never appears beneath it.
                    hideLoadingToast(1500, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (success && newVersion != null) {
                                mVersionUpdateEntity = newVersion;
                                checkNewVersion();
                                // The second call finds mVersionUpdateEntity set and takes the
                                // else branch, so a found update is offered at once without a
                                // second network check.
                                requestNewVersion();
                            } else {
                                showToast(getString(R.string.version_not_found_text));
                            }
                        }
                    });
                }
            });
        } else {
            // Hands the known update to the application context with this activity as host.
            mFCContext.handleVersionUpdate(mVersionUpdateEntity, this, true);
        }
    }

    private void checkOrderAlertPermission(boolean toAlert) {
        // Turning off needs no permission; turning on checks overlay permission first.
        if(toAlert){
            if(!SystemHelper.canDrawOverlays(this)){
                //提示跳转到显示悬浮窗权限界面
                showConfirm(getString(R.string.vpn_order_overlay_tip), new LifecycleListener() {
                    @Override
                    public void onStart() {
                        //申请悬浮窗权限
                        SystemHelper.requestOverlayPermission(SettingActivity.this,OVERLAY_REQUEST);
                    }

                    @Override
                    public void onStop() {
                        //申请悬浮窗权限
                        SystemHelper.requestOverlayPermission(SettingActivity.this,OVERLAY_REQUEST);
                    }

                    @Override
                    public void onDestroy() {
                        //申请悬浮窗权限
                        SystemHelper.requestOverlayPermission(SettingActivity.this,OVERLAY_REQUEST);
                    }
                });
                // Returns before the flag, icon or toast change; those are applied by the result
                // callbacks once permission comes back.
                return;
            }else{
                mOrderAlertRemind = true;
            }
        }else {
            mOrderAlertRemind = false;
        }
        // Reached only when the state was actually set here, either turned off or turned on with
        // permission already granted.
        changeSettingStyle(5);
        if(mOrderAlertRemind) {
            showToast(getString(R.string.setting_order_open_text));
        } else {
            showToast(getString(R.string.setting_order_close_text));
        }

    }

}
