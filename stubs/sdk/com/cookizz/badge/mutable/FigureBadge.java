/*
 * Stand-in for the com.cookizz.badge library: a badge showing a number ("99+" above 99).
 */
package com.cookizz.badge.mutable;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cookizz.badge.BadgeRelativeLayout;
import com.cookizz.badge.BadgeStyle;

public class FigureBadge extends Badge {

    public FigureBadge(BadgeRelativeLayout layout, View anchor, BadgeStyle style) {
        super(layout, anchor, style, new TextView(layout.getContext()));
        TextView text = (TextView) view;
        text.setGravity(Gravity.CENTER);
        text.setMinWidth(size);
        text.setPadding(size / 4, 0, size / 4, 0);
        text.setTextColor(style.textColor());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSp());
    }

    public void setFigure(int figure) {
        ((TextView) view).setText(figure > 99 ? "99+" : String.valueOf(figure));
    }
}
