/*
 * A number badge style for medium anchors: an 18 dp badge with 11 sp text.
 */
package com.cn21.lib.ui.badge.design;

import com.cookizz.badge.BadgeStyle;

/** Number badge for medium anchors. */
public class FigureBadgeStyleAttachMedium extends BadgeStyle {
    @Override
    public int sizeDp() {
        return 18;
    }

    @Override
    public int textSizeSp() {
        return 11;
    }
}
