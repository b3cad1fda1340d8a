/*
 * Stand-in for the com.cookizz.badge library (no registry serves it): a RelativeLayout that pins
 * dot and number badges to the top-right corner of one of its child views. It holds one badge of a
 * kind per anchored view: asking again for a view whose badge is attached hands back that badge.
 */
package com.cookizz.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cookizz.badge.mutable.DotBadge;
import com.cookizz.badge.mutable.FigureBadge;

import java.util.HashMap;
import java.util.Map;

public class BadgeRelativeLayout extends RelativeLayout {
    private final Map<View, DotBadge> dots = new HashMap<>();
    private final Map<View, FigureBadge> figures = new HashMap<>();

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
        DotBadge badge = dots.get(anchor);
        if (badge == null || !badge.isAttached()) dots.put(anchor, badge = new DotBadge(this, anchor, BadgeStyle.of(style)));
        return badge;
    }

    public FigureBadge createFigureBadge(int viewId, Class<? extends BadgeStyle> style) {
        return createFigureBadge(findViewById(viewId), style);
    }

    public FigureBadge createFigureBadge(View anchor, Class<? extends BadgeStyle> style) {
        FigureBadge badge = figures.get(anchor);
        if (badge == null || !badge.isAttached()) figures.put(anchor, badge = new FigureBadge(this, anchor, BadgeStyle.of(style)));
        return badge;
    }
}
