/*
 * Keeps the orders from an order query and the apps bound to them, keyed by order ID and by app
 * UID string, package name, or "0" in all-app mode, plus a record of which app used which order
 * since the last report. handleOrderResponse parses a response into these maps, marks each entry
 * it touches, sweeps out stale entries and unmarks the rest for the next round. bindNewApplication
 * adds a newly installed app to its order, addAllowedApplications feeds the apps into a VPN
 * builder, and fillFlowData drains the usage record into a Bundle. Most methods synchronize on
 * this instance.
 */
package com.cn21.flowcon.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 享定向服务的代理列表管理器
 *<br/>将享定向使用到的代理应用列表、代理订单列表进行映射存储，便于进行修订、查询等操作
 *
 */

public class ICGProxyMonitor implements Serializable {

    // 订单状态：未支付
    public static final int ORDER_NO_PAY = 1;

    // 订单状态：待开通
    public static final int ORDER_WAIT = 2;

    // 订单状态：开通成功
    public static final int ORDER_SUCCESS = 3;

    // 订单状态：开通失败
    public static final int ORDER_FAIL = 4;

    // 订单状态：已过期
    public static final int ORDER_EXPIRE = 5;

    // 订单状态：流量已用完
    public static final int ORDER_CONSUME = 6;

    // 订单状态：取消订单
    public static final int ORDER_CANCEL = 7;

    // 订单状态：关闭订单
    public static final int ORDER_CLOSE = 8;

    // 订单状态：退款
    public static final int ORDER_REFUND = 9;

    /**
     * 多应用代理数据
     * <br/>Key：应用程序UID，无法获取应用程序UID时使用包名填充，全局代理时为"0"；
     * <br/>Value：代理应用信息实例
     */
    private HashMap<String, AppMonitor> mAppMonitorMap = new HashMap<>();

    /**
     * 多订单代理数据
     * <br/>Key：订单ID
     * <br/>Value：代理订单信息实例
     */
    private HashMap<String, OrderMonitor> mOrderMonitorMap = new HashMap<>();

    /**
     * 定向使用数据管理容器
     * <br/>Key：应用信息
     * <br/>Value：当前使用的订单信息
     */
    private HashMap<AppMonitor, OrderMonitor> mUseMonitorMap = new HashMap<>(0);

    // 是否是全局代理，订单maxBindNum为-1时开启
    private boolean mAllAgent = false;

    //需要线程安全性，所以方法添加同步标识

    //===================================对于订单、应用的存取请使用这些get、put方法，不要直接操作容器，以保证线程安全性===============================
    public synchronized AppMonitor getAppMonitor(String key) {
        // Keys follow the app map rule: UID as a decimal string, else package name, or "0" for the
        // all-app entry; returns null when absent.
        return mAppMonitorMap.get(key);
    }

    public synchronized OrderMonitor getOrderMonitor(String key) {
        // Returns null for an unknown order ID, including a null one.
        return mOrderMonitorMap.get(key);
    }

    public synchronized void putAppMonitor(String key, AppMonitor appMonitor) {
        // Replaces any app already stored under the same key.
        mAppMonitorMap.put(key, appMonitor);
    }

    public synchronized void putOrderMonitor(String key, OrderMonitor orderMonitor) {
        mOrderMonitorMap.put(key, orderMonitor);
    }

    //=======================================================================================================

    /**
     * 获取是否有“开通成功”的订单
     * @return true 标识有开通成功订单，false 标识无开通成功订单
     */
    protected synchronized boolean hasActiveOrder() {

        // Stops at the first order whose status is ORDER_SUCCESS; an empty map, or one holding
        // only other statuses, gives false.
        boolean hasSuccess = false;

        Set<Map.Entry<String, OrderMonitor>> entries = mOrderMonitorMap.entrySet();
        if (!entries.isEmpty()) {
            for (Map.Entry<String, OrderMonitor> entry : entries) {
                OrderMonitor orderMonitor = entry.getValue();
                if (orderMonitor != null) {
                    if (orderMonitor.getOrderStatus() == ORDER_SUCCESS) {
                        hasSuccess = true;
                        break;
                    }
                }
            }
        }

        return hasSuccess;
    }

