/*
 * Asks a platform address for the real test URL on its own thread. It makes one GET, buffers the
 * whole body, parses it as JSON, then calls both callback methods from finally.
 */
package com.evrerel.http.test;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.OTSLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 从云平台获取真实的测试地址。平台返回 {"url": "...", "size": "..."}，上传服务器的应答没有 size。
 * obtainDownloadSize 先于 remoteUrlDownResult 回调；任何失败两者都得到 "failed"。
 */
public class ServiceGetRemoteurlThread extends Thread {

	private String address;
	private ServiceGetRemoteurlInterface callback;

	public ServiceGetRemoteurlThread(String address, ServiceGetRemoteurlInterface callback) {
		this.address = address;
		this.callback = callback;
	}

	@Override
	public void run() {
		String url = "failed";
		String size = "failed";
		HttpURLConnection conn = null;
		try {
			// Connecting and each read wait at most 10 s; a timeout throws and leaves both results
			// "failed".
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// An HTTP error status makes getInputStream throw, which counts as a failure like any
			// other.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			url = json.getString("url");
			// A reply without size, such as {"url":"x"}, gives size "" rather than "failed". A
			// reply without url throws in getString before size is read, so both stay "failed".
			size = json.optString("size", "");
		} catch (Exception e) {
			OTSLog.i("111--", "云平台获取地址失败：" + e.toString(), HttpActivity.uuid1);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// The caller waits for the address with no time limit, so both calls always come.
			callback.obtainDownloadSize(size);
			callback.remoteUrlDownResult(url);
		}
	}
}
