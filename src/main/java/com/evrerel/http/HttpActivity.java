/*
 * Runs a timed HTTP download or upload throughput test on Android and turns its samples into
 * progress, per-run and final KPI strings and report rows. The caller drives it through
 * setup4test, which reads a Bundle and JSON parameters into TestSettings and starts two looper
 * threads, then executeTest, which builds the address list and starts MyThread; stopTask,
 * teardown4test and the obtain methods may be called from other threads while it runs. MyThread
 * loops over every address and repeat, handing each run to ServiceTestFactory and polling it about
 * once a second, while MyHandler receives ping, start time, file length and resource messages from
 * the transfer side. Results cross threads through shared fields, the static status codes and the
 * TestSettings report lists, and isTestFinish turns true once MyThread ends.
 */
package com.evrerel.http;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.evrerel.http.enity.ResourceBean;
import com.evrerel.http.enity.ResourceUrl;
import com.evrerel.http.model.HttpProgressScheduleInfo;
import com.evrerel.http.model.HttpProgressStateInfo;
import com.evrerel.http.model.ServiceHttpProtocolDetailReportInfo;
import com.evrerel.http.test.ServiceGetRemoteurlInterface;
import com.evrerel.http.test.ServiceGetRemoteurlThread;
import com.evrerel.http.test.ServiceTestFactory;
import com.evrerel.http.util.FileUtil;
import com.evrerel.http.util.LanguageManager;
import com.evrerel.http.util.NetworkUtil;
import com.evrerel.http.util.OTSLog;
import com.evrerel.http.util.TestSettings;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Security;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpActivity implements CapacityInterface {

	/**
	 * Separator between the fields of the KPI string built by getKpiString.
	 */
	private static final String DOLLAR = "$";

	private Context mContext;
	private ServiceHttpProtocolDetailReportInfo mDetail;

	private Bundle bundle;
	/**
	 * Addresses or file paths tested in order, one entry per file; rebuilt by setFileList, read by
	 * MyThread and getKpiString, and nulled in teardown4test.
	 */
	public static ArrayList<String> upOrDownFileList = null;
	/**
	 * Fallback addresses read from local.txt, one of which is picked at random when the cloud
	 * address lookup returns "failed".
	 */
	public static ArrayList<String> localFileList = null;
	private MyHandler myHandler;
	private HttpProgressStateInfo httpProgessStateInfo; // 状态上报的封装类
	private HttpProgressScheduleInfo httpProgressScheduleInfo; // 进度上报的封装类
	private MyThread myThread;
	/**
	 * Whether a failed run is still reported; stopTask sets it from writelastresult, so before any
	 * stop every run is written.
	 */
	private boolean isWriteReport = true;

	/**
	 * Polled by the caller through isTestFinish; set when setup fails, when no network or file
	 * list is found, and in MyThread's finally block.
	 */
	private boolean isFinish = false;
	private String taskItemParam;
	private String taskItemParamPath;
	private String testMethod;
	/**
	 * 0 means download ("get") and any other value upload ("post"); copied from TestSettings in
	 * setTestMethod.
	 */
	private int requestType = 0;

	private String currTestType;

	/**
	 * Section codes passed to mDetail.flush to choose which part of the report it writes.
	 */
	public int HEADER = 0;
	public int SUMMARYTITLE = 1;
	public int RECORD = 3;
	public int PARAM = 4;
	public int SCONDSINFO = 5;
	
	private String buTestURL = "";

	/**
	 * Status codes shared with the reports; "200" is the normal value and MyThread resets both to
	 * it after each run. Failures set other values: 2202 when setup parsing fails, 2201 when
	 * reading parameters fails, 2010 with no network, 1170 with 2301 on timeout, 2104 when address
	 * lookup fails, 1131 when the file size differs from the cloud size, and 1170 for a failed run
	 * after a stop.
	 */
	public static String businessProcess = "200";
	public static String testProcess = "200";

	/**
	 * Set by stopTask on the caller's thread and read in MyThread's loops; volatile makes the stop
	 * visible there without locks.
	 */
	private volatile boolean islocalFinish = false;
	private String OTSLanguageCode = "";

	/**
	 * Handler on the looper started by initHandlerThread; MyThread posts each speed sample to it
	 * so report rows are written off the measuring thread.
	 */
	private Handler handRun = null;

	/**
	 * Repeat count per address and number of parallel transfer threads, copied from TestSettings
	 * at the end of parseHttpParams.
	 */
	private int runTime;
	private int threadNum;

	/**
	 * Sum in milliseconds of every run's duration; getKpiString reports it in whole seconds.
	 */
	private long totalRunTime = 0;

	/**
	 * Start time in ms of the current run, set by MyHandler messages 2, 3 and 5 and reset to 0
	 * after each run; 0 means no transfer start was reported.
	 */
	long singleStartTestTime;

	private List<ResourceUrl> resourceUrls = new ArrayList<ResourceUrl>();
	Handler stopHandler = null;
	private Handler stopMyHandler = null;

	private Thread initHandlerThread = null;
	private Thread initMyHandlerThread = null;
	/**
	 * Result returned by setup4test: "success" or "fail".
	 */
	private String strResult = null;

	/**
	 * Starts true, so parseHttpParams matches keys ignoring case.
	 */
	private boolean ignoreKeyCase = true;

	private List<String> tempDetailReport;
	private List<String> tempSummaryReport;
	/**
	 * Random tag made in each setup4test and attached to every log line of that test.
	 */
	public static String uuid1 = "";

	private String newwork_type;
	/**
	 * Becomes "success" after the first successful run and stays so; written into the KPI string.
	 */
	private String isSuccessForKpi = "fail";
	/**
	 * Comma-joined list of every download address used, e.g. "a" then "a,b".
	 */
	private String downloadAddressForKPI = "";

	private String unit;
	/**
	 * df always shows two decimals (5 becomes "5.00") and dfOneZero one; dfUpToTwoDecimals drops
	 * trailing zeros, so 5.0 becomes "5" and 5.256 becomes "5.26".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	private DecimalFormat dfOneZero = new DecimalFormat("0.0");

	private DecimalFormat dfUpToTwoDecimals = new DecimalFormat("#.##");

	/**
	 * Ping in ms of the current run from MyHandler message 1; reset to 0 after each run.
	 */
	private long singlePing;
	/**
	 * Size in bytes of the current transfer from MyHandler message 2; percent and success are
	 * measured against it.
	 */
	private int fileLength;

	/**
	 * Running total over all runs: MB for upload (added from totalBytess) but bytes for download
	 * (from the factory), so readers divide by 1048576 only for download.
	 */
	private double totalSendBytes = 0;

	private long delayTime = 0L;

	/**
	 * Sum of all pings in ms across runs; getotalInfo divides it by the run count for the average
	 * delay.
	 */
	private long totaldelayTime = 0L;

	private long firstPacketDelay = 0;
	/**
	 * Transfer file name from MyHandler message 2, used in the download report line and then
	 * cleared; MyThread's own filename field is a separate field.
	 */
	private String filename = "";

	/**
	 * 初始化线程
	 */
	private void initHandlerThread() {

		// Starts a looper thread whose handlers must exist before MyThread posts samples; the
		// caller then sleeps 3 seconds, the only wait for that setup.
		initHandlerThread = new Thread() {

			Looper myLooper = null;

			public void run() {
				Looper.prepare();
				myLooper = Looper.myLooper();
				// Any message to stopHandler quits this looper and so ends the thread;
				// teardown4test sends one.
				stopHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (myLooper != null) {
							myLooper.quit();
							myLooper = null;
						}
					}
				};
				// Called on this thread after Looper.prepare, so handRun delivers to this looper.
				initHandlerAction();
				if (handRun == null) {
					strResult = "fail";
				}
				Looper.loop();
			}

		};
		initHandlerThread.start();
		try {
			// Gives both looper threads time to create their handlers; nothing else waits for
			// them.
			Thread.sleep(3 * 1000);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * 初始化handler
	 */
	public void initHandlerAction() {

		// Each message carries a one-element Double array holding one speed sample, which becomes
		// a per-second report row.
		handRun = new Handler() {
			public void handleMessage(Message msg) {
				updateReport((Double[]) msg.obj);
			};
		};

	}

	/**
	 * Prepares one test: starts the two looper threads, copies Bundle values into TestSettings,
	 * reads the JSON parameters and fixes the request type from the task id. Returns "success", or
	 * "fail" after a JSONException, which also marks the test finished with code 2202. The
	 * progress objects and report lists are created after the try, so they exist even when setup
	 * fails.
	 */
	@Override
	public String setup4test(Context context, Bundle bundle) {
		uuid1 = UUID.randomUUID().toString();
		OTSLog.i("111--", "进入HTTP能力,配置参数", uuid1);
		mContext = context;
		this.bundle = bundle;
		try {
			initMyHandlerThread = new Thread() {

				Looper myLooper = null;

				public void run() {
					Looper.prepare();
					myLooper = Looper.myLooper();
					// MyHandler is built on this thread, so its messages run on this looper rather
					// than on the caller's thread.
					myHandler = new MyHandler(myLooper);

					if (myHandler == null) {
						strResult = "fail";
					} else {
						// Message 3 carries no data, so its empty Bundle yields startDown 0 and
						// the run start time begins at 0.
						Message msg = new Message();
						msg.what = 3;
						myHandler.sendMessage(msg);
					}
					// Any message to stopMyHandler quits this looper; teardown4test sends one.
					stopMyHandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							if (myLooper != null) {
								myLooper.quit();
								myLooper = null;
							}
						}
					};
					Looper.loop();
				}

			};
			initMyHandlerThread.start();
			initHandlerThread();

			mDetail = new ServiceHttpProtocolDetailReportInfo(context);
			// 设置报告生成路径
			if (bundle.getString("taskItemOutputPath") != null) {
				TestSettings.setReportDir(bundle
						.getString("taskItemOutputPath"));
			}

			if (bundle.getString("taskItemOutputDetailReportPath") != null) {
				TestSettings.setDetailReportDir(bundle
						.getString("taskItemOutputDetailReportPath"));
			} else {
				// With no detail path given, the summary path is reused with "summary" replaced by
				// "detail", e.g. "/x/summary/" becomes "/x/detail/".
				TestSettings.setDetailReportDir(TestSettings.getReportDir()
						.replace("summary", "detail"));
			}
			// 设置临时文件路径
			if (bundle.getString("taskItemTempPath") != null) {
				TestSettings.setTempDir(bundle.getString("taskItemTempPath"));
			}
			// 设置透传云平台IP和端口号
			if (bundle.getString("OTSCloudServerIP") != null) {
				TestSettings.OTSCloudServerIP = bundle
						.getString("OTSCloudServerIP");
			}
			if (bundle.getString("OTSCloudServerPort") != null) {
				TestSettings.OTSCloudServerPort = bundle
						.getString("OTSCloudServerPort");
			}
			if (bundle.getString("taskItemChildFileName") != null) {
				TestSettings.taskItemChildFileName = bundle
						.getString("taskItemChildFileName");
			}
			// 详细报告地址
			if (bundle.getString("DetailReportPath") != null) {
				TestSettings.OTSDetailReportDir = bundle
						.getString("DetailReportPath");
			}
			// 设置透传云平台APP版本号
			try {
				if (bundle.getString("OTSVersionName") != null) {
					// Version strings become integers by dropping dots, e.g. "2.1.5" becomes 215;
					// a value that does not parse is ignored and the earlier setting stays.
					TestSettings.OTSVersionName = Integer.parseInt(bundle
							.getString("OTSVersionName").replace(".", "")
							.trim());
				}

			} catch (Exception e) {
			}

			// 设置透传云平台SDK版本号
			try {

				if (bundle.getString("OTSSDKVersionName") != null) {
					TestSettings.OTSSDKVersionName = Integer.parseInt(bundle
							.getString("OTSSDKVersionName").replace(".", "")
							.trim());

				}

			} catch (Exception e) {
			}

			if (bundle.getString("uid") != null) {
				TestSettings.uid = bundle.getString("uid");
			}
			if (bundle.getString("probeid") != null) {
				TestSettings.probeid = bundle.getString("probeid");
			}

			// 设置透传云平台LOG路径
			if (bundle.getString("taskItemLogPath") != null) {
				TestSettings.OTS_LOG_PATH = bundle
						.getString("taskItemLogPath");
			}
			// 设置透传云平台是否DEBUG设置
			OTSLog.isDebug = bundle.getBoolean("Debug");
			// 设置透传云平台描述设置
			String testLocation = bundle.getString("TestDescription");
			if (testLocation != null) {
				// An empty description is stored as "N/A"; a missing one leaves the setting
				// unchanged.
				if (testLocation.equals("")) {
					TestSettings.testLocation = "N/A";
				} else {
					TestSettings.testLocation = testLocation;
				}
			}

			OTSLanguageCode = bundle.getString("OTSLanguageCode");

			LanguageManager.getInstance().init(HttpActivity.class,
					OTSLanguageCode);
			taskItemParam = bundle.getString("taskItemParam");
			taskItemParamPath = bundle.getString("taskItemParamPath");
			String params;
			// Inline parameters win; otherwise the JSON is read from the file at
			// taskItemParamPath.
			if (!TextUtils.isEmpty(taskItemParam)) {
				params = taskItemParam;
			} else {
				File dir = new File(taskItemParamPath);
				params = FileUtil.ReadFile(dir);
			}

			// 解析测试参数
			parseParams(params);

			// Task id 03011 forces download and 03010 upload, overriding any requesttype read from
			// the JSON.
			if (TestSettings.getTaskitemid().equals("03011")) {
				TestSettings.setRequestType(0);
			} else if (TestSettings.getTaskitemid().equals("03010")) {
				TestSettings.setRequestType(1);
			}
			strResult = "success";

		} catch (JSONException e) {
			OTSLog.i("111--", "参数配置出现异常", uuid1);
			testProcess = "2202";
			businessProcess = "200";
			e.printStackTrace();
			isFinish = true;
			strResult = "fail";
		}

		// These run even after a failed setup, so later calls find the progress objects and empty
		// report lists.
		httpProgressScheduleInfo = new HttpProgressScheduleInfo();
		httpProgessStateInfo = new HttpProgressStateInfo();

		TestSettings.detailReport = new CopyOnWriteArrayList<String>();
		TestSettings.summaryReport = new CopyOnWriteArrayList<String>();

		tempDetailReport = new ArrayList<String>();
		tempSummaryReport = new ArrayList<String>();

		return strResult;

	}

	/**
	 * Only a malformed JSON string throws here; missing or bad keys are handled inside
	 * parseHttpParams.
	 */
	public void parseParams(String params) throws JSONException {
		JSONObject json = new JSONObject(params);
		parseHttpParams(json);
	}

	/**
	 * Copies the task name, id and taskitempara settings into TestSettings, then caches runTime
	 * and threadNum from them.
	 */
	public void parseHttpParams(JSONObject json) {
		OTSLog.i("111--", "解析Http配置：" + json, uuid1);
		// Strict branch: keys must match exactly; optional keys are only logged when missing,
		// while any failure on the required ones abandons the rest without a status code.
		if (!ignoreKeyCase) {
			try {
				TestSettings.setTaskitemname(json.getString("taskitemname"));
				TestSettings.setTaskitemid(json.getString("taskitemid"));
				OTSLog.e("parseParams", "--parseParams--");
				JSONObject jsonObj = json.getJSONObject("taskitempara");
				TestSettings.setAddr(jsonObj.getString("filename"));

				try {
					TestSettings.setAddrtype(jsonObj.getInt("addrtype"));
				} catch (Exception e) {
					OTSLog.e("parseParams", "no key addrtype");
				}

				try {
					TestSettings.setBuffersize(jsonObj.getInt("buffersize"));
				} catch (Exception e) {
					OTSLog.e("parseParams", "no key buffersize");
				}

				try {
					TestSettings.setSavefile(jsonObj.getInt("save"));
				} catch (Exception e) {
					OTSLog.e("parseParams", "no key save");
				}

				try {
					TestSettings.setPostserver(jsonObj.getString("postserver"));
				} catch (Exception e) {
					OTSLog.e("parseParams", "no key postserver");
				}

				try {
					TestSettings.setWaitSecondsBeforeStart(jsonObj
							.getInt("waitSecondsBeforeStart"));
				} catch (Exception e) {
					OTSLog.e("parseParams", "no key waitSecondsBeforeStart");
					// A missing wait time becomes 0 rather than keeping an earlier value.
					TestSettings.setWaitSecondsBeforeStart(0);
				}
				TestSettings.setRequestType(jsonObj.getInt("requesttype"));
				TestSettings.setThreadNum(jsonObj.getInt("threadnum"));
				TestSettings.setRunTime(jsonObj.getInt("runtime"));

			} catch (Exception e) {
			}
		} else {
			try {

				// Top-level keys are matched ignoring case, so "TaskItemId" and "taskitemid" both
				// work; other keys are skipped.
				Iterator<?> iteratorout = json.keys();
				JSONObject jsonObj = null;
				while (iteratorout.hasNext()) {
					String keyout = (String) iteratorout.next();
					if (keyout.equalsIgnoreCase("taskitemname")) {
						TestSettings.setTaskitemname(json.getString(keyout));
					} else if (keyout.equalsIgnoreCase("taskitemid")) {
						TestSettings.setTaskitemid(json.getString(keyout));
					} else if (keyout.equalsIgnoreCase("taskitempara")) {
						jsonObj = json.getJSONObject(keyout);
					}
				}
				// Without a taskitempara object no test settings are read, and runTime and
				// threadNum keep earlier TestSettings values.
				if (jsonObj != null) {
					Iterator<?> iteratorin = jsonObj.keys();

					// Each known key is copied; the first value of the wrong type throws, which
					// skips the remaining keys and sets testProcess to 2201.
					while (iteratorin.hasNext()) {
						String keyin = (String) iteratorin.next();
						if (keyin.equalsIgnoreCase("addrtype")) {
							TestSettings.setAddrtype(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("filename")) {
							TestSettings.setAddr(jsonObj.getString(keyin));
						} else if (keyin.equalsIgnoreCase("buffersize")) {
							TestSettings.setBuffersize(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("save")) {
							TestSettings.setSavefile(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("postserver")) {
							TestSettings.setPostserver(jsonObj.getString(keyin));
						} else if (keyin
								.equalsIgnoreCase("waitSecondsBeforeStart")) {
							TestSettings.setWaitSecondsBeforeStart(jsonObj
									.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("requesttype")) {
							TestSettings.setRequestType(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("threadnum")) {
							TestSettings.setThreadNum(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("runtime")) {
							TestSettings.setRunTime(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("waittimer_aftertest")) {
							TestSettings.setWaittimer_aftertest(jsonObj
									.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("waittimer_beforetest")) {
							TestSettings.setWaittimer_beforetest(jsonObj
									.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("timeout")) {
							TestSettings.setEttimeout(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("singleurltimeout")) {
							TestSettings.setIntimeout(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("writelastresult")) {
							TestSettings
									.setWritelastresult(jsonObj.getInt(keyin));
						} else if (keyin.equalsIgnoreCase("outputurltype")) {
							TestSettings.setOutputurltype(jsonObj
									.getString(keyin));
						}
					}
				}

			} catch (Exception e) {
				testProcess = "2201";
				businessProcess = "200";
				e.printStackTrace();

			}

		}
		// Read back after either branch, so the cached values match TestSettings even when parsing
		// stopped part way.
		runTime = TestSettings.getRunTime();
		threadNum = TestSettings.getThreadNum();
	}

	/**
	 * Clears the shared KPI strings, builds the file list and, if the network is up and no stop
	 * came, starts MyThread; it returns without waiting for the test.
	 */
	@Override
	public void executeTest() {
		if (ServiceTestFactory.events != null) {
			ServiceTestFactory.events.clear();
		}
		if (ServiceTestFactory.obtainSingleKPI != null) {
			ServiceTestFactory.obtainSingleKPI = null;
		}
		if (ServiceTestFactory.obtainFinalKPI != null) {
			ServiceTestFactory.obtainFinalKPI = null;
		}
		if (ServiceTestFactory.obtainProgressInfo != null) {
			ServiceTestFactory.obtainProgressInfo = null;
		}
		setTestMethod();
		long waitTimeStart = System.currentTimeMillis();
		
		// Polls each second for up to 60 seconds for a non-empty list; on timeout it marks the
		// test finished but still goes on.
		while (upOrDownFileList.size() == 0) {
			if (System.currentTimeMillis() - waitTimeStart > 1000 * 60) {
				isFinish = true;
				break;
			} else {
				OTSLog.i("111--", "upOrDownFileList.size()为零则在此循环不为零跳出"+ upOrDownFileList.size(), uuid1);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		// Planned run count, e.g. runtime 3 with 2 files gives 6.
		httpProgressScheduleInfo.setRunTotalTimes(TestSettings.getRunTime()
				* upOrDownFileList.size());
		this.setMbps();

		// A stop that arrived during setup skips the runs entirely.
		if (islocalFinish) {
			isFinish = true;
		} else {
			if (NetworkUtil.isNetworkAvailable(mContext)) {
				ServiceTestFactory.getInstance().setFinish(false);
				// Ping and delay totals start from zero for each test.
				singlePing = 0L;
				delayTime = 0L;
				totaldelayTime = 0L;
				myThread = new MyThread();
				myThread.start();
			} else {
				testProcess = "2010";
				businessProcess = "200";
				isFinish = true;
				sendLog(getLanguage("yi_wlyc"), false, 1);
				isSuccessForKpi = "fail";
			}
		}
	}

	/**
	 * Chooses "get" or "post" and the localized method label, then rebuilds the file list;
	 * requestType must be set first because setFileList reads it.
	 */
	public void setTestMethod() {
		requestType = TestSettings.getRequestType();
		if (requestType == 0) {
			currTestType = "get";
			testMethod = getLanguage("yi_xz");
		} else {
			currTestType = "post";
			testMethod = getLanguage("yi_sc");
		}
		setFileList();
	}

	private void setFileList() {
		upOrDownFileList = new ArrayList<String>();
		setFileListLocation();
	}

	private void setFileListLocation() {
		// caseRoot is the parameter file's folder with its trailing slash, e.g.
		// "/sdcard/case/p.json" gives "/sdcard/case/"; the address list file and local.txt are
		// read from there.
		String caseRoot = taskItemParamPath.substring(0,
				taskItemParamPath.lastIndexOf("/") + 1);
		// addrtype 0 means the configured address is itself the single target; any other value
		// names a list file under caseRoot. Upload targets are files under the temp dir.
		if (TestSettings.getAddrtype() == 0) {
			if (requestType == 0) {// 如果是下载类型(get 为 0). 从配置的路径下去取文件
				upOrDownFileList.add(TestSettings.getAddr());
			} else {
				upOrDownFileList.add(TestSettings.getTempDir() + File.separator
						+ TestSettings.getAddr());
			}
		} else {
			readDownFile(caseRoot, requestType, upOrDownFileList);
		}
		readLocalFile(caseRoot, requestType);
		
		// The same list object is handed to the factory.
		ServiceTestFactory.getInstance().setUpOrDownFileList(upOrDownFileList);
	}

	/**
	 * Adds one entry per line of the list file; for upload each line is a file name under the temp
	 * dir. A missing or unreadable file is only logged, leaving the list as far as it got.
	 */
	public void readDownFile(String caseRoot, int requestType,
			ArrayList<String> upOrDownFileList) {
		try {
			FileReader reader = new FileReader(caseRoot + TestSettings.getAddr());
			BufferedReader br = new BufferedReader(reader);
			String pathString;
			while ((pathString = br.readLine()) != null) {
				if (requestType == 1) {
					upOrDownFileList.add(TestSettings.getTempDir()
							+ File.separator + pathString);
				} else {
					upOrDownFileList.add(pathString);
				}
			}
			br.close();
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces localFileList with the lines of local.txt in caseRoot; with no such file it stays
	 * empty.
	 */
	private void readLocalFile(String caseRoot, int requestType) {
		localFileList = new ArrayList<String>();
		try {
			File localFile = new File(caseRoot + "local.txt");
			if (localFile.exists()) {
				FileReader reader = new FileReader(localFile);
				BufferedReader br = new BufferedReader(reader);
				String pathString;
				while ((pathString = br.readLine()) != null) {
					localFileList.add(pathString);
				}
				br.close();
				reader.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the network type for the summary row and always switches reporting to Mbps.
	 */
	private void setMbps() {
		newwork_type = NetworkUtil
				.getCurrentNetworkUseMethoddispatchNetWorkTypes(mContext);

		TestSettings.setMbps(true);

		unit = "Mbps";
	}

	/**
	 * Ends the test early from another thread: islocalFinish makes MyThread's loops exit, and the
	 * factory is stopped. If the run already reached the whole file the failed-thread count is
	 * cleared; otherwise every thread is counted as failed.
	 */
	@Override
	public void stopTask() {
		OTSLog.i("111--", "测试引擎终止测试", uuid1);
		// Only writelastresult 1 keeps the interrupted, failed run in the reports.
		if (TestSettings.getWritelastresult() == 1) {
			isWriteReport = true;
		} else {
			isWriteReport = false;
		}
		islocalFinish = true;

		if (ServiceTestFactory.getInstance().isSchedule99()) {
			ServiceTestFactory.getInstance().resetFailedThreads();
		} else {
			ServiceTestFactory.getInstance().setFailedThread(threadNum);
		}
		ServiceTestFactory.getInstance().stopTest();
		ServiceTestFactory.getInstance().setFinish(true);
		ServiceTestFactory.getInstance().setStart(false);
		OTSLog.i("111--", "测试已终止", uuid1);

	}

	@Override
	public List<String> checkStatus2() {
		return ServiceTestFactory.events;
	}

	@Override
	public boolean isTestFinish() {
		return isFinish;
	}

	/**
	 * Stops the factory, clears the shared KPI and report state, quits both looper threads by
	 * messaging their stop handlers, and drops references; setup4test must run again before
	 * another test.
	 */
	@Override
	public void teardown4test() {
		OTSLog.i("111--", "测试停止", uuid1);
		ServiceTestFactory.getInstance().stopTest();
		ServiceTestFactory.getInstance().setFinish(true);
		ServiceTestFactory.getInstance().setStart(false);
		if (ServiceTestFactory.events != null) {
			ServiceTestFactory.events.clear();
		}
		if (ServiceTestFactory.obtainSingleKPI != null) {
			ServiceTestFactory.obtainSingleKPI = null;
		}
		if (ServiceTestFactory.obtainFinalKPI != null) {
			ServiceTestFactory.obtainFinalKPI = null;
		}
		if (ServiceTestFactory.obtainProgressInfo != null) {
			ServiceTestFactory.obtainProgressInfo = null;
		}

		if (upOrDownFileList != null) {
			upOrDownFileList.clear();
			upOrDownFileList = null;
		}
		if (localFileList != null) {
			localFileList.clear();
			localFileList = null;
		}

		if (stopMyHandler != null) {
			stopMyHandler.sendEmptyMessage(0);
			stopMyHandler = null;
		}

		if (mDetail != null) {
			mDetail.clear();
			mDetail = null;
		}

		if (stopHandler != null) {
			stopHandler.sendEmptyMessage(0);
			stopHandler = null;
		}

		if (TestSettings.detailReport != null) {
			TestSettings.detailReport.clear();
			TestSettings.detailReport = null;
		}

		if (TestSettings.summaryReport != null) {
			TestSettings.summaryReport.clear();
			TestSettings.summaryReport = null;
		}

		if (tempDetailReport != null) {
			tempDetailReport.clear();
			tempDetailReport = null;
		}
		if (tempSummaryReport != null) {
			tempSummaryReport.clear();
			tempSummaryReport = null;
		}
		mContext = null;
		LanguageManager.setInstance();
		httpProgessStateInfo = null;
		httpProgressScheduleInfo = null;
		myThread = null;
		myHandler = null;
		handRun = null;
		ServiceTestFactory.getInstance().clear();
	}

	private double singleFileUpOrDownBytes() {
		double holeBytes = 0;
		// The bytes of this run alone. Once the factory reports finish, the current file's sent
		// bytes are added.
		if (ServiceTestFactory.getInstance().isFinish()) {
			holeBytes = ServiceTestFactory.getInstance().getSingleFileSendOrGetBytes()
					+ ServiceTestFactory.getInstance().getSingleFileSendBytes();
		} else {
			holeBytes = ServiceTestFactory.getInstance().getSingleFileSendOrGetBytes();
		}

		return holeBytes;
	}

	/**
	 * 判断地址是不是ip地址
	 * 
	 * @param addr 测试地址
	 */
	public boolean isIP(String addr) {
		if (addr.toLowerCase().contains("http://")
				|| addr.toLowerCase().contains("https://")) {
			buTestURL = addr.split("/")[2];
		} else if (addr.startsWith("/")) {
			buTestURL = addr.split("/")[1];
		} else {
			buTestURL = addr.split("/")[0];
		}
		if (buTestURL.contains(":")) {
			buTestURL = buTestURL.split(":")[0];
		}
		if (buTestURL.length() >= 7 && buTestURL.length() <= 15
				&& !"".equals(buTestURL)) {
			// First octet 1 to 255, the other three 0 to 255, none with a leading zero.
			String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
			Pattern pat = Pattern.compile(rexp);
			Matcher mat = pat.matcher(buTestURL);
			return mat.find();
		}
		return false;
	}

	/**
	 * Bytes to MB: the divisor is Math.round(104857600f) / 100.0, which is 1048576, so 5242880
	 * bytes gives "5".
	 */
	private String parseFileLenthToMB(int fileLength) {
		double formatTotalBytes = fileLength / (Math.round(1024 * 1024 * 100f) / 100.0);
		DecimalFormat dfUpToTwoDecimals = new DecimalFormat("#.##");
		String totalBytess = dfUpToTwoDecimals.format(formatTotalBytes);
		return totalBytess;

	}

	/**
	 * Returns an empty string, so the state info gets no file length text.
	 */
	private String parseFileLenthToString(int fileLength) {
		return "";
	}

	/**
	 * Builds the localized text for one run: run number and method, size in MB, result, ping and
	 * average speed, and stores the result and speed in httpProgessStateInfo.
	 */
	private String getSingleTimeRunInfo(int totalTestTime, int fileLength,
			String averageSpeed, boolean isSuccess, long singlePing) {

		double formatTotalBytes = fileLength / (Math.round(1024 * 1024 * 100f) / 100.0);

		String totalBytess = dfUpToTwoDecimals.format(formatTotalBytes) + "MB";

		StringBuilder builder = new StringBuilder();

		builder.append(getLanguage("yi_log_29", totalTestTime, testMethod));
		builder.append(getLanguage("yi_log_28", totalBytess) + ",");
		String language;
		if (isSuccess) {
			language = getLanguage("yi_cg");
		} else {
			language = getLanguage("yi_sb");
		}
		builder.append(getLanguage("yi_csjg") + language + ",");
		// Marks the state info as a run summary rather than a live update; MyThread sets it back
		// to true when the next run starts.
		httpProgessStateInfo.setIfReturnDetail(false);
		httpProgessStateInfo.setTestResult(language);
		builder.append(getLanguage("yi_log_30", singlePing));

		builder.append(getLanguage("yi_log_25", averageSpeed));

		httpProgessStateInfo.setAverageSpeed(averageSpeed);
		return builder.toString();
	}

	/**
	 * Performs every run on its own thread and also receives the address lookup callbacks; its
	 * counters live across all files and feed the totals and final KPI.
	 */
	private class MyThread extends Thread implements
			ServiceGetRemoteurlInterface {

		/**
		 * Set only by getotalInfo from the latest values; the final KPI strings read them.
		 */
		private String speed_max;

		private String delay_avg_mapdb;

		private String successRate_mapdb;

		private String totalInfoString;

		private static final String URLKEY = "getCtpHTTPUrl";

		// Written by the address lookup thread while this thread polls it.
		private volatile String remoteDownloadUrl;

		/**
		 * File size returned by the cloud lookup, 0 when unknown; used for the 10 percent size
		 * check.
		 */
		private long remoteDownSize = 0;

		/**
		 * Upload target path set in obtainUploadpath; inside this class it hides the outer
		 * filename field.
		 */
		String filename;

		private ResourceBean resourceBean;

		/**
		 * Address or server shown in the summary row; null when no address could be found.
		 */
		String downloadUrlOrUploadServer = "";

		/**
		 * Counts of successful runs and of runs started; totalTestTime drops by one when a stop
		 * discards a failed run.
		 */
		private int totalSuceessFile = 0;

		private int totalTestTime = 0;

		/**
		 * Sum of each successful run's average speed; divided by totalSuceessFile for the overall
		 * average.
		 */
		private double totalSucessFileAverageSpeed = 0.0;

		private String buTestip = "";
		
		/**
		 * One entry per run pairing the tested address with its resolved IP, and for downloads one
		 * ResourceBean per run; both go into the final KPI.
		 */
		private ArrayList<String> DnsTestUrlList = new ArrayList<String>();
		private ArrayList<ResourceBean> ResourceBeanList = new ArrayList<ResourceBean>();
		
		@Override
		public void run() {
			super.run();
			try {
				// Start of the whole test, against which the overall timeout ettimeout is measured
				// in ms.
				long startTestTime = System.currentTimeMillis();
				String httpPath;
				OTSLog.i("111--", "进入执行线程，执行次数为：" + runTime + "次", uuid1);

				sendLog(getLanguage("yi_log_4", upOrDownFileList.size(),
						threadNum, runTime), false, 2);

				// The report header is written once before any run.
				mDetail.flush(HEADER, TestSettings.isMbps());

				long instartTestTime;
				fileLoop:
				for (int j = 0; j < upOrDownFileList.size(); j++) {
					httpPath = upOrDownFileList.get(j);
					httpProgessStateInfo.setUrl(httpPath);
					httpProgressScheduleInfo.setNowDownOrUpFileNum(j + 1);
					if (islocalFinish) {
						break;
					}
					// Checked before each file, so once the overall timeout has passed all
					// remaining files are skipped.
					if (TestSettings.getEttimeout() != 0) {
						if (System.currentTimeMillis() - startTestTime > TestSettings
								.getEttimeout()) {
							businessProcess = "1170";
							testProcess = "2301";
							break;
						}
					}
					sendLog(getLanguage("yi_log_5", httpPath), false, 2);
			
					double singleFileTotalSpeed = 0;
					double singleFileMax = 0;
					int i = 1;
					// Repeats one address up to runTime times, ending early when the factory
					// reports finish or a stop arrives.
					while (!ServiceTestFactory.getInstance().isFinish()
							&& i <= runTime && !islocalFinish) {

						instartTestTime = System.currentTimeMillis();
						try {
							// waittimer_aftertest is a pause in seconds before every run, the
							// first included.
							Thread.sleep(TestSettings
									.getWaittimer_aftertest() * 1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						OTSLog.i("111--", getLanguage("yi_log_6", i), uuid1);

						httpProgessStateInfo.setIfReturnDetail(true);
						httpProgressScheduleInfo.setNowRepeatTime(i);
						sendLog(getLanguage("yi_log_6", i), false, 2);
						boolean isSuccess = true;
						// Counted before the address is known, so a run that then fails still
						// counts against the success rate.
						totalTestTime += 1;
						// Resolves the real address into remoteDownloadUrl, waiting for the cloud
						// lookup when needed.
						if (requestType == 0) {
							obtainDownloadpath(httpPath);
						} else {
							obtainUploadpath(httpPath);
						}
						if (islocalFinish) {
							break;
						}
						// Passing the overall timeout after address lookup ends every file, not
						// only this one.
						if (TestSettings.getEttimeout() != 0) {
							if (System.currentTimeMillis() - startTestTime > TestSettings
									.getEttimeout()) {
								businessProcess = "1170";
								testProcess = "2301";
								// 总超时：直接结束所有文件的测试
								break fileLoop;
							}
						}

						String percent = null;
						double singleTimeTotalSpeed = 0;
						double singleTimeMax = 0;
						boolean isFirst = true;
						long startBytes = 0;
						long begin;
						long doing;
						List<Double> speedList = new ArrayList<Double>();
						OTSLog.i("111--", "开始进入下载线程", uuid1);
						// Starts the transfer threads; the factory reports back through myHandler
						// and its own counters.
						ServiceTestFactory.getInstance().runTest(
								remoteDownloadUrl, currTestType, threadNum,
								runTime, myHandler);
						OTSLog.i("111--", "开始计算测试指标，测试类型:"+currTestType, uuid1);
						// Polls until every transfer thread has stopped; a timeout breaks only
						// this loop, and the stop wait below then ends the transfer.
						while (ServiceTestFactory.getInstance()
								.getServiceTestObject().getStopThreads() != threadNum) {
							if (TestSettings.getEttimeout() != 0) {
								if (System.currentTimeMillis() - startTestTime > TestSettings
										.getEttimeout()) {
									businessProcess = "1170";
									testProcess = "2301";
									break;
								}
							}
							// singleurltimeout limits one run in ms, measured from before the
							// pause.
							if (TestSettings.getIntimeout() != 0) {
								if (System.currentTimeMillis() - instartTestTime > TestSettings
										.getIntimeout()) {
									businessProcess = "1170";
									testProcess = "2301";
									break;
								}
							}
							// The first poll after the connection is up only takes a baseline: for
							// upload, the device-wide transmitted byte count.
							if (isFirst
									&& ServiceTestFactory.getInstance()
											.isConnectedSuccess()) {
								isFirst = false;
								if (requestType == 1) {
									startBytes = TrafficStats.getTotalTxBytes();
								}
							}

							// Each later poll sleeps about 1 s before sampling, so each sample is
							// roughly one second's rate.
							if (!isFirst
									&& ServiceTestFactory.getInstance()
											.isConnectedSuccess()) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								Double speed = ServiceTestFactory.getInstance()
										.getSpeed();
								// Upload speed comes from the device counter instead: bytes sent
								// since the last sample times 8 over 1048576, e.g. 1310720 bytes
								// gives 10.0 Mbps; those bytes are also stored as the single-file
								// sent bytes.
								if (requestType == 1) {
									long txBytes = TrafficStats
											.getTotalTxBytes() - startBytes;
									speed = (txBytes * 8.0) / (1024 * 1024.0);
									startBytes = TrafficStats.getTotalTxBytes();
									ServiceTestFactory.getInstance()
											.setSingleFileSendBytes(txBytes);
								}
								// Samples are in Mbps; in Kbps mode they are scaled by 1024.
								if (!TestSettings.isMbps()) {
									speed = speed * 1024;
								}
								percent = this.obtainPercent(requestType,
										fileLength);
								long singleFileHaveRunSeconds = 0;
								if (singleStartTestTime != 0) {
									singleFileHaveRunSeconds = System.currentTimeMillis()
											- singleStartTestTime;
								}
								httpProgessStateInfo.setTestLastingTime(
										String.valueOf(singleFileHaveRunSeconds));
								httpProgessStateInfo.setSpeedNow(df.format(speed)+unit);
								httpProgressScheduleInfo.setSpeed(new DecimalFormat("#.##").format(speed));
								sendLog(getLanguage(
										"yi_log_13",
										df.format(speed)+ unit,
										singleFileHaveRunSeconds, percent),
										true, 2);
								// Takes the number after the last colon, so the localized prefix
								// must end in ':' or contain none; e.g. "...:50.0%" gives 50.0.
								String[] sendOutPercentNums = percent
										.replace("%", "").split(":");
								httpProgressScheduleInfo
										.setThisTimePercent(Double
												.parseDouble(sendOutPercentNums[sendOutPercentNums.length - 1]));
								sendLog(httpProgressScheduleInfo.toString(),
										false, 0);
								sendobtainProgressInfo(httpProgressScheduleInfo
										.toStrings());
								OTSLog.i("111--",
										"进度信息: "
												+ httpProgressScheduleInfo
														.toString(), uuid1);
								// singleTimeMax is tracked here only for one thread; with more
								// threads it is derived from speedList after the run.
								if (speed > singleFileMax) {
									singleFileMax = speed;
								}
								if (threadNum == 1 && speed > singleTimeMax) {
									singleTimeMax = speed;
								}
								singleTimeTotalSpeed += speed;
								singleFileTotalSpeed += speed;
								speedList.add(speed);
								// Message code 11 carries the sample to handRun, which writes a
								// per-second row.
								Message message = handRun.obtainMessage(
										11, new Double[] { speed });
								handRun.sendMessage(message);
								

							}
						}
						// Waits up to 10 seconds, spinning without a pause, for the factory to
						// allow a stop; either way it stops the transfer and clears the
						// stopped-thread count so the next run's poll loop starts from zero.
						begin = System.currentTimeMillis();
						while (true) {
							doing = System.currentTimeMillis();
							if (ServiceTestFactory.getInstance().isCanStop()) {
								sleep(111);
								ServiceTestFactory.getInstance().stopTest();
								ServiceTestFactory.getInstance()
										.getServiceTestObject()
										.resetStopThreads();
								break;
							}
							if (doing - begin > 10000) {
								ServiceTestFactory.getInstance().stopTest();
								ServiceTestFactory.getInstance()
										.getServiceTestObject()
										.resetStopThreads();
								break;
							}
						}
						OTSLog.i("HTTPCAPACITY", "第" + i + "测试结束,开始判断测试是否成功", uuid1);
						long singleTimeRunMillisSeconds;
						double singleTimeRunSeconds = 0L;
						// With no start time reported, the duration falls back to 0 s for the
						// average and 1000 ms for the reports.
						if (singleStartTestTime == 0) {
							singleTimeRunSeconds = 0.0; 
						} else {
							singleTimeRunSeconds = (System
								.currentTimeMillis() - singleStartTestTime) / 1000.0; 
						} 
						
						if (singleStartTestTime == 0) {
							singleTimeRunMillisSeconds = 1000;
						} else {
							singleTimeRunMillisSeconds = System
								.currentTimeMillis() - singleStartTestTime; 
						}
						// A run also counts as complete when at least fileLength bytes arrived,
						// even if no percent poll saw it.
						if (ServiceTestFactory.getInstance()
								.getSingleFileSendOrGetBytes() != 0) {
							if (ServiceTestFactory.getInstance()
									.getSingleFileSendOrGetBytes() >= fileLength) {
								ServiceTestFactory.getInstance().setSchedule99(
										true);
							}
						}
						OTSLog.i("111--", "验证成功失败时的下载量"+ ServiceTestFactory.getInstance().getSingleFileSendOrGetBytes(), uuid1);
						OTSLog.i("111--", "验证成功失败时的标识"+ ServiceTestFactory.getInstance().isSchedule99(), uuid1);
						// Success means schedule99 is set, i.e. the whole file was transferred.
						if (!ServiceTestFactory.getInstance().isSchedule99()) {// 这里是要99的
							OTSLog.i("111--", "第" + i + "次测试失败 ，测试类型："
									+ currTestType, uuid1);
							 isSuccess = false;
							 sendLog(getLanguage("yi_log_14", threadNum), true,
							 2);
						} else {
							isSuccessForKpi = "success";
							totalSuceessFile += 1;
							businessProcess = "200";
							testProcess = "200";
							if (requestType == 0) {
								sendLog(getLanguage("yi_wjxzwc"), false, 2);
							} else {
								sendLog(getLanguage("yi_wjsccg"), false, 2);
							}
						}
						// A successful run with no samples gets its speed from the bytes moved:
						// bytes times 8 over 1048576 minus what earlier runs of this file already
						// added; e.g. 2621440 bytes with nothing added before gives 20.0.
						if (isSuccess
								&& singleTimeTotalSpeed < 0.001){
							if (!TestSettings.isMbps()) {
								singleTimeTotalSpeed = ServiceTestFactory.getInstance()
								.getSendOrGetBytes() * 8 / 1024.0 - singleFileTotalSpeed;
							} else {
								singleTimeTotalSpeed = ServiceTestFactory
									.getInstance().getSendOrGetBytes()
									* 8 / (1024.0 * 1024)
									- singleFileTotalSpeed;
							}
							singleFileTotalSpeed += singleTimeTotalSpeed;
							singleTimeMax = singleTimeTotalSpeed;
							if (singleTimeTotalSpeed > singleFileMax) {
								singleFileMax = singleTimeTotalSpeed;
							}
							 Message message = handRun.obtainMessage(
									 11, new Double[]{singleTimeTotalSpeed});
							 handRun.sendMessage(message);
							}
						
						// Separates this run's detail lines from the previous run's.
						if (TestSettings.detailReport.size() != 0) {
							TestSettings.detailReport.add("\r\n");
						}
						sendLog(getLanguage("yi_log_15", i), false, 2);
						sendLog(getLanguage("yi_log_16", singleTimeRunMillisSeconds), false, 2);
						totalRunTime += singleTimeRunMillisSeconds;
						double singleTimeAverage;
						// Average is the sum of per-second samples over the run length, e.g.
						// samples 10, 12 and 11 over 3.3 s give 10.0 Mbps; with no start time the
						// raw sum is used.
						if (singleTimeRunSeconds == 0) {
							singleTimeAverage = singleTimeTotalSpeed;
						} else {
							singleTimeAverage = singleTimeTotalSpeed
									/ singleTimeRunSeconds;
							// With several threads the maximum is smoothed by skipping the first
							// five samples: 6 to 15 samples give the mean of the sixth onward (8
							// samples average the last three), up to 5 give the plain maximum, and
							// more than 15 give the mean of the sixth to tenth, raised to the
							// average if lower.
							if (threadNum != 1) {
								double singleMax = 0;
								if (speedList.size() <=  15) {
									if(speedList.size() > 5) {
										for (int k = 0; k < speedList.size(); k++) {
											if (k >= 5) {
												singleMax = singleMax + speedList.get(k);
											}
										}
										singleTimeMax = singleMax / (speedList.size() - 5);
										OTSLog.i("111--", "多线程小于15下载新的最大速率算法", uuid1);
									} else {
										for (int k = 0; k < speedList.size(); k++) {
											if (singleTimeMax < speedList.get(k)){
												singleTimeMax = speedList.get(k);
											}
										}
										OTSLog.i("111--", "多线程小于15下载旧的最大速率算法", uuid1);
									}
								} else {
									for (int k = 0; k < speedList.size(); k++) {
										if (k >= 5&&k<=9) {
											singleMax = singleMax + speedList.get(k);
										}
									}
									singleTimeMax = singleMax / 5;
									if (singleTimeMax < singleTimeAverage) {
										singleTimeMax = singleTimeAverage;
									}
									OTSLog.i("111--", "多线程大于15下载旧的最大速率算法", uuid1);
								}
							}
						}
						// The maximum is capped at 100 Mbps, or 102400 in Kbps mode.
						if (TestSettings.isMbps()) {
							int retval = Double.compare(singleTimeMax, 100.0);
							if (retval > 0) {
								singleTimeMax = 100.0;
							}

						} else {
							int retval = Double.compare(singleTimeMax,
									100.0 * 1024.0);
							if (retval > 0) {
								singleTimeMax = 100.0 * 1024.0;
							}
						}
						String singleTimeMaxSpeed = df.format(singleTimeMax);
						String singleTimeAverageSpeed = df
								.format(singleTimeAverage);
						// Failed runs add nothing to the average across successful runs.
						if (isSuccess) {
							totalSucessFileAverageSpeed += singleTimeAverage;
						}
						sendLog(getLanguage("yi_log_17", singleTimeAverageSpeed
								+ unit), false, 2);
						String totalFileAverageSpeed = "0.0";
						if (totalSuceessFile != 0) {
							totalFileAverageSpeed = df
									.format(totalSucessFileAverageSpeed
											/ totalSuceessFile);
						}

						// A failed run cut short by a stop with writelastresult off is not
						// counted.
						if (ServiceTestFactory.getInstance().isFinish()
								&& !isWriteReport && !isSuccess) {
							totalTestTime = totalTestTime - 1;
						}

						double formatTotalBytess = fileLength / (Math.round(1024 * 1024 * 100f) / 100.0);

						// A failed run reports the MB that moved, estimated as the sample sum over
						// 8, e.g. a sum of 40 gives 5.
						String totalBytess;
						if (isSuccess) {
							totalBytess = dfUpToTwoDecimals.format(formatTotalBytess);
						} else {
							totalBytess = dfUpToTwoDecimals
									.format(singleTimeTotalSpeed / 8.0);
						}

						double fileUpOrDownBytes;
						if (requestType == 1) {
							// Upload amounts come from totalBytess in MB; download amounts come
							// from the factory in bytes.
							fileUpOrDownBytes = Double.parseDouble(totalBytess);
						} else {
							fileUpOrDownBytes = singleFileUpOrDownBytes();
						}
						if (ServiceTestFactory.getInstance().isFinish()
								&& !isWriteReport && !isSuccess) {
							// Upload amounts are MB; download amounts are bytes.
							fileUpOrDownBytes = fileUpOrDownBytes
									- (requestType == 1 ? singleTimeTotalSpeed / 8.0 : singleTimeTotalSpeed / 8.0 * 1024 * 1024);
							// The same discarded run's ping is taken out of the delay total.
							totaldelayTime = totaldelayTime - singlePing;
						}
						// Called before this run is added to totalSendBytes, so the sum inside it
						// counts this run once; it also updates speed_max, delay_avg_mapdb and
						// successRate_mapdb.
						totalInfoString = this.getotalInfo(
								totalTestTime,
								totalSuceessFile,
								totalFileAverageSpeed,
								fileUpOrDownBytes,
								totaldelayTime,
								singleTimeMaxSpeed + unit);

						String totalString = getSingleTimeRunInfo(
								totalTestTime, fileLength, singleTimeAverageSpeed
										+ unit, isSuccess, singlePing);
						// 这里计算上传下载总量
						if (requestType == 1) {
							totalSendBytes += Double.parseDouble(totalBytess);
						} else {
							totalSendBytes += singleFileUpOrDownBytes();
						}
						
						String isSuccessint;
						if (isSuccess) {
							isSuccessint = "100%";
						} else {
							isSuccessint = "0%";
						}
						StringBuilder SectionBuilder = new StringBuilder();
						// Per-run KPI string joined by "$": average speed, address, duration in
						// ms, ping in ms, "100%" or "0%", and MB.
						SectionBuilder.append(singleTimeAverageSpeed).append(
								"$").append(remoteDownloadUrl).append("$")
								.append(singleTimeRunMillisSeconds).append("$")
								.append(singlePing).append("$").append(
										isSuccessint).append("$").append(
										totalBytess);
						// A run is written when isWriteReport is on or when it succeeded; a failed
						// run after a stop gets business code 1170. Download lines name the file
						// from MyHandler's field and then clear it; upload lines name MyThread's
						// target path without its folders.
						if (requestType == 0) {
							if (isWriteReport) {
								if (!isSuccess) {
									if (islocalFinish) {
										businessProcess = "1170";
									}

								}
								sendLog("<" + TestSettings.taskItemChildFileName  + ">" + "\n" + totalString
										+"\r\n|result"+HttpActivity.this.filename+"|filename", false,  0);
								
								sendobtainSingleKPI(SectionBuilder.toString());
								HttpActivity.this.filename = "";
							} else if (isSuccess) {
								sendLog("<" + TestSettings.taskItemChildFileName + ">" + "\n" + totalString
										+"\r\n|result"+HttpActivity.this.filename+"|filename", false, 0);
								sendobtainSingleKPI(SectionBuilder.toString());
								HttpActivity.this.filename = "";
							}
						} else {
							if (isWriteReport) {
								if (!isSuccess) {
									if (islocalFinish) {
										businessProcess = "1170";
									}

								}
								sendLog("<" + TestSettings.taskItemChildFileName + ">" + "\n" + totalString
										+"\r\n|result"+filename.substring(filename.lastIndexOf("/") + 1)+"|filename", false, 0);
								sendobtainSingleKPI(SectionBuilder.toString());
							} else if (isSuccess) {
								sendLog("<" + TestSettings.taskItemChildFileName + ">" + "\n" + totalString
										+"\r\n|result"+filename.substring(filename.lastIndexOf("/") + 1)+"|filename", false, 0);
								sendobtainSingleKPI(SectionBuilder.toString());
							}

						}
						// The summary timestamp is the run's start time, or now when none was
						// reported.
						String timer;
						if (singleStartTestTime != 0) {
							timer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
									.format(singleStartTestTime);
						} else {
							timer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
							.format(new Date());
						}
						//下面获取buTestip等信息
						try {
							// Resolves the server's IP for downloads: an IP literal is used as is,
							// otherwise DNS with Java's lookup cache turned off. isIP fills
							// buTestURL, so it must run first; any failure, a null address
							// included, gives "--".
							if (TestSettings.getRequestType() == 0) {
								if (isIP(TestSettings.getRealserver())) {
									buTestip = buTestURL;
								} else {
									Security.setProperty("networkaddress.cache.ttl", "0");
									buTestip = InetAddress.getByName(buTestURL).getHostAddress();
								}		
								if ("".equals(buTestip) && buTestip == null) {
									buTestip = "--";
								}
							}
						} catch (Exception e) {
							buTestip = "--";
							OTSLog.i("111--", "获取测试地址的IP出异常："+e.toString(), uuid1);
							e.printStackTrace();
						}
						if (TestSettings.getRequestType() == 0) {
							// resourceUrls is filled only by MyHandler message 6; a failed run has none.
							resourceBean = new ResourceBean(TestSettings.getTaskitemname(), "--", "--", TestSettings.getRealserver(),
									String.valueOf(resourceUrls.size()),resourceUrls , buTestip);
							ResourceBeanList.add(resourceBean);
						}
						
						DnsTestUrlList.add("url0=equal=" + remoteDownloadUrl + "url1=equal=" + buTestip);
						
						// For a successful download from a cloud-lookup address with a known size,
						// a length outside 90% to 110% of that size sets business code 1131; e.g.
						// a size of 1000000 allows 900000 to 1100000 bytes.
						if (isSuccess) {
							if (httpPath.contains(URLKEY)) {
								if (remoteDownSize != 0) {
									if (requestType == 0) {
										OTSLog.i("111--", "http真实下载量"+ fileLength, uuid1);
										OTSLog.i("111--", "http云平台返回的文件大小：" + remoteDownSize, uuid1);
										if (!(remoteDownSize * 0.9 <= fileLength) || !(fileLength <= remoteDownSize * 1.1)) {
											businessProcess = "1131";
										}
									}
								}
							}
						}
						// The upload summary speed is recomputed from MB and duration, e.g. 5 MB
						// in 4000 ms gives "10.00".
						if (requestType == 1) {
							singleTimeAverageSpeed = df.format(Double
									.parseDouble(totalBytess) * 8
									/ (singleTimeRunMillisSeconds / 1000.0));
						}
						mDetail.fillSummary(timer, newwork_type, "HTTP",
								testMethod, singlePing, singleTimeAverageSpeed,
								singleTimeMaxSpeed,Long.toString(singleTimeRunMillisSeconds),
								isSuccess ? "100%" : "0%", isSuccess ? 1
										: 0, isSuccess ? 0 : 1,
								downloadUrlOrUploadServer == null ? getLanguage("yi_csdzhqsb")
										: downloadUrlOrUploadServer, totalBytess,
								firstPacketDelay, businessProcess, testProcess,TestSettings.getRealserver(),buTestip);
						OTSLog.i("111--", 
							"第"+ i +"次测试" + (isSuccess? "成功" : "失败") 
									+ "，测试类型：" + testMethod
									+"，时延：" + singlePing
									+"ms" + "，时长："+ singleTimeRunMillisSeconds + "ms" + ",下载量："
									+ totalBytess + "MB" +",速率："+ singleTimeAverageSpeed + "Mbps" 
									+",最大速率："+ singleTimeMaxSpeed + "Mbps"
										, uuid1);
						// The summary title row is flushed for each run that was written, by the
						// same rule as the report lines above.
						if (isWriteReport) {
							mDetail.flush(SUMMARYTITLE,
									TestSettings.isMbps());
						} else {
							if (isSuccess) {
								mDetail.flush(SUMMARYTITLE,
										TestSettings.isMbps());
							}
						}						
						
						// Per-run state is cleared after reporting so the next run's handler
						// messages start from zero; remoteDownloadUrl must be null for the lookup
						// wait to block again.
						i++;
						ServiceTestFactory.getInstance().resetFailedThreads();
						ServiceTestFactory.getInstance().setConnectedSuccess(
								false);
						ServiceTestFactory.getInstance()
								.setSingleFileSendOrGetBytes(0);
						ServiceTestFactory.getInstance().singleFileSendBytes = 0;
						remoteDownloadUrl = null;
						resourceUrls = new ArrayList<ResourceUrl>();
						singlePing = 0L;
						singleStartTestTime = 0L;
						fileLength = 0;
						firstPacketDelay = 0;
						businessProcess = "200";
						testProcess = "200";
						Thread.sleep(3 * 1000);
						try {
							Thread.sleep(TestSettings
									.getWaittimer_beforetest() * 1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// After each file the factory is reset before the next address starts.
					delayTime = 0;
					Thread.sleep(3 * 1000);
					ServiceTestFactory.getInstance().reset();
					remoteDownloadUrl = null;
				}

				// These three fields are set only by getotalInfo. A test stopped or timed out
				// before any run ended takes them, and its totals, with nothing counted yet.
				if (totalInfoString == null) {
					totalInfoString = getotalInfo(totalTestTime, totalSuceessFile, "0.0", 0,
							totaldelayTime, df.format(0) + unit);
				}
				// Units are bracketed for the KPI strings, e.g. "12.30Mbps" becomes "12.30(Mbps)"
				// and "150ms" becomes "150(ms)".
				String speed_max_forkpi = speed_max.replace("Mbps",
						"(Mbps)").replace("Kbps", "(Kbps)");
				String delay_avg_mapdb_forkpi = delay_avg_mapdb.replace("ms",
						"(ms)");
				String successRate_mapdb_forkpi = successRate_mapdb.replace(
						"%", "(%)");
				sendLog(totalInfoString + "\r\n|result"
								+ getKpiString(speed_max_forkpi,
										delay_avg_mapdb_forkpi,
										successRate_mapdb_forkpi), false,
						0);
				sendobtainFinalKPI(getSimpleKpiString(speed_max_forkpi,
						delay_avg_mapdb_forkpi, successRate_mapdb_forkpi, DnsTestUrlList, ResourceBeanList));
				OTSLog.i("111--", "发送最后的测试报告信息" + getSimpleKpiString(speed_max_forkpi,
						delay_avg_mapdb_forkpi, successRate_mapdb_forkpi, DnsTestUrlList, ResourceBeanList), uuid1);
				// The record section is flushed last, after the final KPI is sent.
				ServiceTestFactory.getInstance().reset();
				mDetail.flush(RECORD, TestSettings.isMbps());
				OTSLog.i("111--", "测试报告已全部写完", uuid1);
			} catch (Exception e) {
				OTSLog.i("111--", "下载主线程执行出异常："+e.toString(), uuid1);
				isFinish = true;
				e.printStackTrace();
			} finally {
				isFinish = true;
				OTSLog.i("HTTPCAPACITY", "全部测试完成", uuid1);
			}

		}

		/**
		 * Percent of fileLength moved so far, with one decimal, e.g. 524288 of 1048576 gives
		 * "50.0%". Reaching fileLength shows "99.9%" and sets schedule99, which marks success; a
		 * value that rounds to "100.0%" without reaching it also shows "99.9%". Download reads
		 * received bytes, upload the stored sent bytes.
		 */
		private String obtainPercent(int requestType,
				int fileLength) {
			String percent;
			if (requestType == 0) {
				percent = "" + dfOneZero.format(ServiceTestFactory
						.getInstance().getSingleFileSendOrGetBytes() * 100.0
						/ fileLength) + "%";
				if (ServiceTestFactory.getInstance()
						.getSingleFileSendOrGetBytes() >= fileLength) {// 这里是要99的
					percent = "99.9%";
					ServiceTestFactory.getInstance().setSchedule99(true);
				} else {
					ServiceTestFactory.getInstance().setSchedule99(false);
					if ("100.0%".equals(percent)) {
						percent = "99.9%";
					}
				}
				percent = getLanguage("yi_xzl") + percent;
			} else {
				percent = "" + dfOneZero.format(ServiceTestFactory
						.getInstance().getSingleFileSendBytes() * 100.0
						/ fileLength) + "%";
				if (ServiceTestFactory.getInstance().getSingleFileSendBytes() >= fileLength) {
					percent = "99.9%";
					ServiceTestFactory.getInstance().setSchedule99(true);
				} else {
					ServiceTestFactory.getInstance().setSchedule99(false);
					if ("100.0%".equals(percent)) {
						percent = "99.9%";
					}
				}
				percent = getLanguage("yi_scl") + percent;
			}
			return percent;
		}

		/**
		 * Sets remoteDownloadUrl to the local file to upload and TestSettings' real server to
		 * where it goes. A postserver without the lookup key is used directly, "" being shown as
		 * "--"; otherwise the cloud is asked and this thread polls every 100 ms until the callback
		 * answers or a stop arrives.
		 */
		public void obtainUploadpath(String httpPath)
				throws InterruptedException {
			String postserver = TestSettings.getPostserver();
			if (!(postserver.contains(URLKEY))) {
				if ("".equals(postserver)) {
					postserver = "--";
				}
				sendLog(getLanguage("yi_log_9", postserver), false, 2);
				TestSettings.setRealserver(postserver);
				remoteDownloadUrl = httpPath;
			} else {
				sendLog(getLanguage("yi_log_10", postserver), false, 2);
				sendLog(getLanguage("yi_kshqsclj"), false, 2);
				ServiceGetRemoteurlThread getRemoteurlThread = new ServiceGetRemoteurlThread(
						postserver, MyThread.this);
				getRemoteurlThread.start();
				while (remoteDownloadUrl == null && !islocalFinish) {
					Thread.sleep(100);
				}
				// A failed lookup takes a random local.txt entry as server, or clears both values
				// when there is none, and sets testProcess 2104.
				if ("failed".equals(remoteDownloadUrl)) {
					sendLog(getLanguage("yi_scljhqsb"), false, 2);
					if (localFileList != null && localFileList.size() > 0) {
						Random ran = new Random();
						int ranNum = ran.nextInt(localFileList.size());
						String uploadServer =  localFileList
								.get(ranNum);
						sendLog(getLanguage("yi_log_11", uploadServer), false, 2);
						TestSettings.setRealserver(uploadServer);
						remoteDownloadUrl = httpPath; 
					} else {
						sendLog(getLanguage("yi_bdwsjscljsb"), false, 2);
						remoteDownloadUrl = null;
						TestSettings.setRealserver(null);
					}
					testProcess = "2104";
					businessProcess = "200";
				} else {
					sendLog(getLanguage("yi_log_12", remoteDownloadUrl), false, 2);
					TestSettings.setRealserver(remoteDownloadUrl);
					remoteDownloadUrl = httpPath;
				}
			}
			downloadUrlOrUploadServer = remoteDownloadUrl;
			filename = httpPath;
		}

		/**
		 * Like obtainUploadpath, except the lookup result is itself the download address; each
		 * address is appended to downloadAddressForKPI and the file name shown as "--".
		 */
		public void obtainDownloadpath(String httpPath)
				throws InterruptedException {
			if (!(httpPath.contains(URLKEY))) {// 使用默认下载地址进行下载
				this.remoteDownloadUrl = httpPath;
				OTSLog.i("111--", "请求地址不包含getCtpHTTPUrl,使用默认地址下载URL：" + httpPath, uuid1);
			} else {
				OTSLog.i("111--",
						"开始从云平台获取真实的下载地址，"+" 网络类型："
								+ NetworkUtil
										.getCurrentNetworkUseMethoddispatchNetWorkTypes(mContext)
								+ "请求url: " + httpPath, uuid1);
				sendLog(getLanguage("yi_kshqwjxzlj"), false, 2);
				ServiceGetRemoteurlThread getRemoteurlThread = new ServiceGetRemoteurlThread(
						httpPath, MyThread.this);
				getRemoteurlThread.start();
				while (remoteDownloadUrl == null && !islocalFinish) {
					Thread.sleep(100);
				}
				if ("failed".equals(this.remoteDownloadUrl)) {
					OTSLog.i("111--", "地址获取失败，请求url中包含"+ "failed，url：" + remoteDownloadUrl, uuid1);
					sendLog(getLanguage("yi_wjxzljhqsb") + "\r\n", false, 2);
					if (localFileList != null && localFileList.size() > 0) {
						Random ran = new Random();
						int ranNum = ran
								.nextInt(localFileList.size());
						remoteDownloadUrl = localFileList
								.get(ranNum);
						sendLog(getLanguage("yi_log_7", remoteDownloadUrl)
								+ "\r\n", false, 2);
					} else {
						sendLog(getLanguage("yi_bdwsjxzdzsb") + "\r\n", false, 2);
						remoteDownloadUrl = null;
					}
					OTSLog.i("111--", "地址获取失败，从本地列表随机获取下载地址，url："
							+ remoteDownloadUrl, uuid1);
					testProcess = "2104";
					businessProcess = "200";
				} else {
					OTSLog.i("111--", "地址获成功，url：" + remoteDownloadUrl, uuid1);
					sendLog(getLanguage("yi_log_8", remoteDownloadUrl),
							false, 2);
				}
			}
			OTSLog.i("111--", "文件下载路径为" + this.remoteDownloadUrl, uuid1);
			TestSettings.setRealserver(this.remoteDownloadUrl);
			downloadUrlOrUploadServer = this.remoteDownloadUrl;
			if (downloadAddressForKPI.equals("")) {
				downloadAddressForKPI = this.remoteDownloadUrl;
			} else {
				downloadAddressForKPI = downloadAddressForKPI + ","
						+ this.remoteDownloadUrl;
			}
			filename = "--";
		}

		/**
		 * Called on the lookup thread; writing the volatile field ends the polling wait.
		 */
		@Override
		public void remoteUrlDownResult(String url) {
			remoteDownloadUrl = url;

		}

		/**
		 * Final KPI joined by "$": total MB, average speed with unit, average delay and success
		 * rate. Output types "1" and "2" add the report path, each address and IP pair after
		 * ";semicolon;", and for downloads the resource list as JSON.
		 */
		private String getSimpleKpiString(String speed_average, String delay_avg, String successRate, 
				ArrayList<String> dnsTestUrls, ArrayList<ResourceBean> resourceBeans) {
			StringBuilder Builder = new StringBuilder();
			String totalFileAverageSpeeds = "0.0";
			if (totalSuceessFile != 0) {
				totalFileAverageSpeeds = df
						.format(totalSucessFileAverageSpeed / totalSuceessFile);
			}
			// Upload totals are already in MB; download totals are bytes.
			double formatTotalBytes = requestType == 1 ? totalSendBytes : totalSendBytes / (Math.round(1024 * 1024 * 100f) / 100.0);

			String totalBytess = dfUpToTwoDecimals.format(formatTotalBytes) +"(MB)";
			Builder.append(totalBytess).append("$").append(
					totalFileAverageSpeeds + "(" + unit + ")").append("$")
					.append(delay_avg).append("$").append(successRate);

			if (TestSettings.getOutputurltype().equals("1") || TestSettings.getOutputurltype().equals("2")) {
				Builder.append("$").append("path=equal="+TestSettings.getReportDir());
				for (int i = 0; i < dnsTestUrls.size(); i++) {
					Builder.append(";semicolon;"+dnsTestUrls.get(i).trim());
				}
				if (TestSettings.getRequestType() == 0) {
					Gson gson = new Gson();
					Builder.append("$reslist=equal="+gson.toJson(resourceBeans));
				}
			}
			
			return Builder.toString();
		}

		/**
		 * KPI text between "|" and "|kpi": total MB, total delay, total seconds, average speed, 1
		 * for download or 0 for upload, overall success, planned runs, addresses, maximum speed,
		 * average delay and success rate. Seconds are truncated, e.g. 12500 ms gives 12.
		 */
		private String getKpiString(String speed_max_forkpi,
				String delay_avg_mapdb_forkpi,
				String successRate_mapdb_forkpi2) {
			StringBuilder sBuilder = new StringBuilder();

			// Upload totals are already in MB; download totals are bytes.
			double formatTotalBytes = requestType == 1 ? totalSendBytes : totalSendBytes / (Math.round(1024 * 1024 * 100f) / 100.0);

			String totalBytes = dfUpToTwoDecimals.format(formatTotalBytes) +"(MB)";
			sBuilder.append("|").append(totalBytes).append(DOLLAR);
			sBuilder.append(totaldelayTime).append("(ms)").append(DOLLAR);
			sBuilder.append(totalRunTime / 1000).append("(s)").append(DOLLAR);
			String totalFileAverageSpeed = "0.0";
			if (totalSuceessFile != 0) {
				totalFileAverageSpeed = df
						.format(totalSucessFileAverageSpeed / totalSuceessFile);
			}
			sBuilder.append(totalFileAverageSpeed + "(" + unit + ")").append(
					DOLLAR);
			sBuilder
					.append(
							(TestSettings.getRequestType() == 0) ? 1 : 0)
					.append(DOLLAR);
			sBuilder.append(isSuccessForKpi).append(DOLLAR);
			sBuilder.append(
					TestSettings.getRunTime()
							* upOrDownFileList.size()).append(DOLLAR);
			sBuilder.append(downloadAddressForKPI).append(DOLLAR);
			sBuilder.append(speed_max_forkpi).append(DOLLAR);
			sBuilder.append(delay_avg_mapdb_forkpi).append(DOLLAR);
			sBuilder.append(successRate_mapdb_forkpi2).append("|kpi");
			return sBuilder.toString();
		}

		/**
		 * Builds the totals text after each run and stores the average delay, success rate and
		 * maximum speed that the final KPI reads.
		 */
		private String getotalInfo(int totalTestTime, int totalSuceessFile,
				String totalFileAverageSpeed, double fileUpOrDownBytes, long totaldelayTime, String singleTimeMaxSpeed) {

			// totalSendBytes does not yet hold this run, so adding it here gives the total;
			// download bytes are then converted to MB.
			double formatTotalBytes = fileUpOrDownBytes + totalSendBytes;
			if (requestType != 1) {
				formatTotalBytes = formatTotalBytes / (Math.round(1024 * 1024 * 100f) / 100.0);
			}

			String totalBytess = dfUpToTwoDecimals.format(formatTotalBytes) + "MB";
			
			String successRate;
			// 获取成功率
			if (totalTestTime > 0) {
				successRate = HttpActivity.this.getSuccessRate(totalTestTime, totalTestTime
						- totalSuceessFile);
			} else {
				successRate = "0%";
			}
			// Integer average, e.g. 450 ms over 3 runs gives "150ms"; with no runs the total is
			// used as is.
			int delayDivisor = totalTestTime == 0 ? 1 : totalTestTime;
			// 获取时延
			String avedelay = totaldelayTime / delayDivisor + "ms";

			StringBuilder builder = new StringBuilder();

			if (requestType == 0) {
				builder.append(getLanguage("yi_log_26", totalTestTime));
			} else {
				builder.append(getLanguage("yi_log_27", totalTestTime));
			}

			builder.append(getLanguage("yi_log_28", totalBytess) + ",");
			builder.append(getLanguage("yi_log_23", successRate) + ",");
			builder.append(getLanguage("yi_log_24", avedelay) + ",");
			builder.append(getLanguage("yi_log_25", totalFileAverageSpeed+unit));
			delay_avg_mapdb = avedelay;
			successRate_mapdb = successRate;
			speed_max = singleTimeMaxSpeed;
			return builder.toString();
		}

		/**
		 * Stores the cloud's file size; "failed", "", "null" or text that does not parse leave it
		 * 0, which skips the size check.
		 */
		@Override
		public void obtainDownloadSize(String urlSize) {
			try {
				OTSLog.i("111--", "云平台获取文件大小返回的值" + urlSize, uuid1);
				if (!urlSize.equals("failed")) {
					if (!("".equals(urlSize) || urlSize.toLowerCase().equals("null"))) {
						this.remoteDownSize = Long.parseLong(urlSize.trim());
					}
				}
			} catch (Exception e) {
				OTSLog.i("111--", "云平台获取文件大小转义出现问题"+ e.getMessage() + "返回的值" + urlSize, uuid1);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Message codes: 1 is a ping in ms (Long); 2 is a bundle with start time, file length and
	 * name; 3 and 5 carry a start time; 4 is a Long for firstPacketDelay; 6 is a List of ResourceUrl.
	 */
	private class MyHandler extends Handler {

		public MyHandler(Looper mainLooper) {
			super(mainLooper);
		}

		/**
		 * Runs on the looper thread started in setup4test, in the order the transfer side sends
		 * messages.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				singlePing = (Long) msg.obj;
				// The ping is kept for this run and added to both delay totals.
				delayTime += (Long) msg.obj;
				totaldelayTime += (Long) msg.obj;
				httpProgessStateInfo.setSinglePingDelay(String
						.valueOf(singlePing));
				httpProgressScheduleInfo.setDelay(String.valueOf(singlePing));
				break;
			case 2:
				Bundle bundle = msg.getData();
				singleStartTestTime = bundle.getLong("startDown");
				// This length is what percent and success are measured against.
				fileLength = bundle.getInt("fileLength");
				filename = bundle.getString("filename");
				httpProgessStateInfo
						.setFileLenth(parseFileLenthToString(fileLength));
				httpProgressScheduleInfo
						.setFileSize(parseFileLenthToMB(fileLength));
				break;
			case 3:
				Bundle bundle1 = msg.getData();
				singleStartTestTime = bundle1.getLong("startDown");
				break;
			case 4:
				firstPacketDelay = (Long) msg.obj;
				break;
			case 5:
				Bundle bundle2 = msg.getData();
				singleStartTestTime = bundle2.getLong("startDown");
				break;
			case 6:
				// Replaces the list; MyThread starts a fresh one after each run.
				resourceUrls = (List<ResourceUrl>) msg.obj;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes one per-second row with the current time and the speed to two decimals; runs on
	 * handRun's looper thread.
	 */
	public void updateReport(Double... values) {

		Double speed = values[0];
		mDetail.fillSecondsInfo(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss:SSS").format(new Date()), df.format(speed));

	}

	/**
	 * Integer division truncates, e.g. 3 runs with 1 failed gives "66%"; callers pass a runTime
	 * above 0.
	 */
	private String getSuccessRate(int runTime, int failedTime) {
		String successRate = ((runTime - failedTime) * 100) / runTime + "%";
		return successRate;
	}

	/**
	 * Returns the Wi-Fi RSSI only when strictly between -130 and -10, otherwise "--".
	 */
	public String getwifiSingal() {
		WifiManager mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		int wifisignel = mWifiInfo.getRssi();
		return (wifisignel < -10 && wifisignel > -130) ? String
				.valueOf(wifisignel) : "--";
	}

	/**
	 * These static methods lock the class, so calls from MyThread, the handlers and the caller
	 * reach ServiceTestFactory one at a time.
	 */
	public static synchronized void sendLog(String msg, boolean isShowEnd,
			int isShowHoleTime) {

		ServiceTestFactory.sendLog(msg, isShowEnd, isShowHoleTime);

	}
	
	public static synchronized void sendobtainSingleKPI(String msg) {
		
		ServiceTestFactory.sendobtainSingleKPI(msg);

	}
	
	public static synchronized void sendobtainFinalKPI(String msg) {
		
		ServiceTestFactory.sendobtainFinalKPI(msg);
		
	}
	//发送进度等指标信息
	public static synchronized void sendobtainProgressInfo(String msg) {
		ServiceTestFactory.sendobtainProgressInfo(msg);
		
	}

	public static String getMessageEnd() {
		return "|showNetworkMessageEnd";
	}

	public static String getLanguage(String key, Object... param) {
		return LanguageManager.getInstance().getString(key, param);
	}

	public static String getLanguage(String key) {
		return LanguageManager.getInstance().getString(key);
	}

	/**
	 * Returns the detail lines added since the last call. Lines equal to ones returned last time
	 * are removed from the shared list, then this batch is remembered; e.g. [a,b] first, then
	 * [a,b,c] gives [c]. Walking the indexes downward keeps lower indexes valid while removing.
	 */
	@Override
	public List<String> obtainDetailReportInfo() {
		List<String> obtainDetailReport = new ArrayList<String>(
				TestSettings.detailReport);

		// 将本次发送过的都去掉，防止重复发送
		for (int i = obtainDetailReport.size() - 1; i >= 0; i--) {
			if (tempDetailReport.contains(obtainDetailReport.get(i))) {
				TestSettings.detailReport.remove(i);
				obtainDetailReport.remove(i);
			}
		}
		tempDetailReport.clear();
		tempDetailReport.addAll(obtainDetailReport);
		return obtainDetailReport;
	}

	/**
	 * Same rule as obtainDetailReportInfo, for summary lines.
	 */
	@Override
	public List<String> obtainSummaryReportInfo() {
		List<String> obtainSummaryReport = new ArrayList<String>(
				TestSettings.summaryReport);

		// 将本次发送过的都去掉，防止重复发送
		for (int i = obtainSummaryReport.size() - 1; i >= 0; i--) {
			if (tempSummaryReport.contains(obtainSummaryReport.get(i))) {
				TestSettings.summaryReport.remove(i);
				obtainSummaryReport.remove(i);
			}
		}
		tempSummaryReport.clear();
		tempSummaryReport.addAll(obtainSummaryReport);
		return obtainSummaryReport;
	}

	/**
	 * Latest per-run KPI string; executeTest and teardown4test reset it to null.
	 */
	@Override
	public String obtainSectionKPI() {
		return ServiceTestFactory.obtainSingleKPI;
	}

	@Override
	public String obtainFinalKPI() {
		return ServiceTestFactory.obtainFinalKPI;
	}

	@Override
	public String obtainProgressKPI() {
		return ServiceTestFactory.obtainProgressInfo;
	}

}
