package com.cn21.lib.ui.badge.design;

import com.cookizz.badge.BadgeStyle;

/** Dot badge for small anchors (tab icons). */
public class DotBadgeStyleAttachSmall extends BadgeStyle {
    @Override
    public int sizeDp() {
        return 8;
    }
}
