/*
 * Holds one history entry as twelve strings, serializable so it can be passed whole; nothing is
 * parsed or checked here. Time, download and upload are the only mutable fields, so code that
 * builds totals can overwrite them through their setters while the rest keep their constructed
 * values.
 */
package com.ixnebex.myspeed.controller;

import java.io.Serializable;

/**
 * One finished speed test of the history, as read from its report folder. In the per-network
 * totals, time holds the number of tests and the speeds hold their sums.
 */
public class ReportHistoryData implements Serializable {
    private final String reportFileName;
    /**
     * Not final, unlike the fields around it, so setTime, setDownload and setUpload can replace
     * these three after construction.
     */
    private String time;
    private String download;
    private String upload;
    private final String operator;
    private final String latitude;
    private final String longitude;
    private final String latency;
    private final String packetLoss;
    private final String technology;
    private final String rssi;
    /**
     * Read back only through getOperatorInfo; no getter carries this field's own name.
     */
    private final String testType;

    /**
     * Stores each argument as given, nulls included. All twelve are strings, so callers must keep
     * this exact order: a swapped pair still compiles and lands in the wrong field.
     */
    public ReportHistoryData(String reportFileName, String time, String download, String upload,
                             String operator, String latitude, String longitude, String latency,
                             String packetLoss, String technology, String rssi, String testType) {
        this.reportFileName = reportFileName;
        this.time = time;
        this.download = download;
        this.upload = upload;
        this.operator = operator;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latency = latency;
        this.packetLoss = packetLoss;
        this.technology = technology;
        this.rssi = rssi;
        this.testType = testType;
    }

    public String getReportFileName() {
        return reportFileName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getOperator() {
        return operator;
    }

    /** The line under the operator: whether the test was manual "(M)" or automatic "(A)". */
    public String getOperatorInfo() {
        return testType;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatency() {
        return latency;
    }

    public String getPacketLoss() {
        return packetLoss;
    }

    public String getTechnology() {
        return technology;
    }

    public String getRssi() {
        return rssi;
    }
}
