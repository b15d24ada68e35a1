/*
 * Lazily created singleton that tracks one running test object, shared byte counters and status
 * flags. runTest builds a GET or POST test object and starts it; worker threads add received bytes
 * through setSendOrGetBytes, count failures through setFailedThread and report completion through
 * finishSingleThread. A poller calls getSpeed, which turns the bytes added since its previous call
 * into megabits. sendLog and the sendobtain methods publish log lines and KPI text through static
 * fields that other code reads.
 */
package com.evrerel.http.test;

import android.os.Handler;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.OTSLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Process-wide singleton holding the counters for one speed test. The static events and KPI
 * strings are shared state: reset() leaves them alone, and only clear() empties them; the
 * list itself stays for the next test in the process.
 */
public class ServiceTestFactory {


	/**
	 * Appended to only by sendLog, which holds the class lock; clear() empties it but keeps the
	 * same list object.
	 */
	public static ArrayList<String> events = new ArrayList<String>();
	/**
	 * Each of these three strings is overwritten by its sendobtain method, so the last writer
	 * wins, and clear() sets it back to null.
	 */
	public static String obtainSingleKPI;
	public static String obtainFinalKPI;
	public static String obtainProgressInfo;

	/**
	 * Written by the first read of a GET thread as the milliseconds from just before the request
	 * to the first read's return.
	 */
	private long pingTime;

	/**
	 * Set to null by clear(), so the next getInstance call builds a fresh object with every field
	 * at its default.
	 */
	private static ServiceTestFactory _instance;
	private ArrayList<String>upOrDownFileList;

	/**
	 * Running total across all worker threads; getSpeed compares it with lastBytes, the total seen
	 * at its previous call.
	 */
	private long sendOrGetBytes = 0;
	private long lastBytes = 0;
	private boolean isFinish = false;
	private boolean isStart = false;
	private ServiceTestBaseObject test = null;
	private int failedThread = 0;
	private boolean isConnectedSuccess = false;
	/**
	 * Grows together with sendOrGetBytes, but its setter can overwrite it independently.
	 */
	private long singleFileSendOrGetBytes = 0;
	public long singleFileSendBytes = 0;
	private boolean isSchedule99 = false;
	private boolean canStop = true;
	
	private ServiceTestFactory() {
	}

	public static ServiceTestFactory getInstance() {
		if (null == _instance) {
			_instance = new ServiceTestFactory();
		}
		return _instance;
	}

	/**
	 * The reference is dropped first, yet the rest of the method still runs on this object;
	 * callers that kept the old reference keep a cleared object whose test is null.
	 */
	public void clear() {
		_instance = null;
		if (upOrDownFileList != null) {
			upOrDownFileList.clear();
			upOrDownFileList = null;
		}
		if(events != null){
			events.clear();
		}
		if (obtainSingleKPI != null) {
			obtainSingleKPI = null;
		}
		if (obtainFinalKPI != null) {
			obtainFinalKPI = null;
		}
		if (obtainProgressInfo != null) {
			obtainProgressInfo = null;
		}
		if (test != null) {
            test.clear();
            test = null;
        }
	}

	public boolean isSchedule99() {
		// Locks the Object class literal, a lock shared with any other code that synchronizes on
		// it and separate from the instance lock used by the synchronized methods.
		synchronized (Object.class) {
			return isSchedule99;
		}
	}

	public void setSchedule99(boolean isSchedule99) {
		synchronized (Object.class) {
			this.isSchedule99 = isSchedule99;
		}
	}

	public boolean isCanStop() {
		synchronized (Object.class) {
			return canStop;
		}
	}

