/*
 * A focusable PopupWindow that can dim its host Activity while shown. Both show methods and
 * dismiss send a message to a handler on the context's main looper, which sets the window alpha to
 * 0.7 on show and back to 1 on dismiss. Dimming only happens when it is enabled and the context is
 * an Activity.
 */
package com.cn21.flowcon.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cn21.flowcon.R;

/**
 * 带蒙层的PopupWindow
 */
public class ShadePopupWindow extends PopupWindow {
	private final Context context;
	private final Handler handler;

	/**是否使用阴影，默认不用*/
	private boolean dimBackground = false;

	/**
	 * @param context 为Activity时才能调节窗口透明度
	 * @param anim <= 0 时使用默认动画
	 */
	public ShadePopupWindow(Context context, int anim) {
		this.context = context;
		handler = new ShadeHandler(context.getMainLooper());
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		// Zero or negative selects the default animation style.
		if(anim <= 0) {
			setAnimationStyle(R.style.DefaultPopupAnimation);
		} else {
			setAnimationStyle(anim);
		}
	}

	public ShadePopupWindow(Context context) {
		this(context, 0);
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if(handler != null) {
			// Restores full opacity on every dismiss, even when dimming is off.
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * 设置是否使用阴影，默认不用
	 *
	 * @param useShade
	 */
	public void setDimEnabled(boolean useShade) {
		dimBackground = useShade;
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Queued rather than applied at once, so the alpha change runs on the main thread after
		// the popup is shown.
		if(handler != null && dimBackground) {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		if(handler != null && dimBackground) {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 设置界面透明度(0:全透明 1:完全不透明)
	 * @param f
	 */
	public void setWindowAlpha(float f) {
		// A context that is not an Activity has no window to change, so the call does nothing.
		if(context instanceof Activity) {
			Activity activity = (Activity) context;
			WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
			attr.alpha = f;
			activity.getWindow().setAttributes(attr);
		}
	}

	private class ShadeHandler extends Handler {

		public ShadeHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1: // 显示的时候
				setWindowAlpha(0.7f);
				break;
			case 2: // 消失的时候
				setWindowAlpha(1f);
				break;
			}
		}
	}


}
