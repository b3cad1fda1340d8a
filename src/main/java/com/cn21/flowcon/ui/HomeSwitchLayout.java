/*
 * A vertical layout for the home screen's switch panel that holds a status icon and title, network
 * and usage figures, and a refresh control, and can be collapsed upward by dragging. Collapse is
 * done by top padding alone: 0 when expanded and minus expandedHeight when collapsed. moveContent
 * follows the finger, and settle with computeScroll animates the padding to the target state
 * through a ScrollerCompat. setState picks the icon and may expand or collapse the panel, while
 * listener callbacks report refresh and status taps.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.lib.log.Logger;

/**
 * 代表首页的开关控件
 */
public class HomeSwitchLayout extends LinearLayout {
	/**
	 * Static, so one measured value is shared by every instance; it is set on the first layout
	 * where the icon height is above zero.
	 */
	private static int expandedHeight = 0; // 开关完全展开时候的高度
	/**
	 * One third of expandedHeight; for example a 90-pixel icon gives 30 pixels.
	 */
	private static int slideThreshold = 0; // 当手指拖动像素数量超过该值时，达到展开或收缩状态

	private ScrollerCompat scroller;

	/**
	 * Last value passed to setState; 1 keeps the panel expanded and blocks dragging.
	 */
	private int state;

	private int touchDownX;
	private int touchDownY;

	private ImageView iconView;
	private TextView titleView;
	private TextView netView;
	private TextView totalView;
	private TextView todayView;

	private View refreshLayout;
	private ImageView refreshActionView;

	private OnSwitchClickListener switchClickListener;

	private boolean expanded = true;
	/**
	 * True from ACTION_DOWN to ACTION_UP or CANCEL; setSwitchExpanded is ignored meanwhile so a
	 * programmatic change cannot fight the finger.
	 */
	private boolean touching = false;

	public HomeSwitchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeSwitchLayout(Context context, boolean isExpand) {
		super(context);
		expanded = isExpand;
		init(context);
	}
	public HomeSwitchLayout(Context context) {
		this(context, true);
	}

	public void clearIcons() {
		if (iconView != null) {
			Logger.logDebug("开关控件图标回收");
			// Releases both the image and the animated background drawable.
			iconView.setImageResource(0);
			iconView.setBackgroundResource(0);
		}
		refreshActionView.clearAnimation();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setOnSwitchClickListener(OnSwitchClickListener listener) {
		switchClickListener = listener;
	}

	public void setSwitchExpanded(boolean expand) {
		if(touching) {//触碰时候不可操作
			Logger.logDebug("首页顶部控件触摸中，不可随意设置");
			return;
		}
		// State 1 overrides the request and always expands, and any other state accepts the
		// requested value. Either way settle animates from the current padding over 1000 ms.
		if(state != 1) {
			expanded = expand;
			settle(1000);
		} else {
			expanded = true;
			settle(1000);
		}
	}

	private void init(Context context) {
		scroller = ScrollerCompat.create(context);
		initViews();
		// Waits for a layout that gives the icon a real height, then records it and removes itself
		// so later layouts do not recompute it.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int finalHeight = iconView.getHeight();
				if (finalHeight > 0) {
					expandedHeight = finalHeight;
					slideThreshold = expandedHeight / 3;

					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	private void initViews() {
		setOrientation(VERTICAL);
		View containerView = inflate(getContext(), R.layout.home_switch_layout,
				this);
		iconView = (ImageView) containerView
				.findViewById(R.id.home_switch_icon_iv);
		titleView = (TextView) containerView
				.findViewById(R.id.home_switch_title_tv);
		netView = (TextView) containerView.findViewById(R.id.home_switch_net_tv);
		totalView = (TextView) containerView
				.findViewById(R.id.home_switch_total_tv);
		todayView = (TextView) containerView
				.findViewById(R.id.home_switch_today_tv);

		refreshLayout = containerView.findViewById(R.id.home_switch_refresh_rl);
		refreshActionView = (ImageView) containerView.findViewById(R.id.home_switch_refresh_action_iv);
		refreshActionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(switchClickListener !=null) {
					switchClickListener.onRefreshClick();
				}
			}
		});

		// Sets the starting offset without animation; a collapsed instance uses the static height,
		// which is 0 if no instance has been laid out yet.
		if (expanded)
			setPadding(0, 0, 0, 0);
		else
			setPadding(0, -expandedHeight, 0, 0);
	}

