/*
 * Keeps the inherited per-order and per-app monitor caches in step with the platform's list of
 * valid orders. parseResponse turns the API reply into a DetailResponse. It uses parseOrders and
 * mergeRecentOrder to keep one entry per order id or bound-app set, and on all-orders requests
 * updateRenewList refreshes the stored last-order and renewable-order lists. handleOrderResponse
 * then walks the parsed orders, creating or refreshing OrderMonitor and AppMonitor entries and
 * marking each one up to date. Two sweeps follow that total the flow figures, close or drop
 * entries not seen this time, and clear every mark for the next call. An empty orderId means a
 * request for all orders; only such requests set the home totals and save the flow-record flag.
 */
package com.cn21.flowcon.service;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.model.AppConfig;
import com.cn21.flowcon.model.DetailResponse;
import com.cn21.flowcon.model.HomeAllOrderEntity;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.util.DateUtil;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.vpn.ICGProxyMonitor;
import com.cn21.flowcon.vpn.VpnApiClient;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义代理监控类，根据平台返回的有效订单更新订单与APP的监控缓存
 */
public class OrderProxyMonitor extends ICGProxyMonitor {
    /**
     * Result of the most recent handleOrderResponse call, replaced on every call including failed
     * ones. By the time callers read it, its order list has had entries removed and fields such as
     * status, balance and day usage rewritten from the cache.
     */
    private DetailResponse<HomeAllOrderEntity> responseEntity;

    public DetailResponse<HomeAllOrderEntity> getResponseEntity() {
        return responseEntity;
    }

