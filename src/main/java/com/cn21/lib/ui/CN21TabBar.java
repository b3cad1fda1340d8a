/*
 * A horizontal tab bar that builds its tabs from XML attributes: label texts, two label colors and
 * two lists of icon paths for the normal and selected state. Icon paths are turned into resource
 * ids by file name and folder type. One CN21TabBarItem is created and added per index. Each item
 * reports a finished tap through an internal listener into performSelect, which marks exactly that
 * index as selected, clears the others and then passes the index on to the external listener.
 * Badge calls are forwarded to the item at a checked position.
 */
package com.cn21.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.cn21.lib.R;

public class CN21TabBar extends LinearLayout {

    private final String TAG = getClass().getSimpleName();

    public interface OnSelectListener {
        void onSelect(int i);
    }

    private OnSelectListener mOnSelectedListener;

    private CN21TabBarItem[] mItems = null;
    /**
     * -1 until a tab is selected. The constructor selects tab 0, so it becomes 0 when at least one
     * tab exists.
     */
    private int mCurrentSelected = -1;

    // 图标资源类型匹配
    private final String[] resTypeMatchers = new String[] {"mipmap", "drawable"};

    public CN21TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 水平布局
        if(getOrientation() != HORIZONTAL){
            setOrientation(HORIZONTAL);
        }

        // 标签点击事件的监听器
        final OnSelectListener localOnSelectedListener = new OnSelectListener() {
            @Override
            public void onSelect(int i) {
                performSelect(i);
            }
        };

        // 获取属性
        TypedArray attrsTa = context.obtainStyledAttributes(attrs, R.styleable.CN21TabBar);
        // 1. 标签文本
        CharSequence[] labels = attrsTa.getTextArray(R.styleable.CN21TabBar_cn21Labels);
        // 2. 标签非选择状态的文本颜色
        int normalStateLabelColor = attrsTa.getColor(R.styleable.CN21TabBar_cn21NormalStateLabelColor, context.getResources().getColor(R.color.sample_cn21_tab_bar_item_normal_state_label_color));
        // 3. 标签选择状态的文本颜色
        int selectedStateLabelColor = attrsTa.getColor(R.styleable.CN21TabBar_cn21SelectedStateLabelColor, context.getResources().getColor(R.color.sample_cn21_tab_bar_item_selected_state_label_color));
        // 4. 标签非选择状态的图标
        CharSequence[] normalStateIcons = attrsTa.getTextArray(R.styleable.CN21TabBar_cn21NormalStateIcons);
        // 5. 标签选择状态的图标
        CharSequence[] selectedStateIcons = attrsTa.getTextArray(R.styleable.CN21TabBar_cn21SelectedStateIcons);

        // 6. 转化两种状态的图标
        int[] normalStateResIds = translateIconPathsToIconIds(context, normalStateIcons);
        // A missing icon array becomes an empty int array rather than null, so the length checks
        // below can read it directly.
        int[] selectedStateResIds = translateIconPathsToIconIds(context, selectedStateIcons);
        // 7. 构造 CN21TabBarItem
        int maxLength = Math.max(labels == null ? 0 : labels.length, Math.max(normalStateResIds.length, selectedStateResIds.length));
        mItems = new CN21TabBarItem[maxLength];
        CN21TabBarItem item = null;
        // The tab count is the longest of the three arrays. For example, 4 labels, 3 normal icons
        // and no selected icons give 4 tabs. Tab 3 then gets icon id 0 in both states, and every
        // tab's selected icon is 0. Colors and icons are set before performSelect(0) below, and
        // that call switches tab 0 to its selected look.
        for (int i = 0; i < maxLength; ++i) {
            item = new CN21TabBarItem(context, i);
            item.setOnSelectListener(localOnSelectedListener);
            if (labels != null) {
                // A tab with no matching label gets an empty text. A null entry inside the label
                // array leaves the layout's text unchanged.
                CharSequence sequence = i < labels.length ? labels[i] : "";
                if (sequence != null) {
                    String label = sequence.toString();
                    item.setLabel(label);
                }
            }
            // 设置颜色
            item.setLabelColor(normalStateLabelColor, selectedStateLabelColor);
            // 设置图标
            item.setIcon(i < normalStateResIds.length ? normalStateResIds[i] : 0, i < selectedStateResIds.length ? selectedStateResIds[i] : 0);
            // 加入数组
            mItems[i] = item;
            // 添加标签
            addView(item);
        }

        // 默认选中第0号标签
        performSelect(0);

