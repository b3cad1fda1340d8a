/*
 * Requests the first page of up to 50 orders from the order list endpoint and keeps only orders
 * that pass the renewal rules. parseResponse returns just the envelope when resCode is not 10000,
 * and null on any parse error. Otherwise it converts the orders array with Gson and passes it
 * through selectRenewable, which also fills display fields on each order it keeps.
 */
package com.cn21.flowcon.net;

import android.app.Activity;
import android.text.TextUtils;

import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.util.DateUtil;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.lib.log.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 可续订订单列表请求：从失效订单中取出在续订期限（FC@reOrderTime天）内、可再次订购的订单
 */
public abstract class OrderListRequest2 extends BaseRequest<List<OrderPackageEntity>> {

    private final String orderListUrl = "/vpn/api/v1/getOrderList.do";

    public OrderListRequest2(Activity context) {
        super(context);
    }

    public void requestReOrderList() {
        // orderFilter 3: expired orders (see OrderHistoryActivity)
        execute(orderListUrl, NetworkController.getInstance(context).buildUrl(orderListUrl),
                "pageNo=1", "pageSize=50", "orderFilter=3");
    }

    @Override
    protected DetailResponse<List<OrderPackageEntity>> parseResponse(String response) {
        DetailResponse<List<OrderPackageEntity>> result = new DetailResponse<List<OrderPackageEntity>>();
        try {
            JSONObject json = new JSONObject(response);
            result.setResCode(json.optInt("resCode"));
            result.setResMsg(json.optString("resMsg"));
            // A non-success code returns with resCode and resMsg only; detail is left unset.
            if (result.getResCode() != 10000) return result;
            JSONObject detail = json.optJSONObject("detail");
            JSONArray orders = detail == null ? null : detail.optJSONArray("orders");
            // A missing detail or orders array gives null here, which selectRenewable turns into
            // an empty list, so success always carries a non-null list.
            List<OrderPackageEntity> all = orders == null ? null : new Gson().<List<OrderPackageEntity>>fromJson(
                    orders.toString(), new TypeToken<List<OrderPackageEntity>>() { }.getType());
            result.setDetail(selectRenewable(all));
        } catch (Exception ex) {
            Logger.logWithException("可续订订单列表转换发生异常", ex);
            return null;
        }
        return result;
    }

    // The same rule as OrderProxyMonitor.updateRenewList: flow used up (6) within reOrderTime days
    // of flowExhaustTime, or expired (5) 1..reOrderTime days ago; trial orders are never renewed.
    private List<OrderPackageEntity> selectRenewable(List<OrderPackageEntity> orders) {
        List<OrderPackageEntity> renewList = new ArrayList<>();
        if (orders == null) return renewList;
        AppConfig config = new FlowCache(context).loadConfig();
        // With no saved config the window is 5 days.
        int reOrderTime = config == null ? 5 : config.getReOrderTime();
        String now = DateUtil.formatNow();
        for (OrderPackageEntity order : orders) {
            if (order == null || order.getUserLevel() == 1 || TextUtils.isEmpty(order.getId())) continue;
            // Status 6 counts days from consumeTime, status 5 from endTime, and any other status
            // gets -1 and is skipped. With reOrderTime 5, status 5 ended 0 days ago is skipped, 3
            // days ago kept, 6 skipped; status 6 at 0 days is kept.
            int days = order.getOrderStatus() == 6 ? DateUtil.daysBetween(order.getConsumeTime(), now)
                    : order.getOrderStatus() == 5 ? DateUtil.daysBetween(order.getEndTime(), now) : -1;
            if (days < 0 || days > reOrderTime || (order.getOrderStatus() == 5 && days == 0)) continue;
            boolean same = false;
            // An order with the same id and the same bindApps string as one already kept is a
            // duplicate; the first in response order wins.
            for (OrderPackageEntity kept : renewList) {
                same |= TextUtils.equals(kept.getId(), order.getId()) && TextUtils.equals(kept.getBindApps(), order.getBindApps());
            }
            if (same) continue;
            // Display fields are set only on kept orders, changing the parsed objects in place.
            order.setPackageSizeString(FlowUtils.formatFlowSize(order.getPackageSize()));
            order.setBindAppList(FlowUtils.parseBindApps(context, order.getBindApps(), order.getBindAppNames(),
                    null, null, null, true));
            FlowUtils.setPackageDisplayNames(context, order);
            renewList.add(order);
        }
        return renewList;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }
}
