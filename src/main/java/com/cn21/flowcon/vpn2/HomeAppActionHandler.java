/*
 * Handles the AppListener callbacks from the home order list on behalf of a MainActivity. Detail
 * and bind callbacks open the matching activity with the entity as an intent extra. The selected
 * callback installs a complete downloaded APK or clears the file and reloads the app's info. The
 * toggled callback starts or pauses a download, asking first on a mobile network. The bound
 * callback chooses between launching the bound app at once, launching after a VPN warning, or only
 * showing an order status tip, and the launch, download and navigation paths record analytics
 * events.
 */
package com.cn21.flowcon.vpn2;

import android.content.Intent;
import android.text.TextUtils;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.home.AppDetailActivity;
import com.cn21.flowcon.activity.home.PackageToBindActivity;
import com.cn21.flowcon.activity.main.MainActivity;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.callback.AppListener;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.flowcon.vpn.VpnProxyManager;
import com.cn21.lib.log.Logger;
import com.cn21.lib.log.NetworkUtil;
import com.cyrovio.multithread.sdk.DownloadHelper;

import java.io.File;
import java.util.List;

public class HomeAppActionHandler implements AppListener{
    private MainActivity activity;
    private HomeOrderAdapter adapter;

    public HomeAppActionHandler(MainActivity activity, HomeOrderAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onAppStateChanged(LocalAppEntity app, int position) {
        if(activity == null || app == null){
            return;
        }
        // Opens the detail screen with the row position and the app entity as extras.
        Intent i1 = new Intent(activity, AppDetailActivity.class);
        i1.putExtra("intent_list_index", position);
        i1.putExtra("intent_local_app", app);
        activity.startActivity(i1);
        AnalyticsHelper.trackEvent(activity, "index_app_detail");
    }

    @Override
    public void onAppSelected(LocalAppEntity app) {
        if(activity == null || app == null || adapter == null){
            return;
        }
        // The saved file is installed only if it checks out as a complete APK; otherwise it is
        // deleted through DownloadHelper, loadAppInfo refreshes the entity and
        // notifyDataSetChanged redraws the list.
        if (SystemHelper.isApkComplete(activity,
                app.getSavePath())) {
            SystemHelper.installApk(activity, app.getSavePath());
        } else {
            // 安装失败，重新下载
            Logger.logDebug("安装" + app.getAppName()
                    + "失败, 安装包解析异常,重新下载");
            DownloadHelper.clearDownloadedFile(activity,
                    app.getPackageName(), new File(app.getSavePath()));
            app.loadAppInfo(activity);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppToggled(boolean start, LocalAppEntity localApp) {
        if(activity == null || localApp == null){
            return;
        }
        // On a mobile network a start request shows a confirm dialog first, with the app name and
        // download size in its text; the download starts from the listener's onStop, while onStart
        // and onDestroy do nothing.
        if (start && NetworkUtil.isMobileNetwork(activity)) {
            activity.showConfirm(activity
                    .getString(R.string.default_dialog_title_text), activity
                    .getString(R.string.app_download_warning_text,
                            localApp.getAppName(),
                            localApp.getDownloadSize()), activity
                    .getString(R.string.app_download_persist_text), activity
                    .getString(R.string.app_download_giveup_text), new LifecycleListener(){

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onStop() {
                            FlowUtils.startDownload(activity, localApp);
                            AnalyticsHelper.trackEvent(activity, "index_continue");
                        }

                        @Override
                        public void onDestroy() {
                        }
                
            });
        } else if (start) {
            FlowUtils.startDownload(activity, localApp);
            AnalyticsHelper.trackEvent(activity, "index_download");
        } else {
            FlowUtils.pauseDownload(activity, localApp);
            AnalyticsHelper.trackEvent(activity, "index_suspend");
        }
    }

    @Override
    public void onPackageSelected(OrderPackageEntity flowOrder) {
        Logger.logDebug("跳转到绑定界面");
        if(activity == null || flowOrder == null){
            return;
        }
        Intent i1 = new Intent(activity, PackageToBindActivity.class);
        i1.putExtra("intent_ordered", flowOrder);
        activity.startActivity(i1);
        AnalyticsHelper.trackEvent(activity, "index_bindapp");
    }

    @Override
    public void onPackageAppBound(final OrderPackageEntity flowOrder, final LocalAppEntity app) {
        if(activity == null || flowOrder == null || app == null){
            return;
        }
        // A bound app with this application's own package name is ignored.
        if(TextUtils.equals(app.getPackageName(), activity.getPackageName())){
            return;
        }
        // Branch order: on Wi-Fi the app launches at once; otherwise a VPN stage other than 5 gets
        // a confirm whose onStop still launches it; with stage 5, an order status other than 3
        // only shows a tip, and status 3 launches the app.
        if(NetworkUtil.isWifiNetwork(activity)){
            SystemHelper.launchApp(activity, app.getPackageName());
            AnalyticsHelper.trackEvent(activity, "App_in_open");
        } else if (VpnProxyManager.getInstance().getStage() != 5) {
            activity.showConfirm(activity.getString(R.string.default_dialog_title_text),
                    activity.getString(R.string.home_app_launch_not_open_vpn_text, app.getAppName()),
                    activity.getString(R.string.home_app_launch_continue_text),
                    activity.getString(R.string.home_app_launch_cancel_text),
                    new LifecycleListener(){

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onStop() {
                            SystemHelper.launchApp(activity, app.getPackageName());
                            AnalyticsHelper.trackEvent(activity, "App_in_open");
                        }

                        @Override
                        public void onDestroy() {
                        }
                
            });
        } else if (flowOrder.getOrderStatus() != 3) {
            String text;
            // Status 2 uses the ordering tip; any other non-3 status puts the status text, built
            // from the code and end time, into the launch tip.
            if(flowOrder.getOrderStatus() == 2){
                text = activity.getString(R.string.order_app_ordering_open_tip_text, app.getAppName());
            } else {
                text = activity.getString(R.string.order_app_launch_tip_text, 
                        FlowUtils.getOrderStatusText(activity, flowOrder.getOrderStatus(), flowOrder.getEndTime()), 
                        app.getAppName());
            }
            // A null listener makes this a plain message with nothing run afterwards.
            activity.showConfirm(text, null);
        }  else {
            // The app is launched only when checkOverlayPermission returns false; when it returns
            // true nothing more happens here.
            if (!activity.checkOverlayPermission()) {
                SystemHelper.launchApp(activity, app.getPackageName());
                AnalyticsHelper.trackEvent(activity, "App_in_open");
            }
        }
    }

    /**
     * The loaded list is ignored by this handler.
     */
    @Override
    public void onAppsLoaded(List<LocalAppEntity> apps) {
    }

    @Override
    public void onAppRemoved(LocalAppEntity localApp) {
        if(activity == null || localApp == null){
            return;
        }
        // Only tells the user the app is not installed; no list data is changed.
        activity.showConfirm(activity.getString(R.string.order_app_not_install_tip_text, localApp.getAppName()), null);
    }
    
    
}
