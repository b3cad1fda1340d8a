/*
 * Turns connectivity, package-install and close-system-dialogs broadcasts into integer codes and
 * posts them to the Handler given at construction; for installs the new package name rides along
 * as msg.obj. Network codes come from comparing the active network type with VpnProxyManager's
 * Wi-Fi flag: 100 unchanged, 101 switched, 102 disconnected; 106 marks an install and 107 the
 * recent-apps button.
 */
package com.cn21.flowcon.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cn21.lib.log.Logger;

/**
 * 网络状态广播接收器
 * 主要接收网络切换的改变
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * 上一条的信息
     */
    private int lastMessage;

    private Handler handler;

    /**
     * With a null handler every broadcast is dropped.
     */
    public NetworkStateReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 接收网络改变广播，并通知给Handler
        try {
            String action = intent.getAction();
            // Stays 0 for other actions, for connected networks that are neither mobile nor Wi-Fi,
            // and for dialog reasons other than recent apps.
            int newMsg = 0;
            String param = null;
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    int netType = activeNetInfo.getType();
                    // Example: with the Wi-Fi flag set, an active mobile network gives 101, while
                    // an active Wi-Fi network gives 100.
                    if (netType == ConnectivityManager.TYPE_MOBILE) {
                        if (VpnProxyManager.getInstance().isWifiMode()) {
                            newMsg = 101; // 由wifi的无线网络切换到移动数据网络
                        } else {
                            newMsg = 100; // 原来就是移动网络，仍未切换
                        }
                    } else if (netType == ConnectivityManager.TYPE_WIFI) {
                        if (VpnProxyManager.getInstance().isWifiMode()) {
                            // 原来是wifi，保持不变
                            newMsg = 100; // 原来就是wifi，仍未切换
                        } else {
                            // 由移动网络切换到wifi
                            newMsg = 101; // 网络切换
                        }
                    }
                } else {
                    newMsg = 102; // 网络断连
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // 应用安装，将包名进行记录
                Logger.logDebug("监听到应用安装：" + intent.getDataString());
                // The data string has the form package:name and the prefix is stripped, so
                // package:org.sample.app yields org.sample.app.
                newMsg = 106;
                // 此时安装的应用的包名
                param = intent.getDataString().replace("package:", "");
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                Logger.logDebug("监听到关闭系统弹窗事件:" + reason);
                if (TextUtils.equals(reason, "recentapps")) { // 最近使用按钮，而不是Home键
                    newMsg = 107;
                }
            }
            // Only a change of network code is forwarded, and 0 counts as a code too, so the same
            // network code passes again only after some other code was sent in between. Package
            // (106) and recent-apps (107) events are each forwarded every time.
            if (handler != null && (lastMessage != newMsg || newMsg > 102)) {
                // lastMessage starts at 0, so a first broadcast that yields 0 is not forwarded.
                lastMessage = newMsg;
                Message msg = handler.obtainMessage(newMsg);
                msg.obj = param;
                msg.sendToTarget();
            }
        } catch (Exception e) {
            // Any exception is logged, and that broadcast posts no message.
            Logger.logWithException("后台网络状态监听失败", e);
        }
    }
}
