/*
 * A dialog offering four share targets, two sent through sendWeChatMessage and two through
 * shareToQq, plus a close button. init wires every button to this dialog's onClick and replaces
 * the built-in share texts with those from the loaded app config. onClick closes the dialog, logs
 * a generic share event, and then sends the share-page URL and logo URL to the chosen target. Both
 * URLs are built on the network controller's base URL. The text set sent depends on the button,
 * and each target logs its own event.
 */
package com.cn21.flowcon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.ShareHelper;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity = null;

    //微信好友、QQ好友分享时使用
    private String shareTitle = "【推荐】流量控";
    /**
     * These are defaults only: init overwrites all three fields from the config before any button
     * can be clicked.
     */
    private String shareContent = "流量全降价？\n下载流量控!巨惠流量，任性上网；专属流量，由你掌控！争当流量达人，你的流量你做主!";

    //微信朋友圈、QQ空间分享时使用
    private String circleShareContent = "推荐流量控！专属流量，钜惠连连，等你来拿。争当流量达人，让流量从此与众不同！";

	public ShareDialog(Activity context) {
		super(context);
        init(context);
	}

    private void init(Activity context) {
        activity = context;
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_friend);
        findViewById(R.id.share_weixinhaoyou).setOnClickListener(this);
        findViewById(R.id.share_weixinpengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qqhaoyou).setOnClickListener(this);
        findViewById(R.id.share_qqkongjian).setOnClickListener(this);
        findViewById(R.id.dialog_share_close).setOnClickListener(this);

        AppConfig fcConfigEntity = FlowUtils.loadConfig(context);
        shareTitle = fcConfigEntity.getShareTitle();
        shareContent = fcConfigEntity.getShareRemark();
        circleShareContent = fcConfigEntity.getShareAbstract();
    }

	@Override
	public void onClick(View v) {
        // Dismissal happens before the id is examined, so every button closes the dialog. The
        // My_share event below is logged for every button, the close button included.
        this.dismiss();
        AnalyticsHelper.trackEvent(activity,"My_share");
		switch (v.getId()) {
        // The int argument 0 marks the friend case and 1 the circle case. Friend shares send the
        // title and the content. Circle shares send only the circle text as the title, with an
        // empty content.
        case R.id.share_weixinhaoyou:
            ShareHelper.sendWeChatMessage(activity,0, NetworkController.getInstance(activity).getBaseUrl() + "/vpn/api/common/querySharePage.do", shareTitle, shareContent, NetworkController.getInstance(activity).getBaseUrl() + "/img/logo120.png",true);
            AnalyticsHelper.trackEvent(activity, "My_wechatfriends");
            break;
        case R.id.share_weixinpengyouquan:
            ShareHelper.sendWeChatMessage(activity,1, NetworkController.getInstance(activity).getBaseUrl() + "/vpn/api/common/querySharePage.do", circleShareContent, "", NetworkController.getInstance(activity).getBaseUrl() + "/img/logo120.png",true);
            AnalyticsHelper.trackEvent(activity, "My_wechatspace");
            break;
        case R.id.share_qqhaoyou:
            ShareHelper.shareToQq(activity,0, NetworkController.getInstance(activity).getBaseUrl() + "/vpn/api/common/querySharePage.do", shareTitle, shareContent, NetworkController.getInstance(activity).getBaseUrl() + "/img/logo120.png");
            AnalyticsHelper.trackEvent(activity, "My_qqfriends");
            break;
        case R.id.share_qqkongjian:
            ShareHelper.shareToQq(activity,1, NetworkController.getInstance(activity).getBaseUrl() + "/vpn/api/common/querySharePage.do", circleShareContent, "", NetworkController.getInstance(activity).getBaseUrl() + "/img/logo120.png");
            AnalyticsHelper.trackEvent(activity, "My_qqspace");
            break;
		case R.id.dialog_share_close:
			// The close button reaches this cancel only after the dismiss at the top of onClick
			// has already run.
			cancel();
			break;
		}
	}
}
