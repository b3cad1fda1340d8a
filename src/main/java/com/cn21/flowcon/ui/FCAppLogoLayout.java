/*
 * Shows a grid of app icons inside a RelativeLayout, with at most maxPerLine icons per row and an
 * optional status flag pinned to each icon's top-right corner. Each app becomes a LogoItem that
 * holds its views, its row/column slot and prev/next links to its neighbours in insertion order.
 * addApps appends items after lastItem. removeApp unlinks an item and moves every later item back
 * one slot. Rows are chained vertically through the column-0 item of each row, kept in itemsById.
 * Clicks on an icon or a flag report the item to the registered listener.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.util.HashMap;

public class FCAppLogoLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * One grid cell: the app, its slot, its views and its current layout params, linked to its
     * neighbours so removal can re-slot the items after it.
     */
    public static class LogoItem {

        public LocalAppEntity app;

        /**
         * 0 means no flag view is created; 1 to 4 pick a flag image in updateFlag, and any other
         * value hides the flag.
         */
        public int type;

        public int row;

        public int column;

        public TextView iconView;

        public ImageView flagView;

        public RelativeLayout.LayoutParams params;

        public LogoItem prev;

        public LogoItem next;
    }

    public interface OnAppLogoActionListener {

        void onItemClick(LogoItem item);
    }

    private int maxPerLine;

    private int itemWidth;

    private int itemMargin;

    private int iconSize;

    private int flagSize;

    private int flagOffset;

    private int textSize;

    private int textColor;

    private boolean showLabel;

    private OnAppLogoActionListener listener;

    /**
     * Keyed by package name; adding a second app with the same package replaces the entry here,
     * but both items stay in the chain and on screen.
     */
    private HashMap<String, LogoItem> itemsByPackage;

    /**
     * Keyed by row number, not view id: holds the column-0 item of each row, which layoutItem
     * places the next row BELOW.
     */
    private SparseArray<LogoItem> itemsById;

    /**
     * Tail of the prev/next chain; new items are appended after it.
     */
    private LogoItem lastItem;

    public FCAppLogoLayout(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public FCAppLogoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public void setOnAppLogoActionListener(OnAppLogoActionListener listener) {
        this.listener = listener;
    }

    /**
     * After clearing, the next added item starts again at row 0 with view id 1.
     */
    public void clearItems() {
        removeAllViews();
        itemsByPackage.clear();
        itemsById.clear();
        lastItem = null;
    }

    /**
     * Every app in one call gets the same type; null apps are skipped because createItem returns
     * null for them.
     */
    public void addApps(int type, LocalAppEntity... localApps) {
        for (LocalAppEntity app : localApps) {
            LogoItem newData = createItem(lastItem, type, app);
            if (newData != null) {
                itemsByPackage.put(app.getPackageName(), newData);
                // Only the first item of a row is registered as that row's head.
                if (newData.column == 0) {
                    itemsById.put(newData.row, newData);
                }
                lastItem = newData;
            }
        }
    }

    public void removeApp(LocalAppEntity app) {
        if (app == null) {
            return;
        }

        LogoItem removeData = itemsByPackage.get(app.getPackageName());
        if (removeData == null) {
            return;
        }

        removeView(removeData.iconView);
        removeView(removeData.flagView);

        itemsByPackage.remove(app.getPackageName());

        // The items after the removed one keep their order and are relinked to the removed item's
        // predecessor.
        LogoItem moveData = removeData.next;
        LogoItem previousData = removeData.prev;

        if (previousData != null) {
            previousData.next = moveData;
        }

        if (moveData != null) {
            moveData.prev = previousData;
        } else {
            // The removed item was the tail, so its predecessor becomes the new tail.
            lastItem = previousData;
        }

        // shift every following item one slot back
        while (moveData != null) {
            // Example with maxPerLine 5: the item at (1,0) becomes (0,4), and the item at (1,1)
            // becomes (1,0) and is registered as row 1's new head.
            moveData.column--;
            if (moveData.column < 0) {
                moveData.column = maxPerLine - 1;
                moveData.row = moveData.row <= 1 ? 0 : moveData.row - 1;
            } else if (moveData.column == 0) {
                // This is stored before later items are laid out, so a following column-0 item
                // finds this one as the head of the row above.
                itemsById.put(moveData.row, moveData);
            }

            // Rebuilds the params relative to the new predecessor. The flag view needs no new
            // params because it aligns to the icon's id, which does not change.
            layoutItem(previousData, moveData);

            moveData.iconView.setLayoutParams(moveData.params);

            lastItem = moveData;
            previousData = moveData;
            moveData = moveData.next;
        }
    }

    /**
     * Only the flag image and visibility change; margins that include flagOffset are kept from the
     * last layout pass.
     */
    public void setAppState(LocalAppEntity app, int state) {
        if (app == null) {
            return;
        }

        LogoItem data = itemsByPackage.get(app.getPackageName());
        if (data == null) {
            return;
        }

        data.type = state;

        updateFlag(data);
    }

    private LogoItem createItem(LogoItem prev, int type, LocalAppEntity app) {
        if (app == null) {
            return null;
        }

        LogoItem newData = new LogoItem();

        newData.app = app;
        newData.prev = prev;
        if (prev != null) {
            prev.next = newData;
        }

        newData.type = type;

        // View ids continue from the predecessor: the first item gets 1, the next 2, and so on.
        // layoutItem and the flag rules refer to these ids.
        int id = (prev == null ? 0 : prev.iconView.getId()) + 1;

        // The slot follows the predecessor. Example with maxPerLine 5: after (0,4), column 5 is
        // out of range, so the item wraps to (1,0).
        newData.row = prev == null ? 0 : prev.row;
        newData.column = prev == null ? 0 : prev.column + 1;
        if (newData.column >= maxPerLine) {
            newData.row += 1;
            newData.column = 0;
        }

        TextView iconTv = new TextView(getContext());
        iconTv.setOnClickListener(this);
        iconTv.setTag(newData);
        newData.iconView = iconTv;
        iconTv.setEllipsize(TextUtils.TruncateAt.END);
        iconTv.setMaxEms(6);
        iconTv.setMaxLines(1);
        iconTv.setGravity(Gravity.CENTER);
        iconTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        iconTv.setTextColor(textColor);
        iconTv.setId(id);

        Drawable icon;
        // An installed app uses its own icon. Otherwise the default icon is used when there is no
        // logo URL, or the text view is handed to NetworkController to load the logo from the URL.
        if (AppUtils.isAppInstalled(getContext(), app.getPackageName())) {
            icon = app.getIcon(getContext());
        } else if (TextUtils.isEmpty(app.getLogoUrl())) {
            icon = getResources().getDrawable(R.mipmap.local_app_default_icon);
        } else {
            icon = null;
            NetworkController.getInstance(getContext())
                    .loadTextImage(app.getLogoUrl(), iconTv, showLabel ? 1 : 2, iconSize,
                            R.mipmap.local_app_default_icon,
                            R.mipmap.local_app_default_icon);
        }

        if (icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
            // With labels the icon sits above the app name; without labels it sits left of empty
            // text.
            if (showLabel) {
                iconTv.setCompoundDrawables(null, icon, null, null);
            } else {
                iconTv.setCompoundDrawables(icon, null, null, null);
            }
        }

        if (showLabel) {
            iconTv.setCompoundDrawablePadding(AppUtils.dp2px(getResources(), 3));
            iconTv.setText(app.getAppName());
        } else {
            iconTv.setCompoundDrawablePadding(0);
            iconTv.setText("");
        }

        layoutItem(prev, newData);
        addView(iconTv, newData.params);

        if (type != 0) {
            RelativeLayout.LayoutParams flagLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The flag is aligned to the icon's top-right corner, then shifted right and up by
            // flagOffset so it overhangs the corner.
            flagLp.addRule(RelativeLayout.ALIGN_RIGHT, id);
            flagLp.addRule(RelativeLayout.ALIGN_TOP, id);

            ImageView flagView = new ImageView(getContext());
            flagView.setTag(newData);
            flagView.setOnClickListener(this);
            newData.flagView = flagView;
            flagView.setScaleType(ImageView.ScaleType.CENTER);
            flagView.setTranslationX(flagOffset);
            flagView.setTranslationY(-flagOffset);

            updateFlag(newData);

            addView(flagView, flagLp);
        }

        return newData;
    }

    private void updateFlag(LogoItem newData) {
        // Needs flagView, which createItem builds only for items whose type is not 0.
        newData.flagView.setVisibility(View.VISIBLE);

        if (newData.type == 3) {
            newData.flagView.setImageResource(R.mipmap.app_logo_flag_choose_icon);
        } else if (newData.type == 2) {
            newData.flagView.setImageResource(R.mipmap.app_logo_flag_chosen_icon);
        } else if (newData.type == 4) {
            newData.flagView.setImageResource(R.mipmap.app_logo_flag_invalid_icon);
        } else if (newData.type == 1) {
            newData.flagView.setImageResource(R.mipmap.app_logo_flag_remove_icon);
        } else {
            newData.flagView.setVisibility(View.GONE);
        }
    }

    private void layoutItem(LogoItem prev, LogoItem newData) {
        if (newData == null) {
            return;
        }

        newData.params = new RelativeLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        // A row's first item hangs BELOW the head of the row above, or at the top when there is
        // none. Every other item sits RIGHT_OF its predecessor and shares its top.
        if (newData.column == 0) {
            int topOffset = 0;
            LogoItem lineData = itemsById.get(newData.row - 1);
            if (lineData != null) {
                topOffset = itemMargin;
                newData.params.addRule(RelativeLayout.BELOW, lineData.iconView.getId());
            }

            // Flagged items get flagOffset of extra room, because their flag overhangs the icon's
            // top.
            if (newData.type != 0) {
                newData.params.topMargin = flagOffset + topOffset;
            } else {
                newData.params.topMargin = topOffset;
            }
        } else {
            if (newData.type != 0) {
                newData.params.leftMargin = itemMargin + flagOffset;
            } else {
                newData.params.leftMargin = itemMargin;
            }

            if (prev != null) {
                newData.params.addRule(RelativeLayout.RIGHT_OF, prev.iconView.getId());
                newData.params.addRule(RelativeLayout.ALIGN_TOP, prev.iconView.getId());
            }
        }
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Without attributes every size stays 0; with maxPerLine 0 each item wraps into column 0
        // of a new row.
        if (attrs == null) {
            Logger.logDebug("FCAppLogoLayout init attrs is null");
        } else {
            /** 读取属性 */
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FCAppLogoLayout);
            // Values are read by index within the FCAppLogoLayout styleable, falling back to the
            // shown defaults, such as 5 per line and a width of 48dp.
            maxPerLine = array.getInt(2, 5);
            itemWidth = array.getDimensionPixelSize(7, AppUtils.dp2px(getResources(), 48));
            iconSize = array.getDimensionPixelSize(0,
                    getResources().getDimensionPixelSize(R.dimen.common_app_icon_size));
            textSize = array.getDimensionPixelSize(4, AppUtils.dp2px(getResources(), 13));
            textColor = array.getColor(5, getResources().getColor(R.color.text_second_color));
            itemMargin = array.getDimensionPixelSize(3,
                    getResources().getDimensionPixelSize(R.dimen.common_content_margin));
            flagSize = array.getDimensionPixelSize(6, AppUtils.dp2px(getResources(), 12));
            showLabel = array.getBoolean(1, true);
            array.recycle();

            // Example: a flagSize of 12 px gives a 3 px overhang.
            flagOffset = flagSize / 4;
        }

        itemsByPackage = new HashMap<String, LogoItem>();
        itemsById = new SparseArray<LogoItem>();
    }

    @Override
    public void onClick(View v) {
        // Icon and flag views both carry the item as their tag, so a tap on either reports the
        // same item.
        LogoItem data = (LogoItem) v.getTag();
        if (data != null && listener != null) {
            listener.onItemClick(data);
        }
    }
}
