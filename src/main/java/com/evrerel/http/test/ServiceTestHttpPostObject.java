/*
 * Starts an upload test by creating one ServiceTestHttpPostThread per configured thread; each gets
 * the URL, thread count, handler and this object.
 */
package com.evrerel.http.test;

import android.os.Handler;

/**
 * 上传测试：每个线程上传一次文件
 */
public class ServiceTestHttpPostObject extends ServiceTestBaseObject {

	public ServiceTestHttpPostObject(String url, String type, int threads, Handler handler) {
		super(url, type, threads, handler);
	}

	@Override
	public void start() {
		for (int i = 0; i < threadNum; i++) {
			new ServiceTestHttpPostThread(url, threadNum, handler, this);
		}
	}
}
