/*
 * Starts a download test by handing a new Downloader the URL, TestSettings' temp directory, the
 * thread count, the handler and this object.
 */
package com.evrerel.http.test;

import android.os.Handler;

import com.evrerel.http.util.TestSettings;

/**
 * 下载测试：一个Downloader按线程数下载
 */
public class ServiceTestHttpGetObject extends ServiceTestBaseObject {

	public ServiceTestHttpGetObject(String url, String type, int threads, Handler handler) {
		super(url, type, threads, handler);
	}

	@Override
	public void start() {
		new Downloader(url, TestSettings.getTempDir(), threadNum, handler, this);
	}
}
