/*
 * Holds one report's device, app, network, location, page and resource readings, almost all as
 * strings, and flattens them in toString into one comma-separated key=value line. Setters fill the
 * fields one by one with no checks or conversion, so any field left unset stays null and osType
 * stays 0. toString writes a fixed key sequence nearly identical to the one PageVisit.toString
 * uses. Keys with no field here, such as sessionId, IP, userId, screenSize and county, are written
 * as null, and totalTime and status are fixed to 0. The string is rebuilt on each call.
 */
package com.cn21.ued.apm.model;

import java.util.Date;

/**
 * No constructor is declared, so the implicit no-argument one leaves every String and Date null
 * and osType 0 until the setters run; the class is final and cannot be subclassed.
 */
public final class ApmReport{
    /**
     * Written fourth in toString, after imei, mac and createTime; no code here generates or checks
     * it.
     */
    private String apmid;

    /**
     * Kept as the string the caller supplies and printed as is, unlike operaTime, which is a Date
     * and is formatted by Date.toString.
     */
    private String createTime;

    /**
     * The setter stores and the getter returns the same Date reference, so changing that Date
     * object later also changes what getOperaTime and toString report.
     */
    private Date operaTime;

    private String battery;

    /**
     * imei, imeiMac and mac are three separate fields; nothing here builds imeiMac from imei and
     * mac, so each must be set on its own.
     */
    private String imei;

    private String imeiMac;

    private String mac;

    private String appChannel;

    private String productId;

    private String phoneNum;

    private String imsi;

    private String brand;

    private String deviceName;

    private String screenResolution;

    /**
     * Defaults to 0 and setOsType is its only writer, so toString prints osType=0 before any
     * setOsType call and osType=1 after one.
     */
    private int osType;

    private String osVersion;

    private String appVersion;

    private String netType;

    private String operator;

    private String country;

    private String province;

    private String city;

    /**
     * coordinate, longitude and latitude are stored independently; no code here derives one from
     * the others, so they can disagree.
     */
    private String coordinate;

    private String longitude;

    private String latitude;

    /**
     * The current page identifiers; toString writes them near the end, after the resource readings
     * and before status.
     */
    private String pageName;

    private String pageMark;

    /**
     * Resource readings kept as unparsed strings; nothing here checks units or ranges, and
     * toString copies them through as given.
     */
    private String processCpu;
    private String totalCpu;
    private String freeMemory;
    private String totalMemory;
    private String processMemory;

    /**
     * Set and read independently of pageMark and pageName; nothing here links the two pairs.
     */
    private String prePageMark;

    private String prePageName;

