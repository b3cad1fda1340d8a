/*
 * Shows renewable order packages, each row with an icon, a display name and a memo built from the
 * package name and size. onCreateViewHolder inflates renew_order_item into a RenewOrderViewHolder.
 * onBindViewHolder casts it back for bindItem, which picks the icon from the package's bound apps
 * and type.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.lib.ui.AppBaseAdapter;

public class RenewOrderAdapter extends AppBaseAdapter<OrderPackageEntity, AppBaseAdapter.ViewHolder> {

	public RenewOrderAdapter(Context context) {
		super(context);
	}

	protected RenewOrderAdapter.RenewOrderViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new RenewOrderAdapter.RenewOrderViewHolder(inflater, parent);
	}

	protected void bindItem(RenewOrderViewHolder viewHolder, int position) {
		viewHolder.packageEntity = mDataList.get(position);
		// The icon checks run in order. A null or empty bound-app list gives the unbind icon
		// before type is looked at. Type 2 then gets its own logo whatever the app count. Exactly
		// one app shows that app's own icon, and two or more get the multi logo.
		if (viewHolder.packageEntity.getBindAppList() == null || viewHolder.packageEntity.getBindAppList().isEmpty()) {
			viewHolder.iconView.setImageResource(R.mipmap.local_app_unbind_icon);
		} else if (viewHolder.packageEntity.getType() == 2) {
			viewHolder.iconView.setImageResource(R.mipmap.flow_lazy_logo_icon);
		} else if (viewHolder.packageEntity.getBindAppList().size() == 1) {
			// Casts the single list entry to LocalAppEntity so its icon can be loaded through the
			// context.
			viewHolder.iconView.setImageDrawable(
					((LocalAppEntity) viewHolder.packageEntity.getBindAppList().get(0)).getIcon(mContext));
		} else {
			viewHolder.iconView.setImageResource(R.mipmap.flow_multi_logo_icon);
		}
		viewHolder.nameView.setText(viewHolder.packageEntity.getShowName());
		// The memo format string takes the package name and then its size string as its two
		// arguments.
		viewHolder.memoView.setText(mContext.getString(R.string.renew_order_memo_text,
				viewHolder.packageEntity.getName(), viewHolder.packageEntity.getPackageSizeString()));
	}

	public class RenewOrderViewHolder extends ViewHolder {

		public ImageView iconView;
		public TextView nameView;
		public TextView memoView;
		public TextView actionView;
		public OrderPackageEntity packageEntity;

		public RenewOrderViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
			// Inflated with a null parent, so the XML root's layout params are dropped.
			View convertView = inflater.inflate(R.layout.renew_order_item, null);
			iconView = (ImageView) convertView.findViewById(R.id.renew_order_icon_iv);
			nameView = (TextView) convertView.findViewById(R.id.renew_order_name_tv);
			memoView = (TextView) convertView.findViewById(R.id.renew_order_memo_tv);
			actionView = (TextView) convertView.findViewById(R.id.renew_order_action_tv);
			return convertView;
		}
	}

	@Override
	protected void onBindViewHolder(ViewHolder holder, int position) {
		bindItem((RenewOrderViewHolder) holder, position);
	}

	@Override
	protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return createViewHolder(inflater, parent);
	}
}
