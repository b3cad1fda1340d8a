/*
 * Collects the result of an order or renewal flow: the package acted on, success and cancel flags,
 * payment details, the order id and time, and per-app bind results. An instance starts from the
 * chosen package and is filled through setters as the flow proceeds. The parcel carries
 * description, count, flags, payment fields, order id, time, bind results, type and chosen package
 * in one fixed order. payResult and endTime are not part of the parcel.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 订购结果实体类
 */
public class OrderFinalResultEntity implements Parcelable {

    private Object payResult;                                       // 支付操作结果
    private FlowPackageEntity chosenPackage;                        // 操作的流量包
    private int successCount;                                       // 订购更新成功个数
    private boolean handleSuccess = false;                          // 订购更新状态
    private boolean handleCanceled = false;                         // 订购更新是否在支付过程中被取消
    /**
     * Defaults to 1 for an object built from a package; after unparcelling it holds whatever value
     * was written.
     */
    private int type = 1;                                           // 1, OptionalPackageEntity, 2, OrderPackageEntity
    private String description;                                     // 订购/续费结果描述
    private String paySign;                                         // 支付加密串
    private boolean payFree;                                        // 是否为免费套餐, false: 非免费, true: 免费
    private int payMode;                                            // 支付方式
    private String handleOrderId;                                   // 操作的订购关系ID
    private String handleTime;                                      // 操作时间
    private String endTime;                                         // 最近的失效时间
    private List<BindResultDetailEntity> bindResultList;            // 自由绑定应用结果列表

    /**
     * Reads in the order writeToParcel writes. The chosen package comes last and is resolved from
     * its recorded class name, so an OptionalPackageEntity comes back as that subclass.
     */
    protected OrderFinalResultEntity(Parcel in) {
        this.description = in.readString();
        this.successCount = in.readInt();
        // Booleans travel as ints, and any non-zero value reads as true.
        this.handleSuccess = in.readInt() != 0;
        this.handleCanceled = in.readInt() != 0;
        this.paySign = in.readString();
        this.payFree = in.readInt() != 0;
        this.payMode = in.readInt();
        this.handleOrderId = in.readString();
        this.handleTime = in.readString();
        // Created first because readTypedList fills an existing list; it is non-null after
        // unparcelling even when null was written.
        this.bindResultList = new ArrayList<>();
        in.readTypedList(this.bindResultList, BindResultDetailEntity.CREATOR);
        this.type = in.readInt();
        this.chosenPackage = in.readParcelable(FlowPackageEntity.class.getClassLoader());
    }

    /**
     * Every other field keeps its default: flags false, type 1, count 0, and lists and strings
     * null.
     */
    public OrderFinalResultEntity(FlowPackageEntity chosenPackage) {
        this.chosenPackage = chosenPackage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeInt(this.successCount);
        dest.writeInt(this.handleSuccess ? 1 : 0);
        dest.writeInt(this.handleCanceled ? 1 : 0);
        dest.writeString(this.paySign);
        dest.writeInt(this.payFree ? 1 : 0);
        dest.writeInt(this.payMode);
        dest.writeString(this.handleOrderId);
        dest.writeString(this.handleTime);
        dest.writeTypedList(this.bindResultList);
        dest.writeInt(this.type);
        // writeParcelable records the runtime class, so subclasses of FlowPackageEntity keep their
        // extra fields across the parcel.
        dest.writeParcelable(this.chosenPackage, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderFinalResultEntity> CREATOR = new Creator<OrderFinalResultEntity>() {
        @Override
        public OrderFinalResultEntity createFromParcel(Parcel in) {
            return new OrderFinalResultEntity(in);
        }

        @Override
        public OrderFinalResultEntity[] newArray(int size) {
            return new OrderFinalResultEntity[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isHandleSuccess() {
        return handleSuccess;
    }

    public void setHandleSuccess(boolean handleSuccess) {
        this.handleSuccess = handleSuccess;
    }

    public boolean isHandleCanceled() {
        return handleCanceled;
    }

    public void setHandleCanceled(boolean handleCanceled) {
        this.handleCanceled = handleCanceled;
    }

    public String getPaySign() {
        return paySign;
    }

    public void setPaySign(String paySign) {
        this.paySign = paySign;
    }

    public boolean isPayFree() {
        return payFree;
    }

    public void setPayFree(boolean payFree) {
        this.payFree = payFree;
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public void setHandleTime(String handleTime) {
        this.handleTime = handleTime;
    }

    public void setPayResult(Object payResult) {
        this.payResult = payResult;
    }

    /**
     * Returns the stored list itself. It is null for an object built from a package until
     * setBindResultList is called.
     */
    public List<BindResultDetailEntity> getBindResultList() {
        return bindResultList;
    }

    public void setBindResultList(List<BindResultDetailEntity> bindResultList) {
        this.bindResultList = bindResultList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public String getHandleOrderId() {
        return handleOrderId;
    }

    public void setHandleOrderId(String handleOrderId) {
        this.handleOrderId = handleOrderId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public FlowPackageEntity getChosenPackage() {
        return chosenPackage;
    }
}
