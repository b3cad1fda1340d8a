/*
 * Lists the user's orders that can be renewed and opens payment for the one tapped.
 * OrderListRequest2 fills RenewOrderAdapter, and both of its callbacks set mPlatformCode and then
 * call updatePageStatus. That method picks between the full loading shade, the refresh spinner,
 * the empty state, the error states and the list. It decides from the request's loading flag, the
 * adapter count and the code. Pull-to-refresh and the retry buttons all rerun requestPlatform.
 */
package com.cn21.flowcon.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.order.PaymentActivity;
import com.cn21.flowcon.adapter.RenewOrderAdapter;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.net.OrderListRequest2;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class RenewOrderActivity extends FCBaseActivity{
    private FCSwipeRefreshLayout mRefreshLayout;
    private ListView mListView;
    private FCShadeView mShadeView;
    private View mHeaderView;

    private RenewOrderAdapter mAdapter;
    private OrderListRequest2 mRequest;
    /**
     * 10000 after a successful load, otherwise the last error code; -2 is treated as a network
     * failure.
     */
    private int mPlatformCode = 10000;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an in-flight list request so its callbacks do not update a destroyed screen.
        if(mRequest != null) {
            mRequest.cancel();
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.renew_order_activity);
        setTitle(R.string.renew_order_toolbar_text);
        mRefreshLayout = findViewById(R.id.renew_order_refresh_srl);
        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestPlatform();
            }
        });
        mListView = findViewById(R.id.renew_order_content_lv);
        mShadeView = findViewById(R.id.renew_order_status_sv);
        mHeaderView = findViewById(R.id.renew_order_title_tv);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag holds the view holder with its order; rows without a holder are
                // ignored.
                RenewOrderAdapter.RenewOrderViewHolder holder = (RenewOrderAdapter.RenewOrderViewHolder) view.getTag();
                if(holder != null) {
                    gotoPayment(holder.packageEntity);
                    AnalyticsHelper.trackEvent(RenewOrderActivity.this, "ReOrder");
                }
            }
        });
    }

    /**
     * Sets the adapter on mListView, so it relies on initView having created the views first.
     */
    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mAdapter = new RenewOrderAdapter(this);
        mListView.setAdapter(mAdapter);
        // Both outcomes update the code before updatePageStatus, so the page always reflects the
        // latest response.
        mRequest = new OrderListRequest2(this) {
            @Override
            public void onResult(List<OrderPackageEntity> data) {
                mPlatformCode = 10000;
                mAdapter.setData(data);
                updatePageStatus();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("获取可续订订单列表失败", errorCode, errorMessage);
                mPlatformCode = errorCode;
                showToast(errorMessage);
                updatePageStatus();
            }
        };
    }


    @Override
    protected void initData() {
        requestPlatform();
    }

    /**
     * Starts the request and then refreshes the page, so the loading state shows immediately.
     */
    private void requestPlatform() {
        mRequest.requestReOrderList();
        updatePageStatus();
    }

    /**
     * While loading, an empty list shows the full loading shade, but a list with rows keeps them
     * and only shows the spinner. When idle, an empty list shows the empty state for 10000, a
     * network error for -2 and a platform error otherwise, and pull-to-refresh is disabled. When
     * idle with rows, pull-to-refresh is enabled and the success indicator shows only for 10000.
     */
    private void updatePageStatus() {
        if(mRequest.isLoading()) {
            // Pull-to-refresh is disabled during a load so it cannot be pulled again mid-request.
            mRefreshLayout.setEnabled(false);
            if(mAdapter.getCount() == 0) {
                mShadeView.showLoading(getString(R.string.loading_text));
                mHeaderView.setVisibility(View.GONE);
            } else {
                mRefreshLayout.setRefreshing(true);
                mHeaderView.setVisibility(View.VISIBLE);
                mShadeView.hide();
            }
        } else {
            if(mAdapter.getCount() == 0) {
                if(mPlatformCode == 10000) {
                    String desc1 = getString(R.string.renew_order_status_null1_text);
                    String desc2 = getString(R.string.renew_order_status_null2_text);
                    // The two descriptions are joined by a newline and passed with desc1's length
                    // as the split point, along with two text sizes and colours.
                    mShadeView.showEmptyState(R.mipmap.renew_order_null_icon,
                            SystemHelper.highlightText(desc1 + "\n" + desc2, desc1.length(), 14,
                                    getResources().getColor(R.color.text_third_color), 16,
                                    getResources().getColor(R.color.text_second_color)));
                    mShadeView.setActionButton(getString(R.string.renew_order_status_action_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoMainOrder();
                        }
                    });
                } else if(mPlatformCode == -2) {
                    mShadeView.showStatus(R.mipmap.status_network, getString(R.string.loading_net_fail_title),
                            getString(R.string.loading_net_fail_text));
                    mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPlatform();
                        }
                    });
                }else {
                    mShadeView.showStatus(R.mipmap.status_network, getString(R.string.loading_platform_fail_title),
                            getString(R.string.loading_platform_fail_text));
                    mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPlatform();
                        }
                    });
                }
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setEnabled(false);
                mHeaderView.setVisibility(View.GONE);
            } else {
                mRefreshLayout.setEnabled(true);
                if(mPlatformCode == 10000) {
                    mRefreshLayout.setRefreshSuccess();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
                mHeaderView.setVisibility(View.VISIBLE);
                mShadeView.hide();
            }
        }
    }

    /**
     * A null order is only logged. Otherwise payment opens in renew mode with the package id and,
     * when present, the apps already bound.
     */
    private void gotoPayment(OrderPackageEntity renewOrder) {
        if(renewOrder == null) {
            Logger.logDebug("MainActivity跳转续订失败，续订订单为空");
        } else {
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("intent_from_continue", true);
            intent.putExtra("intent_buy_package_id", renewOrder.getId());
            if(renewOrder.getBindAppList() != null) {
                // The raw cast requires getBindAppList to return an ArrayList.
                intent.putParcelableArrayListExtra("intent_local_apps",
                        (ArrayList) renewOrder.getBindAppList());
            }
            startActivity(intent);
        }
    }

    /**
     * Opens the main screen at fragment index 1 and closes this one.
     */
    private void gotoMainOrder() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("intent_fragment_index", 1);
        startActivity(intent);
        finish();
    }
}
