package com.cn21.lib.ui.toast;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cn21.lib.R;

/**
 * Keeps one shared loading dialog at a time.
 */
public class CN21ToastLoading {
    static CustomLoadingDialog sCurrentLoadingDialog;

    public static void show(Context context, CharSequence message) {
        // A showing dialog is reused as is: its message and context stay those of the first
        // call.
        if (sCurrentLoadingDialog == null || !sCurrentLoadingDialog.isShowing()) {
            sCurrentLoadingDialog = new CustomLoadingDialog(context, message);
        }

        if (!sCurrentLoadingDialog.isShowing()) {
            sCurrentLoadingDialog.show();
        }
    }

    public static void hide() {
        // The reference is cleared whether or not the dialog is showing.
        if (sCurrentLoadingDialog != null && sCurrentLoadingDialog.isShowing()) {
            sCurrentLoadingDialog.cancel();
        }
        sCurrentLoadingDialog = null;
    }

    public static class CustomLoadingDialog extends Dialog {
        // 加载提示文字
        private TextView mLoadingText;

        public CustomLoadingDialog(Context context, CharSequence message) {
            this(context, R.style.ToastLoading, message);
        }

        public CustomLoadingDialog(Context context, int theme, CharSequence message) {
            super(context, theme);
            setContentView(R.layout.toast_loading_layout);
            // The back key can still cancel, since setCancelable keeps its default. The static
            // reference then remains until hide(), and the next show() creates a new dialog.
            setCanceledOnTouchOutside(false);

            mLoadingText = (TextView) findViewById(R.id.loadingText);
            setMessage(message);
        }

        public void setMessage(CharSequence message) {
            if (mLoadingText != null) {
                if (TextUtils.isEmpty(message)) {
                    mLoadingText.setVisibility(View.GONE);
                } else {
                    mLoadingText.setVisibility(View.VISIBLE);
                    mLoadingText.setText(message);
                }
            }
        }
    }
}