	public void setCanStop(boolean canStop) {
		synchronized (Object.class) {
			this.canStop = canStop;
		}
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	/**
	 * @return the pingTime
	 */
	public long getPingTime() {
		return pingTime;
	}

	/**
	 * @param pingTime
	 *            the pingTime to set
	 */
	public void setPingTime(long pingTime) {
		this.pingTime = pingTime;
	}

	/**
	 * Called from each worker thread's finally block; does nothing if no test object exists.
	 */
	public synchronized void finishSingleThread() {
		if (this.test != null) {
			this.test.finishThread();
		}
	}

	/**
	 * @Description:停止测速线程
	 */
	public synchronized void stopTest() {
		// Stops and logs only when a test object exists; otherwise the call has no effect.
		if (this.test != null) {
			this.test.stopThreads();
			OTSLog.i("111--", "测试线程已停止", HttpActivity.uuid1);
		}
	}

	public synchronized void setSendOrGetBytes(long len) {
		// Both totals are raised under the instance lock, so two threads each adding 1024 bytes
		// always give 2048.
		this.sendOrGetBytes += len;
		this.singleFileSendOrGetBytes += len;
	}

	/**
	 * @Description:测试入口
	 */
	public void runTest(String url, String type, int threads, int time,
			Handler uiHandler) {
		// type must not be null because equals is called on it, and the match is case-sensitive;
		// only "get" or "post" assigns a new test object.
		if (type.equals("get")) {
			this.test = new ServiceTestHttpGetObject(url, type, threads,
					uiHandler);
		} else if (type.equals("post")) {
			this.test = new ServiceTestHttpPostObject(url, type, threads,
					uiHandler);
		}

		if (this.test != null) {
			this.test.start();
		}
	}

	/**
	 * @Description:get当前的速度
	 */
	public synchronized double getSpeed() {
		// If the total has fallen below the previous reading, for example after reset(), the
		// baseline restarts at 0 so the result is not negative.
		if (sendOrGetBytes < lastBytes) {
			lastBytes = 0;
		}
		// Worked example: 1,310,720 new bytes give 8 × 1310720 / 1048576 = 10.0 megabits since the
		// previous call, which is a rate only once divided by the polling interval.
		long speedByte = sendOrGetBytes - lastBytes;
		lastBytes = sendOrGetBytes;
		return (8l * speedByte / (double) (1024 * 1024));
	}

	/**
	 * @Description:初始化数据
	 */
	public synchronized void reset() {
		// Leaves the test object, the file list and the schedule99 and canStop flags untouched.
		sendOrGetBytes = 0;
		lastBytes = 0;
		isFinish = false;
		isStart = false;
		pingTime = 0;
		this.failedThread = 0;
		this.isConnectedSuccess = false;
		this.singleFileSendOrGetBytes = 0;
		this.singleFileSendBytes = 0;
	}

	/**
	 * @Description:get test sendOrGetBytes
	 */
	public long getSendOrGetBytes() {
		return sendOrGetBytes;
	}

	/**
	 * @Description:get service test object
	 */
	public ServiceTestBaseObject getServiceTestObject() {
		return test;
	}

	public int getFailedThread() {
		return failedThread;
	}

	public synchronized void setFailedThread() {
		// Incremented under the instance lock because several threads can fail at once; the int
		// overload below overwrites the count without locking.
		this.failedThread++;
	}

	public void setFailedThread(int failedThread) {
		this.failedThread = failedThread;
	}

	public void resetFailedThreads() {
		this.failedThread = 0;
	}

	/**
	 * @return the upOrDownFileList
	 */
	public ArrayList<String> getUpOrDownFileList() {
		return upOrDownFileList;
	}

	/**
	 * @param upOrDownFileList
	 *            the upOrDownFileList to set
	 */
	public void setUpOrDownFileList(ArrayList<String> upOrDownFileList) {
		// Copies the elements into a list the singleton owns, so later edits to the caller's list
		// have no effect; a null argument leaves an empty list.
		if (this.upOrDownFileList == null) {
			this.upOrDownFileList = new ArrayList<String>();
		} else {
			this.upOrDownFileList.clear();
		}
		if (upOrDownFileList != null) {
			for (String str : upOrDownFileList) {
				this.upOrDownFileList.add(str);
			}
		}
	}

	/**
	 * @return the isConnectedSuccess
	 */
	public boolean isConnectedSuccess() {
		return isConnectedSuccess;
	}

	/**
	 * @param isConnectedSuccess
	 *            the isConnectedSuccess to set
	 */
	public void setConnectedSuccess(boolean isConnectedSuccess) {
		this.isConnectedSuccess = isConnectedSuccess;
	}

	/**
	 * @return the singeFileSendOrGetBytes
	 */
	public long getSingleFileSendOrGetBytes() {
		return singleFileSendOrGetBytes;
	}

	/**
	 * @param singeFileSendOrGetBytes
	 *            the singeFileSendOrGetBytes to set
	 */
	public void setSingleFileSendOrGetBytes(long singeFileSendOrGetBytes) {
		this.singleFileSendOrGetBytes = singeFileSendOrGetBytes;
	}

	/**
	 * @return the singleFileSendBytes
	 */
	public long getSingleFileSendBytes() {
		return singleFileSendBytes;
	}

	/**
	 * @param singleFileSendBytes the amount to add to singleFileSendBytes
	 */
	public void setSingleFileSendBytes(long singleFileSendBytes) {
		// Accumulates without locking, unlike setSendOrGetBytes.
		this.singleFileSendBytes += singleFileSendBytes;
	}

	// Synchronized, because several test threads log at once.
	public static synchronized void sendLog(String log,boolean showEnd,int isShowHoleTime){
		
		String message = "";
		// Created per call and used only inside it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Values 1 and 2 both add the "yyyy-MM-dd HH:mm:ss" timestamp and two spaces; any other
		// value gives no prefix.
		if (isShowHoleTime == 2) {
			message = sdf.format(System.currentTimeMillis()) + "  ";
		} else if (isShowHoleTime == 1) {
			message = sdf.format(System.currentTimeMillis()) + "  ";
		}
		// The ending text from HttpActivity is added only when showEnd is true.
		if(showEnd) {
			String messageEnd = HttpActivity.getMessageEnd();
			message += log + messageEnd;
		}else {
			message += log ;
		}
		events.add(message);
	}
	
	public static void sendobtainProgressInfo(String info){
		obtainProgressInfo = info;
	}
	
	public static void sendobtainSingleKPI(String info) {
		obtainSingleKPI = info;
	}
	public static void sendobtainFinalKPI(String info) {
		obtainFinalKPI = info;
	}
}
