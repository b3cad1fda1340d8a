/*
 * Builds a modal download dialog with a title, an optional message, a left button and a progress
 * bar that also acts as the confirm button. Setters return the dialog so calls can be chained. The
 * single listener receives left-button clicks, progress-bar clicks and cancels, each with the
 * dialog itself, and touching outside does not dismiss it. setProgress writes both the bar value
 * and a percent label, so it replaces any right-hand text set by setButtons.
 */
package com.cn21.flowcon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.lib.log.Logger;

/**
 * 代表下载弹窗
 */
public class DownloadDialog extends Dialog {
	private TextView titleView;
	private TextView contentView;
	private TextView leftButton;
	/**
	 * The progress bar doubles as the right-hand button, and its text shows either the button
	 * label or the percentage.
	 */
	private FCDownloadBar downloadBar;
	
	/**
	 * May stay null; every callback checks for it before calling.
	 */
	private OnDownloadDialogListener listener;

	public DownloadDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
		initViews();
	}

	private void initViews() {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.fc_dowload_dialog);

		titleView = (TextView) findViewById(R.id.dialog_download_title_tv);
		contentView = (TextView) findViewById(R.id.dialog_download_content_tv);
		leftButton = (TextView) findViewById(R.id.dialog_download_left_btn);
		downloadBar = (FCDownloadBar) findViewById(R.id.dialog_download_right_btn);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onLeftClick(DownloadDialog.this);
				}
			}
		});
		downloadBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onConfirm(DownloadDialog.this);
				}
			}
		});
		
		// Runs when the dialog is cancelled, for example by the back key, but not on a plain
		// dismiss().
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.logDebug("下载弹窗触发cancel");
				if(listener != null) {
					listener.onCancel2(DownloadDialog.this);
				}
			}
		});
		// The message row starts hidden and is shown only once setContentText gets non-empty text.
		contentView.setVisibility(View.GONE);
	}
	
	public DownloadDialog setOnDialogListener(OnDownloadDialogListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * 设置右侧按钮的文字色以及背景
	 *
	 * @param textColorRes
	 * @param backgroundRes
	 */
	public void setRightButtonStyle(int textColorRes, int backgroundRes) {
		downloadBar.setTextColor(getContext().getResources().getColor(textColorRes));
		downloadBar.setBackgroundResource(backgroundRes);
	}

	/**
	 * 设置进度条进度
	 * @param progress 0~100
	 */
	public void setProgress(int progress) {
		// Expects 0 to 100; for example 42 sets the bar to 42 and the label to "42%".
		downloadBar.setProgress(progress);
		downloadBar.setText(progress + "%");
	}

	/**
	 * 获取进度条进度
	 */
	public int getProgress() {
		return downloadBar.getProgress();
	}

	public DownloadDialog setLeftVisible(boolean visible) {
		if(!visible) {
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
		}
		return this;
	}

	/**
	 * 设置标题
	 * @param title
	 */
	public DownloadDialog setTitleText(CharSequence title) {
		// Empty or null titles are ignored, leaving the layout's text or an earlier title in
		// place.
		if(!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		return this;
	}

	/**
	 * 设置内容
	 * @param content
	 */
	public DownloadDialog setContentText(CharSequence content) {
		// Empty content changes nothing, so a row shown earlier stays visible with its old text.
		if(!TextUtils.isEmpty(content)) {
			contentView.setText(content);
			contentView.setVisibility(View.VISIBLE);
		}
		return this;
	}

	/**
	 * 设置按钮的文字
	 * 
	 * @param left
	 * @param right
	 */
	public DownloadDialog setButtons(String left, String right) {
		// An empty or null left label hides the left button instead of showing a blank one.
		if (TextUtils.isEmpty(left)) {
			setLeftVisible(false);
		} else {
			setLeftVisible(true);
		}
		leftButton.setText(left);
		downloadBar.setText(right);
		return this;
	}

	public interface OnDownloadDialogListener {
		void onConfirm(DownloadDialog dialog);
		void onLeftClick(DownloadDialog dialog);
		void onCancel2(DownloadDialog dialog);
	}
}
