/*
 * Shows a pull-to-refresh list of orderable packages for one tab, loaded through PlatformTask with
 * a request type chosen from getPosition(). requestPlatform starts a load, onPlatformResult maps
 * the result code to a list and a page status, and setPageStatus plus showContent turn that state
 * into the header shade, the refresh spinner, the adapter data and the optional footer.
 * mCurrentStatus is shared state: 1 blocks duplicate loads, 6 makes onStart reload, and 4 with no
 * data makes initData load. MainObservable updates, the shade's action button, swipe-to-refresh
 * and a return from the authorize screen all lead to requestPlatform.
 */
package com.cn21.flowcon.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.observer.MainObservable;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.adapter.OptionalPackAdapter;
import com.cn21.flowcon.callback.FilterCallback;
import com.cn21.flowcon.callback.ResultCallback;
import com.cn21.flowcon.callback.SortCallback;
import com.cn21.flowcon.task.PlatformTask;
import com.cn21.flowcon.util.ConfigLoader;
import com.cn21.flowcon.util.ErrorReporter;
import com.cn21.flowcon.util.EventTracker;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.SortPopupWindow;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.lib.util.SystemUtil;
import com.cn21.lib.util.LogUtil;

import java.util.List;
import java.util.Observable;

/**
 * 描述：可订购专属套餐
 * 页面状态：0 有数据，1 加载中，2 网络错误，3 请求失败，4 空列表，5 不支持，6 未授权
 */
public class OptionalPackListFragment extends FCBaseFragment<MainActivity> {

    /**
     * Request code passed to startActivityForResult for the authorize screen and matched in
     * onActivityResult.
     */
    private final int REQUEST_AUTHORIZE_CODE = 4;

    /**
     * Last started load, replaced by each requestPlatform call and cancelled in onDestroy.
     */
    private PlatformTask mTask = null;

    private ListView mOptionalListView = null;
    private OptionalPackAdapter mAdapter = null;
    /**
     * List handed to the adapter and sorted in place by sortByType; null counts the same as empty
     * in checkDataEmpty.
     */
    private List<OptionalPackageEntity> mOptionalAppList = null;

    /**
     * Starts at 4 so that initData treats a fresh fragment with a user and no data as needing a
     * load.
     */
    private int mCurrentStatus = 4;
    /**
     * Sort type last chosen in the popup; reset to 0 on each successful load and handed back to
     * the popup by showSortPopupWindow.
     */
    private int mCurrentSortType = 0;

    private FCShadeView mShadeView = null;
    private FCSwipeRefreshLayout mRefreshLayout = null;
    private SortPopupWindow mSortPopupWindow = null;

    /**
     * Set from each result; when true, an empty list still counts as content, so the footer is
     * shown instead of the shade.
     */
    private boolean mHasNotSupport = false;
    private TextView mNotSupportFooter = null;

    private OrderFragment mOrderFragment = null;
    /**
     * Tracks whether the footer is currently in the ListView so it is never added or removed
     * twice; reset in onDestroyView because a recreated view has a new list.
     */
    private boolean mIsFooterAdded = false;

    /**
     * The parent is used only in onPlatformResult, to decide whether error toasts are shown.
     */
    public void setOrderFragment(OrderFragment parentFragment) {
        this.mOrderFragment = parentFragment;
    }

