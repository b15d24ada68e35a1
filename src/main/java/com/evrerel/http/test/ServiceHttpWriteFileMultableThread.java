/*
 * Reuses the parent's queue walk and finish callback, but passes it a null stream and writes
 * through a RandomAccessFile instead. Writing starts at the file's current pointer and each write
 * advances it, so queue order becomes file order.
 */
package com.evrerel.http.test;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * 多线程下载的写文件线程：从文件当前位置起按顺序写入缓存的数据
 */
public class ServiceHttpWriteFileMultableThread extends ServiceHttpWriteFileThread {

	private RandomAccessFile raf;

	public ServiceHttpWriteFileMultableThread(List<Map<byte[], Integer>> bufferList,
			RandomAccessFile raf, ServiceHttpWriteFileInterface callback) {
		super(bufferList, null, callback);
		this.raf = raf;
	}

	@Override
	protected void write(byte[] buffer, int len) throws IOException {
		raf.write(buffer, 0, len);
	}
}
