package com.evrerel.http.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileUtil {

	/**
	 * Reads the whole file as UTF-8 text. A file that can't be read gives "", which the JSON
	 * parser then rejects.
	 */
	public static String ReadFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 生成指定大小的上传文件
	 */
	public static void createdat(String path, long length) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(path, "rw");
		try {
			raf.setLength(length);
		} finally {
			raf.close();
		}
	}
}
