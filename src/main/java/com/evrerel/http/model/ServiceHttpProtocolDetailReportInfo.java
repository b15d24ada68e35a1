/*
 * Gathers HTTP test results and writes them as text entries into TestSettings.summaryReport and
 * TestSettings.detailReport. Each entry ends in a tag such as "|summaryTitle" or "|detailContent".
 * fillSummary buffers a summary, and callers add Record objects to mrecHTTP directly. flush(type)
 * then writes one section per call: 0 for headers, 1 for the summary row, 2 for record rows, 3 for
 * the scenario block. fillSecondsInfo writes its per-second row at once, without buffering. Labels
 * come from HttpActivity.getLanguage. clear() sets the lists to null, so later fillSummary, flush
 * or reset calls would throw NullPointerException.
 */
package com.evrerel.http.model;

import android.content.Context;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.StringUtil;
import com.evrerel.http.util.TestSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * FTP/HTTP HTTP协议测试结果
 */
public class ServiceHttpProtocolDetailReportInfo {
    protected Context mcontext;
    /**
     * CRLF that ends each comma-separated summary and record row.
     */
    private static final String WRAP = "\r\n";

    public List<SeconsInfo> everysecondsinfoList;
    /**
     * Buffer of detail rows; flush(2) writes every entry and then empties the list.
     */
    public List<Record> mrecHTTP;
    /**
     * Buffer of summaries; flush(1) reads only index 0 and then clears the whole list, so any
     * extra summaries added before that flush are lost.
     */
    public List<SummaryTitle> msumTitle;

    public ServiceHttpProtocolDetailReportInfo(Context context) {
        mcontext = context;
        msumTitle = new ArrayList<SummaryTitle>();
        mrecHTTP = new ArrayList<Record>();
        everysecondsinfoList = new ArrayList<SeconsInfo>();
    }

    /**
     * One detail row. The fields print in declaration order, and any that are unset print as
     * "null", except filename, which defaults to "" so its column stays empty.
     */
    public class Record {
        public String time;
        public String protocol;
        public String type;
        public String url;
        public String seconds;
        public String speed;
        public String delay;
        public String isSuccess;
        public String filename = "";
    }

    public class SummaryTitle {
        public String time = "";
        public String nettype = "";
        public String protocol = "";
        public String method = "";
        public String runseconds = "";
        public String maxSpeed  = "";
        public String averageSpeed  = "";
        public String delay  = "";
        public String successRate  = "";
        public String successCount;
        public String failCount;
        public String url = "";
        public String fileSize = "";
        public long firstPacketDelay = 0;
        public String businessProcess ="";
        public String testProcess ="";
        public String busiTestIp ="";
        public String busiTestURL = "";
    }

    /**
     * 每秒速度信息
     *
     */
    public class SeconsInfo {
        public String time;
        public String speed;
    }

    /**
     * Appends a new summary rather than replacing one. The delay and both counts are turned into
     * text with String.valueOf, and the url and fileSize pass through StringUtil.formatJsonStr.
     */
    public void fillSummary(String time, String netType, String protocol, String method,
                            long delay, String speed, String maxSpeed, String runSeconds, String successRate,
                            int successCount, int failCount, String url,String fileSize,long firstPacketDelay,
                            String businessProcess,String testProcess,String buTestURL,String buTestip) {

        SummaryTitle sum = new SummaryTitle();
        sum.time = time;
        sum.nettype = netType;
        sum.protocol = protocol;
        sum.method = method;
        sum.delay = String.valueOf(delay);
        sum.averageSpeed = speed;
        sum.maxSpeed = maxSpeed;
        sum.runseconds = runSeconds;
        sum.successRate = successRate;
        sum.successCount = String.valueOf(successCount);
        sum.failCount = String.valueOf(failCount);
        sum.url = StringUtil.formatJsonStr(url);
        sum.fileSize = StringUtil.formatJsonStr(fileSize);
        sum.firstPacketDelay = firstPacketDelay;
        sum.businessProcess = businessProcess;
        sum.testProcess = testProcess;
        sum.busiTestURL = buTestURL;
        // A null or empty IP becomes "--" so its column is neither blank nor "null".
        if(buTestip == null || "".equals(buTestip)){
        	sum.busiTestIp = "--";
        }else{
        	sum.busiTestIp = buTestip;
        }
        

        msumTitle.add(sum);
    }

