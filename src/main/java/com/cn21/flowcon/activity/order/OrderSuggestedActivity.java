/*
 * Shows a list of optional packages loaded by an OptionalPackageTask and lets the user re-sort it
 * or open one entry. requestPlatform starts at most one task at a time, using the mRequesting
 * flag. The task callback clears that flag, and onPlatformResult stores the result code in
 * mPlatformCode and fills the adapter. updatePage then turns mRequesting, the adapter count and
 * mPlatformCode into the shade-view and refresh-layout state. The sort popup reorders the
 * adapter's own list and refreshes it afterwards.
 */
package com.cn21.flowcon.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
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
import com.cn21.lib.log.Logger;

/**
 * @description 流量智选超市
 */
public class OrderSuggestedActivity extends FCBaseActivity { 
	private FCSwipeRefreshLayout mRefreshLayout;
	private ListView mOptionalListView;
	private FCShadeView mShadeView;
	
	private OptionalAppAdapter mAdapter;
	private OptionalPackageTask mTask; 
	
	/**
	 * Starts at the success code, so an empty list before any request is drawn as the plain empty
	 * status rather than as an error.
	 */
	private int mPlatformCode = 10000;
	/**
	 * Index of the chosen sort option, passed to the popup so it can mark the current choice; each
	 * successful load resets it to 0.
	 */
	private int mCurrentSortType = 0;
	/**
	 * Guards against overlapping loads; it is set before the task starts and cleared in both
	 * onComplete and onCancelled.
	 */
	private boolean mRequesting = false; 
	