	/**
	 * 设置流控信息
	 * 
	 * @param state 开关状态
	 * @param description 状态描述
	 */
	public void setState(int state, CharSequence description) {
		// State 0 always reapplies the disabled icon and title, even when unchanged, and never
		// moves the panel.
		if (state == 0) {
			this.state = state;
			titleView.setText(description);
			iconView.setImageResource(R.mipmap.home_switch_disable_icon);
			iconView.setBackgroundResource(R.color.transparent);
			return;
		}

		// For other states a repeat of the current value is ignored, so the title is not updated
		// either.
		if (this.state == state) {
			return;
		}

		this.state = state;

		if(state != 1) {//开启
			iconView.setImageResource(R.mipmap.home_switch_open_icon);
			iconView.setBackgroundResource(R.color.transparent);
		} else {//关闭
			iconView.setImageResource(R.mipmap.home_switch_close_icon);
			iconView.setBackgroundResource(R.drawable.home_switch_bg_anim_list);
			// The background is expected to be an AnimationDrawable from the animation list,
			// started here to play with the state-1 icon.
			AnimationDrawable mCloseAnimation = (AnimationDrawable) iconView.getBackground();
			mCloseAnimation.start();
		}
		titleView.setText(description);

		// State 1 expands on the next frame and state 2 collapses after 1.6 seconds; other states
		// leave the panel where it is.
		if (state == 1) {
			post(new Runnable() {
				@Override
				public void run() {
					setSwitchExpanded(true);
				}
			});
		} else if (state == 2) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setSwitchExpanded(false);
				}
			}, 1600);
		}
	}

	/**
	 * 显示本次上网类型
	 * 
	 * @param netType
	 */
	public void setNetworkType(String netType) {
		netView.setText(netType);
	}

	/**
	 * 设置当月剩余流量
	 * 
	 * @param monthRemain
	 */
	public void setMonthRemain(String monthRemain) {
		// Null or empty values show "0.0M".
		totalView.setText(TextUtils.isEmpty(monthRemain) ? "0.0M" : monthRemain);
	}

	/**
	 * 设置已用流量
	 * 
	 * @param dayUsed
	 */
	public void setDayUsed(String dayUsed) {
		todayView.setText(TextUtils.isEmpty(dayUsed) ? "0.0M" : dayUsed);
	}

	public void setRefreshing(boolean isRefreshing) {
		// The refresh area becomes visible in both cases; only hideRefresh removes it.
		refreshLayout.setVisibility(View.VISIBLE);
		if (isRefreshing) {
			refreshActionView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.small_view_rotate));
		} else {
			refreshActionView.clearAnimation();
		}
	}


	public void hideRefresh() {
		refreshLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event so this view keeps receiving the whole gesture.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownY = (int)event.getY();
			touchDownX = (int)event.getX();
			touching = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int moveY = (int)event.getY();
			// Positive when the finger moves up, which pushes the panel further closed.
			moveContent(touchDownY - moveY);
			break;
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			settle(1000);
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			int newTouchY = (int)event.getY();
			int newTouchX = (int)event.getX();
			// A tap on the icon or title only snaps back to the current state instead of counting
			// as a swipe.
			if(handleTap(newTouchX, newTouchY)) {//单击状态图标或者文字，不必处理滑动事件
				settle(1000);
				break;
			}

			// Downward drags of at least slideThreshold expand, and upward ones of the same size
			// collapse; with a threshold of 30, a 40-pixel drag down expands and a 20-pixel one
			// just settles back.
			int dis = newTouchY - touchDownY;
			if(dis > 0 && dis >= slideThreshold) {
				AnalyticsHelper.trackEvent(getContext(), "index_slide_down");
				setSwitchExpanded(true);
			} else if(dis < 0 && dis <= -slideThreshold) {
				AnalyticsHelper.trackEvent(getContext(), "index_slide_up");
				setSwitchExpanded(false);
			} else {
				settle(1000);
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()) {
			// The scroller runs in positive units, so its position is negated into the top
			// padding; invalidating keeps computeScroll called until the scroll ends.
			setPadding(0, -scroller.getCurrY(), 0, 0);
			postInvalidate();
		}
	}

	private boolean hitTest(View targetView, int x, int y) {
		Rect rect = new Rect();
		targetView.getHitRect(rect);
		// Edges count as inside, and the rectangle is in parent coordinates, compared against the
		// touch event's local coordinates.
		if(x >= rect.left && x <= rect.right && y <= rect.bottom && y >= rect.top) {
			return true;
		}
		return false;
	}

	private boolean handleTap(int x, int y) {
		boolean result = false;
		// A tap means the finger moved at most 5 pixels on each axis between down and up. The icon
		// reports any state and the title only state 1, but both consume the gesture.
		if(hitTest(iconView, x, y) && Math.abs(touchDownX - x) <= 5 && Math.abs(touchDownY - y) <= 5) {
			if(switchClickListener != null) {
				switchClickListener.onStateClick(state);
			}
			result = true;
		} else if(hitTest(titleView, x, y) && Math.abs(touchDownX - x) <= 5 && Math.abs(touchDownY - y) <= 5) {
			if(switchClickListener != null && state == 1) {
				switchClickListener.onStateClick(state);
			}
			result = true;
		}
		return result;
	}

	private void moveContent(int dis) {
		if(state == 1) {
			return;
		}
		// Starts from the resting offset of the current state and moves 0.8 pixels per pixel
		// dragged; for example, expanded with a 50-pixel upward drag gives -40, clamped to the
		// range from -expandedHeight to 0.
		int result = (expanded ? 0 : -expandedHeight) - (int)(dis * 0.8f);
		if(result > 0)
			result = 0;
		else if(result < -expandedHeight)
			result = -expandedHeight;
		setPadding(0, result, 0, 0);
	}

	private void settle(int duration) {
		// Computes the distance left to the target padding. Expanded with padding -40 gives dis
		// -40, scrolling 40 to 0; collapsed with padding -40 and height 90 gives dis 50, scrolling
		// 40 to 90, which is padding -90.
		int dis = 0;
		if(expanded && getPaddingTop() < 0) {
			dis = getPaddingTop();
		} else if(!expanded && getPaddingTop() > -expandedHeight) {
			dis = expandedHeight + getPaddingTop();
		}
		if(dis != 0) {
			// No animation starts when the panel already rests at its target.
			scroller.startScroll(0, -getPaddingTop(), 0, dis, duration);
			postInvalidate();
		}
	}

	public interface OnSwitchClickListener {
		void onRefreshClick();
		void onStateClick(int state);
	}
}
