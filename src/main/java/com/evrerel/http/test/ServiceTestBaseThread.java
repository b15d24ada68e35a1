package com.evrerel.http.test;

/**
 * One worker of a ServiceTestBaseObject. isStop is set from other threads.
 */
public abstract class ServiceTestBaseThread extends Thread {

	protected ServiceTestBaseObject test;
	protected volatile boolean isStop = false;

	public ServiceTestBaseThread(ServiceTestBaseObject test) {
		this.test = test;
	}

	public abstract String getPack();

	public abstract void stopThread();
}
