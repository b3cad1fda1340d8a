/*
 * Represents one app that can be bound to a flow package, together with its state on the device:
 * installed, unassigned, not downloaded, downloaded, downloading or paused. loadAppInfo works out
 * that state from the package manager and the download record, and getIcon picks an icon from the
 * same status. Equality and hashing use only the package name, so lists and sets treat entries for
 * the same package as one app. The parcel carries uid, names, status, progress, path, download
 * URL, size and logo URL; memo is not carried, and checked is reset to false.
 */
package com.cn21.flowcon.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cn21.flowcon.R;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.cyrovio.multithread.sdk.DownloadFile;
import com.cyrovio.multithread.sdk.DownloadHelper;

public class LocalAppEntity implements Parcelable {
    private String packageName;                 // 应用包名
    private String appName;                     // 应用名称
    private int status;                         // 应用状态, 0, 已安装, 1, 未分配,  2, 未下载，3，已下载未安装，4，正在下载，5，下载暂停
    private int progress;                       // 应用下载进度
    private String savePath;                    // 应用安装包下载路径
    private String memo;
    private boolean checked;                    // 套餐绑定应用界面选中状态值
    private int uid;                            // 应用的uid
    private String downloadUrl;                 // 应用下载链接
    private String downloadSize;                // 应用下载包大小
    private String logoUrl;                     // 应用ICON URL

    /**
     * Calls loadAppInfo immediately, so status, uid and, when appName is empty, the label are
     * taken from the device at construction.
     */
    public LocalAppEntity(Context context, String packageName, String appName) {
        this.checked = false;
        this.uid = 0;
        this.packageName = packageName;
        this.appName = appName;
        loadAppInfo(context);
    }

    protected LocalAppEntity(Parcel in) {
        this.checked = false;
        this.uid = in.readInt();
        this.packageName = in.readString();
        this.appName = in.readString();
        this.status = in.readInt();
        this.progress = in.readInt();
        this.savePath = in.readString();
        this.downloadUrl = in.readString();
        this.downloadSize = in.readString();
        this.logoUrl = in.readString();
    }

    /**
     * Resets progress and savePath, then follows one branch. An empty package name gives status 1
     * and a placeholder name from resources. An installed package gives status 0 and fills uid,
     * plus the label when no name was given. Otherwise the download record decides the status.
     */
    public void loadAppInfo(Context context) {
        progress = 0;
        savePath = "";
        if (TextUtils.isEmpty(packageName)) {
            status = 1;
            appName = context.getString(R.string.home_order_app_unbind_name_text);
        } else if (AppUtils.isAppInstalled(context, packageName)) {
            status = 0;
            // A lookup failure is logged and ignored, so status stays 0 with the name and uid
            // already held.
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                if (appInfo != null) {
                    if (TextUtils.isEmpty(appName)) {
                        appName = appInfo.loadLabel(context.getPackageManager()).toString();
                    }
                    uid = appInfo.uid;
                }
            } catch (Exception ex) {
                Logger.ignoreException(ex);
            }
        } else {
            // With no record the app counts as not downloaded (2). Otherwise progress and path
            // come from the record, and its status 3 maps to 3, 2 maps to 5 and any other value
            // maps to 4. For example, a record with status 1 and progress 40 gives status 4 with
            // progress 40.
            DownloadFile record = DownloadHelper.getDownloadRecord(context, packageName);
            if (record == null) {
                status = 2;
            } else {
                progress = record.getProgress();
                savePath = record.getSavePath();
                if (record.getStatus() == 3) {
                    status = 3;
                } else if (record.getStatus() == 2) {
                    status = 5;
                } else {
                    status = 4;
                }
            }
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(String downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public int getUid() {
        return uid;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Status 1 gets the unbind placeholder and status 0 gets the installed app's own icon. Every
     * other status, a null ApplicationInfo or any exception falls through to the default icon.
     */
    public Drawable getIcon(Context context) {
        try {
            if (status == 1) {
                return context.getResources().getDrawable(R.mipmap.local_app_unbind_icon);
            } else if (status == 0) {
                ApplicationInfo appInfo = AppUtils.getApplicationInfo2(context, packageName);
                if (appInfo != null) {
                    return appInfo.loadIcon(context.getPackageManager());
                }
            }
        } catch (Exception ex) {
            Logger.ignoreException(ex);
        }
        return context.getResources().getDrawable(R.mipmap.local_app_default_icon);
    }

    @Override
    public boolean equals(Object object) {
        // Only packageName is compared, so two entries for the same package with different status
        // or progress are equal, for example in contains or remove.
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        LocalAppEntity that = (LocalAppEntity) object;
        return TextUtils.equals(this.packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null package name hashes to 0, and two null names are equal
        // under TextUtils.equals.
        return packageName != null ? packageName.hashCode() : 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: uid first, then names, status, progress, save
        // path, download URL, size and logo URL.
        dest.writeInt(this.uid);
        dest.writeString(this.packageName);
        dest.writeString(this.appName);
        dest.writeInt(this.status);
        dest.writeInt(this.progress);
        dest.writeString(this.savePath);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.downloadSize);
        dest.writeString(this.logoUrl);
    }

    public static final Creator<LocalAppEntity> CREATOR = new Creator<LocalAppEntity>() {
        @Override
        public LocalAppEntity createFromParcel(Parcel source) {
            return new LocalAppEntity(source);
        }

        @Override
        public LocalAppEntity[] newArray(int size) {
            return new LocalAppEntity[size];
        }
    };
}
