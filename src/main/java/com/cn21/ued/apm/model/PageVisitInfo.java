/*
 * Holds the same page-visit fields as PageVisit: current and previous page, enter and leave times,
 * total time, session id, extra text, and battery, CPU and memory strings. It is a plain holder
 * with no toString. Each method reads or writes one field directly, with no checks or derived
 * values, so unset references stay null and totalTime stays 0.
 */
package com.cn21.ued.apm.model;

import java.util.Date;

public final class PageVisitInfo {
    private Date operaTime;

    private String sessionId;

    private String pageMark;

    private String pageName;

    /**
     * Read and written only through its getter and setter.
     */
    private String extraInfo;

    /**
     * Both Date fields keep the reference passed to the setter, and the getters return that same
     * object.
     */
    private Date enterTime;

    private Date leaveTime;

    /**
     * Set only by setTotalTime, which accepts any long; it is not computed from enterTime and
     * leaveTime, so setting both times leaves it at 0.
     */
    private long totalTime;

    /**
     * Stored apart from pageMark and pageName; nothing relates the two pairs.
     */
    private String prePageMark;

    private String prePageName;

    private String battery;

    /**
     * Resource readings kept as the given strings, with no parsing or range check.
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

    public Date getEnterTime() {
        return enterTime;
    }

    public Date getLeaveTime() {
        return leaveTime;
    }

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

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }

    public void setEnterTime(Date enterTime) {
        this.enterTime = enterTime;
    }

    public void setLeaveTime(Date leaveTime) {
        this.leaveTime = leaveTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

}
