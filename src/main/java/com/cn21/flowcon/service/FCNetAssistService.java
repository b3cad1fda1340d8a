/*
 * Reminds the user to open the VPN while another app is in use. On creation the service registers
 * for VPN state changes, starts a worker thread, takes a partial wake lock and shows a
 * notification. A start that asks for checks schedules a scan on the worker thread, and the scan
 * then reschedules itself. When a scan finds a monitored app in the foreground, the main thread
 * shows a confirm dialog, and declining it silences reminders for the rest of the day. A VPN state
 * of 3 stops the service, and onDestroy undoes everything onCreate set up.
 */
package com.cn21.flowcon.service;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.R;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowCache;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.vpn.ICGProxyMonitor;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.flowcon.vpn.VpnStateObservable;
import com.cn21.lib.log.Logger;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 监听前台运行的app，提示用户开启vpn
 */
public class FCNetAssistService extends Service implements Observer {
    /**
     * Shared singleton: this service is registered as its state observer from onCreate to
     * onDestroy, and scans and the dialog go ahead only while its stage is 6.
     */
    private VpnProxyManager vpnManager;

    private FlowControlApplication flowApp;

    /**
     * Every scan runnable runs on this thread's looper.
     */
    private HandlerThread workerThread;

    /**
     * Clearing this handler's callbacks is how scans are cancelled, so at most one scan is pending
     * at a time.
     */
    private Handler workerHandler;

    /**
     * Dialogs are shown through this handler, because the worker thread must not touch UI.
     */
    private Handler mainHandler;

    private AppScanner appScanner;

