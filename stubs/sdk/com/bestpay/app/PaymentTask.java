// Stand-in for the BestPay SDK (com.bestpay.app.PaymentTask): opens the pay page (PayActivity)
// for request code 1000; the page answers the host's onActivityResult with the extra "result".
package com.bestpay.app;

import android.app.Activity;
import android.content.Intent;

public class PaymentTask {
    private final Activity activity;

    public PaymentTask(Activity activity) {
        this.activity = activity;
    }

    public void pay(final String payXml) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, PayActivity.class).putExtra("order", payXml), 1000);
            }
        });
    }
}
