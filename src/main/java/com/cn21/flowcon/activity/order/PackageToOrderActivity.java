/*
 * Shows the optional package picked on the previous screen and lets the user choose a concrete
 * flow package to buy. A header shows the user's number, carrier and the chosen app, and a footer
 * shows the apps bound to the package. For type 2 the chosen package itself is the only list
 * entry; otherwise a PackageListRequest fetches packages for the bound apps and fills the list or
 * a status view. Tapping a row copies the chosen package's bound-app data onto that row's package
 * and opens PaymentActivity.
 */
package com.cn21.flowcon.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.adapter.FlowPackageAdapter;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.net.PackageListRequest;
import com.cn21.flowcon.ui.FCAppLogoLayout;
import com.cn21.flowcon.ui.FCShadeView;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.AppUtils;

import java.util.ArrayList;

/**
 * @description 流量包订购
 */
public class PackageToOrderActivity extends FCBaseActivity {
	private View mHeader;
	private View mFooter;
	private TextView mMobileView;
	private TextView mOperatorView;
	private View mChosenPackageView;
	private View mChosenPackageLine;
	private ImageView mIconView;
	private TextView mNameView;
	private TextView mBindAppTitleView;
	private FCAppLogoLayout mBindAppLayout;
	private View mBindAppSpaceView;
	private ListView mPackageListView;
	private FCShadeView mShadeView;
	
