/*
 * Binds flow package entries to rows showing names, a sale price, a struck-through standard price
 * and an expandable promotions panel. Type 2 packages show their show names, and the others show
 * their size string and name. One cursor, selectedPosition, is shared across binds so that the
 * first package with promotions opens automatically. notifyDataSetChanged puts the cursor back to
 * 0, so new data is searched again from the top.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.FlowPackageEntity;
import com.cn21.flowcon.ui.FeaturesLayout;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.lib.ui.AppBaseAdapter;

public class FlowPackageAdapter extends
		AppBaseAdapter<FlowPackageEntity, FlowPackageAdapter.FlowPackageViewHolder> {
	public class FlowPackageViewHolder extends ViewHolder {
		public TextView nameView;
		public TextView secondNameView;
		public TextView priceView;
		public TextView standardPriceView;
		public FlowPackageEntity packageEntity;
		public FeaturesLayout featuresLayout;

		public FlowPackageViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(final LayoutInflater inflater, ViewGroup parent) {
			View convertView = inflater.inflate(R.layout.flow_package_item, null);
			featuresLayout = (FeaturesLayout) convertView
					.findViewById(R.id.optional_package_features_fl);
			featuresLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsHelper.trackEvent(inflater.getContext(), "order_order_feature");
					featuresLayout.setOpened(!featuresLayout.isOpened());
				}
			});
			secondNameView = (TextView) convertView.findViewById(R.id.flow_package_second_name_tv);
			nameView = (TextView) convertView.findViewById(R.id.flow_package_name_tv);
			priceView = (TextView) convertView.findViewById(R.id.optional_package_price_tv);
			standardPriceView = (TextView) convertView
					.findViewById(R.id.optional_package_standard_price_tv);
			// This replaces the text view's paint flags with anti-aliasing plus strike-through,
			// drawing the standard price crossed out.
			standardPriceView.setPaintFlags(Paint.ANTI_ALIAS_FLAG
					| Paint.STRIKE_THRU_TEXT_FLAG);
			return convertView;
		}
	}

	private int selectedPosition = 0; // 默认展开的首个带优惠信息的位置

	public FlowPackageAdapter(Context context) {
		super(context);
	}

	@Override
	public void notifyDataSetChanged() {
		selectedPosition = 0;
		super.notifyDataSetChanged();
	}

	@Override
	protected FlowPackageViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new FlowPackageViewHolder(inflater, parent);
	}

	@Override
	protected void onBindViewHolder(FlowPackageViewHolder holder, int position) {
		holder.packageEntity = mDataList.get(position);

		Resources res = mContext.getResources();
		holder.standardPriceView.setVisibility(View.VISIBLE);
		holder.priceView.setVisibility(View.VISIBLE);

		if (holder.packageEntity.getType() == 2) {
			holder.nameView.setText(holder.packageEntity.getShowName());
			holder.secondNameView.setText(holder.packageEntity.getSecondShowName());
		} else {
			holder.nameView.setText(holder.packageEntity.getPackageSizeString());
			holder.secondNameView.setText(holder.packageEntity.getName());
		}

		boolean hasPromotion = false;
		if (holder.packageEntity.getPromotionDetails() == null
				|| holder.packageEntity.getPromotionDetails().length == 0) {
			holder.featuresLayout.setVisibility(View.GONE);
		} else {
			hasPromotion = true;
			holder.featuresLayout.setVisibility(View.VISIBLE);

			// Items are cleared first so the panel shows only this entry's promotions and none
			// added by an earlier bind.
			holder.featuresLayout.clearItems();
			holder.featuresLayout.addPromotions(holder.packageEntity.getPromotionDetails());
		}

		// Cursor walk: starting at 0, binding the row at selectedPosition moves the cursor on by
		// one if that row has no promotions, and opens its panel if it does. E.g. rows 0 and 1
		// have no promotions and row 2 has some: binding 0 sets the cursor to 1, binding 1 sets it
		// to 2, and binding 2 opens its panel. The cursor only advances when the bound position
		// equals it, so it depends on rows being bound in that order.
		if (selectedPosition == position) {
			if (hasPromotion) {
				holder.featuresLayout.setOpened(true);
			} else {
				selectedPosition = position + 1;
			}
		} else if (hasPromotion) {
			// Any other row with promotions is closed whenever it is bound, so a panel opened by
			// tap closes again on its next bind.
			holder.featuresLayout.setOpened(false);
		}

		// Prices are turned into strings by concatenation and put into the shared price format
		// string.
		holder.priceView.setText(res.getString(R.string.common_price_text,
				"" + holder.packageEntity.getPrice()));
		holder.standardPriceView.setText(res.getString(R.string.common_price_text,
				"" + holder.packageEntity.getStandardPrice()));
	}
}
