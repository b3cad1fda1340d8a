// Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.lib): sign-in callbacks.
package cn.com.chinatelecom.account.lib.auth;

import cn.com.chinatelecom.account.lib.model.AuthResultModel;

public interface AuthResultListener {
    void onSuccess(AuthResultModel model);

    void onFail(AuthResultModel model);

    void onCustomDeal();
}
