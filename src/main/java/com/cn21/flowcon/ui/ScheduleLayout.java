/*
 * Stacks timeline entries in a RelativeLayout, each one an icon row followed by an indented second
 * row, and can draw a thin vertical line through the icons. Each entry gets sequential view ids so
 * its first row can be placed below the previous entry's second row. firstItemId and lastItemId
 * remember the first rows of the first and last entries for aligning the line. Sizes come from XML
 * attributes, and the line is positioned after the first layout or when setShowBaseLine(true) is
 * called with entries present.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

/**
 * 时间轴效果的布局
 * 说明：对于所有加入的控件，需要左上角对齐
 */
public class ScheduleLayout extends RelativeLayout {
    private int iconSize;        // 图标的像素值(width == height)
    private int itemSpacing;       // 每个元素在垂直方向的间隔
    private int drawablePadding;   // 图标与文字的间隔
    private int secondSpacing;     // 第二行控件和第一行的距离
    private boolean showBaseLine;  // 是否绘制时间线

    /**
     * Ids of the first rows of the first and last entries; 0 means no entries.
     */
    private int firstItemId;
    private int lastItemId;

    /**
     * Created hidden, and rebuilt after removeAllViews because that call removes it too.
     */
    private View baseLine;

    public ScheduleLayout(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public ScheduleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    public void setShowBaseLine(boolean flag) {
        // Ignored while the layout is empty, so the flag keeps its previous value.
        if(firstItemId > 0 && lastItemId > 0) {
            showBaseLine = flag;
            if(showBaseLine)
                updateBaseLine();
            else if(baseLine != null)
                baseLine.setVisibility(View.GONE);
        }
    }

    public void clearItems() {
        Logger.logDebug("ScheduleLayout 清空所有项目");
        firstItemId = 0;
        lastItemId = 0;
        removeAllViews();
        // removeAllViews also removed the line, so a new hidden one is added.
        addBaseLine();
    }

    public void addItem(int iconId, String line1, int line1Color, int line1Size, String line2, int line2Color, int line2Size) {
        // Null text becomes empty so each entry still gets both rows.
        line1 = (line1 == null ? "" : line1);
        line2 = (line2 == null ? "" : line2);

        TextView line1View = new TextView(getContext());
        line1View.setText(line1);
        line1View.setTextSize(line1Size);
        line1View.setTextColor(getResources().getColor(line1Color));
        Drawable drawable = getResources().getDrawable(iconId);
        // The icon is drawn iconSize square, whatever the drawable's own size.
        drawable.setBounds(0, 0, iconSize, iconSize);
        line1View.setCompoundDrawables(drawable, null, null, null);
        line1View.setCompoundDrawablePadding(drawablePadding);
        line1View.setGravity(Gravity.CENTER_VERTICAL);
        line1View.setIncludeFontPadding(false);

        TextView extend = new TextView(getContext());
        extend.setText(line2);
        extend.setTextSize(line2Size);
        extend.setTextColor(getResources().getColor(line2Color));
        extend.setGravity(Gravity.CENTER_VERTICAL);
        // Indents the second row by the icon width plus its gap, so its text lines up with the
        // first row's text.
        extend.setPadding(iconSize + drawablePadding, 0, 0, 0);
        extend.setIncludeFontPadding(false);

        addItemViews(line1View, extend);
    }

    private void addItemViews(TextView line1View, TextView line2View) {
        // 第一行排在上一项第二行的下方
        line1View.setId(lastItemId + 2);

        // Ids come in pairs: the first entry gets 2 and 3, the next 4 and 5, so id minus 1 is the
        // previous entry's second row. The first entry gets no BELOW rule and sits at the top.
        LayoutParams iLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (lastItemId > 0) {
            iLP.addRule(BELOW, line1View.getId()-1);
            iLP.topMargin = itemSpacing;
        }
        addView(line1View, iLP);

        // 第二行排在第一行下方
        line2View.setId(line1View.getId() + 1);

        LayoutParams newLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        newLP.addRule(BELOW, line1View.getId());
        newLP.topMargin = secondSpacing;

        // lastItemId still holds the previous value here, so 0 or less marks the first entry.
        if(lastItemId <= 0)
            firstItemId = line1View.getId();
        lastItemId = line1View.getId();

        addView(line2View, newLP);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if(attrs == null) {
            Logger.logDebug("ScheduleLayout initSelf AttributeSet is null");
        } else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FCScheduleLayout);
            // Indices are positions in the FCScheduleLayout styleable array. The defaults are a 45
            // dp icon, 3 dp between rows, zero for the other spacings and the line off; without
            // attributes every size stays 0.
            iconSize = typedArray.getDimensionPixelSize(0, AppUtils.dp2px(getResources(), 45));
            itemSpacing = typedArray.getDimensionPixelSize(2, 0);
            drawablePadding = typedArray.getDimensionPixelSize(3, 0);
            secondSpacing = typedArray.getDimensionPixelSize(4, AppUtils.dp2px(getResources(), 3));
            showBaseLine = typedArray.getBoolean(1, false);
            typedArray.recycle();
        }
        addBaseLine();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so later layouts do not reposition the line.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (showBaseLine) {
                    Logger.logDebug("展示基线");
                    updateBaseLine();
                }
            }
        });
    }

    private void addBaseLine() {
        baseLine = new View(getContext());
        baseLine.setBackgroundColor(getResources().getColor(R.color.gray_color));
        // One pixel wide and as tall as the parent until updateBaseLine sets its real size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
        baseLine.setLayoutParams(lp);
        baseLine.setVisibility(View.GONE);
        addView(baseLine);
    }

    private void updateBaseLine() {
        if(baseLine != null) {
            LayoutParams lineLP = (LayoutParams) baseLine.getLayoutParams();
            lineLP.width = AppUtils.dp2px(getResources(), 1);
            // Uses the current height, which is 0 if called before layout.
            lineLP.height = getHeight();
            // Half-icon margins place the line through the icon centres, running between the first
            // entry's top and the bottom of the last entry's first row.
            lineLP.leftMargin = iconSize/2;
            lineLP.topMargin  = iconSize/2;
            lineLP.rightMargin = iconSize/2;
            lineLP.bottomMargin = iconSize/2;
            lineLP.addRule(ALIGN_TOP, firstItemId);
            lineLP.addRule(ALIGN_BOTTOM, lastItemId);
            baseLine.setVisibility(View.VISIBLE);
        }
    }

}
