/*
 * A SwipeRefreshLayout with one extra call that ends a refresh.
 */
package com.cn21.flowcon.ui.pull;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新布局
 */
public class FCSwipeRefreshLayout extends SwipeRefreshLayout {

    public FCSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FCSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 刷新成功结束
     */
    public void setRefreshSuccess() {
        // Stops the spinner the same way as any other end of refresh; only the call site marks it
        // as a success.
        setRefreshing(false);
    }
}
