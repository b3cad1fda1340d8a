/*
 * Lists promotion lines, each a single-line TextView with a type icon, stacked top to bottom left
 * of a switch label aligned to the right edge. Only the first defaultShowNum lines are visible
 * unless the layout is opened. The switch appears, showing the total count, only when there are
 * more promotions than that. promotions and itemViews grow together in the same order. Line views
 * get ids 1, 2, 3… so each can be placed below the one before. The switch view must exist before
 * lines are added, which initAttrs and clearItems ensure through updateSwitchView.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class FeaturesLayout extends RelativeLayout {

    /**
     * Kept parallel to itemViews: index i in one matches index i in the other.
     */
    private List<FlowPackageEntity.Promotion> promotions;

    private List<TextView> itemViews;

    private TextView switchView;

    /**
     * Also decides the visibility of lines added while opened or closed.
     */
    private boolean opened = false;

    private int iconSize;

    private int itemMargin;

    private int imageMargin;

    /**
     * The size, margin, font and colour setters below only affect lines added afterwards. Changing
     * defaultShowNum refreshes nothing until the next setOpened or addPromotions.
     */
    private int defaultShowNum;

    private int itemFont;

    private int itemColor;

    private int switchFont;

    private int switchColor;

    public FeaturesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            Logger.logDebug("FeaturesLayout init AttributeSet is null");
        } else {
            /** 读取属性 */
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FCFeaturesLayout);
            iconSize = array.getDimensionPixelSize(1,
                    AppUtils.dp2px(getResources(), 14));
            itemMargin = array.getDimensionPixelSize(3,
                    AppUtils.dp2px(getResources(), 7));
            imageMargin = array.getDimensionPixelSize(2,
                    AppUtils.dp2px(getResources(), 5));
            itemFont = array.getDimensionPixelSize(0,
                    AppUtils.dp2px(getResources(), 12));
            itemColor = array.getColor(4,
                    getResources().getColor(R.color.text_third_color));
            switchFont = array.getDimensionPixelSize(5,
                    AppUtils.dp2px(getResources(), 12));
            switchColor = array.getColor(6,
                    getResources().getColor(R.color.text_third_color));
            array.recycle();
        }

        defaultShowNum = 2;
        itemViews = new ArrayList<TextView>(0);
        promotions = new ArrayList<FlowPackageEntity.Promotion>(0);
        // Creates the switch view now, since addPromotions places every line LEFT_OF its id.
        updateSwitchView();
    }

    public int getDefaultShowNum() {
        return defaultShowNum;
    }

    public void setDefaultShowNum(int defaultShowNum) {
        this.defaultShowNum = defaultShowNum;
    }

    public int getIconSize() {
        return iconSize;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public int getImageMargin() {
        return imageMargin;
    }

    public void setImageMargin(int imageMargin) {
        this.imageMargin = imageMargin;
    }

    public int getItemMargin() {
        return itemMargin;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public int getItemFont() {
        return itemFont;
    }

    public void setItemFont(int itemFont) {
        this.itemFont = itemFont;
    }

    public int getItemColor() {
        return itemColor;
    }

    public void setItemColor(int itemColor) {
        this.itemColor = itemColor;
    }

    public int getSwitchFont() {
        return switchFont;
    }

    public void setSwitchFont(int switchFont) {
        this.switchFont = switchFont;
    }

    public int getSwitchColor() {
        return switchColor;
    }

    public void setSwitchColor(int switchColor) {
        this.switchColor = switchColor;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * removeAllViews also drops the switch, so it is nulled and rebuilt right away to keep
     * addPromotions working.
     */
    public void clearItems() {
        promotions.clear();
        itemViews.clear();
        removeAllViews();
        switchView = null;
        updateSwitchView();
    }

    public void addPromotions(FlowPackageEntity.Promotion... promotions) {

        // Ids continue from the lines already added. The view at total index k gets id k + 1 and is
        // placed below id k.
        int lastViewId = itemViews.size();

        for (int i = 0; i < promotions.length; i++) {
            int viewId = ++lastViewId;
            TextView textView = new TextView(getContext());
            textView.setIncludeFontPadding(false);
            textView.setId(viewId);

            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.LEFT_OF, switchView.getId());

            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);

            // Only the very first line (id 1) gets no BELOW rule and no top margin, so it sits at
            // the top of the layout.
            if (lastViewId != 1) {
                lp.topMargin = itemMargin;
                lp.addRule(RelativeLayout.BELOW, lastViewId - 1);
            }

            textView.setLayoutParams(lp);

            Drawable icon;
            // Type 1 to 5 pick specific icons; any other value uses the default icon.
            switch (promotions[i].getType2()) {
                case 1:
                    icon = getResources().getDrawable(R.mipmap.feature_preferential_icon);
                    break;
                case 2:
                    icon = getResources().getDrawable(R.mipmap.feature_limit_icon);
                    break;
                case 3:
                    icon = getResources().getDrawable(R.mipmap.feature_multi_icon);
                    break;
                case 4:
                    icon = getResources().getDrawable(R.mipmap.feature_change_icon);
                    break;
                case 5:
                    icon = getResources().getDrawable(R.mipmap.feature_menber_icon);
                    break;
                default:
                    icon = getResources().getDrawable(R.mipmap.feature_default_icon);
                    break;
            }
            icon.setBounds(0, 0, iconSize, iconSize);
            textView.setCompoundDrawables(icon, null, null, null);
            textView.setText(promotions[i].getMemo2());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemFont);
            textView.setTextColor(itemColor);
            textView.setCompoundDrawablePadding(imageMargin);

            addView(textView);

            this.promotions.add(promotions[i]);
            itemViews.add(textView);

            if (opened) {
                textView.setVisibility(View.VISIBLE);
            } else {
                // The index counts within the total list, not this call's array.
                if (itemViews.size() - 1 < defaultShowNum) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        updateSwitchView();
    }

    private void updateSwitchView() {
        if (switchView == null) {
            switchView = new TextView(getContext());
            // Integer.MAX_VALUE keeps the switch id apart from line ids, which start at 1.
            switchView.setId(Integer.MAX_VALUE); // the lines are placed LEFT_OF it (their ids count from 1)

            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            switchView.setLayoutParams(lp);
            switchView.setTextColor(switchColor);
            switchView.setTextSize(TypedValue.COMPLEX_UNIT_PX, switchFont);

            addView(switchView);
        }

        // The switch shows the total count only when some lines can be hidden. Example: 3
        // promotions with defaultShowNum 2 shows a count of 3; 2 or fewer hides the switch.
        if (promotions != null && promotions.size() > defaultShowNum) {
            switchView.setText(getContext().getString(R.string.features_num, promotions.size()));
            switchView.setVisibility(View.VISIBLE);
        } else {
            switchView.setText(getContext().getString(R.string.features_num, 0));
            switchView.setVisibility(View.GONE);
        }
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        if (this.opened) {
            // The switch background reflects the state only once setOpened has been called; before
            // that it has none.
            switchView.setBackgroundResource(R.drawable.features_on);
            for (TextView textView : itemViews) {
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            switchView.setBackgroundResource(R.drawable.features_off);
            // Closing re-applies the same index rule addPromotions uses, so the current
            // defaultShowNum takes effect here.
            for (int i = 0; i < itemViews.size(); i++) {
                if (i < defaultShowNum) {
                    itemViews.get(i).setVisibility(View.VISIBLE);
                } else {
                    itemViews.get(i).setVisibility(View.GONE);
                }
            }
        }
    }
}
