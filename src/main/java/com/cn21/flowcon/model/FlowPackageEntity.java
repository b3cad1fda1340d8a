/*
 * Describes one flow package as received from JSON through Gson, plus display strings and a
 * bound-app list that have no JSON key of their own. It travels between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle every parcelled field in one fixed
 * order, and OptionalPackageEntity appends its own fields after that order. The order-multiple
 * flag is stored as the int codes MULTIPLY_YES and MULTIPLY_NO but exposed as a boolean. The
 * nested Detail and Promotion types carry scope text and promotion entries and are parcelled
 * inside the outer object.
 */
package com.cn21.flowcon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量套餐信息实体类
 */
public class FlowPackageEntity implements Parcelable {
    @SerializedName("packageId")
    private String id;                      // 套餐ID, key值
    @SerializedName("packageName")
    private String name;                    // 套餐名称
    @SerializedName("packageFullName")
    private String showName;                // 套餐全称
    /**
     * Has no SerializedName, so under Gson's default naming it is filled only from a key spelled
     * secondShowName; otherwise it stays null until set.
     */
    private String secondShowName;
    @SerializedName("packageSize")
    private int packageSize;                // 套餐包含的流量数值
    /**
     * Not annotated for a server key, but it is still carried in the parcel alongside packageSize.
     */
    private String packageSizeString;       // 套餐流量字符串
    @SerializedName("packageType")
    private int type;                       // 套餐类型
    @SerializedName("salePrice")
    private double price;                   // 套餐优惠售价
    @SerializedName("normalPrice")
    private double standardPrice;           // 套餐标准售价，原资费
    @SerializedName("effectiveDuration")
    private int duration;                   // 有效期
    @SerializedName("userLevel")
    private int userLevel = 0;              // 所属等级, 0, 普通，1, 体验
    /**
     * Defaults to 2 (MULTIPLY_NO), so a JSON response without this key reads as not orderable in
     * multiple copies.
     */
    @SerializedName("isMultiplyOrder")
    private int isMultiplyOrder = 2;        // 是否可多份订购, 1, 是, 2, 否
    @SerializedName("promotion")
    private String promotion;
    @SerializedName("promotionJson")
    private Promotion[] promotionDetails;
    @SerializedName("maxRebindNum")
    private int maxBindTimes;               // 自由绑定, 最大绑定/解绑定次数
    @SerializedName("maxBindApps")
    private int maxBindNums;                // 自由绑定, 最大可绑定本地应用数目
    /**
     * A single semicolon-separated string. bindAppList holds app entities separately, and this
     * class does not keep the two in step.
     */
    @SerializedName("bindApps")
    private String bindApps;                // 自由绑定, 已经绑定的应用包名列表，分号分割
    @SerializedName("bindAppNames")
    private String bindAppNames;            // 自由绑定, 已经绑定的应用名称列表，分号分割
    @SerializedName("packageDetail")
    private Detail detail;                  // 套餐详情对象
    @SerializedName("remark")
    private String memo;                    // 套餐类型描述, 显示在套餐列表
    /**
     * Not annotated, so Gson leaves it null unless the JSON has a bindAppList key. After
     * unparcelling it is always a non-null list, empty when null was written.
     */
    private List<LocalAppEntity> bindAppList;           // 存储自由绑定应用列表

    /**
     * Int codes stored in isMultiplyOrder; setIsMultiplyOrder writes only these two values.
     */
    public final static int MULTIPLY_YES = 1;          // 可多份订购
    public final static int MULTIPLY_NO = 2;           // 不可多份订购
    /**
     * Codes for the type field.
     */
    public final static int FLOW_FREE = 0;              // 自由流量
    public final static int FLOW_LAZY = 1;              // 懒人流量
    public final static int FLOW_LAZY_MULTI = 2;        // 懒人流量多重
    /**
     * Codes for the userLevel field.
     */
    public final static int USER_DEFAULT = 0;           // 普通用户
    public final static int USER_EXPERIENCE = 1;        // 体验用户