    /**
     * 记录每秒速度的值
     *
     * @param time 当前时间流失值
     * @param speed 当前速度值
     */
    public synchronized void fillSecondsInfo(String time, String speed) {

        // The method is synchronized on this instance. The SeconsInfo object is used only to build
        // the row, for example time "3" and speed "12.5" give "3,12.5|detailContent", and it is
        // not added to everysecondsinfoList.
        SeconsInfo seconsInfo = new SeconsInfo();
        seconsInfo.time = time;
        seconsInfo.speed = speed;

        TestSettings.detailReport
                .add(new StringBuilder().append(seconsInfo.time).append(",").append(seconsInfo.speed).append("|detailContent").toString());

    }

    /**
     * Writes one section chosen by fillType; any other value writes nothing. isMbps matters only
     * for the header case.
     */
    public void flush(int fillType, boolean isMbps) {

        switch (fillType) {
            case 0: // summary title
                //显示根据当前业务类型和速率单位动态显示
                String danwei = null;
                if (isMbps) {
                    danwei = "Mbps";
                } else {
                    danwei = "Kbps";
                }
                // testType stays null when the request type is neither 0 nor 1, and that null is
                // passed into the templates.
                String testType = null;
                if(TestSettings.getRequestType() == 0){
                	testType = getLanguage("cswj");
                }else if(TestSettings.getRequestType() == 1){
                	testType = getLanguage("scdz");
                }

                
                
                
                // This branch mirrors the one in case 1, where type-0 rows carry two extra columns
                // (IP and quoted URL). The two branches need to stay in step.
                if(TestSettings.getRequestType() == 0){
                	TestSettings.summaryReport
                	.add(new StringBuilder().append(getLanguage("er_log_1_withoutnet_3",testType,danwei,danwei)).append("|summaryTitle")
                			.toString());
                }else{
                	TestSettings.summaryReport
                	.add(new StringBuilder().append(getLanguage("er_log_1_withoutnet",testType,danwei,danwei)).append("|summaryTitle")
                			
                			.toString());
                }
                	
                

                
                
                // The detail header is written for every request type and takes only the unit.
                TestSettings.detailReport
                        .add(new StringBuilder().append(getLanguage("er_log_2_withoutnet",danwei)).append("|detailTitle")
                        		.toString());
                break;
            case 1: // summary content
                if (msumTitle.size() > 0) {
                    SummaryTitle summ = msumTitle.get(0);
                    StringBuilder summary = new StringBuilder();
                    // A URL containing a comma is wrapped in double quotes so it stays one column,
                    // for example a,b becomes "a,b". The stored object is changed, but the list is
                    // cleared just below.
                    if(summ.url.contains(",")){
                    	summ.url = "\"" + summ.url + "\"";
                    	
                    }
                    // Type 0 puts busiTestIp and a quoted busiTestURL after runseconds; the other
                    // branch has the same columns without those two.
                    if(TestSettings.getRequestType() == 0){
                    	summary.append(new StringBuilder().append(summ.time).append(",").append(summ.nettype).append(",").append(summ.protocol).append(",").append(summ.method)
                        	    .append(",").append(summ.url).append(",").append(summ.runseconds).append(",").append(summ.busiTestIp).append(",").append("\"").append(summ.busiTestURL).append("\"")
                                .append(",").append(summ.maxSpeed).append(",").append(summ.averageSpeed)
                                .append(",").append(summ.delay).append(",").append(summ.successCount)
                                .append(",").append(summ.failCount).append(",").append(summ.successRate)
                                .append(",").append(summ.fileSize).append(",").append(summ.firstPacketDelay).append(",")
                                .append(summ.businessProcess).append(",").append(summ.testProcess).append(WRAP).toString());
                    }else{
                    	summary.append(new StringBuilder().append(summ.time).append(",").append(summ.nettype).append(",").append(summ.protocol).append(",").append(summ.method)
                        	    .append(",").append(summ.url).append(",").append(summ.runseconds).append(",").append(summ.maxSpeed).append(",").append(summ.averageSpeed)
                                .append(",").append(summ.delay).append(",").append(summ.successCount)
                                .append(",").append(summ.failCount).append(",").append(summ.successRate)
                                .append(",").append(summ.fileSize).append(",").append(summ.firstPacketDelay).append(",")
                                .append(summ.businessProcess).append(",").append(summ.testProcess).append(WRAP).toString());
                    }

                    // The row already ends in CRLF, so the tag follows the line break.
                    TestSettings.summaryReport.add(new StringBuilder().append(summary.toString()).append("|summaryContent").toString());
                }
                // Cleared even when nothing was written, so the next fillSummary starts a fresh
                // buffer.
                msumTitle.clear();
                break;
            case 2: // record rows
                if (mrecHTTP.size() > 0) {
                    // All records go out as one combined entry rather than one entry per row.
                    flushRecord(mrecHTTP);
                }
                mrecHTTP.clear();
                break;
				case 3: // parameter info
					String paramInfo = buildParamInfo();
                    // Unlike the other cases, this entry gets no tag suffix.
                    TestSettings.summaryReport.add(paramInfo);	
                    break;
            default:
                break;
        }
		
    }

