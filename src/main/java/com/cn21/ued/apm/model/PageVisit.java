/*
 * Records one page visit: the current page and the page recorded before it, enter and leave times,
 * a stored total time, a session id, an optional extra text, and battery, CPU and memory readings
 * as strings. Setters store values as given, with no checks and nothing computed. toString writes
 * the visit into nearly the same key sequence that ApmReport.toString uses. It puts its own values
 * under the page, time and resource keys and null under the device, app and location keys that
 * only ApmReport fills.
 */
package com.cn21.ued.apm.model;

import java.util.Date;

/**
 * No constructor is declared, so every reference field starts null and totalTime starts 0 until
 * the setters run.
 */
public final class PageVisit {
    private Date operaTime;

    /**
     * Written under the sessionId key, which ApmReport.toString always fills with null.
     */
    private String sessionId;

    /**
     * pageMark and pageName are set separately; toString writes them after the resource readings,
     * just before status=0.
     */
    private String pageMark;

    private String pageName;

    /**
     * Only setExtraInfo and getExtraInfo use this field.
     */
    private String extraInfo;

    /**
     * enterTime and leaveTime keep the Date references passed to their setters, so changing those
     * Date objects afterwards changes what the getters and toString return.
     */
    private Date enterTime;

    private Date leaveTime;

    /**
     * Holds the value last passed to setTotalTime, 0 until then. It is not derived from enterTime
     * and leaveTime.
     */
    private long totalTime;

    /**
     * Stored and written independently of pageMark and pageName; nothing here links the current
     * and previous page.
     */
    private String prePageMark;

    private String prePageName;

    /**
     * The only device-level reading this class writes itself; imei, mac and the other device keys
     * come out null in toString.
     */
    private String battery;

    /**
     * Resource readings as unparsed strings, written under the same keys that ApmReport.toString
     * uses for its own readings.
     */
    private String processCpu;
    private String totalCpu;
    private String processMemory;
    private String freeMemory;
    private String totalMemory;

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

    public Date getOperaTime() {
        return operaTime;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public Date getEnterTime() {
        return enterTime;
    }

    public Date getLeaveTime() {
        return leaveTime;
    }

    /**
     * Returns the value last passed to setTotalTime, or 0 if it was never called.
     */
    public long getTotalTime() {
        return totalTime;
    }

    public String getPrePageMark() {
        return prePageMark;
    }

    public String getPrePageName() {
        return prePageName;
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

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }

    /**
     * No check that enterTime comes before leaveTime; both are stored as passed, null included.
     */
    public void setEnterTime(Date enterTime) {
        this.enterTime = enterTime;
    }

    public void setLeaveTime(Date leaveTime) {
        this.leaveTime = leaveTime;
    }

    /**
     * Accepts any long, negative included, and ignores enterTime and leaveTime; setTotalTime(1500)
     * makes toString write totalTime=1500.
     */
    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    /**
     * Overrides Object.toString, so logging or concatenating a PageVisit yields this key=value
     * line.
     */
    @Override
    public String toString() {
        // A fresh builder on each call, so the line reflects the fields at call time and nothing
        // is cached.
        StringBuilder paramBuilder = new StringBuilder();
        // StringBuilder writes a null String or null Date as "null", so every unset field and
        // every literal null placeholder appears as key=null rather than being skipped. Dates go
        // through Date.toString, which formats in the JVM default time zone. osType and status are
        // fixed to "0", totalTime prints the stored value, and extraInfo is never written. A value
        // containing a comma or equals sign is written unescaped, so it blurs the boundary between
        // pairs.
        paramBuilder.append("imei").append("=").append((String) null).append(",")
                .append("mac").append("=").append((String) null).append(",")
                .append("createTime").append("=").append((String) null).append(",")
                .append("apmid").append("=").append((String) null).append(",")
                .append("battery").append("=").append(battery).append(",")
                .append("sessionId").append("=").append(sessionId).append(",")
                .append("enterTime").append("=").append(",")
                .append("enterTime").append("=").append(enterTime).append(",")
                .append("leaveTime").append("=").append(leaveTime).append(",")
                .append("totalTime").append("=").append(totalTime).append(",")
                .append("prePageMark").append("=").append(prePageMark).append(",")
                .append("prePageName").append("=").append(prePageName).append(",")
                .append("operaTime").append("=").append(operaTime).append(",")
                .append("IP").append("=").append((String) null).append(",")
                .append("appChannel").append("=").append((String) null).append(",")
                .append("productId").append("=").append((String) null).append(",")
                .append("imeiMac").append("=").append((String) null).append(",")
                .append("userId").append("=").append((String) null).append(",")
                .append("phoneNum").append("=").append((String) null).append(",")
                .append("imsi").append("=").append((String) null).append(",")
                .append("brand").append("=").append((String) null).append(",")
                .append("deviceName").append("=").append((String) null).append(",")
                .append("screenResolution").append("=").append((String) null).append(",")
                .append("osType").append("=").append("0").append(",")
                .append("osVersion").append("=").append((String) null).append(",")
                .append("appVersion").append("=").append((String) null).append(",")
                .append("screenSize").append("=").append((String) null).append(",")
                .append("netType").append("=").append((String) null).append(",")
                .append("operator").append("=").append((String) null).append(",")
                .append("country").append("=").append((String) null).append(",")
                .append("province").append("=").append((String) null).append(",")
                .append("city").append("=").append((String) null).append(",")
                .append("county").append("=").append((String) null).append(",")
                .append("coordinate").append("=").append((String) null).append(",")
                .append("longitude").append("=").append((String) null).append(",")
                .append("latitude").append("=").append((String) null).append(",")
                .append("processCpu").append("=").append(processCpu).append(",")
                .append("totalCpu").append("=").append(totalCpu).append(",")
                .append("processMemory").append("=").append(processMemory).append(",")
                .append("freeMemory").append("=").append(freeMemory).append(",")
                .append("totalMemory").append("=").append(totalMemory).append(",")
                .append("pageMark").append("=").append(pageMark).append(",")
                .append("pageName").append("=").append(pageName).append(",")
                .append("status").append("=").append("0").append(",")
                .append("E189cnAppKey").append("=").append((String) null).append(",")
                .append("E189cnAppUserName").append("=").append((String) null).append(",")
                .append("E189cnAppUserId").append("=").append((String) null).append(",")
                .append("E189cnAppOpenId").append("=").append((String) null).append("fpsStringList=").append((String) null);
        // For example, with sessionId s1, pageMark home and totalTime 1500 set, the result starts
        // imei=null,mac=null,createTime=null,apmid=null,battery=null,sessionId=s1 and contains
        // totalTime=1500 and pageMark=home.
        return paramBuilder.toString();
    }

}
