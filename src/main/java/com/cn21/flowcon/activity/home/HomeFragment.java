/*
 * Shows the user's flow-package orders in an expandable list under a switch header, and redraws
 * the page from three pieces of state: the fetched order data, the last platform result code, and
 * whether a fetch is in flight. Fetches run through HomeOrdersTask and are started from several
 * places: pull-to-refresh, the header refresh button, the retry buttons, first display, day
 * rollover in onStart, and the observable signals handled in update. Each completed fetch stores
 * the code, then updates the VPN status, the switch header and the page, in that order. updatePage
 * chooses between a loading shade, a status or error shade, and the list, and attaches or detaches
 * the renew footer. Receivers registered in onCreate and released in onDestroy hand VPN state,
 * flow, download, order and install events to updater runnables, which are posted against the
 * list.
 */
package com.cn21.flowcon.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.activity.order.OrderDetailActivity;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.callback.ActionListener;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.callback.OrderPackageListener;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.HomeAllOrderEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.task.HomeOrdersTask;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.ui.HomeSwitchLayout;
import com.cn21.flowcon.ui.OrderDetailPopup;
import com.cn21.flowcon.ui.pull.FCSwipeRefreshLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.vpn2.FlowBalanceUpdater;
import com.cn21.flowcon.vpn2.DownloadProgressUpdater;
import com.cn21.flowcon.vpn2.HomeAppActionHandler;
import com.cn21.flowcon.vpn2.HomeStateObservable;
import com.cn21.flowcon.vpn2.InstalledAppUpdater;
import com.cn21.flowcon.vpn2.OrderStatusUpdater;
import com.cn21.flowcon.vpn2.VpnSwitchStatus;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.util.Observable;

/**
 * 首页的Fragment
 * 
 * @see #update(Observable, Object)
 * @see #requestPlatform()
 */
public class HomeFragment extends FCBaseFragment<MainActivity> {

	/**
	 * Latest order data. It is null before the first kept reply, after logout, and after a reply
	 * with code 10014 or -3. checkDataEmpty treats null, or a null or empty order list, as having
	 * no data.
	 */
	private HomeAllOrderEntity mHomeAllOrder;
	private HomeOrderAdapter mAppAdapter;

	/**
	 * Popup shown on a long press of a list row. Its listener opens the order detail screen for
	 * the package it reports.
	 */
	private OrderDetailPopup mOrderDetailPopupWindow;
	/**
	 * Kept so that onDestroy can cancel a request that is still running.
	 */
	private HomeOrdersTask mOrderTask;
	/**
	 * Tracks whether mRenewFooter is attached to the list, so updatePage adds it or removes it
	 * only once. onDestroyView resets it because the list view is rebuilt.
	 */
	private boolean mIsRenewFooterAdded = false;

	private ExpandableListView mAppListView;
	private FCSwipeRefreshLayout mRefreshLayout;
	private HomeSwitchLayout mSwitchLayout;
	private FCShadeView mShadeView;

	private BroadcastReceiver mVpnStateReceiver;
	private BroadcastReceiver mInstallReceiver;

	private View mRenewFooter;
	/**
	 * Starts at 10000, the same code that makes a reply keep its detail. Before any reply, an
	 * empty page therefore shows the no-order or renew shade rather than an error shade.
	 */
	private int mPlatformCode = 10000;