	private FlowPackageAdapter mPackageAdapter;
	private PackageListRequest mRequest; 
	private OptionalPackageEntity mChosenPackage; 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still pending when the screen is destroyed.
		if(mRequest != null){
			mRequest.cancel();
		}
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.flow_package_list_activity);
		setTitle(R.string.optional_package_toolbar_text);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		mHeader = inflater.inflate(R.layout.optional_package_header_layout, null);
		mFooter = inflater.inflate(R.layout.optional_package_footer_layout, null);
		
		mMobileView = (TextView) mHeader.findViewById(R.id.optional_package_mobile_tv);
		mOperatorView = (TextView) mHeader.findViewById(R.id.optional_package_operator_tv);
		mChosenPackageView = mHeader.findViewById(R.id.chosen_package_head_rl); 
		mChosenPackageLine = mHeader.findViewById(R.id.chosen_package_line);
		mIconView = (ImageView) mHeader.findViewById(R.id.chosen_app_icon_iv);
		mNameView = (TextView) mHeader.findViewById(R.id.chosen_app_name_tv); 
		
		mBindAppTitleView = (TextView) mFooter.findViewById(R.id.chosen_apps_title_tv);
		mBindAppLayout = (FCAppLogoLayout) mFooter.findViewById(R.id.chosen_apps_layout_ail);
		mBindAppSpaceView = mFooter.findViewById(R.id.chosen_apps_space_v);
		mPackageListView = (ListView) findViewById(R.id.optional_package_content_lv); 
		mPackageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FlowPackageAdapter.FlowPackageViewHolder holder = (FlowPackageAdapter.FlowPackageViewHolder)view.getTag();
				if(holder != null){
					gotoPayment(holder.packageEntity);
					
					//统计上报
					AnalyticsHelper.trackEvent(mFCContext, "Order_order");
				}
			}
		});
		mShadeView = (FCShadeView) findViewById(R.id.optional_package_shade_sv);
		
		// Both views are added as non-selectable, so taps on them never reach the item listener.
		// They are added before either setAdapter call, which happens only in onResult or
		// initData.
		mPackageListView.addFooterView(mFooter, null, false);
		mPackageListView.addHeaderView(mHeader, null, false);
	}

	@Override
	protected void initVariable(Bundle savedInstanceState) {
		// May be null; initData then finishes the activity without touching the views.
		mChosenPackage = getIntent().getParcelableExtra("intent_buy_package");
		
		mPackageAdapter = new FlowPackageAdapter(this);
		mRequest = new PackageListRequest(this) {
			@Override
			public void onResult(ArrayList<FlowPackageEntity> data) {
				// A null or empty result shows the empty status, and the list keeps no adapter.
				if(data == null || data.isEmpty()){
					mShadeView.showStatus(R.mipmap.status_empty_list, null, getString(R.string.choose_package_null_text));
				} else {
					mPackageListView.setAdapter(mPackageAdapter);
					mPackageAdapter.setData(data);
					
					mShadeView.hide();
				}
			}
			
			@Override
			public void onError(int errorCode, String error) {
				SystemHelper.logError("请求可选购流量包列表失败", errorCode, error);
				// A network error (-2) offers a retry. 10006 shows the server's own message with
				// no retry. Any other code shows a platform failure with a retry. Retry goes back
				// through requestPlatform, which shows the loading shade again.
				if(errorCode == -2) {
					mShadeView.showStatus(R.mipmap.status_network,
							getString(R.string.loading_net_fail_title),
							getString(R.string.loading_net_fail_text));
					mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestPlatform();
						}
					});
				} else if(errorCode == 10006){
					mShadeView.showStatus(R.mipmap.optional_app_not_support_status, null, error);
				}
				else {
					mShadeView.showStatus(R.mipmap.status_network, 
							getString(R.string.loading_platform_fail_title),
							getString(R.string.loading_platform_fail_text));
					mShadeView.setActionButton(getString(R.string.loading_retry_text), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestPlatform();
						}
					});
				}
			}
		};
	}

	@Override
	protected void initData() {
		if(mChosenPackage == null){
			finish();
		} else {
			// Built from province name plus carrier name when a user is logged in; both fields
			// fall back to "未知" otherwise.
			String operatorString = "未知";
			LoginToken user = mFCContext.getCurrentUser();
			if(user == null){
				operatorString = "未知";
			} else {
				operatorString = user.getProvinceName() + SystemHelper.carrierName(user.getOperator());
			}
			
			String mobileString = null;
			if(user == null) {
				mobileString = "未知";
			} else {
				mobileString = user.getPhoneId();
			}
			
			mMobileView.setText(mobileString); 
			mOperatorView.setText(operatorString);
			
			// A type 2 package hides the chosen-package row and its divider, and is later shown as
			// the only purchasable item without any request.
			if(mChosenPackage.getType() == 2) {
				mChosenPackageView.setVisibility(View.GONE);
				mChosenPackageLine.setVisibility(View.GONE);
			} else {
				mChosenPackageView.setVisibility(View.VISIBLE);
				mChosenPackageLine.setVisibility(View.VISIBLE);
			}
			mNameView.setText(mChosenPackage.getShowName());
			// With no bound apps, the footer and the header icon are hidden. With exactly one, the
			// header icon shows it: the network logo when the app is not installed, or else the
			// local icon. With two or more, the footer logo layout shows each app instead.
			if(mChosenPackage.getBindAppList() == null || mChosenPackage.getBindAppList().isEmpty()){
				mBindAppTitleView.setVisibility(View.GONE);
				mBindAppLayout.setVisibility(View.GONE); 
				mBindAppSpaceView.setVisibility(View.GONE);
				mIconView.setVisibility(View.GONE);
			} else {
				if(mChosenPackage.getBindAppList().size() == 1) {
					mBindAppTitleView.setVisibility(View.GONE);
					mBindAppLayout.setVisibility(View.GONE);
					mBindAppSpaceView.setVisibility(View.GONE);
					mIconView.setVisibility(View.VISIBLE);
					LocalAppEntity chosenApp = mChosenPackage.getBindAppList().get(0);
					if(!AppUtils.isAppInstalled(this, chosenApp.getPackageName())){
						NetworkController.getInstance(this).loadImage(chosenApp.getLogoUrl(), mIconView, R.mipmap.local_app_default_icon, R.mipmap.local_app_default_icon);
					} else {
						mIconView.setImageDrawable(chosenApp.getIcon(mFCContext));
					}
				} else {
					mBindAppTitleView.setVisibility(View.VISIBLE);
					mBindAppLayout.setVisibility(View.VISIBLE); 
					mBindAppSpaceView.setVisibility(View.VISIBLE);
					mIconView.setVisibility(View.GONE);
					for(LocalAppEntity localApp : mChosenPackage.getBindAppList()) {
						mBindAppLayout.addApps(0, localApp);
					} 
				}
			}
			
			if(mChosenPackage.getType() == 2) {
				// Works because OptionalPackageEntity is accepted as a FlowPackageEntity; a list
				// of size 1 holds just the chosen package.
				ArrayList<FlowPackageEntity> dataList = new ArrayList<FlowPackageEntity>(1);
				dataList.add(mChosenPackage);
				mPackageListView.setAdapter(mPackageAdapter);
				mPackageAdapter.setData(dataList);
				
				mShadeView.hide();
			} else {
				requestPlatform();
			}
		}
	}
	
	private void requestPlatform(){
		mShadeView.showLoading(getString(R.string.loading_text));
		// Sends the bound apps as an array sized to the list, so the request covers exactly the
		// apps of the chosen package.
		mRequest.requestPackages(mChosenPackage.getBindAppList().toArray(new LocalAppEntity[mChosenPackage.getBindAppList().size()]));
	}
	
	private void gotoPayment(FlowPackageEntity buyPackage){
		// Bound-app ids, names and list are copied onto the tapped package so the payment screen
		// gets them with the package itself.
		if(buyPackage != null && mChosenPackage != null) { 
			buyPackage.setBindApps(mChosenPackage.getBindApps());
			buyPackage.setBindAppNames(mChosenPackage.getBindAppNames());
			buyPackage.setBindAppList(mChosenPackage.getBindAppList());
			
			Intent intent = new Intent(this, PaymentActivity.class);
			intent.putExtra("intent_buy_package", buyPackage);
			// The local-app list extra is added only when the chosen package has a bound-app list.
			if(mChosenPackage.getBindAppList() != null){
				intent.putParcelableArrayListExtra("intent_local_apps", (ArrayList<LocalAppEntity>) mChosenPackage.getBindAppList());
			}
			startActivity(intent); 
		}
	}
}
