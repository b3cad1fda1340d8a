// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): pays an order string and answers as
// Alipay does, "resultStatus={..};result={..};memo={..}". It answers 6001 (cancelled by the user)
// unless a test sets resultStatus.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        String status = orderInfo == null || orderInfo.isEmpty() ? "4000" : resultStatus;
        String memo = "9000".equals(status) ? "" : "6001".equals(status) ? "用户中途取消" : "订单支付失败";
        return "resultStatus={" + status + "};result={" + ("9000".equals(status) ? orderInfo : "") + "};memo={" + memo + "}";
    }
}
