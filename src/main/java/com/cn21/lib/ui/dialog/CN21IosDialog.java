/*
 * Shows a centred popup with confirm and cancel buttons, built from a layout given through
 * Builder.setLayout. Heading, subheading, button texts and a prompt image are filled in wherever
 * the layout has the expected ids. The Builder collects the settings and build() wraps it. show()
 * then inflates the layout, wires the buttons, displays a focusable PopupWindow and dims the
 * activity window. Every way of closing the popup passes through one dismiss listener, which
 * restores the window alpha. Only the confirm button sets isTemporarilyConfirmed before
 * dismissing, so only it leads to onConfirm; every other dismissal leads to onCancel.
 */
package com.cn21.lib.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn21.lib.R;

public class CN21IosDialog {

    public static class Builder {
        /**
         * Stays null unless set; show() hides the matching TextView whenever the value is null or
         * empty.
         */
        private String heading;
        private String subheading;
        /**
         * Default button labels, kept unless the matching setter replaces them.
         */
        private String btnConfirmText = "确定";
        private String btnCancelText = "取消";
        private boolean isCancelButtonEnabled = true; // 取消按钮默认可用

        /**
         * Layout resource that show() inflates; it defaults to 0, so it must be set before show()
         * (see the inflate step there).
         */
        private int layout;

        /**
         * Optional image for the cn21_popup_window_image view; when it is null, that view keeps
         * whatever its layout gives it.
         */
        private BitmapDrawable promptImage;

        public Builder setHeading(String heading) {
            this.heading = heading;
            return this;
        }

        public Builder setSubheading(String subheading) {
            this.subheading = subheading;
            return this;
        }

        /**
         * Besides hiding the cancel button, this also makes show() hide the button divider; the
         * popup can still close through cancel() or any dismissal other than confirm, and these
         * report onCancel.
         */
        public Builder removeCancelButton() {
            this.isCancelButtonEnabled = false;
            return this;
        }

        public Builder setPromptImage(BitmapDrawable picture) {
            this.promptImage = picture;
            return this;
        }

        public Builder setConfirmButtonText(String text) {
            this.btnConfirmText = text;
            return this;
        }

        public Builder setCancelButtonText(String text) {
            this.btnCancelText = text;
            return this;
        }

        // 供开发者自定义布局使用
        public Builder setLayout(int layout){
            this.layout = layout;
            return this;
        }

        /**
         * The dialog keeps a reference to this builder, not a copy of its values, so setters
         * called after build() still affect the next show().
         */
        public CN21IosDialog build() {
            return new CN21IosDialog(this);
        }
    }

    private Builder mBuilder;
    private PopupWindow mPopupWindow;
    /**
     * Replaced on each show() that gets past inflation; the dismiss listener reads the field when
     * it runs, so it reports to the most recent listener.
     */
    private OnConfirmListener mListener;
    /**
     * The dismiss listener resets it to false after use, so the next dismissal defaults to cancel.
     */
    private boolean isTemporarilyConfirmed; // 点击确定后设置为true, 用于popup消失后的回调
    /**
     * Created on first use by getBackgroundDrawable() and reused by later show() calls.
     */
    private BitmapDrawable backgroundDrawable;

    public CN21IosDialog(Builder builder) {
        mBuilder = builder;
    }

    // 取消显示popup（会触发onCancel回调）
    public void cancel() {
        // Clearing the flag makes the dismiss listener report onCancel; if show() never created a
        // popup, nothing happens and no callback runs.
        if (mPopupWindow != null) {
            isTemporarilyConfirmed = false;
            mPopupWindow.dismiss();
        }
    }

