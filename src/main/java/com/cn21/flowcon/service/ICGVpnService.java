/*
 * Runs the Android VPN service that builds a tun interface and passes it to ICGVpnLibHelper. On
 * start it queues a setup task on VpnManager's executor. That task picks a local address and a
 * free port and builds an interface with a default IPv4 route. startTunnel then opens a
 * TunListener on that port and starts the native tunnel with that port as its SOCKS address. The
 * service observes a VpnStateObservable: state 1 tears the tunnel down and stops the service, and
 * state 3 shows the connected notification. An optional HandlerThread calls vpnManager.syncState
 * periodically, and a partial wake lock is held from onCreate until onDestroy.
 */
package com.cn21.flowcon.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.VpnConfig;
import com.cn21.flowcon.util.EventTracker;
import com.cn21.lib.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Observable;
import java.util.Observer;

/**
 * VPN服务入口，负责配置VPN服务使用的网络参数，并启动本地端口监听
 */

public final class ICGVpnService extends VpnService implements Observer {
    /**
     * vpn全局管理
     */
    private VpnManager vpnManager;

    /**
     * Read once in onCreate; a null config makes onStartCommand return START_NOT_STICKY without
     * any setup.
     */
    private VpnConfig vpnConfig;

    /**
     * vpn的设备读写描述对象
     */
    private ParcelFileDescriptor tunFd;

    /**
     * 本地私网地址
     */
    private NetUtil.LocalAddress localAddress;

    /**
     * 本地的异步设置VPn任务
     */
    private VpnSetupTask setupTask;

    /**
     * 本地tun端口监听服务
     */
    private TunListener tunListener;

    /**
     * 工作线程的Handler
     */
    private Handler workerHandler;

    private HandlerThread workerThread;

    /**
     * Not set in onCreate; it is captured from the first VpnStateObservable notification in
     * update, and startTunnel does nothing until then.
     */
    private VpnStateObservable vpnState;

