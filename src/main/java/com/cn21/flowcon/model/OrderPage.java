/*
 * Holds one page of order history: the total from "totalNums", a pages count with no annotation,
 * and the OrderItem list from "orders". Each OrderItem carries the order's identity, package
 * details, status, price and bound apps. It also has orderYear, orderDate and specification, which
 * have no annotation and have setters, so they can be filled after parsing.
 */
package com.cn21.flowcon.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * 订单分页数据。
 *
 */
public class OrderPage {

    /**
     * A long here, unlike the int total in FoundPage.
     */
    @SerializedName("totalNums")
    private long total;
    private int pages;
    @SerializedName("orders")
    private List<OrderItem> orders;

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<OrderItem> getOrders() {
        return orders;
    }

    public static class OrderItem {
        @SerializedName("orderId")
        private String orderId;

        @SerializedName("packageFullName")
        private String packageFullName;

        @SerializedName("packageName")
        private String packageName;

        /**
         * An int code whose meaning is not defined in this class.
         */
        @SerializedName("packageType")
        private int packageType;

        @SerializedName("orderTime")
        private String orderTime;

        /**
         * orderYear and orderDate are separate from the raw orderTime string and are set only
         * through their setters or a same-named key.
         */
        private int orderYear;

        private String orderDate;

        @SerializedName("orderStatus")
        private int orderStatus;

        @SerializedName("packageSize")
        private int packageSize;

        private String specification;
        /**
         * The price is kept as a string; no numeric parsing happens here.
         */
        @SerializedName("salePrice")
        private String salePrice;
        /**
         * Both bound-app fields stay raw strings; this class does not split them into lists.
         */
        @SerializedName("bindAppNames")
        private String bindAppNames;
        @SerializedName("bindApps")
        private String bindApps;

        public String getOrderId() {
            return orderId;
        }

        public String getPackageFullName() {
            return packageFullName;
        }

        public void setPackageFullName(String packageFullName) {
            this.packageFullName = packageFullName;
        }

        public int getPackageType() {
            return packageType;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getOrderTime() {
            return orderTime;
        }

        public int getOrderYear() {
            return orderYear;
        }

        public void setOrderYear(int orderYear) {
            this.orderYear = orderYear;
        }

        public String getOrderDate() {
            return orderDate;
        }

        public void setOrderDate(String orderDate) {
            this.orderDate = orderDate;
        }

        public int getOrderStatus() {
            return orderStatus;
        }

        public int getPackageSize() {
            return packageSize;
        }

        public String getSpecification() {
            return specification;
        }

        public void setSpecification(String specification) {
            this.specification = specification;
        }

        public String getSalePrice() {
            return salePrice;
        }

        public String getBindAppNames() {
            return bindAppNames;
        }

        public String getBindApps() {
            return bindApps;
        }

    }
}
