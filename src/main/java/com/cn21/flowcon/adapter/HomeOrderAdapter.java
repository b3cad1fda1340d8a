/*
 * Feeds an ExpandableListView with order packages as groups and each package's bound apps as
 * children. A package with no bound app, or with one bound app and a type other than 2, stays a
 * single row with its own action button. A package of type 2, or one with several bound apps,
 * expands into child rows, and the group row shows an arrow instead of the button. bindListView
 * stores the list view and listener, installs the click and expand listeners, and makes this the
 * adapter. Row clicks, button clicks and each app's status value decide which AppListener callback
 * runs.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.AppListener;
import com.cn21.flowcon.model.HomeAllOrderEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.ui.FCDownloadBar;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.log.Logger;

import java.util.List;

/**
 * 首页已绑定应用列表的适配器
 */
public class HomeOrderAdapter extends BaseExpandableListAdapter {

	private Context context;
	private HomeAllOrderEntity homeAllOrder;

	private AppListener listener;
	private ExpandableListView expandableListView;
	/**
	 * Group most recently expanded, or -1 before any expand; the expand listener uses it to
	 * collapse the previous group so only one stays open.
	 */
	private int expandedGroupPosition = -1;

	public HomeOrderAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Collapses groups by index from 0 up to the list view's item count; does nothing until
	 * bindListView has stored a list view.
	 */
	public void collapseAllGroups() {
		if (expandableListView != null) {
			int listCount = expandableListView.getCount();
			for (int listPosition = 0; listPosition < listCount; listPosition++) {
				expandableListView.collapseGroup(listPosition);
			}
		}
	}

	/**
	 * The refresh comes before the collapse, so no group left open from the old data stays
	 * expanded at the same index.
	 */
	public void setHomeAllOrder(HomeAllOrderEntity entity) {
		homeAllOrder = entity;
		notifyDataSetChanged();
		collapseAllGroups();
	}
	
	public HomeAllOrderEntity getHomeAllOrder() {
		return homeAllOrder;
	}

