/*
 * Delivers messages on the main looper to a VpnProxyManager held through a SoftReference; once
 * that reference is cleared, incoming messages are dropped without any action.
 */
package com.cn21.flowcon.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.SoftReference;

public class ManagerHandler extends Handler {

    private SoftReference<VpnProxyManager> managerRef;

    public ManagerHandler(VpnProxyManager manager) {
        super(Looper.getMainLooper());
        managerRef = new SoftReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        VpnProxyManager manager = managerRef.get();
        if (manager != null) {
            manager.handleMessage(msg);
        }
    }
}