    /**
     * Counts heartbeats so scheduleHeartbeat can report the usage event on the first beat and on
     * every 600th after it; stopWorkerThread resets it.
     */
    private int retryCount = 0;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("ICGVpnService create");
        vpnManager = VpnManager.getInstance();
        vpnManager.registerStateObserver(this);
        vpnConfig = vpnManager.getVpnConfig();
        //请求一个电源后台锁到系统
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("ICGVpnService start");
        //判断vpn配置是否存在
        if (vpnConfig != null) {
            // Repeated start commands are harmless, because ensureSetupTask queues a task only
            // while none is held.
            ensureSetupTask();
            // A sync interval of zero or less turns off the periodic syncState heartbeat.
            if(vpnConfig.getSyncInterval()>0) {
                startWorkerThread();
            }
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("ICGVpnService onDestroy");
        tunListener = null;
        setupTask = null;
        //关闭本地VPN文件描述符
        closeTunFd();

        stopWorkerThread();
        vpnManager.syncState();
        //取消通知
        NotificationHelper.cancel(this);
        vpnManager.unregisterStateObserver(this);

        if (vpnState != null) {
            //停止本地VPN的运行状态
            vpnState.setState(0);
            vpnState = null;
        }
        releaseWakeLock();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.log("VPN服务onTaskRemoved");
        // Lets VpnManager react before it stops with code 10010; onRevoke follows the same order
        // with code 10008.
        vpnManager.onServiceStopping();
        //结束最近任务时，VPN服务自动关闭
        vpnManager.stopVpn("10010");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("ICGVpnService unbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onRevoke() {
        Logger.log("ICGVpnService onRevoke");
        vpnManager.onServiceStopping();
        vpnManager.stopVpn("10008");
    }

    @Override
    public void update(Observable observable, Object data) {
        // The first VpnStateObservable seen is kept, and later notifications are checked against
        // that stored one whichever observable sent them.
        if (vpnState == null && observable instanceof VpnStateObservable) {
            vpnState = (VpnStateObservable) observable;
        }

        if (vpnState != null) {
            // After the tunnel is removed, stopSelf ends the service and onDestroy releases the
            // descriptor, worker thread and wake lock.
            if (vpnState.getState() == 1) {
                //移除本地tun的监听服务
                stopVpnTunnel();
                stopSelf();
            } else if (vpnState.getState() == 3) {
                //VPN服务已成功开启
                showVpnOpenedNotification();
            }
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; failures are only
            // logged so the service still starts.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    , "ICG监听服务");
            if (!wakeLock.isHeld()) {
                Logger.log("vpn wake lock acquire");
                wakeLock.acquire();
            }
        } catch (Exception ex) {
            Logger.log("后台监听服务请求电源锁失败", ex);
        }
    }

    private void releaseWakeLock() {
        // wakeLock stays null if creating it threw, and then nothing is released.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
    public void ensureSetupTask() {
        // Prevents queuing a second setup while one is pending or has run; stopVpnTunnel clears it
        // so a later start runs setup again.
        if (setupTask == null) {
            setupTask = new VpnSetupTask();
            vpnManager.execute(setupTask);
        }
    }

    /**
     * 关闭本地tun的监听服务
     */
    public void stopVpnTunnel() {
        if (tunListener != null) {
            tunListener.close();
            tunListener = null;
        }
        setupTask = null;
        // Only signals the native tunnel; ICGVpnLibHelper's own thread resets its running flag.
        ICGVpnLibHelper.stop();
    }

    /**
     * 启动本地VPN的工作线程，定时同步vpn状态
     */
    private void startWorkerThread() {
        if (workerThread == null) {
            // The thread is named after the package, and the Handler on its looper runs the
            // heartbeats one after another.
            workerThread = new HandlerThread(getPackageName());
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());

            //立即执行一次
            scheduleHeartbeat(0);
        }
    }

    /**
     * 关闭vpn的工作线程以及线程中的计划任务
     */
    private synchronized void stopWorkerThread() {
        if (workerThread != null) {
            //移除任务列表中的任务
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
            workerThread.quit();
            workerThread = null;
        }

        retryCount = 0;
    }

    /**
     * 延迟执行一次状态同步
     *
     * @param delaySecond 延时时间（秒）
     */
    private synchronized void scheduleHeartbeat(int delaySecond) {
        // The usage event fires when the counter is 0 or 600, and the counter then restarts.
        // Example: call 1 sees 0, fires, and the counter becomes 1; calls 2 to 600 only increment;
        // call 601 sees 600 and fires again. With a 60 s interval that repeats every 600 x 60 s =
        // 10 hours.
        if (retryCount == 0 || retryCount == 600) {
            EventTracker.onEvent(this, "customized_DAU");
            retryCount = 0;
        }
        retryCount++;

        // workerHandler is null after stopWorkerThread, so a beat that runs during shutdown does
        // not reschedule.
        if (workerHandler != null) {
            workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vpnManager.syncState();

                    // Each beat reschedules itself with the current sync interval, forming a chain
                    // that only stopWorkerThread breaks.
                    scheduleHeartbeat(vpnConfig.getSyncInterval());
                }
            }, delaySecond * 1000);
        }
    }

    private void closeTunFd() {
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException e) {
                Logger.log("关闭vpn的文件描述符失败", e);
            }
            tunFd = null;
        }
    }

    /**
     * 提示用户VPn开启成功
     */
    private void showVpnOpenedNotification() {
        String content = getString(R.string.vpn_opened_text);
        String title = NotificationHelper.getTitle(this);
        NotificationHelper.show(this, content, title, content, 999);
    }

    /**
     * 启动VPN服务
     *
     * @param gatewayIpAddress 本地私网地址
     * @param gatewayPort      本地监听端口
     */
    private void startTunnel(NetUtil.LocalAddress gatewayIpAddress, int gatewayPort) throws Exception {
        if (vpnState != null && vpnState.getState() == 2) {
            //如果tun的监听为空，则开启tun服务器端口的监听并加入VPN管理器的线程任务中
            if (tunListener == null) {
                Logger.log("开启tun端口监听线程");
                // An InetSocketAddress built from only a port uses the wildcard address.
                tunListener = new TunListener(vpnManager, new InetSocketAddress(gatewayPort));
                vpnManager.execute(tunListener);
            }
            //运行状态为可运行并启动本地VPN
            vpnState.setState(3);
            //启动VPN服务
            ICGVpnLibHelper.start(vpnManager,
                    tunFd,
                    1500,
                    gatewayIpAddress.gatewayAddress,
                    "255.255.255.0",
                    "127.0.0.1:" + gatewayPort,
                    "127.0.0.1:7300",
                    true);
        }
    }

    /**
     * 本地VPN的配置任务
     */
    private class VpnSetupTask implements Runnable {
        @Override
        public void run() {
            try {
                //获取本地私网地址
                localAddress = NetUtil.getLocalAddress();
                Logger.log("VPN服务创建中，本地端口地址：" + localAddress.address);

                int localServerPort = NetUtil.findAvailablePort(1080, 10);

                if (localServerPort == 0) {
                    throw new Exception("获取本地合适端口失败");
                }

                Builder builder = new Builder()
                        .setSession(vpnManager.getSessionName())
                        .setMtu(1500)
                        .addAddress(localAddress.address, localAddress.prefixLength)
                        .addRoute("0.0.0.0", 0);//设置默认路由

                if (!vpnManager.configureAllowedApps(builder)) {
                    throw new Exception("配置可代理应用失败");
                }

                //建立虚拟设备
                tunFd = builder.establish();

                // VpnService.Builder.establish returns null when the app is not prepared for VPN
                // or its permission was revoked.
                if (tunFd == null) {
                    throw new Exception("建立VPN服务失败，虚拟端口获取失败");
                }


                // localServerPort becomes both the TunListener port and the SOCKS address given to
                // the native tunnel.
                startTunnel(localAddress, localServerPort);
            } catch (Exception e) {
                Logger.log("VPN服务初始配置过程发生异常", e);
                // Any failure during setup stops the whole VPN with code 10002.
                vpnManager.stopVpn("10002");
            }
        }
    }
}
