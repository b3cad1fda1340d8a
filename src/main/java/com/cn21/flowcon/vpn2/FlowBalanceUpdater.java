/*
 * Runnable that applies a VPN flow balance report from a Bundle to the home screen. It passes the
 * month remain and day used strings to the fragment header when both are present. It then parses
 * each flow list entry into an order id to balance map and writes each balance onto the order
 * group with that id in the adapter. If the fragment is showing, it also rewrites the memo text of
 * visible group rows whose order id is in the map, so those rows change without a full adapter
 * refresh.
 */
package com.cn21.flowcon.vpn2;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.home.HomeFragment;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.lib.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowBalanceUpdater implements Runnable{
    private HomeFragment fragment;
    private ExpandableListView listView;
    private Bundle data;
    
    public FlowBalanceUpdater(HomeFragment fragment, ExpandableListView listView, Bundle data){
        this.fragment = fragment;
        this.listView = listView;
        this.data = data;
    }

    @Override
    public void run() {
        if(fragment == null || listView == null || data == null){
            return;
        }
        // Without an adapter nothing is applied, header included.
        HomeOrderAdapter adapter = (HomeOrderAdapter)listView.getExpandableListAdapter();
        if (adapter != null) {
            String monthSurplus = data.getString("vpn_data_month_remain");
            String daySurplus = data.getString("vpn_data_day_used");
            ArrayList<String> flowList = data.getStringArrayList("vpn_data_flow_list");
            if (monthSurplus != null && daySurplus != null) {
                // 更新表头数据
                fragment.changeHeaderData(monthSurplus, daySurplus);
            }
            if (flowList != null) {
                HashMap<String, String> flowMap = new HashMap<String, String>();
                for (String flow : flowList) {
                    // Each entry is split on a literal '|' (escaped for the regex); field 3 is the
                    // order id and field 5 the balance, so an entry needs at least six fields. For
                    // "a|b|c|O1|d|20M" the map gets O1 to 20M; a later entry with the same id
                    // overwrites the earlier one.
                    String[] temp = flow.split("\\|");
                    // 将订单id与流量对应
                    flowMap.put(temp[3], temp[5]);
                }
                // 用hashMap中的流量更新每个订单的数据
                int group = adapter.getGroupCount();
                // Group entities are updated first, so rows drawn later by the adapter also show
                // the new balance.
                for (int i = 0; i < group; i++) {
                    OrderPackageEntity ordered = (OrderPackageEntity)adapter.getGroup(i);
                    if (ordered != null) {
                        String flowString = flowMap.get(ordered.getOrderId());
                        if (flowString != null) {
                            ordered.setFlowBalanceString(flowString);
                        }
                    }
                }
                if(fragment.isShowed()){
                    // 只更新当前显示的item
                    int start = listView.getFirstVisiblePosition();
                    int count = listView.getCount();
                    int end = listView.getLastVisiblePosition();
                    // Only rows on screen are touched; position i maps to child i - start of the
                    // list view.
                    for (int i = start; i <= end; i++) {
                        // 确认项在当前显示范围内
                        if (i >= 0 && i < count) {
                            View view = listView.getChildAt(i - start);
                            if (view == null) {
                                Logger.logDebug("当前视图为空，不需要更新流量数据");
                            } else {
                                Object object = view.getTag();
                                // Only group rows carry a GroupViewHolder tag; child rows and
                                // untagged views are skipped.
                                if (object != null && object instanceof HomeOrderAdapter.GroupViewHolder) {
                                    HomeOrderAdapter.GroupViewHolder holder = (HomeOrderAdapter.GroupViewHolder)object;
                                    String flowString = flowMap.get(holder.orderPackage.getOrderId());
                                    if (flowString != null) {
                                        // The memo is formatted from the order's secondary name,
                                        // the new balance and the package size, in that order.
                                        holder.memoView.setText(fragment.getString(R.string.home_order_app_memo_text,
                                                holder.orderPackage.getSecondShowName(),
                                                flowString,
                                                holder.orderPackage.getPackageSizeString()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
}
