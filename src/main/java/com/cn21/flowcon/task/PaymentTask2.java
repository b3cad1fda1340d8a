/*
 * Runs one order payment on a background thread and reports the outcome to a CompletionCallback.
 * The flow is: pay picks a provider by the order's pay mode and calls the matching payWith method,
 * which blocks until the provider answers. On success, pay sends a server confirmation through
 * payConfirm and waits on this task's monitor until it finishes. The confirmation callbacks and
 * cancelPayment call notifyAll on that same monitor to release the wait. resultMessage and the
 * order's success and cancel flags are filled in along the way and handed to the callback in
 * onPostExecute.
 */
package com.cn21.flowcon.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.AlipayResult;
import com.cn21.flowcon.model.BestPayHelper;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.model.WxPayHelper;
import com.cn21.flowcon.net.PayNotifyRequest;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

/**
 * 执行支付相关的操作
 */
public class PaymentTask2 extends AsyncTask<Void, Void, OrderFinalResultEntity> {

    private Activity activity;
    private OrderFinalResultEntity orderResult;
    private CompletionCallback<OrderFinalResultEntity> callback;
    /**
     * Message passed to the callback with the result. pay first sets it to the generic failure
     * text. A provider method replaces it on success or cancellation, and an exception replaces it
     * with the other-reason text.
     */
    private String resultMessage;

    private PayTask alipayTask;
    private WxPayHelper weChatPay;
    private BestPayHelper bestPay;
    /**
     * Set only in pay, on the background thread: true while a provider method runs, false before
     * the confirmation wait starts.
     */
    private boolean paying = false;

    private PayNotifyRequest payConfirm;

