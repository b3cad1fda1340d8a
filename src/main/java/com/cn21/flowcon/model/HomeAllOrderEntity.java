/*
 * Summarises all of a user's ordered packages for the home screen: a monthly-renew flag, four flow
 * totals, two preformatted display strings and the list of ordered packages. Only the flag, the
 * strings and the list have accessors; inside this class the four totals are assigned only when
 * unparcelling. writeToParcel and CREATOR share one field order, in which renew is written as an
 * int after the four totals.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HomeAllOrderEntity implements Parcelable {

    private boolean renew;                    // 是否包月, true, 已包月, false, 非包月
    private int orderTotal;                   // 所有服务套餐流量总和
    private int orderUsed;                    // 所有服务套餐已使用流量总和
    private int orderRemain;                  // 所有服务套餐剩余流量
    private int orderRenew;                   // 流量池剩余流量
    private String monthRemainString;         // 月剩余流量显示字符串
    private String dayUsedString;             // 日已用流量显示字符串
    /**
     * Elements are read back with OrderPackageEntity.CREATOR.
     */
    private List<OrderPackageEntity> orderList;    // 服务包月流量包列表

    public boolean isRenew() {
        return renew;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public String getMonthRemainString() {
        return monthRemainString;
    }

    public void setMonthRemainString(String monthRemainString) {
        this.monthRemainString = monthRemainString;
    }

    public String getDayUsedString() {
        return dayUsedString;
    }

    public void setDayUsedString(String dayUsedString) {
        this.dayUsedString = dayUsedString;
    }

    public List<OrderPackageEntity> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<OrderPackageEntity> orderList) {
        this.orderList = orderList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.orderTotal);
        dest.writeInt(this.orderUsed);
        dest.writeInt(this.orderRemain);
        dest.writeInt(this.orderRenew);
        // The boolean is written as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(this.renew ? 1 : 0);
        dest.writeString(this.monthRemainString);
        dest.writeString(this.dayUsedString);
        dest.writeTypedList(this.orderList);
    }

    public static final Parcelable.Creator<HomeAllOrderEntity> CREATOR = new Parcelable.Creator<HomeAllOrderEntity>() {
        @Override
        public HomeAllOrderEntity createFromParcel(Parcel source) {
            HomeAllOrderEntity data = new HomeAllOrderEntity();
            data.orderTotal = source.readInt();
            data.orderUsed = source.readInt();
            data.orderRemain = source.readInt();
            data.orderRenew = source.readInt();
            data.renew = source.readInt() == 1;
            data.monthRemainString = source.readString();
            data.dayUsedString = source.readString();
            // readTypedList fills an existing list, so one is created first; the list is never
            // null after unparcelling, even when null was written.
            data.orderList = new ArrayList<>();
            source.readTypedList(data.orderList, OrderPackageEntity.CREATOR);
            return data;
        }

        @Override
        public HomeAllOrderEntity[] newArray(int size) {
            return new HomeAllOrderEntity[size];
        }
    };
}
