/*
 * Holds application-wide settings that Gson maps from JSON keys prefixed with "FC@", plus three
 * nested value types for novice-user material, order sharing and announcements. Creating an
 * instance directly needs a Context, because the constructor loads the default home text from a
 * string resource; every other field starts from its initializer. Five values (needUpdate,
 * noviceMaterial, orderShare, indexDefaultText, announcement) can be replaced through setters, and
 * the remaining fields have getters only or no accessor at all.
 */
package com.cn21.flowcon.model;

import android.content.Context;

import com.cn21.flowcon.R;
import com.google.gson.annotations.SerializedName;

/**
 * 应用全局配置信息。
 *
 */
public class AppConfig {
    @SerializedName("FC@IPblacklist")
    private String ipBlacklist; // IP黑名单
    /**
     * Kept as one pipe-delimited string; this class does not split it.
     */
    @SerializedName("FC@payChannel")
    private String payChannel = "6|7|13"; // 支付渠道
    @SerializedName("FC@shareTitle")
    private String shareTitle = "";
    @SerializedName("FC@shareAbstract")
    private String shareAbstract = "";
    @SerializedName("FC@shareRemark")
    private String shareRemark = "";
    private NoviceMaterial noviceMaterial; // 新用户素材
    @SerializedName("FC@foundHeadName")
    private String foundHeadName;
    @SerializedName("FC@sucOrderShare")
    private String sucOrderShare;
    /**
     * The constructor presets this from a string resource; a value under this key, or a call to
     * setIndexDefaultText, replaces it.
     */
    @SerializedName("FC@indexdefaulttext")
    private String indexDefaultText;
    @SerializedName("FC@systemAnnouncement")
    private String systemAnnouncement;
    @SerializedName("FC@appDetail")
    private String appDetail;
    /**
     * Like orderShare and needUpdate, this has no annotation and is matched by its own field name.
     */
    private Announcement announcement;
    private OrderShare orderShare;
    /**
     * Starts true and changes only through setNeedUpdate or a same-named key.
     */
    private boolean needUpdate = true; // 是否有新版本
    @SerializedName("FC@advertPath")
    private String advertPath = ""; // 广告跳转目标
    @SerializedName("FC@advertLanguage")
    private String advertLanguage = "";

    @SerializedName("FC@packageUseInstructions")
    private String packageUseInstructions = ""; // 使用说明
    @SerializedName("FC@isTrialDays")
    private int trialDays = 0; // 体验天数
    @SerializedName("FC@clientQQGroup")
    private String clientQQGroup = "100000001"; // 客户QQ群号
    @SerializedName("FC@orderRemaindEdge")
    private String orderRemaindEdge = "";
    @SerializedName("FC@customerTel")
    private String customerTel = "";
    @SerializedName("FC@trialICon")
    private String trialIcon = "";
    /**
     * The default of 5 applies when nothing overrides it; this class does not define the unit.
     */
    @SerializedName("FC@reOrderTime")
    private int reOrderTime = 5; // 重新订购流程超时时间
    @SerializedName("FC@isTrialPackage")
    private boolean trialPackage = true; // 是否显示体验包

    /**
     * Reads the resource once at construction and does not keep the Context.
     */
    public AppConfig(Context context) {
        indexDefaultText = context.getString(R.string.home_status_order_null_text);
    }

    public int getReOrderTime() {
        return reOrderTime;
    }

    public boolean getNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean getTrialPackage() {
        return trialPackage;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public String getClientQQGroup() {
        return clientQQGroup;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareAbstract() {
        return shareAbstract;
    }

    public String getShareRemark() {
        return shareRemark;
    }

    public NoviceMaterial getNoviceMaterial() {
        return noviceMaterial;
    }

    public void setNoviceMaterial(NoviceMaterial noviceMaterial) {
        this.noviceMaterial = noviceMaterial;
    }

    public String getTrialIcon() {
        return this.trialIcon;
    }

    public String getAppDetail() {
        return appDetail;
    }

    public String getFoundHeadName() {
        return foundHeadName;
    }

    public OrderShare getOrderShare() {
        return orderShare;
    }

    public void setOrderShare(OrderShare orderShare) {
        this.orderShare = orderShare;
    }

    public String getSucOrderShare() {
        return sucOrderShare;
    }

    public String getIndexDefaultText() {
        return indexDefaultText;
    }

    public void setIndexDefaultText(String homeDocument) {
        this.indexDefaultText = homeDocument;
    }

    public String getIpBlacklist() {
        return ipBlacklist;
    }

    public String getSystemAnnouncement() {
        return systemAnnouncement;
    }

    public Announcement getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(Announcement announcement) {
        this.announcement = announcement;
    }

    /**
     * noviceTag has no annotation, so its JSON key is the field name itself.
     */
    public static class NoviceMaterial {
        @SerializedName("newuserurl")
        public String newUserUrl;
        @SerializedName("newuserpic")
        public String newUserPic;
        public String noviceTag;
    }

    public static class OrderShare {
        @SerializedName("title")
        public String shareTitle;

        @SerializedName("remark")
        public String remark;
    }

    /**
     * Start and end times stay raw strings; nothing here parses them or checks their range.
     */
    public static class Announcement {
        @SerializedName("notice")
        public String notice;
        @SerializedName("endtime")
        public String endTime;
        @SerializedName("starttime")
        public String startTime;
        @SerializedName("title")
        public String title;
    }

}
