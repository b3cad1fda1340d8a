/*
 * Runnable that applies one download report, carried in a Bundle, to the home order list. It first
 * maps the download status code to an app display status. If the fragment is showing, it looks for
 * a visible non-expandable row whose holder's app has the reported package, updates that entity
 * and redraws the row's action button through the adapter. If no visible row matched and the
 * status is neither 2 nor 4, it searches the adapter's groups and children for the entity and sets
 * its fields directly, without a redraw. When status is 3 and an entry was updated, it starts the
 * install/remove broadcast and launches the installer for the saved file.
 */
package com.cn21.flowcon.vpn2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.cn21.flowcon.activity.home.HomeFragment;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cn21.flowcon.util.SystemHelper;
import com.cn21.lib.log.Logger;

public class DownloadProgressUpdater  implements Runnable{
    private HomeFragment fragment;
    private ExpandableListView listView;
    private Bundle data;
    
    public DownloadProgressUpdater(HomeFragment fragment, ExpandableListView listView, Bundle data){
        this.fragment = fragment;
        this.listView = listView;
        this.data = data;
    }

    @Override
    public void run() {
        // Any null collaborator makes run a no-op, so a report that arrives without a list or
        // fragment is dropped.
        if(fragment == null || listView == null || data == null){
            return;
        }
        
        String appPackage = data.getString("k_download_key");
        int status = data.getInt("k_download_status");
        int progress = data.getInt("k_download_progress");
        String savePath = data.getString("k_download_savepath");
        // 将下载状态转换为应用显示状态
        int appStatus = 1;
        // Worked mapping: status 2 or 4 gives 5, 1 gives 4, 5 gives 2, 3 gives 3; any other code
        // keeps the default 1.
        if (status == 2 || status == 4) {
            appStatus = 5;
        } else if(status == 1) {
            appStatus = 4;
        } else if(status == 5) {
            appStatus = 2;
        } else if(status == 3) {
            appStatus = 3;
        } 
        boolean changed = false;
        // When the fragment is not showing, the row scan is skipped and only the data search below
        // can apply the report.
        if(fragment.isShowed()){
            // 只更新当前显示的item
            int start = listView.getFirstVisiblePosition();
            int count = listView.getCount();
            int end = listView.getLastVisiblePosition();
            for (int i = start; i <= end; i++) {
                // 确认项在当前显示范围内
                if (i >= 0 && i < count) {
                    // getChildAt takes an index relative to the first visible position, so list
                    // position i maps to child i - start; with start 7 and i 9 the child index is
                    // 2.
                    View view = listView.getChildAt(i - start);
                    if (view == null) {
                        Logger.logDebug("当前视图为空，不需要更新流量数据");
                    } else {
                        Object object = view.getTag();
                        if (object != null) {
                            HomeOrderAdapter.BaseViewHolder holder = (HomeOrderAdapter.BaseViewHolder)object;
                            // Holders flagged expandable are skipped; only the others are matched
                            // against the reported package.
                            if(!holder.expandable){
                                if(holder.localApp != null && 
                                        TextUtils.equals(holder.localApp.getPackageName(), appPackage)){
                                    changed = true;
                                    holder.localApp.setProgress(progress);
                                    holder.localApp.setSavePath(savePath);
                                    holder.localApp.setStatus(appStatus);
                                    HomeOrderAdapter adapter = (HomeOrderAdapter)listView.getExpandableListAdapter();
                                    if(adapter != null){
                                        // updateActionButton redraws just this row's button from
                                        // the updated entity, so no full adapter refresh is
                                        // needed.
                                        adapter.updateActionButton(holder, holder.localApp);
                                    }
                                    // Stops at the first match; a second visible row for the same
                                    // package is left unchanged.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Statuses 2 and 4 are applied only to a visible row; if none matched, the entity data
        // keeps its old values for those codes.
        if(!changed && status != 4 
                && status != 2){
            // 在当期视图里面找不到，就去改数据
            HomeOrderAdapter adapter = (HomeOrderAdapter)listView.getExpandableListAdapter();
            if(adapter != null){
                int group = adapter.getGroupCount();
                LocalAppEntity localApp = null;
                boolean find = false;
                for(int i=0; i<group; i++){
                    int child = adapter.getChildrenCount(i);
                    // Groups with children are searched child by child; a childless group is
                    // checked only through the first app in its bound list.
                    if(child != 0){
                        for(int j=0; j<child; j++){
                            localApp = (LocalAppEntity)adapter.getChild(i, j);
                            if(localApp != null && TextUtils.equals(appPackage, localApp.getPackageName())){
                                find = true;
                                break;
                            }
                        }
                        // The inner break leaves only the child loop, so this check is needed to
                        // stop the group loop as well.
                        if(find){
                            break;
                        }
                    } else {
                        OrderPackageEntity pack = (OrderPackageEntity)adapter.getGroup(i);
                        if(pack != null && pack.getBindAppList() != null && !pack.getBindAppList().isEmpty()){
                            localApp = pack.getBindAppList().get(0);
                            if(localApp != null && TextUtils.equals(appPackage, localApp.getPackageName())){
                                find = true;
                                break;
                            }
                        }
                    }
                }
                // localApp still holds the last entity examined, so its fields are written only
                // when find confirms it is the match.
                if(find){
                    //因为数组是直接引用的，所以这里直接重新赋值即可
                    localApp.setProgress(progress);
                    localApp.setSavePath(savePath);
                    localApp.setStatus(appStatus);
                    changed = true;
                }
            }
        }
        // Status 3 launches the installer only for a download of an app in this list (the
        // update APK has its own receiver). The install/remove broadcast is started first.
        if(status == 3 && changed){
            fragment.startInstallOrRemoveBroadcast();
            // The installer is given the save path from the report, not from the entity.
            SystemHelper.installApk(fragment.getContext(), savePath);
        }
    }
    
}
