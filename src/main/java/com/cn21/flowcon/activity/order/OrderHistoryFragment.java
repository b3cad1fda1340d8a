/*
 * Shows one tab of a paged order-history list, filtered by the type passed in its arguments. Pages
 * of 20 are fetched through an OrderListRequest and merged into a single OrderPage.
 * requestTargetPage records the page and starts the request. Its onResult and onError callbacks
 * merge the data, then updateData syncs the footer and adapter, and updatePageStatus picks the
 * shade view and refresh-layout state from the loading flag, data emptiness and mPlatformCode.
 * Page 1 loads on pull-to-refresh, the next page loads on scroll-to-bottom, and footer and shade
 * retries reload the current page.
 */
package com.cn21.flowcon.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.adapter.OrderHistoryAdapter;
import com.cn21.flowcon.model.OrderPage;
import com.cn21.flowcon.net.OrderListRequest;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.RefreshFooterLayout;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

public class OrderHistoryFragment extends FCBaseFragment<OrderHistoryActivity> {

    /**
     * Argument key read into mHistoryType in onCreate; values 0 to 3 select the empty text and
     * analytics event, and the value is also sent with every request.
     */
    protected static final String FRAGMENT_TYPE = "fragment_type";
    /**
     * onActivityResult reacts only to request code 1, so a result returned from the detail screen
     * triggers no reload.
     */
    private final int ORDER_DETAIL_REQUEST = 4;
    private FCSwipeRefreshLayout mRefreshLayout;
    private ListView mListView;
    private OrderHistoryAdapter mAdapter;
    private RefreshFooterLayout mBottomRefreshView;
    private FCShadeView mShadeView;
    private OrderListRequest mHistoryRequest;

    private String mEmptyText;
    /**
     * Holds the orders of every loaded page merged together; it stays null until the first
     * non-null result arrives.
     */
    private OrderPage mFlowOrderRecord;

    /**
     * Set when a page is requested, before the response arrives, so after a failure it still names
     * the page that failed.
     */
    private int mPageNo = 1;
    private int mHistoryType = 0;
    /**
     * 10000 marks the last response as a success. onResult resets it and onError overwrites it
     * with the error code; it gates next-page loading and chooses between the empty and error
     * status.
     */
    private int mPlatformCode = 10000;