    /**
     * Acquired once in onCreate and released in onDestroy; stays null if the request failed.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The last dialog shown, kept so a second reminder is not stacked on a visible one and so
     * onDestroy can dismiss it.
     */
    private Dialog remindDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("监听服务onCreate");
        //初始化全局变量
        flowApp = (FlowControlApplication) getApplication();
        //初始化vpn管理类，同时监听状态的改变
        vpnManager = VpnProxyManager.getInstance();
        // From here on, update may call stopSelf at any time.
        vpnManager.registerStateObserver(this);
        //初始化线程
        mainHandler = new Handler(getMainLooper());
        workerThread = new HandlerThread(getClass().getName());
        workerThread.start();
        // getLooper blocks until the started thread has its looper, so start() must come first.
        workerHandler = new Handler(workerThread.getLooper());
        //初始化检测app的类
        appScanner = new AppScanner();
        //请求电源锁
        acquireWakeLock();
        //显示vpn未开启的通知
        showVpnNotification();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.log("监听服务onTaskRemoved");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("监听服务onDestroy");
        //移除延时的runnable和消息
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (remindDialog != null && remindDialog.isShowing()) {
            remindDialog.dismiss();
        }
        //移除工作线程中的runnable
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            // Callbacks are removed before quitting so that no queued scan runs on a thread that
            // is going away.
            workerThread.quit();
        }
        //取消对vpn是否开启的通知
        NotificationHelper.cancel(this);

        if (vpnManager != null) {
            // Without this, the singleton would keep a reference to the destroyed service and keep
            // notifying it.
            vpnManager.unregisterStateObserver(this);
        }

        //释放电源锁
        releaseWakeLock();
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("监听服务onBind");
        // Null means the service can only be started, not bound.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("监听服务onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("监听服务onStartCommand");
        // Scans are scheduled only while the screen is unlocked and the start asks for them; any
        // other start cancels the pending scan.
        if (isScreenUnlocked() && intent != null && intent.getBooleanExtra("running_task_check_action", false)) {
            //30秒后第一次检测，之后每10分钟检测一次
            scheduleScan(30000);
        } else {
            // workerHandler is always set in onCreate, which runs before any onStartCommand.
            cancelScans();
        }
        // The system may restart this service with a null intent, which schedules no scan.
        return START_STICKY;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof VpnStateObservable) {
            VpnStateObservable stateObject = (VpnStateObservable) observable;
            // onDestroy runs after stopSelf and does all the cleanup.
            if (stateObject.getState() == 3) {
                stopSelf();
            }
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ICG监听服务");
            if (!wakeLock.isHeld()) {
                Logger.log("wake lock acquire");
                wakeLock.acquire();
            }
        } catch (Exception ex) {
            // Only logs; wakeLock may then be null, which releaseWakeLock checks.
            Logger.log("后台监听服务请求电源锁失败", ex);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * 取消定时任务
     */
    void cancelScans() {
        // This also removes the self-rescheduled 10-minute scan, ending the chain.
        workerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 显示 vpn没有开启的状态
     */
    private void showVpnNotification() {
        String content = getString(R.string.vpn_no_use_text);
        String title = NotificationHelper.getTitle(this);
        NotificationHelper.showNotification(this, content, title, content, 998);
    }

    /**
     * 手机屏幕是否未锁定
     */
    private boolean isScreenUnlocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode means the keyguard is showing, so its negation counts as unlocked.
        return !mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    private void scheduleScan(final int delay) {
        Logger.log("开始下一次的检测:" + delay);
        // Removing first keeps a single chain: a repeated start resets the 30 s delay instead of
        // adding a second chain.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Flag 2 for the current user is saved when the dialog is declined; while it holds
                // for today, scanning is skipped but the schedule keeps running.
                if(!new FlowCache(getApplicationContext()).isTimeFlagToday(2,flowApp.getCurrentUser())) {
                    final ICGProxyMonitor.AppMonitor appInfo = appScanner.scan(vpnManager);
                    if (appInfo != null) {
                        Logger.log("后台监控服务扫描到当前运行应用：" + appInfo.getAppName());
                        // The AppMonitor is final, so the main-thread runnable can use it; an
                        // exception there is logged instead of crashing the looper.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showConfirmDialog(appInfo);
                                } catch (Exception ex) {
                                    Logger.log("后台监控服务展示vpn确认窗口失败", ex);
                                }
                            }
                        });
                    }
                }else{
                    Logger.log("当天不再提醒开启vpn");
                }

                // This checks and clears the worker's interrupt status; unless the thread was
                // interrupted, the next scan is posted 600000 ms (10 minutes) later.
                if (!Thread.interrupted()) {
                    scheduleScan(600000);
                }
            }
        }, delay);
    }


    /**
     * 提示用户开启vpn的确认消息
     */
    private void showConfirmDialog(ICGProxyMonitor.AppMonitor appMonitor) {
        // The stage is checked again here because it may have changed between the scan on the
        // worker thread and this post.
        if (appMonitor == null) {
            Logger.log("当前没有找到监控的app，所以不显示vpn提醒");
        } else if (vpnManager.getStage() == 6) {
            //如果对话框还没有显示
            if (remindDialog == null || !remindDialog.isShowing()) {
                // Confirming opens the VPN through the singleton and tracks the event; cancelling
                // saves today's flag 2, so later scans skip.
                remindDialog = FlowUtils.showSystemDialog(this,
                        getString(R.string.app_name) + getString(R.string.default_dialog_title_text),
                        getString(R.string.vpn_running_check_remind_text, appMonitor.getAppName()),
                        getString(R.string.vpn_remind_no_text),
                        getString(R.string.vpn_remind_yes_text),
                        new LifecycleListener() {
                            @Override
                            public void onStart() {
                                //确认到，则开启VPN
                                VpnProxyManager.getInstance().open();
                                AnalyticsHelper.trackEvent(FCNetAssistService.this, "Box_switch_open");
                            }

                            @Override
                            public void onStop() {
                                Logger.log("用户点击取消，当天不再提醒开启vpn");
                                //取消则当天不再提示开启vpn
                                new FlowCache(getApplicationContext()).saveTimeFlag(2,flowApp.getCurrentUser());
                                AnalyticsHelper.trackEvent(FCNetAssistService.this, "Box_switch_cancel");
                            }

                            @Override
                            public void onDestroy() {
                                Logger.log("用户操作返回，当天不再提醒开启vpn");
                                // Backing out is treated like cancelling, so reminders are also
                                // silenced for the day.
                                onStop();
                            }
                        });
            }
        } else {
            Logger.log("当前准备阶段不可以开启vpn，所以不会弹出提醒");
        }
    }

    /**
     * 查找前台运行的、绑定了订单的应用
     */
    private class AppScanner {
        /**
         * Runs on the worker thread. Returns null if there is no monitor, no process list, or the
         * stage is not 6. Otherwise it returns the monitor entry of the first foreground process,
         * in list order, whose uid is not this app's own and whose uid string the monitor knows;
         * e.g. a foreground process with uid 10123 is matched by getAppMonitor("10123").
         */
        ICGProxyMonitor.AppMonitor scan(VpnProxyManager manager) {
            ICGProxyMonitor monitor = flowApp.getVpnMonitor();
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (monitor == null || processes == null || manager.getStage() != 6) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // This app's own uid is excluded, so having this app in front never triggers a
                // reminder.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.uid != Process.myUid()
                        && monitor.getAppMonitor(Integer.toString(process.uid)) != null) {
                    return monitor.getAppMonitor(Integer.toString(process.uid));
                }
            }
            return null;
        }
    }
}
