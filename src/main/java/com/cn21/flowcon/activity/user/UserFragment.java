/*
 * Builds the "my" tab inside MainActivity as six menu rows (phone, orders, data usage, help,
 * share, settings) and opens the matching page or dialog for each one. As an observer of
 * HomeStateObservable, update refreshes the phone row on state 1 and stores a new version on state
 * 3. The new-version badge on the settings row follows mNewVersion, and gotoSetting passes that
 * same entity to SettingActivity. Opening orders without a signed-in user starts login with
 * REQUEST_ORDER_HISTORY, and onActivityResult retries the order page when login returns RESULT_OK.
 */
package com.cn21.flowcon.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.order.OrderHistoryActivity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.VersionUpdateEntity;
import com.cn21.flowcon.ui.ShareDialog;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.vpn2.HomeStateObservable;
import com.cn21.lib.log.Logger;

import java.util.Observable;

public class UserFragment extends FCBaseFragment<MainActivity> implements View.OnClickListener {

    /**
     * Request code for the login started by gotoOrderHistory; onActivityResult matches it to
     * return to the order page.
     */
    private final int REQUEST_ORDER_HISTORY = 5;
    /**
     * Last update reported by the observable; null hides the badge and is passed on to
     * SettingActivity as is.
     */
    private VersionUpdateEntity mNewVersion;
    private ImageView mNewVersionImg;
    private TextView mPhoneTV;
    private ShareDialog mShareDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled logins are ignored, so the user stays on this tab.
        if (requestCode == REQUEST_ORDER_HISTORY && resultCode == Activity.RESULT_OK) {
            gotoOrderHistory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the share dialog if it is still showing when the fragment is destroyed.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only HomeStateObservable notifications are handled; the cast fails for any other
        // Observable.
        HomeStateObservable dataObservable = (HomeStateObservable) observable;
        switch (dataObservable.getState()) {
            case 1:
                updateUserItem();
                break;
            case 3:
                // Stored before the badge refresh, so the value is kept even when the fragment is
                // not showing and updateNewVersionFlag draws nothing.
                mNewVersion = dataObservable.getVersion();
                updateNewVersionFlag();
                break;
            default:
                break;
        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // Every row includes the shared menu-item layout, so its name, right text, extra icon and
        // line views are found by the same ids inside each row.
        View convertView = inflater.inflate(R.layout.user_fragment, container, false);
        View itemMyPhone = convertView.findViewById(R.id.my_phone);
        View itemMyOrders = convertView.findViewById(R.id.my_orders);
        View itemQryPackage = convertView.findViewById(R.id.qry_package);
        View itemHelpFeedBack = convertView.findViewById(R.id.help_feedback);
        View itemShareTo = convertView.findViewById(R.id.share_to);
        View itemSettings = convertView.findViewById(R.id.settings);
        // 设置监听器
        itemMyPhone.setOnClickListener(this);
        itemMyOrders.setOnClickListener(this);
        itemQryPackage.setOnClickListener(this);
        itemHelpFeedBack.setOnClickListener(this);
        itemShareTo.setOnClickListener(this);
        itemSettings.setOnClickListener(this);
        // 初始化控件
        mPhoneTV = (TextView) itemMyPhone.findViewById(R.id.common_menu_right_tv);
        mPhoneTV.setTextColor(getResources().getColor(R.color.text_third_color));
        // Badge on the settings row that updateNewVersionFlag shows or hides.
        mNewVersionImg = (ImageView) itemSettings.findViewById(R.id.common_menu_name_extra_iv);
        // 设置数据
        itemMyPhone.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemMyPhone.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        ((TextView) itemMyPhone.findViewById(R.id.common_menu_name_tv)).setText(R.string.my_phone);


        ((TextView) itemMyOrders.findViewById(R.id.common_menu_name_tv)).setText(R.string.my_orders);
        itemMyOrders.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemMyOrders.findViewById(R.id.common_menu_short_bottom_line).setVisibility(View.VISIBLE);


        ((TextView) itemQryPackage.findViewById(R.id.common_menu_name_tv)).setText(R.string.qry_package);
        itemQryPackage.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);


        ((TextView) itemHelpFeedBack.findViewById(R.id.common_menu_name_tv)).setText(R.string.help_feedback);
        itemHelpFeedBack.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemHelpFeedBack.findViewById(R.id.common_menu_short_bottom_line).setVisibility(View.VISIBLE);

        ((TextView) itemShareTo.findViewById(R.id.common_menu_name_tv)).setText(R.string.share_to);
        itemShareTo.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);

