// Stand-in for the WeChat SDK (com.tencent.mm.sdk). WeChat counts as installed when the package
// manager knows "com.tencent.mm". A sent request goes to WeChat as an intent (action SEND_ACTION, the request's
// fields as extras), and comes back, as from WeChat, to the app's
// <package>.wxapi.WXPayEntryActivity; a payment comes back cancelled (errCode -2) unless a test
// sets payErrCode.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String SEND_ACTION = "com.tencent.mm.sdk.SEND_REQ";
    /** The errCode WeChat answers a payment with: -2 = cancelled by the user. */
    public static volatile int payErrCode = -2;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    app.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            @Override
            public boolean openWXApp() {
                Intent intent = app.getPackageManager().getLaunchIntentForPackage(WX_PACKAGE);
                if (intent == null) return false;
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req == null || !isWXAppInstalled()) return false;
                Bundle request = new Bundle();
                req.toBundle(request);
                try {
                    app.startActivity(new Intent(SEND_ACTION).setPackage(WX_PACKAGE).putExtras(request)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // WeChat itself is not on this machine: its answer below stands for it.
                }
                // Every answer goes to WXPayEntryActivity here; the real SDK sends answers to
                // requests other than payments to WXEntryActivity.
                final Intent back = new Intent().setComponent(new ComponentName(app.getPackageName(),
                        app.getPackageName() + ".wxapi.WXPayEntryActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("_wxapi_command_type", req.getType())
                        .putExtra("_wxapi_baseresp_errcode", req.getType() == 5 ? payErrCode : 0)
                        .putExtra("_wxapi_baseresp_errstr", req.getType() == 5 && payErrCode == -2 ? "cancel" : null);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        app.startActivity(back);
                    }
                });
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || handler == null || !intent.hasExtra("_wxapi_command_type")) return false;
                // This is always a plain BaseResp, where the real SDK builds the typed response
                // for the command.
                BaseResp resp = new BaseResp(intent.getIntExtra("_wxapi_command_type", 0));
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
                resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
