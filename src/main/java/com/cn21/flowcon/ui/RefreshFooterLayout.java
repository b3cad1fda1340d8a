/*
 * A list footer row that shows either a spinner with a message or an error text. The loading flag
 * tracks which is shown: while it is true, clicks on the footer are ignored, and after showError a
 * click asks the listener to refresh. The footer starts in the loading state.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.flowcon.R;

public class RefreshFooterLayout extends LinearLayout {
	private ProgressBar progressBar;
	private TextView messageView;
	private TextView errorView;
	private boolean loading;

	private OnRefreshListener listener;

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}
	public RefreshFooterLayout(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		setPadding(0, padding, 0, padding);

		inflate(context, R.layout.list_refresh_footer, this);
		progressBar = (ProgressBar) findViewById(R.id.refresh_footer_progress_pb);
		messageView = (TextView) findViewById(R.id.refresh_footer_message_tv);
		errorView = (TextView) findViewById(R.id.refresh_footer_error_tv);

		showLoading();

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prevents a second refresh request while one is in progress.
				if (loading)
					return;
				if (listener != null) {
					listener.onRefresh();
				}
			}
		});
	}

	public void showLoading() {
		showMessage(getContext().getString(R.string.loading_text));
	}

	public void showMessage(CharSequence message) {
		// Any message, not only the loading text, counts as loading and blocks clicks.
		loading = true;
		messageView.setText(message);
		messageView.setVisibility(VISIBLE);
		progressBar.setVisibility(VISIBLE);
		errorView.setVisibility(GONE);
	}

	public void showError(CharSequence message) {
		// Only the error state makes the footer clickable for a retry.
		loading = false;
		errorView.setText(message);
		errorView.setVisibility(VISIBLE);
		messageView.setVisibility(GONE);
		progressBar.setVisibility(GONE);
	}

	public void showDefaultError() {
		showError(getContext().getString(R.string.refresh_footer_error_text));
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
