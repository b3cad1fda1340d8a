/*
 * Shows one order's details, fetched by the order id from the launching intent, and lets the user
 * pay, renew, cancel, change bound apps or share the order. requestPlatform starts
 * OrderDetailRequest, and its callbacks store the result in mOrderDetail and mPlatformCode.
 * updateActivity then redraws the header, timeline, bind area, pay button and bind-log list, and
 * updatePageStatus chooses between the shade overlay and the swipe-refresh states. A successful
 * CancelOrderRequest patches the local copy to status 7 and redraws it without refetching, and
 * from then on back routes to MainActivity. The render methods dereference mOrderDetail directly
 * and are reached only from the two result callbacks.
 */
package com.cn21.flowcon.activity.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.home.PackageToBindActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.adapter.BindLogAdapter;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderDetailPackageEntity;
import com.cn21.flowcon.net.CancelOrderRequest;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.OrderDetailRequest;
import com.cn21.flowcon.ui.FCAppLogoLayout;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.ScheduleLayout;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.DateUtil;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.ShareHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;
import com.cn21.lib.ui.toast.CN21Toast;

import java.util.ArrayList;

/**
 * requestPlatform needs the request objects built in initVariable and the views found in initView,
 * so both must have run before initData or a pull-to-refresh calls it.
 */
public class OrderDetailActivity extends FCBaseActivity {
    /**
     * 取消订单
     */
    private static final int CANCEL_ORDER_REQUEST = 4;

    /**
     * Full-page overlay used only while no detail has been loaded yet: a loading message during
     * the first fetch, or a failure status with a retry button; updatePageStatus hides it once
     * mOrderDetail exists.
     */
    private FCShadeView mShadeView;
    /**
     * Disabled while a fetch is running and while no detail exists; a pull calls requestPlatform.
     */
    private FCSwipeRefreshLayout mRefreshLayout;

    /**
     * The list rows are bind-log entries from mAdapter; the header holds the order fields,
     * timeline and bound apps, and the footer holds the help links.
     */
    private ListView mListView;
    private View mHeaderView;
    private View mFooterView;

    private BindLogAdapter mAdapter;

    /**
     * Both request objects are created once in initVariable and reused for every fetch or cancel;
     * their callbacks run the page updates.
     */
    private OrderDetailRequest mDetailRequest;
    private CancelOrderRequest mCancelRequest;

    /**
     * Result code of the latest detail fetch, read by updatePageStatus: 10000 after a non-null
     * result (and initially), -1 after a null result, otherwise the code passed to onError. Only
     * -2 selects the network-failure text, and only 10000 marks a refresh as successful.
     */
    private int mPlatformCode;

    /**
     * Read from the "intent_ordered" extra and sent unchanged to both the detail fetch and the
     * cancel request.
     */
    private String mOrderId;
    /**
     * Null until the first non-null fetch result. A later fetch that fails or returns null leaves
     * the previous value in place, so the page keeps showing the old data and only the refresh
     * state changes.
     */
    private OrderDetailPackageEntity mOrderDetail;

    /**
     * Becomes true only after a cancel succeeds and is never reset.
     */
    private boolean mIsOrderCanceled = false;