    /**
     * These four are the last keys toString writes, and E189cnAppOpenId closes the line with no
     * trailing comma.
     */
    private String E189cnAppKey;
    private String E189cnAppUserName;
    private String E189cnAppUserId;
    private String E189cnAppOpenId;

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public String getMac() {
        return mac;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setProcessCpu(String processCpu) {
        this.processCpu = processCpu;
    }

    public void setTotalCpu(String totalCpu) {
        this.totalCpu = totalCpu;
    }

    public void setProcessMemory(String processMemory) {
        this.processMemory = processMemory;
    }

    public void setFreeMemory(String freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setPageMark(String pageMark) {
        this.pageMark = pageMark;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getBattery() {
        return battery;
    }

    /**
     * Assigns the field without a this prefix because the capitalised field name already differs
     * from the parameter e189cnAppKey; the other three E189cn setters work the same way.
     */
    public void setE189cnAppKey(String e189cnAppKey) {
        E189cnAppKey = e189cnAppKey;
    }

    public Date getOperaTime() {
        return operaTime;
    }

    public void setE189cnAppUserName(String e189cnAppUserName) {
        E189cnAppUserName = e189cnAppUserName;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setE189cnAppUserId(String e189cnAppUserId) {
        E189cnAppUserId = e189cnAppUserId;
    }

    public String getProductId() {
        return productId;
    }

    public void setE189cnAppOpenId(String e189cnAppOpenId) {
        E189cnAppOpenId = e189cnAppOpenId;
    }

    public String getImeiMac() {
        return imeiMac;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getBrand() {
        return brand;
    }

    public String getPrePageMark() {
        return prePageMark;
    }

    public String getPrePageName() {
        return prePageName;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public int getOsType() {
        return osType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getNetType() {
        return netType;
    }

    public String getOperator() {
        return operator;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getProcessCpu() {
        return processCpu;
    }

    public String getTotalCpu() {
        return totalCpu;
    }

    public String getProcessMemory() {
        return processMemory;
    }

    public String getFreeMemory() {
        return freeMemory;
    }

    public void setPrePageMark(String prePageMark) {
        this.prePageMark = prePageMark;
    }

    public String getTotalMemory() {
        return totalMemory;
    }

    public void setPrePageName(String prePageName) {
        this.prePageName = prePageName;
    }

    public String getPageMark() {
        return pageMark;
    }

    public String getPageName() {
        return pageName;
    }

    public String getE189cnAppKey() {
        return E189cnAppKey;
    }

    public String getE189cnAppUserName() {
        return E189cnAppUserName;
    }

    public String getE189cnAppUserId() {
        return E189cnAppUserId;
    }

    public String getE189cnAppOpenId() {
        return E189cnAppOpenId;
    }

    public void setOsType(int osType) {
        // The argument is ignored; the OS type is always 1.
        this.osType = 1;
    }

    public void setApmid(String apmid) {
        this.apmid = apmid;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getImei() {
        return imei;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getImsi() {
        return imsi;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setImeiMac(String imeiMac) {
        this.imeiMac = imeiMac;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getApmid() {
        return apmid;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }


    /**
     * Overrides Object.toString, so string concatenation or logging of a report produces this
     * key=value line rather than the default class name and hash.
     */
    @Override
    public String toString() {
        // A new builder on each call, so the result reflects the fields at the moment of the call
        // and nothing is cached.
        StringBuilder paramBuilder = new StringBuilder();
        // StringBuilder.append writes a null String or Date as the text null, so unset fields and
        // the placeholder keys appear as key=null instead of being dropped; osType, an int, is
        // written as its decimal value. For example, with only imei set to A and mac set to B, the
        // output starts imei=A,mac=B,createTime=null,apmid=null,battery=null,sessionId=null and
        // ends E189cnAppOpenId=null. Values are written without escaping, so a value holding a
        // comma or equals sign shifts how the pairs split.
        paramBuilder.append("imei").append("=").append(imei).append(",")
                .append("mac").append("=").append(mac).append(",")
                .append("createTime").append("=").append(createTime).append(",")
                .append("apmid").append("=").append(apmid).append(",")
                .append("battery").append("=").append(battery).append(",")
                .append("sessionId").append("=").append((String) null).append(",")
                .append("enterTime").append("=").append(",")
                .append("enterTime").append("=").append((String) null).append(",")
                .append("leaveTime").append("=").append((String) null).append(",")
                .append("totalTime").append("=").append("0").append(",")
                .append("prePageMark").append("=").append(prePageMark).append(",")
                .append("prePageName").append("=").append(prePageName).append(",")
                .append("operaTime").append("=").append(operaTime).append(",")
                .append("IP").append("=").append((String) null).append(",")
                .append("appChannel").append("=").append(appChannel).append(",")
                .append("productId").append("=").append(productId).append(",")
                .append("imeiMac").append("=").append(imeiMac).append(",")
                .append("userId").append("=").append((String) null).append(",")
                .append("phoneNum").append("=").append(phoneNum).append(",")
                .append("imsi").append("=").append(imsi).append(",")
                .append("brand").append("=").append(brand).append(",")
                .append("deviceName").append("=").append(deviceName).append(",")
                .append("screenResolution").append("=").append(screenResolution).append(",")
                .append("osType").append("=").append(osType).append(",")
                .append("osVersion").append("=").append(osVersion).append(",")
                .append("appVersion").append("=").append(appVersion).append(",")
                .append("screenSize").append("=").append((String) null).append(",")
                .append("netType").append("=").append(netType).append(",")
                .append("operator").append("=").append(operator).append(",")
                .append("country").append("=").append(country).append(",")
                .append("province").append("=").append(province).append(",")
                .append("city").append("=").append(city).append(",")
                .append("county").append("=").append((String) null).append(",")
                .append("coordinate").append("=").append(coordinate).append(",")
                .append("longitude").append("=").append(longitude).append(",")
                .append("latitude").append("=").append(latitude).append(",")
                .append("processCpu").append("=").append(processCpu).append(",")
                .append("totalCpu").append("=").append(totalCpu).append(",")
                .append("processMemory").append("=").append(processMemory).append(",")
                .append("freeMemory").append("=").append(freeMemory).append(",")
                .append("totalMemory").append("=").append(totalMemory).append(",")
                .append("pageMark").append("=").append(pageMark).append(",")
                .append("pageName").append("=").append(pageName).append(",")
                .append("status").append("=").append("0").append(",")
                .append("E189cnAppKey").append("=").append(E189cnAppKey).append(",")
                .append("E189cnAppUserName").append("=").append(E189cnAppUserName).append(",")
                .append("E189cnAppUserId").append("=").append(E189cnAppUserId).append(",")
                .append("E189cnAppOpenId").append("=").append(E189cnAppOpenId);
        return paramBuilder.toString();
    }

}
