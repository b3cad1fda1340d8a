/*
 * An overflow menu for WebViewActivity with up to three items: share, reload, and open in an
 * external browser. The constructor stores the share data and flags, then initView inflates the
 * layout and hides items that cannot be used. The share item is hidden unless the URL, title and
 * content are all non-empty. The browser item is hidden unless canOpenOutside is set. showBelow
 * drops the menu under an anchor with its right edge aligned to the anchor's. onClick closes the
 * menu, then calls the activity's reload, opens the share popup, or starts an ACTION_VIEW intent
 * for the share URL.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.util.ShareHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

/**
 * 为WebViewActivity提供菜单
 *
 */
public class WebMenuPopup extends ShadePopupWindow implements View.OnClickListener{

    /**
     * In dp; initView converts it to pixels.
     */
    private final int popupWidth = 200;

    /**
     * In pixels; it is passed negated, so the menu is raised by 18 px and overlaps its anchor.
     */
    private final int yOffset = 18;

    private boolean addFlowcon = true;

    private boolean canOpenOutside = false;

    private String shareUrl;

    private String shareTitle;

    private String shareContent;

    private String shareIconUrl;

    private WebViewActivity activity;


    /**
     * 该菜单提供分享、刷新和使用外部浏览器打开
     * @param context 父activity
     * @param url 文档url
     * @param title 分享标题
     * @param content 分享内容
     * @param iconUrl 分享icon地址
     * @param canOpenOutside 是否显示使用外部浏览器打开
     */
    public WebMenuPopup(final WebViewActivity context, final String url, final String title, final String content, final String iconUrl, final boolean addFlowcon, final boolean canOpenOutside) {
        super(context);
        activity = context;
        shareUrl = url;
        shareTitle = title;
        shareContent = content;
        shareIconUrl = iconUrl;
        this.addFlowcon = addFlowcon;
        this.canOpenOutside = canOpenOutside;
        initView();
    }

    /**
     * Variant without share data: every share field is null, so initView hides the share item and
     * its divider, and addFlowcon is false.
     */
    public WebMenuPopup(final WebViewActivity context, final boolean canOpenOutside){
        this(context, null, null, null, null, false, canOpenOutside);
    }

    private void initView(){
        //加载菜单布局
        View root = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.web_menu_popup_window, null);
        int width = AppUtils.dp2px(activity.getResources(), popupWidth);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        setContentView(root);
        setWidth(width);
        setHeight(height);

        TextView share = (TextView) root.findViewById(R.id.popup_window_web_share);
        View shareLine = root.findViewById(R.id.popup_window_web_share_line);
        TextView refresh= (TextView) root.findViewById(R.id.popup_window_web_refresh);
        View refreshLine = root.findViewById(R.id.popup_window_web_refresh_line);
        TextView openwithexternalbrowse = (TextView) root.findViewById(R.id.popup_window_web_brower);
        share.setOnClickListener(this);
        refresh.setOnClickListener(this);
        openwithexternalbrowse.setOnClickListener(this);
        setOutsideTouchable(true);
        if(TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(shareTitle) || TextUtils.isEmpty(shareContent)){
            share.setVisibility(View.GONE);
            shareLine.setVisibility(View.GONE);
        }
        // The browser item and the refresh divider are hidden together. The refresh item itself
        // always stays visible.
        if(!canOpenOutside){
            openwithexternalbrowse.setVisibility(View.GONE);
            refreshLine.setVisibility(View.GONE);
        }
    }

    public void showBelow(View v){
        // Repeated calls while the menu is open are ignored. The x offset right-aligns the menu:
        // for a 48 px anchor and a 400 px menu (200 dp at density 2), the menu starts 352 px left
        // of the anchor's left edge.
        if(!isShowing())
            super.showAsDropDown(v, v.getWidth() - getWidth(), -yOffset);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()){
            case R.id.popup_window_web_refresh:
                activity.reloadWebPage();
                break;
            case R.id.popup_window_web_share:
                // Null titles or contents become empty strings before Html.fromHtml. fromHtml
                // strips the markup, so the share popup receives plain text.
                shareTitle = (shareTitle == null ? "" : shareTitle);
                shareContent = (shareContent == null ? "" : shareContent);

                ShareHelper.showSharePopup(activity, activity.findViewById(R.id.fc_web_root),
                        shareUrl, Html.fromHtml(shareTitle).toString(), Html.fromHtml(shareContent).toString(), shareIconUrl, addFlowcon, true);
                break;
            case R.id.popup_window_web_brower:
                try {
                    // The application context is used together with FLAG_ACTIVITY_NEW_TASK, which
                    // Android requires when an activity is started from a non-activity context.
                    Context contex = activity.getApplicationContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(shareUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    contex.startActivity(intent);

                }catch (Exception e){
                    // Failures, such as no installed app being able to handle the URL, are logged
                    // rather than propagated, so the menu stays closed without crashing.
                    Logger.logWithException("使用外部浏览器打开分享地址失败", e);
                }
                break;
            default:
                break;
        }
    }
}
