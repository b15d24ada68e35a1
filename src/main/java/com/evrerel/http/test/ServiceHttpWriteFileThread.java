/*
 * Drains a queue of buffers into a FileOutputStream on its own thread, then reports through
 * writeFinish. write is the one step that subclasses replace to target another sink.
 */
package com.evrerel.http.test;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.OTSLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 写文件线程：把缓存的数据按顺序写入文件
 */
public class ServiceHttpWriteFileThread extends Thread {

	/**
	 * Each map pairs a buffer with how many of its leading bytes are valid; only that many are
	 * written.
	 */
	private List<Map<byte[], Integer>> bufferList;
	private FileOutputStream outStream;
	private ServiceHttpWriteFileInterface callback;

	public ServiceHttpWriteFileThread(List<Map<byte[], Integer>> bufferList,
			FileOutputStream outStream, ServiceHttpWriteFileInterface callback) {
		this.bufferList = bufferList;
		this.outStream = outStream;
		this.callback = callback;
	}

	protected void write(byte[] buffer, int len) throws IOException {
		outStream.write(buffer, 0, len);
	}

	@Override
	public void run() {
		try {
			// The first exception stops the walk, so buffers after it are not written.
			for (Map<byte[], Integer> buffer : bufferList) {
				for (Map.Entry<byte[], Integer> entry : buffer.entrySet()) {
					write(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			OTSLog.i("111--", "写文件出现异常" + e.getMessage(), HttpActivity.uuid1);
			e.printStackTrace();
		} finally {
			// The downloader waits for this call before it queues more.
			callback.writeFinish();
		}
	}
}
