/*
 * Requests the details of one order, then formats the size, balance and bound apps on the parsed
 * entity. requestOrderDetail stores the order ID before sending, and parseResponse copies that ID
 * onto the entity, so the ID comes from the request rather than the reply. When the order status
 * is 3, the used and remaining flow are replaced with figures from the application's VPN monitor
 * for that order.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.OrderDetailPackageEntity;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.vpn.ICGProxyMonitor;
import com.cn21.lib.log.Logger;
import com.google.gson.reflect.TypeToken;

/**
 * 订单详情网络请求
 */
public abstract class OrderDetailRequest extends BaseRequest<OrderDetailPackageEntity> {
    //请求的订单ID
    private String orderId;

    public OrderDetailRequest(Activity context) {
        super(context);
    }

    @Override
    protected DetailResponse<OrderDetailPackageEntity> parseResponse(String response) {
        DetailResponse<OrderDetailPackageEntity> resultEntity = parseWithType(response,
                new TypeToken<OrderDetailPackageEntity>() { }.getType());
        if (resultEntity.getDetail() != null) {
            OrderDetailPackageEntity orderDetailPackage = resultEntity.getDetail();
            // This must be set before syncMonitorUsage runs, because that method looks up the
            // monitor by the entity's order ID.
            orderDetailPackage.setOrderId(orderId);
            orderDetailPackage.setFlowBalanceString(
                    FlowUtils.formatFlowSizeCompact(orderDetailPackage.getFlowBalance()));

            //同步定向流量消耗
            if (orderDetailPackage.getOrderStatus() == 3) {
                // This runs after the balance string is first formatted, and it rewrites that
                // string if the monitor has figures for the order.
                syncMonitorUsage(orderDetailPackage);
            }

            orderDetailPackage.setPackageSizeString(
                    FlowUtils.formatFlowSize(orderDetailPackage.getPackageSize()));
            orderDetailPackage.setBindAppList(FlowUtils.parseBindApps(
                    context, orderDetailPackage.getBindApps(), orderDetailPackage.getBindAppNames(),
                    null, null, null, true));
            FlowUtils.setPackageDisplayNames(context, orderDetailPackage);
        }

        return resultEntity;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * 根据订单ID，发送订单详情请求
     * @param orderId 订单ID
     */
    public void requestOrderDetail(String orderId) {
        // The ID is kept for parseResponse, so it must be set before execute.
        this.orderId = orderId;
        execute("/vpn/api/v1/getOrderDetail.do",
                NetworkController.getInstance(context).buildUrl("/vpn/api/v1/getOrderDetail.do"),
                "orderId=" + orderId);
    }

    /**
     * 同步订单详情的定向流量消耗
     * @param orderDetailPackage 订单详情中的套餐
     */
    private void syncMonitorUsage(OrderDetailPackageEntity orderDetailPackage) {
        try {
            FlowControlApplication flowControlApp;
            // Both branches reach the application object. If that object is not a
            // FlowControlApplication, the cast throws ClassCastException, the catch below logs it,
            // and the server values stay.
            if (context instanceof Activity) {
                flowControlApp = (FlowControlApplication) ((Activity) context).getApplication();
            } else {
                flowControlApp = (FlowControlApplication) context.getApplicationContext();
            }

            ICGProxyMonitor.OrderMonitor orderMonitor =
                    flowControlApp.getVpnMonitor().getOrderMonitor(orderDetailPackage.getOrderId());
            // When there is no monitor for the order, the server values stay. Otherwise each
            // monitor value is divided by 1024 and cast to int, so 5120 becomes 5 and 1500 becomes
            // 1.
            if (orderMonitor != null) {
                //订单中已经使用的流量
                orderDetailPackage.setDayUsed((int) (orderMonitor.getUsedFlow() / 1024));
                //订单中剩余的流量
                orderDetailPackage.setFlowBalance((int) (orderMonitor.getRemainFlow() / 1024));
                orderDetailPackage.setFlowBalanceString(
                        FlowUtils.formatFlowSizeCompact(orderDetailPackage.getFlowBalance()));
            }
        } catch (Exception ex) {
            Logger.logWithException("同步订单详情的定向流量消耗发生异常", ex);
        }
    }
}