    /**
     * 配置可走的代理
     * <br/>需要5.0+系统支持，全局代理时不做限制
     * @param builder       VPN服务构造器
     */
    public synchronized void addAllowedApplications(VpnService.Builder builder) {
        //全局代理
        if (!mAllAgent) {
            // Per-app allow lists need API 21; on older systems, and in all-app mode, nothing is
            // added to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Set<Map.Entry<String, AppMonitor>> entries = mAppMonitorMap.entrySet();
                for (Map.Entry<String, AppMonitor> entry : entries) {
                    AppMonitor appMonitor = entry.getValue();
                    if (appMonitor != null) {
                        Logger.logDebug("配置可走vpn的应用包名：" + appMonitor.getPackageName());
                        try {
                            // An app that is not installed throws NameNotFoundException, which is
                            // logged while the loop goes on. Entries keyed by package name are
                            // passed too, since their package name is that key.
                            builder.addAllowedApplication(appMonitor.getPackageName());
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.logWithException("配置vpn服务过程异常", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an iterator over the live order map, so removing through it deletes orders; unlike
     * the accessors above, it does not lock this instance.
     */
    protected Iterator<Map.Entry<String, OrderMonitor>> orderIterator() {
        return mOrderMonitorMap.entrySet().iterator();
    }

    /**
     * Same as orderIterator, for the app map.
     */
    protected Iterator<Map.Entry<String, AppMonitor>> appIterator() {
        return mAppMonitorMap.entrySet().iterator();
    }

    /**
     * 将流量使用数据保存到Bundle中
     * @param fillMap 保存数据的Bundle
     * @return 是否有数据被填充
     */
    protected synchronized boolean fillFlowData(Bundle fillMap) {

        // A null Bundle returns false without clearing the usage record.
        if (fillMap == null) {
            return false;
        }

        boolean success;

        Set<Map.Entry<AppMonitor, OrderMonitor>> entries = mUseMonitorMap.entrySet();
        // With no recorded usage, nothing is written to the Bundle and false is returned.
        if (entries.isEmpty()) {
            Logger.logDebug("当前没有应用消耗定向流量");
            success = false;
        } else {
            //包括当天所有消耗流量、包括待开通订单的剩余流量
            long dayUsedFlow = 0, monthRemainFlow = 0;

            //每个应用代理消耗情况
            ArrayList<String> dataList = new ArrayList<>(entries.size());

            AppMonitor appMonitor;
            OrderMonitor orderMonitor;
            for (Map.Entry<AppMonitor, OrderMonitor> entry : entries) {
                appMonitor = entry.getKey();
                orderMonitor = entry.getValue();
                if (appMonitor != null && orderMonitor != null) {
                    // Each line reads uid|package|app name|order ID|used KB|remain KB; e.g. UID
                    // 10086 on order A with 2,097,152 bytes used and 1,536 remaining gives
                    // "10086|pkg|name|A|2048|1". An entry whose uidString was never set
                    // contributes the text "null" here.
                    StringBuilder cacheBuilder = new StringBuilder();

                    // 应用UID
                    cacheBuilder.append(appMonitor.getUidString()).append("|");

                    // 包名
                    cacheBuilder.append(appMonitor.getPackageName()).append("|");

                    // 应用名
                    cacheBuilder.append(appMonitor.getAppName()).append("|");

                    // 代理的订单号
                    cacheBuilder.append(orderMonitor.getOrderId()).append("|");

                    // 当前订单使用的流量
                    cacheBuilder.append(toKbString(orderMonitor.getUsedFlow())).append("|");

                    // 当前订单剩余的流量
                    cacheBuilder.append(toKbString(orderMonitor.getRemainFlow()));

                    dataList.add(cacheBuilder.toString());
                }
            }

            // 清空使用记录，避免数据重复发送处理
            mUseMonitorMap.clear();

            // The list is written even when every pair was skipped, so it may be empty while the
            // method still returns true.
            fillMap.putStringArrayList("vpn_data_flow_list", dataList);

            // Day usage sums every stored order whatever its status, while the monthly remainder
            // counts only orders that are open or waiting to open; both totals stay in bytes until
            // converted to KB below.
            Set<Map.Entry<String, OrderMonitor>> orderEntries = mOrderMonitorMap.entrySet();
            for (Map.Entry<String, OrderMonitor> orderEntry : orderEntries) {
                orderMonitor = orderEntry.getValue();
                if (orderMonitor != null) {
                    dayUsedFlow += orderMonitor.getUsedFlow();
                    // 订单状态为开通成功、待开通
                    if (orderMonitor.getOrderStatus() == ORDER_SUCCESS || orderMonitor.getOrderStatus() == ORDER_WAIT) {
                        monthRemainFlow += orderMonitor.getRemainFlow();
                    }
                }
            }

            // 月剩余流量
            fillMap.putString("vpn_data_month_remain", toKbString(monthRemainFlow));

            // 当天已用流量
            fillMap.putString("vpn_data_day_used", toKbString(dayUsedFlow));

            success = true;
        }

        return success;
    }

    //=====================================校验订单、绑定应用使用代理流量信息======================================

    protected String toKbString(long bytesFlow) {
        // Integer division truncates toward zero: 1,536 bytes gives "1", 1,023 gives "0" and
        // -1,536 gives "-1".
        bytesFlow = bytesFlow / 1024;
        return Long.toString(bytesFlow);
    }

    synchronized void bindUseMonitor(OrderMonitor orderMonitor, AppMonitor appMonitor) {
        // Records that the app drew on this order since the last fillFlowData; a null argument is
        // ignored. Keys compare by UID string and order ID, so a second call with an equal app
        // replaces the order but keeps the first key object.
        if (orderMonitor != null && appMonitor != null) {
            mUseMonitorMap.put(appMonitor, orderMonitor);
        }
    }

    /**
     * Returns the apps that handleOrderResponse binds under UID keys: in all-app mode every
     * installed app, after registering the "0" entry for this order; otherwise the apps named in
     * the bar-separated productApps that resolve to a nonzero UID. Names that do not resolve are
     * stored under their package name, tied to the order and marked up to date, so
     * bindNewApplication can find them later. Returns null for a null context or order, an empty
     * productApps in per-app mode, or a failure before the list is made; a later failure returns
     * the partial list.
     */
    private List<ApplicationInfo> getAgentApplications(Context context, String productApps, OrderMonitor orderMonitor) {

        List<ApplicationInfo> agentApps = null;

        if (context == null || orderMonitor == null) {
            return agentApps;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            if (mAllAgent) {
                // 全局代理
                AppMonitor appMonitor = new AppMonitor(0, null, null);
                appMonitor.setOrderId(orderMonitor.getOrderId());
                appMonitor.setUpToDate(true);
                putAppMonitor("0", appMonitor);
                agentApps = packageManager.getInstalledApplications(0);
            } else {
                if (!TextUtils.isEmpty(productApps)) {
                    // split takes a regex, hence the escaped bar; e.g. "a.b|c.d" gives two keys,
                    // and a trailing bar adds no empty key.
                    String[] agentAppsKeys = productApps.split("\\|");

                    agentApps = new ArrayList<>(agentAppsKeys.length);

                    for (String key : agentAppsKeys) {
                        ApplicationInfo applicationInfo = AppUtils.getApplicationInfo2(context, key);
                        // A UID of 0 is treated like an unresolved app, which also keeps real apps
                        // off the "0" key of the all-app entry.
                        if (applicationInfo == null || applicationInfo.uid == 0) {
                            //无法获取uid时，使用包名作为Key
                            AppMonitor appMonitor = getAppMonitor(key);
                            if (appMonitor == null) {
                                appMonitor = new AppMonitor(0, key, key);
                                putAppMonitor(key, appMonitor);
                            }
                            appMonitor.setOrderId(orderMonitor.getOrderId());
                            appMonitor.setUpToDate(true);
                        } else {
                            agentApps.add(applicationInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWithException("获取可代理应用列表失败", e);
        }

        return agentApps;
    }

    /**
     * 为指定包名的应用绑定其所属的代理订单
     * @param context       上下文
     * @param appPackage    应用包名
     * @return 新增了代理应用且非全局代理时返回true，表示需要重启VPN
     */
    synchronized boolean bindNewApplication(Context context, String appPackage) {
        // Finds the order to bind: in per-app mode through an entry keyed by the package name
        // itself, which exists only for apps an order listed but that had no UID when processed;
        // in all-app mode through the "0" entry. With no such order nothing changes and false is
        // returned.
        OrderMonitor orderMonitor = null;
        AppMonitor appMonitor;
        if (!mAllAgent) {
            appMonitor = mAppMonitorMap.get(appPackage);
            if (appMonitor != null) {
                orderMonitor = mOrderMonitorMap.get(appMonitor.getOrderId());
            }
        } else {
            appMonitor = mAppMonitorMap.get("0");
            if (appMonitor != null) {
                orderMonitor = mOrderMonitorMap.get(appMonitor.getOrderId());
            }
        }

        boolean needRestart = false;
        if (orderMonitor != null) {
            ApplicationInfo applicationInfo = AppUtils.getApplicationInfo2(context, appPackage);
            // Only an app that now resolves to a nonzero UID is bound; the package-keyed entry is
            // left in place.
            if (applicationInfo != null && applicationInfo.uid != 0) {
                String uidString = Integer.toString(applicationInfo.uid);
                appMonitor = getAppMonitor(uidString);
                // A new UID entry changes the allow list, so a restart is asked for; an existing
                // one is moved to this order with its notification flag reset and no restart. The
                // new entry is not marked up to date, so the next handleOrderResponse keeps it
                // only if that response binds it again or it meets neither removal condition
                // there.
                if (appMonitor == null) {
                    AppMonitor newAppMonitor = new AppMonitor(applicationInfo.uid, appPackage,
                            applicationInfo.loadLabel(context.getPackageManager()).toString());
                    newAppMonitor.setOrderId(orderMonitor.getOrderId());
                    newAppMonitor.setUidString(uidString);
                    putAppMonitor(uidString, newAppMonitor);
                    needRestart = true;
                } else {
                    appMonitor.setOrderId(orderMonitor.getOrderId());
                    appMonitor.setNotificationShown(false);
                }
            }
        }
        // In all-app mode the builder gets no allow list, so a new app never needs a restart.
        return needRestart && !mAllAgent;
    }

    /**
     * 根据服务器订单查询结果更新订单和代理应用信息
     *
     * @param ret           服务器订单查询结果
     * @param invokerOrderId 指定查询的订单号，为空时处理所有返回的订单
     */
    public synchronized void handleOrderResponse(Context context, VpnApiClient.ApiResponse ret, String invokerOrderId) {

        // Set when a new UID-keyed app is added, or when a failed or empty response asks to clear
        // old data; handed back through ret.setUpdated at the end.
        boolean needRestartVpn = false;

        if (ret.isSuccess()) {
            JSONObject jsonObject = ret.getJson();

            JSONArray orders = null;
            if (jsonObject != null) {
                // The detail field may be the order array itself or an object holding it under
                // "orders"; any other shape yields no orders.
                Object details = jsonObject.opt("detail");
                if (details instanceof JSONArray) {
                    orders = (JSONArray) details;
                } else if (details instanceof JSONObject) {
                    jsonObject = (JSONObject) details;
                    orders = jsonObject.optJSONArray("orders");
                }
            }

            if (orders != null && orders.length() > 0) {
                int jsonArrayLength = orders.length();
                for (int orderIndex = 0; orderIndex < jsonArrayLength; orderIndex ++) {
                    JSONObject orderDetail = orders.optJSONObject(orderIndex);
                    if (orderDetail == null) {
                        continue;
                    }

                    // 订单号
                    String orderId = orderDetail.optString("orderId");
                    // With an order ID given, other orders in the response are skipped entirely,
                    // so they are not marked up to date either.
                    if (!TextUtils.isEmpty(invokerOrderId) && !TextUtils.equals(orderId, invokerOrderId)) {
                        Logger.logDebug("更新监控的过程中发现当前订单号和指定订单号不一致");
                        continue;
                    }

                    // 套餐号
                    String flowPackageId = orderDetail.optString("flowPackageId");

                    // 订单状态
                    int orderStatus = orderDetail.optInt("orderStatus");

                    // 绑定应用
                    String bindApps = orderDetail.optString("bindApps");

                    // 域名
                    String domain = orderDetail.optString("domain");

                    // 端口
                    String port = orderDetail.optString("port");

                    // key
                    String key = orderDetail.optString("orderKey");

                    // 当前订单下流量余额，单位为KB，需要转换为Byte
                    long flowBalance = orderDetail.optInt("flowBalance") * 1024L;

                    // 当前订单当天已用流量，单位为KB，需要转换为Byte
                    long dayUsedFlow = orderDetail.optInt("dayUsedFlow") * 1024L;

                    //根据订单号查询订单实体
                    OrderMonitor orderMonitor = getOrderMonitor(orderId);
                    // Only a new order takes the response's balance; a stored order keeps its own
                    // remaining flow and only has its day usage replaced. Sizes arrive in KB and
                    // are multiplied by 1024L in long arithmetic, e.g. 2,048 KB becomes 2,097,152
                    // bytes without int overflow.
                    if (orderMonitor == null) {
                        // 构造订单信息
                        orderMonitor = new OrderMonitor(orderId, flowPackageId);
                        //更新已用流量
                        orderMonitor.setUsedFlow(dayUsedFlow);
                        //更新剩余流量
                        orderMonitor.setRemainFlow(flowBalance);
                        //存入订单信息缓存
                        putOrderMonitor(orderId, orderMonitor);
                    } else {
                        //更新已用流量
                        orderMonitor.setUsedFlow(dayUsedFlow);
                    }

                    //标记已经更新
                    orderMonitor.setUpToDate(true);

                    //更新请求服务器的域名、端口号、key等订单属性
                    orderMonitor.updateOrderDetails(orderStatus, domain, port, key);

                    // Only an order with status ORDER_SUCCESS sets the mode and binds apps; a
                    // maxBindNum of -1 turns all-app mode on, while any other value, or a missing
                    // one read as 0, turns it off.
                    if (orderStatus == ORDER_SUCCESS) {
                        mAllAgent = orderDetail.optInt("maxBindNum") == -1;
                        // 获取可以代理的App列表
                        List<ApplicationInfo> agentApps = getAgentApplications(context, bindApps, orderMonitor);
                        PackageManager packageManager = context.getPackageManager();
                        AppMonitor appMonitor;
                        if (agentApps != null) {
                            // Each resolved app gets or reuses its UID-keyed entry, is tied to
                            // this order and marked up to date; a newly made entry asks for a VPN
                            // restart.
                            for (ApplicationInfo agentApp : agentApps) {
                                if (agentApp != null && agentApp.uid != 0) {
                                    String uidString = Integer.toString(agentApp.uid);
                                    appMonitor = getAppMonitor(uidString);
                                    if (appMonitor == null) {
                                        appMonitor = new AppMonitor(agentApp.uid, agentApp.packageName,
                                                agentApp.loadLabel(packageManager).toString());
                                        appMonitor.setOrderId(orderId);
                                        appMonitor.setUidString(uidString);
                                        putAppMonitor(uidString, appMonitor);
                                        needRestartVpn = true;
                                    } else {
                                        appMonitor.setOrderId(orderId);
                                        //已有代理应用，重置通知栏状态
                                        appMonitor.setNotificationShown(false);
                                    }
                                    appMonitor.setUpToDate(true);
                                }
                            }
                        }
                    }

                    //全局代理模式下只处理一个订单，跳出当前循环
                    if (mAllAgent) {
                        // mAllAgent keeps its value from earlier responses, so once it is on, the
                        // loop ends after the first order it reaches, whatever that order's
                        // status.
                        break;
                    }

                }

            } else {
                //未返回订单数据时，标记指定订单信息未更新
                OrderMonitor orderMonitor = getOrderMonitor(invokerOrderId);
                // With no order data, only the order asked for loses its flag; a null or unknown
                // ID finds nothing.
                if (orderMonitor != null) {
                    orderMonitor.clearFlagged();
                }
                if (ret.isClearOld()) {
                    needRestartVpn = true;
                }
            }

        } else {
            //查询失败，标记指定订单信息未更新
            OrderMonitor orderMonitor = getOrderMonitor(invokerOrderId);
            if (orderMonitor != null) {
                orderMonitor.clearFlagged();
            }
            if (ret.isClearOld()) {
                needRestartVpn = true;
            }
        }

        //删除迭代
        Iterator<Map.Entry<String, OrderMonitor>> orderIterator = mOrderMonitorMap.entrySet().iterator();
        OrderMonitor orderMonitor;
        Map.Entry<String, OrderMonitor> orderEntry;
        // Orders not marked in this round are dropped only when the response asks to clear old
        // data, null values are always dropped, and each kept order is unmarked for the next
        // round.
        while (orderIterator.hasNext()) {
            orderEntry = orderIterator.next();
            orderMonitor = orderEntry.getValue();
            if (orderMonitor != null) {
                if (!orderMonitor.isUpToDate() && ret.isClearOld()) {
                    //通过迭代器删除，避免遍历过程中修改容器抛出异常
                    orderIterator.remove();
                }

                //检查完了之后，重置为未更新
                orderMonitor.setUpToDate(false);
            } else {
                orderIterator.remove();
            }
        }

        Iterator<Map.Entry<String, AppMonitor>> appIterator = mAppMonitorMap.entrySet().iterator();
        AppMonitor appMonitor;
        Map.Entry<String, AppMonitor> appEntry;
        while (appIterator.hasNext()) {
            appEntry = appIterator.next();
            appMonitor = appEntry.getValue();
            if (appMonitor != null) {
                // Unmarked apps are dropped when old data is cleared or when they belong to the
                // order asked for; e.g. if a successful query for order A no longer lists an app
                // bound to A, that app is removed even without clearOld.
                if (!appMonitor.isUpToDate() && (ret.isClearOld() || TextUtils.equals(appMonitor.getOrderId(), invokerOrderId))) {
                    //通过迭代器删除，避免遍历过程中修改容器抛出异常
                    appIterator.remove();
                }

                //检查完了之后，重置为未更新
                appMonitor.setUpToDate(false);
            } else {
                appIterator.remove();
            }
        }

        ret.setUpdated(needRestartVpn);
    }

    //=====================================代理应用信息、代理订单信息================================

    public static class AppMonitor implements Serializable {

        // 应用UID
        private int uid;

        // 应用名称
        private String appName;

        // 应用包名
        private String packageName;

        // 通知是否已经显示给用户
        private boolean notificationShown = false;

        // 所属订单ID
        private String orderId;

        /**
         * 作为容器Key的uid标识
         * <br/>0 标识全局代理
         */
        private String uidString;

        // 此次查询服务器订单信息后是否已更新
        private boolean upToDate = false;

        /**
         * uidString stays null here; only callers that key the entry by UID set it through
         * setUidString.
         */
        public AppMonitor(int uid, String packageName, String appName) {
            this.uid = uid;
            this.appName = appName;
            this.packageName = packageName;
        }

        public boolean isUpToDate() {
            return upToDate;
        }

        public void setUpToDate(boolean upToDate) {
            this.upToDate = upToDate;
        }

        public String getUidString() {
            return uidString;
        }

        public void setUidString(String uidString) {
            this.uidString = uidString;
        }

        /**
         * Only the orderId accessors lock this entry; the other fields are read and written
         * without locking.
         */
        public synchronized void setOrderId(String orderId) {
            this.orderId = orderId;
        }
        public synchronized String getOrderId() {
            return orderId;
        }

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isNotificationShown() {
            return notificationShown;
        }

        public void setNotificationShown(boolean notificationShown) {
            this.notificationShown = notificationShown;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only uidString and orderId, so entries for the same UID and order are
            // equal whatever their names; as both fields have setters, changing them while the
            // entry is a key in the usage map changes its hash and the map can no longer find it.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppMonitor that = (AppMonitor) o;

            return TextUtils.equals(uidString, that.uidString)
                    && TextUtils.equals(orderId, that.orderId);

        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, with null counting as 0, so equal entries
            // get equal hashes.
            int result = orderId != null ? orderId.hashCode() : 0;
            result = 31 * result + (uidString != null ? uidString.hashCode() : 0);
            return result;
        }
    }

    public static class OrderMonitor implements Serializable {
        // 订单ID
        private String orderId;

        // 套餐ID
        private String flowPackageName;

        // 已使用流量
        private long usedFlow = 0;

        // 剩余流量
        private long remainFlow = 0;

        // 此次查询服务器订单信息后是否已更新
        private boolean upToDate = false;

        // 订单信息更新标记
        private AtomicBoolean upToDateFlag;

        // 订单状态，取值见ORDER_*常量
        private int orderStatus;

        // 请求服务器地址
        private String domain;

        // 请求服务器端口号
        private String port;

        // 订单密钥
        private String orderKey;

        /**
         * 构造订单信息
         * @param orderId           订单号
         * @param flowPackageName   流量套餐ID
         */
        public OrderMonitor(String orderId, String flowPackageName) {
            // Status, server details and flag start unset, and both flows start at 0 until the
            // setters fill them.
            this.orderId = orderId;
            this.flowPackageName = flowPackageName;
        }

        public String getOrderId() {
            return orderId;
        }

        public boolean isUpToDate() {
            return upToDate;
        }

        public void setUpToDate(boolean upToDate) {
            this.upToDate = upToDate;
        }

        public synchronized long getUsedFlow() {
            return usedFlow;
        }

        public synchronized long getRemainFlow() {
            return remainFlow;
        }

        public synchronized String getDomain() {
            return domain;
        }

        public synchronized String getPort() {
            return port;
        }

        public synchronized String getOrderKey() {
            return orderKey;
        }

        public synchronized int getOrderStatus() {
            return orderStatus;
        }

        public synchronized void setOrderStatus(int orderStatus) {
            this.orderStatus = orderStatus;
        }

        /**
         * 累加已用流量并扣减剩余流量
         * @param usedFlow 新增的已用流量
         */
        public synchronized void addUsedFlow(int usedFlow) {
            //当前剩余流量有正常的值时
            if (this.remainFlow > 0L) {
                // Usage counts only while some balance remains, and the full amount is added even
                // past the balance; e.g. remaining 1,000 plus 1,500 used gives used +1,500 and
                // remaining 0, after which further calls change nothing.
                this.usedFlow += usedFlow;
                this.remainFlow -= usedFlow;
                if (this.remainFlow <= 0L) {
                    this.remainFlow = 0L;
                }
            }
        }

        public synchronized void setRemainFlow(long remainFlow) {
            // Zero or negative input stores 0, so remainFlow never goes below zero.
            if (remainFlow <= 0L) {
                this.remainFlow = 0L;
            } else {
                this.remainFlow = remainFlow;
            }
        }

        public synchronized void setUsedFlow(long usedFlow) {
            this.usedFlow = usedFlow;
        }

        boolean isFlagged() {
            // False until setFlagged runs; updateOrderDetails and clearFlagged set it back to
            // false.
            return this.upToDateFlag != null && this.upToDateFlag.get();
        }

        void setFlagged() {
            // The flag object is created on first use by any of the three flag methods.
            if (this.upToDateFlag == null) {
                this.upToDateFlag = new AtomicBoolean(true);
            } else {
                this.upToDateFlag.set(true);
            }
        }

        /**
         * 订单开通成功并且订单信息完整
         * @return
         */
        public synchronized boolean isReady() {
            // All three server details must be non-empty; e.g. a successful order with an empty
            // key is not ready.
            return orderStatus == ICGProxyMonitor.ORDER_SUCCESS
                    && !TextUtils.isEmpty(domain)
                    && !TextUtils.isEmpty(port)
                    && !TextUtils.isEmpty(orderKey);
        }

        public synchronized void updateOrderDetails(int orderStatus, String domain, String port, String orderKey) {
            // Replacing the server details always clears the flag, so setFlagged must run after
            // this call for the order to read as flagged.
            this.orderStatus = orderStatus;
            this.domain = domain;
            this.port = port;
            this.orderKey = orderKey;

            if (this.upToDateFlag == null) {
                this.upToDateFlag = new AtomicBoolean(false);
            } else {
                this.upToDateFlag.set(false);
            }
        }

        public synchronized void clearFlagged() {
            if (this.upToDateFlag == null) {
                this.upToDateFlag = new AtomicBoolean(false);
            } else {
                this.upToDateFlag.set(false);
            }
        }
    }
}
