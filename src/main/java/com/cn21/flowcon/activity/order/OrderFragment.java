/*
 * Main-activity tab that lists optional packages fetched by OptionalPackageTask, with a header
 * leading to suggested packages, a footer leading to unsupported apps, a sort popup and
 * swipe-to-refresh. requestPlatform is the one path that loads data: guarded by mRequesting, it
 * starts the task, whose callback passes the result to onPlatformResult, which stores the code in
 * mPlatformCode and the packages in the adapter. updatePage then derives the shade, the refresh
 * spinner and the footer from mRequesting, mPlatformCode and whether any data is present.
 * HomeStateObservable updates either reload the page or clear it when the user is gone.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.adapter.OptionalAppAdapter;
import com.cn21.flowcon.callback.CancelListener;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.callback.ErrorCodeListener;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.task.OptionalPackageTask;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.SortPopup;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.vpn2.HomeStateObservable;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.util.List;
import java.util.Observable;

public class OrderFragment extends FCBaseFragment<MainActivity> {

	private FCShadeView mShadeView;
	private FCSwipeRefreshLayout mRefreshLayout;
	private ListView mOptionalListView;
	private SortPopup mSortPopupWindow;
	private TextView mSelectSortTypeTv;
	private TextView mNotSupportFooter;

	private List<OptionalPackageEntity> mOptionalAppList;
	private OptionalAppAdapter mAdapter;

	private OptionalPackageTask mTask;
	/**
	 * Code of the last platform result. It starts at 10000, so the first request shows the pull
	 * spinner rather than the full-screen loading shade; only -2 together with empty data gives
	 * the full-screen loading or network-failure state.
	 */
	private int mPlatformCode = 10000;

	/**
	 * Sort type shown in the popup and passed to FlowUtils; each successful load resets it to 0.
	 */
	private int mCurrentSortType = 0;

	private boolean mHasNotSupport = false;
	/**
	 * Whether mNotSupportFooter is attached now, so checkNotSupportFooterShow never adds it twice
	 * or removes it when it is absent.
	 */
	private boolean mIsFooterAdded = false;
	
	/**
	 * True from the start of a task until its completion or cancellation; it blocks overlapping
	 * requests.
	 */
	private boolean mRequesting = false;

	@Override
	protected View initView(final LayoutInflater inflater, ViewGroup container) {
		View convertView = inflater.inflate(R.layout.order_fragment, container, false);
		mShadeView = (FCShadeView) convertView.findViewById(R.id.optional_app_shade_sv);
		mRefreshLayout = (FCSwipeRefreshLayout) convertView.findViewById(R.id.optional_app_refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
		mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				requestPlatform();
			}
		});
		mOptionalListView = (ListView) mRefreshLayout.findViewById(R.id.optional_app_content_lv);
		//添加区域头部
		View suggestHeader = inflater.inflate(R.layout.suggested_order_header, null);
		suggestHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsHelper.trackEvent(mHostActivity, "order_characteristiczone");
				Intent intent = new Intent(mHostActivity, OrderSuggestedActivity.class);
				startActivity(intent);
			}
		});
		mOptionalListView.addHeaderView(suggestHeader);
		//添加 查看不支持的应用列表的区域
		mNotSupportFooter = new TextView(getContext());
		// The footer row is 48dp high, converted to pixels by AppUtils.
		mNotSupportFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				                                                              AppUtils.dp2px(getResources(), 48)));
		mNotSupportFooter.setTextSize(12);
		mNotSupportFooter.setTextColor(getResources().getColor(R.color.text_second_color));
		mNotSupportFooter.setGravity(Gravity.CENTER);
		mNotSupportFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoNotSupport();
				AnalyticsHelper.trackEvent(getContext(), "order_checkforbidlist");
			}
		});
		setNotSupportFooterText(mNotSupportFooter);
		// The footer is added before setAdapter and then removed in initVariable; older ListView
		// versions only allow footers to be added after setAdapter if one was present when the
		// adapter was set, so this keeps later re-adding possible.
		mOptionalListView.addFooterView(mNotSupportFooter);
		//初始化排序的popupwindow
		mSortPopupWindow = new SortPopup(mHostActivity, getPosition(), new ErrorCodeListener() {

			// The popup reports the chosen sort type through the code argument; the list is sorted
			// at once and the popup closes 800 ms later.
			@Override
            public void onErrorCode(int errorCode) {
				mCurrentSortType = errorCode;
				sortByType(mCurrentSortType);
				postRunning(new Runnable() {

					@Override
					public void run() {
						mSortPopupWindow.dismiss();
					}
				}, 800);
            }
		});
		// The sort button is looked up in the host activity's layout, not in this fragment's view,
		// so the host must already contain it or the next call fails on null.
		mSelectSortTypeTv = (TextView) mHostActivity.findViewById(R.id.order_menu_sort_tv);
		mSelectSortTypeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectSortTypeTv.setBackgroundResource(R.drawable.sort_expanded);
				// The dismiss callback is set on each open so the arrow background returns to
				// collapsed however the popup closes.
				mSortPopupWindow.setDismissCallback(new CancelListener() {

					@Override
					public void onCancel() {
						mSelectSortTypeTv.setBackgroundResource(R.drawable.sort_collapsed);
					}
				});
				mSortPopupWindow.showAtPosition(mCurrentSortType, mSelectSortTypeTv.getId());
			}
		});
		mSortPopupWindow.setDimEnabled(false);
		return convertView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			// mTask is null if no request was ever made.
			mTask.cancelTask();
		}
	}

	@Override
    public void onDestroyView() {
		// A spinner still running when the view is torn down is stopped here.
		if (mRefreshLayout.isRefreshing()) {
			mRefreshLayout.setRefreshing(false);
			mRefreshLayout.clearAnimation();
		}
		// The footer goes away with the old view; the next initView adds it and initVariable
		// removes it again, which keeps this flag false until checkNotSupportFooterShow re-adds
		// it.
		mIsFooterAdded = false;
	    super.onDestroyView();
    }

	@Override
	public void update(Observable observable, Object data) {
		HomeStateObservable main = (HomeStateObservable) observable;
		Logger.logDebug("订购页接收到观察主体变更：" + main.getState());
		// State 2 reloads only when the data is a StateChangeId with code 2 or 5; other codes and
		// data types are ignored. State 1 means the user info changed.
		if (main.getState() == 2) {
			if (data != null && data instanceof HomeStateObservable.StateChangeId) {
				HomeStateObservable.StateChangeId id = (HomeStateObservable.StateChangeId) data;
				if (id.stateCode == 2 || id.stateCode == 5) {
					requestPlatform();
				}
			}
		} else if (main.getState() == 1) {
			Logger.logDebug("订购页收到用户信息改变的信号");
			// Drops any error kept for display, since the page data is about to change.
			setLastNotToast(null);
			if (main.getUser() == null) {
				//用户退出成功，清空页面数据，UI恢复到初始状态
				mOptionalAppList = null;
				mAdapter.setData(null);
				mHasNotSupport = false;
				updatePage();
			} else {
				//用户登录或切换用户，重新请求平台数据
				requestPlatform();
			}
		}
	}

	public void requestPlatform() {
		// A null host means the fragment is detached, so no task is started.
		if (mHostActivity == null) {
			Logger.logWarn("所属的host activity已经被销毁了，无法继续下去");
			return;
		}
		if (mRequesting) {
			Logger.logDebug("订购页已经在加载中");
			return;
		}
		// The flag is set before updatePage so the page draws its loading or refreshing state.
		mRequesting = true;
		updatePage();
		mTask = new OptionalPackageTask(mHostActivity.getFlowControlApplication(), 1, new CompletionCallback<OptionalPackageTask.OptionalPackageResult>() {
			@Override
			public void onComplete(OptionalPackageTask.OptionalPackageResult result, String errorString) {
				// Cleared before onPlatformResult because that method ends in updatePage, which
				// checks this flag to draw the finished state.
				mRequesting = false;
				onPlatformResult(result, errorString);
			}

			@Override
			public void onCancelled() {
				// Cancellation only clears the flag; the page is not redrawn.
				mRequesting = false;
			}
		});
		mTask.execute();
	}

	@Override
	protected void initVariable(Bundle savedInstanceState) {
		mAdapter = new OptionalAppAdapter(getContext());
		mAdapter.setData(mOptionalAppList);
		mOptionalListView.setAdapter(mAdapter);
		mOptionalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnalyticsHelper.trackEvent(getContext(), "order_myzone_open");
				// Rows without a view-holder tag are ignored.
				OptionalAppAdapter.OptionalAppViewHolder holder = (OptionalAppAdapter.OptionalAppViewHolder) view.getTag();
				if (holder != null) {
					// Order status 3, 2 and 1 each show a hint dialog; any other status opens the
					// ordering screen for that package.
					if (holder.packageEntity.getOrderStatus() == 3) {
						((MainActivity) mHostActivity).showConfirm(getString(R.string.optional_package_ordered_hint_text), null);
					} else if (holder.packageEntity.getOrderStatus() == 2) {
						((MainActivity) mHostActivity).showConfirm(getString(R.string.optional_package_ordering_hint_text), null);
					} else if (holder.packageEntity.getOrderStatus() == 1) {
						((MainActivity) mHostActivity).showConfirm(getString(R.string.optional_package_not_pay_hint_text), null);
					} else {
						gotoChooseFlowPackage(holder.packageEntity);
					}
				}
			}
		});
		//初始化时从listView中暂时移除不支持应用的view
		if (mNotSupportFooter != null) {
			// The footer added in initView is removed until a result reports unsupported apps;
			// mIsFooterAdded stays false to match.
			mOptionalListView.removeFooterView(mNotSupportFooter);
		}
	}

	@Override
	protected void initData() {
		// No request is made when logged out, or when data kept in mOptionalAppList survived a
		// view rebuild; the page is only redrawn.
		if (getUser() == null || !checkDataEmpty()) {
			updatePage();
			return;
		}
		requestPlatform();
	}

	private void updatePage() {
		// When not shown, no view is touched, and the footer check is skipped too.
		if (!isShowed()) {
			return;
		}
		//任务在执行中
		if (mRequesting) {
			mRefreshLayout.setEnabled(false);
			// Example: after a failed load (-2) with no packages and no unsupported apps, a retry
			// shows the full-screen loading shade; if a list is on screen, the pull spinner runs
			// over it instead.
			if (mPlatformCode == -2 && checkDataEmpty()) {
				mShadeView.showLoading(getString(R.string.loading_text));
				mRefreshLayout.setRefreshing(false);
			} else {
				mShadeView.hide();
				mRefreshLayout.setRefreshing(true);
			}
			return;
		}
		//任务执行完成
		if (mPlatformCode == -2 && checkDataEmpty()) {
			//没有有效数据时，显示网络失败状态并提供重试
			mRefreshLayout.setEnabled(false);
			mRefreshLayout.setRefreshing(false);
			mShadeView.showStatus(R.mipmap.status_network, getResources().getString(R.string.loading_net_fail_title), 
			        getResources().getString(R.string.loading_net_fail_text));
			mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text), new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                requestPlatform();
	            }
			});
		} else {
			mShadeView.hide();
			mRefreshLayout.setEnabled(true);
			// Only code 10000 ends with setRefreshSuccess; any other code except -2 with empty
			// data just stops the spinner.
			if (mPlatformCode == 10000) {
				mRefreshLayout.setRefreshSuccess();
			} else {
				mRefreshLayout.setRefreshing(false);
			}
		}
		// Runs on every finished redraw, so a change in mHasNotSupport adds or removes the footer.
		checkNotSupportFooterShow();
	}

	private void sortByType(int sortType) {
		// The adapter's own list is handed to FlowUtils, the list jumps to the top, and the
		// adapter redraws 500 ms later.
		FlowUtils.sortOptionalPackages(sortType, mAdapter.getDataList());
		mOptionalListView.setSelection(0);
		postRunning(new Runnable() {

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		}, 500);
	}

	private void onPlatformResult(OptionalPackageTask.OptionalPackageResult result, String errorString) {
		setLastNotToast(null);
		// Decides whether an error is shown as a toast now or kept through setLastNotToast.
		boolean isCurrentFragment = (getPosition() == mHostActivity.getCurrentFragmentPosition());
		// result must be non-null; its errorCode is read with no check.
		mPlatformCode = result.errorCode;
		Logger.logDebug("请求可订购专属应用列表返回是否有不支持应用：" + mHasNotSupport);
		if (result.errorCode == 10000) {
			//返回错误码为10000，请求平台成功，可以根据最新的数据更新页面
			mHasNotSupport = result.hasLocalApps;
			mOptionalAppList = result.packages;
			mAdapter.setData(mOptionalAppList);
			//重置排序
			mCurrentSortType = 0;
			mSortPopupWindow.resetSort();
		} else if (result.errorCode == 10014) {
			// Codes 10014 and 10006 both clear the list and the unsupported flag, and 10014 also
			// refreshes the user info; other failure codes keep the previous list on screen.
			mHasNotSupport = false;
			mOptionalAppList = null;
			mAdapter.setData(null);
			//更新相关用户信息
    		if (mHostActivity != null) {
    			mHostActivity.updateUserInfo();
    		}
		} else if (result.errorCode == 10006) {
			mOptionalAppList = null;
			mAdapter.setData(null);
			mHasNotSupport = false;
		} else if (isCurrentFragment) {
			//不是上面错误码，且在当前页面
			showToast(errorString);
		} else {
			//不是上面错误码，也不再当前页面
			setLastNotToast(errorString);
		}
		// The permission tip is shown whenever the result is flagged complete, whatever the error
		// code.
		if (result.complete) {
			FlowUtils.showAppPermissionTip(getView(), mHostActivity);
		}
		updatePage();
	}

	//跳转到选择订单页面
	private void gotoChooseFlowPackage(OptionalPackageEntity curPackage) {
		if (curPackage != null) {
			Intent intent = new Intent(mHostActivity, PackageToOrderActivity.class);
			// The entity travels as an Intent extra, so it has to be Serializable or Parcelable.
			intent.putExtra("intent_buy_package", curPackage);
			startActivity(intent);
		}
	}

	private void checkNotSupportFooterShow() {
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

	/**
	 * mAdapter.getCount() is the adapter's own count, so the list's header and footer rows are not
	 * counted.
	 */
	private boolean checkDataEmpty() {
		//如果专属应用列表和不支持流控的应用都为空，返回true
		return mAdapter.getCount() == 0 && !mHasNotSupport;
	}

	private void gotoNotSupport() {
		Intent intent = new Intent(getContext(), NotSupportAppActivity.class);
		intent.putExtra(NotSupportAppActivity.INTENT_TYPE, NotSupportAppActivity.TYPE_ORDER);
		startActivity(intent);
	}

	private void setNotSupportFooterText(TextView footView) {
		String part1 = getString(R.string.not_support_order_footer_part1_text);
		String part2 = getString(R.string.not_support_footer_open_text);
		SpannableString footString = new SpannableString(part1 + part2);
		// The span covers only part2: if part1 has 10 characters and part2 has 2, characters 10 to
		// 11 are themed and underlined; the whole TextView also opens the list through its own
		// click listener.
		footString.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				gotoNotSupport();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getResources().getColor(R.color.app_theme_color));
				ds.setUnderlineText(true);
			}
		}, part1.length(), part1.length() + part2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		if (footView != null) {
			footView.setText(footString);
		}
	}
}
