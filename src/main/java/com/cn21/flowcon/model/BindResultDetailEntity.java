/*
 * Holds the result of binding one local app. Gson fills it from JSON keys that match the field
 * names, and Android components pass it around as a Parcelable. The bind status is stored as an
 * int but exposed only as a boolean. writeToParcel and CREATOR must keep the same field order:
 * package name, app name, status, message.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 本地应用绑定结果实体类
 */
public class BindResultDetailEntity implements Parcelable {
    @SerializedName("appPackageName")
    private String appPackageName;                  // APP包名
    @SerializedName("appName")
    private String appName;                         // 应用名称
    @SerializedName("bindStatus")
    private int bindStatus = 0;                     // 绑定状态, 0 - 失败, 1 - 成功
    @SerializedName("bindStatusMsg")
    private String bindStatusMsg;                   // APP绑定结果文字描述

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    /**
     * Only the value 1 counts as success, so any other number in the JSON, such as 2, reads as
     * failure.
     */
    public boolean isBindSuccess() {
        return bindStatus == 1;
    }

    /**
     * Maps true to 1 and false to 0, so a round trip through isBindSuccess always returns the
     * boolean that was set.
     */
    public void setBindSuccess(boolean bindSuccess) {
        bindStatus = bindSuccess ? 1 : 0;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBindStatusMsg() {
        return bindStatusMsg;
    }

    public void setBindStatusMsg(String bindStatusMsg) {
        this.bindStatusMsg = bindStatusMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appPackageName);
        dest.writeString(this.appName);
        dest.writeInt(this.bindStatus);
        dest.writeString(this.bindStatusMsg);
    }

    public static final Creator<BindResultDetailEntity> CREATOR = new Creator<BindResultDetailEntity>() {
        @Override
        public BindResultDetailEntity createFromParcel(Parcel source) {
            // Fields are assigned directly in the order writeToParcel wrote them, and reordering
            // either side shifts every later value.
            BindResultDetailEntity result = new BindResultDetailEntity();
            result.appPackageName = source.readString();
            result.appName = source.readString();
            result.bindStatus = source.readInt();
            result.bindStatusMsg = source.readString();
            return result;
        }

        @Override
        public BindResultDetailEntity[] newArray(int size) {
            return new BindResultDetailEntity[size];
        }
    };
}
