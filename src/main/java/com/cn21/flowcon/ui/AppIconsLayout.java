/*
 * Shows a horizontal row of app icon slots and keeps them in sync with the apps added or removed.
 * Each slot is a TextView that carries the icon as a compound drawable, plus an ImageView remove
 * button that overhangs the icon's top-right corner. addApp, removeApp and clearApps all choose a
 * slot through findAppIndex and then redraw it through updateIcon. Each view's tag holds its
 * LocalAppEntity, or null when the slot is free, and onClick forwards that tag to the listener.
 * Sizes, colours and layout direction are read from XML once in the constructor, before any slot
 * is created.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.net.ImageLoader;
import com.cn21.lib.util.LogUtils;
import com.cn21.lib.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class AppIconsLayout extends RelativeLayout implements View.OnClickListener {

    public AppIconsLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public AppIconsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AppIconsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /** icon点击监听 */
    private OnAppIconsActionListener actionListener;
    /**
     * Parallel lists: slot i's icon and its remove button share index i and are always tagged with
     * the same entity.
     */
    private List<TextView> iconTextViews;
    private List<ImageView> removeImageViews;

    // 移除按钮偏移
    private int removeOffset;
    // 移除按钮图片资源id
    private int removeImageResId;
    // 未设置icon图片资源id
    private int noneImageResId;

    // 文本大小
    private int textSize;
    // 文本颜色
    private int textColor;

    // icon宽高
    private int iconSize;
    // icon左边距
    private int itemMarginLeft;

    // 上一个icon的id
    private int lastViewId;

    // 是否在文本上方（或文本右侧）
    private boolean iconAboveText;

    public void setOnAppIconsActionListener(OnAppIconsActionListener listener) {
        actionListener = listener;
    }

    public interface OnAppIconsActionListener {
        void onAppClick(LocalAppEntity appEntity);
    }

    /**
     * 没有安装
     * 
     * @param noneApp
     *            显示没有安装的图片，替代icon的个数
     */
    public void setNoneApps(int noneApp) {
        if (noneApp < 0) {
            return;
        }
        // Placeholders are only added to an empty row, so calling this once icons exist does
        // nothing. For example, setNoneApps(3) on a new row creates slots with ids 1, 2 and 3.
        if (iconTextViews.isEmpty()) {
            for (int i = 0; i < noneApp; i++) {
                addApp(null);
            }
        }
    }

    public void setRemoveResource(int resId) {
        // createIconItem reads this value, so it only affects remove buttons created after this
        // call.
        removeImageResId = resId;
    }

    /**
     * 未设置，替代icon
     */
    public void setNoneImageResource(int resId) {
        // updateIcon reads this whenever it draws an empty slot. createIconItem also reads it to
        // decide whether to add a top margin.
        noneImageResId = resId;
    }

    public void addApp(LocalAppEntity appEntity) {
        // findAppIndex returns the slot already showing this package, else the first free slot,
        // else the list size. Only that last case needs a new view, and its id index+1 keeps ids
        // starting at 1 so the RIGHT_OF chain works.
        int index = findAppIndex(appEntity);
        if (index >= iconTextViews.size()) {
            createIconItem(index + 1);
        }
        updateIcon(index, appEntity);
    }

    public void clearApps() {
        // Views are kept and only their tags are cleared, so later addApp calls refill the slots
        // from the left.
        for (int i = 0, size = iconTextViews.size(); i < size; i++) {
            updateIcon(i, null);
        }
    }

    public void removeApp(LocalAppEntity appEntity) {
        if (appEntity == null) {
            return;
        }
        // If the app is not shown, findAppIndex returns the first free slot, which is emptied
        // again. If there is no free slot it returns the size, which updateIcon rejects with a
        // log.
        int index = findAppIndex(appEntity);
        updateIcon(index, null);
    }

    private void updateIcon(int index, LocalAppEntity appEntity) {
        if (index < 0 || index >= iconTextViews.size()) {
            LogUtils.error("AppIconsLayout updateIcon异常：索引超出范围");
            return;
        }
        TextView iconTextView = iconTextViews.get(index);
        ImageView removeView = removeImageViews.get(index);
        iconTextView.setTag(appEntity);
        removeView.setTag(appEntity);
        Drawable drawable = null;
        // An empty slot shows the placeholder image if one is set. Otherwise it is made INVISIBLE,
        // which, unlike GONE, keeps its space in the row.
        if (appEntity == null) {
            if (noneImageResId != 0) {
                iconTextView.setVisibility(View.VISIBLE);
                drawable = getResources().getDrawable(noneImageResId);
            } else {
                iconTextView.setVisibility(View.INVISIBLE);
            }
            removeView.setVisibility(View.GONE);
        } else {
            removeView.setVisibility(View.VISIBLE);
            iconTextView.setVisibility(View.VISIBLE);
            // Installed apps use their local icon; uninstalled ones fall back to the bundled
            // default icon or to the icon URL.
            if (SystemUtils.isAppInstalled(getContext(), appEntity.getPackageName())) {
                drawable = appEntity.getIcon(getContext());
            } else {
                // When there is an icon URL, drawable stays null and the loader sets the icon on
                // the TextView itself. Mode 1 or 2 tells it which side to use, and the default
                // icon is shown while loading or on failure.
                if (TextUtils.isEmpty(appEntity.getIconUrl())) {
                    drawable = getResources().getDrawable(
                            R.mipmap.local_app_default_icon);
                } else {
                    // 1：图标在文本上方，2：图标在文本左侧
                    ImageLoader
                            .getInstance(getContext())
                            .displayIcon(appEntity.getIconUrl(),
                                    iconTextView,
                                    iconAboveText ? 1 : 2,
                                    iconSize,
                                    R.mipmap.local_app_default_icon,
                                    R.mipmap.local_app_default_icon);
                }
            }
        }
        if (drawable != null) {
            // setCompoundDrawables draws nothing without bounds, so the drawable is set to an
            // iconSize square here.
            drawable.setBounds(0, 0, iconSize, iconSize);
            if (iconAboveText) {
                iconTextView.setCompoundDrawables(null, drawable, null, null);
            } else {
                iconTextView.setCompoundDrawables(drawable, null, null, null);
            }
        }
        // The app name is shown only when the icon sits above the text; side-by-side slots show
        // the icon alone.
        if (appEntity == null || !iconAboveText) {
            iconTextView.setText("");
        } else {
            iconTextView.setText(appEntity.getAppName());
        }
    }

    /**
     * 根据id新建icon对象
     */
    private TextView createIconItem(int id) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The first slot gets no left margin; each later slot gets itemMarginLeft of space after
        // the previous one.
        if (iconTextViews != null && !iconTextViews.isEmpty()) {
            layoutParams.leftMargin = itemMarginLeft;
        }
        // Pushes the icon down by removeOffset to leave room for the remove button, which is
        // shifted up by the same amount.
        if (noneImageResId != 0) {
            layoutParams.topMargin = removeOffset;
        }
        // lastViewId is 0 before the first slot, so that slot stays at the parent's left edge and
        // each later slot chains right of the one before.
        if (lastViewId > 0) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, lastViewId);
        }
        lastViewId = id;

        TextView iconTextView = new TextView(getContext());
        if (iconAboveText) {
            iconTextView.setCompoundDrawablePadding(SystemUtils
                    .dip2px(getResources(), 3));
        } else {
            iconTextView.setCompoundDrawablePadding(0);
        }
        iconTextView.setMaxLines(2);
        iconTextView.setMaxEms(4);
        iconTextView.setEllipsize(TruncateAt.END);
        iconTextView.setGravity(Gravity.CENTER);
        iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        iconTextView.setTextColor(textColor);
        iconTextView.setId(id);
        iconTextViews.add(iconTextView);
        addView(iconTextView, layoutParams);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Aligns the button's top-right corner with the icon's. The translation below then moves
        // it right and up by removeOffset so it overhangs the corner.
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, id);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, id);
        ImageView removeView = new ImageView(getContext());
        removeView.setScaleType(ImageView.ScaleType.CENTER);
        if (removeImageResId != 0) {
            removeView.setImageResource(removeImageResId);
        }
        removeImageViews.add(removeView);
        addView(removeView, layoutParams);
        removeView.setTranslationX(removeOffset);
        removeView.setTranslationY(-removeOffset);
        // Both views report through the same onClick and carry the same tag, so a tap on the
        // remove button also reaches onAppClick.
        iconTextView.setOnClickListener(this);
        removeView.setOnClickListener(this);
        return iconTextView;
    }

    private int findAppIndex(LocalAppEntity appEntity) {
        int index;
        // A null entity always gets a new slot appended at the end.
        if (appEntity == null) {
            index = iconTextViews.size();
        } else {
            index = 0;
            int firstUnuseIndex = iconTextViews.size();
            boolean findUnuse = false;
            for (TextView iconTextView : iconTextViews) {
                Object obj = iconTextView.getTag();
                if (obj == null) {
                    if (!findUnuse) {
                        firstUnuseIndex = index;
                        findUnuse = true;
                    }
                } else {
                    LocalAppEntity checkEntity = (LocalAppEntity) obj;
                    // 已存在的话，直接返回
                    if (TextUtils.equals(checkEntity.getPackageName(), appEntity.getPackageName())) {
                        return index;
                    }
                }
                index++;
            }
            // 不存在时使用第一个空位，没有空位则追加到末尾
            if (index >= iconTextViews.size()) {
                index = firstUnuseIndex;
            }
        }
        return index;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Without attrs, iconSize, textSize, textColor and iconAboveText keep 0 or false, giving
        // zero-sized icons placed beside the text.
        if (attrs == null) {
            LogUtils.debug("AppIconsLayout initSelf attrs is null");
        } else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.FCAppIconsLayout);
            // Attributes are read by raw index within the FCAppIconsLayout styleable.
            iconSize = typedArray.getDimensionPixelSize(
                    1, getResources()
                            .getDimensionPixelSize(
                                    R.dimen.common_app_icon_size));
            textSize = typedArray.getDimensionPixelSize(
                    6,
                    SystemUtils.dip2px(getResources(), 13));
            textColor = typedArray.getColor(
                    7, getResources()
                            .getColor(R.color.text_second_color));
            noneImageResId = typedArray.getResourceId(
                    2, 0);
            itemMarginLeft = typedArray.getDimensionPixelSize(
                    3,
                    getResources().getDimensionPixelSize(
                            R.dimen.common_content_margin));
            removeImageResId = typedArray.getResourceId(
                    4, 0);
            int removeSize = typedArray.getDimensionPixelSize(
                    5,
                    SystemUtils.dip2px(getResources(), 12));
            iconAboveText = typedArray.getBoolean(
                    0, true);
            typedArray.recycle();
            // For example, a 12dp remove size at density 2 gives 24px, so the offset is 6px.
            removeOffset = removeSize / 4;
        }
        // Every constructor path creates both lists, so the add methods can be called right after
        // construction.
        iconTextViews = new ArrayList<TextView>(0);
        removeImageViews = new ArrayList<ImageView>(0);
    }

    @Override
    public void onClick(View v) {
        // Free slots carry null tags, so taps on placeholders are ignored.
        LocalAppEntity entity = (LocalAppEntity) v.getTag();
        if (entity != null && actionListener != null) {
            actionListener.onAppClick(entity);
        }
    }

}
