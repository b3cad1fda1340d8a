// Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.lib.auth.CtAuth): the
// gateway sign-in takes the SIM's number (TelephonyManager line 1) and hands back the token
// "ct." + mobile + "." + md5Hex(mobile + appSecret), which the platform stand-in accepts.
package cn.com.chinatelecom.account.lib.auth;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.model.AuthResultModel;

import com.cn21.lib.log.Md5Utils;

public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    private String appSecret;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appSecret) {
        this.appSecret = appSecret;
    }

    public void openAuthActivity(Activity activity, AuthResultListener listener) {
        AuthResultModel model = new AuthResultModel();
        String mobile = null;
        try {
            mobile = ((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            model.msg = e.getMessage();
        }
        if (mobile != null && mobile.startsWith("+86")) mobile = mobile.substring(3);
        if (appSecret == null) {
            model.result = -8001;
            model.msg = "SDK未初始化";
        } else if (TextUtils.isEmpty(mobile)) {
            model.result = -8100;
            model.msg = model.msg == null ? "取号失败" : model.msg;
        } else {
            model.result = 0;
            model.msg = "success";
            model.accessToken = "ct." + mobile + "." + Md5Utils.md5Hex(mobile + appSecret);
            listener.onSuccess(model);
            return;
        }
        listener.onFail(model);
    }
}