	private SortPopup mSortPopupWindow;
	 
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// mTask holds only the most recently started task, so that is the one cancelled when the
		// screen goes away.
		if(mTask != null){
			mTask.cancelTask();
		}
	}
 
	@Override
	protected void initView() {
		setContentView(R.layout.order_suggested_activity);
		setTitle(R.string.suggested_package_toolbar_text);
		
		mShadeView = (FCShadeView) findViewById(R.id.suggested_package_shade_sv);
		mRefreshLayout = (FCSwipeRefreshLayout) findViewById(R.id.suggested_app_refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.app_theme_color); 
		mRefreshLayout.setOnRefreshListener(new FCSwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestPlatform();
			}
		});
		mOptionalListView = (ListView) mRefreshLayout.findViewById(R.id.suggested_app_content_lv);
		
		// The popup reports the chosen sort type through code. The adapter's list is sorted in
		// place and scrolled to the top at once, but the adapter is notified and the popup
		// dismissed only after a 500 ms delay.
		mSortPopupWindow = new SortPopup(this, 1, new ErrorCodeListener() {
			@Override
			public void onErrorCode(final int code) {
				mCurrentSortType = code;
				FlowUtils.sortOptionalPackages(code, mAdapter.getDataList()); 
				mOptionalListView.setSelection(0);
				postRunnable(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
						mSortPopupWindow.dismiss();
					}
				}, 500);
			}
		});
		final TextView mSelectSortTypeTv = (TextView) findViewById(R.id.select_sort_type_suggest);
		mSelectSortTypeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectSortTypeTv.setBackgroundResource(R.drawable.sort_expanded);
				// The dismiss callback is set again on every click, and it restores the collapsed
				// arrow background however the popup closes.
				mSortPopupWindow.setDismissCallback(new CancelListener() {
					@Override
					public void onCancel() {
						mSelectSortTypeTv.setBackgroundResource(R.drawable.sort_collapsed);
					}
				});
				mSortPopupWindow.showAtPosition(mCurrentSortType, mSelectSortTypeTv.getId());
			}
		});
	}

	public void requestPlatform() { 
		// A second call while a load is running only logs, so pull-to-refresh and retry buttons
		// cannot start a parallel task.
		if(!mRequesting){
			mRequesting = true;
			// Called after the flag is set, so updatePage takes its loading branch.
			updatePage(); 
			
			mTask = new OptionalPackageTask(getFlowControlApplication(), 2, new CompletionCallback<OptionalPackageTask.OptionalPackageResult>() {
				@Override
				public void onComplete(OptionalPackageTask.OptionalPackageResult result, String msg) {
					// The flag is cleared before onPlatformResult, so the updatePage call at its
					// end draws the final state instead of the loading state.
					mRequesting = false;
					onPlatformResult(result, msg);
				}
				
				@Override
				public void onCancelled() {
					mRequesting = false;
				}
			});
			mTask.execute();
		} else {
			Logger.logDebug("订购页已经在加载中");
		}
	}
	 
	@Override
	protected void initVariable(Bundle savedInstanceState) {
		mAdapter = new OptionalAppAdapter(this);
		mOptionalListView.setAdapter(mAdapter);
		mOptionalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnalyticsHelper.trackEvent(OrderSuggestedActivity.this, "order_characteristiczone_open");
				// The clicked row's holder comes from the view tag. Order statuses 3, 2 and 1 only
				// show a hint dialog; any other status opens the order screen.
				OptionalAppAdapter.OptionalAppViewHolder holder = (OptionalAppAdapter.OptionalAppViewHolder)view.getTag();
				if(holder != null) {
					if (holder.packageEntity.getOrderStatus() == 3) {
						OrderSuggestedActivity.this.showConfirm(getString(R.string.optional_package_ordered_hint_text), null); 
					} else if (holder.packageEntity.getOrderStatus() == 2) {
						OrderSuggestedActivity.this.showConfirm(getString(R.string.optional_package_ordering_hint_text), null); 
					} else if (holder.packageEntity.getOrderStatus() == 1) {
						OrderSuggestedActivity.this.showConfirm(getString(R.string.optional_package_not_pay_hint_text), null);
					} else {
						gotoChooseFlowPackage(holder.packageEntity);
					}
				}
			}
		});
	}

	@Override
	protected void initData() {
		// A request starts only for a logged-in user with an empty list. For example, with no user
		// the list stays empty with code 10000, and updatePage shows the empty-list status.
		if(getFlowControlApplication().getCurrentUser() != null && mAdapter.getCount() == 0){
			requestPlatform(); 
		} else {
			updatePage();
		}
	}
	 
	private void updatePage(){
		// While loading, pull-to-refresh is disabled. An empty list gets the full-screen loading
		// shade, while a non-empty list stays visible behind the refresh spinner.
		if(mRequesting){
			mRefreshLayout.setEnabled(false);
			if(mAdapter.getCount() == 0){
				mRefreshLayout.setRefreshing(false);
				mShadeView.showLoading(getString(R.string.loading_text));
			} else {
				mRefreshLayout.setRefreshing(true);
				mShadeView.hide();
			}
			return;
		}
		   
		// With nothing to show, the last code picks the status: 10000 shows the empty list, 10006
		// shows not supported, -2 shows a network failure with a retry button, and any other code
		// shows a platform failure with a retry button.
		if(mAdapter.getCount() == 0) {
			if(mPlatformCode == 10000){ 
				mShadeView.showStatus(R.mipmap.status_empty_list, null, getString(R.string.optional_app_null_text));
			} else if(mPlatformCode == 10006) {
				mShadeView.showStatus(R.mipmap.optional_app_not_support_status, null, getString(R.string.optional_package_not_support_text));
			} else if(mPlatformCode == -2) {
				mShadeView.showStatus(R.mipmap.status_network,
						getResources().getString(R.string.loading_net_fail_title),
						getResources().getString(R.string.loading_net_fail_text));
				mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPlatform();
					}
				});
			} else {
				mShadeView.showStatus(R.mipmap.status_network,
						getResources().getString(R.string.loading_platform_fail_title),
						getResources().getString(R.string.loading_platform_fail_text));
				mShadeView.setActionButton(getResources().getString(R.string.loading_retry_text), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPlatform();
					}
				});
			} 
			mRefreshLayout.setEnabled(false);
			mRefreshLayout.setRefreshing(false);
		} else {  
			// With data shown, only code 10000 reports refresh success. A failed refresh, for
			// example code -2 after an earlier load, keeps the old rows and just stops the
			// spinner.
			if (mPlatformCode == 10000) { 
				mRefreshLayout.setRefreshSuccess(); 
			} else {
				mRefreshLayout.setRefreshing(false); 
			}
			mShadeView.hide();
			mRefreshLayout.setEnabled(true);  
		} 
	}
	
	private void onPlatformResult(OptionalPackageTask.OptionalPackageResult result, String errorString) { 
		// Stored before the branches because updatePage reads it to choose the status view.
		mPlatformCode = result.errorCode;
		
		if(result.errorCode == 10000){ 
			mAdapter.setData(result.packages);
			mCurrentSortType = 0;
			mSortPopupWindow.resetSort();
		} else if(result.errorCode == 10014) { // 登录失效
			mAdapter.setData(null);
			mFCContext.startLoginForResult(this, 1);
		} else if(result.errorCode == 10006){ 
			mAdapter.setData(null);
		} else {
			showToast(errorString);
		}
		updatePage();
	}
	
	private void gotoChooseFlowPackage(OptionalPackageEntity optionalPackage){
		if(optionalPackage != null) {
			Intent i = new Intent(this, PackageToOrderActivity.class);
			// Read back under the same key by PackageToOrderActivity.initVariable.
			i.putExtra("intent_buy_package", optionalPackage);
			startActivity(i); 
		} 
	}
}
