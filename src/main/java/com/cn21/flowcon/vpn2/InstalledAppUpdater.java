/*
 * Runnable reacting to a package install event for the home order list. It finds the first entity
 * with the installed package, among group children or, for a childless group, the first app in its
 * bound list. It reloads that entity's app info, and when the added flag is true it deletes the
 * downloaded file and shows a toast; it then refreshes the whole adapter.
 */
package com.cn21.flowcon.vpn2;

import android.text.TextUtils;
import android.widget.ExpandableListView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.home.HomeFragment;
import com.cn21.flowcon.adapter.HomeOrderAdapter;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.model.OrderPackageEntity;
import com.cyrovio.multithread.sdk.DownloadHelper;

import java.io.File;

public class InstalledAppUpdater implements Runnable{
    private HomeFragment fragment;
    private ExpandableListView listView;
    /**
     * Set from the constructor's suc argument; true makes run delete the downloaded file and show
     * the cleared toast.
     */
    private boolean added = false;
    private String installedPackage;
    
    public InstalledAppUpdater(HomeFragment fragment, ExpandableListView listView, boolean suc, String installedPackage){
        this.fragment = fragment;
        this.listView = listView;
        this.added = suc;
        this.installedPackage = installedPackage;
    }

    @Override
    public void run() {
        if(fragment == null || listView == null || installedPackage == null){
            return;
        }
        HomeOrderAdapter adapter = (HomeOrderAdapter)listView.getExpandableListAdapter();
        if(adapter != null){
            int group = adapter.getGroupCount();
            LocalAppEntity localApp = null;
            boolean find = false;
            for(int i=0; i<group; i++){
                int child = adapter.getChildrenCount(i);
                // Groups with children are searched child by child; a childless group is checked
                // only through its first bound app.
                if(child != 0){
                    for(int j=0; j<child; j++){
                        localApp = (LocalAppEntity)adapter.getChild(i, j);
                        if(localApp != null && TextUtils.equals(installedPackage, localApp.getPackageName())){
                            find = true;
                            break;
                        }
                    }
                    // The inner break leaves only the child loop, so this check stops the group
                    // loop too.
                    if(find){
                        break;
                    }
                } else {
                    OrderPackageEntity pack = (OrderPackageEntity)adapter.getGroup(i);
                    if(pack != null && pack.getBindAppList() != null && !pack.getBindAppList().isEmpty()){
                        localApp = pack.getBindAppList().get(0);
                        if(localApp != null && TextUtils.equals(installedPackage, localApp.getPackageName())){
                            find = true;
                            break;
                        }
                    }
                }
            }
            if(find){
                //因为数组是直接引用的，所以这里直接重新赋值即可
                localApp.loadAppInfo(fragment.getContext());
                if(added){
                    // The file path comes from the entity's save path, read after loadAppInfo has
                    // run.
                    DownloadHelper.clearDownloadedFile(fragment.getContext(), installedPackage, new File(localApp.getSavePath()));
                    fragment.showToast(fragment.getString(R.string.installed_app_clear_finish_text));
                }
                // A full refresh is used because the matching row on screen is not located here.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
