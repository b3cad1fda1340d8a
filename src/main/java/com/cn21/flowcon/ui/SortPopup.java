/*
 * A dropdown of three sort options. Tapping an option logs an analytics event, highlights that
 * option, and reports its code through the ErrorCodeListener: 2 for allowance, 3 for app name and
 * 4 for buy count. The highlight is a selected background plus a check drawable on the right.
 * sortType and selectedView hold the current highlight. Code 0, or any code outside 2 to 4, clears
 * the highlight, which is what resetSort uses. showAtPosition syncs the highlight to the caller's
 * code before showing the popup. setDismissCallback must be called before the popup can be
 * dismissed, because the dismiss listener invokes that callback unconditionally.
 */
package com.cn21.flowcon.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.callback.CancelListener;
import com.cn21.flowcon.callback.ErrorCodeListener;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

/**
 * 可选包展示排序
 *
 */
public class SortPopup extends ShadePopupWindow{

    private TextView appNameView;

    private TextView allowanceView;

    private TextView buyNumsView;

    /**
     * Holds the highlighted option, or null when none is highlighted. updateSelection restores its
     * unselected look before moving the highlight.
     */
    private TextView selectedView;

    /**
     * Starts at 0, the no-selection code, which matches selectedView starting as null.
     */
    private int sortType = 0;

    private ErrorCodeListener sortCallback;

    private CancelListener dismissCallback;

    public SortPopup(FCBaseActivity context,int sortType,ErrorCodeListener sortCallback) {
        super(context);
        this.sortCallback = sortCallback;
        initView();
    }

    private void initView(){
        View root = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sort_popup_window,null);
        setTouchable(true);
        setContentView(root);
        setWidth(getContext().getResources().getDimensionPixelSize(R.dimen.optional_pack_sort_window_width));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        buyNumsView=(TextView)root.findViewById(R.id.sort_by_buynums_tv);
        buyNumsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(getContext(), "order_sort_number");
                // The highlight is updated before the listener runs, so it is already current when
                // the listener reacts. The callback still fires when this option was already
                // selected, because only updateSelection returns early in that case.
                updateSelection(4);
                sortCallback.onErrorCode(4);
            }
        });

        appNameView=(TextView)root.findViewById(R.id.sort_by_appname_tv);
        appNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(getContext(), "order_sort_app");
                updateSelection(3);
                sortCallback.onErrorCode(3);
            }
        });

        allowanceView=(TextView)root.findViewById(R.id.sort_by_allowance_tv);
        allowanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEvent(getContext(), "order_sort_discount");
                updateSelection(2);
                sortCallback.onErrorCode(2);
            }
        });

        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissCallback.onCancel();
            }
        });
    }

    public void setDismissCallback(CancelListener dismissCallback){
        this.dismissCallback = dismissCallback;
    }

    public void resetSort(){
        updateSelection(0);
    }

    /**
     * Returns early when the code is unchanged or the popup has no context. Otherwise it first
     * restores the old option's unselected look and then styles the new one. For example, going
     * from 3 to 4, appNameView gets its bottom-line background back and loses the check drawable.
     * buyNumsView then gets the selected colour and the check drawable.
     */
    private void updateSelection(int type) {
        if (sortType == type)
            return ;

        Context context = getContext();
        if(context == null)
            return;

        sortType = type;
        if (selectedView != null) {
            selectedView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // The buy-count option goes back to a transparent colour when unselected, while the
            // other two go back to the bottom-line drawable. This mirrors case 4 below, which also
            // uses a colour rather than the selected drawable.
            if(selectedView == buyNumsView) {
                selectedView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
            else{
                selectedView.setBackgroundResource(R.drawable.bottom_line_sort_window_bg);
            }
            // Padding is reapplied because setting a background drawable can replace the view's
            // padding with the drawable's own padding.
            selectedView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
            selectedView = null;
        }
        // Any code other than 2, 3 or 4 leaves selectedView null, and that is how code 0 clears
        // the highlight.
        switch (type) {
            case 2:
                selectedView = allowanceView;
                selectedView.setBackgroundResource(R.drawable.bottom_line_sort_window_bg_selected);
                break;
            case 3:
                selectedView = appNameView;
                selectedView.setBackgroundResource(R.drawable.bottom_line_sort_window_bg_selected);
                break;
            case 4:
                selectedView = buyNumsView;
                selectedView.setBackgroundColor(context.getResources().getColor(R.color.sort_popup_window_selected));
                break;
        }
        if (selectedView != null) {
            selectedView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.mipmap.sort_selected), null);
            selectedView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
        }
    }

    public void showAtPosition(int sortType,int resourceId){
        try{
            updateSelection(sortType);
            if(!isShowing()){
                Activity activity = (Activity)getContext();
                // The popup is anchored to the window's top right. The x offset from the right
                // edge comes from a dimen. The y offset is the toolbar height plus the status-bar
                // height, minus 3 dp, so the popup overlaps the toolbar's bottom edge by 3 dp.
                super.showAtLocation((View) activity.findViewById(resourceId), Gravity.TOP | Gravity.RIGHT,
                        activity.getResources().getDimensionPixelSize(R.dimen.optional_pack_sort_selected_height),
                        (activity.findViewById(R.id.base_toolbar_id).getHeight() + AppUtils.getStatusBarHeight(activity)) -
                                AppUtils.dp2px(activity.getResources(), 3));
            }
        }catch (Exception e){
            // Any exception here, such as a cast failure or a missing view, is logged, and the
            // popup is not shown.
            Logger.ignoreException(e);
        }
    }
}
