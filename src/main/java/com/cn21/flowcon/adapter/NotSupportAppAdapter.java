/*
 * Lists apps as single-line rows built in code, one TextView per item showing the app icon on the
 * left, a status icon on the right, and the app name formatted into a not-supported string. The
 * base adapter creates holders through onCreateViewHolder and binds each one by position through
 * onBindViewHolder.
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
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.ui.AppBaseAdapter;

/**
 * 用于展示不支持的应用的适配器
 */
public class NotSupportAppAdapter extends AppBaseAdapter<LocalAppEntity, AppBaseAdapter.ViewHolder> {

	public NotSupportAppAdapter(Context context) {
		super(context);
	}

	@Override
	protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return createViewHolder(inflater, parent);
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		bindItem((NotSupportViewHolder) viewHolder, position);
	}
	
	protected NotSupportViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new NotSupportViewHolder(inflater, parent);
	}

	protected void bindItem(NotSupportViewHolder viewHolder, int position) {
		// The entry is kept on the holder along with the views it fills.
		viewHolder.localApp = (LocalAppEntity) mDataList.get(position);

		Drawable icon = viewHolder.localApp.getIcon(mContext);
		int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.common_app_icon_size);
		// Compound drawables need explicit bounds; the app icon is a common_app_icon_size square.
		icon.setBounds(0, 0, iconSize, iconSize);

		Drawable status = mContext.getResources().getDrawable(R.mipmap.not_support_status_icon);
		// The status icon is as tall as the row and narrower by the horizontal margin. For
		// example, a 192 px row with a 48 px margin gives a 144×192 icon.
		status.setBounds(0,
						 0,
						 viewHolder.itemHeight 
						 	- mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
						 viewHolder.itemHeight);
		viewHolder.nameView.setCompoundDrawables(icon, null, status, null);
		viewHolder.nameView.setText(mContext.getResources()
						.getString(R.string.not_support_app_name_text, 
								   viewHolder.localApp.getAppName()));
	}
	
	public class NotSupportViewHolder extends ViewHolder {
		public TextView nameView;
		public LocalAppEntity localApp;
		public int itemHeight;
		
		public NotSupportViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
			// The 64 dp height is converted to pixels and kept, because bindItem sizes the status
			// icon from it.
			itemHeight = AppUtils.dp2px(NotSupportAppAdapter.this.mContext.getResources(), 64);
			nameView = new TextView(NotSupportAppAdapter.this.mContext);
			nameView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			nameView.setGravity(Gravity.CENTER_VERTICAL);
			nameView.setTextSize(16);
			nameView.setTextColor(NotSupportAppAdapter.this.mContext.getResources().getColor(R.color.text_main_color));
			nameView.setMaxLines(1);

			int spacing = NotSupportAppAdapter.this.mContext.getResources()
					.getDimensionPixelSize(R.dimen.activity_vertical_margin);
			nameView.setPadding(spacing, 0, 0, 0);
			// The same vertical-margin spacing pads the left edge and separates the icon from the
			// text.
			nameView.setCompoundDrawablePadding(spacing);
			nameView.setBackgroundResource(R.drawable.common_item_bg_selector);
			return nameView;
		}
	}
}
