/*
 * Holds the display values for one transfer progress line and the counters used to work out the
 * overall percent. Callers set runTotalTimes, the current file number, the repeat number and the
 * current run's percent. getGlobalTestPercent combines these with TestSettings.getRunTime() and
 * caches the formatted result. toString builds the "$"-separated progress message that ends in
 * "|progress". toStrings builds a shorter log form that leaves out the duration. Text fields read
 * "--" until they are set.
 */
package com.evrerel.http.model;

import com.evrerel.http.util.TestSettings;

import java.text.DecimalFormat;

/**
 * @Description 百分比entity
 */
public class HttpProgressScheduleInfo {

    /**
     * 测试文件大小(MB)
     */
    private String fileSize = "--";
    
    /**
     * 平均时延(ms)
     */
    private String delay = "--";
    
    /**
     * 测试时长
     */
    private String testDuration = "--";
    
    /**
     * 平均速率(Mbps)
     */
    private String speed = "--";
    
    
    /**
     * 测试总进度(%)
     */
    private String globalTestPercent = "--";
    
    
    /**
     * 测试总次数,轮训次数
     */
    private int runTotalTimes = 0;
    
    /**
     * 当前所处的下载或者上传文件的序号
     */
    private int nowDownOrUpFileNum = 0;
    
    /**
     * 当前所处的重复下载或者上传次数
     */
    private int nowRepeatTime = 0;
    
    /**
     * Percent of the current run on a 0–100 scale. getGlobalTestPercent adds it scaled by
     * 1/runTotalTimes.
     */
    private double thisTimePercent = 0;
    
    /**
     * Separator between fields in both string forms.
     */
    private static final String DOLLAR = "$";
    
    public String getFileSize() {
        return fileSize;
    }
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
    public String getDelay() {
        return delay;
    }
    public void setDelay(String delay) {
        this.delay = delay;
    }
    public String getSpeed() {
        return speed;
    }
    public void setSpeed(String speed) {
        this.speed = speed;
    }
    public String getGlobalTestPercent() {
        // When runTotalTimes is 0 there is no division, and the last stored string ("--" at first)
        // is returned. Otherwise the stored string is recomputed and overwritten on every call, so
        // a value given to setGlobalTestPercent is replaced.
        if(runTotalTimes != 0){
            double signleFinishedPercent = 1.0/runTotalTimes;
            // This counts finished runs as (fileNum-1)*runtime + repeat-1 and adds the current
            // run's share. Example: 4 runs, file 1, repeat 2, current 50: 100*0.25*1 + 50*0.25 = 37.5.
            double globalTestPercentNum = 100* signleFinishedPercent * ((nowDownOrUpFileNum-1)*TestSettings.getRunTime() + nowRepeatTime -1) + thisTimePercent *signleFinishedPercent;
            // Results above 100 are shown as 99.99; exactly 100 passes through unchanged.
            if(globalTestPercentNum > 100){
                globalTestPercentNum = 99.99;
            }
            // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 37.5
            // gives "37.5", 33.333 gives "33.33" and 25.0 gives "25". It uses the default locale,
            // so the decimal separator may be a comma.
            globalTestPercent = new DecimalFormat("#.##").format(globalTestPercentNum);  
        }
        return globalTestPercent;
    }
    public void setGlobalTestPercent(String globalTestPercent) {
        this.globalTestPercent = globalTestPercent;
    }
    public int getRunTotalTimes() {
        return runTotalTimes;
    }
    public void setRunTotalTimes(int runTotalTimes) {
        this.runTotalTimes = runTotalTimes;
    }
    public int getNowDownOrUpFileNum() {
        return nowDownOrUpFileNum;
    }
    public void setNowDownOrUpFileNum(int nowDownOrUpFileNum) {
        this.nowDownOrUpFileNum = nowDownOrUpFileNum;
    }
    public int getNowRepeatTime() {
        return nowRepeatTime;
    }
    public void setNowRepeatTime(int nowRepeatTime) {
        this.nowRepeatTime = nowRepeatTime;
    }
    public double getThisTimePercent() {
        return thisTimePercent;
    }
    public void setThisTimePercent(double thisTimePercent) {
        this.thisTimePercent = thisTimePercent;
    }
    @Override
    public String toString() {
        // Example: "|10(MB)$20(ms)$--$5(Mbps)$37.5(%)$1|progress". The final flag is 1 when the
        // request type is 0 and 0 otherwise. testDuration is read straight from the field, and
        // calling getGlobalTestPercent here also refreshes the cached percent.
        String result = "|" +getFileSize()
                + "(MB)"
                + DOLLAR
                + getDelay()
                + "(ms)"
                + DOLLAR
                + testDuration
                + DOLLAR
                + getSpeed()
                + "(Mbps)"
                + DOLLAR
                + getGlobalTestPercent()
                + "(%)"
                + DOLLAR
        		+ (TestSettings.getRequestType() == 0?1:0)
                + "|progress";
        return result;
    }

    /**
     * 测试详细日志通用方法
     * 
     * @return String
     */
    public String toStrings() {
        StringBuilder builder = new StringBuilder();
        builder.append(getFileSize()).append("(MB)");
        builder.append(DOLLAR);
        builder.append(getDelay()).append("(ms)");
        builder.append(DOLLAR);
        builder.append(getSpeed()).append("(Mbps)");
        builder.append(DOLLAR);
        // The current percent is printed with Double's own formatting (50 becomes "50.0"), unlike
        // the global percent, which goes through DecimalFormat.
        builder.append("" + getThisTimePercent()).append("(%)");
        builder.append(DOLLAR);
        builder.append("" + getGlobalTestPercent()).append("(%)");
        
        String results = builder.toString();
        return results;
    }
}
