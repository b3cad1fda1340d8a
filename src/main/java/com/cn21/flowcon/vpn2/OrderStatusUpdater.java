/*
 * Runnable that applies an order status change reported by the VPN side. It finds the group whose
 * order id matches, sets its status, and for status 6 stamps the consume time and flags the home
 * order data for renewal. It saves the home order list to FlowCache for the fragment's user, then
 * removes the entry from that list unless the status is 2 or 3. Whenever an order id is given,
 * matched or not, it asks the fragment to refresh through updateByVpn.
 */
package com.cn21.flowcon.vpn2;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ExpandableListView;

import com.cn21.flowcon.activity.home.HomeFragment;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.model.HomeAllOrderEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.util.DateUtil;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.lib.log.Logger;

import java.util.List;

public class OrderStatusUpdater implements Runnable{
    private HomeFragment fragment;
    private ExpandableListView listView;
    private Bundle data;
    
    public OrderStatusUpdater(HomeFragment fragment, ExpandableListView listView, Bundle data){
        this.fragment = fragment;
        this.listView = listView;
        this.data = data;
    }

    @Override
    public void run() {
        if(fragment == null || listView == null || data == null){
            return;
        }
        HomeOrderAdapter adapter = (HomeOrderAdapter)listView.getExpandableListAdapter();
        if (adapter != null) {
            String orderId = data.getString("vpn_data_order_id");
            int orderStatus = data.getInt("vpn_data_order_status");
            // A missing or empty order id means nothing is updated and no refresh is requested.
            if (!TextUtils.isEmpty(orderId)) {
                // 需要更新数据
                Logger.logDebug("由于vpn的处理，订单状态更新了，重新更改首页订单列表数据");
                int group = adapter.getGroupCount();
                for (int i = 0; i < group; i++) {
                    OrderPackageEntity pack = (OrderPackageEntity)adapter.getGroup(i);
                    if (pack != null && TextUtils.equals(orderId, pack.getOrderId())) {
                        pack.setOrderStatus(orderStatus);
                        HomeAllOrderEntity orderEntity = adapter.getHomeAllOrder();
                        if (orderStatus == 6) {
                            pack.setConsumeTime(DateUtil.formatNow());
                            if (orderEntity != null) {
                                // 有订单完成，需要刷新首页订单列表数据
                                orderEntity.setRenew(true);
                            }
                        }
                        // 更新缓存中的订单列表
                        List<OrderPackageEntity> sourceList = orderEntity == null ? null
                                : orderEntity.getOrderList();
                        // Saving happens before the removal below, so the list as saved still
                        // contains this order with its new status; a null list is passed when the
                        // adapter has no home order data.
                        new FlowCache(fragment.getContext()).saveLastOrders(fragment.getUser(), sourceList);
                        if (sourceList != null && orderStatus != 2 
                                && orderStatus != 3) {
                            Logger.logDebug("删除指定的订单："
                                    + pack.getOrderId() + ""
                                    + "," + pack.getOrderStatus());
                            // Removal uses the group index i as the position in the source list.
                            sourceList.remove(i);
                        }
                        // Only the first group with this id is changed.
                        break;
                    }
                }
                fragment.updateByVpn();
            }
        }
    }
}
