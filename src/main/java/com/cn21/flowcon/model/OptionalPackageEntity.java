/*
 * Extends a flow package with order statistics from JSON (order status, current orderer count and
 * lowest discount) and two display texts set locally. Its parcel format is the parent's followed
 * by these three numbers, so both the constructor and writeToParcel handle the parent first.
 * buyNumString and allowanceString have no JSON key and are not parcelled, so they are null after
 * unparcelling.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class OptionalPackageEntity extends FlowPackageEntity {

    @SerializedName("orderStatus")
    private int orderStatus;                       // 用户订购状态
    @SerializedName("orderUserNums")
    private long orderUserNums;                   // 最新用户订购数
    @SerializedName("minDiscount")
    private double minDiscount;                 // 该上网包对应的活动最低折扣

    private CharSequence buyNumString;          // 套餐当前订阅人数描述
    private CharSequence allowanceString;       // 套餐免费赠送流量描述

    public OptionalPackageEntity() {
    }

    public long getOrderUserNums() {
        return orderUserNums;
    }

    public double getMinDiscount() {
        return minDiscount;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public CharSequence getBuyNumString() {
        return buyNumString;
    }

    public void setBuyNumString(CharSequence buyNumString) {
        this.buyNumString = buyNumString;
    }

    public CharSequence getAllowanceString() {
        return allowanceString;
    }

    public void setAllowanceString(CharSequence allowanceString) {
        this.allowanceString = allowanceString;
    }

    /**
     * super(in) must consume every parent field first; reading in any other order would misread
     * the parent's trailing promotion array as these numbers.
     */
    protected OptionalPackageEntity(Parcel in) {
        super(in);
        this.orderStatus = in.readInt();
        this.orderUserNums = in.readLong();
        this.minDiscount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.orderStatus);
        dest.writeLong(this.orderUserNums);
        dest.writeDouble(this.minDiscount);
    }

    /**
     * Its own CREATOR lets readParcelable, which resolves the class name recorded by
     * writeParcelable, rebuild this subclass rather than a plain FlowPackageEntity.
     */
    public static final Creator<OptionalPackageEntity> CREATOR = new Creator<OptionalPackageEntity>() {
        @Override
        public OptionalPackageEntity createFromParcel(Parcel source) {
            return new OptionalPackageEntity(source);
        }

        @Override
        public OptionalPackageEntity[] newArray(int size) {
            return new OptionalPackageEntity[size];
        }
    };
}
