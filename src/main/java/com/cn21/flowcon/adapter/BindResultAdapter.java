/*
 * Shows each BindResultDetailEntity as one TextView row with the app name, the app icon on the
 * left and a success or failure mark on the right. When binding failed, the row also shows the
 * status message. onCreateViewHolder builds a BindResultViewHolder whose createConvertView makes
 * the TextView in code. onBindViewHolder casts the holder back so bindItem can store the entity
 * and call updateViews.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.BindResultDetailEntity;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.ui.AppBaseAdapter;

public class BindResultAdapter extends AppBaseAdapter<BindResultDetailEntity, AppBaseAdapter.ViewHolder> {

	public BindResultAdapter(Context context) {
		super(context);
	}

	protected BindResultViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new BindResultViewHolder(inflater, parent);
	}

	/**
	 * The entity must be stored on the holder before updateViews runs, because updateViews reads
	 * only that field.
	 */
	protected void bindItem(BindResultViewHolder viewHolder, int position) {
		viewHolder.entity = mDataList.get(position);
		viewHolder.updateViews();
	}

	public class BindResultViewHolder extends ViewHolder {

		public TextView nameView;
		public BindResultDetailEntity entity;

		public void updateViews() {
			if (entity.isBindSuccess()) {
				nameView.setText(entity.getAppName());
			} else {
				// A failed bind appends the message in full-width brackets and passes the name
				// length to highlightText, with 16 and the main color, then 12 and the third
				// color. For example, name "Mail" and message "timeout" give "Mail（timeout）" with
				// index 4.
				String wholeName = entity.getAppName() + "（" + entity.getBindStatusMsg() + "）";
				CharSequence text = SystemHelper.highlightText(wholeName, entity.getAppName().length(), 16,
						mContext.getResources().getColor(R.color.text_main_color), 12, mContext.getResources()
						.getColor(R.color.text_third_color));
				nameView.setText(text);
			}
			Drawable icon = SystemHelper.getAppIcon(mContext, entity.getAppPackageName());
			// Falls back to the bundled default icon when SystemHelper returns none, so setBounds
			// below never gets null.
			if (icon == null) {
				icon = mContext.getResources().getDrawable(R.mipmap.local_app_default_icon);
			}
			// setCompoundDrawables draws with these bounds rather than intrinsic sizes, so both
			// drawables are sized here: the app icon from a dimension and the status mark at 20dp
			// square.
			icon.setBounds(0, 0, mContext.getResources().getDimensionPixelSize(R.dimen.small_app_icon_size),
					mContext.getResources().getDimensionPixelSize(R.dimen.small_app_icon_size));
			Drawable status;
			if (entity.isBindSuccess()) {
				status = mContext.getResources().getDrawable(R.mipmap.bind_result_success_icon);
			} else {
				status = mContext.getResources().getDrawable(R.mipmap.bind_result_fail_icon);
			}
			status.setBounds(0, 0, AppUtils.dp2px(mContext.getResources(), 20),
					AppUtils.dp2px(mContext.getResources(), 20));
			nameView.setCompoundDrawables(icon, null, status, null);
		}

		@Override
		protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
			nameView = new TextView(mContext);
			nameView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp2px(
					mContext.getResources(), 54)));
			nameView.setGravity(Gravity.CENTER_VERTICAL);
			nameView.setTextSize(16);
			nameView.setTextColor(mContext.getResources().getColor(R.color.text_main_color));
			nameView.setMaxLines(2);
			nameView.setPadding(AppUtils.dp2px(mContext.getResources(), 48), 0,
					mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
			nameView.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(
					R.dimen.activity_vertical_margin));
			return nameView;
		}

		BindResultViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}
	}

	@Override
	protected void onBindViewHolder(ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder creates only BindResultViewHolder instances.
		bindItem((BindResultViewHolder) holder, position);
	}

	@Override
	protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return createViewHolder(inflater, parent);
	}
}
