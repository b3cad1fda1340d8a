/*
 * Drives a WeChat payment from a worker thread. pay registers a local receiver for
 * "wx_pay_action", builds a PayReq from the server's &-separated key=value string and sends it
 * through the WeChat API. It then blocks on this object's monitor until the receiver or cancelPay
 * clears payWaiting. The receiver copies the success, cancel and message extras into shared
 * fields. A failed send, or a result that is neither success nor cancel, leads to another attempt,
 * up to three in all, and then the receiver is unregistered.
 */
package com.cn21.flowcon.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cn21.lib.log.Logger;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付辅助类。
 *
 */
public class WxPayHelper {

    private Activity activity;
    private WxPayReceiver receiver;
    private boolean paySuccess = false;
    private boolean payCancelled = false;
    private boolean payWaiting = false;
    private String payMsg;

    /**
     * Counts send attempts; the loop in pay stops once the count reaches 3.
     */
    private int retryCount = 0; // 重试次数

    public WxPayHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isPayCancelled() {
        return payCancelled;
    }

    public boolean isPaySuccess() {
        return paySuccess;
    }

    /**
     * 取消对应的微信支付处理。
     */
    public void cancelPay() {
        Logger.logDebug("取消微信支付任务");
        paySuccess = false;
        payCancelled = true;
        payWaiting = false;
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * 处理微信支付请求。
     */
    public void pay(String xml) {
        // Registered before any request is sent, so a quick result broadcast is not missed.
        registerReceiver2();

        // For example, if sendReq returns false each time, retryCount goes 1, 2, 3 and the loop
        // ends with both flags false. An empty xml also returns false without sending, which still
        // uses up an attempt.
        while (!paySuccess && !payCancelled && retryCount < 3 && !Thread.currentThread().isInterrupted()) {
            retryCount++;

            if (sendPayRequest(activity, xml)) {
                // 等待微信支付处理结果
                synchronized (this) {
                    // sendPayRequest sets payWaiting before the send, so a broadcast handled
                    // before this block leaves it false and the wait is skipped. The loop also
                    // absorbs spurious wakeups.
                    while (payWaiting) {
                        try {
                            Logger.logDebug("微信支付等待处理");
                            this.wait();
                            Logger.logDebug("微信支付处理结束");

                        } catch (InterruptedException e) {
                            Logger.ignoreException(e);
                            payWaiting = false;
                            // Restoring the interrupt flag lets the outer loop's isInterrupted
                            // check stop further attempts.
                            Thread.currentThread().interrupt();
                        }
                    }
                }

            } else {
                // 微信支付申请出错，重试
                paySuccess = false;
            }
        }
        unregisterReceiver2();
    }

    /**
     * 发送微信支付参数。
     *
     * @return 是否成功
     */
    private boolean sendPayRequest(Context context, String paySign) {
        boolean result = false;
        if (!TextUtils.isEmpty(paySign)) {
            IWXAPI api = WXAPIFactory.createWXAPI(context, null);
            PayReq req = new PayReq();
            String[] params = paySign.split("&");
            String param;
            for (int i = 0, len = params.length; i < len; i++) {
                param = params[i];
                // For example, "appid=a&timestamp=9&sign=s" fills appId "a", timeStamp "9" and
                // sign "s"; any missing key leaves its request field unset.
                if (param.startsWith("appid")) {
                    req.appId = extractParam(param, "appid");
                }

                if (param.startsWith("partnerid")) {
                    req.partnerId = extractParam(param, "partnerid");
                }

                if (param.startsWith("prepayid")) {
                    req.prepayId = extractParam(param, "prepayid");
                }

                if (param.startsWith("noncestr")) {
                    req.nonceStr = extractParam(param, "noncestr");
                }

                if (param.startsWith("timestamp")) {
                    req.timeStamp = extractParam(param, "timestamp");
                }

                if (param.startsWith("sign")) {
                    req.sign = extractParam(param, "sign");
                }
            }
            // A constant value, not taken from paySign.
            req.packageValue = "Sign=WXPay";
            // 标记处理初始化
            payWaiting = true;
            // 申请通过发送请求
            result = api.sendReq(req);
            Logger.logDebug("微信支付申请发送结果：" + (result ? "成功" : "失败"));
        }
        return result;
    }

    /**
     * Callers pass only params that start with key, so indexOf returns 0. For example,
     * ("timestamp=123", "timestamp") takes substring(10) and yields "123".
     */
    private String extractParam(String value, String key) {
        String likeKey = key + "=";
        return value.substring(value.indexOf(likeKey) + likeKey.length());
    }

    /**
     * 动态注册微信支付回调广播
     */
    private void registerReceiver2() {

        // The null check prevents a second registration while a receiver is already active.
        if (receiver == null) {
            Logger.logDebug("注册微信支付回调广播");
            receiver = new WxPayReceiver();

            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("wx_pay_action"));
        }
    }

    private void unregisterReceiver2() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public String getPayMsg() {
        return payMsg;
    }

    private class WxPayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("接收到微信的广播");
            // 记录微信支付结果
            paySuccess = intent.getBooleanExtra("key_wx_pay_success", false);
            payCancelled = intent.getBooleanExtra("key_wx_pay_cancel", false);
            payMsg = intent.getStringExtra("key_wx_pay_msg");
            // 唤醒锁定
            payWaiting = false;
            // Locks the outer helper, which is the monitor pay waits on; notifying the receiver
            // itself would wake nothing.
            synchronized (WxPayHelper.this) {
                WxPayHelper.this.notifyAll();
            }
        }
    }
}
