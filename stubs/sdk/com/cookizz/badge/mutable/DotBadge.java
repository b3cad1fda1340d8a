/*
 * Stand-in for the com.cookizz.badge library: a plain round dot badge.
 */
package com.cookizz.badge.mutable;

import android.view.View;

import com.cookizz.badge.BadgeRelativeLayout;
import com.cookizz.badge.BadgeStyle;

public class DotBadge extends Badge {

    public DotBadge(BadgeRelativeLayout layout, View anchor, BadgeStyle style) {
        super(layout, anchor, style, new View(layout.getContext()));
    }
}
