/*
 * Shows purchasable packages as rows with an icon, name, buy count, allowance, an optional
 * promotions panel and an order-status remark. The icon depends on the package type and its bound
 * apps: an installed app shows its local icon, and any other app's logo is loaded from its URL
 * through NetworkController. expandedPosition makes the first row with promotions open its panel
 * by default. Its value is reset on every notifyDataSetChanged.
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
import com.cn21.flowcon.model.OptionalPackageEntity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.ui.FeaturesLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.ui.AppBaseAdapter;

/**
 * 可选包月应用列表展示的适配器
 */
public class OptionalAppAdapter extends AppBaseAdapter<OptionalPackageEntity, AppBaseAdapter.ViewHolder> {

	/**
	 * Row whose promotions panel opens by default; it moves forward past rows that have no
	 * promotions as they are bound.
	 */
	private int expandedPosition = 0;

	public OptionalAppAdapter(Context context) {
		super(context);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reset before the refresh so new data again opens the first row that has promotions.
		expandedPosition = 0;
		super.notifyDataSetChanged();
	}

	@Override
	protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return createViewHolder(inflater, parent);
	}

	@Override
	protected void onBindViewHolder(ViewHolder viewHolder, int position) {
		bindItem((OptionalAppViewHolder) viewHolder, position);
	}

	protected OptionalAppViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new OptionalAppViewHolder(inflater, parent);
	}

	protected void bindItem(OptionalAppViewHolder viewHolder, int position) {
		viewHolder.packageEntity = (OptionalPackageEntity) mDataList.get(position);
		// Type 2 always uses the lazy logo. With exactly one bound app, it uses the local icon if
		// installed, the remote logo (default icon while loading or on error) if not, and the
		// default icon for a null entry. Any other non-null list, including an empty one, gets the
		// multi-app icon, and a null list gets the default.
		if (viewHolder.packageEntity.getType() == 2) {
			viewHolder.iconView.setImageResource(R.mipmap.flow_lazy_logo_icon);
		} else if (viewHolder.packageEntity.getBindAppList() != null && viewHolder.packageEntity.getBindAppList().size() == 1) {
			LocalAppEntity appInfo = viewHolder.packageEntity.getBindAppList().get(0);
			if (appInfo != null && AppUtils.isAppInstalled(mContext, appInfo.getPackageName())) {
				viewHolder.iconView.setImageDrawable(appInfo.getIcon(mContext));
			} else if (appInfo != null) {
				NetworkController.getInstance(mContext)
								.loadImage(appInfo.getLogoUrl(),
										   viewHolder.iconView,
										   R.mipmap.local_app_default_icon,
										   R.mipmap.local_app_default_icon);
			} else {
				viewHolder.iconView.setImageResource(R.mipmap.local_app_default_icon);
			}
		} else if (viewHolder.packageEntity.getBindAppList() != null) {
			viewHolder.iconView.setImageResource(R.mipmap.flow_multi_logo_icon);
		} else {
			viewHolder.iconView.setImageResource(R.mipmap.local_app_default_icon);
		}

		viewHolder.nameView.setText(viewHolder.packageEntity.getShowName());
		viewHolder.buyView.setText(mContext.getString(R.string.optional_app_buy_string,
				viewHolder.packageEntity.getBuyNumString()));
		boolean hasFeature = false;
		if (viewHolder.packageEntity.getPromotionDetails() != null
				&& viewHolder.packageEntity.getPromotionDetails().length != 0) {
			hasFeature = true;
			viewHolder.featuresLayout.setVisibility(View.VISIBLE);
			// Items are cleared before adding, because a recycled panel may still hold another
			// package's promotions.
			viewHolder.featuresLayout.clearItems();
			viewHolder.featuresLayout.addPromotions(viewHolder.packageEntity.getPromotionDetails());
		} else {
			viewHolder.featuresLayout.setVisibility(View.GONE);
		}
		// 第一个带特色介绍的项默认展开
		if (position == expandedPosition) {
			if (hasFeature) {
				viewHolder.featuresLayout.setOpened(true);
			} else {
				expandedPosition = position + 1;
			}
		} else {
			// Other rows with promotions are closed explicitly, because a recycled panel may have
			// been left open.
			if (hasFeature) {
				viewHolder.featuresLayout.setOpened(false);
			}
		}

		viewHolder.allowanceView.setText(viewHolder.packageEntity.getAllowanceString());

		// Status 0 hides the remark and allows a 12-em name with the selectable background. Other
		// statuses show the ordered, ordering, no-pay or unknown text. The name is then cut to 8
		// ems to leave room, and a flat background is used.
		if (viewHolder.packageEntity.getOrderStatus() != 0) {
			if (viewHolder.packageEntity.getOrderStatus() == 3) {
				viewHolder.remarkView.setText(mContext.getString(R.string.optional_app_ordered_text));
			} else if (viewHolder.packageEntity.getOrderStatus() == 2) {
				viewHolder.remarkView.setText(mContext.getString(R.string.optional_app_ordering_text));
			} else if (viewHolder.packageEntity.getOrderStatus() == 1) {
				viewHolder.remarkView.setText(mContext.getString(R.string.optional_app_no_pay_text));
			} else {
				viewHolder.remarkView.setText(mContext.getString(R.string.unknown_text));
			}
			viewHolder.nameView.setMaxEms(8);
			viewHolder.remarkView.setVisibility(View.VISIBLE);
			viewHolder.getConvertView().setBackgroundColor(mContext.getResources().getColor(R.color.app_back_color));
		} else {
			viewHolder.nameView.setMaxEms(12);
			viewHolder.remarkView.setVisibility(View.GONE);
			viewHolder.getConvertView().setBackgroundResource(R.drawable.common_item_bg_selector);
		}
	}

	/**
	 * Static, so it reads nothing from the adapter; inflating the layout fills all its view
	 * fields.
	 */
	public static class OptionalAppViewHolder extends ViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView remarkView;
		public TextView buyView;
		public TextView allowanceView;
		public FeaturesLayout featuresLayout;
		public OptionalPackageEntity packageEntity;

		public OptionalAppViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(final LayoutInflater inflater, ViewGroup parent) {
			View convertView = inflater.inflate(R.layout.optional_app_item, null);
			iconView = (ImageView) convertView.findViewById(R.id.optional_app_icon_iv);
			nameView = (TextView) convertView.findViewById(R.id.optional_app_name_tv);
			remarkView = (TextView) convertView.findViewById(R.id.optional_app_remark_tv);
			buyView = (TextView) convertView.findViewById(R.id.optional_app_buy_tv);
			allowanceView = (TextView) convertView.findViewById(R.id.optional_app_allowance_tv);
			featuresLayout = (FeaturesLayout) convertView.findViewById(R.id.optional_app_features_fl);
			// A tap logs an analytics event and flips the panel. The open state lives in the
			// layout until bindItem sets it again on the next bind.
			featuresLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsHelper.trackEvent(inflater.getContext(), "order_characteristiczone_feature");
					featuresLayout.setOpened(!featuresLayout.isOpened()); // toggle features layout opened
				}
				
			});
			return convertView;
		}
	}
}