	// 上一次的“续购提醒”是否开启
	private boolean mLastRenewRemind = false;
	// 上一次的SwitchLayout的展开状态
	private boolean mLastSwitchExpand = true;
	// 是否正在请求
	private boolean mRequesting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The popup lives with the fragment, not the view, so it is created once here.
		mOrderDetailPopupWindow = new OrderDetailPopup(getContext(), new OrderPackageListener() {
			@Override
			public void onOrderPackage(OrderPackageEntity order) {
				gotoOrderDetail(order);
				AnalyticsHelper.trackEvent(getContext(), "index_slide_details");
			}
		});
		// Registration happens here and is paired with the unregister calls in onDestroy, so
		// broadcasts keep arriving while the view is destroyed and rebuilt.
		startVpnBusinessBroadcast();
		startInstallOrRemoveBroadcast();
		// The renew-remind setting is read once, from user action 3. After that it is changed only
		// by the state-6 signal in update.
		mLastRenewRemind = new FlowCache(getContext()).loadUserAction(3);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases both receivers and cancels any request still running.
		stopVpnBusinessBroadcast();
		stopInstallOrRemoveBroadcast();
		if (mOrderTask != null) {
			mOrderTask.cancel(true);
		}
	}

	@Override
	public void onDestroyView() {
		// Stops a running refresh spinner before the view goes away.
		if (mRefreshLayout.isRefreshing()) {
			mRefreshLayout.setRefreshing(false);
			mRefreshLayout.clearAnimation();
		}
		// The header's expanded state is saved here so that initView can restore it on the next
		// view.
		mLastSwitchExpand = mSwitchLayout.isExpanded();
		mSwitchLayout.clearIcons();
		// The rebuilt list starts without the footer once initVariable detaches it, so the flag
		// must start false again.
		mIsRenewFooterAdded = false;
		super.onDestroyView();
	}

	/**
	 * VPN开关相关处理 刷新状态变化相关处理 续购状态变化处理
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Assumes the observable is a HomeStateObservable. In state 2 a StateChangeId code of 1 or
		// 5 reloads, and code 6 flips the renew-remind flag and redraws without a request. State 1
		// is an account change: a null user drops the data and sets 10014 so updatePage shows the
		// empty shade, while any other user reloads. Both account branches then refresh the
		// switch.
		HomeStateObservable state = (HomeStateObservable) observable;
		Logger.logDebug("首页收到刷新的信号：" + state.getState());
		if (state.getState() == 2) { // 刷新状态
			if (data != null && data instanceof HomeStateObservable.StateChangeId) {
				HomeStateObservable.StateChangeId id = (HomeStateObservable.StateChangeId) data;
				if (id.stateCode == 1 || id.stateCode == 5) {
					requestPlatform();
				} else if (id.stateCode == 6) {
					// 开启/关闭 续购提醒
					mLastRenewRemind = !mLastRenewRemind;
					updatePage();
				}
			}
		} else if (state.getState() == 1) { // 账户状态改变
			if (state.getUser() == null) { // 退出登录
				mPlatformCode = 10014;
				mHomeAllOrder = null;
				updatePage();
			} else {
				requestPlatform();
			}
			updateSwitchState();
		}
	}

	/**
	 * 请求服务器最新的数据,并且对应的切换首页的状态
	 */
	public void requestPlatform() {
		// Runs only while attached to a host. mRequesting blocks overlapping requests, so a call
		// made while one is in flight only logs. The flag is set before execute and cleared in
		// onComplete or onCancelled.
		if (mHostActivity != null) {
			try {
				if (!mRequesting) {
					mRequesting = true;
					mOrderTask = new HomeOrdersTask(mHostActivity.getFlowControlApplication(), new CompletionCallback<DetailResponse<HomeAllOrderEntity>>() {
						@Override
						public void onComplete(DetailResponse<HomeAllOrderEntity> data, String message) {
							// The flag is cleared first so that the updatePage below draws the
							// finished state rather than the loading one.
							mRequesting = false;
							// A held message is cleared on every completion. It is set again below
							// only when this fragment is not the current page.
							setLastNotToast(null);
							mPlatformCode = data.getResCode(); // 保存平台状态码
							// Code 10000 keeps the new detail. Code 10014 or -3 drops the data and
							// asks the host to refresh user info. Any other code keeps the old
							// data and shows its message: as a toast when this fragment's position
							// equals the host's current one, otherwise held through
							// setLastNotToast.
							if (data.getResCode() == 10000) {
								mHomeAllOrder = data.getDetail();
							} else if (mPlatformCode == 10014 || mPlatformCode == -3) {
								mHomeAllOrder = null;
								if (mHostActivity != null) {
									mHostActivity.updateUserInfo();
								}
							} else {
								if (mHostActivity != null && getPosition() == mHostActivity.getCurrentFragmentPosition()) {
									showToast(data.getResMsg());
								} else {
									setLastNotToast(data.getResMsg());
								}
							}
							if (mHostActivity != null) {
								// Order matters here. The VPN status is updated from the new code
								// before updateSwitchState reads it, and before updatePage
								// redraws.
								updateVpnActionByPlatform(mHostActivity.getFlowControlApplication()); // VPN相关状态修改
								updateSwitchState(); // 开关状态修改
								updatePage(); // 页面是否可刷新
								mHostActivity.checkRemindOpenVpn(3); // 是否提醒打开VPN
							}
						}

						@Override
						public void onCancelled() {
							mRequesting = false;
						}
					});
					mOrderTask.execute();
					// Redraws at once with mRequesting true, so the full loading shade, or the
					// spinners over existing orders, appear while the task runs.
					updatePage();
				} else {
					Logger.logDebug("首页已经在加载中");
				}
			} catch (Exception ex) {
				Logger.logWithException("首页请求平台失败", ex);
			}
		}
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.home_fragment, container, false);

		// Header布局，内有统计、刷新、切换部分
		mSwitchLayout = (HomeSwitchLayout) contentView.findViewById(R.id.home_switch_hsl);
		// Restores the expansion saved by onDestroyView. On the first view it is expanded, from
		// the field's default of true.
		mSwitchLayout.setSwitchExpanded(mLastSwitchExpand);
		mSwitchLayout.setOnSwitchClickListener(new HomeSwitchLayout.OnSwitchClickListener() {
			@Override
			public void onStateClick(int state) {
				// State 0 shows a confirm dialog titled from the VPN state manager, 1 opens the
				// VPN, and any other value closes it.
				if (state == 0) {
					mHostActivity.showConfirm(mHostActivity.getFlowControlApplication().getVpnStateManager().getTitle(), null);
					AnalyticsHelper.trackEvent(getContext(), "Data_switch_open");
				} else if (state == 1) {
					mHostActivity.openVpnAction();
					AnalyticsHelper.trackEvent(getContext(), "index_Data_switch");
				} else {
					mHostActivity.closeVpnAction();
					AnalyticsHelper.trackEvent(getContext(), "Data_switch_close");
				}
			}

			@Override
			public void onRefreshClick() {
				requestPlatform();
				AnalyticsHelper.trackEvent(getContext(), "index_refresh");
			}
		});
		mShadeView = (FCShadeView) contentView.findViewById(R.id.home_status_sv);

		// 下拉刷新组件
		mRefreshLayout = (FCSwipeRefreshLayout) contentView.findViewById(R.id.home_refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.app_theme_color);
		mRefreshLayout.setSize(1);
		mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestPlatform();
			}
		});

		// 下方的列表
		mAppListView = (ExpandableListView) contentView.findViewById(R.id.home_content_lv);
		mAppListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// The last visible position is recorded when a touch scroll starts. If it is larger
			// when scrolling stops, the list moved down and the header collapses. For example, 4
			// at touch and 9 at idle collapses it; scrolling back up never expands it.
			private int lastVisiblePosition = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					int newLastItem = view.getLastVisiblePosition();
					if (newLastItem > lastVisiblePosition) {
						mSwitchLayout.setSwitchExpanded(false);
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					lastVisiblePosition = view.getLastVisiblePosition();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mAppListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (mOrderDetailPopupWindow != null) {
						// Views without a holder tag fall through to false, so default long-click
						// handling continues. An exception, such as a tag of another type failing
						// the cast, is swallowed and also returns false.
						HomeOrderAdapter.BaseViewHolder holder = (HomeOrderAdapter.BaseViewHolder) view.getTag();
						if (holder != null) {
							mOrderDetailPopupWindow.showNear(view, holder.orderPackage);
							return true;
						}
					}
				} catch (Exception ex) {
					Logger.ignoreException(ex);
				}
				return false;
			}
		});
		// Inflated with no parent, so the layout params are set explicitly: full width and 40dp
		// tall, as a list footer needs.
		mRenewFooter = LayoutInflater.from(getContext()).inflate(R.layout.renew_order_footer, null);
		mRenewFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp2px(getResources(),40)));
		mRenewFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoRenew();
				AnalyticsHelper.trackEvent(getContext(), "index_ReOrder");
			}
		});
		// Attached now and detached in initVariable after the adapter is bound. The footer
		// therefore starts hidden, matching mIsRenewFooterAdded being false.
		mAppListView.addFooterView(mRenewFooter);
		return contentView;
	}

	@Override
	protected void initVariable(Bundle savedInstanceState) {
		// HomeAppActionHandler receives row actions and holds the same adapter, so it can refresh
		// the rows it acts on.
		mAppAdapter = new HomeOrderAdapter(getContext());
		mAppAdapter.bindListView(mAppListView, new HomeAppActionHandler(mHostActivity, mAppAdapter));
		mAppListView.removeFooterView(mRenewFooter);
	}

	@Override
	protected void initData() {
		// 首次显示才需要加载数据,其余时间仅需要更新
		if (getUser() != null && checkDataEmpty()) {
			requestPlatform();
		} else {
			updatePage();
		}
		// The switch is refreshed on every path, since it depends on the VPN manager rather than
		// on the order data.
		updateSwitchState();
	}

	/**
	 * 切换到第二天后重新加载订单
	 */
	@Override
	public void onStart() {
		super.onStart();
		// When FlowCache time flag 1 for this user is not from today, the orders reload. If a
		// request is already running, requestPlatform only logs.
		if (getUser() != null && !new FlowCache(mHostActivity).isTimeFlagToday(1, getUser())) {
			Logger.logDebug("到第二天了，需要重新加载订单并同步数据");
			requestPlatform();
		}
	}

	public void updateByVpn() {
		// Redraws now, then asks the host to update fragment 2 after 1500 ms. The host is checked
		// again, since the fragment may detach in that time.
		updatePage();
		postRunning(new Runnable() {
			@Override
			public void run() {
				if (mHostActivity != null) {
					mHostActivity.updateFragment(2);
				}
			}
		}, 1500);
	}

	private void gotoOrderDetail(OrderPackageEntity flowOrder) {
		Logger.logDebug("跳转到订单详情");
		// A null order does nothing. Otherwise the order id is passed under the key
		// "intent_ordered".
		if (flowOrder != null) {
			Intent intent = new Intent(getContext(), OrderDetailActivity.class);
			intent.putExtra("intent_ordered", flowOrder.getOrderId());
			startActivity(intent);
		}
	}

	private void gotoRenew() {
		Intent intent = new Intent(getContext(), RenewOrderActivity.class);
		startActivity(intent);
	}

	/**
	 * 根据平台返回码更新VPN开关的状态
	 */
	private void updateVpnActionByPlatform(Context context) {
		// Accepts either an FCBaseActivity or the application itself; requestPlatform passes the
		// application. Any other context leaves the status untouched.
		FlowControlApplication fcContext = null;
		if (context instanceof FCBaseActivity) {
			fcContext = ((FCBaseActivity) context).getFlowControlApplication();
		} else if (context instanceof FlowControlApplication) {
			fcContext = (FlowControlApplication) context;
		}

		if (fcContext != null) {
			VpnSwitchStatus vpnHelper = fcContext.getVpnStateManager();
			// Only a disabled switch is changed. With code 10000 and no orders it becomes
			// no-order, while 10000 with orders leaves it as is. Code 10006 gives not-supported,
			// and any other code gives platform-bad.
			if (vpnHelper.isDisabled()) {
				if (mPlatformCode == 10000) {
					if (checkDataEmpty()) {
						vpnHelper.setNoOrder(context);
					}
				} else if (mPlatformCode == 10006) {
					vpnHelper.setUserNotSupported(context);
				} else {
					vpnHelper.setPlatformBad(context);
				}
			}
		}
	}

	/**
	 * 修改首页切换开关的状态
	 */
	private void updateSwitchState() {
		// Skipped while the view is not shown. initData and the next completion refresh it later.
		if (isShowed()) {
			Logger.logDebug("改变首页开关状态");
			VpnSwitchStatus vpnHelper = mHostActivity.getFlowControlApplication().getVpnStateManager();
			mSwitchLayout.setState(vpnHelper.getState(), vpnHelper.getMessage());
			mSwitchLayout.setNetworkType(AppUtils.getNetworkType(getContext()));
		}
	}

	private void updatePage() {
		if (isShowed()) {
			boolean showRenewFooter = false; // 续购提醒是否显示
			// While a request runs, pull-to-refresh is disabled. With no data, the full loading
			// shade covers the page. With data, the list stays visible with spinners, and the
			// footer keeps its remind-and-renew rule.
			if (mRequesting) {
				mRefreshLayout.setEnabled(false);
				if (checkDataEmpty()) {
					mRefreshLayout.setRefreshing(false);
					mSwitchLayout.hideRefresh();
					mShadeView.showLoading(getString(R.string.loading_text));
				} else {
					mRefreshLayout.setRefreshing(true);
					mSwitchLayout.setRefreshing(true);
					mShadeView.hide();
					showRenewFooter = mLastRenewRemind && mHomeAllOrder != null
							&& mHomeAllOrder.isRenew();
				}
			} else {
				if (checkDataEmpty()) {
					// 页面需要显示不同的状况
					if (mPlatformCode == 10000 || mPlatformCode == 10014 || mPlatformCode == -3) {
						// Shows the renew shade only when data exists, isRenew is true and the
						// remind flag is on. For example, isRenew true with the remind flag off
						// gives the no-order shade with its shop button.
						int showType = 0; // 默认显示无订单页面
						if (mHomeAllOrder != null && mHomeAllOrder.isRenew()) {
							showType = 1; // 显示续购
						}

						// 是否显示续购提醒的流程(显示续购提醒同时设置各个图标显示不同)
						if (showType == 1 && !mLastRenewRemind) {
							showType = 0;
						} else if (showType == 0 && mLastRenewRemind && mHomeAllOrder != null && mHomeAllOrder.isRenew()) {
							showType = 1;
						}

						if (showType == 0) { // 无订单提醒
							mShadeView.showStatus(R.mipmap.home_order_app_null_status, null,
									FlowUtils.loadConfig(getContext()).getIndexDefaultText());
							mShadeView.setActionButton(getString(R.string.home_status_action_shop_text), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mHostActivity.gotoOrderFragment(0);
									AnalyticsHelper.trackEvent(mHostActivity, "index_go");
								}
							});
						} else { // 续购提醒
							mShadeView.showStatus(R.mipmap.home_order_renew_icon, null,
									getString(R.string.home_status_has_renew_text));
							mShadeView.setActionButton(getString(R.string.home_status_action_renew_text), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									gotoRenew();
									AnalyticsHelper.trackEvent(getContext(), "index_ReOrder");
								}
							});
						}
					} else if (mPlatformCode == 10006) {
						// 不支持提示
						mShadeView.showStatus(R.mipmap.optional_app_not_support_status, null,
								getString(R.string.home_order_not_support_text));
					} else if (mPlatformCode == -2) {
						// Code -2 shows the network-failure shade, and any other code the
						// platform-failure shade. Both offer a retry that calls requestPlatform.
						mShadeView.showStatus(R.mipmap.status_network,
								getResources().getString(R.string.loading_net_fail_title),
								getResources().getString(R.string.loading_net_fail_text));
						mShadeView.setActionButton(
								getResources().getString(R.string.loading_retry_text),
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
						mShadeView.setActionButton(
								getResources().getString(R.string.loading_retry_text),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										requestPlatform();
									}
								});
					}
					// An empty page disables pull-to-refresh and hides the header spinner, since
					// the shade replaces the list.
					mRefreshLayout.setEnabled(false);
					mRefreshLayout.setRefreshing(false);
					mSwitchLayout.hideRefresh();
				} else {
					// With orders, the footer follows the remind flag and isRenew. Only code 10000
					// ends with setRefreshSuccess; other codes just stop the spinner, as when -2
					// arrives on a page that still has orders.
					showRenewFooter = mLastRenewRemind && mHomeAllOrder != null
							&& mHomeAllOrder.isRenew();
					mRefreshLayout.setEnabled(true);
					if(mPlatformCode==10000){
						mRefreshLayout.setRefreshSuccess();
					}else{
						mRefreshLayout.setRefreshing(false);
					}
					mSwitchLayout.setRefreshing(false);
					mShadeView.hide();
				}
				// 刷新数据
				mAppAdapter.setHomeAllOrder(mHomeAllOrder);
				mSwitchLayout.setMonthRemain(mHomeAllOrder == null ? null : mHomeAllOrder.getMonthRemainString());
				mSwitchLayout.setDayUsed(mHomeAllOrder == null ? null : mHomeAllOrder.getDayUsedString());
			}
			// 是否显示续购提醒
			if (showRenewFooter) {
				// The flag guard stops the footer from being added twice, and stops a footer that
				// is not attached from being removed.
				if (!mIsRenewFooterAdded) {
					mAppListView.addFooterView(mRenewFooter);
					mIsRenewFooterAdded = true;
				}
			} else {
				if (mIsRenewFooterAdded) {
					mAppListView.removeFooterView(mRenewFooter);
					mIsRenewFooterAdded = false;
				}
			}
		}
	}
	
	private boolean checkDataEmpty() {
		// True for null data, a null order list, or an empty one. Every show, hide and refresh
		// choice keys off this.
		return mHomeAllOrder == null || mHomeAllOrder.getOrderList() == null
				|| mHomeAllOrder.getOrderList().isEmpty();
	}

	/**
	 * 替换HomeSwitchLayout的界面上的统计信息
	 */
	public void changeHeaderData(String monthRemainString, String dayUsedString) {
		// The values are also written into the held data, because the next updatePage copies the
		// header figures from it. Without that write they would be overwritten.
		if (mHomeAllOrder != null) {
			mHomeAllOrder.setMonthRemainString(monthRemainString);
			mHomeAllOrder.setDayUsedString(dayUsedString);
		}
		if (isShowed()) {
			mSwitchLayout.setMonthRemain(monthRemainString);
			mSwitchLayout.setDayUsed(dayUsedString);
		}
	}

	/**
	 * 打开应用安装卸载检测广播
	 */
	public void startInstallOrRemoveBroadcast() {
		if (mInstallReceiver == null) {
			Logger.logDebug("注册安装卸载广播");
			mInstallReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String data = intent.getDataString();
					Logger.logDebug("被处理的应用包名是：" + data);
					if (data != null) {
						// The data string has the form "package:" followed by the package name.
						// The installed state is then read from the system, so added and removed
						// events are both decided by the current state.
						data = data.replace("package:", "");
						boolean installed = AppUtils.isAppInstalled(context, data);
						doBroadcastForInstallOrRemove(installed, data);
					}
				}
			};
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// The "package" data scheme is required for package added and removed broadcasts to
			// match this filter.
			filter.addDataScheme("package");
			if (mHostActivity != null) {
				// Registered on the host activity, as a system broadcast.
				// stopInstallOrRemoveBroadcast must unregister on the same host, and it keeps the
				// receiver when the host is null.
				mHostActivity.registerReceiver(mInstallReceiver, filter);
			}
		}
	}

	/**
	 * 停止应用安装卸载检测广播
	 */
	public void stopInstallOrRemoveBroadcast() {
		if (mInstallReceiver != null && mHostActivity != null) {
			Logger.logDebug("注销安装卸载广播");
			mHostActivity.unregisterReceiver(mInstallReceiver);
			mInstallReceiver = null;
		}
	}

	/**
	 * 注册VPN相关的业务广播
	 */
	public void startVpnBusinessBroadcast() {
		if (mVpnStateReceiver == null) {
			Logger.logDebug("VPN开关控件帮助类注册vpn广播");
			mVpnStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The download action reads its bundle from the "download_response_data_key"
					// extra. The other actions pass all extras on.
					Bundle data = intent.getExtras();
					if ("com.cn21.flowcon.vpn.state.action".equals(intent.getAction())) { // VPN状态改变
						doBroadcastForState(context, data);
					} else if ("com.cn21.flowcon.vpn.flow.action".equals(intent.getAction())) { // 流量改变
						doBroadcastForVpnFlow(data);
					} else if ("com.cyrovio.multithread.sdk.service_action".equals(intent.getAction())) { // 下载进度改变
						doBroadcastForDownload(intent.getBundleExtra("download_response_data_key"));
					} else if ("com.cn21.flowcon.vpn.order.action".equals(intent.getAction())) { // 订单状态改变
						doBroadcastForOrder(data);
					}
				}
			};
			IntentFilter filter = new IntentFilter("com.cn21.flowcon.vpn.state.action");
			filter.addAction("com.cn21.flowcon.vpn.flow.action");
			filter.addAction("com.cyrovio.multithread.sdk.service_action");
			filter.addAction("com.cn21.flowcon.vpn.order.action");
			// These actions go through LocalBroadcastManager, so only broadcasts sent in this
			// process reach the receiver.
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVpnStateReceiver, filter);
		}
	}

	/**
	 * 注销VPN相关的业务广播
	 */
	public void stopVpnBusinessBroadcast() {
		if (mVpnStateReceiver != null) {
			Logger.logDebug("VPN开关控件注销vpn广播");
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVpnStateReceiver);
			mVpnStateReceiver = null;
		}
	}

	private void doBroadcastForOrder(Bundle data) {
		// Each updater is posted with no delay and receives the fragment and the list, so the rows
		// are updated after the broadcast returns.
		postRunning(new OrderStatusUpdater(this, mAppListView, data), 0);
	}

	/**
	 * 流量状态改变
	 */
	private void doBroadcastForVpnFlow(Bundle data) {
		postRunning(new FlowBalanceUpdater(this, mAppListView, data), 0);
	}

	/**
	 * 处理VPN状态改变的业务
	 */
	private void doBroadcastForState(Context context, Bundle data) {
		// The switch is refreshed on every state broadcast. On stage 5, if user action 7 is still
		// true, it is set false before the prompt, so the prompt shows only once even if
		// dismissed.
		updateSwitchState();
		int vpnState = data.getInt("fc_vpn_stage");
		if (vpnState == 5) {
			FlowCache preferencesHelper = new FlowCache(context);
			if (preferencesHelper.loadUserAction(7) && mHostActivity != null) { // 第一次开启VPN显示提示对话框
				preferencesHelper.saveUserAction(7, false);
				mHostActivity.showPrompt(getView(), getText(R.string.vpn_important_prompt_text), getText(R.string.vpn_important_prompt_button), new ActionListener() {
					@Override
					public void onSuccess() {
						mHostActivity.gotoUseHelper(1, getString(R.string.vpn_important_prompt_title));
					}
					@Override
					public void onFailure() {
					}
				});
			}
		}
	}

	/**
	 * 处理下载状态改变的业务
	 */
	private void doBroadcastForDownload(Bundle data) {
		postRunning(new DownloadProgressUpdater(this, mAppListView, data), 0);
	}

	/**
	 * 处理安装卸载广播状态改变的业务
	 */
	private void doBroadcastForInstallOrRemove(boolean installed, String data) {
		// Install and remove events are handled the same way: an InstalledAppUpdater is given the
		// package name and whether it is installed now.
		postRunning(new InstalledAppUpdater(this, mAppListView, installed, data), 0);
	}
}