    public FlowPackageEntity() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. For example, type is read after
     * promotion rather than where it is declared. Any change on one side must be mirrored on the
     * other and in the subclass, which reads right after this returns.
     */
    protected FlowPackageEntity(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.showName = in.readString();
        this.secondShowName = in.readString();
        this.packageSize = in.readInt();
        this.packageSizeString = in.readString();
        this.price = in.readDouble();
        this.standardPrice = in.readDouble();
        this.duration = in.readInt();
        this.userLevel = in.readInt();
        this.isMultiplyOrder = in.readInt();
        this.promotion = in.readString();
        this.type = in.readInt();
        this.maxBindTimes = in.readInt();
        this.maxBindNums = in.readInt();
        this.bindApps = in.readString();
        this.bindAppNames = in.readString();
        // A fresh list is needed because readTypedList fills an existing list rather than
        // returning one.
        this.bindAppList = new ArrayList<>();
        in.readTypedList(this.bindAppList, LocalAppEntity.CREATOR);
        // Uses Detail's class loader so the nested Parcelable can be resolved; a null detail
        // written by writeParcelable comes back as null.
        this.detail = in.readParcelable(Detail.class.getClassLoader());
        this.memo = in.readString();
        // A length of -1 marks a null array, matching what writeToParcel writes. For example, a
        // two-element array arrives as 2 followed by its entries, and an empty array arrives as 0.
        int promotionDetailLength = in.readInt();
        if (promotionDetailLength == -1) { // 长度为-1表示数组为null
            promotionDetails = null;
        } else {
            promotionDetails = new Promotion[promotionDetailLength];
            in.readTypedArray(promotionDetails, Promotion.CREATOR);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getSecondShowName() {
        return secondShowName;
    }

    public void setSecondShowName(String secondShowName) {
        this.secondShowName = secondShowName;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public String getPackageSizeString() {
        return packageSizeString;
    }

    public void setPackageSizeString(String packageSizeString) {
        this.packageSizeString = packageSizeString;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getStandardPrice() {
        return standardPrice;
    }

    public void setStandardPrice(double standardPrice) {
        this.standardPrice = standardPrice;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    /**
     * True only for code 1. The default 2 and any other server value, such as 0, read as false.
     */
    public boolean isMultiplyOrder() {
        return isMultiplyOrder == MULTIPLY_YES;
    }

    /**
     * Writes only 1 or 2, so any other code received from JSON is normalised once this is called.
     */
    public void setIsMultiplyOrder(boolean isMultiplyOrder) {
        this.isMultiplyOrder = isMultiplyOrder ? MULTIPLY_YES : MULTIPLY_NO;
    }

    public String getPromotion() {
        return promotion;
    }

    public void setPromotion(String promotion) {
        this.promotion = promotion;
    }

    public Promotion[] getPromotionDetails() {
        return promotionDetails;
    }

    public void setPromotionDetails(Promotion[] promotionDetails) {
        this.promotionDetails = promotionDetails;
    }

    public int getMaxBindTimes() {
        return maxBindTimes;
    }

    public void setMaxBindTimes(int maxBindTimes) {
        this.maxBindTimes = maxBindTimes;
    }

    public int getMaxBindNums() {
        return maxBindNums;
    }

    public void setMaxBindNums(int maxBindNums) {
        this.maxBindNums = maxBindNums;
    }

    public String getBindApps() {
        return bindApps;
    }

    public void setBindApps(String bindApps) {
        this.bindApps = bindApps;
    }

    public String getBindAppNames() {
        return bindAppNames;
    }

    public void setBindAppNames(String bindAppNames) {
        this.bindAppNames = bindAppNames;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this entity.
     */
    public List<LocalAppEntity> getBindAppList() {
        return bindAppList;
    }

    public void setBindAppList(List<LocalAppEntity> bindAppList) {
        this.bindAppList = bindAppList;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the wire format shared with the Parcel constructor and with
     * OptionalPackageEntity, which writes its own fields right after this method returns.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.showName);
        dest.writeString(this.secondShowName);
        dest.writeInt(this.packageSize);
        dest.writeString(this.packageSizeString);
        dest.writeDouble(this.price);
        dest.writeDouble(this.standardPrice);
        dest.writeInt(this.duration);
        dest.writeInt(this.userLevel);
        dest.writeInt(this.isMultiplyOrder);
        dest.writeString(this.promotion);
        dest.writeInt(this.type);
        dest.writeInt(this.maxBindTimes);
        dest.writeInt(this.maxBindNums);
        dest.writeString(this.bindApps);
        dest.writeString(this.bindAppNames);
        // A null list is written with a -1 count, and the reader turns that into an empty list.
        dest.writeTypedList(this.bindAppList);
        dest.writeParcelable(this.detail, flags);
        dest.writeString(this.memo);
        if (promotionDetails == null) { // 根据字段内容, 判断数组是否为null
            dest.writeInt(-1);
        } else {
            dest.writeInt(promotionDetails.length);
            // The length written just before lets the reader allocate an array of the right size,
            // because readTypedArray fills a given array and fails if the length it reads differs.
            dest.writeTypedArray(promotionDetails, flags);
        }
    }

    public static final Creator<FlowPackageEntity> CREATOR = new Creator<FlowPackageEntity>() {
        @Override
        public FlowPackageEntity createFromParcel(Parcel source) {
            return new FlowPackageEntity(source);
        }

        @Override
        public FlowPackageEntity[] newArray(int size) {
            return new FlowPackageEntity[size];
        }
    };

    /**
     * 套餐详情类
     */
    public static class Detail implements Parcelable {

        @SerializedName("scopes")
        private String scopes;      // 套餐适用范围描述
        @SerializedName("network")
        private String network;     // 套餐适用的网络类型
        @SerializedName("area")
        private String area;        // 套餐适用的区域

        public Detail() {
        }

        /**
         * Reads the three strings in the same order writeToParcel writes them.
         */
        protected Detail(Parcel in) {
            this.scopes = in.readString();
            this.network = in.readString();
            this.area = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.scopes);
            dest.writeString(this.network);
            dest.writeString(this.area);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Detail> CREATOR = new Creator<Detail>() {
            @Override
            public Detail createFromParcel(Parcel source) {
                return new Detail(source);
            }

            @Override
            public Detail[] newArray(int size) {
                return new Detail[size];
            }
        };

        /**
         * Detail has only getters, so its values come only from Gson or from a parcel.
         */
        public String getScopes() {
            return scopes;
        }

        public String getNetwork() {
            return network;
        }

        public String getArea() {
            return area;
        }
    }

    /**
     * One entry of the promotionJson array, holding a type code and a memo exposed through
     * getType2 and getMemo2. It is parcelled as type, then memo.
     */
    public static class Promotion implements Parcelable {
        @SerializedName("type")
        private int type;
        @SerializedName("memo")
        private String memo;

        public int getType2() {
            return type;
        }

        public String getMemo2() {
            return memo;
        }

        public Promotion() {
        }

        protected Promotion(Parcel in) {
            this.type = in.readInt();
            this.memo = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.type);
            dest.writeString(this.memo);
        }

        public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
            @Override
            public Promotion createFromParcel(Parcel in) {
                return new Promotion(in);
            }

            @Override
            public Promotion[] newArray(int size) {
                return new Promotion[size];
            }
        };
    }

}