	/**
	 * The three listeners read the listener field stored here, and they are all in place before
	 * setAdapter attaches this adapter as the last step.
	 */
	public void bindListView(final ExpandableListView listView, AppListener listener) {
		this.listener = listener;
		this.expandableListView = listView;
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition,
					long id) {
				Logger.logDebug("首页列表点击：" + groupPosition);

				// The tag is the GroupViewHolder set in its constructor, holding the package last
				// bound to this row by getGroupView.
				GroupViewHolder holder = (GroupViewHolder) v.getTag();
				if (holder != null) {
					OrderPackageEntity homeOrder = holder.orderPackage;
					if (homeOrder != null) {
						// A package with no bound app hands the whole package to the listener.
						if (homeOrder.getBindAppList() == null || homeOrder.getBindAppList().isEmpty()) {
							if (HomeOrderAdapter.this.listener != null) {
								HomeOrderAdapter.this.listener.onPackageSelected(homeOrder);
							}
						} else if (!holder.expandable) {
							LocalAppEntity localApp = homeOrder.getBindAppList().get(0);
							
							// Status 0 goes to onPackageAppBound, status 2 with an empty download
							// URL to onAppRemoved, and status 2 with a URL or any other status to
							// onAppStateChanged with the group position.
							if (localApp.getStatus() == 0) {
								if (HomeOrderAdapter.this.listener != null) {
									HomeOrderAdapter.this.listener.onPackageAppBound(homeOrder, localApp);
								}
							} else if (localApp.getStatus() == 2) {
								if (TextUtils.isEmpty(localApp.getDownloadUrl())) {
									if (HomeOrderAdapter.this.listener != null) {
										HomeOrderAdapter.this.listener.onAppRemoved(localApp);
									}
								} else {
									if (HomeOrderAdapter.this.listener != null) {
										HomeOrderAdapter.this.listener.onAppStateChanged(localApp, 
																						 groupPosition);
									}
								}
							} else {
								if (HomeOrderAdapter.this.listener != null) {
									HomeOrderAdapter.this.listener.onAppStateChanged(localApp, 
																					 groupPosition);
								}
							}
						}
					}
				}

				// Not consuming the click keeps the list view's default expand and collapse
				// handling.
				return false;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, 
										View v, 
										int groupPosition,
										int childPosition,
										long id) {
				Logger.logDebug("首页列表点击：" + groupPosition + "," + childPosition);

				// The tag is the ChildViewHolder, whose package and app are set on every
				// getChildView call.
				ChildViewHolder holder = (ChildViewHolder) v.getTag();
				if (holder != null && holder.localApp != null) {
					LocalAppEntity localApp = holder.localApp;
					
					// Same status mapping as a single-app group row, but for the tapped child's
					// app.
					if (localApp.getStatus() == 0) {
						if (HomeOrderAdapter.this.listener != null) {
							HomeOrderAdapter.this.listener.onPackageAppBound(holder.orderPackage, localApp);
						}
					} else if (localApp.getStatus() == 2) {
						if (TextUtils.isEmpty(localApp.getDownloadUrl())) {
							if (HomeOrderAdapter.this.listener != null) {
								HomeOrderAdapter.this.listener.onAppRemoved(localApp);
							}
						} else {
							if (HomeOrderAdapter.this.listener != null) {
								HomeOrderAdapter.this.listener.onAppStateChanged(localApp, groupPosition);
							}
						}
					} else {
						if (HomeOrderAdapter.this.listener != null) {
							HomeOrderAdapter.this.listener.onAppStateChanged(localApp, groupPosition);
						}
					}
				}

				return false;
			}
		});
		
		// listview同一时间只展开一个组
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				Logger.logDebug("首页列表触发列表项展开：" + groupPosition);

				// Example: expand group 1, then group 3: group 1 is collapsed and 3 is recorded.
				// Re-expanding the recorded group collapses nothing.
				if (groupPosition != expandedGroupPosition && expandedGroupPosition > -1) {
					listView.collapseGroup(expandedGroupPosition);
				}
				expandedGroupPosition = groupPosition;
			}
		});

		listView.setAdapter(this);
	}

	@Override
	public int getGroupCount() {
		// Zero when there is no data or no order list; the other lookups index the list directly
		// and assume it exists.
		return homeAllOrder != null 
				&& homeAllOrder.getOrderList() != null ? homeAllOrder.getOrderList().size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children appear only for type 2 or more than one app. One app on a type 1 package gives
		// 0, and the app is shown on the group row; type 2 with one app gives 1 child.
		OrderPackageEntity orderPackage = (OrderPackageEntity) homeAllOrder.getOrderList().get(groupPosition);
		List<LocalAppEntity> bindAppList = orderPackage.getBindAppList();
		return bindAppList != null && !bindAppList.isEmpty()
				&& (orderPackage.getType() == 2 || bindAppList.size() > 1) ? bindAppList.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return homeAllOrder.getOrderList().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((OrderPackageEntity) homeAllOrder.getOrderList().get(groupPosition))
				.getBindAppList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they describe where a row sits, not which package it holds.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder(LayoutInflater.from(context), parent);
			convertView = holder.convertView;
		} else {
			// Recycled rows carry their holder as the tag, so the views are not looked up again.
			holder = (GroupViewHolder) convertView.getTag();
		}
		if (holder != null) {
			// The package is set again on every bind, because click handlers read it from the
			// holder of a possibly recycled row.
			holder.orderPackage = (OrderPackageEntity) homeAllOrder.getOrderList().get(groupPosition);
			bindGroupView(holder, groupPosition);
		}

		return convertView;
	}

	public void bindGroupView(GroupViewHolder holder, int groupPosition) {
		if (holder.orderPackage != null) {
			Resources res = context.getResources();

			// Reset to the main colour, because updateActionButton greys the name for unbound
			// packages and the row may be reused.
			holder.nameView.setTextColor(res.getColor(R.color.text_main_color));
			holder.nameView.setText(holder.orderPackage.getShowName());
			holder.memoView.setText(res.getString(R.string.home_order_app_memo_text,
					holder.orderPackage.getSecondShowName(), holder.orderPackage.getFlowBalanceString(),
					holder.orderPackage.getPackageSizeString()));
			holder.statusView.setText(FlowUtils.getOrderStatusText(context, 
																   holder.orderPackage.getOrderStatus(), 
																   holder.orderPackage.getEndTime()));
			// Order status 3 is grey, 2 uses the theme colour, and every other value is red.
			if (holder.orderPackage.getOrderStatus() == 3) {
				holder.statusView.setTextColor(res.getColor(R.color.gray_color));
			} else if (holder.orderPackage.getOrderStatus() == 2) {
				holder.statusView.setTextColor(res.getColor(R.color.app_theme_color));
			} else {
				holder.statusView.setTextColor(res.getColor(R.color.red_color));
			}

			// Cleared before each bind so a recycled holder keeps no app or expand state from its
			// previous package.
			holder.expandable = false;
			holder.localApp = null;
			List<LocalAppEntity> localApps = holder.orderPackage.getBindAppList();
			if (localApps == null || localApps.isEmpty()) {
				holder.iconView.setImageResource(R.mipmap.local_app_unbind_icon);
				updateActionButton(holder, null);
			} else {
				// Type 2 is checked before the app count, so such a package expands even with one
				// bound app.
				if (holder.orderPackage.getType() == 2) {
					holder.iconView.setImageResource(R.mipmap.flow_lazy_logo_icon);
					holder.expandable = true;
				} else if (localApps.size() > 1) {
					holder.iconView.setImageResource(R.mipmap.flow_multi_logo_icon);
					holder.expandable = true;
				} else {
					holder.localApp = localApps.get(0);
					holder.iconView.setImageDrawable(holder.localApp.getIcon(context));

					updateActionButton(holder, holder.localApp);
				}
			}

			// INVISIBLE keeps the button's space so the layout stays aligned. The arrow points
			// down only while the stored list view reports this group expanded.
			if (holder.expandable) {
				holder.actionBar.setVisibility(View.INVISIBLE);
				holder.arrowView.setVisibility(View.VISIBLE);

				if (expandableListView.isGroupExpanded(groupPosition)) {
					holder.arrowView.setImageResource(R.mipmap.common_item_arrow_down);
				} else {
					holder.arrowView.setImageResource(R.mipmap.common_item_arrow_right);
				}
			} else {
				holder.actionBar.setVisibility(View.VISIBLE);
				holder.arrowView.setVisibility(View.GONE);
			}

			// The action button is hidden when the single app is this application's own package.
			if (holder.localApp != null 
					&& TextUtils.equals(holder.localApp.getPackageName(), context.getPackageName())) {
				holder.actionBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View getChildView(int groupPosition,
							 int childPosition,
							 boolean isLastChild,
							 View convertView,
							 ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder(LayoutInflater.from(context), parent);
			convertView = holder.convertView;
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		if (holder != null) {
			holder.orderPackage = (OrderPackageEntity) homeAllOrder.getOrderList().get(groupPosition);
			holder.localApp = (LocalAppEntity) holder.orderPackage.getBindAppList().get(childPosition);
			holder.expandable = false;
			// Made visible again, because a recycled row may have been hidden by the own-package
			// check below.
			holder.actionBar.setVisibility(View.VISIBLE);
			
			bindChildView(holder);
			
			if (holder.localApp != null 
					&& TextUtils.equals(holder.localApp.getPackageName(), context.getPackageName())) {
				holder.actionBar.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	public void bindChildView(ChildViewHolder holder) {
		if (holder.localApp != null) {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.text_main_color));
			holder.nameView.setText(holder.localApp.getAppName());

			Drawable icon = holder.localApp.getIcon(context);
			// setCompoundDrawables draws nothing without bounds, so the icon is given a
			// small_app_icon_size square first.
			icon.setBounds(0,
						   0,
						   context.getResources().getDimensionPixelSize(R.dimen.small_app_icon_size),
						   context.getResources().getDimensionPixelSize(R.dimen.small_app_icon_size));
			holder.nameView.setCompoundDrawables(icon, null, null, null);
			
			updateActionButton(holder, holder.localApp);
		}
	}
	
	/**
	 * Clickability is reset first, then each case sets text and progress. Null or status 1 shows
	 * the bind prompt with a greyed name. Status 0, or 2 with no URL, shows the action text;
	 * neither of these is clickable. Status 2 with a URL shows download, and 3 shows install.
	 * Status 4 shows the saved progress with continue, and 5 shows the progress as text, such as
	 * 42 becoming "42%". Other values keep the text from the row's previous bind.
	 */
	public void updateActionButton(BaseViewHolder holder, LocalAppEntity localApp) {
		holder.actionBar.setClickable(true);
		Resources res = context.getResources();
		
		if (localApp == null) {
			// 未绑定的应用不可点击，仅提示绑定
			holder.nameView.setTextColor(res.getColor(R.color.text_third_color));
			holder.actionBar.setClickable(false);
			holder.actionBar.setText(res.getString(R.string.home_order_app_bind_text));
			holder.actionBar.setProgress(0);
		} else {
			switch (localApp.getStatus()) {
				case 0:
					holder.actionBar.setClickable(false);
					holder.actionBar.setText(res.getString(R.string.home_order_app_action_text));
					holder.actionBar.setProgress(0);
					break;
				case 1:
					// 未绑定的应用不可点击，仅提示绑定
					holder.nameView.setTextColor(res.getColor(R.color.text_third_color));
					holder.actionBar.setClickable(false);
					holder.actionBar.setText(res.getString(R.string.home_order_app_bind_text));
					holder.actionBar.setProgress(0);
					break;
				case 2:
					if (TextUtils.isEmpty(localApp.getDownloadUrl())) {
						holder.actionBar.setClickable(false);
						holder.actionBar.setText(res.getString(R.string.home_order_app_action_text));
						holder.actionBar.setProgress(0);
					} else {
						holder.actionBar.setText(res.getString(R.string.home_order_app_download_text));
						holder.actionBar.setProgress(0);
					}
					break;
				case 3:
					holder.actionBar.setText(res.getString(R.string.home_order_app_install_text));
					holder.actionBar.setProgress(0);
					break;
				case 4:
					holder.actionBar.setProgress(localApp.getProgress());
					holder.actionBar.setText(res.getString(R.string.home_order_app_continue_text));
					break;
				case 5:
					holder.actionBar.setProgress(localApp.getProgress());
					holder.actionBar.setText(localApp.getProgress() + "%");
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Status 3 goes to onAppSelected, 4 or 2 to onAppToggled(true), and 5 to onAppToggled(false);
	 * other statuses or null arguments do nothing.
	 */
	private void dispatchAppClick(OrderPackageEntity orderPackage, LocalAppEntity localApp) {
		if (orderPackage != null && localApp != null) {
			if (localApp.getStatus() == 3) {
				if (listener != null) {
					listener.onAppSelected(localApp);
				}
			} else if (localApp.getStatus() == 4 
					|| localApp.getStatus() == 2) {
				if (listener != null) {
					listener.onAppToggled(true, localApp);
				}
			} else if (localApp.getStatus() == 5) {
				if (listener != null) {
					listener.onAppToggled(false, localApp);
				}
			}
		}
	}

	/**
	 * Fields shared by group and child rows, so updateActionButton and dispatchAppClick work on
	 * either kind.
	 */
	public abstract class BaseViewHolder {
		public OrderPackageEntity orderPackage;
		public LocalAppEntity localApp;
		/**
		 * True only for a group row whose package shows children.
		 */
		public boolean expandable;

		public View convertView;
		public FCDownloadBar actionBar;
		public TextView nameView;
	}

	public class GroupViewHolder extends BaseViewHolder {
		public ImageView arrowView;
		public ImageView iconView;
		public TextView memoView;
		public TextView statusView;

		public GroupViewHolder(LayoutInflater inflater, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.home_order_app_item, null);
			convertView.setTag(this);

			iconView = (ImageView) convertView.findViewById(R.id.user_app_icon_iv);
			nameView = (TextView) convertView.findViewById(R.id.user_app_name_tv);
			actionBar = (FCDownloadBar) convertView.findViewById(R.id.user_app_action_pb);
			actionBar.setTag(this);
			memoView = (TextView) convertView.findViewById(R.id.user_app_memo_tv);
			statusView = (TextView) convertView.findViewById(R.id.user_app_status_tv);
			arrowView = (ImageView) convertView.findViewById(R.id.user_app_arrow_iv);
			
			// Reads the package bound at click time. No apps selects the package, one app
			// dispatches by its status, and several apps pass the whole list to onAppsLoaded.
			actionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<LocalAppEntity> localApps = orderPackage.getBindAppList();
					if (localApps == null || localApps.isEmpty()) {
						if (listener != null) {
							listener.onPackageSelected(orderPackage);
						}
					} else if (localApps.size() == 1) {
						dispatchAppClick(orderPackage, localApps.get(0));
					} else {
						if (listener != null) {
							listener.onAppsLoaded(localApps);
						}
					}
				}
			});
		}
	}

	public class ChildViewHolder extends BaseViewHolder {
		public ChildViewHolder(LayoutInflater inflater, View parent) {
			convertView = inflater.inflate(R.layout.home_binded_app_item, null);
			nameView = (TextView) convertView.findViewById(R.id.binded_app_name_tv);
			actionBar = (FCDownloadBar) convertView.findViewById(R.id.binded_app_action_pb);
			// The tag lets onChildClick find this holder from the clicked row view.
			convertView.setTag(this);
			
			actionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the package and app last assigned by getChildView for this row.
					dispatchAppClick(orderPackage, localApp);
				}
				
			});
		}
	}
}
