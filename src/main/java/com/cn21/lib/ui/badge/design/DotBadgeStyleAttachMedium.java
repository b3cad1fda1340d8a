package com.cn21.lib.ui.badge.design;

import com.cookizz.badge.BadgeStyle;

/** Dot badge for medium anchors. */
public class DotBadgeStyleAttachMedium extends BadgeStyle {
    @Override
    public int sizeDp() {
        return 10;
    }
}
