/*
 * Extends FlowPackageEntity with the state of one ordered flow package: order identity and times,
 * status, balance and daily use, proxy connection settings, remaining rebind count and privilege
 * JSON. Gson fills the annotated fields, while flowBalanceString has no annotation and is matched
 * by its own name or set through its setter. For Parcelable support, writeToParcel writes the
 * parent's fields first and then this class's fields in a fixed sequence, and the Parcel
 * constructor reads them back in exactly that sequence.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 用户订购流量包
 *
 */
public class OrderPackageEntity extends FlowPackageEntity {

    @SerializedName("orderId")
    private String orderId;
    @SerializedName("orderTime")
    private String orderTime;
    @SerializedName("endTime")
    private String endTime;
    @SerializedName("orderStatus")
    private int orderStatus;
    @SerializedName("flowBalance")
    private int flowBalance;
    private String flowBalanceString;
    @SerializedName("dayUsedFlow")
    private int dayUsed;
    @SerializedName("domain")
    private String proxyDomain;
    /**
     * The port is held as a string, so no numeric range is enforced here.
     */
    @SerializedName("port")
    private String proxyPort;
    @SerializedName("dynamicKey")
    private String proxyKey;
    /**
     * The exhaust time stays a raw string from "flowExhaustTime"; nothing here parses it.
     */
    @SerializedName("flowExhaustTime")
    private String consumeTime;
    @SerializedName("remainedRebindNum")
    private int remainChangeTimes;
    @SerializedName("privilegeInfoJson")
    private String privilegeInfoJson;

    /**
     * A public no-argument constructor, which Gson uses when one is present.
     */
    public OrderPackageEntity() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getFlowBalance() {
        return flowBalance;
    }

    public void setFlowBalance(int flowBalance) {
        this.flowBalance = flowBalance;
    }

    public String getFlowBalanceString() {
        return flowBalanceString;
    }

    public void setFlowBalanceString(String flowBalanceString) {
        this.flowBalanceString = flowBalanceString;
    }

    public int getDayUsed() {
        return dayUsed;
    }

    public void setDayUsed(int dayUsed) {
        this.dayUsed = dayUsed;
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public void setProxyDomain(String proxyDomain) {
        this.proxyDomain = proxyDomain;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyKey() {
        return proxyKey;
    }

    public void setProxyKey(String proxyKey) {
        this.proxyKey = proxyKey;
    }

    public String getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(String consumeTime) {
        this.consumeTime = consumeTime;
    }

    public int getRemainChangeTimes() {
        return remainChangeTimes;
    }

    public void setRemainChangeTimes(int remainChangeTimes) {
        this.remainChangeTimes = remainChangeTimes;
    }

    public void setPrivilegeInfoJson(String privilegeInfoJson) {
        this.privilegeInfoJson = privilegeInfoJson;
    }

    public String getPrivilegeInfoJson() {
        return privilegeInfoJson;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first because the Parcel constructor calls super(in) before it reads
        // this class's values.
        super.writeToParcel(dest, flags);
        // The sequence is orderId, orderTime, orderStatus, flowBalance, flowBalanceString,
        // dayUsed, endTime, the proxy settings, consumeTime and remainChangeTimes. endTime sits
        // after dayUsed rather than in declaration order. Any change must be mirrored in the
        // constructor below, or every later value is read into the wrong field.
        dest.writeString(this.orderId);
        dest.writeString(this.orderTime);
        dest.writeInt(this.orderStatus);
        dest.writeInt(this.flowBalance);
        dest.writeString(this.flowBalanceString);
        dest.writeInt(this.dayUsed);
        dest.writeString(this.endTime);
        dest.writeString(this.proxyDomain);
        dest.writeString(this.proxyPort);
        dest.writeString(this.proxyKey);
        dest.writeString(this.consumeTime);
        dest.writeInt(this.remainChangeTimes);
    }

    protected OrderPackageEntity(Parcel in) {
        // Reads in the same sequence as writeToParcel; a mismatch in type or position would
        // misalign every read that follows.
        super(in);
        this.orderId = in.readString();
        this.orderTime = in.readString();
        this.orderStatus = in.readInt();
        this.flowBalance = in.readInt();
        this.flowBalanceString = in.readString();
        this.dayUsed = in.readInt();
        this.endTime = in.readString();
        this.proxyDomain = in.readString();
        this.proxyPort = in.readString();
        this.proxyKey = in.readString();
        this.consumeTime = in.readString();
        this.remainChangeTimes = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<OrderPackageEntity> CREATOR = new Parcelable.Creator<OrderPackageEntity>() {
        @Override
        public OrderPackageEntity createFromParcel(Parcel source) {
            return new OrderPackageEntity(source);
        }

        @Override
        public OrderPackageEntity[] newArray(int size) {
            return new OrderPackageEntity[size];
        }
    };
}