    /**
     * Builds a block of label-plus-value lines, each ending in CRLF, from the current TestSettings
     * values and the file list.
     */
    private String buildParamInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("\r\n--- Test Scenario ---\r\n");
        builder.append(new StringBuilder().append(getLanguage("er_cslx")).append(TestSettings.getRequestType() == 0 ? getLanguage("er_xz") : getLanguage("er_sc")).append("\r\n").toString());
        builder.append(new StringBuilder().append(getLanguage("er_cscs")).append(TestSettings.getRunTime()).append("\r\n").toString());
        builder.append(new StringBuilder().append(getLanguage("er_xcs")).append(TestSettings.getThreadNum()).append("\r\n").toString());
        builder.append(new StringBuilder().append(getLanguage("er_hcqdx")).append(TestSettings.getBuffersize()).append("\r\n").toString());
        builder.append(new StringBuilder().append(getLanguage("er_sfbcxzwj")).append(TestSettings.getSavefile() == 0 ? getLanguage("er_f") : getLanguage("er_s")).append("\r\n").toString());
        // The substrings below drop the first and last characters of this string, so a list
        // printing as "[a, b]" gives "a, b". The string needs at least two characters, or
        // substring throws StringIndexOutOfBoundsException.
        String upOrDownFileListString = HttpActivity.upOrDownFileList.toString();
        // For request type 1 the file list comes before the address type, unquoted; for type 0 it
        // comes after it, wrapped in quotes.
        if(TestSettings.getRequestType() == 1){
            builder.append(new StringBuilder().append(getLanguage("cswj")).append(upOrDownFileListString.substring(1,upOrDownFileListString.length() - 1)).append("\r\n").toString());
        }
        builder.append(new StringBuilder().append(getLanguage("addressType")).append(TestSettings.getAddrtype()).append("\r\n").toString());
        if(TestSettings.getRequestType() == 0){
            builder.append("\""+getLanguage("er_cswj")+upOrDownFileListString.substring(1,upOrDownFileListString.length() - 1) + "\"\r\n");
        }
        // Skipped only when the post server is exactly ""; a null value is not equal to "" and is
        // printed as "null".
        if(!"".equals(TestSettings.getPostserver())){
			builder.append("\"" + getLanguage("er_scdz")  + TestSettings.getPostserver() + "\"\r\n");

        }

        return builder.toString();
    }

    /**
     * Joins all rows into one string, each ending in CRLF, with a single "|detailContent" tag
     * after the last row.
     */
    private void flushRecord(List<Record> realRec) {
        StringBuilder cell = new StringBuilder();
        for (int i = 0; i < realRec.size(); ++i) {
            Record rec = realRec.get(i);
            cell
                    .append(rec.time)
                    .append(",")
                    .append(rec.protocol)
                    .append(",")
                    .append(rec.type)
                    .append(",")
                    .append(rec.url)//测试地址
                    .append(",")
                    .append(rec.seconds)
                    .append(",")
                    .append(rec.speed)
                    .append(",")
                    .append(rec.delay)
                    .append(",")
                    .append(rec.isSuccess)
                    .append(",")
                    .append(rec.filename)
                    .append(WRAP);
        }
        TestSettings.detailReport.add(cell.append("|detailContent").toString());
    }


    /**
     * Empties both buffers but keeps the lists and the context, so the instance can go on being
     * used; everysecondsinfoList is left as it is.
     */
    public void reset() {
        msumTitle.clear();
        mrecHTTP.clear();
    }

    /**
     * Releases the buffers and the context; after this the instance is not usable for fill or
     * flush calls.
     */
    public void clear() {
        if (msumTitle != null) {
            msumTitle.clear();
            msumTitle = null;
        }

        if (mrecHTTP != null) {
            mrecHTTP.clear();
            mrecHTTP = null;
        }

        mcontext = null;
    }
    /**
     * The varargs form passes the parameters through to fill placeholders in the localized
     * template.
     */
    public static String getLanguage(String key,Object... param){
		return HttpActivity.getLanguage(key,param);
	}
	public static String getLanguage(String key){
		return HttpActivity.getLanguage(key);
	}

}
