/*
 * Extends BadgeRelativeLayout with shortcut factories that create a dot badge or a figure badge
 * for a child view, given either the view itself or its id. Each factory passes one of four fixed
 * style classes to the inherited two-argument createDotBadge or createFigureBadge. The names
 * without AttachSmall use the Medium styles, and the AttachSmall names use the Small styles. The
 * badge returned is whatever the inherited method returns.
 */
package com.cn21.lib.ui.badge;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.cn21.lib.ui.badge.design.DotBadgeStyleAttachMedium;
import com.cn21.lib.ui.badge.design.DotBadgeStyleAttachSmall;
import com.cn21.lib.ui.badge.design.FigureBadgeStyleAttachMedium;
import com.cn21.lib.ui.badge.design.FigureBadgeStyleAttachSmall;
import com.cookizz.badge.BadgeRelativeLayout;
import com.cookizz.badge.mutable.DotBadge;
import com.cookizz.badge.mutable.FigureBadge;

public class CN21BadgeRelativeLayout extends BadgeRelativeLayout{
    public CN21BadgeRelativeLayout(Context context) {
        // Passes a null attribute set, so a layout built in code starts with no XML attributes.
        super(context, null);
    }

    public CN21BadgeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CN21BadgeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument constructor of the platform View exists only from API 21, hence the
     * TargetApi marker; code that runs on older platforms must use another constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CN21BadgeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //利用View的id，创建一个小红点Badge（DotBadge）
    public final DotBadge createDotBadge(int viewId){
        // These factories are final, so a subclass cannot change the default style; for any other
        // style, call the inherited overload with a style class directly.
        return createDotBadge(viewId, DotBadgeStyleAttachMedium.class);
    }

    //利用View，创建一个小红点Badge
    public final DotBadge createDotBadge(View view){
        return createDotBadge(view, DotBadgeStyleAttachMedium.class);
    }

    //利用View的id，创建一个小红点Badge
    public final DotBadge createDotBadgeAttachSmall(int viewId){
        return createDotBadge(viewId, DotBadgeStyleAttachSmall.class);
    }

    //利用View，创建一个小红点Badge
    public final DotBadge createDotBadgeAttachSmall(View view){
        return createDotBadge(view, DotBadgeStyleAttachSmall.class);
    }

    //利用View的id，创建一个数字Badge
    public final FigureBadge createFigureBadge(int viewId){
        return createFigureBadge(viewId, FigureBadgeStyleAttachMedium.class);
    }

    //利用View，创建一个数字Badge
    public final FigureBadge createFigureBadge(View view){
        return createFigureBadge(view, FigureBadgeStyleAttachMedium.class);
    }

    //添加小数字，利用View的id，创建一个数字Badge
    public final FigureBadge createFigureBadgeAttachSmall(int viewId){
        return createFigureBadge(viewId, FigureBadgeStyleAttachSmall.class);
    }

    //添加小数字，利用View，创建一个数字Badge
    public final FigureBadge createFigureAttachSmall(View view){
        // Passes the same Small figure style as createFigureBadgeAttachSmall(int); only the
        // lookup, by View instead of by id, differs.
        return createFigureBadge(view, FigureBadgeStyleAttachSmall.class);
    }
}