        // 释放资源
        attrsTa.recycle();
    }

    /**
     * Works for any index: an index outside the tabs deselects every tab, keeps mCurrentSelected
     * at its old value and still notifies the listener. The constructor's call runs before any
     * listener can be set, so that initial selection is not reported.
     */
    public void performSelect(int selectPosition) {
        if (mItems != null) {
            CN21TabBarItem item = null;
            boolean isSelected = false;
            for (int i = 0; i < mItems.length; ++i) {
                item = mItems[i];
                if (item != null) {
                    isSelected = (i == selectPosition);
                    item.setSelected(isSelected);
                    if (isSelected) {
                        mCurrentSelected = i;
                    }
                }
            }
        }

        // Called on every select, including a tap on the tab that is already selected.
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onSelect(selectPosition);
        }
    }

    // 标签个数
    public int getTabCount() {
        return mItems != null ? mItems.length : 0;
    }

    // 当前选中标签
    public int getCurrentSelected() {
        return mCurrentSelected;
    }

    public void setOnSelectedListener(OnSelectListener listener) {
        mOnSelectedListener = listener;
    }

    // --------------------------------  角标显示  --------------------------------
    // 显示一个点角标
    public void showDotBadge(int tabPos) {
        // Out-of-range positions are ignored silently, and so are calls when there are no tabs.
        // hideBadge and showFigureBadge below follow the same rule.
        if (mItems != null && tabPos >= 0 && tabPos < mItems.length) {
            CN21TabBarItem item = mItems[tabPos];
            if (item != null) {
                item.showDotBadge();
            }
        }
    }

    // 显示一个数字角标
    public void showFigureBadge(int tabPos, int figure) {
        if (mItems != null && tabPos >= 0 && tabPos < mItems.length) {
            CN21TabBarItem item = mItems[tabPos];
            if (item != null) {
                item.showFigureBadge(figure);
            }
        }
    }

    // 隐藏角标
    public void hideBadge(int tabPos) {
        if (mItems != null && tabPos >= 0 && tabPos < mItems.length) {
            CN21TabBarItem item = mItems[tabPos];
            if (item != null) {
                item.hideBadge();
            }
        }
    }

    /**
     * Returns one id per path, with 0 for a null path, for a path with no dot in any segment or
     * for a name the resources do not hold. A null array gives an empty array. For example,
     * "res/mipmap-xhdpi/tab_home.png" gives type "mipmap" and name "tab_home".
     */
    private int[] translateIconPathsToIconIds(Context context, CharSequence[] paths) {
        int[] result = null;
        if (paths != null) {
            String redId = null;
            String resType = null;
            int resId = 0;
            String packageName = context.getPackageName();
            result = new int[paths.length];
            // 遍历每一个 path
            for (int j = 0; j < paths.length; ++j) {
                String path = (String) paths[j];
                if (path != null) {
                    // 从路径中提取资源类型 resType
                    resType = null;
                    // The type is taken from the first segment that begins with "mipmap" or
                    // "drawable", so qualifiers such as "-xhdpi" are dropped. If no segment
                    // matches, the type stays null.
                    String[] pathSplits = path.split("/");
                    for (String split : pathSplits) {
                        boolean breakOut = false;
                        for(String resTypeMatcher : resTypeMatchers){
                            if (split.startsWith(resTypeMatcher)) {
                                resType = resTypeMatcher;
                                breakOut = true;
                                break;
                            }
                        }
                        if(breakOut){
                            break;
                        }
                    }
                    // 从路径中截取文件名（不含扩展名），获得资源名称 redId
                    redId = null;
                    // Scans from the last segment backward and keeps the text before the first dot
                    // of the first segment that has one. So "ic.9.png" gives "ic".
                    for(int l = pathSplits.length - 1; l >= 0; l--){
                        String pathSplit = pathSplits[l];
                        if(pathSplit != null){
                            int dotIndex = pathSplit.indexOf('.');
                            if(dotIndex != -1){
                                redId = pathSplit.substring(0, dotIndex);
                                break;
                            }
                        }
                    }
                    Log.d(TAG, String.format("---- translateIconPathsToIconIds() name: %s, defType: %s, packageName: %s", redId, resType, packageName));
                    if (redId == null) {
                        // 1. 提取不到资源名称，resId 为 0
                        resId = 0;
                    } else {
                        // 2. 根据资源名获取资源 id
                        resId = context.getResources().getIdentifier(redId, resType, packageName);
                    }
                    Log.d(TAG, String.format("===== translateIconPathsToIconIds() redId: %d", resId));
                    result[j] = resId;
                } else {
                    // The result slot is set to 0 explicitly, which keeps positions aligned with
                    // the tab indexes.
                    resId = 0;
                    Log.d(TAG, "***** translateIconPathsToIconIds() null path, resId: " + resId + ", path: " + path);
                    result[j] = 0;
                }
            }
        } else {
            result = new int[0];
        }

        return result;
    }
}
