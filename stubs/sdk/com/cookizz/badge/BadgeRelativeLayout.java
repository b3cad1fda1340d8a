/*
 * Stand-in for the com.cookizz.badge library (no registry serves it): a RelativeLayout that pins
 * dot and number badges to the top-right corner of one of its child views.
 */
package com.cookizz.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cookizz.badge.mutable.DotBadge;
import com.cookizz.badge.mutable.FigureBadge;

public class BadgeRelativeLayout extends RelativeLayout {

    public BadgeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BadgeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DotBadge createDotBadge(int viewId, Class<? extends BadgeStyle> style) {
        return createDotBadge(findViewById(viewId), style);
    }

    public DotBadge createDotBadge(View anchor, Class<? extends BadgeStyle> style) {
        return new DotBadge(this, anchor, BadgeStyle.of(style));
    }

    public FigureBadge createFigureBadge(int viewId, Class<? extends BadgeStyle> style) {
        return createFigureBadge(findViewById(viewId), style);
    }

    public FigureBadge createFigureBadge(View anchor, Class<? extends BadgeStyle> style) {
        return new FigureBadge(this, anchor, BadgeStyle.of(style));
    }
}
