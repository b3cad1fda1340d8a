/*
 * A ViewPager that ignores touch, so its pages change only when code selects them, such as from
 * the bottom tabs.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主页面内容页：只能由底部tab切换，不响应滑动
 */
public class FCContentPager extends ViewPager {

    public FCContentPager(Context context) {
        super(context);
    }

    public FCContentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here and in onTouchEvent means swipes are neither taken from the children
     * nor handled, so the children still get their touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
