package com.evrerel.http.test;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One speed test: starts its workers and counts those that have finished.
 */
public abstract class ServiceTestBaseObject {

	protected String url;
	protected int threadNum;
	protected Handler handler;
	/**
	 * Workers add themselves while stopThreads() may be walking the list.
	 */
	public List<ServiceTestBaseThread> threads = new CopyOnWriteArrayList<ServiceTestBaseThread>();
	private int stopThreads = 0;

	public ServiceTestBaseObject(String url, String type, int threads, Handler handler) {
		this.url = url;
		this.threadNum = threads;
		this.handler = handler;
	}

	public abstract void start();

	public synchronized void finishThread() {
		stopThreads++;
	}

	public synchronized int getStopThreads() {
		return stopThreads;
	}

	public synchronized void setStopThreads(int stopThreads) {
		this.stopThreads = stopThreads;
	}

	public synchronized void resetStopThreads() {
		stopThreads = 0;
	}

	public void stopThreads() {
		for (ServiceTestBaseThread thread : threads) {
			thread.stopThread();
		}
	}

	public void clear() {
		threads.clear();
	}
}