    public PaymentTask2(Activity activity, OrderFinalResultEntity orderResult, CompletionCallback<OrderFinalResultEntity> callback) {
        this.activity = activity;
        this.orderResult = orderResult;
        this.callback = callback;

        // Both callbacks only wake the thread blocked in pay's confirmation loop, so the wait ends
        // whether confirmation succeeds or fails. A failure is just logged.
        this.payConfirm = new PayNotifyRequest(activity) {
            @Override
            public void onResult(Void data) {//支付成功并确认后调用
                synchronized (PaymentTask2.this) {
                    PaymentTask2.this.notifyAll();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {//支付成功后确认失败时调用（仍归为支付成功）
                SystemHelper.logError("支付确认失败", errorCode, errorMessage);
                synchronized (PaymentTask2.this) {
                    PaymentTask2.this.notifyAll();
                }
            }

            @Override
            protected void redirectToLogin() {
            }
        };
    }

    /**
     * 是否正在付款
     */
    public boolean isPaying() {
        return this.paying;
    }

    /**
     * 转交翼支付支付的结果给支付对象处理
     */
    public void forwardBestPayResult(int result, String message) {
        // bestPay exists only after payWithBestPay has started, so a result forwarded before then
        // is dropped.
        if (bestPay != null) {
            bestPay.onPayResult(result, message);
        }
    }

    /**
     * 取消支付
     */
    public void cancelPayment() {
        // Cancels the provider helpers and the confirmation request, then wakes any wait in pay,
        // before cancelling the task itself.
        Logger.logDebug("取消支付流程");
        if (weChatPay != null) weChatPay.cancelPay();
        if (bestPay != null) bestPay.cancelPay();
        payConfirm.cancel();
        synchronized (this) {
            this.notifyAll();
        }
        // cancel(true) interrupts the background thread, and the task then reports through
        // onCancelled instead of onPostExecute.
        this.cancel(true);
    }

    @Override
    protected OrderFinalResultEntity doInBackground(Void... params) {
        return pay(params);
    }

    @Override
    protected void onPostExecute(OrderFinalResultEntity o) {
        // o is null when pay rejected the order for a missing order or signature; the callback
        // then gets null with the explanatory message.
        this.onPaymentFinished(o);
    }

    protected OrderFinalResultEntity pay(Void... params) {
        try {
            // A missing order or empty signature ends the payment before any provider is called.
            if (orderResult == null || TextUtils.isEmpty(orderResult.getPaySign())) {
                this.paying = false;
                this.resultMessage = "没有相关订单或签名信息，请联系工作人员";
                return null;
            }

            // The failure text and handleSuccess=false are set before dispatch. A pay mode
            // matching none of the branches therefore returns the order as failed, with no
            // confirmation request.
            this.resultMessage = activity.getString(R.string.pay_action_fail_text);
            orderResult.setHandleSuccess(false);
            this.paying = true;
            //根据支付类型选择不同的方式：7 支付宝，13 微信，6 翼支付
            if (orderResult.getPayMode() == 7) {
                payWithAlipay();
            } else if (orderResult.getPayMode() == 13) {
                payWithWeChat();
            } else if (orderResult.getPayMode() == 6) {
                payWithBestPay();
            }
            this.paying = false;

            if (orderResult.isHandleSuccess()) {//支付成功，调用服务器支付确认（确认成功和失败两种情况均认为支付成功）
                payConfirm.requestPayNotify(orderResult.getHandleOrderId(), orderResult.getPayMode());
                // Blocks until the confirmation request stops loading. Each payConfirm callback or
                // cancelPayment calls notifyAll to end a wait.
                while (payConfirm.isLoading()) {//等待支付确认
                    synchronized (this) {
                        try {
                            // Re-checking isLoading while holding the monitor lets the loop exit
                            // without waiting if the request has already finished.
                            if (!payConfirm.isLoading()) {
                                break;
                            }
                            Logger.logDebug("支付成功，等待确认接口返回");
                            this.wait();
                            Logger.logDebug("支付成功，确认接口返回完毕");
                        } catch (Exception ex) {
                            // An interrupt or other error while waiting cancels the confirmation
                            // request before the loop re-checks isLoading.
                            Logger.ignoreException(ex);
                            payConfirm.cancel();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception still returns the order, with the other-reason text as its
            // description; the success flag keeps whatever value it had when the exception was
            // thrown.
            Logger.logWithException("PayTask exception", ex);
            this.resultMessage = activity.getString(R.string.pay_action_other_reason_text);
            orderResult.setDescription(this.resultMessage);
        }

        return orderResult;
    }

    /**
     * 任务取消时的操作
     */
    @Override
    protected void onCancelled() {
        if (this.callback != null) {
            this.callback.onCancelled();
        }
    }

    /**
     * 支付结束后的操作
     */
    protected void onPaymentFinished(OrderFinalResultEntity result) {
        if (this.callback != null) {
            this.callback.onComplete(result, this.resultMessage);
        }
    }

    /**
     * 支付宝支付的处理方式
     */
    private void payWithAlipay() {

        Logger.logDebug("开始处理支付宝支付：" + orderResult.getPaySign());
        alipayTask = new PayTask(activity);
        // PayTask.pay is a blocking call, which is why it is made from doInBackground.
        String resultInfo = alipayTask.pay(orderResult.getPaySign(), true); // 调用支付接口，获取支付结果
        AlipayResult result = new AlipayResult(resultInfo);
        Logger.logDebug("支付宝支付结果：" + result.toString());

        orderResult.setPayResult(result);
        // Status "9000" is treated as success. Any other status keeps the SDK memo as the message,
        // except "6001" and "6002", which are reported as a cancellation.
        if (result.getResultStatus().equals("9000")) {
            orderResult.setHandleSuccess(true);
            this.resultMessage = activity.getString(R.string.pay_action_success_text);
        } else {
            orderResult.setHandleSuccess(false);
            this.resultMessage = result.getMemo();

            AnalyticsHelper.trackKeyPath(activity, "支付宝支付失败", "支付结果：" + this.resultMessage);
            if (result.getResultStatus().equals("6001") || result.getResultStatus().equals("6002")) {
                this.resultMessage = activity.getString(R.string.pay_action_cancel_text);
                orderResult.setHandleCanceled(true);
            }
        }
    }

    /**
     * 翼支付支付的处理方式
     */
    private void payWithBestPay() {
        Logger.logDebug("开始处理翼支付：" + orderResult.getPaySign());
        bestPay = new BestPayHelper(activity);
        bestPay.pay(orderResult.getPaySign());

        // The helper's success and cancel flags are read right after pay returns. If not
        // successful and not cancelled, the generic failure text set in pay is kept.
        orderResult.setHandleSuccess(bestPay.getPaySuccess());
        orderResult.setHandleCanceled(bestPay.getPayCancelled());
        if (!orderResult.isHandleSuccess()) {
            AnalyticsHelper.trackKeyPath(activity, "翼支付支付失败", "支付结果：" + bestPay.getPayMessage());
            if (orderResult.isHandleCanceled()) {
                this.resultMessage = activity.getString(R.string.pay_action_cancel_text);
            }
        } else {
            this.resultMessage = activity.getString(R.string.pay_action_success_text);
        }
    }

    /**
     * 微信支付的处理方式
     */
    private void payWithWeChat() {
        Logger.logDebug("开始处理微信支付：" + orderResult.getPaySign());
        weChatPay = new WxPayHelper(activity);
        weChatPay.pay(orderResult.getPaySign());

        // Same handling as the BestPay branch: flags are copied from the helper, and only success
        // or cancellation changes the message.
        orderResult.setHandleSuccess(weChatPay.isPaySuccess());
        orderResult.setHandleCanceled(weChatPay.isPayCancelled());
        if (!orderResult.isHandleSuccess()) {
            AnalyticsHelper.trackKeyPath(activity, "微信支付失败", "支付结果：" + weChatPay.getPayMsg());
            if (orderResult.isHandleCanceled()) {
                this.resultMessage = activity.getString(R.string.pay_action_cancel_text);
            }
        } else {
            this.resultMessage = activity.getString(R.string.pay_action_success_text);
        }

    }
}
