/*
 * Shares a web link. showSharePopup builds a four-target grid in a popup at the bottom of the
 * anchor's window, and a tap goes to sendWeChatMessage for the first two positions or to shareToQq
 * for the last two. WeChat is reached through its SDK request and QQ through a text ACTION_SEND
 * intent limited to the QQ package; both show a toast when the target app is missing. openQqScan
 * only launches the QQ app, and onShareResult only logs the result codes.
 */
package com.cn21.flowcon.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.flowcon.adapter.ShareGridAdapter;
import com.cn21.flowcon.model.NamedResource;
import com.cn21.flowcon.ui.ShadePopupWindow;
import com.cn21.lib.log.Logger;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享：微信通过其SDK，QQ通过ACTION_SEND交给QQ客户端
 */
public final class ShareHelper {

    private static final String QQ = "com.tencent.mobileqq";

    private ShareHelper() {
    }

    /**
     * 打开QQ（扫一扫在QQ内），未安装返回false
     */
    public static boolean openQqScan(Activity activity) {
        return SystemHelper.launchApp(activity, QQ);
    }

    /**
     * 分享弹窗：微信好友、微信朋友圈、QQ好友、QQ空间，显示在anchor所在窗口底部
     */
    public static void showSharePopup(final Activity activity, View anchor, final String url, final String title, final String content,
                                      final String iconUrl, final boolean addFlowcon, boolean dim) {
        final ShadePopupWindow popup = new ShadePopupWindow(activity);
        List<NamedResource> targets = new ArrayList<>();
        // The row order here fixes the click positions handled below: 0 and 1 are the WeChat
        // scenes, 2 and 3 the QQ ones, so reordering rows changes where each tap goes.
        int[][] items = {{R.string.share_wechat_friend_text, R.drawable.share_wechat_friend},
                {R.string.share_wechat_moments_text, R.drawable.share_wechat_moments},
                {R.string.share_qq_friend_text, R.drawable.share_qq_friend}, {R.string.share_qzone_text, R.drawable.share_qzone}};
        for (int[] item : items) {
            NamedResource target = new NamedResource();
            target.setName(activity.getString(item[0]));
            target.setResId(item[1]);
            targets.add(target);
        }
        GridView grid = new GridView(activity);
        // One column per target, so all four sit in a single row.
        grid.setNumColumns(targets.size());
        grid.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        grid.setAdapter(new ShareGridAdapter(activity).setData(targets));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before sharing, so it does not stay up behind the share
                // screen.
                popup.dismiss();
                // 0、1：微信好友、朋友圈；2、3：QQ好友、空间
                if (position < 2) {
                    sendWeChatMessage(activity, position, url, title, content, iconUrl, addFlowcon);
                } else {
                    // Subtracting 2 turns grid positions 2 and 3 into QQ scenes 0 and 1.
                    shareToQq(activity, position - 2, url, title, content, iconUrl);
                }
            }
        });
        popup.setContentView(grid);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setDimEnabled(dim);
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 通过微信SDK分享网页
     *
     * @param scene 0 好友，1 朋友圈
     */
    public static void sendWeChatMessage(Activity activity, int scene, String url, String title, String content,
                                         String iconUrl, boolean addFlowcon) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
        // With addFlowcon set, the app name is put in front: app name A and title B give A-B, and
        // an empty title gives just A. Without it the title is used as given.
        message.title = addFlowcon ? activity.getString(R.string.app_name) + (TextUtils.isEmpty(title) ? "" : "-" + title) : title;
        message.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes the transaction string differ between calls made in different
        // milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Any scene other than 1 goes to a chat session.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A false result from sendReq is taken to mean WeChat is not available, and the
        // uninstalled toast is shown.
        if (!WXAPIFactory.createWXAPI(activity, null).sendReq(req)) {
            Toast.makeText(activity, R.string.share_app_uninstalled_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param scene 0 好友，1 空间（由QQ内选择）
     */
    public static void shareToQq(Activity activity, int scene, String url, String title, String content, String iconUrl) {
        sendTo(activity, QQ, buildSend(url, title, content));
    }

    public static void onShareResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.logDebug("分享返回：" + requestCode + "," + resultCode);
    }

    private static void sendTo(Activity activity, String pkg, Intent send) {
        send.setPackage(pkg);
        // Checking for a handler first avoids the exception startActivity would throw when the
        // package is not installed or cannot take the intent.
        if (send.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.share_app_uninstalled_text, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(send);
    }

    private static Intent buildSend(String url, String title, String content) {
        StringBuilder text = new StringBuilder();
        // Example: content Hi and url u give the text Hi, a newline, then u. With no url the text
        // keeps the trailing newline, and empty parts are skipped.
        if (!TextUtils.isEmpty(content)) text.append(content).append('\n');
        if (!TextUtils.isEmpty(url)) text.append(url);
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text.toString());
    }
}