    public static OptionalPackListFragment newInstance(int sectionNumber, int fragmentIndex) {
        OptionalPackListFragment fragment = new OptionalPackListFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_index", fragmentIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("订购页onActivityResult");
        // resultCode is not checked, so any return from the authorize screen, including a cancel,
        // triggers a reload.
        if (requestCode == REQUEST_AUTHORIZE_CODE) {
            requestPlatform();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            mTask.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d("OptionalPackageListFragment onStart");
        // Returning to the fragment while still in status 6 retries the load; other statuses keep
        // what they have.
        if (mCurrentStatus == 6) {
            requestPlatform();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops a running spinner before the view is torn down.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.clearAnimation();
        }
        mIsFooterAdded = false;
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object data) {
        MainObservable mainObservable = (MainObservable) observable;
        LogUtil.d("订购页接收到观察主体变更：" + mainObservable.getState());
        if (mainObservable.getState() == 2) {
            if (data != null && (data instanceof MainObservable.ChangeInfo)) {
                MainObservable.ChangeInfo changeInfo = (MainObservable.ChangeInfo) data;
                // Only change types 2 and 5 matter here, and only when refresh is set; any other
                // change info is ignored.
                if (changeInfo.type == 2
                        || changeInfo.type == 5) {
                    if (changeInfo.refresh) {
                        requestPlatform();
                    }
                }
            }
        } else if (mainObservable.getState() == 1) {
            LogUtil.d("订购页收到用户信息改变的信号");
            // With no user the page is reset without a request: clearing both the list and
            // mHasNotSupport makes checkDataEmpty true, so status 4 shows the empty shade.
            if (mainObservable.getUser() == null) {
                mOptionalAppList = null;
                mHasNotSupport = false;
                setPageStatus(4);
                showContent();
            } else {
                requestPlatform();
            }
        }
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.optional_pack_list_fragment, container, false);

        // The shade is added below as a non-selectable list header, so empty, error and
        // unauthorized states are drawn inside the ListView itself.
        mShadeView = new FCShadeView(mHostActivity);
        mShadeView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mShadeView.setCallback(new FCShadeView.StatusCallback() {
            @Override
            public void onAction(int documentStatus) {
                // For status 6 the action opens the authorize screen when SystemUtil supplies an
                // intent, and the reload then comes through onActivityResult; without an intent,
                // or for any other status, it reloads at once.
                if (documentStatus == 6) {
                    Intent authorizeIntent = SystemUtil.getAuthorizeIntent(mHostActivity);
                    if (authorizeIntent != null) {
                        startActivityForResult(authorizeIntent, REQUEST_AUTHORIZE_CODE);
                    } else {
                        requestPlatform();
                    }
                } else {
                    requestPlatform();
                }
            }
        });

        mRefreshLayout = (FCSwipeRefreshLayout) contentView.findViewById(R.id.optional_app_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
        mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestPlatform();
            }
        });

        mOptionalListView = (ListView) mRefreshLayout.findViewById(R.id.optional_app_content_lv);
        mOptionalListView.addHeaderView(mShadeView, null, false);
        // Waits for a layout with a non-zero height, gives it to the shade as its default height,
        // then unregisters; a first pass with height 0 keeps the listener for the next pass.
        mOptionalListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int height = mOptionalListView.getHeight();
                if (height > 0) {
                    mShadeView.setDefaultHeight(height);
                    mOptionalListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Only the tab at position 0 gets the 48dp footer that opens the not-supported list; other
        // tabs leave mNotSupportFooter null, which every footer check tests.
        if (getPosition() == 0) {
            mNotSupportFooter = new TextView(getContext());
            mNotSupportFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SystemUtil.dp2px(getResources(), 48)));
            mNotSupportFooter.setTextSize(12);
            mNotSupportFooter.setTextColor(getResources().getColor(R.color.text_second_color));
            mNotSupportFooter.setGravity(Gravity.CENTER);
            mNotSupportFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoNotSupport();
                    EventTracker.track(getContext(), "order_checkforbidlist");
                }
            });
            setNotSupportFooterText(mNotSupportFooter);
            mOptionalListView.addFooterView(mNotSupportFooter);
        }

        // Choosing a sort reorders the list at once and closes the popup 800 ms later, after the
        // 500 ms delayed notify in sortByType has been posted.
        mSortPopupWindow = new SortPopupWindow(mHostActivity, getPosition(), new SortCallback() {
            @Override
            public void onSort(int sort) {
                mCurrentSortType = sort;
                sortByType(mCurrentSortType);
                postRunning(new Runnable() {
                    @Override
                    public void run() {
                        mSortPopupWindow.dismiss();
                    }
                }, 800);
            }
        });
        mSortPopupWindow.setInteractive(false);
        return contentView;
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mAdapter = new OptionalPackAdapter(getContext());
        mOptionalListView.setAdapter(mAdapter);

        mOptionalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getPosition() == 0) {
                    EventTracker.track(getContext(), "order_myzone_open");
                } else {
                    EventTracker.track(getContext(), "order_recommendedzone_open");
                }
                OptionalPackAdapter.ViewHolder holder = (OptionalPackAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    // Entity statuses 3, 2 and 1 each only show a confirm dialog with their own
                    // hint; any other status opens the package choice page.
                    if (holder.entity.getStatus() == 3) {
                        ((MainActivity) mHostActivity).showConfirm(getString(R.string.optional_package_ordered_hint_text), null);
                    } else if (holder.entity.getStatus() == 2) {
                        ((MainActivity) mHostActivity).showConfirm(getString(R.string.optional_package_ordering_hint_text), null);
                    } else if (holder.entity.getStatus() == 1) {
                        ((MainActivity) mHostActivity).showConfirm(getString(R.string.optional_package_not_pay_hint_text), null);
                    } else {
                        // 跳转到选择流量套餐页面
                        gotoChooseFlowPackage(holder.entity);
                    }
                }
            }
        });
        // The footer was added before setAdapter because older ListView versions only accept
        // footers added before an adapter is set; it is removed here and re-added by
        // checkNotSupportFooterShow only when mHasNotSupport is true.
        if (mNotSupportFooter != null) {
            mOptionalListView.removeFooterView(mNotSupportFooter);
        }
    }

    @Override
    protected void initData() {
        // With a user, a load starts only when there is no data and the status is still 4;
        // otherwise the held status is redrawn, as when the view is recreated with data already
        // loaded.
        if (getUser() != null) {
            if (checkDataEmpty() && mCurrentStatus == 4) {
                // 无数据
                requestPlatform();
            } else {
                setPageStatus(mCurrentStatus);
            }
        } else {
            setPageStatus(mCurrentStatus);
        }
        showContent();
    }

    public void requestPlatform() {
        // The task needs the host's application, so nothing starts without a host activity.
        if (mHostActivity == null) {
            LogUtil.e("所属的host activity已经被销毁了，无法继续下去");
            return;
        }
        // Status 1 means a load is in flight, so a second call is dropped; setting 1 before
        // creating the task makes later calls see it. Position 0 requests type 1 and every other
        // position type 2.
        if (mCurrentStatus != 1) {
            setPageStatus(1);
            mTask = new PlatformTask(mHostActivity.getFlowControlApplication(),
                    getPosition() == 0 ? 1 : 2,
                    new ResultCallback<PlatformTask.Result>() {
                        @Override
                        public void onResult(PlatformTask.Result result, String errorString) {
                            onPlatformResult(result, errorString);
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
            mTask.execute();
        } else {
            LogUtil.d("订购页已经在加载中");
        }
    }

    /**
     * The status is stored first so it is kept while the view is hidden and can be reapplied by
     * initData.
     */
    private void setPageStatus(int status) {
        mCurrentStatus = status;
        if (!isShowed()) {
            return;
        }
        // With no data the shade shows the status and pulling is disabled; for example a success
        // (0) with an empty list and no not-supported apps becomes 4 and shows the empty-list
        // image. Statuses 1, 2 and 3 only set the shade status here, with no message.
        if (checkDataEmpty()) {
            // 无数据显示遮罩
            if (status == 0) {
                // 列表无数据时成功状态显示为空列表
                status = 4;
            }
            mCurrentStatus = status;
            mShadeView.setStatus(mCurrentStatus);
            if (mCurrentStatus == 4) {
                mShadeView.showStatus(R.mipmap.status_empty_list, null, getString(R.string.optional_app_null_text));
            } else if (mCurrentStatus == 5) {
                mShadeView.showStatus(R.mipmap.optional_app_not_support_status, null, getString(R.string.optional_package_not_support_text));
            } else if (mCurrentStatus == 6) {
                String content1 = getString(R.string.optional_app_null_text);
                String content2 = getString(R.string.optional_app_not_authorize_status_text);
                // The unauthorized message joins two strings with a newline and passes the first
                // string's length as the split point, so each part gets its own size and colour;
                // the authorize action text is then set.
                mShadeView.showStyledStatus(R.mipmap.status_empty_list, ErrorReporter.highlight(
                        content1 + "\n" + content2,
                        content1.length(), 16,
                        getResources().getColor(R.color.text_second_color),
                        13, getResources().getColor(R.color.text_third_color)));
                mShadeView.setActionText(getString(R.string.optional_app_not_authorize_action_text));
            }
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.setEnabled(false);
        } else {
            // With data the shade is hidden (status 0) and the list stays: loading disables
            // pulling and shows the spinner, success ends it through setRefreshSuccess, and errors
            // just stop it.
            if (mCurrentStatus == 1) {
                mRefreshLayout.setEnabled(false);
                mRefreshLayout.setRefreshing(true);
            } else {
                mRefreshLayout.setEnabled(true);
                if (mCurrentStatus == 0) {
                    mRefreshLayout.setRefreshSuccess();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            }
            mShadeView.setStatus(0);
        }
    }

    private void sortByType(int sort) {
        // The list is sorted in place and the view jumps to the top, but the adapter is only
        // notified 500 ms later.
        ConfigLoader.sortList(sort, mOptionalAppList);
        mOptionalListView.setSelection(0);
        postRunning(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        }, 500);
    }

    private void showContent() {
        // Nothing is pushed to the adapter while the view is hidden; initData calls this again.
        if (!isShowed()) {
            return;
        }
        mAdapter.setData(mOptionalAppList);
        checkNotSupportFooterShow();
    }

    private void onPlatformResult(PlatformTask.Result result, String errorString) {
        boolean shouldShowToast = false;
        // Toasts appear only when the parent is the host's current fragment and this tab is the
        // parent's current area, so tabs out of view fail silently.
        if (mOrderFragment != null && mHostActivity != null
                && mOrderFragment.getPosition() == mHostActivity.getCurrentFragmentPosition()
                && getPosition() == mOrderFragment.getCurrentAreaPosition()) {
            shouldShowToast = true;
        }
        // A null result counts as a failure (3) and clears mHasNotSupport, while the previous list
        // is kept.
        if (result == null) {
            if (shouldShowToast) {
                showToast(errorString);
            }
            mHasNotSupport = false;
            setPageStatus(3);
        } else {
            mHasNotSupport = result.hasNotSupport;
            LogUtil.d("请求可订购专属应用列表返回是否有不支持应用：" + mHasNotSupport);
            // 10000 takes the new list, resets the sort and refreshes the popup; 10014 clears the
            // list, shows 4 and asks the host to update user info; 10006 clears it and shows 5; -2
            // keeps the list and shows 2; -4 takes the list but shows 6, so a non-empty list stays
            // visible while onStart keeps retrying; any other code keeps the list and shows 3.
            if (result.code == 10000) {
                mOptionalAppList = result.list;
                mCurrentSortType = 0;
                mSortPopupWindow.refresh();
                setPageStatus(0);
            } else if (result.code == 10014) {
                mOptionalAppList = null;
                setPageStatus(4);
                if (mHostActivity != null) {
                    mHostActivity.updateUserInfo();
                }
            } else if (result.code == 10006) {
                mOptionalAppList = null;
                setPageStatus(5);
            } else if (result.code == -2) {
                if (shouldShowToast) {
                    showToast(errorString);
                }
                setPageStatus(2);
            } else if (result.code == -4) {
                mOptionalAppList = result.list;
                setPageStatus(6);
            } else {
                if (shouldShowToast) {
                    showToast(errorString);
                }
                setPageStatus(3);
            }
        }
        // Runs after every outcome so the adapter and footer match the new list and
        // mHasNotSupport.
        showContent();
    }

    /**
     * 跳转到选择流量套餐页面
     */
    private void gotoChooseFlowPackage(OptionalPackageEntity appPack) {
        // The entity travels as the intent_buy_package extra, which putExtra only accepts for
        // Parcelable or Serializable values.
        if (appPack != null) {
            Intent intent = new Intent(mHostActivity, ChooseFlowPackageActivity.class);
            intent.putExtra("intent_buy_package", appPack);
            startActivity(intent);
        }
    }

    private void checkNotSupportFooterShow() {
        // Brings the footer in line with mHasNotSupport; a reload that turns it from true to false
        // removes the footer once and clears mIsFooterAdded.
        if (mNotSupportFooter != null) {
            if (!mHasNotSupport) {
                if (mIsFooterAdded) {
                    mOptionalListView.removeFooterView(mNotSupportFooter);
                    mIsFooterAdded = false;
                }
            } else {
                if (!mIsFooterAdded) {
                    mOptionalListView.addFooterView(mNotSupportFooter);
                    mIsFooterAdded = true;
                }
            }
        }
    }

    private boolean checkDataEmpty() {
        // Empty only when the list is null or empty and there are no not-supported apps, because
        // the footer alone counts as content.
        return (mOptionalAppList == null || mOptionalAppList.isEmpty())
                && !mHasNotSupport;
    }

    /**
     * Gives the popup the caller's callback and the current sort type, which onSort and
     * onPlatformResult keep up to date.
     */
    public void showSortPopupWindow(FilterCallback callback) {
        mSortPopupWindow.setCallback(callback);
        mSortPopupWindow.setSortType(mCurrentSortType);
    }

    private void gotoNotSupport() {
        Intent intent = new Intent(getContext(), NotSupportAppActivity.class);
        intent.putExtra("intent_type", 0);
        startActivity(intent);
    }

    /**
     * Only the second string, from one.length() to the end, becomes an underlined link in the
     * theme colour; the footer row's own click listener also opens the same page.
     */
    private void setNotSupportFooterText(TextView textView) {
        String one = getString(R.string.not_support_order_footer_part1_text);
        String two = getString(R.string.not_support_footer_open_text);
        SpannableString spannableString = new SpannableString(one + two);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoNotSupport();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.app_theme_color));
                ds.setUnderlineText(true);
            }
        }, one.length(), one.length() + two.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        if (textView != null) {
            textView.setText(spannableString);
        }
    }
}
