/*
 * Holds the settings of an HTTP test run as static fields with defaults, read and written through
 * static accessors so any class can reach them without an instance. OTSLog reads OTS_LOG_PATH and
 * the report path from here to place its log file. Some fields are public and are assigned
 * directly instead of through a setter, and the two report lists start null until assigned.
 * isContainHttp is the one helper that computes a value rather than storing it.
 */
package com.evrerel.http.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class TestSettings {

	private static String taskitemid = "03001";

	/**
	 * runTime and threadNum default to 1; their setters store any int, including 0 or negatives,
	 * without checks.
	 */
	private static int runTime = 1;

	private static int threadNum = 1;
	
	private static int ettimeout = 0;
	
	private static int intimeout = 0;
	
	private static int waittimer_aftertest = 0;
	
	private static int waittimer_beforetest = 0;
	
	/**
	 * writelastresult and savefile default to 1 and are plain ints whose setters accept any value.
	 */
	private static int writelastresult = 1;
	
	private static String outputurltype = "2";
	
	private static int requestType = 0;
	
	/**
	 * Public with no default, so it stays null until assigned.
	 */
	public static String taskItemChildFileName;

	/**
	 * OTSLog.i uses only the file-name part of this path to name its log, so changing how report
	 * files are named also changes the log file name.
	 */
	private static String reportDir = "/mnt/sdcard/ots/xxx.csv";
	
	public  static String OTSDetailReportDir;
	
	private static String detailReportDir = "/mnt/sdcard/ots/xxx.csv";
	
	private static int addrtype = 0;

	private static String addr = "httpfile.txt";
	
	private static String taskitemname = "HTTP";
	
	private static boolean isMbps = true;
	
	private static String tempDir = "/mnt/sdcard/ots";

	/**
	 * postserver and realserver start out equal; setting one leaves the other unchanged.
	 */
	private static String postserver = "http://203.0.113.10:3337/cgi-bin/upload.cgi";

	private static String realserver = "http://203.0.113.10:3337/cgi-bin/upload.cgi";
	
	/**
	 * Public and without a setter, so callers assign it directly; getServer returns whatever value
	 * was last assigned.
	 */
	public static String server = "203.0.113.20";

	private static int buffersize = 4096;
	
	private static int savefile = 1;
	
	private static int random = 0;//默认从不加随机数
	
	private static int waitSecondsBeforeStart = 0;//默认不等待
	
	public static String OTSCloudServerPort;
	
	public static String OTSCloudServerIP ="203.0.113.20";
	
	public static String OTSHttpUrlGet ="http://";//http://或者https://
	
	public static String logVersion="_1";
	
	public static String testLocation = "--";
	
	public static String uid = "";

	public static String probeid = "--";
	
	/**
	 * OTSLog.i prefixes File.separator, so a value of "ots/log" places the log under "/ots/log",
	 * and the default "--" becomes "/--".
	 */
	public static String OTS_LOG_PATH = "--";
	
	/**
	 * CopyOnWriteArrayList lets threads add rows while another thread iterates, with each iterator
	 * seeing a snapshot; both lists stay null until assigned.
	 */
	public static CopyOnWriteArrayList<String> summaryReport;
	
	public static CopyOnWriteArrayList<String> detailReport;
	
	/**
	 * Both version numbers are public, default to 0 and have no setter here.
	 */
	public static int OTSVersionName = 0;
	public static int OTSSDKVersionName = 0;
	
	public static String getOutputurltype() {
		return outputurltype;
	}

	public static void setOutputurltype(String outputurltype) {
		TestSettings.outputurltype = outputurltype;
	}

	public static int getWritelastresult() {
		return writelastresult;
	}

	public static void setWritelastresult(int writelastresult) {
		TestSettings.writelastresult = writelastresult;
	}
	
	public static int getWaittimer_aftertest() {
		return waittimer_aftertest;
	}

	public static void setWaittimer_aftertest(int waittimer_aftertest) {
		TestSettings.waittimer_aftertest = waittimer_aftertest;
	}
	
	public static int getWaittimer_beforetest() {
		return waittimer_beforetest;
	}

	public static void setWaittimer_beforetest(int waittimer_beforetest) {
		TestSettings.waittimer_beforetest = waittimer_beforetest;
	}
	
	public static int getEttimeout() {
		return ettimeout;
	}

	public static void setEttimeout(int ettimeout) {
		TestSettings.ettimeout = ettimeout;
	}
	
	public static int getIntimeout() {
		return intimeout;
	}

	public static void setIntimeout(int intimeout) {
		TestSettings.intimeout = intimeout;
	}
	
	public static int getRequestType() {
		return requestType;
	}

	public static void setRequestType(int requestType) {
		TestSettings.requestType = requestType;
	}
	
	public static String getReportDir() {
		return reportDir;
	}

	public static void setReportDir(String reportDir) {
		TestSettings.reportDir = reportDir;
	}
	
	public static String getDetailReportDir() {
		return detailReportDir;
	}

	public static void setDetailReportDir(String detailReportDir) {
		TestSettings.detailReportDir = detailReportDir;
	}

	public static String getTaskitemid() {
		return taskitemid;
	}

	public static void setTaskitemid(String taskitemid) {
		TestSettings.taskitemid = taskitemid;
	}
	
	public static int getAddrtype() {
		return addrtype;
	}

	public static void setAddrtype(int addrtype) {
		TestSettings.addrtype = addrtype;
	}
	
	public static String getAddr() {
		return addr;
	}

	public static void setAddr(String addr) {
		TestSettings.addr = addr;
	}
	
	public static String getTaskitemname() {
		return taskitemname;
	}

	public static void setTaskitemname(String taskitemname) {
		TestSettings.taskitemname = taskitemname;
	}
	
	public static boolean isMbps() {
		return isMbps;
	}

	public static void setMbps(boolean isMbps) {
		TestSettings.isMbps = isMbps;
	}
	
	public static void setRunTime(int runTime) {
		TestSettings.runTime = runTime;
	}

	public static int getRunTime() {
		return runTime;
	}

	public static void setThreadNum(int threadNum) {
		TestSettings.threadNum = threadNum;
	}

	public static int getThreadNum() {
		return threadNum;
	}
	
	public static String getTempDir() {
		return tempDir;
	}

	public static void setTempDir(String tempDir) {
		TestSettings.tempDir = tempDir;
	}
	
	public static String getServer() {
		return server;
	}
	
	public static int getBuffersize() {
		return buffersize;
	}

	public static void setBuffersize(int buffersize) {
		TestSettings.buffersize = buffersize;
	}
	
	public static int getSavefile() {
		return savefile;
	}

	public static void setSavefile(int savefile) {
		TestSettings.savefile = savefile;
	}
	
	public static String getPostserver() {
		return postserver;
	}

	public static void setPostserver(String postserver) {
		TestSettings.postserver = postserver;
	}
	
	
	public static String getRealserver() {
		return realserver;
	}

	public static void setRealserver(String realserver) {
		TestSettings.realserver = realserver;
	}
	
	public static int getRandom() {
		return random;
	}
	
	public static void setRandom(int random) {
		TestSettings.random = random;
	}

	public static int getWaitSecondsBeforeStart() {
		return waitSecondsBeforeStart;
	}
	
	public static void setWaitSecondsBeforeStart(int waitSecondsBeforeStart) {
		TestSettings.waitSecondsBeforeStart = waitSecondsBeforeStart;
	}
	
	public static String isContainHttp(String url){
		if(!url.contains("https://") && !url.contains("http://")){
			return "http://" + url;
		}else{
			return url;
		}
	}

}
