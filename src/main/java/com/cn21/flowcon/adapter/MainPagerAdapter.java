/*
 * Serves a fixed array of fragments to a pager: each position returns the array element at that
 * index, and a null array counts as zero pages.
 */
package com.cn21.flowcon.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {
	private Fragment[] mContentFragments;

	public MainPagerAdapter(FragmentManager fm, Fragment[] contents) {
		super(fm);
		mContentFragments = contents;
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		return mContentFragments[position];
	}

	@Override
	public int getCount() {
		if (mContentFragments == null) {
			return 0;
		}
		return mContentFragments.length;
	}
}
