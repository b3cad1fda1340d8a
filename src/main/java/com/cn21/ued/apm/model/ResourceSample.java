/*
 * Holds resource figures for a named process and thread: the minimum, maximum and average for CPU,
 * memory and FPS as longs, an FPS count, and two lists of raw CPU and memory samples. The summary
 * values are set from outside, and nothing here computes them from the lists, so the two can
 * disagree. Every summary value starts at 0.
 */
package com.cn21.ued.apm.model;

import java.util.ArrayList;
import java.util.List;

public final class ResourceSample {
    private String processName;
    private String threadName;

    private long cpuMin = 0;
    private long cpuMax = 0;
    private long cpuAvg = 0;

    private long memoryMin = 0;
    private long memoryMax = 0;
    private long memoryAvg = 0;

    private long fpsMin = 0;
    private long fpsMax = 0;
    private long fpsAvg = 0;

    /**
     * Set only through setFpsCount; no other method changes it.
     */
    private long fpsCount = 0;

    /**
     * Both lists start empty; the add methods append to them and nothing in this class removes
     * entries.
     */
    private List<Double> cpuSamples = new ArrayList<Double>();
    private List<Double> memorySamples = new ArrayList<Double>();

    /**
     * Appends each element in order, keeping duplicates and null elements; a null list throws
     * NullPointerException from the loop before anything is added.
     */
    public void addCpuSamples(List<Double> cpuSample) {
        for (Double sample : cpuSample) {
            cpuSamples.add(sample);
        }
    }

    public long getCpuMin() {
        return cpuMin;
    }

    public long getCpuMax() {
        return cpuMax;
    }

    public long getCpuAvg() {
        return cpuAvg;
    }

    public long getMemoryMin() {
        return memoryMin;
    }

    public long getMemoryMax() {
        return memoryMax;
    }

    public long getMemoryAvg() {
        return memoryAvg;
    }

    public long getFpsMin() {
        return fpsMin;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void addMemorySamples(List<Double> memSample) {
        for (Double sample : memSample) {
            memorySamples.add(sample);
        }
    }

    public long getFpsMax() {
        return fpsMax;
    }

    public String getProcessName() {
        return processName;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getFpsAvg() {
        return fpsAvg;
    }

    public long getFpsCount() {
        return fpsCount;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller alter this
     * sample's data.
     */
    public List<Double> getCpuSamples() {
        return cpuSamples;
    }

    public List<Double> getMemorySamples() {
        return memorySamples;
    }

    public void setCpuMin(long cpuMin) {
        this.cpuMin = cpuMin;
    }

    public void setCpuMax(long cpuMax) {
        this.cpuMax = cpuMax;
    }

    public void setCpuAvg(long cpuAvg) {
        this.cpuAvg = cpuAvg;
    }

    public void setMemoryMin(long memoryMin) {
        this.memoryMin = memoryMin;
    }

    public void setMemoryMax(long memoryMax) {
        this.memoryMax = memoryMax;
    }

    public void setMemoryAvg(long memoryAvg) {
        this.memoryAvg = memoryAvg;
    }

    public void setFpsMin(long fpsMin) {
        this.fpsMin = fpsMin;
    }

    public void setFpsMax(long fpsMax) {
        this.fpsMax = fpsMax;
    }

    public void setFpsAvg(long fpsAvg) {
        this.fpsAvg = fpsAvg;
    }

    public void setFpsCount(long fpsCount) {
        this.fpsCount = fpsCount;
    }

}
