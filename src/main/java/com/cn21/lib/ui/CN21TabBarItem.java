/*
 * A single tab: an icon and a label inflated from a layout, shown in a normal or selected look,
 * with dot and figure badges anchored on the icon. A touch listener tracks each gesture and treats
 * it as a tap only if every move stayed inside the item's bounds. On release it selects the item
 * and reports its index to the listener set by the tab bar, and the bar then clears the other
 * tabs. setIcon and setLabelColor store both states' values and apply the normal one. setSelected
 * switches between them only when the state actually changes.
 */
package com.cn21.lib.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.lib.R;
import com.cn21.lib.ui.badge.CN21BadgeRelativeLayout;
import com.cookizz.badge.mutable.DotBadge;
import com.cookizz.badge.mutable.FigureBadge;

// 标签容器
public class CN21TabBarItem extends CN21BadgeRelativeLayout {

    // 外部点击事件监听器
    private CN21TabBar.OnSelectListener mLocalOnSelectListener;

    /**
     * The position within the tab bar, passed back on a tap. It stays -1 when the one-argument
     * constructor is used.
     */
    private int mIndex = -1;
    private ImageView mIcon;
    private TextView mLabel;
    // 选中
    private boolean isSelected;
    // 正被触摸
    private boolean isTouching;

    // 非选择状态：图标 颜色
    private int mNormalStateIcon;
    private int mNormalStateLabelColor;
    // 选择状态：图标 颜色
    private int mSelectedStateIcon;
    private int mSelectedStateLabelColor;

    // 角标
    private DotBadge mDotBadge;
    private FigureBadge mFigureBadge;

    public CN21TabBarItem(Context context) {
        super(context, null);
    }

    public CN21TabBarItem(Context context, int index) {
        super(context, null);

        // 设置下标
        mIndex = index;

        // 添加子视图
        LayoutInflater.from(context).inflate(R.layout.cn21_tab_bar_item_layout, this);

        // 获取子视图
        mIcon = (ImageView) findViewById(R.id.cn21_tab_bar_item_icon);
        mLabel = (TextView) findViewById(R.id.cn21_tab_bar_item_text);

        // Returns true for every event, so the item receives the whole gesture, and ordinary click
        // handling on this view does not run.
        setOnTouchListener(new View.OnTouchListener() {
            // 判断是否在CN21TabBarItem的边界之外整个滑动事件发生时必须在边界之内，只要其中一次在 CN21TabBarItem 之外，则都认为没有效
            private boolean isOutside;
            // 容器的边界区域
            private final Rect currTabViewBounds = new Rect();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();
                switch (eventAction) {
                    // The bounds are in the view's own coordinates, which match event.getX and
                    // event.getY inside this listener.
                    case MotionEvent.ACTION_DOWN: {
                        isOutside = false;
                        setTouching(true);
                        // 计算CN21TabBarItem的边界
                        currTabViewBounds.set(0, 0, v.getWidth(), v.getHeight());
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Once a move leaves the bounds, the gesture stays outside: later moves
                        // back inside do not restore touching, so lifting the finger there does
                        // nothing.
                        if (!isOutside) {
                            // 根据滑动的坐标，判断是否在边界之内
                            isOutside = !currTabViewBounds.contains((int) event.getX(), (int) event.getY());
                            setTouching(!isOutside);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Only a gesture that started here and never left the bounds selects the
                        // item, plays the click sound and reports mIndex.
                        if (isTouching) {
                            setTouching(false);
                            setSelected(true);
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            if (mLocalOnSelectListener != null) {
                                mLocalOnSelectListener.onSelect(mIndex);
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 获取布局参数
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        // 宽度
        layoutParams.width = 0;
        // 高度
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        // 每个tabbar item 占 1 份
        layoutParams.weight = 1;
        // The cast needs a LinearLayout parent, as CN21TabBar is. Width 0 with weight 1 gives
        // every tab an equal share of the bar's width.
        setLayoutParams(layoutParams);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only changes in state update the views. A new item starts unselected, so
        // setSelected(false) on it does nothing, which is why setIcon and setLabelColor apply the
        // normal look themselves. super.setSelected is not called, so the view's built-in selected
        // state is left alone.
        if (isSelected ^ selected) {
            // 更新 icon 和 label 颜色
            if (selected) {
                mIcon.setImageResource(mSelectedStateIcon);
                mLabel.setTextColor(mSelectedStateLabelColor);
            } else {
                mIcon.setImageResource(mNormalStateIcon);
                mLabel.setTextColor(mNormalStateLabelColor);
            }
            isSelected = selected;
        }
    }

    /**
     * isTouching is the flag that ACTION_UP checks before treating a release as a tap.
     */
    void setTouching(boolean selected) {
        if (isTouching ^ selected) {
            isTouching = selected;
        }
    }

    // 显示一个小点圈
    public void showDotBadge(){
        // The layout holds one badge of a kind per anchored view, so repeated calls show the same
        // dot and hideBadge hides it.
        mDotBadge = createDotBadgeAttachSmall(R.id.cn21_tab_bar_item_icon);
        mDotBadge.show();
    }

    // 显示一个数字角标
    public void showFigureBadge(int figure){
        // The number is set before show, so the badge appears with the new figure.
        mFigureBadge = createFigureBadgeAttachSmall(R.id.cn21_tab_bar_item_icon);
        mFigureBadge.setFigure(figure);
        mFigureBadge.show();
    }

    // 隐藏所有角标
    public void hideBadge(){
        // Badges that were never created or are not attached are skipped, so this can be called at
        // any time.
        if(mDotBadge != null && mDotBadge.isAttached()){
            mDotBadge.hide();
        }
        if(mFigureBadge != null && mFigureBadge.isAttached()){
            mFigureBadge.hide();
        }
    }

    /**
     * Always shows the normal icon, even on a selected item. The bar calls this before its first
     * performSelect, so selection can then switch to the selected icon.
     */
    void setIcon(int normalStateIcon, int selectedStateIcon) {
        mNormalStateIcon = normalStateIcon;
        mSelectedStateIcon = selectedStateIcon;
        mIcon.setImageResource(mNormalStateIcon);
    }

    /**
     * Like setIcon, this applies the normal color immediately, whatever the current selection.
     */
    void setLabelColor(int normalStateLabelColor, int selectedStateLabelColor) {
        mNormalStateLabelColor = normalStateLabelColor;
        mSelectedStateLabelColor = selectedStateLabelColor;
        mLabel.setTextColor(mNormalStateLabelColor);
    }

    void setLabel(String label) {
        mLabel.setText(label);
    }

    void setOnSelectListener(CN21TabBar.OnSelectListener selectListener) {
        mLocalOnSelectListener = selectListener;
    }
}
