/*
 * Shows one flow package with its price and terms, lets the user pick a payment channel, creates
 * an order and runs the payment. Intent extras are read in initVariable, which also builds the two
 * network requests. initData needs the views from initView and those requests, so both must
 * already exist. It either fetches the package detail or renders at once, and updatePageStatus
 * draws the status shade or the package details. A pay tap either reuses the stored mOrderResult
 * or calls prepareNewOrder. The order callback then opens the result page or calls beginPayTask,
 * whose PaymentTask2 reports back through a callback. mChosenPackage, mPayMode, mChosenOrderId and
 * mOrderResult are shared across all these steps.
 */
package com.cn21.flowcon.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.model.OrderFinalResultEntity;
import com.cn21.flowcon.net.OrderPackageRequest;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.PackageDetailRequest;
import com.cn21.flowcon.task.PaymentTask2;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.ShareHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * 支付页面
 */
public class PaymentActivity extends FCBaseActivity {
    public static final String INTENT_FROM_CONTINUE = "intent_from_continue";
    public static final String INTENT_PAY_CANCEL = "intent_pay_cancel";

    private List<LocalAppEntity> mChosenAppList;
    private String mChosenOrderId;
    private String mPackageId;
    private FlowPackageEntity mChosenPackage;
    /**
     * Selected channel code: 7, 13 and 6 match the alipay, weixin and surfing radio buttons. -1
     * means none is chosen, which blocks paying for a priced package.
     */
    private int mPayMode = -1;
    /**
     * Set to 10000 when the detail request succeeds and to the error code on failure.
     * updatePageStatus reads it to pick the status screen when no package is available.
     */
    private int mPlatformCode = 10000;

    private PackageDetailRequest mDetailRequest;
    private OrderPackageRequest mOrderRequest;
    private PaymentTask2 mPayTask;
    /**
     * Last order returned by the server. It is kept so a later tap with the same channel and a
     * non-empty pay sign can pay again without a new order.
     */
    private OrderFinalResultEntity mOrderResult;

    private FCShadeView mShadeView;
    private TextView mChangePackageTv;
    private TextView mPayButton;
    private View mPayHeader;
    private RadioGroup mPayGroup;

    /*---------------- LifeCycle begin ----------------*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1000 is handled, and only while a pay task exists to receive the
        // result. If the extras are missing, the thrown exception is caught and passed on with
        // code 512 and its message, so the task still gets an answer.
        if (requestCode == 1000 && data != null && mPayTask != null) {
            try {
                mPayTask.forwardBestPayResult(resultCode, data.getExtras().getString("result"));
            } catch (Exception e) {
                Logger.logWithException("翼支付处理回调失败", e);
                mPayTask.forwardBestPayResult(512, e.getMessage());
            }
        }
    }

    @Override
    protected void handleRequestLogin(int resultCode, Intent data) {
        // After a successful login the pay tap is replayed. Otherwise the user goes to
        // MainActivity and this page closes.
        if (resultCode == RESULT_OK) {
            onPayClickAction();
        } else {
            Intent i = new Intent(PaymentActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Skipping super leaves the bundle empty, including view state. After re-creation the page is
     * rebuilt only from the intent extras read in initVariable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do not save any thing
    }

    @Override
    protected void onDestroy() {
        // Stops any running order request and payment before the activity goes away, so neither
        // keeps running past its screen.
        cancelAllPayTask();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While an order is being created or a payment runs, leaving needs confirmation. Only
        // onStart of the listener acts: it finishes the page, and onDestroy then cancels the work.
        if (mOrderRequest.isLoading() || (mPayTask != null && mPayTask.isPaying())) {
            showConfirm(
                    getString(R.string.payment_cancel_remind_text),
                    new LifecycleListener() {
                        @Override
                        public void onStart() {
                            PaymentActivity.this.finish();
                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    }
            );
        } else if (mOrderResult != null && mOrderResult.isHandleCanceled()){
            Logger.logDebug("支付取消，通知首页更新订购页");
            Intent i = new Intent(PaymentActivity.this, MainActivity.class);
            i.putExtra(INTENT_PAY_CANCEL, true);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideLoadingToast();
    }

    /*-------------- ActionBar begin -------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_pay, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share item shows only once a package is known, because sharing builds its URL and
        // text from mChosenPackage. A null menu returns false, so nothing is shown.
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.order_pay_share);
            if (mChosenPackage == null) {
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            } else {
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            }
            return true;
        }
        return false;
    }

    /*--------------- LifeCycle end --------------*/

