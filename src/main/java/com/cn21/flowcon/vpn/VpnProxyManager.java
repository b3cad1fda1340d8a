/*
 * Runs the device VPN proxy as one shared instance. It keeps the API client, the order monitor, a
 * state observable and a network mode, and works out from these a numeric stage that it broadcasts
 * to the host app. init must run first, since the public operations throw IllegalArgumentException
 * until a config exists. Order queries go through applyOrderData, which replaces or updates the
 * monitor and decides whether to broadcast the stage or reset a running service. State changes
 * come back through update, which creates or shuts down the worker pool and may restart the
 * service. Network and package broadcasts arrive on the handler as messages for handleMessage.
 */
package com.cn21.flowcon.vpn;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.lang.ref.SoftReference;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * VPN代理管理类，定义开启、关闭等方法，同时负责订单监控工作和配置的管理
 * 当前所有配置由manager单例进行管理，可以适当的分配给不同的对象进行使用
 * 同时此类也负责订单key等的刷新工作。
 */
public final class VpnProxyManager implements Observer {
    /**
     * 监控实例创建及accessToken通知回调
     */
    public interface ProxyCallback {
        /**
         * 创建监控实例
         * @param useOpenWay 是否是openid的方式
         * @param identity 两种方式的标注，accesstoken或openid
         * @return 返回监控实例
         */
        ICGProxyMonitor createMonitor(boolean useOpenWay, String identity);

        /**
         * 通知当前的accesstoken
         * @param accessToken 当前的accesstoken
         */
        void updateAccessToken(String accessToken);
    }
    
    /** * VPN提供的接口 */
    private volatile VpnApiClient config;
    /** * 监控实例创建及accessToken通知回调 */
    private volatile ProxyCallback callback;

    /**
     * The callback is used only when applyOrderData needs a new monitor and in notifyAccessToken;
     * with no callback set, a plain ICGProxyMonitor is created.
     */
    public void setCallback(ProxyCallback cb) {
        callback = cb;
    }

    /**
     * If this is set before init, init keeps this client instead of building one from appId and
     * appSecret, but it still overwrites the client's wifi mode, vpn name and debug flag.
     */
    public void setConfig(VpnApiClient conf) {
        config = conf;
    }
    
    /** * 当前vpn服务的软引用 */
    private SoftReference<ICGVpnService> serviceRef;
    /** * vpn的状态，这个状态主要描述的是vpn服务端代码的运行情况 */
    private VpnStateObservable vpnState;
    /** * 订单及应用流量的监控类 */
    private ICGProxyMonitor proxyMonitor;
    /** * 处理网络状态变化监听类的接收类 */
    private NetworkStateReceiver networkReceiver;
    /** * 处理应用安装广播的转发类 */
    private NetworkStateReceiver packageReceiver;
    /** * 主线程消息处理对象 */
    private Handler handler;
    /** * 当前管理实例的阶段，主要负责判断当前设备的vpn服务状态 */
    private int stage = 3;
    /** * 当前全局上下文对象 */
    private Context context;
    /** * 当前的网络状态 */
    private int networkMode;
    /** * 标识是否需要在网络恢复后重启vpn服务 */
    private boolean restartRequested;
    /** * vpn的线程池对象 */
    private ExecutorService executor;

    private static volatile VpnProxyManager instance = null;

    private VpnProxyManager() {
    }

    /**
     * The class lock makes the lazy creation run once, so concurrent first callers share one
     * manager.
     */
    public static synchronized VpnProxyManager getInstance() {
        if(instance == null) {
            instance = new VpnProxyManager();
        }
        return instance;
    }

    /**
     * Repeated calls keep the existing observable, handler, config and receivers; only the client
     * settings and networkMode are refreshed.
     */
    public void init(Context context, String appId, String appSecret, String vpnName, int broadcastDelay, boolean wifiMode) {
        // A null context or an empty appId or appSecret all throw the same exception before any
        // state is touched.
        if(context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("init ICGVpnProxyManager error, context is null");
        }
        Logger.init(context);
        // Only an application context is stored, so the long-lived singleton never holds an
        // activity.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        if (vpnState == null) {
            this.vpnState = new VpnStateObservable(this);
        }
        if (handler == null) {
            handler = new ManagerHandler(this);
        }
        if (config == null) {
            config = new VpnApiClient(appId, appSecret);
        }
        // Wifi mode is written before networkMode is derived, because isWifiMode reads it from the
        // config.
        config.setWifiMode(wifiMode);
        // A zero or negative delay leaves the client's current broadcast delay unchanged.
        if (broadcastDelay > 0) {
            config.setBroadcastDelay(broadcastDelay);
        }
        config.setVpnName(vpnName);
        config.setDebug(AppUtils.isDebuggable(context));
        
