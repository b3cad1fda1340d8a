/*
 * Requests one page of the user's order history and prepares it for display. requestOrderList
 * remembers the page size it sent, and processOrderData uses that size to derive the page count
 * from the total. processOrderData then fills the display names, size text, year and month-day for
 * each order before sorting the list by order time.
 */
package com.cn21.flowcon.net;

import android.app.Activity;

import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.OrderPage;
import com.cn21.flowcon.util.DateUtil;
import com.cn21.flowcon.util.FlowUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 订单历史网络请求
 */
public abstract class OrderListRequest extends BaseRequest<OrderPage> {

    //订单历史的参数
    private final String pageNoParam = "pageNo=";
    private final String pageSizeParam = "pageSize=";
    private final String orderFilterParam = "orderFilter=";

    //订单历史的URL
    private final String orderListUrl = "/vpn/api/v1/getOrderList.do";

    /**
     * This default is used only if parseResponse runs before any requestOrderList call, and it
     * must be non-zero for the page arithmetic to work.
     */
    private int requestPageSize = 20;

    public OrderListRequest(Activity context) {
        super(context);
    }

    /**
     * 发起订单历史网络请求
     * @param pageNo 页码
     * @param pageSize 每页个数
     * @param type 已订购类型
     */
    public void requestOrderList(int pageNo, int pageSize, int type) {
        requestPageSize = pageSize;
        execute(orderListUrl, NetworkController.getInstance(context).buildUrl(orderListUrl),
                pageNoParam + pageNo, pageSizeParam + pageSize, orderFilterParam + type);
    }

    @Override
    protected DetailResponse<OrderPage> parseResponse(String response) {
        DetailResponse<OrderPage> resultEntity = parseWithType(response,
                new TypeToken<OrderPage>() { }.getType());
        // A null entity or a missing page is passed on as null, and processOrderData ignores it.
        processOrderData(resultEntity == null ? null : resultEntity.getDetail());
        return resultEntity;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    private void processOrderData(OrderPage orderPage) {
        if (orderPage == null) {
            return;
        }

        //计算所有页数，每页条数为请求的pageSize
        long hasPage = (orderPage.getTotal() % requestPageSize);
        long pages = orderPage.getTotal() / requestPageSize;
        if (hasPage != 0) {
            pages += 1;
        }
        orderPage.setPages((int) pages);
        //将订单列表按订单时间排序
        List<OrderPage.OrderItem> orderList = orderPage.getOrders();
        if (orderList != null) {
            for (OrderPage.OrderItem order : orderList) {
                FlowUtils.setHistoryDisplayNames(context, order);
                order.setSpecification(
                        FlowUtils.formatFlowSize(order.getPackageSize()));
                //计算订单年份
                Calendar calendar = DateUtil.parseCalendar(order.getOrderTime());
                // An order time that fails to parse leaves the year unset. The month-day text is
                // derived from the same time, parsed with the pattern yyyy-MM-dd HH:mm:ss.
                if (calendar != null) {
                    order.setOrderYear(calendar.get(Calendar.YEAR));
                }

                order.setOrderDate(DateUtil.formatDate(
                        "MM-dd", DateUtil.parseDate(
                                "yyyy-MM-dd HH:mm:ss", order.getOrderTime())));
            }

            // The page's own list is sorted in place, after every item's fields have been filled.
            Collections.sort(orderList, new Comparator<OrderPage.OrderItem>() {
                @Override
                public int compare(OrderPage.OrderItem lhs, OrderPage.OrderItem rhs) {
                    return DateUtil.compareDates(lhs.getOrderTime(), rhs.getOrderTime());
                }
            });
        }
    }
}