    private void cancelAllPayTask() {
        if (mOrderRequest != null) {
            mOrderRequest.cancel();
        }
        if (mPayTask != null) {
            mPayTask.cancelPayment();
        }
    }

    @Override
    protected void initData() {
        // The change-package link is shown only when the page is opened as a renewal.
        boolean isFromRenew = getIntent().getBooleanExtra(INTENT_FROM_CONTINUE, false);
        if (isFromRenew) {
            mChangePackageTv.setVisibility(View.VISIBLE);
        } else {
            mChangePackageTv.setVisibility(View.GONE);
        }

        // A renewal always refetches the package, even if one came in the intent. Without any
        // package the detail must be fetched. Only a passed package on a normal entry is rendered
        // directly.
        if (mChosenPackage == null || isFromRenew) {
            requestPlatform();
        } else {
            updatePageStatus();
        }
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        Intent intent = getIntent();

        mChosenOrderId = intent.getStringExtra("intent_ordered");
        mPackageId = intent.getStringExtra("intent_buy_package_id");
        mChosenPackage = intent.getParcelableExtra("intent_buy_package");
        // Display names are filled in before anything renders the package.
        FlowUtils.setPackageDisplayNames(this, mChosenPackage);
        mChosenAppList = intent.getParcelableArrayListExtra("intent_local_apps");

        mDetailRequest = new PackageDetailRequest(this) {
            @Override
            public void onResult(OptionalPackageEntity data) {
                // Resetting to 10000 clears an earlier error code, so a later render does not show
                // a stale failure screen.
                mPlatformCode = 10000;
                mChosenPackage = data;
                updatePageStatus();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("查询流量包详情失败", errorCode, errorMessage);
                // The error code is kept for updatePageStatus. If the intent already supplied a
                // package, the details still render and only the toast shows the error.
                mPlatformCode = errorCode;
                showToast(errorMessage);
                updatePageStatus();
            }
        };

        mOrderRequest = new OrderPackageRequest(this) {
            @Override
            public void onResult(OrderFinalResultEntity data) {
                mOrderResult = data;
                if (mOrderResult != null) {
                    // 更新保存的订单id
                    mChosenOrderId = mOrderResult.getHandleOrderId();
                    if (mOrderResult.isHandleSuccess()) {
                        // A free order needs no payment step and goes straight to the result page.
                        // A priced one starts the channel payment with the returned order data.
                        if (mOrderResult.isPayFree()) {
                            gotoResult(mOrderResult);
                        } else {
                            beginPayTask(mOrderResult);
                        }
                    } else {
                        // 支付失败
                        gotoResult(mOrderResult);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("生成订单失败", errorCode, errorMessage);

                // 支付失败
                OrderFinalResultEntity orderResult = new OrderFinalResultEntity(mChosenPackage);
                orderResult.setHandleSuccess(false);
                orderResult.setHandleCanceled(false);
                orderResult.setDescription(errorMessage);
                gotoResult(orderResult);
            }
        };
    }

    @Override
    protected void initView() {
        setContentView(R.layout.payment_activity);
        setTitle(R.string.payment_toolbar_text);

        // Toolbar
        getActivityToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showShareDialog();
                AnalyticsHelper.trackEvent(PaymentActivity.this, "order_share");
                return true;
            }
        });