    /**
     * onCreate calls getInt on getArguments() without a null check, so the fragment must be
     * created here or given the same arguments.
     */
    public static OrderHistoryFragment newInstance(int type, int index) {
        Bundle bundle = new Bundle();

        bundle.putInt("fragment_index", index);
        bundle.putInt(FRAGMENT_TYPE, type);

        OrderHistoryFragment fragment = new OrderHistoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 is handled: on RESULT_OK the page in mPageNo is requested again.
        switch (requestCode) {

            case 1:
                Logger.logDebug("登录成功，重新加载订单数据");
                if (resultCode == Activity.RESULT_OK) {
                    requestTargetPage(mPageNo);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mHistoryType = getArguments().getInt(FRAGMENT_TYPE);

        mHistoryRequest = new OrderListRequest(mHostActivity) {

            @Override
            public void onResult(OrderPage data) {

                mPlatformCode = 10000;

                // Puts the footer back into its loading look, so that when it is attached again it
                // does not still show an earlier error.
                mBottomRefreshView.showLoading();

                // Merging has to come first, because updateData hands the merged list to the
                // adapter and updatePageStatus checks whether it is empty.
                addHistoryRecord(data);

                updateData();

                updatePageStatus();
            }

            @Override
            public void onError(int code, String msg) {

                SystemHelper.logError("订单记录请求失败", code, msg);

                // While this holds an error code, scrolling to the bottom requests no further
                // pages until a later success resets it.
                mPlatformCode = code;

                mBottomRefreshView.showDefaultError();

                // Only the tab at the host's current index shows the toast, so tabs loading in the
                // background stay silent.
                if ((mHostActivity != null) && (getPosition() == mHostActivity.getCurrentIndex())) {

                    showToast(msg);
                }

                updatePageStatus();
            }

            @Override
            protected void redirectToLogin() {

                // Same current-tab check as in onError, so only the visible tab can open the login
                // screen.
                if ((mHostActivity != null) && (getPosition() == mHostActivity.getCurrentIndex())) {

                    super.redirectToLogin();
                } else {

                    Logger.logDebug("当前页不在展示，所以无需跳转到登录页");
                }
            }
        };

        // Any type outside 0 to 3 leaves mEmptyText null.
        if (mHistoryType == 0) {
            mEmptyText = getString(R.string.order_history_no_list_text);
        } else if (mHistoryType == 1) {
            mEmptyText = getString(R.string.order_history_valid_no_list_text);
        } else if (mHistoryType == 2) {
            mEmptyText = getString(R.string.order_history_pending_no_list_text);
        } else if (mHistoryType == 3) {
            mEmptyText = getString(R.string.order_history_expire_no_list_text);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Cancelled in onDestroy rather than onDestroyView, so the request created in onCreate
        // outlives recreation of the view.
        if (mHistoryRequest != null) {
            mHistoryRequest.cancel();
        }
    }

    @Override
    public void onDestroyView() {

        // Stops a running refresh spinner and its animation before the view hierarchy is released.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.clearAnimation();
        }

        super.onDestroyView();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {

        View contentView = inflater.inflate(R.layout.order_history_part_fragment, container, false);

        mRefreshLayout = (FCSwipeRefreshLayout) contentView.findViewById(R.id.order_history_part_refresh_srl);
        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts at page 1; addHistoryRecord then clears the
                // merged list before adding the new page.
                requestTargetPage(1);
            }
        });

        mBottomRefreshView = new RefreshFooterLayout(mHostActivity);
        mBottomRefreshView.setOnRefreshListener(new RefreshFooterLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                mBottomRefreshView.showLoading();

                // mPageNo still holds the page that failed, so the retry asks for the same page
                // again.
                requestTargetPage(mPageNo);
            }
        });

        mListView = (ListView) mRefreshLayout.findViewById(R.id.order_history_part_content_lv);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Views with a null tag are skipped; the header was added as not selectable.
                OrderHistoryAdapter.OrderHistoryViewHolder holder = (OrderHistoryAdapter.OrderHistoryViewHolder)view.getTag();
                if (holder != null) {

                    gotoDetail(holder.entry);

                    AnalyticsHelper.trackEvent(mHostActivity, "My_order_list");
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean isAtBottom = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                Logger.logDebug("onScrollStateChanged:" + scrollState);

                // The next page is requested only when scrolling stops at the bottom and the
                // footer is attached. The footer is attached only while mPageNo is below the page
                // count. While a page loads or after it failed, the footer's retry asks for it again.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (isAtBottom && (mListView.getFooterViewsCount() > 0)
                            && !mHistoryRequest.isLoading() && (mPlatformCode == 10000)) {
                        requestTargetPage(mPageNo + 1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                Logger.logDebug("onScroll:" + visibleItemCount + "," + totalItemCount);

                // The count includes the header and footer. For example, 5 + 6 == 11 means the
                // last row is on screen.
                isAtBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });

        // The list height is only known after layout. The listener removes itself after the first
        // positive height, so the shade is sized once to fill the list area.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int height = mListView.getHeight();
                if (height > 0) {
                    Logger.logDebug("订单历史记录页面列表高度：" + height);

                    // 设定FCShadeView的高度为列表高度
                    mShadeView.setDefaultHeight(height);

                    mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        mShadeView = new FCShadeView(getContext());
        mShadeView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
        // Placing the status view as a header keeps empty, loading and error states inside the
        // list, so the swipe layout still wraps it.
        mListView.addHeaderView(mShadeView, null, false);
        // The footer is added before setAdapter, which ListView needs on older platform versions
        // to support footers. initVariable removes it again right after setting the adapter, and
        // updateData re-adds it when more pages remain.
        mListView.addFooterView(mBottomRefreshView);

        return contentView;
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {

        mAdapter = new OrderHistoryAdapter(getContext());
        mListView.setAdapter(mAdapter);
        mListView.removeFooterView(mBottomRefreshView);
    }

    @Override
    protected void initData() {

        updateData();

        // Page 1 is requested only if nothing is loading and no data is held. Otherwise, for
        // example when the view is recreated with data already loaded, only the status is redrawn.
        if ((!mHistoryRequest.isLoading()) && checkDataEmpty()) {

            requestTargetPage(1);
        } else {

            updatePageStatus();
        }
    }

    private void gotoDetail(OrderPage.OrderItem orderHistory) {

        if (orderHistory != null) {

            Intent intent = new Intent();
            intent.setClass(getContext(), OrderDetailActivity.class);
            intent.putExtra("intent_ordered", orderHistory.getOrderId());
            startActivityForResult(intent, ORDER_DETAIL_REQUEST);
        }
    }

    private void addHistoryRecord(OrderPage newRecord) {

        if (newRecord != null) {

            // When nothing is held yet, the response replaces the record as a whole.
            if (checkDataEmpty()) {

                mFlowOrderRecord = newRecord;
            } else {

                if (mFlowOrderRecord.getTotal() != newRecord.getTotal()) {

                    mFlowOrderRecord.setTotal(newRecord.getTotal());
                }

                // Page 1 means a refresh, so old orders are dropped first. For example, 40 orders
                // from pages 1 and 2 followed by a 20-order refresh leave 20.
                if (mPageNo == 1) {

                    mFlowOrderRecord.getOrders().clear();
                }

                if (newRecord.getOrders() != null) {

                    mFlowOrderRecord.getOrders().addAll(newRecord.getOrders());
                }
                // The page count taken from the latest response decides in updateData whether the
                // footer stays attached.
                mFlowOrderRecord.setPages(newRecord.getPages());
            }
        }
    }

    private void requestTargetPage(int newPageNo) {

        Logger.logDebug("订单历史界面平台接口请求页码：" + newPageNo);

        mPageNo = newPageNo;
        // Every request asks for 20 orders per page.
        mHistoryRequest.requestOrderList(mPageNo, 20, mHistoryType);

        // Analytics events are sent only for first-page loads, one event name per history type.
        if ((mPageNo == 1) && (mHostActivity != null)) {

            switch (mHistoryType) {
                case 0:
                    AnalyticsHelper.trackEvent(mHostActivity, "My_order");
                    break;
                case 1:
                    AnalyticsHelper.trackEvent(mHostActivity, "My_order_valid");
                    break;
                case 2:
                    AnalyticsHelper.trackEvent(mHostActivity, "My_order_pending");
                    break;
                case 3:
                    AnalyticsHelper.trackEvent(mHostActivity, "My_order_invalid");
                    break;
            }
        }

        // Called right after sending, so the loading state is shown before the response arrives.
        updatePageStatus();
    }

    private void updateData() {

        if (isShowed()) {

            // For example, with 3 pages the footer stays attached at mPageNo 2 and is removed at
            // 3. A null record also removes it.
            if ((mFlowOrderRecord == null) || (mPageNo >= mFlowOrderRecord.getPages())) {

                if (mListView.getFooterViewsCount() > 0) {

                    mListView.removeFooterView(mBottomRefreshView);
                }
            } else {

                if (mListView.getFooterViewsCount() <= 0) {

                    mListView.addFooterView(mBottomRefreshView);
                }
            }

            // The adapter receives null when no record has been loaded.
            mAdapter.setData(mFlowOrderRecord == null ? null : mFlowOrderRecord.getOrders());
        }
    }

    private void updatePageStatus() {

        if (isShowed()) {

            if (!mHistoryRequest.isLoading()) {

                // With no data and no load running, mPlatformCode chooses the status: 10000 shows
                // the empty text, -2 the network-failure text, and any other code the
                // platform-failure text. Each retry button reloads mPageNo.
                if (checkDataEmpty()) {

                    if (mPlatformCode == 10000) {

                        mShadeView.showStatus(R.mipmap.status_empty_list, null, mEmptyText);
                        mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                requestTargetPage(mPageNo);
                            }
                        });
                    } else if (mPlatformCode == -2) {

                        mShadeView.showStatus(R.mipmap.status_network, getString(R.string.loading_net_fail_title), getString(R.string.loading_net_fail_text));
                        mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                requestTargetPage(mPageNo);
                            }
                        });
                    } else {

                        mShadeView.showStatus(R.mipmap.status_network, getString(R.string.loading_platform_fail_title), getString(R.string.loading_platform_fail_text));
                        mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                requestTargetPage(mPageNo);
                            }
                        });
                    }

                    // Pull-to-refresh is disabled while the full-size status view covers the list.
                    mRefreshLayout.setEnabled(false);
                } else {

                    mShadeView.hide();
                    mRefreshLayout.setEnabled(true);
                }

                // A success ends the refresh through setRefreshSuccess; a failure only stops the
                // spinner.
                if (mPlatformCode == 10000) {
                    mRefreshLayout.setRefreshSuccess();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            } else {

                // During loading, an empty list shows the shade's loading message. A page-1 reload
                // with data shows the pull spinner and locks pulling. A later page leaves the
                // progress to the footer and keeps pulling enabled.
                if (checkDataEmpty()) {

                    mShadeView.showLoading(getString(R.string.loading_text));
                } else {

                    if (mPageNo == 1) {

                        mShadeView.hide();
                        mRefreshLayout.setEnabled(false);
                        mRefreshLayout.setRefreshing(true);
                    } else {

                        mShadeView.hide();
                        mRefreshLayout.setEnabled(true);
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    }

    private boolean checkDataEmpty() {

        // A null record, a null order list and an empty order list all count as empty.
        return (mFlowOrderRecord == null) || (mFlowOrderRecord.getOrders() == null) || mFlowOrderRecord.getOrders().isEmpty();
    }
}
