/*
 * Lists past orders grouped by year, one inflated order_history_item per OrderPage.OrderItem.
 * onCreateViewHolder builds an OrderHistoryViewHolder that caches its sub-views. onBindViewHolder
 * casts it back so bindOrderHistory can fill the year header, date, package name with
 * specification, price and a colored status label. The year header and middle line appear only
 * when an item's year differs from the previous item's, so grouping depends on the data list being
 * ordered by year.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.OrderPage;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.ui.AppBaseAdapter;

public class OrderHistoryAdapter extends AppBaseAdapter<OrderPage.OrderItem, AppBaseAdapter.ViewHolder> {

	public OrderHistoryAdapter(Context context) {
		super(context);
	}

	protected OrderHistoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new OrderHistoryViewHolder(inflater, parent);
	}

	protected void bindOrderHistory(OrderHistoryViewHolder viewHolder, int position) {
		Resources res = mContext.getResources();
		viewHolder.entry = mDataList.get(position);
		viewHolder.yearView.setText(mContext.getString(R.string.order_history_year_text,
				viewHolder.entry.getOrderYear()));
		viewHolder.nameView.setText(viewHolder.entry.getOrderDate());
		viewHolder.contentView.setText(res.getString(R.string.order_history_content_text,
				viewHolder.entry.getPackageFullName(), viewHolder.entry.getSpecification()));
		viewHolder.priceView.setText(res.getString(R.string.common_price_text, viewHolder.entry.getSalePrice()));
		// Sets the default status text first; status 3 with no bound apps overwrites it below with
		// the no-bind text.
		viewHolder.statusView.setText(FlowUtils.getOrderStatusText(mContext, viewHolder.entry.getOrderStatus(), null));
		// Status codes pick the color: 3 is green, or blue with the no-bind text when getBindApps
		// is empty; 2 is blue; 4 is red; any other value is gray. Every branch sets a color
		// because a recycled row would otherwise keep the previous item's color.
		if (viewHolder.entry.getOrderStatus() == 3) {
			if (TextUtils.isEmpty(viewHolder.entry.getBindApps())) {
				viewHolder.statusView.setTextColor(res.getColor(R.color.blue_color));
				viewHolder.statusView.setText(res.getString(R.string.user_order_status_nobind_text));
			} else {
				viewHolder.statusView.setTextColor(res.getColor(R.color.green_color));
			}
		} else if (viewHolder.entry.getOrderStatus() == 2) {
			viewHolder.statusView.setTextColor(res.getColor(R.color.blue_color));
		} else if (viewHolder.entry.getOrderStatus() == 4) {
			viewHolder.statusView.setTextColor(res.getColor(R.color.red_color));
		} else {
			viewHolder.statusView.setTextColor(res.getColor(R.color.gray_color));
		}
		// Only the first order of each year shows the year header
		if (position != 0 && viewHolder.entry.getOrderYear() == mDataList.get(position - 1).getOrderYear()) {
			// Rows are recycled, so both branches set visibility explicitly. For years running A,
			// A, B at positions 0 to 2, headers show only at 0 and 2.
			viewHolder.yearView.setVisibility(View.GONE);
			viewHolder.middleLine.setVisibility(View.GONE);
		} else {
			viewHolder.yearView.setVisibility(View.VISIBLE);
			viewHolder.middleLine.setVisibility(View.VISIBLE);
		}
	}

	public static class OrderHistoryViewHolder extends ViewHolder {

		public OrderPage.OrderItem entry;
		public TextView yearView;
		public TextView nameView;
		public TextView contentView;
		public TextView priceView;
		public TextView statusView;
		public View middleLine;

		public OrderHistoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
			// Inflates with a null parent, so the XML root's layout params are not applied. Note
			// that the id order_history_name_tv feeds contentView and order_history_date_tv feeds
			// nameView.
			View convertView = inflater.inflate(R.layout.order_history_item, null);
			yearView = (TextView) convertView.findViewById(R.id.order_history_year_tv);
			contentView = (TextView) convertView.findViewById(R.id.order_history_name_tv);
			priceView = (TextView) convertView.findViewById(R.id.order_history_price_tv);
			statusView = (TextView) convertView.findViewById(R.id.order_history_status_tv);
			nameView = (TextView) convertView.findViewById(R.id.order_history_date_tv);
			middleLine = convertView.findViewById(R.id.order_history_middle_line);
			return convertView;
		}
	}

	@Override
	protected void onBindViewHolder(ViewHolder holder, int position) {
		bindOrderHistory((OrderHistoryViewHolder) holder, position);
	}

	@Override
	protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return createViewHolder(inflater, parent);
	}
}
