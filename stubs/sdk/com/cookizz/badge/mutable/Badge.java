/*
 * Stand-in for the com.cookizz.badge library: a badge view pinned over the top-right corner of an
 * anchor child of a BadgeRelativeLayout; show() attaches it, hide() detaches it.
 */
package com.cookizz.badge.mutable;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cookizz.badge.BadgeRelativeLayout;
import com.cookizz.badge.BadgeStyle;

public abstract class Badge {

    final BadgeRelativeLayout layout;
    final View anchor;
    final View view;
    final int size;

    Badge(BadgeRelativeLayout layout, View anchor, BadgeStyle style, View view) {
        this.layout = layout;
        this.anchor = anchor;
        this.view = view;
        size = Math.round(style.sizeDp() * layout.getResources().getDisplayMetrics().density);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(style.color());
        bg.setCornerRadius(size / 2f);
        view.setBackground(bg);
    }

    public void show() {
        if (!isAttached()) {
            if (anchor.getId() == View.NO_ID) anchor.setId(View.generateViewId());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    this instanceof DotBadge ? size : ViewGroup.LayoutParams.WRAP_CONTENT, size);
            lp.addRule(RelativeLayout.ALIGN_TOP, anchor.getId());
            lp.addRule(RelativeLayout.ALIGN_RIGHT, anchor.getId());
            lp.topMargin = -size / 2;
            lp.rightMargin = -size / 2;
            layout.addView(view, lp);
        }
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (isAttached()) layout.removeView(view);
    }

    public boolean isAttached() {
        return view.getParent() != null;
    }
}
