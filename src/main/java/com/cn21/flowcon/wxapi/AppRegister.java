/*
 * On each broadcast it receives, creates a WeChat API object for the context and registers the app
 * id with it; the receiver keeps no state.
 */
package com.cn21.flowcon.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI mWxApi = WXAPIFactory.createWXAPI(context, null);
        mWxApi.registerApp("YOUR_WX_APP_ID");
    }
}
