package com.evrerel.http.test;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.OTSLog;

import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * 多线程下载的写文件线程：从文件当前位置起按顺序写入缓存的数据
 */
public class ServiceHttpWriteFileMultableThread extends Thread {

	private List<Map<byte[], Integer>> bufferList;
	private RandomAccessFile raf;
	private ServiceHttpWriteFileInterface callback;

	public ServiceHttpWriteFileMultableThread(List<Map<byte[], Integer>> bufferList,
			RandomAccessFile raf, ServiceHttpWriteFileInterface callback) {
		this.bufferList = bufferList;
		this.raf = raf;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			for (Map<byte[], Integer> buffer : bufferList) {
				for (Map.Entry<byte[], Integer> entry : buffer.entrySet()) {
					raf.write(entry.getKey(), 0, entry.getValue());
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
