/*
 * A small popup with one centred text label that, when tapped, passes the order stored by showNear
 * to the listener and then closes itself. The constructor fixes the size at 92 by 52 dp and builds
 * the label. showNear must run before any tap, because it stores the order that the tap reports
 * and places the popup centred above the anchor view.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.OrderPackageListener;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

/**
 * 首页订单详情弹框
 *
 */
public class OrderDetailPopup extends ShadePopupWindow {

    private OrderPackageListener callback;
    private OrderPackageEntity order;
    private int width;
    private int height;
	
	public OrderDetailPopup(Context context,OrderPackageListener callback) {
		super(context,R.style.DetailPopupAnimation);
        this.callback = callback;
        // Width and height are kept in fields because showNear reuses them to compute the popup's
        // offset from the anchor.
        width = AppUtils.dp2px(context.getResources(), 92);
        height = AppUtils.dp2px(context.getResources(), 52);
		setWidth(width);
		setHeight(height);

		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT));
		tv.setText(context.getString(R.string.home_popup_order_detail_text));
		tv.setTextSize(16);
		tv.setTextColor(getContext().getResources().getColor(R.color.text_white_color));
		tv.setGravity(Gravity.CENTER);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null){
                    callback.onOrderPackage(order);
                }
                // The popup is dismissed whether or not a listener was supplied.
                dismiss();
            }
        });

		setContentView(tv);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_order_detail_icon));
	}
	
	public void showNear(View view,OrderPackageEntity order){
        this.order = order;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Logger.logDebug("订单详情展示长度和宽度：" + width + "," + height);
        // The x value centres the popup over the anchor. For an anchor at screen x 100 that is 200
        // px wide, and a 184 px popup (92 dp at density 2), x = 100 + 100 - 92 = 108. The y value
        // puts the popup's bottom edge at the anchor's top.
        super.showAtLocation(view,Gravity.NO_GRAVITY,location[0] + view.getWidth() / 2 - width / 2, location[1] - height);
	}
}