    /**
     * 显示popup, activity必传
     * @param activity 用于加载布局和背景变暗
     * @param tokenView 窗口句柄
     * @param listener 点击“确定”或者“取消”视为此次操作完成
     *                 系统“返回”操作和点击外部不算操作完成，视为操作取消
     */
    public void show(final Activity activity, View tokenView, OnConfirmListener listener) {
        // A null window token means tokenView is not attached to a window yet, so the popup could
        // not be added; any early return here leaves the listener uncalled.
        if (activity == null || tokenView == null || tokenView.getWindowToken() == null) {
            return;
        }
        // While a popup from this dialog is still showing, a further show() is ignored.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }
        View contentView = null;
        try {
            // 初始化popup
            contentView = LayoutInflater.from(activity).inflate(mBuilder.layout, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (contentView == null) {
            return;
        }

        // Stored only after inflation succeeds, so a failed show() leaves the previous listener in
        // place.
        mListener = listener;

        // 初始化popupWindow
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // This local shadows the field of the same name; the getter fills that field on first use
        // and returns the same instance afterwards.
        BitmapDrawable backgroundDrawable = getBackgroundDrawable();
        // 点击外部dismiss自身，系统返回键也dismiss
        mPopupWindow.setBackgroundDrawable(backgroundDrawable);
        // 设置popup可接受点击事件
        mPopupWindow.setTouchable(true);
        // 设置动画
        mPopupWindow.setAnimationStyle(R.style.Animation_AppCompat_Dialog);
        // 外部是否可以点击，包括是否接受事件（false：不消费，true：消费）
        mPopupWindow.setOutsideTouchable(false);
        // 设置dismiss监听,遮罩黑屏随PopupWindow消失
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                lightenWindow(activity);
                // 取消判断
                if (isTemporarilyConfirmed) {
                    isTemporarilyConfirmed = false;
                    // 点击确定
                    if (mListener != null) {
                        mListener.onConfirm();
                    }
                } else {
                    // 点击取消
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
            }
        });

        TextView heading = null;
        TextView subheading = null;
        // Both lookups share one try: if the heading view has the wrong type, the subheading
        // lookup is skipped and both stay null; a missing id just yields null.
        try {
            // 初始化主标题内容
            heading = (TextView) contentView.findViewById(R.id.cn21_popup_window_heading);
            // 初始化副标题内容
            subheading = (TextView) contentView.findViewById(R.id.cn21_popup_window_subheading);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        if (heading != null) {
            // 主标题是否显示(开发者默认不设置主标题为不显示）
            if (TextUtils.isEmpty(mBuilder.heading)) {
                heading.setVisibility(View.GONE);
            } else {
                heading.setVisibility(View.VISIBLE);
                heading.setText(mBuilder.heading);
            }
        }

        if (subheading != null) {
            // 副标题是否显示(开发者默认不设置副标题为不显示）
            if (TextUtils.isEmpty(mBuilder.subheading)) {
                subheading.setVisibility(View.GONE);
            } else {
                subheading.setVisibility(View.VISIBLE);
                subheading.setText(mBuilder.subheading);
            }
        }

        // 初始化按钮
        Button btnConfirm = null;
        Button btnCancel = null;
        try {
            btnConfirm = (Button) contentView.findViewById(R.id.cn21_popup_window_button_confirm);
            btnCancel = (Button) contentView.findViewById(R.id.cn21_popup_window_button_cancel);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // The confirm button is always made visible and labelled, whatever its visibility in the
        // layout.
        if (btnConfirm != null) {
            // 确定按钮可用
            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setText(mBuilder.btnConfirmText);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The flag must be set before dismiss(), because the dismiss listener reads it
                    // to choose between onConfirm and onCancel.
                    isTemporarilyConfirmed = true;
                    mPopupWindow.dismiss();
                }
            });
        }

        if (btnCancel != null) {
            // 取消按钮是否可用
            if (mBuilder.isCancelButtonEnabled) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText(mBuilder.btnCancelText);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        isTemporarilyConfirmed = false;
                        mPopupWindow.dismiss();
                    }
                });
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        }

        // 初始化按钮中间动态分割线
        View divider = contentView.findViewById(R.id.cn21_popup_window_button_divider);
        // The divider follows the cancel button, so a layout with only the confirm button shows no
        // stray separator.
        if (divider != null) {
            // 如果取消按钮不可用，分割线隐藏
            if (mBuilder.isCancelButtonEnabled) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
        }

        // 初始化提示图片
        ImageView image = null;
        try {
            image = (ImageView) contentView.findViewById(R.id.cn21_popup_window_image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When no prompt image is set, the layout's own image stays as it is.
        if (image != null && mBuilder.promptImage != null) {
            image.setImageDrawable(mBuilder.promptImage);
        }

        // 获得defaultDisplay
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // The popup sits a tenth of the screen height above centre: on a display 1920 pixels high,
        // y is -192.
        mPopupWindow.showAtLocation(tokenView, Gravity.CENTER, 0, -screenHeight / 10);
        // 背景黑屏效果
        darkenWindow(activity);
    }

    // popup展开时，背景变暗
    private void darkenWindow(final Activity activity) {
        setWindowAlpha(activity, 0.7f);
    }

    // popup取消时，背景还原
    private void lightenWindow(final Activity activity) {
        setWindowAlpha(activity, 1f);
    }

    // 按照alpha渐变比例，设置PopupWindow背景
    private void setWindowAlpha(final Activity activity, float bgAlpha) {
        //设置Window属性
        Window window = activity.getWindow();
        // Alpha in the window attributes fades the whole activity window, content included;
        // setAttributes must be called for the change to take effect.
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = bgAlpha;
        window.setAttributes(params);
    }

    // 设置PopupWindow背景
    private BitmapDrawable getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            backgroundDrawable = new BitmapDrawable();
        }
        return backgroundDrawable;
    }

    /**
     * One of these two methods is called each time a shown popup is dismissed, chosen by
     * isTemporarilyConfirmed.
     */
    public interface OnConfirmListener {
        public void onConfirm();

        public void onCancel();
    }
}
