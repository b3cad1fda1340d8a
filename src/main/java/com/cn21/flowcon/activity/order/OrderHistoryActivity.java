/*
 * Shows four OrderHistoryFragment pages (all, valid, pending, expired) in a ViewPager under a row
 * of header tabs. Header taps and page swipes both go through changeHeader, which moves the tab
 * highlight, updates mCurrentIndex and keeps the pager on the same page. A result for request code
 * 1 is passed to the current page's fragment, and any other outcome of that request closes the
 * activity.
 */
package com.cn21.flowcon.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.lib.log.Logger;

public class OrderHistoryActivity extends FCBaseActivity {

	private ViewPager mViewPager;
	private TextView[] mHeaderViews;
	/**
	 * Indexed by the INDEX_ constants; the pager adapter replaces entries with the fragments it
	 * actually attaches.
	 */
	private OrderHistoryFragment[] mFragments;
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	
	private final int INDEX_ALL = 0;
	private final int INDEX_VALID = 1;
	private final int INDEX_PENDING = 2;
	private final int INDEX_EXPIRE = 3;
	
	private int mCurrentIndex = INDEX_ALL;
	
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK forwards the result to the fragment of the current page; any other result code
		// finishes the whole activity.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				mFragments[mCurrentIndex].onActivityResult(requestCode, resultCode, data);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.order_history_activity);
		setTitle(R.string.my_orders);
		mViewPager = (ViewPager) findViewById(R.id.order_history_content_vp);
		// Array slots follow the INDEX_ constants, the same order used for mFragments and the
		// pager positions.
		mHeaderViews = new TextView[4];
		mHeaderViews[INDEX_ALL] = (TextView) findViewById(R.id.order_history_header_all_tv);
		mHeaderViews[INDEX_ALL].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//全部查询，参数为0
				changeHeader(0);
			}
		});
		mHeaderViews[INDEX_VALID] = (TextView) findViewById(R.id.order_history_header_valid_tv);
		mHeaderViews[INDEX_VALID].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//生效中，参数为1
				changeHeader(1);
			}
		});
		mHeaderViews[INDEX_PENDING] = (TextView) findViewById(R.id.order_history_header_pending_tv);
		mHeaderViews[INDEX_PENDING].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//排队中，参数为2
				changeHeader(2);
			}
		});
		mHeaderViews[INDEX_EXPIRE] = (TextView) findViewById(R.id.order_history_header_expire_tv);
		mHeaderViews[INDEX_EXPIRE].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//已失效，参数为3
				changeHeader(3);
			}
		});
	}

	@Override
	protected void initVariable(Bundle savedInstanceState) {
		mFragments = new OrderHistoryFragment[4];
		// For every page the second argument equals the page index.
		mFragments[INDEX_ALL] = OrderHistoryFragment.newInstance(INDEX_ALL, 0);
		mFragments[INDEX_VALID] = OrderHistoryFragment.newInstance(INDEX_VALID, 1);
		mFragments[INDEX_PENDING] = OrderHistoryFragment.newInstance(INDEX_PENDING, 2);
		mFragments[INDEX_EXPIRE] = OrderHistoryFragment.newInstance(INDEX_EXPIRE, 3);
		mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				Logger.logDebug("订单历史页面跳转到指定索引：" + position);
				changeHeader(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(new OrderHistoryPagerAdapter(getSupportFragmentManager()));
	}

	@Override
	protected void initData() {
		// mCurrentIndex already starts at INDEX_ALL, so no header change happens here.
		mViewPager.setCurrentItem(INDEX_ALL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
	}

	private void changeHeader(int newIndex) {
		// The guard breaks the loop: a tap calls setCurrentItem, which fires onPageSelected and
		// calls changeHeader again with the same index, which then returns; a swipe calls it once
		// and setCurrentItem targets the page already shown.
		if (mCurrentIndex != newIndex) {
			Logger.logDebug("changeHeader:" + newIndex);
			mHeaderViews[newIndex].setBackgroundResource(R.drawable.order_history_header_bg);
			// The old tab gets a transparent background, so only one tab is highlighted at a time.
			mHeaderViews[mCurrentIndex].setBackgroundColor(getResources().getColor(R.color.transparent));
			mCurrentIndex = newIndex;
			mViewPager.setCurrentItem(newIndex);
		}
	}
	
	private class OrderHistoryPagerAdapter extends FragmentPagerAdapter {

		public OrderHistoryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is rebuilt the FragmentManager may return restored fragments
			// instead of those made in initVariable; storing them keeps onActivityResult aimed at
			// the attached instance.
			Object fragment = super.instantiateItem(container, position);
			mFragments[position] = (OrderHistoryFragment) fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			// Returns 0 until initVariable has created the array.
			return mFragments == null ? 0 : mFragments.length;
		}
	}
	
}