    public OrderDetailActivity() {
        // Starts at the success code so that updatePageStatus shows no failure before any fetch
        // has reported.
        mPlatformCode = 10000;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each request object is told to cancel whatever it still has pending when the activity is
        // destroyed; the null checks cover the case where initVariable never ran.
        if (mCancelRequest != null) {
            mCancelRequest.cancel();
        }

        if (mDetailRequest != null) {
            mDetailRequest.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // After a successful cancel, back opens MainActivity with "intent_pay_cancel" set and
        // finishes this page instead of returning to the previous screen.
        if (mIsOrderCanceled) {
            Intent i = new Intent(OrderDetailActivity.this, MainActivity.class);
            i.putExtra("intent_pay_cancel", true);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // CANCEL_ORDER_REQUEST is the code used when a cancel was redirected to login; a RESULT_OK
        // return retries the cancel. Results for any other request code are passed to ShareHelper.
        if (requestCode == CANCEL_ORDER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                beginCancel();
            }
        } else {
            ShareHelper.onShareResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.order_detail_share);
            // The share item shows only once a detail is loaded and its status is 3, 5 or 6.
            // updateActivity calls invalidateOptionsMenu, so this check runs again after each
            // render, including the switch to status 7 after a cancel, which hides the item.
            if (mOrderDetail != null &&
                    (mOrderDetail.getOrderStatus() == 3
                    || mOrderDetail.getOrderStatus() == 6
                    || mOrderDetail.getOrderStatus() == 5)) {
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            } else {
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected void initData() {
        requestPlatform();
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mOrderId = getIntent().getStringExtra("intent_ordered");

        mAdapter = new BindLogAdapter(this);

        mDetailRequest = new OrderDetailRequest(this) {
            @Override
            public void onResult(OrderDetailPackageEntity data) {
                // 刷新订单详情
                if (data != null) {
                    // Resets the code to success, so a refresh that follows an earlier error is
                    // reported as successful.
                    mPlatformCode = 10000;
                    mOrderDetail = data;
                    updateActivity();
                } else {
                    // A null result keeps the old detail; with none loaded yet, -1 is not -2, so
                    // the overlay shows the platform-failure text.
                    mPlatformCode = -1;
                }

                updatePageStatus();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("请求订单详情失败", errorCode, errorMessage);

                // The stored code decides the overlay text when nothing is loaded yet; existing
                // detail data is kept.
                mPlatformCode = errorCode;

                showToast(errorMessage);
                updatePageStatus();
            }
        };

        mCancelRequest = new CancelOrderRequest(this) {
            @Override
            public void onResult(Void data) {
                // The success toast appears only after the loading toast closes, which happens
                // after 1500 ms; the local order is updated straight away without waiting.
                hideLoadingToast(1500, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CN21Toast.showOKToast(OrderDetailActivity.this,
                                OrderDetailActivity.this.getString(R.string.order_cancel_success_text));
                    }
                });

                // Set before the redraw. With status 7 the pay button and cancel button both end
                // up hidden. When the refund status is 1, the timeline shows the cancel entry
                // stamped with the current time stored as the close time.
                mIsOrderCanceled = true;

                // 取消订单成功，更新订单状态和时间
                mOrderDetail.setOrderStatus(7);
                mOrderDetail.setCloseTime(DateUtil.formatNow());
                updateActivity();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("取消订单失败", errorCode, errorMessage);

                // For error 10014 the server message is shown as a plain toast; other errors show
                // it (or the generic cancel-failure text when empty) as a failure toast.
                if (errorCode == 10014) {
                    hideLoadingToast(100, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showToast(errorMessage);
                        }
                    });
                } else {
                    // In both branches the message is shown from the dismiss listener, so it
                    // appears only after the loading toast has closed, 100 ms here.
                    hideLoadingToast(100, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CN21Toast.showFailedToast(OrderDetailActivity.this, TextUtils.isEmpty(errorMessage)
                                    ? OrderDetailActivity.this.getString(R.string.order_cancel_fail_text) : errorMessage);
                        }
                    });
                }
            }

            @Override
            protected void redirectToLogin() {
                // The login screen's result comes back to onActivityResult under
                // CANCEL_ORDER_REQUEST, which retries the cancel on RESULT_OK.
                mFCContext.startLoginForResult(OrderDetailActivity.this, CANCEL_ORDER_REQUEST);
            }
        };
    }

    @Override
    protected void initView() {
        setContentView(R.layout.order_detail_activity);
        setTitle(R.string.order_detail_toolbar_text);

        // The listener ignores which item was tapped, so every toolbar menu click opens the share
        // popup and records the "order_share" event.
        getActivityToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showShareDialog();
                AnalyticsHelper.trackEvent(OrderDetailActivity.this, "order_share");
                return true;
            }
        });

        mShadeView = (FCShadeView) findViewById(R.id.order_detail_status_page);

        mListView = (ListView) findViewById(R.id.order_detail_content_lv);
        // Header and footer are inflated without a parent and added here. updateActivity sets the
        // adapter only later, because ListView has traditionally required header and footer views
        // to be added before setAdapter.
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.order_detail_header_layout, null);
        mListView.addHeaderView(mHeaderView);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.order_detail_footer_layout, null);
        mListView.addFooterView(mFooterView);

        mRefreshLayout = (FCSwipeRefreshLayout) findViewById(R.id.order_detail_refresh_srl);
        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestPlatform();
            }
        });
    }

    private void requestPlatform() {
        // updatePageStatus runs right after the fetch starts so the loading overlay or spinner
        // reflects the new request; the callbacks run it again when the result arrives.
        mDetailRequest.requestOrderDetail(mOrderId);
        updatePageStatus();
    }

    private void updateActivity() {
        // Every sub-render reads mOrderDetail, so all the visible sections are rebuilt from the
        // latest data on each call.
        invalidateOptionsMenu();

        setOrderStatus();
        setOrderHelp();
        setOrderTrack();
        setBindingBehaviour();
        setPayBehaviour();

        // The adapter is attached on the first render only; later renders just replace its data.
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        }
        mAdapter.setData(mOrderDetail.getBindLogs());
    }

    private void setOrderStatus() {
        TextView tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_name_tv);
        tempView.setText(mOrderDetail.getShowName());
        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_specification_tv);
        // Fills the format string with the package size and the remaining flow balance, formatted
        // by FlowUtils in full and compact forms.
        tempView.setText(getString(R.string.order_detail_specification_text,
                FlowUtils.formatFlowSize(mOrderDetail.getPackageSize()),
                FlowUtils.formatFlowSizeCompact(mOrderDetail.getFlowBalance())));
        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_price_tv);
        tempView.setText(getString(R.string.order_detail_sale_price_text,
                mOrderDetail.getPrice() + ""));
        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_status_tv);
        // The listener reads mOrderDetail when tapped, not when set, so it follows status changes
        // such as a cancel; it does something only for status 1.
        tempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 待支付订单点击可以跳转到支付
                if (mOrderDetail.getOrderStatus() == 1) {
                    AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_pay");
                    gotoPay(mOrderDetail.getOrderId());
                }
            }
        });

        // Status 3 depends on bound apps: an empty bind-app string shows the blue "no bind" text,
        // otherwise the green FlowUtils status text with the end time. Every other status uses the
        // FlowUtils text, colored blue for 2, red for 4 and gray for the rest.
        if (mOrderDetail.getOrderStatus() == 3) {
            if (TextUtils.isEmpty(mOrderDetail.getBindApps())) {
                // 未绑定应用
                tempView.setTextColor(getResources().getColor(R.color.blue_color));
                tempView.setText(getString(R.string.user_order_status_nobind_text));
            } else {
                tempView.setTextColor(getResources().getColor(R.color.green_color));
                tempView.setText(FlowUtils.getOrderStatusText(this, mOrderDetail.getOrderStatus(),
                        mOrderDetail.getEndTime()));
            }
        } else {
            tempView.setText(FlowUtils.getOrderStatusText(this, mOrderDetail.getOrderStatus(),
                    mOrderDetail.getEndTime()));
            if (mOrderDetail.getOrderStatus() == 2) {
                tempView.setTextColor(getResources().getColor(R.color.blue_color));
            } else if (mOrderDetail.getOrderStatus() == 4) {
                tempView.setTextColor(getResources().getColor(R.color.red_color));
            } else {
                tempView.setTextColor(getResources().getColor(R.color.gray_color));
            }
        }

        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_mobile_tv);
        tempView.setText(getString(R.string.order_detail_mobile_text, getMobile()));

        FlowPackageEntity.Detail detail = mOrderDetail.getDetail();
        // When the package detail is missing, both the network and the area rows show the literal
        // "未知" instead of a formatted line.
        if (detail != null) {
            tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_net_tv);
            tempView.setText(getString(R.string.order_detail_net_text,
                    detail.getNetwork()));

            tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_area_tv);
            tempView.setText(getString(R.string.order_detail_area_text,
                    detail.getArea()));
        } else {
            tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_net_tv);
            tempView.setText("未知");

            tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_area_tv);
            tempView.setText("未知");
        }

        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_id_tv);
        tempView.setText(getString(R.string.order_detail_id_text, mOrderDetail.getOrderId()));

        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_bind_num_tv);
        tempView.setText(getString(R.string.order_detail_bind_num_text, mOrderDetail.getMaxBindNums()));

        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_change_num_tv);
        tempView.setText(getString(R.string.order_detail_change_num_text, mOrderDetail.getRemainChangeTimes()));

        tempView = (TextView) mHeaderView.findViewById(R.id.order_detail_memo_tv);
        // An empty memo hides the row. A non-empty memo sets the text and shows the row.
        if (TextUtils.isEmpty(mOrderDetail.getMemo())) {
            tempView.setVisibility(View.GONE);
        } else {
            tempView.setText(getString(R.string.order_detail_memo_text, mOrderDetail.getMemo()));
            tempView.setVisibility(View.VISIBLE);
        }
    }

    private void setOrderHelp() {
        // Footer help links: online consult opens the in-app feedback, and QQ consult tries
        // ShareHelper.openQqScan; a false result shows the "QQ not installed" toast for a long
        // duration. The tap is tracked either way.
        TextView onlineConsultTv = (TextView) mFooterView.findViewById(R.id.order_detail_online_consult_tv);
        onlineConsultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowUtils.openFeedback(OrderDetailActivity.this);
                AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_online");
            }
        });

        TextView qqConsultTv = (TextView) mFooterView.findViewById(R.id.order_detail_qq_consult_tv);
        qqConsultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ShareHelper.openQqScan(OrderDetailActivity.this)) {
                    showToast(getString(R.string.qq_uninstalled), Toast.LENGTH_LONG);
                }

                AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_qq");
            }
        });
    }

    /**
     * The click action uses the status at tap time: status 1 pays the existing order by passing
     * its id, while 5 or 6 calls gotoPay(null), which starts a purchase of the same package with
     * no order id.
     */
    private void setPayBehaviour() {
        Button payActionBtn = (Button) findViewById(R.id.order_detail_action_btn);
        payActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrderDetail.getOrderStatus() == 1) {
                    // 创建状态，待支付
                    AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_pay");
                    gotoPay(mOrderDetail.getOrderId());
                } else if (mOrderDetail.getOrderStatus() == 6
                        || mOrderDetail.getOrderStatus() == 5) {
                    // 续费
                    AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_renew");
                    gotoPay(null);
                }
            }
        });

        // 退款后则已开通不能购买
        if ( mOrderDetail.getRefundStatus() == 1) {
            // Visibility is decided now and only for refund status 1. Status 1 shows the pay
            // label. Status 5 or 6 shows the renew label unless the user level is 1. For example,
            // refund 1, status 6 and level 1 hide the button, and any refund status other than 1
            // hides it.
            if (mOrderDetail.getOrderStatus() == 1) {
                payActionBtn.setText(getString(R.string.order_detail_pay_button_text));
                payActionBtn.setVisibility(View.VISIBLE);
            } else if ((mOrderDetail.getOrderStatus() == 6
                       || mOrderDetail.getOrderStatus() == 5)
                    && mOrderDetail.getUserLevel() != 1) {
                payActionBtn.setText(getString(R.string.order_detail_renew_button_text));
                payActionBtn.setVisibility(View.VISIBLE);
            } else {
                payActionBtn.setVisibility(View.GONE);
            }
        } else {
            payActionBtn.setVisibility(View.GONE);
        }
    }

    private void setOrderTrack() {
        // The timeline is cleared and rebuilt on each render, newest entry first. The first entry
        // uses the larger 16 size and a finish, waiting or fail icon; later entries use size 14
        // and the normal icon.
        ScheduleLayout scheduleLayout = (ScheduleLayout) mHeaderView.findViewById(R.id.order_detail_track_layout);
        scheduleLayout.clearItems();

        Button cancelBtn = (Button) findViewById(R.id.order_detail_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_cancel");

                beginCancel();
            }
        });
        // Hidden by default; only the status 1 branch below shows it again.
        cancelBtn.setVisibility(View.GONE);

        String successText = getString(R.string.order_detail_track_success_text);
        // The fail and pay-success texts append the pay channel name in full-width parentheses.
        String failText = getString(R.string.order_detail_track_fail_text) + "（"
                + FlowUtils.getPayChannelName(this, mOrderDetail.getPayChannel())
                + "）";
        String consumeText = getString(R.string.order_detail_track_done_text);
        String expireText = getString(R.string.order_detail_track_expire_text);
        String paySuccessText = getString(R.string.order_detail_track_pay_text) + "（"
                + FlowUtils.getPayChannelName(this, mOrderDetail.getPayChannel())
                + "）";
        String noPayText = getString(R.string.order_detail_track_nopay_text);
        String handlingText = getString(R.string.order_detail_track_handling_text);
        String createText = getString(R.string.order_detail_track_create_text);
        String cancelText = getString(R.string.order_detail_track_cancel_text);
        String closeText = getString(R.string.order_detail_track_close_text);

        // Any refund status other than 1 takes priority over the order status. Codes 2, 3 and 4
        // give four entries: refund (refund time), fail (finish time), payment (pay time) and
        // creation. Any other code leaves refundText empty and the timeline empty.
        if (mOrderDetail.getRefundStatus() != 1) {
            int firstIcon = R.mipmap.order_track_finish;
            int otherIcon = R.mipmap.order_track_normal;

            String refundText = "";
            switch (mOrderDetail.getRefundStatus()) {
                case 2: {
                    refundText = getString(R.string.order_detail_track_refund_wait_text);
                    break;
                }
                case 3: {
                    refundText = getString(R.string.order_detail_track_refund_success_text);
                    break;
                }
                case 4: {
                    refundText = getString(R.string.order_detail_track_refund_fail_text);
                    break;
                }
            }

            if (!TextUtils.isEmpty(refundText)) {
                scheduleLayout.addItem(firstIcon, refundText, R.color.text_main_color,
                        16, mOrderDetail.getRefundTime(), R.color.text_third_color, 12);
                scheduleLayout.addItem(otherIcon, failText, R.color.text_main_color,
                        14, mOrderDetail.getFinishTime(), R.color.text_third_color, 12);
                scheduleLayout.addItem(otherIcon, paySuccessText, R.color.text_main_color,
                        14, mOrderDetail.getPayTime(), R.color.text_third_color, 12);
                scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                        14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
            }
        } else if (mOrderDetail.getOrderStatus() == 7
                || mOrderDetail.getOrderStatus() == 8) {
            // Statuses 7 and 8 both show two entries stamped with the close time and the create
            // time; 7 uses the cancel text and 8 the close text.
            int firstIcon = R.mipmap.order_track_finish;
            int otherIcon = R.mipmap.order_track_normal;
            if (mOrderDetail.getOrderStatus() == 7) {
                scheduleLayout.addItem(firstIcon, cancelText, R.color.text_main_color,
                        16, mOrderDetail.getCloseTime(), R.color.text_third_color, 12);
            } else {
                scheduleLayout.addItem(firstIcon, closeText, R.color.text_main_color,
                        16, mOrderDetail.getCloseTime(), R.color.text_third_color, 12);
            }
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
        } else if (mOrderDetail.getOrderStatus() == 6) {
            // For status 6, the first entry uses the consume time. In this branch and the status
            // 5, 3 and 4 branches, the payment entry is added only when a pay time exists.
            int firstIcon = R.mipmap.order_track_finish;
            int otherIcon = R.mipmap.order_track_normal;
            scheduleLayout.addItem(firstIcon, consumeText, R.color.text_main_color,
                    16, mOrderDetail.getConsumeTime(), R.color.text_third_color, 12);
            scheduleLayout.addItem(otherIcon, successText, R.color.text_main_color,
                    14, mOrderDetail.getFinishTime(), R.color.text_third_color, 12);
            if (!TextUtils.isEmpty(mOrderDetail.getPayTime())) {
                scheduleLayout.addItem(otherIcon, paySuccessText, R.color.text_main_color,
                        14, mOrderDetail.getPayTime(), R.color.text_third_color, 12);
            }
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
        } else if (mOrderDetail.getOrderStatus() == 5) {
            int firstIcon = R.mipmap.order_track_finish;
            int otherIcon = R.mipmap.order_track_normal;
            // For status 5 the first entry is stamped with the order's end time.
            scheduleLayout.addItem(firstIcon, expireText, R.color.text_main_color,
                    16, mOrderDetail.getEndTime(), R.color.text_third_color, 12);
            scheduleLayout.addItem(otherIcon, successText, R.color.text_main_color,
                    14, mOrderDetail.getFinishTime(), R.color.text_third_color, 12);
            if (!TextUtils.isEmpty(mOrderDetail.getPayTime())) {
                scheduleLayout.addItem(otherIcon, paySuccessText, R.color.text_main_color,
                        14, mOrderDetail.getPayTime(), R.color.text_third_color, 12);
            }
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
        } else if (mOrderDetail.getOrderStatus() == 3) {
            int firstIcon = R.mipmap.order_track_finish;
            int otherIcon = R.mipmap.order_track_normal;
            scheduleLayout.addItem(firstIcon, successText, R.color.text_main_color,
                    16, mOrderDetail.getFinishTime(), R.color.text_third_color, 12);
            if (!TextUtils.isEmpty(mOrderDetail.getPayTime())) {
                scheduleLayout.addItem(otherIcon, paySuccessText, R.color.text_main_color,
                        14, mOrderDetail.getPayTime(), R.color.text_third_color, 12);
            }
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
        } else if (mOrderDetail.getOrderStatus() == 1) {
            // For status 1 the "not paid" entry is stamped with the current time from
            // DateUtil.formatNow, so it changes on every render. Status 1 is also the only case
            // that shows the cancel button.
            int firstIcon = R.mipmap.order_track_waiting;
            int otherIcon = R.mipmap.order_track_normal;
            scheduleLayout.addItem(firstIcon, noPayText, R.color.text_main_color,
                    16, DateUtil.formatNow(), R.color.text_third_color, 12);
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);

            // 待支付状态下才显示取消订单按钮
            cancelBtn.setVisibility(View.VISIBLE);
        } else if (mOrderDetail.getOrderStatus() == 2) {
            int firstIcon = R.mipmap.order_track_waiting;
            int otherIcon = R.mipmap.order_track_normal;
            // For status 2 the in-progress entry has no time, and null is passed in its place.
            scheduleLayout.addItem(firstIcon, handlingText, R.color.text_main_color,
                    16, null, R.color.text_third_color, 12);
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
        } else if (mOrderDetail.getOrderStatus() == 4) {
            // Status 4 is the only branch that uses the fail icon for its first entry. With refund
            // status 1 and any status not handled here, the timeline stays empty but the base line
            // is still enabled.
            int firstIcon = R.mipmap.order_track_fail;
            int otherIcon = R.mipmap.order_track_normal;
            scheduleLayout.addItem(firstIcon, failText, R.color.text_main_color,
                    16, mOrderDetail.getFinishTime(), R.color.text_third_color, 12);
            if (!TextUtils.isEmpty(mOrderDetail.getPayTime())) {
                scheduleLayout.addItem(otherIcon, paySuccessText, R.color.text_main_color,
                        14, mOrderDetail.getPayTime(), R.color.text_third_color, 12);
            }
            scheduleLayout.addItem(otherIcon, createText, R.color.text_main_color,
                    14, mOrderDetail.getCreateTime(), R.color.text_third_color, 12);
        }

        // 设置是否显示横线
        scheduleLayout.setShowBaseLine(true);
    }

    private void setBindingBehaviour() {
        // All bind widgets are hidden first, so each render starts from a known state and
        // leftovers from the previous status disappear.
        FCAppLogoLayout appLayout = (FCAppLogoLayout) mHeaderView.findViewById(R.id.order_detail_app_layout);
        appLayout.clearItems();
        appLayout.setVisibility(View.GONE);
        TextView changeBtn = (TextView) findViewById(R.id.order_detail_change_btn);
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(OrderDetailActivity.this, "Order_detail_change");

                gotoBind();
            }
        });
        TextView changeText = (TextView) findViewById(R.id.order_detail_times_tv);
        changeBtn.setVisibility(View.GONE);
        changeText.setVisibility(View.GONE);

        ImageView noBindView = (ImageView) findViewById(R.id.order_detail_bind_iv);
        noBindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("OrderDetailActivity 绑定应用图标点击");
                gotoBind();
            }
        });
        TextView noBindText = (TextView) findViewById(R.id.order_detail_nonbind_tv);
        noBindView.setVisibility(View.GONE);
        noBindText.setVisibility(View.GONE);

        View bindDataHeader = findViewById(R.id.order_detail_bind_head_tv);
        bindDataHeader.setVisibility(View.GONE);
        // The string of bound apps decides which case applies; the parsed list can still be null,
        // in which case the app row is shown empty.
        if (!TextUtils.isEmpty(mOrderDetail.getBindApps())) {
            bindDataHeader.setVisibility(View.VISIBLE);
            appLayout.setVisibility(View.VISIBLE);
            if (mOrderDetail.getBindAppList() != null) {
                for (LocalAppEntity app : mOrderDetail.getBindAppList()) {
                    appLayout.addApps(0, app);
                }
            }

            // 填写剩余次数
            if (mOrderDetail.getOrderStatus() == 3
                    || mOrderDetail.getOrderStatus() == 2) {
                // The change button and remaining-count text appear only for status 2 or 3 with
                // more than zero changes left; for example, 0 remaining leaves both hidden.
                if (mOrderDetail.getRemainChangeTimes() > 0) {
                    changeBtn.setVisibility(View.VISIBLE);
                    changeText.setVisibility(View.VISIBLE);

                    changeText.setText(getString(R.string.order_detail_remain_times_text,
                            mOrderDetail.getRemainChangeTimes()));
                }
            }
        } else if (mOrderDetail.getOrderStatus() == 3
                || mOrderDetail.getOrderStatus() == 2) {

            // For status 2 or 3 with no bound apps, the no-bind icon and text invite binding and
            // name the package; other statuses show nothing here.
            bindDataHeader.setVisibility(View.VISIBLE);

            noBindView.setVisibility(View.VISIBLE);
            noBindText.setVisibility(View.VISIBLE);

            noBindText.setText(getString(R.string.order_detail_nobind_text, mOrderDetail.getName()));
        }

        View bindLogHeader = findViewById(R.id.order_detail_log_head_tv);
        // The log header is shown only when there is at least one bind log; a null or empty list
        // hides it.
        if (mOrderDetail.getBindLogs() != null && !mOrderDetail.getBindLogs().isEmpty()) {
            bindLogHeader.setVisibility(View.VISIBLE);
        } else {
            bindLogHeader.setVisibility(View.GONE);
        }

        mAdapter.setData(mOrderDetail.getBindLogs());
    }

    private void gotoBind() {
        // Passes the whole detail entity under the same "intent_ordered" key that carries a plain
        // order id elsewhere; the target reads it as an entity.
        if (mOrderDetail != null) {
            Intent intent = new Intent(this, PackageToBindActivity.class); // 跳转到绑定应用页面
            intent.putExtra("intent_ordered", mOrderDetail);
            startActivity(intent);
        }
    }

    private void gotoPay(String needHandledOrderId) {
        if (mOrderDetail != null) {
            // The order id extra is added only when non-empty, so a renew (null) and an
            // existing-order payment differ only by its presence. "intent_from_continue" is always
            // true. The package id and any bound apps go along for the new purchase.
            Intent intent = new Intent(OrderDetailActivity.this, PaymentActivity.class);
            if (!TextUtils.isEmpty(needHandledOrderId)) {
                intent.putExtra("intent_ordered", needHandledOrderId);
            }
            intent.putExtra("intent_from_continue", true);

            intent.putExtra("intent_buy_package_id", mOrderDetail.getId());
            if (mOrderDetail.getBindAppList() != null) {
                // The cast requires the bound-app list to be an ArrayList at run time.
                intent.putParcelableArrayListExtra("intent_local_apps",
                        (ArrayList<? extends Parcelable>) mOrderDetail.getBindAppList());
            }

            startActivity(intent);
        }
    }

    private void beginCancel() {
        // The loading toast stays up until a cancel callback hides it.
        showLoadingToast(getString(R.string.order_cancel_handling_text));
        mCancelRequest.cancelOrder(mOrderId);
    }

    private void updatePageStatus() {
        // Four cases. While loading, pulling is disabled; with no detail the overlay shows
        // loading, otherwise the refresh spinner runs. With no detail after the fetch, a failure
        // overlay with a retry button appears. With a detail, the overlay hides and the spinner
        // stops.
        if (mDetailRequest.isLoading()) {
            mRefreshLayout.setEnabled(false);
            if (mOrderDetail == null) {
                // 第一次加载显示遮罩层
                mShadeView.showLoading(getString(R.string.loading_text));
            } else {
                mRefreshLayout.setRefreshing(true);
            }
        } else {
            if (mOrderDetail == null) {
                // For example, a first fetch that ends with -2 shows the network-failure text; -1
                // or any other error code shows the platform-failure text. Both offer retry
                // through requestPlatform.
                if (mPlatformCode == -2) {
                    mShadeView.showStatus(R.mipmap.status_network,
                            getResources().getString(R.string.loading_net_fail_title),
                            getResources().getString(R.string.loading_net_fail_text));
                    mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPlatform();
                        }
                    });
                } else {
                    mShadeView.showStatus(R.mipmap.status_network,
                            getResources().getString(R.string.loading_platform_fail_title),
                            getResources().getString(R.string.loading_platform_fail_text));
                    mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPlatform();
                        }
                    });
                }

                mRefreshLayout.setEnabled(false);
                mRefreshLayout.setRefreshing(false);
            } else {
                mRefreshLayout.setEnabled(true);
                // Only code 10000 uses setRefreshSuccess; a failed refresh over existing data just
                // stops the spinner and keeps the old content.
                if (mPlatformCode == 10000) {
                    mRefreshLayout.setRefreshSuccess();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
                mShadeView.hide();
            }
        }
    }

    private void showShareDialog() {
        // Sharing needs an order-share entry in the loaded app config; without one, only a toast
        // appears.
        AppConfig.OrderShare orderShare = FlowUtils.loadConfig((Context) OrderDetailActivity.this).getOrderShare();
        if (orderShare == null) {
            showToast(getString(R.string.order_detail_cant_share_text));
        } else {
            // The share link is built from the server's share base URL plus a fixed page path and
            // the order, the title and text are config templates filled from the order, and the
            // image is the logo under the default base URL.
            ShareHelper.showSharePopup(this, findViewById(R.id.order_detail_root_id),
                    FlowUtils.buildShareUrl(mFCContext, mOrderDetail, NetworkController.getInstance(mFCContext).getServerUrl(R.string.share_base_url) + "/weixinshare/jsp/share/fxindex.jsp"),
                    FlowUtils.fillShareTemplate(mFCContext, mOrderDetail, orderShare.shareTitle),
                    FlowUtils.fillShareTemplate(mFCContext, mOrderDetail, orderShare.remark),
                    NetworkController.getInstance(mFCContext).getDefaultBaseUrl() + "/img/logo120.png",
                    false, true);
        }
    }
}
