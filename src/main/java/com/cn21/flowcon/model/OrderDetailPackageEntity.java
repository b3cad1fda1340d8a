/*
 * Gson model of an order's detail, adding to OrderPackageEntity the order's times as strings,
 * refund state, pay channel and a list of bind records, each a nested BindLogEntry.
 */
package com.cn21.flowcon.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 订单详情：订购套餐加上订单的各个时间、退款状态、支付渠道和绑定记录
 */
public class OrderDetailPackageEntity extends OrderPackageEntity {
    @SerializedName("createTime")
    private String createTime;
    @SerializedName("payTime")
    private String payTime;
    @SerializedName("finishTime")
    private String finishTime;
    @SerializedName("refundTime")
    private String refundTime;
    @SerializedName("closeTime")
    private String closeTime;
    /**
     * The subclass's implicit constructor runs before Gson fills fields, so a missing refundStatus
     * stays 1 and a missing payChannel stays -1.
     */
    @SerializedName("refundStatus")
    private int refundStatus = 1;       // 1 无退款, 2 退款中, 3 已退款, 4 退款失败
    @SerializedName("payChannel")
    private int payChannel = -1;
    /**
     * Stays null when the JSON has no bindLogs, so readers must check before iterating.
     */
    @SerializedName("bindLogs")
    private List<BindLogEntry> bindLogs;

    public String getCreateTime() {
        return createTime;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getRefundTime() {
        return refundTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    /**
     * The only setter here, so closeTime is the one field that can change after parsing.
     */
    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public int getRefundStatus() {
        return refundStatus;
    }

    public int getPayChannel() {
        return payChannel;
    }

    public List<BindLogEntry> getBindLogs() {
        return bindLogs;
    }

    /**
     * 一次绑定记录：绑定的应用名称（'|'分隔）和绑定时间
     */
    public static class BindLogEntry {
        @SerializedName("bindAppNames")
        private String names;
        @SerializedName("bindTime")
        private String date;

        public String getNames() {
            return names;
        }

        public String getDate() {
            return date;
        }
    }
}