    /**
     * True as soon as one cached monitor has status 3 or 2, the two statuses the rest of this
     * class treats as valid; null monitors are skipped. It shares the instance lock with
     * handleOrderResponse, so the two do not interleave.
     */
    @Override
    protected synchronized boolean hasActiveOrder() {
        Iterator<Map.Entry<String, OrderMonitor>> it = orderIterator();
        while(it.hasNext()) {
            OrderMonitor monitor = it.next().getValue();
            if (monitor != null && (monitor.getOrderStatus() == 3 || monitor.getOrderStatus() == 2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String toKbString(long flowSize) {
        // Same formatter used for every size string set in handleOrderResponse.
        return FlowUtils.formatFlowSize(flowSize);
    }

    @Override
    public synchronized void handleOrderResponse(Context context, VpnApiClient.ApiResponse response, String orderId) {
        // An empty or null orderId marks an all-orders request. Only then are old orders closed or
        // deleted, every old app entry removed, the home totals set and the time flag saved.
        boolean isForAll = TextUtils.isEmpty(orderId);
        responseEntity = parseResponse(context, response, orderId);
        // 请求失败时清除该订单的标记
        if(responseEntity.getResCode() != 10000) {
            OrderMonitor monitor = getOrderMonitor(orderId);
            if (monitor != null) monitor.clearFlagged();
            return ;
        }

        FlowControlApplication ctx = (FlowControlApplication) context;
        // storage is also used at the end to save flag 1 for the user. Once that flag is saved,
        // isTimeFlagToday decides whether later calls keep the locally tracked usage instead of
        // the platform's.
        FlowCache storage = new FlowCache(context);
        // 是否使用本机记录的流量消耗
        boolean useLocalUsed = storage.isTimeFlagToday(1, ctx.getCurrentUser());
        // 是否存在新增的，不在缓存中的APP
        boolean hasNewApp = false;
        // On success parseResponse always sets a detail, but its order list stays null when the
        // reply had no orders array, which sends control to the else branch.
        HomeAllOrderEntity entity = responseEntity.getDetail();
        if (entity != null && entity.getOrderList() != null
                && !entity.getOrderList().isEmpty()) {
            // 获取更新本地缓存中的各订单信息，去除非生效的表显示校验的订单信息
            for (Iterator<OrderPackageEntity> iterator =
                    entity.getOrderList().iterator(); iterator.hasNext();) {
                OrderPackageEntity item = iterator.next();
                if (item == null) {
                    Logger.logDebug("自定义代理监控类轮询到空的订单实体");
                    continue;
                }
                // 设置订单流量大小描述
                item.setPackageSizeString(FlowUtils.formatFlowSize(item.getPackageSize()));
                // 根据订单期限判断是否为已过期
                if (item.getOrderStatus() == 3) {
                    // Status 3 orders whose end time is today or already past become 5. The
                    // balance check below then overrides any status, so an expired order with no
                    // balance left ends as 6.
                    int leaveDays = DateUtil.daysUntil(item.getEndTime());

                    if (leaveDays <= 0) {
                        Logger.logDebug("当前订单：" + item.getOrderId()
                                + "距离过期时间天数：" + leaveDays);
                        item.setOrderStatus(5);
                    }
                }

                // 没有流量余额则设置为使用完
                if (item.getFlowBalance() <= 0) {
                    Logger.logDebug("订单：" + item.getOrderId() + "的剩余流量小于等于0，所以设置为使用完");
                    item.setOrderStatus(6);
                }
                // 尝试获取订单缓存信息
                OrderMonitor monitorInfo = getOrderMonitor(item.getOrderId());

                // A new monitor takes the platform's figures scaled by 1024, e.g. dayUsed 3 and
                // flowBalance 500 give 3072 and 512000, plus the status as adjusted above.
                if (monitorInfo == null) {
                    // 新订单
                    monitorInfo = new OrderMonitor(item.getOrderId(), item.getName());
                    monitorInfo.setUsedFlow(item.getDayUsed() * 1024L);
                    monitorInfo.setRemainFlow(item.getFlowBalance() * 1024L);
                    monitorInfo.setOrderStatus(item.getOrderStatus());
                    putOrderMonitor(item.getOrderId(), monitorInfo);
                } else {
                    // 旧订单，根据本地缓存设置流量消耗
                    Logger.logDebug("缓存里的订单信息（" + monitorInfo.getOrderId() + "):"
                            + monitorInfo.getUsedFlow());

                    // With local usage in effect, the platform figure is replaced from the
                    // monitor, e.g. a cached 2048 gives dayUsed 2 after integer division.
                    if (useLocalUsed) {
                        item.setDayUsed((int)(monitorInfo.getUsedFlow() / 1024L));
                    } else {
                        // 保存平台返回的流量信息
                        monitorInfo.setUsedFlow(item.getDayUsed() * 1024L);
                    }
                    // Once an order is cached, its balance always comes from the monitor and never
                    // from the platform; the int cast truncates, so 1500 gives 1.
                    item.setFlowBalance((int)(monitorInfo.getRemainFlow() / 1024L));

                    // A cached status other than 2 wins over the platform. A 5 or 6 set earlier,
                    // or an 8 set by the sweep below, sticks even if the platform still reports 3.
                    if (monitorInfo.getOrderStatus() == 2) {
                        // 本地缓存的订单状态为2时，以平台返回的状态为准
                        monitorInfo.setOrderStatus(item.getOrderStatus());
                    } else {
                        // 其他情况以本地缓存的订单状态为准
                        item.setOrderStatus(monitorInfo.getOrderStatus());
                    }
                }

                // 设置订单流量余额描述
                item.setFlowBalanceString(FlowUtils.formatFlowSize(monitorInfo.getRemainFlow()));
                // 更新订单缓存的代理信息
                monitorInfo.updateOrderDetails(item.getOrderStatus(),
                        item.getProxyDomain(), item.getProxyPort(), item.getProxyKey());
                // 设置订单是最新的
                monitorInfo.setUpToDate(true);

                // 只有正常状态的订单才更新绑定APP的缓存
                if (item.getOrderStatus() == 3) {
                    if (AppUtils.isDebuggable(context)) {
                    }

                    // Only status 3 orders bind apps, so apps of a status 2 order are left to the
                    // app sweep below.
                    if (item.getBindAppList() != null) {
                        for (LocalAppEntity appInfo : item.getBindAppList()) {
                            // Apps with uid 0 are keyed by package name and never set hasNewApp.
                            // Other apps are keyed by the uid as a decimal string. A first-seen
                            // uid sets hasNewApp, which ends up in setUpdated.
                            if (appInfo.getUid() == 0) {
                                // UID为0的APP，只以包名临时存储
                                AppMonitor appInfo1 = getAppMonitor(appInfo.getPackageName());
                                if (appInfo1 == null) {
                                    appInfo1 = new AppMonitor(0,
                                            appInfo.getPackageName(), appInfo.getAppName());
                                    putAppMonitor(appInfo.getPackageName(), appInfo1);
                                }
                                // A package-name entry is reassigned to whichever status 3 order
                                // lists it last in this pass.
                                appInfo1.setOrderId(item.getOrderId());
                                appInfo1.setUpToDate(true);
                            } else {
                                String uidString = Integer.toString(appInfo.getUid());
                                AppMonitor info = getAppMonitor(uidString);
                                if (info == null) {
                                    info = new AppMonitor(appInfo.getUid(),
                                            appInfo.getPackageName(), appInfo.getAppName());
                                    info.setOrderId(item.getOrderId());
                                    info.setUidString(uidString);
                                    hasNewApp = true;
                                    putAppMonitor(uidString, info);
                                } else {
                                    info.setOrderId(item.getOrderId());
                                    // 重新允许弹通知
                                    info.setNotificationShown(false);
                                }
                                info.setUpToDate(true);
                            }
                        }
                    }
                } else if (item.getOrderStatus() != 2) {
                    // Orders in any status except 3 and 2 are dropped from the list the caller
                    // sees. Their monitor is marked old so the sweep treats it like an order the
                    // platform did not return. Status 2 orders stay listed but bind no apps.
                    Logger.logDebug("自定义代理监控类轮询过程中订单："
                            + item.getOrderId() + "状态：" + item.getOrderStatus() + "，无法添加到首页展示列表中");
                    iterator.remove();
                    monitorInfo.setUpToDate(false);
                }
            }
        } else {
            // 请求操作成功但是没有订单时需要清除标记
            Logger.logDebug("首页有效订单列表为空，无法更新自定义代理监控类");
            OrderMonitor monitor = getOrderMonitor(orderId);

            if (monitor != null) monitor.clearFlagged();
        }

        // 处理首页没有返回的订单或者空订单
        long monthRemains = 0L;
        // The totals cover monitors refreshed in this call. With local usage in effect, old
        // monitors still add their used flow but not their balance.
        long dayUsed = 0L;

        for (Iterator<Map.Entry<String, OrderMonitor>> iterator = orderIterator();
             iterator.hasNext();) {
            OrderMonitor info = iterator.next().getValue();

            if (info != null) {
                // An old monitor is kept when local usage is in effect and is closed with status 8
                // only on an all-orders request. Otherwise it is deleted, again only on an
                // all-orders request, so a single-order request leaves other orders' monitors in
                // place.
                if (info.isUpToDate()) {
                    monthRemains += info.getRemainFlow();
                    dayUsed += info.getUsedFlow();
                } else {
                    // 过期订单
                    if (useLocalUsed) {
                        dayUsed += info.getUsedFlow();
                        if (isForAll) {
                            // 是全部的请求，缓存中的旧订单设置为关闭
                            Logger.logDebug("订单" + info.getOrderId() + "是旧的，设置为关闭");
                            info.setOrderStatus(8);
                        }
                    } else {
                        if (isForAll) {
                            // 不用本地记录的流量消耗时，全部请求需要清除无效订单的缓存
                            Logger.logDebug("订单" + info.getOrderId() + "是旧的，要删除");
                            iterator.remove();
                        }
                    }
                }
                // Clearing the mark on each surviving monitor means the next call must see an
                // order again to count it as current.
                info.setUpToDate(false);
            } else {
                iterator.remove();
            }
        }

        // 清除过期的APP缓存
        for (Iterator<Map.Entry<String, AppMonitor>> iterator = appIterator();
             iterator.hasNext();) {
            AppMonitor info = iterator.next().getValue();

            if (info != null) {
                // An app entry not refreshed in this call is removed when the request covers all
                // orders or the app belongs to the requested order. Apps bound to other orders
                // survive a single-order request.
                if (!info.isUpToDate() && (TextUtils.isEmpty(orderId)
                        || TextUtils.equals(info.getOrderId(), orderId))) {
                    // 不是最新的且属于本次请求范围则移除
                    iterator.remove();
                }

                info.setUpToDate(false);
            } else {
                iterator.remove();
            }
        }

        // 只有全部的请求才设置流量消耗与余额描述
        if (isForAll && entity != null) {
            // Totals are formatted from the byte sums above, e.g. two monitors with 1024 used each
            // give the formatted text for 2048.
            entity.setDayUsedString(FlowUtils.formatFlowSize(dayUsed));
            entity.setMonthRemainString(FlowUtils.formatFlowSize(monthRemains));
        }

        // 更新保存流量消耗记录标记
        if (!useLocalUsed && isForAll) {
            // Saved only after a pass that took the platform's usage. Later all-orders calls that
            // find the flag switch to the locally tracked usage.
            storage.saveTimeFlag(1, ctx.getCurrentUser());
        }

        // 是否有新的应用添加进去
        response.setUpdated(hasNewApp);
    }

    /**
     * 解析平台返回的有效订单集合Response
     */
    public DetailResponse<HomeAllOrderEntity> parseResponse(Context context,
                                                            VpnApiClient.ApiResponse response, String orderId) {
        // The result code is 10000 on success and -2 on network error. It is -1 when there is no
        // response or an exception is thrown, and otherwise the platform's own code and message.
        // handleOrderResponse treats anything but 10000 as failure.
        DetailResponse<HomeAllOrderEntity> responseDetailEntity = new DetailResponse<>();
        try {
            if(response.isSuccess()) {
                responseDetailEntity.setResCode(10000);
                // 只需要保存有效订单列表
                HomeAllOrderEntity homeOrderEntity = new HomeAllOrderEntity();
                // The detail is set even when the reply lacks a detail or orders array, leaving an
                // entity whose order list is null.
                responseDetailEntity.setDetail(homeOrderEntity);

                JSONObject resultJson = response.getJson();
                JSONObject detailJson = resultJson.optJSONObject("detail");
                if(detailJson != null) {
                    // 获取平台返回的有效订单数据集合
                    JSONArray jsonArray = detailJson.optJSONArray("orders");
                    if(jsonArray != null) {
                        Logger.logDebug("平台返回的有效订单JsonArray不为空，转化为订单实体列表");
                        homeOrderEntity.setOrderList(new ArrayList<OrderPackageEntity>(
                                jsonArray.length()));
                        parseOrders(context, jsonArray, homeOrderEntity.getOrderList());
                    }
                }
                // 只有全部的请求才需要保存并更新续订提醒的订单列表
                if (TextUtils.isEmpty(orderId)) updateRenewList(context, homeOrderEntity);
            } else if(response.isNetworkError()) {
                responseDetailEntity.setResCode(-2);
                responseDetailEntity.setResMsg(context.getString(R.string.loading_net_fail_text));
            } else if(response.isNoResponse()) {
                responseDetailEntity.setResCode(-1);
                responseDetailEntity.setResMsg(context.getString(R.string.loading_platform_fail_text));
            } else {
                responseDetailEntity.setResCode(response.getResCode());
                responseDetailEntity.setResMsg(response.getResMsg());
            }
        } catch (Exception ex) {
            // Any exception, including one from parsing orders or updating the renew list, turns
            // the whole result into -1 and discards orders already parsed.
            Logger.logWithException("请求平台有效订单数据失败", ex);
            responseDetailEntity.setResCode(-1);
            responseDetailEntity.setResMsg(context.getString(R.string.loading_platform_fail_text));
        }
        return responseDetailEntity;
    }

    private void mergeRecentOrder(List<OrderPackageEntity> responseList, OrderPackageEntity recentOrder) {
        // Only status 3 or 2 orders are ever added, so parseOrders drops orders in any other
        // status. A list entry matches when it shares the order id or the exact bindApps string.
        if (recentOrder == null || responseList == null
                || (recentOrder.getOrderStatus() != 3
                && recentOrder.getOrderStatus() != 2)) {
            return ;
        }
        boolean containsReal = false;
        // Only the first match is compared. A positive compareDates of (existing, incoming)
        // removes the existing entry, and containsReal stays false, so the incoming order is
        // appended in its place. Zero or negative keeps the existing entry and drops the incoming
        // one. With no match at all the incoming order is simply appended.
        for (Iterator<OrderPackageEntity> iterator = responseList.iterator(); iterator.hasNext(); ) {
            OrderPackageEntity responseOrder = iterator.next();
            if (!TextUtils.equals(responseOrder.getOrderId(), recentOrder.getOrderId())
                    && !TextUtils.equals(responseOrder.getBindApps(), recentOrder.getBindApps())) continue;
            // 比较两个订单的下单时间
            long responseCreateTime = DateUtil.compareDates(responseOrder.getOrderTime(),
                    recentOrder.getOrderTime());
            // 根据比较结果只保留其中一条
            if (responseCreateTime > 0) {
                Logger.logDebug("订单：" + recentOrder.getOrderId()
                        + "存在最新的，所以删除上一条旧的");
                iterator.remove();
            } else {
                containsReal = true;
            }
            break;
        }
        if (!containsReal) responseList.add(recentOrder);
    }

    /**
     * 从JSONArray中转化订单实体列表
     */
    private void parseOrders(Context context,
                             JSONArray jsonArray,
                             List<OrderPackageEntity> orderList) {
        // A null target list leaves nothing parsed. Each non-null array element is mapped with
        // Gson and given a bound-app list built from bindApps, bindAppNames and the raw appDownUrl
        // and appFileSize fields. It is then merged into the list; null elements are skipped.
        if(orderList != null) {
            Gson gson = new Gson();
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.optJSONObject(i);
                if(itemObject != null) {
                    OrderPackageEntity item = gson.fromJson(itemObject.toString(),
                            OrderPackageEntity.class);
                    // 创建绑定APP列表对象，并把详情的直链返回取出设置给相应的APP实体
                    item.setBindAppList(FlowUtils.parseBindApps(context,
                            item.getBindApps(), item.getBindAppNames(), null,
                            itemObject.optString("appDownUrl"),
                            itemObject.optString("appFileSize"), true));
                    FlowUtils.setPackageDisplayNames(context, item);

                    // 判断已经请求到的订单列表中是否已经有相同ID或相同绑定APP的订单
                    // 如果已经包含则只保留其中一条
                    mergeRecentOrder(orderList, item);
                }
            }

            // 按订单时间对订单列表进行排序
            Collections.sort(orderList, new Comparator<OrderPackageEntity>() {
                // Sorting runs after all merges, so the final order follows compareDates on
                // orderTime rather than the order of the reply.
                @Override
                public int compare(OrderPackageEntity lhs, OrderPackageEntity rhs) {
                    // 比较订单时间
                    return DateUtil.compareDates(lhs.getOrderTime(), rhs.getOrderTime());
                }
            });
        }
    }

    /**
     * 统计当前对比有最新缓存的续订列表，重新进行流量套餐信息保存
     */
    private void updateRenewList(Context context, HomeAllOrderEntity homeAllOrder) {
        // Reconciles two per-user lists in FlowCache. Renew entries now covered by a valid order
        // are dropped, and stored last orders no longer covered are added when they fall within
        // the configured reOrderTime window. The current list is then saved as the new last-order
        // list, so each all-orders call compares against the one before it.
        if (homeAllOrder != null) {
            FlowControlApplication curApp = (FlowControlApplication) context;
            LoginToken currentUser = curApp.getCurrentUser();
            FlowCache storage = new FlowCache(context);
            AppConfig appConfig = FlowUtils.loadConfig(context);
            List<OrderPackageEntity> lastOrderList = storage.loadLastOrders(currentUser);
            List<OrderPackageEntity> renewList = storage.loadRenewOrders(currentUser);
            if (renewList == null) renewList = new ArrayList<>(0);
            // 可续订列表中已经在当前有效订单列表中的订单移除
            for (Iterator<OrderPackageEntity> iterator = renewList.iterator();
                 iterator.hasNext();) {
                if (containsOrder(context, homeAllOrder.getOrderList(), iterator.next()))
                    iterator.remove();
            }
            // 从缓存的有效订单列表中找出已经过期或者已经消耗完的，又不在当前有效订单列表的
            if (lastOrderList != null) {
                for (OrderPackageEntity lastOrder : lastOrderList) {
                    if (lastOrder != null && !containsOrder(context,
                            homeAllOrder.getOrderList(), lastOrder)) {
                        // 判断订单是已消耗完且在续订期限内
                        if (lastOrder.getOrderStatus() == 6
                                && DateUtil.daysBetween(lastOrder.getConsumeTime(),
                                    DateUtil.formatNow()) <= appConfig.getReOrderTime()) {
                            Logger.logDebug("订单：" + lastOrder.getOrderId()
                                    + "已经消耗完且时间没有超出期限，列入可续订范围");
                            renewList.add(lastOrder);
                        } else {
                            // 判断订单是已过期且在续订期限内
                            int consumeDays = DateUtil.daysBetween(lastOrder.getEndTime(),
                                    DateUtil.formatNow());
                            // With reOrderTime 7, a daysBetween result of 1 to 7 from the end time
                            // qualifies, while 0 or 8 does not. Status 6 orders are first tested
                            // against their consume time with no lower bound, and fall back to
                            // this test when that fails.
                            if (consumeDays > 0 && consumeDays <= appConfig.getReOrderTime()) {
                                Logger.logDebug("订单：" + lastOrder.getOrderId()
                                        + "已经过期且没有超出期限，列入可续订范围");
                                renewList.add(lastOrder);
                            }
                        }
                    }
                }
            }
            // 设置首页是否有待续订的订单
            homeAllOrder.setRenew(!renewList.isEmpty());
            Logger.logDebug("首页是否有待续订订单：" + homeAllOrder.isRenew());
            // 保存缓存的订单列表为有效订单列表
            storage.saveLastOrders(currentUser, homeAllOrder.getOrderList());
            // 保存最终统计的可续订列表
            storage.saveRenewOrders(currentUser, renewList);
        }
    }

    /**
     * 判断某条订单是否在列表中
     * 当订单包含的APP都在列表中，则表示该订单是同类型订单，其他情况不认为同类型
     * @param newOrderList 是新的有效订单列表
     * @param lastOrder 是待查的旧订单
     * @return true 或者 false
     */
    private boolean containsOrder(Context context,
                                  List<OrderPackageEntity> newOrderList,
                                  OrderPackageEntity lastOrder) {
        // A null list or order counts as not contained. Orders whose name contains the new-hand
        // text count as contained, so they are never added to the renew list and are removed from
        // it.
        if (newOrderList == null || lastOrder == null) return false;
        // 如果是新手包，则过滤
        String filterKey = context.getString(R.string.package_new_hand_text);
        if (lastOrder.getName() != null && lastOrder.getName().contains(filterKey))
            return true;
        // 判断APP是否都在订单列表中
        List<LocalAppEntity> lastAppList = lastOrder.getBindAppList();
        // Only new orders in status 3 or 2 can match. If the old order has no bound apps, the ids
        // must be equal. Otherwise each old app with a non-empty package name must appear as a
        // substring of the new bindApps string, e.g. a.b and c.d match "a.b,c.d,e.f". If every old
        // package name is empty, any valid order with non-empty bindApps matches.
        for (OrderPackageEntity newOrder : newOrderList) {
            // 要保证订单是有效的
            if (newOrder.getOrderStatus() == 3
                    || newOrder.getOrderStatus() == 2) {
                // 判断流量包是否同一类型
                // 如果旧订单中的APP信息为空，则直接比较订单ID
                if (lastAppList == null || lastAppList.isEmpty()) {
                    if (TextUtils.equals(newOrder.getOrderId(), lastOrder.getOrderId()))
                        return true;
                } else if (!TextUtils.isEmpty(newOrder.getBindApps())) {
                    boolean isNeedMore = true;
                    for (Iterator<LocalAppEntity> iterator = lastAppList.iterator();
                        iterator.hasNext();) {
                        // 判断同样的包名是否在绑定的APP里
                        LocalAppEntity appInfo = iterator.next();
                        // 如果APP包名为空，则跳过
                        if (!TextUtils.isEmpty(appInfo.getPackageName()) &&
                                !newOrder.getBindApps().contains(appInfo.getPackageName())){
                            isNeedMore = false;
                            break;
                        }
                    }
                    // 判断APP都在绑定APP里，则为同类型，没有则代表不是同类型
                    if (isNeedMore) return true;
                }
            }
        }
        return false;
    }
}
