/*
 * Shows the outcome of an order or a free-package claim, read as a Parcelable extra under
 * "intent_order_result". initData builds either the success or the failure layout and then sets
 * the toolbar title according to whether the package was free. Both layouts route their home
 * button through onBackPressed and call handleDetail, which adds a link to
 * OrderResultDetailActivity when several bind results include a failure. The success layout also
 * offers sharing, whose link and text getWholeShareUrl and getFinalShareContent build from the
 * chosen package, the bound apps and the current user. It also starts an arrow animation that
 * onDestroy stops, and flags the shared context for a refresh.
 */
package com.cn21.flowcon.activity.order;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.ShareHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.BindResultDetailEntity;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.lib.log.Logger;

import java.util.Collections;

public class OrderResultActivity extends FCBaseActivity {
    /**
     * Order outcome read in initVariable; the layout choice, the titles, the share data and the
     * detail link all come from it.
     */
    private OrderFinalResultEntity mOrderResult;
    /**
     * Taken from the helper title's bottom compound drawable in handleSuccess; it stays null on
     * the failure layout, which is why onDestroy checks it.
     */
    private AnimationDrawable mArrowAnimationDrawable;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only set when the success layout was built and its helper title carries a bottom
        // drawable.
        if (mArrowAnimationDrawable != null) {
            mArrowAnimationDrawable.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // The home buttons of both layouts call this method, so they follow the same rule;
        // finish() runs in both cases.
        if (mOrderResult.isHandleSuccess()) {// 业务办理成功时返回首页，否则直接返回上一级
            Intent intent = new Intent(this, MainActivity.class);
            // Index 0 is passed as-is under the key "intent_fragment_index" for MainActivity.
            intent.putExtra("intent_fragment_index", 0);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void initData() {
        // Each branch calls setContentView with its own layout, so every findViewById that follows
        // only finds views of that layout.
        if (mOrderResult.isHandleSuccess()) { // 全部业务都办理成功了
           handleSuccess();
        } else { // 有业务失败了
            handleFail();
        }
        // The title depends only on whether the package was free, not on success or failure.
        if (mOrderResult.isPayFree()) {
            setTitle(getString(R.string.receive_free_result_toolbar_text));
        } else {
            setTitle(getString(R.string.order_result_toolbar_text));
        }
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // gotoDetail forwards this same object under this same key to the detail screen.
        mOrderResult = getIntent().getParcelableExtra("intent_order_result");
        if (mOrderResult == null) {
            finish();
        }
    }

    @Override
    protected void initView() {

    }

    /**
     * Appends query parameters for the chosen package, the successfully bound apps and the current
     * user to url. It returns url unchanged when url is null or when an exception is thrown, which
     * is logged. For example, a base url with a package and a user gives
     * "base?packageFullName=…&…&province=…&mobile=…".
     */
    private String getWholeShareUrl(String url) {
        try {
            if (url != null) {
                StringBuilder result = new StringBuilder(url); // 最终拼接的Url
                StringBuilder bindApps = new StringBuilder(); // 应用包名
                StringBuilder bindAppNames = new StringBuilder(); // 应用名字
                // With no order result, only the user parameters can be added.
                if (mOrderResult != null) {
                    // Only successfully bound apps are listed (none when the order binds none). Every
                    // entry, including the last, is followed by "|", so two apps give "a|b|".
                    for (BindResultDetailEntity bindResult : mOrderResult.getBindResultList() == null
                            ? Collections.<BindResultDetailEntity>emptyList() : mOrderResult.getBindResultList()) {
                        if (bindResult.isBindSuccess()) {
                            bindApps.append(bindResult.getAppPackageName());
                            bindApps.append("|");
                            bindAppNames.append(bindResult.getAppName());
                            bindAppNames.append("|");
                        }
                    }

                    // The money unit is appended to each price before encoding, so a price of 10
                    // is sent as "10" followed by the unit text.
                    FlowPackageEntity chosen = mOrderResult.getChosenPackage();
                    String moneyUnit = getString(R.string.common_money_unit_text);
                    // Without a chosen package this whole block is skipped, including bindApps and
                    // bindAppNames, even when the bind list has entries.
                    if (chosen != null) {
                        result.append("?packageFullName=");
                        result.append(Uri.encode(chosen.getShowName()));
                        result.append("&packageName=");
                        result.append(Uri.encode(chosen.getName()));
                        result.append("&bindApps=");
                        result.append(Uri.encode(bindApps.toString()));
                        result.append("&bindAppNames=");
                        result.append(Uri.encode(bindAppNames.toString()));
                        result.append("&size=");
                        result.append(Uri.encode(chosen.getPackageSizeString()));
                        result.append("&price=");
                        result.append(Uri.encode(chosen.getPrice() + moneyUnit));
                        result.append("&normalPrice=");
                        result.append(Uri.encode(chosen.getStandardPrice() + moneyUnit));
                        // The promotion parameter is only added when the promotion text is
                        // non-empty.
                        if (!TextUtils.isEmpty(chosen.getPromotion())) {
                            result.append("&promotion=");
                            result.append(Uri.encode(chosen.getPromotion()));
                        }
                    }
                }

                LoginToken loginToken = mFCContext.getCurrentUser();
                if (loginToken != null) {
                    // Uses "?" when the string built so far has no query yet; a "?" already in the
                    // passed url, or one added by the package block, makes this "&".
                    result.append(result.indexOf("?") < 0 ? "?province=" : "&province=");
                    result.append(Uri.encode(loginToken.getProvinceName()));
                    result.append("&mobile=");
                    // The phone id is passed through SystemHelper.maskMobile before encoding
                    // rather than sent as read.
                    result.append(Uri.encode(SystemHelper.maskMobile(loginToken.getPhoneId())));
                }

                // url is only replaced once the whole string is built, so an exception earlier
                // leaves the caller with the bare input url.
                url = result.toString();
            }
        } catch (Exception e) {
            Logger.logWithException("生成订购成功分享地址失败", e);
        }

        return url;
    }

    /**
     * Fills the #…# placeholders of a share template. replaceAll reads the replacement as a regex
     * replacement string, so a "$" or "\" in a value is treated as a group reference or escape.
     * Any exception is logged, and the content replaced up to that point is returned.
     */
    private String getFinalShareContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                FlowPackageEntity chosen = mOrderResult.getChosenPackage();
                // Without a chosen package the template is returned with all of its placeholders
                // untouched.
                if (chosen != null) {
                    content = content.replaceAll("#packageName#", chosen.getName());
                    content = content.replaceAll("#packageFullName#", chosen.getShowName());
                    content = content.replaceAll("#packageSize#", chosen.getPackageSizeString());
                    content = content.replaceAll("#normalPrice#", chosen.getStandardPrice() + getString(R.string.common_money_unit_text));
                    content = content.replaceAll("#salePrice#", chosen.getPrice() + getString(R.string.common_money_unit_text));
                    LoginToken loginToken = mFCContext.getCurrentUser();
                    if (loginToken != null) {
                        content = content.replaceAll("#provinceName#", loginToken.getProvinceName());
                    } else {
                        // Without a logged-in user the province placeholder becomes an empty
                        // string.
                        content = content.replaceAll("#provinceName#", "");
                    }

                    StringBuilder bindApps = new StringBuilder(""); // 应用包名
                    StringBuilder bindAppNames = new StringBuilder(""); // 应用名字
                    // When the bind list is null, the two app placeholders below are still
                    // replaced, with empty strings.
                    if (mOrderResult.getBindResultList() != null) {
                        for (BindResultDetailEntity bindResult : mOrderResult.getBindResultList()) {
                            if (bindResult.isBindSuccess()) {
                                bindApps.append(bindResult.getAppPackageName());
                                // Entries are joined with "、"; two apps "a" and "b" first give
                                // "a、b、", and the trailing separator is then removed.
                                bindApps.append("、");
                                bindAppNames.append(bindResult.getAppName());
                                bindAppNames.append("、");
                            }
                        }

                        // "、" is a single char, so deleteCharAt drops exactly the trailing
                        // separator; this is skipped when no app bound successfully.
                        if (bindApps.length() > 0) {
                            bindApps.deleteCharAt(bindApps.length() - 1);
                        }

                        if (bindAppNames.length() > 0) {
                            bindAppNames.deleteCharAt(bindAppNames.length() - 1);
                        }
                    }

                    content = content.replaceAll("#appName#", bindAppNames.toString());
                    content = content.replaceAll("#appPackageName#", bindApps.toString());
                }
            } catch (Exception e) {
                Logger.logWithException("将文案替换为最终文案的时候发生异常", e);
            }
        }
        return content;
    }

    /**
     * Forwards the whole result under the key that OrderResultDetailActivity reads.
     */
    private void gotoDetail() {
        Intent i = new Intent(this, OrderResultDetailActivity.class);
        i.putExtra("intent_order_result", mOrderResult);
        startActivity(i);
    }

    private void handleSuccess() {
        setContentView(R.layout.order_result_success_activity);

        TextView title = (TextView) findViewById(R.id.order_result_title_tv);
        title.setTextColor(getResources().getColor(R.color.green_color));
        // Places the success icon above the title text.
        title.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.order_result_success), null, null);
        if (mOrderResult.isPayFree()) {
            title.setText(R.string.result_free_success_text);
        } else {
            title.setText(R.string.result_order_success_text);
        }

        TextView memoTv = (TextView) findViewById(R.id.order_result_memo_tv);
        // The memo view is only made visible when the chosen package has a non-empty memo;
        // otherwise it keeps the visibility the layout gives it.
        if (mOrderResult.getChosenPackage() != null && !TextUtils.isEmpty(mOrderResult.getChosenPackage().getMemo())) {
            memoTv.setVisibility(View.VISIBLE);
            memoTv.setText(getString(R.string.order_result_memo_text, mOrderResult.getChosenPackage().getMemo()));
        }

        TextView description = (TextView) findViewById(R.id.order_result_description_tv);
        description.setText(getString(R.string.order_result_success_tip_text));

        // 首页按钮
        TextView homeBtn = (TextView) findViewById(R.id.order_result_home_btn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //分享按钮
        TextView shareBtn = (TextView) findViewById(R.id.order_result_share_btn);
        // The share button only appears when the loaded config has order-share settings; config is
        // final so that the click listener can read it.
        final AppConfig config = FlowUtils.loadConfig(mFCContext);
        if (config != null && config.getOrderShare() != null) {
            shareBtn.setVisibility(View.VISIBLE);

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.trackEvent(OrderResultActivity.this, "sucorder_My");

                    // The link, title and text are built on each click, so they use the user
                    // logged in at that moment; the title and remark templates both go through
                    // getFinalShareContent.
                    String shareUrl = getWholeShareUrl(NetworkController.getInstance(mFCContext).getServerUrl(R.string.share_base_url) + "/weixinshare/jsp/share/fxindex.jsp");
                    String logo = NetworkController.getInstance(mFCContext).getDefaultBaseUrl() + "/img/logo120.png";
                    String wholeTitle = getFinalShareContent(config.getOrderShare().shareTitle);
                    String content = getFinalShareContent(config.getOrderShare().remark);
                    // The popup is anchored to the root layout; the two boolean flags are passed
                    // through to ShareHelper as they are.
                    ShareHelper.showSharePopup(OrderResultActivity.this, findViewById(R.id.order_result_root_ll),
                            shareUrl, wholeTitle, content, logo, false,true);
                }
            });
        } else {
            shareBtn.setVisibility(View.GONE);
        }

        // 助手入口
        TextView assistBtn = (TextView) findViewById(R.id.order_result_help_btn);
        assistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(OrderResultActivity.this, "sucorder_helper");

                Intent i = new Intent(OrderResultActivity.this, WebViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("WEB_URL", NetworkController.getInstance(OrderResultActivity.this).buildUrl("/jsp/mine/question/hotQues.jsp"));
                i.putExtras(extras);
                OrderResultActivity.this.startActivity(i);
            }
        });

        //QQ客服
        TextView customBtn = (TextView) findViewById(R.id.order_result_custom_btn);
        customBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(OrderResultActivity.this, "sucorder_qq");

                // Shows a toast when openQqScan returns false.
                if (!ShareHelper.openQqScan(OrderResultActivity.this)) {
                    showToast(getString(R.string.qq_uninstalled), Toast.LENGTH_LONG);
                }
            }
        });

        // 设置三角型箭头的动画
        TextView helperTitle = (TextView) findViewById(R.id.order_result_helper_title_tv);
        // getCompoundDrawables returns left, top, right and bottom, so index 3 is the bottom
        // drawable; it is cast to AnimationDrawable whenever it is present.
        Drawable[] arr = helperTitle.getCompoundDrawables();
        if (arr[3] != null) {
            mArrowAnimationDrawable = (AnimationDrawable) arr[3];
            mArrowAnimationDrawable.start();
        }

        handleDetail((TextView) findViewById(R.id.order_result_detail_tv));

        // Asks the shared context for a refresh, so other screens show the new order.
        mFCContext.setRefreshNeeded(true);
    }

    /**
     * Failure layout: there is no share button and no animation, so mArrowAnimationDrawable stays
     * null and no refresh is requested.
     */
    private void handleFail() {
        setContentView(R.layout.order_result_fail_activity);
        TextView title = (TextView) findViewById(R.id.order_result_title_tv);
        title.setTextColor(getResources().getColor(R.color.red_color));
        title.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.order_result_fail), null, null);
        if (mOrderResult.isPayFree()) {
            title.setText(R.string.result_free_fail_text);
        } else {
            title.setText(R.string.result_order_fail_text);
        }

        TextView homeBtn = (TextView) findViewById(R.id.order_result_home_btn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView description = (TextView) findViewById(R.id.order_result_description_tv);

        // The base tip depends on free versus paid; a non-empty description from the result is
        // then appended on a new line.
        if (mOrderResult.isPayFree()) {
            description.setText(getString(R.string.order_result_receive_failed_tip_text));
        } else {
            description.setText(getString(R.string.order_result_failed_tip_text));
        }
        if (!TextUtils.isEmpty(mOrderResult.getDescription())) {
            description.append("\n" + mOrderResult.getDescription());
        }

        TextView onlineConsultTv = (TextView) findViewById(R.id.order_result_online_consult_tv);
        onlineConsultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowUtils.openFeedback(OrderResultActivity.this);
                AnalyticsHelper.trackEvent(OrderResultActivity.this, "exception_online");
            }
        });

        TextView qqConsultTv = (TextView) findViewById(R.id.order_result_qq_consult_tv);
        qqConsultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ShareHelper.openQqScan(OrderResultActivity.this)){
                    showToast(getString(R.string.qq_uninstalled), Toast.LENGTH_LONG);
                }
                // The event is tracked after the attempt, whether or not QQ could be opened.
                AnalyticsHelper.trackEvent(OrderResultActivity.this, "exception_qq");
            }
        });

        handleDetail((TextView) findViewById(R.id.order_result_detail_tv));

    }

    /**
     * 绑定结果多于一个且有失败项时，显示详情文案
     *
     * @param detail 详情文案控件
     */
    private void handleDetail(final TextView detail) {
        // With no detail view, or a null or empty bind list, it returns and leaves the view as the
        // layout sets it.
        if(detail == null
                || mOrderResult.getBindResultList() == null
                || mOrderResult.getBindResultList().isEmpty()){
            return;
        }

        // For example, 3 bind results with 1 success give failCount 2; a single result never shows
        // the link, even when it failed.
        int failCount = mOrderResult.getBindResultList().size() - mOrderResult.getSuccessCount();
        if (mOrderResult.getBindResultList().size() > 1  && failCount > 0) {
            detail.setVisibility(View.VISIBLE);

            // part1 is formatted with failCount; only part2 is styled and made clickable.
            String part1 = getString(R.string.order_result_detail_part1_text, failCount);
            String part2 = getString(R.string.order_result_detail_part2_text);

            SpannableString s = new SpannableString(part1 + part2);

            // The span covers [part1.length(), part1.length() + part2.length()), which is exactly
            // the part2 text.
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Logger.logDebug("点击订购详情");
                    gotoDetail();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.app_theme_color));
                    ds.setUnderlineText(true);
                }
            }, part1.length(), part1.length() + part2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            detail.setText(s);
            // The view-level listener opens the same detail screen and also tracks the
            // "order_checkfaillist" event, which the span's onClick does not.
            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoDetail();
                    AnalyticsHelper.trackEvent(OrderResultActivity.this, "order_checkfaillist");
                }
            });
        }
    }

}
