package com.cn21.lib.log;

import android.content.Context;

/**
 * Network type checks (the same as {@link AppUtils}'s).
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isMobileNetwork(Context context) {
        return AppUtils.isMobileNetwork(context);
    }

    public static boolean isWifiNetwork(Context context) {
        return AppUtils.isWifiNetwork(context);
    }
}
