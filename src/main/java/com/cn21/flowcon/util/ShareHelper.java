package com.cn21.flowcon.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.lib.log.Logger;

/**
 * 分享：交给微信/QQ客户端或系统分享（ACTION_SEND）
 */
public final class ShareHelper {

    private static final String WECHAT = "com.tencent.mm";
    private static final String QQ = "com.tencent.mobileqq";

    private ShareHelper() {
    }

    /**
     * 打开QQ（扫一扫在QQ内），未安装返回false
     */
    public static boolean openQqScan(Activity activity) {
        return SystemHelper.launchApp(activity, QQ);
    }

    public static void showSharePopup(Activity activity, View anchor, String url, String title, String content,
                                      String iconUrl, boolean addFlowcon, boolean dim) {
        Intent send = buildSend(activity, url, title, content, addFlowcon);
        try {
            activity.startActivity(Intent.createChooser(send, title));
        } catch (Exception ex) {
            Logger.logWithException("打开分享失败", ex);
        }
    }

    /**
     * @param scene 0 好友，1 朋友圈（由微信内选择）
     */
    public static void sendWeChatMessage(Activity activity, int scene, String url, String title, String content,
                                         String iconUrl, boolean addFlowcon) {
        sendTo(activity, WECHAT, buildSend(activity, url, title, content, addFlowcon));
    }

    /**
     * @param scene 0 好友，1 空间（由QQ内选择）
     */
    public static void shareToQq(Activity activity, int scene, String url, String title, String content, String iconUrl) {
        sendTo(activity, QQ, buildSend(activity, url, title, content, false));
    }

    public static void onShareResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.logDebug("分享返回：" + requestCode + "," + resultCode);
    }

    private static void sendTo(Activity activity, String pkg, Intent send) {
        send.setPackage(pkg);
        if (send.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.share_app_uninstalled_text, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(send);
    }

    private static Intent buildSend(Activity activity, String url, String title, String content, boolean addFlowcon) {
        if (addFlowcon) title = activity.getString(R.string.app_name) + (TextUtils.isEmpty(title) ? "" : "-" + title);
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(content)) text.append(content).append('\n');
        if (!TextUtils.isEmpty(url)) text.append(url);
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text.toString());
    }
}
