/*
 * Runs the VPN. onStartCommand hands a VpnStarter task to VpnProxyManager, which builds a VPN
 * interface routing all IPv4 traffic. Under this service's monitor, the task stores the interface
 * descriptor and starts a local Socks5Server plus ICGVpnLibHelper over it. stopProxy undoes this,
 * and clearing vpnStarter tells a starter still in flight to close its descriptor instead. A
 * VpnStateObservable feeds state in through update: state 1 stops the proxy and the service, and
 * onDestroy sets it back to 0; when retryDelay is above zero, a HandlerThread broadcasts flow
 * statistics repeatedly until destroy.
 */
package com.cn21.flowcon.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import com.cn21.lib.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Observable;
import java.util.Observer;

/**
 * vpn服务
 * 实现vpn的创建管理以及其他控制
 *
 */
public class ICGVpnService extends VpnService implements Observer {

    /**
     * vpn虚拟网卡的文件描述符
     */
    private ParcelFileDescriptor tunFd;

    /**
     * vpn创建任务
     */
    private VpnStarter vpnStarter;

    /**
     * 本地地址
     */
    private NetworkUtils.PrivateAddress localAddress;

    /**
     * vpn服务状态
     */
    private VpnStateObservable vpnState;

    /**
     * 后台周期任务的间隔（秒），大于0时启动后台线程
     */
    private int retryDelay = 0;

    /**
     * vpn服务的socks服务器
     */
    private Socks5Server tunServer;

    /**
     * vpn服务管理
     */
    private VpnProxyManager vpnController;

    /**
     * 后台线程
     */
    private HandlerThread workerThread;
    /**
     * 后台线程的Handler，用于周期性执行任务
     */
    private Handler workerHandler;

