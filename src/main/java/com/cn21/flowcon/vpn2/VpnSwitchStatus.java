/*
 * Holds what the VPN switch shows: a state code, an optional title and a message. Each setter
 * assigns all three together, with code 0 for every warning, 1 for preparing and 2 for using.
 * applyState picks one setter from the current user and a state code, reaching the application
 * through the given context.
 */
package com.cn21.flowcon.vpn2;

import android.content.Context;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;

/**
 * VPN开关显示的状态类
 *
 */
public class VpnSwitchStatus {
    /**
     * Read by isDisabled and isPreparing; 0 means disabled, 1 preparing, 2 in use.
     */
    private int state;
    private CharSequence title;
    private CharSequence message;

    public boolean isPreparing() {
        return state == 1;
    }

    public boolean isDisabled() {
        return state == 0;
    }

    public int getState() {
        return state;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getMessage() {
        return message;
    }

    /**
     * 设置为未登录状态
     */
    public void setNotLoggedIn(Context context) {
        this.state = 0;
        this.title = context.getText(R.string.vpn_switch_nologin_warning_text);
        this.message = context.getText(R.string.home_switch_invalid_text);
    }
    
    /**
     * 设置为未购买服务状态
     */
    public void setNoOrder(Context context) {
        this.state = 0;
        this.title = context.getText(R.string.vpn_switch_noorder_warning_text);
        this.message = context.getText(R.string.home_switch_invalid_text);
    }
    
    /**
     * 用户类型无法使用
     */
    public void setUserNotSupported(Context context) {
        this.state = 0;
        this.title = context.getText(R.string.vpn_user_not_support_warning_text);
        this.message = context.getText(R.string.home_switch_invalid_text);
    }
    
    /**
     * 设置为平台不稳定状态
     */
    public void setPlatformBad(Context context) {
        this.state = 0;
        this.title = context.getText(R.string.vpn_switch_platform_bad_warning_text);
        this.message = context.getText(R.string.home_switch_invalid_text);
    }
    
    /**
     * 设置为未连接网络状态
     */
    public void setNoNetwork(Context context) {
        this.state = 0;
        this.title = context.getText(R.string.vpn_switch_nonetwork_warning_text);
        this.message = context.getText(R.string.home_switch_invalid_text);
    }
    
    /**
     * 当前wifi不可用
     */
    public void setWifiWarning(Context context){
        state = 0;
        this.title = context.getText(R.string.vpn_switch_wifi_warning_text);
        this.message = context.getText(R.string.home_switch_invalid_text);
    }
    
    /**
     * 当前vpn选项准备中
     */
    public void setPreparing(Context context) {
        // Preparing and using clear the title, so only the message is shown.
        state = 1;
        title = null;
        message = context.getText(R.string.home_switch_prepare_text);
    }

    /**
     * 现在vpn选项正在使用
     */
    public void setUsing(Context context) {
        state = 2;
        title = null;
        message = context.getText(R.string.home_switch_using_text);
    }

    /**
     * 设置版本不正确
     */
    public void setVersionIncorrect(Context context) {
        // Unlike the other warnings, the same text is used for both title and message.
        this.state = 0;
        this.title = context.getText(R.string.version_not_correct_text);
        this.message = context.getText(R.string.version_not_correct_text);
    }

    /**
     * The context must be an FCBaseActivity or the FlowControlApplication; any other context, or a
     * null application, leaves the fields unchanged.
     */
    public void applyState(Context context, int curState) {
        FlowControlApplication app = null;
        if(context instanceof FCBaseActivity){
            app = ((FCBaseActivity)context).getFlowControlApplication();
        } else if(context instanceof FlowControlApplication){
            app = (FlowControlApplication)context;
        }
        if (app == null) {
            return;
        }
        // Login is checked first, so with no user the status is not logged in whatever curState
        // is. Then 1 means no network, 6 preparing, 4 the Wi-Fi warning, 5 using and 3 no order;
        // any other code, such as 2, falls to version incorrect.
        if (app.getCurrentUser() == null) {
            setNotLoggedIn(context);
        } else if (curState == 1) {
            setNoNetwork(context);
        } else if (curState == 6) {
            setPreparing(context);
        } else if (curState == 4) {
            setWifiWarning(context);
        } else if (curState == 5) {
            setUsing(context);
        } else if(curState == 3) {
            setNoOrder(context);
        } else {
            setVersionIncorrect(context);
        }
    }
}
