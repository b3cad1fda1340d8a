/*
 * Lists the bind-log entries of an order detail, one row each. The holder gives the name line a
 * 10dp icon with a 5dp gap and indents the date line by the same amount. Each bind turns the
 * entry's pipe-separated names into the formatted name text.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.OrderDetailPackageEntity;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.ui.AppBaseAdapter;

public class BindLogAdapter extends
		AppBaseAdapter<OrderDetailPackageEntity.BindLogEntry, BindLogAdapter.BindLogViewHolder> {
	/**
	 * Non-static so createConvertView can read the adapter's mContext for resources.
	 */
	public class BindLogViewHolder extends ViewHolder {
		public TextView nameView;
		public TextView dateView;

		public BindLogViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
			View convertView = inflater.inflate(R.layout.bind_log_item, null);
			nameView = (TextView) convertView.findViewById(R.id.bind_log_name_tv);
			Drawable icon = mContext.getResources().getDrawable(R.mipmap.order_track_normal);
			int imgSize = AppUtils.dp2px(mContext.getResources(), 10);
			int paddingSize = AppUtils.dp2px(mContext.getResources(), 5);
			icon.setBounds(0, 0, imgSize, imgSize);
			nameView.setCompoundDrawables(icon, null, null, null);
			nameView.setCompoundDrawablePadding(paddingSize);
			dateView = (TextView) convertView.findViewById(R.id.bind_log_date_tv);
			dateView.setPadding(imgSize + paddingSize, 0, 0, 0); // 需要将logo的宽度和padding加上使文字对其
			return convertView;
		}
	}

	public BindLogAdapter(Context context) {
		super(context);
	}

	@Override
	protected BindLogViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new BindLogViewHolder(inflater, parent);
	}

	@Override
	protected void onBindViewHolder(BindLogViewHolder holder, int position) {
		OrderDetailPackageEntity.BindLogEntry bindLogEntry = mDataList.get(position);
		// A null entry leaves the row's views as they were.
		if (bindLogEntry != null) {
			String names[] = null;
			if (bindLogEntry.getNames() != null) {
				// Names are split on a literal pipe; e.g. "A|B|C" gives three parts, which are
				// joined below as "A、B、C".
				names = bindLogEntry.getNames().split("\\|");
			}
			StringBuilder sb = new StringBuilder();
			if (names != null) {
				for (String name : names) {
					sb.append(name);
					sb.append("、");
				}
			}
			if (sb.length() > 0) {
				// Each name is followed by a one-character separator, so dropping the last
				// character removes the trailing one. Null names give an empty string, and ""
				// gives one empty part, which also ends as an empty string.
				sb.deleteCharAt(sb.length() - 1);
			}
			holder.nameView.setText(mContext
					.getString(R.string.order_detail_bind_log_item_text, sb.toString()));
			holder.dateView.setText(bindLogEntry.getDate());
		}
	}
}
