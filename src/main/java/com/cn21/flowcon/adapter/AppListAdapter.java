/*
 * Adapts a list of FoundPage.FoundItem entries to rows inflated from the dynamic menu layout. The
 * holder looks up the logo, name and arrow views once, and each bind fills in the name and hands
 * the logo URL to the NetworkController image loader.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.FoundPage;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.lib.ui.AppBaseAdapter;

public class AppListAdapter extends AppBaseAdapter<FoundPage.FoundItem, AppListAdapter.AppListViewHolder> {
	private final NetworkController netService;

	public static class AppListViewHolder extends ViewHolder {
		public ImageView logoView;
		public TextView nameView;
		public ImageView arrowView;

		public FoundPage.FoundItem item;

		public AppListViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent);
		}

		@Override
		protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
			View convertView = inflater.inflate(R.layout.dynamic_menu_layout, null);
			logoView = (ImageView) convertView.findViewById(R.id.discovery_logo_iv);
			nameView = (TextView) convertView.findViewById(R.id.discovery_name_tv);
			arrowView = (ImageView) convertView.findViewById(R.id.discovery_arrow_iv);
			return convertView;
		}
	}

	public AppListAdapter(Context context) {
		super(context);
		// The controller obtained here from the context is used for every row's image load.
		netService = NetworkController.getInstance(context);
	}

	@Override
	protected AppListViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		return new AppListViewHolder(inflater, parent);
	}

	@Override
	protected void onBindViewHolder(AppListViewHolder holder, int position) {
		FoundPage.FoundItem menu = mDataList.get(position);
		holder.nameView.setText(menu.getName());
		// The local default icon is passed for both fallback image arguments of the loader.
		netService.loadImage(menu.getLogoUrl(), holder.logoView,
				R.mipmap.local_app_default_icon, R.mipmap.local_app_default_icon);
		// Records which item this holder now shows, replacing the one from any earlier bind.
		holder.item = menu;
	}
}
