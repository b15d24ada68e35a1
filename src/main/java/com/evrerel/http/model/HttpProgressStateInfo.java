/*
 * Collects one progress report for a URL as settable fields: the outcome, timing, speed, ping
 * delay and file length, plus a flag for whether detail is returned. Every field but that flag is
 * a String, so numbers must already be formatted as text when set. The class exposes setters only.
 */
package com.evrerel.http.model;

/**
 * @Description 状态上报的封装类
 */
public class HttpProgressStateInfo {

    private String url;
    private boolean ifReturnDetail;
    private String testResult;
    private String averageSpeed;
    private String testLastingTime;
    private String speedNow;
    private String singlePingDelay;
    private String fileLenth;

    public void setUrl(String url) {
        this.url = url;
    }
    public void setIfReturnDetail(boolean ifReturnDetail) {
        this.ifReturnDetail = ifReturnDetail;
    }
    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }
    public void setAverageSpeed(String averageSpeed) {
        this.averageSpeed = averageSpeed;
    }
    public void setTestLastingTime(String testLastingTime) {
        this.testLastingTime = testLastingTime;
    }
    public void setSpeedNow(String speedNow) {
        this.speedNow = speedNow;
    }
    public void setSinglePingDelay(String singlePingDelay) {
        this.singlePingDelay = singlePingDelay;
    }
    public void setFileLenth(String fileLenth) {
        this.fileLenth = fileLenth;
    }
}