    /**
     * Only a value above zero present when onStartCommand runs starts the worker; the value is in
     * seconds and is read again at each repeat.
     */
    void setRetryDelay(int retrySeconds) {
        this.retryDelay = retrySeconds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("ICGVpnService onCreate");
        // Registers this service with the shared manager; onDestroy unregisters it by passing
        // null.
        vpnController = VpnProxyManager.getInstance();
        vpnController.setVpnService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug("ICGVpnService onStart");
        // startProxy does nothing while an earlier starter is still recorded, so repeated start
        // commands do not build a second interface.
        startProxy();
        if (this.retryDelay > 0) {
            startWorker();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug("ICGVpnService onDestroy");
        // Proxy and worker stop first, so the statistics broadcast below is the last one and no
        // scheduled repeat runs after it.
        stopProxy();
        stopWorker();
        vpnController.broadcastFlowStats();
        vpnController.notifyAccessToken();
        vpnController.setVpnService(null);
        if (vpnState != null) {
            // Resetting the shared state to 0 lets its other observers see that the service is
            // gone.
            vpnState.setState(0);
            vpnState = null;
        }
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.logDebug("VPN服务onTaskRemoved");
        vpnController.notifyAccessToken();
        // The event is only reported here; stopping happens through onDestroy or a state change.
        vpnController.reportException("10010", "VPN服务运行过程异常",
                "被用户清理或被系统杀死");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug("ICGVpnService unbind");
        // Returning false means later binds do not call onRebind.
        return false;
    }

    @Override
    public void onRevoke() {
        Logger.logDebug("ICGVpnService onRevoke");
        vpnController.notifyAccessToken();
        vpnController.reportException("10008", "VPN服务运行过程异常",
                "被其他VPN服务占用或手动断开");
    }

    @Override
    public void update(Observable observable, Object data) {
        // The first VpnStateObservable that notifies is kept; later calls read its state even when
        // the notifier differs.
        if (vpnState == null && observable instanceof VpnStateObservable) {
            vpnState = (VpnStateObservable) observable;
        }
        // 当退出时，关闭本地服务对象
        if (vpnState != null && vpnState.getState() == 1) {
            stopProxy();
            // stopSelf leads to onDestroy, which calls stopProxy again; its null checks keep the
            // server and descriptor from being closed twice.
            stopSelf();
        }
    }

    public void startProxy() {
        Logger.logDebug("ICGVpnService开始代理");
        // vpnStarter works as a token: it stays set even after a failed start, so no new attempt
        // runs until stopProxy clears it.
        if (vpnStarter == null) {
            vpnStarter = new VpnStarter();
            vpnController.executeTask(vpnStarter);
        }
    }

    public synchronized void stopProxy() {
        Logger.logDebug("ICGVpnService结束代理");
        if (tunServer != null) {
            tunServer.stop();
            tunServer = null;
        }
        // Clearing the token under this monitor makes a VpnStarter that is still building the
        // interface close its descriptor instead of installing it.
        vpnStarter = null;
        ICGVpnLibHelper.stop();
        closeTunFd();
    }

    private void startWorker() {
        if (workerThread == null) {
            workerThread = new HandlerThread(getPackageName());
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
            // A delay of 0 runs the first statistics broadcast at once.
            scheduleRepeat(0);
        }
    }

    private void stopWorker() {
        if (workerThread != null) {
            // Pending repeats are removed before the looper quits, so no broadcast runs after
            // stop.
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
            workerThread.quit();
            workerThread = null;
        }
    }

    /**
     * 延迟s秒后进行流量统计，之后按间隔重复
     * @param s
     */
    private synchronized void scheduleRepeat(final int s) {
        if (workerHandler != null) {
            // Each run posts itself again with the current retryDelay, so a value of 10 gives
            // 10000 ms between broadcasts; the chain ends once stopWorker has nulled the handler.
            workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 进行流量统计
                    vpnController.broadcastFlowStats();
                    scheduleRepeat(retryDelay);
                }
            }, s * 1000);
        }
    }

    private void closeTunFd() {
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException ioe) {
                Logger.logWithException("关闭vpn的文件描述符失败", ioe);
            }
            // The field is cleared even when close failed.
            tunFd = null;
        }
    }

    private void startTunnel(NetworkUtils.PrivateAddress netAddress, int portBound) throws Exception {
        // 本函数不允许重复启动tun
        if (vpnState == null || vpnState.getState() != 2) {
            return;
        }
        // An existing server is reused rather than recreated.
        if (tunServer == null) {
            Logger.logDebug("开启tun端口监听线程");
            tunServer = new Socks5Server(this.vpnController, new InetSocketAddress("127.0.0.1", portBound));
            vpnController.setTunServer(tunServer);
        }

        // Moving to state 3 before the library starts makes any repeated call return at the
        // state-2 check above.
        vpnState.setState(3);

        // MTU 1500 matches the builder's setMtu, and the SOCKS address is the local port the
        // server above listens on.
        ICGVpnLibHelper.start(vpnController,
                tunFd,
                1500,
                netAddress.router,
                "255.255.255.0",
                "127.0.0.1:" + portBound,
                "127.0.0.1:7300", true);
    }

    private class VpnStarter implements Runnable {
        @Override
        public void run() {
            try {
                localAddress = NetworkUtils.selectPrivateAddress();
                Logger.logDebug("VPN服务创建中，本地端口地址：" + localAddress.address);

                // A result of 0 means no usable port was found and aborts the start.
                int portBound = NetworkUtils.findAvailablePort(5080);
                if (portBound == 0) {
                    throw new Exception("获取本地合适端口失败");
                }
                Logger.logDebug("本地可用端口：" + portBound);

                Builder builder = new Builder()
                        .setSession(vpnController.getVpnName())
                        .setMtu(1500).addAddress(localAddress.address, localAddress.prefixLength)
                        .addRoute("0.0.0.0", 0);

                if (!vpnController.configureVpnBuilder(builder)) {
                    throw new Exception("配置可代理应用失败");
                }

                // establish returns null when the app is not prepared for VPN use, which is turned
                // into a failure below.
                ParcelFileDescriptor fd = builder.establish();

                if (fd == null) {
                    throw new Exception("建立VPN服务失败，虚拟端口获取失败");
                }

                synchronized (ICGVpnService.this) {
                    // stopProxy or a newer start replaced the token meanwhile, so this descriptor
                    // is closed rather than installed.
                    if (vpnStarter != this) {
                        fd.close();
                        return;
                    }
                    tunFd = fd;
                    startTunnel(localAddress, portBound);
                }
            } catch (Exception e) {
                Logger.logWithException("VPN服务初始配置过程发生异常", e);
                // Failures are reported, but the token stays set, so startProxy will not retry
                // until stopProxy runs.
                vpnController.reportException("10002",
                        "VPN服务创建过程失败", Logger.getStackTraceString(e));
            }
        }
    }
}
