/*
 * Turns a VPN error code into a user notification, and for code 10006 possibly a dialog, when run
 * as a Runnable. The two-argument constructor marks a failure to open the VPN; its notification
 * uses the fixed id 997 and may switch the VPN setting off. The six-argument constructor carries
 * the order and app the error concerns, and its notification id is that app's uid.
 * getOrderStatusText supplies the status wording for the order-exception texts.
 */
package com.cn21.flowcon.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.log.AppUtils;

/**
 * VPN异常处理辅助
 */

public class VpnExceptionTask implements Runnable {
    private FlowControlApplication appContext;

    private String exceptionCode;

    private String orderId;

    /**
     * Used only for code 10006, where it is turned into text by getOrderStatusText.
     */
    private int orderStatus;

    /**
     * Package looked up to find the uid used as the notification id.
     */
    private String appPackage;

    private String appName;

    /**
     * 是否是开启VPN异常
     */
    private boolean isOpenFailure = false;

    /**
     * Open-failure case: the order and app fields keep their defaults of null and 0.
     */
    public VpnExceptionTask(FlowControlApplication context,
                            String code) {
        appContext = context;
        exceptionCode = code;
        isOpenFailure = true;
    }

    public VpnExceptionTask(FlowControlApplication context,
                            String code,
                            String orderId,
                            int orderStatus,
                            String appPackage, String appName) {
        appContext = context;
        exceptionCode = code;
        this.orderId = orderId;
        this.orderStatus = orderStatus;
        this.appPackage = appPackage;
        this.appName = appName;
        isOpenFailure = false;
    }

    @Override
    public void run() {
        // Without an application or a code nothing is shown.
        if (appContext == null || exceptionCode == null) return ;

        if (isOpenFailure) {
            String title = appContext.getString(
                    R.string.vpn_notification_open_fail_text, exceptionCode);
            String message = appContext.getString(
                    R.string.vpn_notification_default_hint_text);

            // Codes 10008, 10010 and 10009 swap in their own message, and 10009 its own title too.
            // Any other code keeps the default message, with the code shown in the title.
            if (TextUtils.equals(exceptionCode, "10008")) {
                // VPN被占用
                message = appContext.getString(R.string.vpn_notification_occupancy_hint_text);
            } else if (TextUtils.equals(exceptionCode, "10010")) {
                message = appContext.getString(R.string.vpn_notification_remove_text);
            } else if (TextUtils.equals(exceptionCode, "10009")) {
                title = appContext.getString(R.string.vpn_notification_user_title_text);
                message = appContext.getString(R.string.vpn_notification_user_hint_text);
            }

            NotificationHelper.showNotification(appContext, title, title, message,
                    997);
            // The VPN setting is left on only for code 10010.
            if (!TextUtils.equals(exceptionCode, "10010")) {
                appContext.setVpnEnabled(false);
            }
        } else {
            String title = null, message = null;
            // Codes 10007 and 10006 have their own title and message. Any other code uses the
            // unavailable text with the app name and code.
            if (TextUtils.equals(exceptionCode, "10007")) {
                // 冻结
                title = appContext.getString(R.string.vpn_notification_app_unpass_text,
                        appName, exceptionCode);
                message = appContext.getString(R.string.vpn_notification_frozen_hint_text);
            } else if (TextUtils.equals(exceptionCode, "10006")) {
                // 订单状态异常
                title = appContext.getString(R.string.vpn_notification_order_exception_text,
                        appName, getOrderStatusText(appContext, orderStatus));
                message = appContext.getString(R.string.vpn_notification_work_fail_content_text);
                // 弹出提醒框
                final FlowCache preferencesHelper = new FlowCache(appContext);
                // The dialog appears only while user action 5 loads as true. onStop stores false,
                // so after the dialog has stopped, later 10006 errors only post the notification.
                if (preferencesHelper.loadUserAction(5)) {
                    // 显示弹出对话框
                    FlowUtils.showSystemDialog(appContext,
                            appContext.getString(R.string.app_name) +
                            appContext.getString(R.string.default_dialog_title_text),
                            appContext.getString(R.string.vpn_order_exception_remind_text,
                                    appName, getOrderStatusText(appContext, orderStatus)),
                            appContext.getString(R.string.dialog_not_notice_text),
                            appContext.getString(R.string.default_dialog_confirm_text),
                            new LifecycleListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onStop() {
                                    preferencesHelper.saveUserAction(5, false);
                                }

                                @Override
                                public void onDestroy() {

                                }
                            });
                }
            } else {
                // 不可用
                title = appContext.getString(R.string.vpn_notification_app_unpass_text,
                        appName, exceptionCode);
                message = appContext.getString(R.string.vpn_notification_wait_try_hint_text);
            }

            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
                // An app that cannot be resolved gives id 0. Otherwise errors for the same app
                // share its uid as the id, separate from the 997 used for open failures.
                ApplicationInfo applicationInfo = AppUtils.getApplicationInfo2(appContext, appPackage);
                int appId = applicationInfo == null ? 0 : applicationInfo.uid;

                NotificationHelper.showNotification(appContext, title,
                        title, message, appId);
            }
        }
    }

    /**
     * Maps statuses 1, 2 and 4 to 9 to their resource text. Status 3, any other value or a null
     * context falls through to the fixed fallback text.
     */
    private String getOrderStatusText(Context context, int orderStatus) {
        if (context != null) {
            switch (orderStatus) {
                case 1: {
                    return context.getString(R.string.user_order_status_nopay_text);
                }
                case 2: {
                    return context.getString(R.string.user_order_status_wait_text);
                }
                case 4: {
                    return context.getString(R.string.user_order_status_fail_text);
                }
                case 5: {
                    return context.getString(R.string.user_order_status_expire_text);
                }
                case 6: {
                    return context.getString(R.string.user_order_status_consume_text);
                }
                case 7: {
                    return context.getString(R.string.user_order_status_cancel_text);
                }
                case 8: {
                    return context.getString(R.string.user_order_status_close_text);
                }
                case 9: {
                    return context.getString(R.string.user_order_status_refund_text);
                }
                default:
                    break;
            }
        }

        return "使用异常";
    }
}
