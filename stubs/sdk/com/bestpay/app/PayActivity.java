// Stand-in for the BestPay SDK's pay page: it answers at once with resultCode 0 (cancelled by the
// user) unless a test sets resultCode (-1 = paid).
package com.bestpay.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    public static volatile int resultCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int code = getIntent().getStringExtra("order") == null ? 1 : resultCode;
        setResult(code, new Intent().putExtra("result", code == -1 ? "支付成功" : code == 0 ? "用户取消" : "订单无效"));
        finish();
    }
}
