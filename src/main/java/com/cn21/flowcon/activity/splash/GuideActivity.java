/*
 * Shows a three-page swipeable guide built from bitmaps that are decoded once, with a dot
 * indicator and an enter button that appears only on the last page. initVariable decodes the pages
 * and sizes the view array, and initView binds the widgets. initData then wraps each bitmap in a
 * full-screen ImageView, installs the adapter and keeps the dots in step with the selected page.
 * Pressing enter calls getOut, which either opens MainActivity or just closes when launched from
 * the about screen; onDestroy detaches and recycles the bitmaps.
 */
package com.cn21.flowcon.activity.splash;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.lib.activity.BaseActivity;
import com.cn21.lib.log.Logger;

public class GuideActivity extends BaseActivity {

	private ViewPager mViewPager;
	private ImageView mDotImg0;
	private ImageView mDotImg1;
	private ImageView mDotImg2;
	private TextView mEnterView;
	/**
	 * Index i of this array backs the ImageView at index i of mImageArray; both are filled
	 * together and released together in onDestroy.
	 */
	private Bitmap[] mBitmapArray;		// 启动页背景图
	private ImageView[] mImageArray;
	/**
	 * Set from the "intent_from_about" extra; when true, leaving the guide only finishes this
	 * screen instead of starting MainActivity.
	 */
	private boolean isFromAboutActivity = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mBitmapArray != null) {
				Logger.logDebug("启动页资源回收");
				// Views are cleared first so none still references a bitmap when it is recycled
				// below, since drawing a recycled bitmap throws.
				for (final ImageView imageView : mImageArray) {
					imageView.setImageBitmap(null);
				}
				for (final Bitmap bitmap : mBitmapArray) {
					bitmap.recycle();
				}
				System.gc();	// 强制回收
			}
		} catch (final Exception e) {
			Logger.logWithException("引导页结束处理资源失败", e);
		}
	}

	@Override
	protected void initView() {

		setContentView(R.layout.guide_activity);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mDotImg0 = (ImageView) findViewById(R.id.guide_dot0);
		mDotImg1 = (ImageView) findViewById(R.id.guide_dot1);
		mDotImg2 = (ImageView) findViewById(R.id.guide_dot2);

		mEnterView = (TextView) findViewById(R.id.guide_enter);
		mEnterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				getOut();
			}
		});
	}

	@Override
	protected void initVariable(final Bundle savedInstanceState) {

		isFromAboutActivity = getIntent().getBooleanExtra("intent_from_about", false);

		mBitmapArray = new Bitmap[] {
				BitmapFactory.decodeResource(getResources(), R.mipmap.guide_page0),
				BitmapFactory.decodeResource(getResources(), R.mipmap.guide_page1),
				BitmapFactory.decodeResource(getResources(), R.mipmap.guide_page2)
		};

		// Same length as the bitmap array, three pages; the pager count and the page switch
		// (positions 0 to 2) both depend on it.
		mImageArray = new ImageView[mBitmapArray.length];
	}

	@Override
	protected void initData() {

		// Page 0 starts selected, so its dot is the filled circle and the others are rings;
		// onPageSelected repeats this pattern for each page.
		mDotImg0.setImageResource(R.mipmap.guide_circle);
		mDotImg1.setImageResource(R.mipmap.guide_ring);
		mDotImg2.setImageResource(R.mipmap.guide_ring);

		// Needs initVariable and initView to have run first: it uses the decoded bitmaps, the view
		// array and the dot views.
		for (int i = 0; i < mBitmapArray.length; i++) {
			final ImageView imageView = new ImageView(this, null);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(lp);
			imageView.setImageBitmap(mBitmapArray[i]);
			// FIT_XY stretches each bitmap to fill the page whatever its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mImageArray[i] = imageView;
		}

		mViewPager.setAdapter(new GuideViewPagerAdapter());
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(final int state) {
				
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(final int position) {

				// Positions 0 and 1 move the filled dot and hide the enter button; position 2, the
				// last page, hides all dots and shows enter instead. Swiping back from page 2 to
				// page 1 restores the dots through case 1.
				switch (position) {
					case 0: {
						mDotImg0.setVisibility(View.VISIBLE);
						mDotImg0.setImageResource(R.mipmap.guide_circle);
						mDotImg1.setVisibility(View.VISIBLE);
						mDotImg1.setImageResource(R.mipmap.guide_ring);
						mDotImg2.setVisibility(View.VISIBLE);
						mDotImg2.setImageResource(R.mipmap.guide_ring);
						mEnterView.setVisibility(View.GONE);
						break;
					}
					case 1: {
						mDotImg0.setVisibility(View.VISIBLE);
						mDotImg0.setImageResource(R.mipmap.guide_ring);
						mDotImg1.setVisibility(View.VISIBLE);
						mDotImg1.setImageResource(R.mipmap.guide_circle);
						mDotImg2.setVisibility(View.VISIBLE);
						mDotImg2.setImageResource(R.mipmap.guide_ring);
						mEnterView.setVisibility(View.GONE);
						break;
					}
					case 2: {
						mDotImg0.setVisibility(View.GONE);
						mDotImg1.setVisibility(View.GONE);
						mDotImg2.setVisibility(View.GONE);
						mEnterView.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		});
	}

	/**
	 * 离开
	 */
	private void getOut() {

		if (!isFromAboutActivity) {
			final FlowCache flowCache = new FlowCache(this);
			// Stores a user action through FlowCache before handing over to MainActivity.
			flowCache.saveUserAction(1, false);
			final Intent intent = new Intent(this, MainActivity.class);
			// The cast selects the Parcelable overload of putExtra; the update info received from
			// WelcomeActivity is passed on unchanged, or null if it was absent.
			intent.putExtra("intent_update_version", (Parcelable) getIntent().getParcelableExtra("intent_update_version"));
			startActivity(intent);
		}
		// Finishing in both cases takes the guide off the back stack; when opened from the about
		// screen this returns the user there.
		finish();
	}

	/**
	 * Pages are the prebuilt views in mImageArray rather than new views per position, so the same
	 * view is added and removed as the user swipes.
	 */
	private class GuideViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageArray.length;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// A view may have only one parent, so destroyItem must remove it before the pager can
			// instantiate the same position again.
			container.addView(mImageArray[position]);
			return mImageArray[position];
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView(mImageArray[position]);
		}
		
	}
}