        ((TextView) itemSettings.findViewById(R.id.common_menu_name_tv)).setText(R.string.settings);
        itemSettings.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        itemSettings.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        return convertView;
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    protected void initData() {
        // 更新用户项和是否有新版本项
        updateUserItem();
        // The badge reflects whatever mNewVersion holds, which is null until update receives state
        // 3.
        updateNewVersionFlag();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_phone:
                mHostActivity.gotoUser();
                // Analytics track
                AnalyticsHelper.trackEvent(mHostActivity, "My_mobile");
                break;
            case R.id.my_orders:
                gotoOrderHistory();
                break;
            case R.id.qry_package:                   //我的流量
                gotoQueryFlowData();
                AnalyticsHelper.trackEvent(getContext(), "My_Datausage");
                break;
            case R.id.help_feedback:
                gotoHelp();
                // Analytics track
                AnalyticsHelper.trackEvent(mHostActivity, "My_help");
                break;
            case R.id.share_to:
                // The dialog is created once and reused; show is skipped while it is already
                // visible.
                if (mShareDialog == null) {
                    mShareDialog = new ShareDialog(mHostActivity);
                }
                if (!mShareDialog.isShowing()) {
                    mShareDialog.show();
                }
                break;
            case R.id.settings:
                gotoSetting();
                // Analytics track
                AnalyticsHelper.trackEvent(mHostActivity, "My_set");
                break;
            default:
                break;
        }
    }

    private void gotoQueryFlowData() {
        Intent i = new Intent(mHostActivity, UserMobileTrafficActivity.class);
        startActivity(i);
    }

    private void updateNewVersionFlag() {
        // Views are touched only while isShowed() is true; initData and later update calls repaint
        // from the stored fields.
        if (isShowed()) {
            if (mNewVersion != null) {
                mNewVersionImg.setImageResource(R.mipmap.setting_update_new);
                mNewVersionImg.setVisibility(View.VISIBLE);
            } else {
                mNewVersionImg.setVisibility(View.GONE);
            }
        }
    }

    private void updateUserItem() {
        if (isShowed()) {
            // Example: with no signed-in user getUser() returns null and the row reads the
            // "unlogined" text; once the user signs in, update with state 1 replaces it with the
            // phone number.
            LoginToken user = getUser();
            if (user != null) {
                mPhoneTV.setText(user.getPhoneId());
            } else {
                mPhoneTV.setText(R.string.unlogined);
            }
        }
    }

    private void gotoOrderHistory() {
        // The host may already be gone when this runs from onActivityResult, so only a debug log
        // is written.
        if (mHostActivity == null) {
            Logger.logDebug("跳转到我的订单页面失败，host activity已经被销毁");
        } else if (getUser() == null) {
            // Login is started with this fragment as the result target, so onActivityResult
            // receives REQUEST_ORDER_HISTORY.
            mHostActivity.getFlowControlApplication().startLoginForResult(this, REQUEST_ORDER_HISTORY);
        } else {
            Intent i = new Intent();
            i.setClass(mHostActivity, OrderHistoryActivity.class);
            startActivity(i);
        }
    }

    private void gotoSetting() {
        Intent i = new Intent(mHostActivity, SettingActivity.class);
        // SettingActivity reads this extra in initVariable; a null value there makes it show
        // "latest version" and check the network when that row is tapped.
        i.putExtra("intent_update_version", mNewVersion);
        startActivity(i);
    }

    private void gotoHelp() {
        startActivity(new Intent(mHostActivity, HelpFeedbackActivity.class));
    }

}