        // 记录当前网络状态
        if (AppUtils.isNetworkConnected(context)) {
            if (AppUtils.isWifiNetwork(context)) {
                networkMode = !isWifiMode() ? 1 : 0;
            } else {
                networkMode = !isWifiMode() ? 0 : 1;
            }
        } else {
            networkMode = 2;
        }

        registerReceivers(this.context);
    }

    /**
     * 描 述：注册网络状态监听器
     */
    private void registerReceivers(Context c) {
        // The null checks stop a second init from registering the same receivers again; both
        // receivers post their results to the handler, which calls handleMessage.
        if(networkReceiver == null) {
            networkReceiver = new NetworkStateReceiver(handler);
            IntentFilter intentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentfilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            c.registerReceiver(networkReceiver, intentfilter);
        }
        if(packageReceiver == null) {
            packageReceiver = new NetworkStateReceiver(handler);
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // Package-added broadcasts carry a package: data URI, so the filter matches only if it
            // declares this scheme.
            filter.addDataScheme("package");
            c.registerReceiver(packageReceiver, filter);
        }
    }

    /**
     * 描 述：判断当前是否有代理程序运行状态
     * @return true表示当前代理监控存在并处于运行状态。
     */
    public boolean isRunning() {
        // updateStage treats a false result as stage 3, whatever the network is.
        return proxyMonitor != null && proxyMonitor.hasActiveOrder();
    }
    
    /**
     * 描 述：添加域名或ip到配置中
     * @param ips 域名或ip
     */
    public void setBypassIps(String... ips) {
        if (config == null) {
            throw new IllegalArgumentException("ICGVpnProxyManager not init");
        }
        // These addresses feed containsIp, which routeTcpConnection and routeUdpConnection check
        // so that matching hosts skip the proxy.
        config.addIps(ips);
    }

    /**
     * 查询可用订单
     * @return 订单JSON字符串，代理未就绪时为null
     */
    public synchronized String queryValidOrder(String accessToken, String orderId) throws VpnException {
        if (config == null) {
            throw new IllegalArgumentException("ICGVpnProxyManager not init");
        }
        String rs = null;
        try {
            // Any failure of the remote query is logged and rethrown as VpnException code 10011.
            rs = config.queryByAccessToken(accessToken, orderId);
        } catch (Exception e) {
            Logger.ex("根据accessToken查询有效订单失败", e);
            throw new VpnException("10011", e);
        }
        // full=true tells the monitor to drop old order data. The JSON is withheld when
        // applyOrderData reports that the stage is 3.
        if (!applyOrderData(false, accessToken, rs, orderId, true)) {
            rs = null;
        }
        return rs;
    }

    /**
     * 设置代理准备参数，同时处理订单更新信息
     * @param needAccessToken 是否使用openId的方式
     * @param orderId 当前更新的订单
     */
    private boolean applyOrderData(boolean needAccessToken, String identify, String orderData, String orderId, boolean full) throws VpnException {
        if (config == null) {
            throw new IllegalArgumentException("ICGVpnProxyManager not init");
        }
        boolean create = false;
        if(proxyMonitor == null || config.isUseOpenWay() != needAccessToken) {
            Logger.d("表示当前代理监控类为空或模式变更了");
            create = true;
        } else if (needAccessToken && !TextUtils.equals(identify, config.getOpenId())) {
            Logger.d("表示openId变了");
            create = true;
        } else if(!needAccessToken && !TextUtils.equals(identify, config.getAccessToken())) {
            Logger.d("表示accessToken变了");
            create = true;
        }

        if (create) {
            if (callback != null) {
                // Replacing the monitor discards the previous monitor and every order it tracked.
                proxyMonitor = callback.createMonitor(needAccessToken, identify);
            } else {
                proxyMonitor = new ICGProxyMonitor();
            }
        }

        try {
            config.setUseOpenWay(needAccessToken);
            if (needAccessToken) {
                config.setOpenId(identify);
            } else {
                config.setAccessToken(identify);
            }
            // With full=false, as in the refresh path, the monitor is told to keep existing orders
            // and merge the response.
            VpnApiClient.ApiResponse or = new VpnApiClient.ApiResponse(orderData);
            or.setClearOld(full);
            proxyMonitor.handleOrderResponse(getContext(), or, orderId);
            // On an invalid token, code 10009 is broadcast and close runs. close only changes the
            // state when the stage is 5.
            if(or.isTokenInvalid()) {
                Bundle b = new Bundle();
                b.putString("vpn_data_exception", "10009");
                broadcast("com.cn21.flowcon.vpn.exception.action", b);
                close();
            } else {
                // The stage is recomputed after the monitor has taken in the new orders, so
                // isRunning reflects them.
                updateStage();
                // A running service (stage 5) whose monitor was replaced or whose order changed is
                // sent to state 1 so it resets; any other case just broadcasts the stage. For
                // example, stage 5 with create=false and no update only broadcasts 5.
                if (stage != 5 || (!create && !or.isUpdated())) {
                    broadcastStage(stage, null);
                } else {
                    // 当前服务处于开启状态，并且订单信息有变化，需要用主题状态消息重置vpn服务
                    vpnState.setState(1);
                }
            }
        } catch (Exception e) {
            Logger.ex("设置代理准备失败", e);
            throw new VpnException("10011", e);
        }
        // This reads the stage field as it stands; the token-invalid branch does not recompute it.
        return stage != 3;
    }

    /**
     * 在vpn已经开始的情况下，需要替换通知
     * @param id 自定义服务id，必须唯一
     * @param notification 通知
     * @return 如果vpn服务成功开始，则为true，否则未false，如果未开始，可以尝试打开vpn服务再调用此方法
     */
    public boolean startForeground(int id, Notification notification) {
        Logger.d("设置vpn服务为前台模式：" + id);
        // The soft reference can be cleared by the GC, which here counts the same as no service
        // and returns false.
        ICGVpnService service = serviceRef == null ? null : (ICGVpnService) serviceRef.get();
        if(service != null) {
            service.startForeground(id, notification);
            return true;
        }
        return false;
    }

    /**
     * 获取当前的代理阶段
     * @return 代理阶段
     */
    public int getStage() {
        // Stage values are set only by updateStage: 1 no network, 3 no active order, 4 a network
        // without proxy, 5 applying or started, 6 ready to start.
        return stage;
    }

    /**
     * 是否wifi网络使用代理，如果为true，则表示只有在wifi网络下才使用代理。
     * @return 状态信息
     */
    public boolean isWifiMode() {
        return config != null && config.isWifiMode();
    }

    /**
     * 暴露vpn－name供通知使用
     * @return 名称
     */
    public String getVpnName() {
        return config == null ? null : config.getVpnName();
    }
	
	/**
	 * 开启vpn服务
	 */
    public void open() {
        if (config == null) {
            throw new IllegalArgumentException("ICGVpnProxyManager not init");
        }
        if (stage == 5) {
            Logger.d("当前vpn服务已经是开启中，不做任何处理");
        } else if (stage == 6) {
            setRestartRequested(startVpnService());
        } else {
            // At stage 1 or 4 the request is remembered, and a later switch to a proxy network
            // (message 100) starts the service through restartIfNeeded. Stage 3 clears the request
            // because there is no order to serve.
            if (stage == 1 || stage == 4) {
                Logger.d("尝试打开vpn，当前网络状态不支持");
                setRestartRequested(true);  // 网络恢复后，重新打开vpn
            } else if (stage == 3) {
                setRestartRequested(false);
            }
        }
    }
    
    /**
     * Closing drops any pending restart. Only a running stage moves the observable to 1, and
     * observers such as the service react to that change.
     */
    public void close() {
        if (config == null) {
            throw new IllegalArgumentException("ICGVpnProxyManager not init");
        }
        setRestartRequested(false);
        if(stage == 5) {
            vpnState.setState(1);
        }
    }
    
    /**
     * 通过互相监听，统一处理vpn服务启动和关闭。
     */
    @Override
    public void update(Observable observable, Object data) {
        // VpnStateObservable calls this only when its state really changes, because it registered
        // the manager in its constructor; the stage is refreshed before acting.
        if(observable instanceof VpnStateObservable) {
            updateStage();
            VpnStateObservable vpnStateObservable = (VpnStateObservable) observable;
            int state = vpnStateObservable.getState();
            Logger.d("代理管理类当前主题状态update：" + state);
            if (state == 2) {
                if (executor == null) {
                    // Three core threads, up to 80, idle threads kept 60 seconds. The
                    // SynchronousQueue hands tasks straight to a thread, so with 80 busy threads
                    // execute throws, which executeTask catches as a refusal.
                    executor = new ThreadPoolExecutor(3, 80, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
                }
            } else if (state == 3) {
                broadcastStage(stage, null);
            } else if (state == 0) {
                if (executor != null) {
                    // shutdownNow interrupts the relays and SOCKS server still running, and
                    // dropping the pool reference makes executeTask refuse new work until state 2
                    // returns.
                    executor.shutdownNow();
                    executor = null;
                }
                // A successful restart skips the closed-stage broadcast, since a new start is
                // under way.
                if (!restartIfNeeded()) {
                    broadcastStage(stage, data == null ? null : data.toString());
                }
            } else if (state == 4) {
                // updateStage leaves the stage as it was for state 4, so a service that was
                // running is still at stage 5 and close sends it to state 1. A null data value is
                // broadcast as 10000.
                close();
                broadcastException(data == null ? "10000" : data.toString());
            }
        }
    }

    /**
     * A restart happens only at stage 6 with a pending request. The flag is reset to the start
     * result, and true tells callers not to broadcast.
     */
    private boolean restartIfNeeded() {
        if (stage == 6) {
            if (isRestartRequested()) {
                Logger.d("代理管理类检测到需要重启vpn");
                boolean flag = startVpnService();
                setRestartRequested(flag);
                return flag;
            }
        } else if (stage == 5) {
            Logger.d("当前已经开启了vpn服务");
        }
        return false;
    }

    private boolean isRestartRequested() {
        return restartRequested;
    }

    private void setRestartRequested(boolean flag) {
        this.restartRequested = flag;
    }

    /**
     * Observers added here get the same state changes as the manager and the service; nothing is
     * registered before init creates the observable.
     */
    public void registerStateObserver(Observer observer) {
        if (vpnState != null) vpnState.addObserver(observer);
    }

    public void unregisterStateObserver(Observer observer) {
        if (vpnState != null) vpnState.deleteObserver(observer);
    }

    /**
     * 设置当前的代理服务
     * @param ref 为null表示断开服务关联，否则表示关联服务
     */
    void setVpnService(ICGVpnService ref) {
        try {
            if(ref != null) {
                serviceRef = new SoftReference<>(ref);
                vpnState.addObserver(ref);
                // The retry delay is the configured broadcast delay, or 0 before any config
                // exists.
                ref.setRetryDelay(config == null ? 0 : config.getBroadcastDelay());
                vpnState.setState(2);
            } else {
                // On detach, the service is removed as an observer only if the soft reference
                // still yields it; the reference is cleared either way.
                ICGVpnService service = serviceRef == null ? null : (ICGVpnService) serviceRef.get();
                if(service != null) {
                    vpnState.deleteObserver(service);
                }
                serviceRef = null;
            }
        } catch (Exception e) {
            Logger.ex("设置当前Vpn服务失败", e);
        }
    }
    
    // ***************************** VPN服务相关 *****************************
    /**
     * 刷新订单key，在线程池中重新查询订单并更新监控信息。
     * @param info 代理流程对象引用
     * @return 如果订单监控已在刷新中或刷新任务已提交，则返回true，否则返回false
     * @throws Exception 管理类未初始化时抛出
     */
    boolean refreshOrderKey(final Socks5Protocol.ProxySession info) throws Exception {
        if (config == null) {
            throw new Socks5Protocol.ProxyException("ICGVpnProxyManager not init");
        }
        if (info == null || info.monitorInfoHolder == null) {
            return false;
        }
        if (info.monitorInfoHolder.isFlagged()) {
            return true;
        }
        if (!info.allowRetry()) {
            Logger.d(info.monitorInfoHolder.getOrderId() + "的监控组合刷新订单key的尝试次数已超");
            return false;
        }
        Logger.d("代理管理类请求刷新订单key：" + info.monitorInfoHolder.getOrderId());
        // The flag is set before submission and cleared when the task throws or is not accepted.
        info.monitorInfoHolder.setFlagged();
        boolean submitted = executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    String identify = null, orderId = null;
                    // The query uses the mode and identity stored in the config, and its result is
                    // passed on as the order data with full=false, so other orders stay in place.
                    if (config.isUseOpenWay()) {
                        identify = config.getOpenId();
                        orderId = config.queryByOpenId(identify, info.monitorInfoHolder.getOrderId());
                    } else {
                        identify = config.getAccessToken();
                        orderId = config.queryByAccessToken(identify, info.monitorInfoHolder.getOrderId());
                    }
                    // 将查询结果交给配置及监控对象处理，会同时设置当前代理所用的openId或accessToken。
                    synchronized (VpnProxyManager.this) {
                        applyOrderData(config.isUseOpenWay(), identify, orderId, info.monitorInfoHolder.getOrderId(), false);
                    }
                } catch (Exception e) {
                    Logger.ex("刷新订单key过程发生异常", e);
                    info.monitorInfoHolder.clearFlagged();
                }
            }
        });
        if (!submitted) {
            info.monitorInfoHolder.clearFlagged();
        }
        return submitted;
    }

    /**
     * 此方法为vpn保护接口，在建立两端连接时，需要进行此方法调用
     * @param socket 当前连接的socket
     * @throws Exception 发生异常时，会产生此异常
     */
    void protectSocket(Socket socket) throws Exception {
        // VpnService.protect keeps the socket out of the tunnel so the upstream connection does
        // not loop back into the VPN. A missing service and a refused protect fail with different
        // exceptions, the latter carrying code 10003.
        ICGVpnService service = serviceRef == null ? null : (ICGVpnService) serviceRef.get();
        if(service == null) {
            throw new Exception("VpnService is Destroyed");
        }
        if(!service.protect(socket)) {
            throw new Socks5Protocol.ProxyException("10003", "VPN保护机制失败");
        }
    }
    
    void protectDatagramSocket(DatagramSocket socket) throws Exception {
        ICGVpnService service = serviceRef == null ? null : (ICGVpnService) serviceRef.get();
        if(service == null) {
            throw new Exception("VpnService is Destroyed");
        }
        if(!service.protect(socket)) {
            throw new Socks5Protocol.ProxyException("10003", "VPN保护机制失败");
        }
    }
    
    /**
     * This checks containsApi, a different lookup from the containsIp list that routing uses.
     */
    boolean isIpBypassed(String ip) {
        return config != null && config.containsApi(ip);
    }
    
    /**
     * 查找当前连接所属应用的监控组合，黑名单中的地址不走代理
     * @param info 当前连接会话的信息
     * @param connectId tun2socks转发端口
     * @param host 当前连接需要访问的域名或ip地址，不携带端口号。
     * @param port 当前连接需要访问的目标端口地址
     */
    void routeTcpConnection(final Socks5Protocol.TcpSession info, final int connectId, final String host, final int port) {
        if (info == null || (config != null && config.containsIp(host))) { // 如果包含了此ip，则表示不需要走代理
            Logger.d("TCP->" + host + "在黑名单中，不走代理");
            return;
        }
        StringBuilder sb = new StringBuilder("TCP->需要访问的目标地址：");
        sb.append(host);
        sb.append("，");
        sb.append(port);
        sb.append("，tun2socks转发端口：").append(connectId);
        // The uid is found through the tun2socks forwarding port, passed as a string.
        String uid = ICGVpnLibHelper.findUidFromTcp(Integer.toString(connectId));
        if ( uid == null) {
            sb.append("查找不到uid");
            Logger.d(sb.toString());
            return;
        }
        if(proxyMonitor == null) {
            return;
        } 
        info.monitor = proxyMonitor;
        info.monitorInfo = proxyMonitor.getAppMonitor(uid);
        if (info.monitorInfo == null) {
            sb.append("找不到对应的应用监控组合：").append(uid);
            Logger.d(sb.toString());
            return;
        }
        info.monitorInfoHolder = proxyMonitor.getOrderMonitor(info.monitorInfo.getOrderId());
    }
    
    /**
     * Same routing as the TCP path, but the uid is found through the tun2socks UDP connection id.
     */
    void routeUdpConnection(final Socks5Protocol.UdpTcpSession info, final int connId, final String host, final int port) {
        if (info == null || (config != null && config.containsIp(host))) { // 如果包含了此ip，则表示不需要走代理
            Logger.d("UDP->" + host + "在黑名单中，不走代理");
            return;
        }
        StringBuilder sb = new StringBuilder("UDP->需要访问的目标地址：");
        sb.append(host);
        sb.append("，");
        sb.append(port);
        sb.append("，tun2socks封装的连接的connid：").append(connId);
        String uid = ICGVpnLibHelper.findUidFromUdp(Integer.toString(connId));
        if (uid == null) {
            sb.append("查找不到uid");
            Logger.d(sb.toString());
            return;
        }
        if(proxyMonitor == null) {
            return;
        } 
        info.monitor = proxyMonitor;
        info.monitorInfo = proxyMonitor.getAppMonitor(uid);
        if (info.monitorInfo == null) {
            sb.append("找不到对应的应用监控组合：").append(uid);
            Logger.d(sb.toString());
            return;
        }
        info.monitorInfoHolder = proxyMonitor.getOrderMonitor(info.monitorInfo.getOrderId());
    }

    /**
     * 通知主服务发生异常，在申请中或已启动时将状态设置为异常。
     * @param reason 异常的原因
     * @param host 当前连接的服务端域名或ip
     * @param error 异常堆栈信息
     */
    void reportException(String reason, String host, String error) {
        if (config != null) {
            config.onFailure(host, error);
        }
        if(!TextUtils.isEmpty(reason)) {
            if(vpnState.getState() == 2 || vpnState.getState() == 3) {
                vpnState.setStateAndNotify(4, reason);
            } else {
                Logger.d("代理管理类当前正在关闭或已关闭，所以不需要处理意外错误");
            }
        }
    }
    /**
     * 将错误信息通知到客户端
     * @param reason 错误号
     */
    private void broadcastException(final String reason) {
        // The broadcast is posted to the handler so it runs on the handler's thread rather than
        // the pool thread that reported it.
        if(reason != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("vpn_data_exception", reason);
                    broadcast("com.cn21.flowcon.vpn.exception.action", b);
                }
            });
        }
    }

    /**
     * 应用的专属流量使用异常时，将异常信息广播给调用方，每个应用只广播一次
     * @param reason 异常描述
     * @param orderMonitor 进行异常操作的订单监控对象引用
     * @param appMonitor 进行异常操作的应用监控对象引用
     * @param host 异常发生时对应的进行网络请求的服务器
     * @param error 异常堆栈信息
     */
    void reportOrderException(String reason, final ICGProxyMonitor.OrderMonitor orderMonitor, final ICGProxyMonitor.AppMonitor appMonitor,
                                  String host, String error) {
        if(config != null) {
            config.onFailure(host, error);
        }
        if(TextUtils.isEmpty(reason) || orderMonitor == null || appMonitor == null) {
            return;
        }
        orderMonitor.updateOrderDetails(orderMonitor.getOrderStatus(), null, null, null);
        final String code = reason;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!appMonitor.isNotificationShown()) {
                        appMonitor.setNotificationShown(true);
                        Logger.d(appMonitor.getAppName() + "专属流量使用异常：" + code);
                        Bundle b = new Bundle();
                        b.putString("vpn_data_order_id", orderMonitor.getOrderId());
                        b.putInt("vpn_data_order_status", orderMonitor.getOrderStatus());
                        b.putString("vpn_data_app_package", appMonitor.getPackageName());
                        b.putString("vpn_data_app_name", appMonitor.getAppName());
                        b.putString("vpn_data_exception", code);
                        broadcast("com.cn21.flowcon.vpn.order.action", b);
                    } else {
                        Logger.d(appMonitor.getAppName() + "专属流量已经广播过异常信息");
                    }
                } catch (Exception e) {
                    Logger.ig(e);
                }
            }
        });
    }
    
    /**
     * For example, state 0 with an active order and networkMode 1 gives stage 4. States 1 and 4
     * leave the stage as it was.
     */
    private void updateStage() {
        // Stage mapping: while closed, no active order gives 3, no network gives 1, a non-proxy
        // network gives 4, otherwise 6. Applying or started gives 5.
        if(vpnState.getState() == 0) {
            if(!isRunning()) {
                stage = 3;
            } else if(networkMode == 2) {
                stage = 1;
            } else if(isMobileMode()) {
                stage = 4;
            } else {
                stage = 6;
            }
        } else if(vpnState.getState() == 3 || vpnState.getState() == 2) { // 在申请期间，也是已经开启的状态，只不过未正式启动工作而已
            stage = 5;
        }
        Logger.d("代理管理类当前代理阶段更改：" + stage);
    }

    /**
     * 将监控信息配置到vpn的Builder中
     * @param builder vpn的Builder
     * @return 结果
     */
    boolean configureVpnBuilder(VpnService.Builder builder) {
        // The builder is filled only during state 2, the window between the service attaching and
        // the tunnel starting.
        if(proxyMonitor == null || vpnState.getState() != 2) {
            Logger.d("代理管理监控对象为空或当前状态不是开启中");
            return false;
        }
        proxyMonitor.addAllowedApplications(builder);
        return true;
    }

    /**
     * 将当前的accessToken通知给回调
     */
    void notifyAccessToken() {
        if(callback != null && config != null) {
            callback.updateAccessToken(config.getAccessToken());
        }
    }

    /**
     * 给客户端广播流量消息
     */
    void broadcastFlowStats() {
        try {
            Bundle b = new Bundle();
            // fillFlowData returning false means there is nothing to report, so no broadcast is
            // sent.
            if(proxyMonitor != null && proxyMonitor.fillFlowData(b)) {
                broadcast("com.cn21.flowcon.vpn.flow.action", b);
            }
        } catch (Exception e) {
            Logger.ex("本地流量统计广播失败", e);
        }
    }
    
    /**
     * 用查询到的订单结果更新订单监控信息
     * @param info 待获取订单信息的执行实体
     */
    void updateOrderInfo(final Socks5Protocol.ProxySession info) {
        // Nothing happens unless routing filled both monitors and a query result is present.
        if(info == null || info.monitorInfoHolder == null ||
                info.monitorInfo == null || info.orderResult == null) {
            return;
        }
        Logger.d("更新应用" + info.monitorInfo.getAppName() + "对应的订单(" + info.monitorInfoHolder.getOrderId() + "）的信息->日使用量：" +
            info.orderResult.usedBytes + "，订单剩余量：" + info.orderResult.remainingBytes + "，公司剩余流量:" + info.orderResult.totalBytes + "，订单状态：" + info.orderResult.status);
        info.monitorInfoHolder.setUsedFlow(info.orderResult.usedBytes);
        info.monitorInfoHolder.setRemainFlow(info.orderResult.remainingBytes);
        // 最后更新订单状态
        info.monitorInfoHolder.setOrderStatus(info.orderResult.status);
        if(proxyMonitor != null) {
            // With a broadcast delay of zero or less, flow stats go out at once on the pool;
            // outside states 2 and 3, executeTask refuses and the broadcast is skipped.
            proxyMonitor.bindUseMonitor(info.monitorInfoHolder, info.monitorInfo);
            if(config != null && config.getBroadcastDelay() <= 0) {
                executeTask(new Runnable() {
                    @Override
                    public void run() {
                        broadcastFlowStats();
                    }
                });
            }
        }
    }

    /** Runs the service's local SOCKS server on the pool. */
    void setTunServer(Socks5Server server) {
        executeTask(server);
    }

    /** Runs a udpgw relay handed over by the SOCKS server; false when the pool refuses it. */
    boolean acceptUdpRelay(UdpRelay relay) {
        return executeTask(relay);
    }

    /**
     * 如果线程池处于正常可用状态，则将任务加到线程池中
     * @param r 预执行的任务
     * @return 返回插入结果，如果无法插入，则表示线程池不可用或任务被拒绝
     */
    boolean executeTask(Runnable r) {
        boolean success = false;
        try {
            // Tasks run only while applying or started with a pool in place. A rejection from a
            // saturated or shut-down pool is caught and reported as false.
            if((vpnState.getState() == 3 ||
                    vpnState.getState() == 2) && executor != null) {
                executor.execute(r);
                success = true;
            }
        } catch (Exception e) {
            Logger.ex("代理管理类线程池运行任务失败：", e);
        }
        return success;
    }
    /**
     * 启动VPN服务
     * @return true表示已经启动，否则表示需要由用户授权或启动失败
     */
    private boolean startVpnService() {
        Logger.d("代理管理类请求开启VpnService");
        try {
            Context c = getContext();
            // prepare returns an intent when the user has not yet granted VPN consent. That intent
            // is broadcast for the host app to launch, and the service is not started.
            Intent intent = ICGVpnService.prepare(c); // 第一次需要由用户手工的授权才行
            if (intent != null) {
                Logger.d("开启VPN服务需要用户授权");
                Bundle b = new Bundle();
                b.putParcelable("vpn_data_auth_intent", intent);
                broadcast("com.cn21.flowcon.vpn.authorize.action", b);
                return false;
            }
            // Once started, the service attaches through setVpnService, which moves the state to
            // 2.
            c.startService(new Intent(c, ICGVpnService.class));
            return true;
        } catch (Exception e) {
            Logger.ex("打开VPN服务失败", e);
            // Any failure moves the state to 4 with code 10001, and update turns that into close
            // plus an exception broadcast.
            vpnState.setStateAndNotify(4, "10001");
        }
        return false;
    }

    private Context getContext() {
        return context;
    }

    /**
     * 发送广播消息
     * @param intentStage 当前的阶段类型，如授权、正在获取订单、正在建立通道等，常量由调用方统一管理
     * @param desc 自定义的描述信息
     */
    private void broadcastStage(int intentStage, String desc) {
        Bundle b = new Bundle();
        b.putInt("fc_vpn_stage", intentStage);
        b.putString("fc_vpn_message", desc);
        broadcast("com.cn21.flowcon.vpn.state.action", b);
    }
    
    /**
     * 发送本地广播
     * @param action 广播方式
     * @param info 广播捆绑的数据
     */
    void broadcast(String action, Bundle info) {
        Context c = getContext();
        // Before init there is no context, and broadcasts are dropped silently.
        if(c == null) {
        	return;
        }
        Intent intent = new Intent(action);
        if (info != null) {
            intent.putExtras(info);
        }
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }
    
    // ***************************** 主线程handler处理方法 *****************************
    /**
     * 统一处理主线程的消息部分
     * @param msg 用于接收网络状态变化的语句
     */
    void handleMessage(Message msg) {
        Logger.d("代理管理类接收到消息：" + msg.what);
        switch (msg.what) {
            // A proxy network: an open service keeps running. Otherwise a pending restart is
            // tried; for example, stage 4 with an active order becomes stage 6 and the service
            // starts, and only when nothing starts is the stage broadcast.
            case 100:
                networkMode = 0;
                updateStage();
                if(stage != 5 && !restartIfNeeded()) {
                    broadcastStage(stage, null);
                }
                break;
            case 101:
                // A network the proxy skips: an open service is sent to state 1 to shut down; any
                // other stage is broadcast.
                networkMode = 1;
                updateStage();
                if(stage == 5) {
                    vpnState.setState(1);
                } else {
                    broadcastStage(stage, null);
                }
                break;
            case 102:
                // With no network, an open service keeps stage 5 because updateStage does not look
                // at the network while the state is 2 or 3.
                networkMode = 2;
                updateStage();
                broadcastStage(stage, null);
                break;
            case 106:
                if (proxyMonitor != null) {
                    // msg.obj is taken as a String. An open service is reset only when the monitor
                    // reports that the new app changes what must be proxied.
                    boolean needRestart = proxyMonitor.bindNewApplication(getContext(), (String) msg.obj);
                    if (stage == 5 && needRestart) {
                        vpnState.setState(1);
                    }
                }
                break;
            case 107:
                notifyAccessToken();
                break;
            default:
                break;
        }
    }

    /**
     * 判断当前网络状态是否为不使用代理的网络
     * @return 状态信息
     */
    private boolean isMobileMode() {
        // Only mode 1 counts here; mode 2, no network, is handled separately in updateStage.
        return networkMode == 1;       
    }
}
