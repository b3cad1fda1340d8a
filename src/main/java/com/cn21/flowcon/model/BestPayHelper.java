/*
 * Wraps a PaymentTask so a worker thread can start a payment and block until the outcome is known.
 * pay sets payWaiting, hands the XML to the task and waits on this object's monitor. onPayResult
 * or cancelPay then records the outcome, clears payWaiting and calls notifyAll to release the
 * waiting thread. After pay returns, the getters report the recorded outcome.
 */
package com.cn21.flowcon.model;

import android.app.Activity;

import com.bestpay.app.PaymentTask;
import com.cn21.lib.log.Logger;

/**
 * 翼支付辅助类。
 *
 */
public class BestPayHelper {

    private Activity activity;
    private PaymentTask paymentTask;
    private boolean paySuccess = false;
    private boolean payCancelled = false;
    private boolean payWaiting = false;
    private String payMessage;

    public BestPayHelper(Activity activity) {
        this.activity = activity;
        this.paymentTask = new PaymentTask(activity);
    }

    public boolean getPayCancelled() {
        return payCancelled;
    }

    public boolean getPaySuccess() {
        return paySuccess;
    }

    public String getPayMessage() {
        return payMessage;
    }

    /**
     * 取消对应的翼支付处理。
     */
    public void cancelPay() {
        Logger.logDebug("取消微信支付任务");
        paySuccess = false;
        payCancelled = true;
        payWaiting = false;
        // notifyAll must hold this object's monitor, which is the same one pay waits on.
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * 处理翼支付请求。
     */
    public void pay(String payXML) {
        // Blocks the calling thread until onPayResult or cancelPay clears payWaiting and notifies.
        // It must run on a thread other than the one that delivers those calls.
        // 等待翼支付处理结果
        payWaiting = true;
        paymentTask.pay(payXML);
        // payWaiting is set before the task starts, so a result delivered before this block is not
        // lost: the loop sees false and never waits.
        synchronized (this) {
            while (payWaiting) {
                try {
                    Logger.logDebug("翼支付等待处理");
                    this.wait();
                    Logger.logDebug("翼支付处理结束");

                } catch (Exception e) {
                    // Any exception, including an interruption, ends the wait and keeps whatever
                    // flags were last recorded.
                    Logger.ignoreException(e);
                    payWaiting = false;
                }
            }
        }
    }

    public void onPayResult(int errorCode, String errorMessage) {
        Logger.logDebug("翼支付处理结果：" + errorMessage + "(" + errorCode + ")");
        payMessage = errorMessage + "(" + errorCode + ")";
        // -1 means success, 0 and 512 are both treated as a cancel, and every other code leaves
        // both flags false. For example, (512, "m") gives payCancelled true and payMessage
        // "m(512)".
        switch (errorCode) {
            case -1:
                paySuccess = true;
                payCancelled = false;
                break;
            case 0:
                paySuccess = false;
                payCancelled = true;
                break;
            case 512:
                Logger.logDebug("翼支付接收到的处理是已受理？");
                paySuccess = false;
                payCancelled = true; //  非正常处理按取消处理
                break;
            default:
                paySuccess = false;
                payCancelled = false;
                break;
        }
        payWaiting = false;
        // 唤醒锁定
        synchronized (this) {
            this.notifyAll();
        }
    }
}
