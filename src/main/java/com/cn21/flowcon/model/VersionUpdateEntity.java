/*
 * Describes a version update offered by the server, with its type, target version code and name,
 * download URL and notes, alongside the installed version that callers set through setters. As a
 * Parcelable it writes seven fields in a fixed order. CREATOR rebuilds an instance through the
 * default constructor and reads the fields back in that same order.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 应用版本更新
 *
 */
public class VersionUpdateEntity implements Parcelable {

    /**
     * Starts at 3 unless the JSON supplies updateType.
     */
    @SerializedName("updateType")
    private int updateType = 3;
    @SerializedName("versionNo")
    private int versionCode;
    @SerializedName("versionName")
    private String versionName;
    @SerializedName("downloadUrl")
    private String downloadUrl;
    @SerializedName("updateDesc")
    private String updateDesc;

    /**
     * Has no annotation, so these two are filled by setters or same-named keys rather than by the
     * server's version fields.
     */
    private int currentVersion;
    private String currentVersionName;

    public int getUpdateType() {
        return updateType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUpdateDesc() {
        return updateDesc;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setCurrentVersionName(String currentVersionName) {
        this.currentVersionName = currentVersionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in createFromParcel one for one.
        dest.writeInt(this.updateType);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.updateDesc);
        dest.writeInt(this.currentVersion);
        dest.writeString(this.currentVersionName);
    }

    public static final Parcelable.Creator<VersionUpdateEntity> CREATOR = new Parcelable.Creator<VersionUpdateEntity>() {
        @Override
        public VersionUpdateEntity createFromParcel(Parcel source) {
            // The anonymous class can assign private fields directly; the parcel value overwrites
            // the constructor's updateType of 3.
            VersionUpdateEntity data = new VersionUpdateEntity();
            data.updateType = source.readInt();
            data.versionCode = source.readInt();
            data.versionName = source.readString();
            data.downloadUrl = source.readString();
            data.updateDesc = source.readString();
            data.currentVersion = source.readInt();
            data.currentVersionName = source.readString();
            return data;
        }

        @Override
        public VersionUpdateEntity[] newArray(int size) {
            return new VersionUpdateEntity[size];
        }
    };
}
