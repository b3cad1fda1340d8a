/*
 * A number badge style for small anchors: a 14 dp badge with 9 sp text.
 */
package com.cn21.lib.ui.badge.design;

import com.cookizz.badge.BadgeStyle;

/** Number badge for small anchors. */
public class FigureBadgeStyleAttachSmall extends BadgeStyle {
    @Override
    public int sizeDp() {
        return 14;
    }

    @Override
    public int textSizeSp() {
        return 9;
    }
}