        mChangePackageTv = (TextView) findViewById(R.id.payment_package_change_tv);
        mChangePackageTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 该类型的流量包不支持更换
                if (mChosenPackage != null && mChosenPackage.getType() == 2) {
                    showToast(getString(R.string.payment_menu_change_notsupport_text));
                } else {
                    gotoChangePackage();
                }

                // 统计
                AnalyticsHelper.trackEvent(PaymentActivity.this, "ReOrder_changepackage");
            }
        });

        mPayButton = (TextView) findViewById(R.id.payment_confirm_btn);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClickAction();
            }
        });

        mPayHeader = findViewById(R.id.payment_pay_mode_head_tv);
        mPayGroup = (RadioGroup) findViewById(R.id.payment_mode_rg);
        mPayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.pay_mode_alipay:
                        Logger.logDebug("选择支付宝支付方式");
                        // Each case clears mChosenOrderId only when the channel actually changes.
                        // An order id made for one channel is then not sent with another, while
                        // re-checking the same channel keeps it.
                        if (mPayMode != 7) {
                            mPayMode = 7;
                            mChosenOrderId = null;
                        }
                        break;
                    case R.id.pay_mode_weixin:
                        Logger.logDebug("选择微信支付方式");
                        if (mPayMode != 13) {
                            mPayMode = 13;
                            mChosenOrderId = null;
                        }
                        break;

                    case R.id.pay_mode_surfing:
                        Logger.logDebug("选择翼支付支付方式");
                        if (mPayMode != 6) {
                            mPayMode = 6;
                            mChosenOrderId = null;
                        }
                        break;
                }
            }
        });

        mShadeView = (FCShadeView) findViewById(R.id.payment_status_sv);
        initPayRadio();
    }

    private void requestPlatform() {
        // Rendering right after starting the request lets updatePageStatus see isLoading() and
        // show the loading shade.
        mDetailRequest.requestPackageInfo(mPackageId, mChosenAppList);

        updatePageStatus();
    }

    private void initPayRadio() {
        AppConfig config = FlowUtils.loadConfig(this);
        // The config holds '|' separated channel codes. For example "13|6" makes a weixin button
        // and then a surfing button, and codes other than 7, 13 and 6 add nothing. An empty value
        // hides the whole group.
        if (TextUtils.isEmpty(config.getPayChannel())) {
            Logger.logDebug("没有可选择的支付通道");
            mPayGroup.setVisibility(View.GONE);
        } else {
            String[] channels = config.getPayChannel().split("\\|");
            for (String channel : channels) {
                createPayRadioButton(mPayGroup, channel);
            }

            // 默认选择第一个
            if (mPayGroup.getChildCount() > 0 && mPayMode == -1) {
                ((RadioButton) mPayGroup.getChildAt(0)).setChecked(true);
            }
        }
    }

    /**
     * Builds one 54dp row for a channel code and adds it to the group. The button gets its id and
     * text from the code, and it is pre-checked when the code matches the channel saved for the
     * current user.
     */
    private void createPayRadioButton(RadioGroup radioGroup, String payMode) {
        RadioButton payBtn = new RadioButton(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        payBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp2px(getResources(), 54)));
        payBtn.setBackgroundResource(R.drawable.special_row_line);
        payBtn.setButtonDrawable(android.R.color.transparent);
        payBtn.setCompoundDrawablePadding(padding);
        payBtn.setTextColor(getResources().getColor(R.color.text_main_color));
        payBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        payBtn.setPadding(padding, 0, padding, 0);

        int lastPayMode = new FlowCache(PaymentActivity.this).loadPayMode(mFCContext.getCurrentUser());
        if (TextUtils.equals(payMode, Integer.toString(7))) {
            payBtn.setId(R.id.pay_mode_alipay);
            payBtn.setText(getString(R.string.payment_mode_alipay_text));
            payBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.pay_mode_alipay), null,
                    getResources().getDrawable(R.drawable.common_radiobutton_bg_selector), null);
            if (lastPayMode == 7) {
                // The button is checked before it joins the group, so mPayMode is set here
                // directly rather than relying on the group's change listener.
                payBtn.setChecked(true);
                mPayMode = 7;
            }
        } else if (TextUtils.equals(payMode, Integer.toString(13))) {
            payBtn.setId(R.id.pay_mode_weixin);
            payBtn.setText(getString(R.string.payment_mode_weixin_text));
            payBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.pay_mode_weixin), null,
                    getResources().getDrawable(R.drawable.common_radiobutton_bg_selector), null);
            // 注册微信
            WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false)
                    .registerApp("YOUR_WEIXIN_APP_ID");
            if (lastPayMode == 13) {
                payBtn.setChecked(true);
                mPayMode = 13;
            }
        } else if (TextUtils.equals(payMode, Integer.toString(6))) {
            payBtn.setId(R.id.pay_mode_surfing);
            payBtn.setText(getString(R.string.payment_mode_surfing_text));
            payBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.pay_mode_surfing), null,
                    getResources().getDrawable(R.drawable.common_radiobutton_bg_selector), null);
            if (lastPayMode == 6) {
                payBtn.setChecked(true);
                mPayMode = 6;
            }
        } else {
            // An unrecognized code returns before addView, so it never shows up in the group.
            return;
        }

        if (radioGroup != null) {
            radioGroup.addView(payBtn);
        }
    }

    private void onPayClickAction() {
        if (mChosenPackage != null) {
            // A priced package needs a channel. A free package passes even with mPayMode at -1.
            if (mChosenPackage.getPrice() > 0 && mPayMode == -1) {
                showToast(getString(R.string.payment_no_choose_mode_text));
            } else {
                // 支付
                if (mOrderResult != null && mOrderResult.getPayMode() == mPayMode && !TextUtils.isEmpty(mOrderResult.getPaySign())) {
                    beginPayTask(mOrderResult);
                } else {
                    prepareNewOrder();
                }

                // 统计事件
                AnalyticsHelper.trackEvent(PaymentActivity.this, "Order_pay");
            }
        }
    }

    private void prepareNewOrder() {
        if (mChosenPackage != null) {
            // The button is disabled before the request starts, so repeated taps cannot start a
            // second order. The loading toast is shown after it because setPayButtonState hides
            // the toast.
            setPayButtonState(true);
            showLoadingToast(getString(R.string.payment_ordering_text));

            // The app list is sent as an array only when it has entries. With no apps the shorter
            // request form is used.
            if (mChosenAppList == null || mChosenAppList.isEmpty()) {
                mOrderRequest.requestOrderPackage(mChosenPackage, mPayMode,
                        mChosenOrderId);
            } else {
                mOrderRequest.requestOrderPackage(mChosenPackage, mPayMode,
                        mChosenOrderId,
                        mChosenAppList.toArray(new LocalAppEntity[mChosenAppList.size()]));
            }
        }
    }

    /**
     * Alipay is checked by its installed package name and weixin through the WeChat API. Every
     * other mode, such as 6 or -1, passes. A missing app shows a dialog and returns false.
     */
    private boolean checkPayAppExist() {
        if (mPayMode == 7) {
            if (!AppUtils.isAppInstalled(this, "com.eg.android.AlipayGphone")) {
                showConfirm(getString(R.string.pay_error_no_app_text), null);
                return false;
            }
        } else if (mPayMode == 13) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
            boolean isWXAppInstalled = api.isWXAppInstalled();
            if (!isWXAppInstalled) {
                showConfirm(getString(R.string.pay_error_no_app_text), null);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads mChosenPackage without a null check, so callers may use it only once a package is
     * loaded. It ends by hiding the loading toast, so every step that finishes an order or payment
     * clears the toast through here.
     */
    private void setPayButtonState(boolean handling) {
        if (!handling) {
            mPayButton.setEnabled(true);

            if (mChosenPackage.getPrice() > 0) {
                mPayHeader.setVisibility(View.VISIBLE);
                mPayGroup.setVisibility(View.VISIBLE);
                // The price text is split at its first space for SystemHelper.highlightText, with
                // the sizes 18 and 24 passed for the two styled parts.
                String payText = getString(R.string.payment_pay_button_text, Double.toString(mChosenPackage.getPrice()));
                mPayButton.setText(SystemHelper.highlightText(payText, payText.indexOf(' '),
                        18, getResources().getColor(R.color.white), 24, getResources().getColor(R.color.white)));
            } else {
                mPayHeader.setVisibility(View.GONE);
                mPayGroup.setVisibility(View.GONE);
                mPayButton.setText(getString(R.string.payment_free_button_text));
            }
        } else {
            mPayButton.setEnabled(false);

            if (mChosenPackage.getPrice() > 0) {
                mPayButton.setText(getString(R.string.payment_paying_button_text));
            } else {
                mPayButton.setText(getString(R.string.payment_free_getting_button_text));
            }
        }
        hideLoadingToast();
    }

    private void updatePageStatus() {
        // The loading shade wins while the detail request runs. After that, a missing package
        // picks a status from mPlatformCode: 10000 shows the "no detail" status, -2 the network
        // failure, and any other code the platform failure. Both failure screens offer a retry.
        if (mDetailRequest.isLoading()) {
            mShadeView.showLoading(getString(R.string.loading_text));
        } else {
            if (mChosenPackage == null) {
                if (mPlatformCode == 10000) {
                    mShadeView.showStatus(R.mipmap.optional_app_not_support_status, null, getString(R.string.package_detail_null_text));
                } else if (mPlatformCode == -2) {
                    mShadeView.showStatus(R.mipmap.status_network, getString(R.string.loading_net_fail_title),
                            getString(R.string.loading_net_fail_text));
                    mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPlatform();
                        }
                    });
                } else {
                    mShadeView.showStatus(R.mipmap.status_network, getString(R.string.loading_platform_fail_title),
                            getString(R.string.loading_platform_fail_text));
                    mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPlatform();
                        }
                    });
                }
            } else {
                mShadeView.hide();

                TextView tempView = (TextView) findViewById(R.id.payment_package_name_tv);
                tempView.setText(mChosenPackage.getShowName());

                tempView = (TextView) findViewById(R.id.payment_package_size_tv);
                tempView.setText(mChosenPackage.getPackageSizeString());

                tempView = (TextView) findViewById(R.id.payment_package_type_tv);
                tempView.setText(mChosenPackage.getSecondShowName());

                tempView = (TextView) findViewById(R.id.payment_package_price_tv);
                tempView.setText(getString(R.string.common_price_text, Double.toString(mChosenPackage.getPrice())));

                boolean showBindApp = false;
                StringBuilder bindAppString = new StringBuilder();
                // Bound apps are listed only when there are two or more. For example [A, B] builds
                // "A、B、" and the trailing separator is then removed, giving "A、B".
                if (mChosenAppList != null && mChosenAppList.size() > 1) {
                    showBindApp = true;
                    for (LocalAppEntity chosenApp : mChosenAppList) {
                        bindAppString.append(chosenApp.getAppName()).append('、');
                    }
                }
                if (showBindApp) {
                    bindAppString.deleteCharAt(bindAppString.length() - 1);
                }
                tempView = (TextView) findViewById(R.id.payment_package_bind_tv);
                if (showBindApp) {
                    tempView.setVisibility(View.VISIBLE);
                    tempView.setText(getString(R.string.payment_package_bind_text, bindAppString.toString()));
                } else {
                    tempView.setVisibility(View.GONE);
                }

                FlowPackageEntity.Detail detail = mChosenPackage.getDetail();

                tempView = (TextView) findViewById(R.id.payment_mobile_value_tv);
                tempView.setText(getMobile());

                tempView = (TextView) findViewById(R.id.payment_scope_value_tv);
                // When the package has no detail, "未知" is shown for the scope.
                tempView.setText(detail == null ? "未知" : detail.getScopes());

                tempView = (TextView) findViewById(R.id.payment_expire_value_tv);
                tempView.setText(getExpireString(mChosenPackage.getDuration()));

                View layout = findViewById(R.id.payment_modifiable_layout);
                // The bind/change section is hidden when changes are not allowed (maxBindTimes ≤
                // 0) or when only one change and one app are allowed. For example maxBindTimes 1
                // with maxBindNums 3 shows it.
                if (mChosenPackage.getMaxBindTimes() <= 0 || (mChosenPackage.getMaxBindTimes() <= 1 && mChosenPackage.getMaxBindNums() <= 1)) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);

                    tempView = (TextView) findViewById(R.id.payment_bind_num_tv);
                    tempView.setText(getString(R.string.payment_bind_num_text, mChosenPackage.getMaxBindNums()));

                    String payment_bind_head_text = getString(R.string.payment_bind_head_text);
                    String payment_bind_tip_text = getString(R.string.payment_bind_tip_text);
                    String payment_change_head_text = getString(R.string.payment_change_head_text);
                    String payment_change_tip_text = getString(R.string.payment_change_tip_text);
                    String payment_handle_head_text = getString(R.string.payment_handle_head_text);
                    String payment_handle_tip_text = getString(R.string.payment_handle_tip_text);

                    // Three tip strings are joined, each with its head part highlighted. The
                    // heading text's length marks where the highlight splits.
                    final SpannableStringBuilder bindNoticeBuilder = new SpannableStringBuilder();
                    SpannableString tip = SystemHelper.highlightText(payment_bind_tip_text, payment_bind_head_text
                            .length(), 14, getResources().getColor(R.color.text_blue_color), 14, getResources().getColor(R
                            .color.text_main_color));
                    bindNoticeBuilder.append(tip);

                    tip = SystemHelper.highlightText(payment_change_tip_text, payment_change_head_text.length(),
                            14, getResources().getColor(R.color.text_blue_color), 14, getResources().getColor(R.color
                            .text_main_color));
                    bindNoticeBuilder.append(tip);

                    tip = SystemHelper.highlightText(payment_handle_tip_text, payment_handle_head_text.length(),
                            14, getResources().getColor(R.color.text_blue_color), 14, getResources().getColor(R.color
                            .text_main_color));
                    bindNoticeBuilder.append(tip);

                    // tempView still refers to the bind-number view here, so tapping that count
                    // opens the explanation dialog.
                    tempView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 统计
                            AnalyticsHelper.trackEvent(PaymentActivity.this, "order_pay_explanation");

                            showConfirm(getString(R.string.payment_bind_tip_title_text), bindNoticeBuilder, null, getString(R.string.default_dialog_confirm_text), null);
                        }
                    });

                    tempView = (TextView) findViewById(R.id.payment_change_num_tv);
                    tempView.setText(getString(R.string.payment_change_num_text, mChosenPackage.getMaxBindTimes()));
                }

                // 是否存在备注
                layout = findViewById(R.id.payment_memo_layout);
                tempView = (TextView) findViewById(R.id.payment_memo_value_tv);
                if (TextUtils.isEmpty(mChosenPackage.getMemo())) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    tempView.setText(mChosenPackage.getMemo());
                }

                // Free packages hide the channel list. setPayButtonState(false) below also sets
                // the header and group visibility from the price.
                if (mChosenPackage.getPrice() <= 0) {
                    mPayGroup.setVisibility(View.GONE);
                } else {
                    mPayGroup.setVisibility(View.VISIBLE);
                }

                setPayButtonState(false);
            }
        }
    }

    private void beginPayTask(final OrderFinalResultEntity orderData) {
        // When the channel's app is missing, the order is marked failed and the button is
        // restored. orderData is the same object stored in mOrderResult when it comes from the
        // order callback or a reuse. The chosen channel is still saved for the user.
        if (!checkPayAppExist()) {
            orderData.setHandleSuccess(false);
            hideLoadingToast();
            setPayButtonState(false);
            new FlowCache(PaymentActivity.this).savePayMode(mFCContext.getCurrentUser(), mPayMode);
        } else {
            mPayTask = new PaymentTask2(PaymentActivity.this, orderData, new CompletionCallback<OrderFinalResultEntity>() {
                @Override
                public void onComplete(OrderFinalResultEntity data, String message) {
                    // The channel saved for next time comes from the payment result, or from the
                    // current selection when no result came back.
                    int currentPayMode = data == null ? mPayMode : data.getPayMode();
                    new FlowCache(PaymentActivity.this).savePayMode(mFCContext.getCurrentUser(), currentPayMode);
                    // No result or a canceled payment only shows the message. A success opens the
                    // result page, and a failure offers a retry dialog naming the channel. The
                    // button is restored in every case.
                    if (data == null || data.isHandleCanceled()) {
                        showToast(message);
                    } else {
                        if (data.isHandleSuccess()) {
                            gotoResult(data);
                        } else {
                            showConfirm(getString(R.string.payment_pay_fail_try_text, FlowUtils.getPayChannelName(mFCContext, currentPayMode)), null);
                        }
                    }
                    setPayButtonState(false);
                }

                @Override
                public void onCancelled() {
                    setPayButtonState(false);
                }
            });

            //-------------- Start pay --------------//
            mPayTask.execute();
        }
    }

    private void gotoResult(OrderFinalResultEntity orderResult) {
        // A null result opens no page, but the pay button is still reset. This page stays open
        // beneath the result page.
        if (orderResult != null) {
            Intent intent = new Intent(PaymentActivity.this, OrderResultActivity.class);
            intent.putExtra("intent_order_result", orderResult);
            startActivity(intent);
        }
        setPayButtonState(false);
    }

    private String getExpireString(int duration) {
        // 0 maps to the "never expires" text, 1 to the monthly text, and values above 1 go into
        // the general text as a count, for example 3. Negative values give "未知".
        return duration == 0 ? getString(R.string.package_detail_duration_never_text) :
                duration == 1 ? getString(R.string.package_detail_duration_month_text) :
                        duration > 1 ? getString(R.string.package_detail_duration_other_text, duration) : "未知";
    }

    /**
     * 重新选择包
     */
    private void gotoChangePackage() {
        if (mChosenPackage != null) {
            // The current package is handed to PackageToOrderActivity, and this page stays on the
            // back stack.
            Intent i = new Intent(
                    PaymentActivity.this,
                    PackageToOrderActivity.class);
            i.putExtra("intent_buy_package", mChosenPackage);
            startActivity(i);
        }
    }

    /**
     * 分享
     */
    private void showShareDialog() {
        AppConfig.OrderShare shareData = FlowUtils.loadConfig(PaymentActivity.this).getOrderShare();
        // Without share settings in the loaded config the user only sees a toast. Otherwise the
        // share URL, title and remark are built from the current package, and the logo URL from
        // the default base URL.
        if (shareData == null) {
            showToast(getString(R.string.order_detail_cant_share_text));
        } else {
            ShareHelper.showSharePopup(PaymentActivity.this, findViewById(R.id.payment_root_id),
                    FlowUtils.buildShareUrl(mFCContext, mChosenPackage, NetworkController.getInstance(mFCContext).getServerUrl(R.string.share_base_url) + "/weixinshare/jsp/share/fxindex.jsp"),
                    FlowUtils.fillShareTemplate(mFCContext, mChosenPackage, shareData.shareTitle),
                    FlowUtils.fillShareTemplate(mFCContext, mChosenPackage, shareData.remark),
                    NetworkController.getInstance(mFCContext).getDefaultBaseUrl() + "/img/logo120.png",
                    false, true);
        }
    }
}
