/*
 * Shows the discovery tab: a fixed scan entry above a paged list of found items that
 * DynamicMenuRequest loads 20 at a time. requestPage records the page number, starts the request
 * and updates the spinner. The answer then arrives in onPlatformSuccess, which merges it through
 * addDiscoveryRecord, or in onPlatformError. Both then redraw through updatePageStatus, and on
 * success updateData also refreshes the footer and adapter. mPageNo and mPlatformCode are shared
 * by these callbacks and by the scroll listener, which asks for the next page only after a
 * success. Tapping the scan entry checks the camera permission before opening the capture screen,
 * and tapping a row opens its link in a web view.
 */
package com.cn21.flowcon.activity.discovery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.adapter.AppListAdapter;
import com.cn21.flowcon.model.FoundPage;
import com.cn21.flowcon.net.DynamicMenuRequest;
import com.cn21.flowcon.ui.RefreshFooterLayout;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

/**
 * 发现主页面
 */
public class DiscoveryFragment extends FCBaseFragment<MainActivity> {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private final int SCAN_PERMISSION_REQUEST = 5;

    /**
     * Footer that updateData attaches to the list only while more pages remain; it shows a loading
     * or error state, and its retry asks for mPageNo again.
     */
    private RefreshFooterLayout mBottomRefreshView;

    private FCSwipeRefreshLayout mRefreshLayout;
    private View mTopLine = null;
    private ListView mDiscoveryListView = null;
    private View mScanItem = null;
    private TextView mDiscoveryListViewTitleTv = null;

    private AppListAdapter mDynamicMenuAdapter = null;
    /**
     * Result accumulated across all loaded pages; null, a null list or an empty list all count as
     * no data in checkDataEmpty.
     */
    private FoundPage mDiscoveryRecord;
    private DynamicMenuRequest mRequest;
    /**
     * Page most recently requested, starting at 1. It is set before the answer arrives, so
     * addDiscoveryRecord reads it to decide between replacing and appending.
     */
    private int mPageNo = 1;

    /**
     * Holds 10000 after a successful answer and otherwise the last error code from
     * onPlatformError; starting at 10000 lets paging and the success animation work before any
     * answer arrives.
     */
    private int mPlatformCode = 10000;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View convertView = inflater.inflate(R.layout.discovery_fragment, container, false);

        mRefreshLayout = (FCSwipeRefreshLayout) convertView.findViewById(R.id.discovery_refresh_layout);

        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mDiscoveryListView = (ListView) convertView.findViewById(R.id.discovery_lv);
        mScanItem = convertView.findViewById(R.id.scan_item);
        mTopLine = convertView.findViewById(R.id.discovery_lv_top_line);
        mDiscoveryListViewTitleTv = (TextView) convertView.findViewById(R.id.discovery_lv_title_tv);

        // The scan entry is not part of the adapter, so its icon and label are filled in here by
        // hand.
        final ImageView logoIv = (ImageView) mScanItem.findViewById(R.id.discovery_logo_iv);
        logoIv.setImageResource(R.mipmap.qrcode);

        final TextView nameTv = (TextView) mScanItem.findViewById(R.id.discovery_name_tv);
        nameTv.setText(R.string.scan_it);

        mScanItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doScanAction();
            }
        });

        mDiscoveryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            //到达底部标志
            private boolean isAtBottom = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is requested only when scrolling stops at the bottom and the
                // footer is attached. updateData attaches the footer only while mPageNo < pages,
                // so its presence means another page exists. While a page loads or after it failed,
                // the footer's retry asks for it again.
                if (SCROLL_STATE_IDLE == scrollState && isAtBottom && mDiscoveryListView.getFooterViewsCount() > 0
                        && !mRequest.isLoading() && mPlatformCode == 10000) {
                    requestPage(mPageNo + 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // True when the last adapter item, footer included, is on screen; for example, 12
                // + 8 == 20 means the 20th item is visible.
                isAtBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });
        //跳转至活动界面
        mDiscoveryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the adapter's view holder, whose item is the entry bound to that row;
                // views without a tag are ignored.
                final Object tag = view.getTag();
                if (tag != null) {
                    final AppListAdapter.AppListViewHolder holder = (AppListAdapter.AppListViewHolder) tag;
                    gotoWap(holder.item);
                }
            }
        });


        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logDebug("DiscoveryFragment onRefresh");
                // Pull to refresh restarts at page 1, so addDiscoveryRecord clears the earlier
                // pages when the answer comes.
                requestPage(1);
            }
        });


        // Created here but not yet attached; updateData adds it once the loaded record reports
        // more pages than mPageNo.
        mBottomRefreshView = new RefreshFooterLayout(mHostActivity);

        mBottomRefreshView.setOnRefreshListener(new RefreshFooterLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mBottomRefreshView.showLoading();
                // Retry asks for the same page again; after page 3 failed, mPageNo is still 3
                // because requestPage set it before the request.
                requestPage(mPageNo);
            }
        });

        return convertView;
    }


    @Override
    protected void initVariable(Bundle savedInstanceState) {
        // The adapter starts empty; updateData later hands it the accumulated list.
        mDynamicMenuAdapter = new AppListAdapter(mHostActivity);
        mDiscoveryListView.setAdapter(mDynamicMenuAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Successful answers go to onPlatformSuccess, and failures are logged and then passed to
        // onPlatformError.
        mRequest = new DynamicMenuRequest(mHostActivity) {
            @Override
            public void onResult(FoundPage data) {
                onPlatformSuccess(data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                SystemHelper.logError("请求发现菜单失败", errorCode, errorMessage);
                onPlatformError(errorCode, errorMessage);
            }
        };
    }

    @Override
    protected void initData() {
        // A new load starts only when nothing is cached and no request is in flight; otherwise the
        // cached data is only redrawn.
        if (checkDataEmpty() && !mRequest.isLoading()) {
            requestPage(1);
        } else {
            updatePageStatus();
        }
        updateData();
    }

    private void updateData() {
        if (isShowed()) {
            // The footer is removed when there is no data or the last page is loaded; with 3
            // pages, mPageNo 3 removes it and mPageNo 2 keeps it.
            if (mDiscoveryRecord == null || mPageNo >= mDiscoveryRecord.getPages()) {
                if (mDiscoveryListView.getFooterViewsCount() > 0) {
                    mDiscoveryListView.removeFooterView(mBottomRefreshView);
                }
            } else {
                if (mDiscoveryListView.getFooterViewsCount() <= 0) {
                    mDiscoveryListView.addFooterView(mBottomRefreshView);
                }
            }
            // The whole accumulated list is passed each time, so the adapter redraws every loaded
            // page.
            mDynamicMenuAdapter.setData(mDiscoveryRecord == null ? null : mDiscoveryRecord.getFounds());
        } else {
            Logger.logDebug("DiscoveryFragment展示失败，当前不在展示中");
        }
    }

    private void addDiscoveryRecord(FoundPage newRecord) {
        // With no entries yet, the new page replaces the record outright, even when the answer is
        // null.
        if (checkDataEmpty()) {
            mDiscoveryRecord = newRecord;
        } else {
            if (newRecord != null) {
                if (mDiscoveryRecord.getTotal() != newRecord.getTotal()) {
                    mDiscoveryRecord.setTotal(newRecord.getTotal());
                }
                // Page 1 means a fresh load or refresh, so the earlier pages are dropped before
                // the new items are appended.
                if (mPageNo == 1) {
                    mDiscoveryRecord.getFounds().clear();
                }

                if (newRecord.getFounds() != null) {
                    mDiscoveryRecord.getFounds().addAll(newRecord.getFounds());
                }

                // The page count is taken from the latest answer, so updateData's footer check
                // follows it.
                mDiscoveryRecord.setPages(newRecord.getPages());
            }
        }
    }

    private void requestPage(int pageNo) {
        // mPageNo changes before the answer arrives, so a failed page stays the one that the
        // footer's retry asks for.
        mPageNo = pageNo;
        mRequest.requestMenu(pageNo, 20);
        updatePageStatus();
    }

    private void updatePageStatus() {
        if (!isShowed()) {
            Logger.logDebug("DiscoveryFragment设置loading失败，不在展示中");
        } else {
            // Swiping is disabled while loading, so a second pull cannot start another request.
            if (mRequest.isLoading()) {
                mRefreshLayout.setEnabled(false);
                mRefreshLayout.setRefreshing(true);
            } else {
                mRefreshLayout.setEnabled(true);
                // 接口请求成功, 显示成功的刷新动画
                if (mPlatformCode == 10000) {
                    mRefreshLayout.setRefreshSuccess();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            }


            // The list title and its top line are hidden while there are no entries to head.
            if (checkDataEmpty()) {
                mDiscoveryListViewTitleTv.setVisibility(View.INVISIBLE);
                mTopLine.setVisibility(View.INVISIBLE);

            } else {
                // The title comes from the loaded app config; an empty value falls back to the
                // built-in string.
                String discoveryListViewTitle = FlowUtils.loadConfig(mHostActivity).getFoundHeadName();
                if (TextUtils.isEmpty(discoveryListViewTitle)) {
                    discoveryListViewTitle = getString(R.string.discovery_activities);
                }

                mDiscoveryListViewTitleTv.setText(discoveryListViewTitle);
                mDiscoveryListViewTitleTv.setVisibility(View.VISIBLE);
                mTopLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops a running spinner and its animation before the view is torn down.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.clearAnimation();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRequest != null) {
            // The request is cancelled only when the fragment itself is destroyed; an answer that
            // arrives while the view is gone reaches updateData and updatePageStatus, which skip
            // drawing when isShowed is false.
            mRequest.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logDebug("发现Fragment返回授权结果");
        if (requestCode == SCAN_PERMISSION_REQUEST) {
            // Only the first permission is checked, matching the single CAMERA request that
            // doScanAction makes.
            if (permissions.length > 0 && grantResults.length > 0 &&
                    TextUtils.equals(Manifest.permission.CAMERA, permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doScanAction();
            } else {
                showToast(getResources().getString(R.string.camera_permission_request_fail));
            }
        }
    }

    private void doScanAction() {

        boolean granted = false;
        int checkValue = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

        // When the permission is missing, this only asks for it; onRequestPermissionsResult calls
        // doScanAction again after a grant, and that call opens the capture screen.
        if (checkValue != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_PERMISSION_REQUEST);
        } else {
            granted = true;
        }

        if (granted) {
            if (mHostActivity != null) {
                AnalyticsHelper.trackEvent(mHostActivity, "discovery_scan");
                Intent intent = new Intent(mHostActivity, CaptureActivity.class);
                mHostActivity.startActivity(intent);
            }
        }
    }

    private void onPlatformSuccess(FoundPage result) {
        mPlatformCode = 10000;
        // The footer is reset to loading, so the next time it appears it shows loading rather than
        // an old error.
        mBottomRefreshView.showLoading();
        // The data is merged first because updatePageStatus reads checkDataEmpty to decide whether
        // to show the title.
        addDiscoveryRecord(result);
        updatePageStatus();
        updateData();
    }

    //处理接口请求的通用错误
    private void onPlatformError(int errorCode, String errorMessage) {
        mPlatformCode = errorCode;
        // The footer shows its error state; its retry then asks for mPageNo again.
        mBottomRefreshView.showDefaultError();

        // The toast appears only when this fragment's position is the host's current tab.
        if (mHostActivity != null && getPosition() == mHostActivity.getCurrentFragmentPosition()) {
            showToast(errorMessage);
        }
        updatePageStatus();
    }

    private boolean checkDataEmpty() {
        return mDiscoveryRecord == null || mDiscoveryRecord.getFounds() == null || mDiscoveryRecord.getFounds().isEmpty();
    }

    /**
     * 打开WebViewActivity
     */
    private void gotoWap(FoundPage.FoundItem discoveryItem) {
        if (discoveryItem != null) {
            AnalyticsHelper.trackEvent(getContext(),"Activity_list_discovery");
            Intent intent = new Intent();
            intent.setClass(getContext(), WebViewActivity.class);
            Bundle bundle = new Bundle();
            // The item's link is both the page to load and the shared content.
            bundle.putString("WEB_URL", discoveryItem.getHref());
            bundle.putString("SHARE_TITLE_KEY", discoveryItem.getName());
            bundle.putString("SHARE_ICON_URL_KEY", discoveryItem.getLogoUrl());
            bundle.putString("SHARE_CONTENT_KEY", discoveryItem.getHref());
            bundle.putInt("webview_type", 2);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
