/*
 * Wraps Android logging behind the isDebug switch: e only logs to logcat, while i also appends a
 * timestamped line to a file under OTS_LOG_PATH through WriteFile.
 */
package com.evrerel.http.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class OTSLog {

	public static boolean isDebug = false;
	
	public static boolean isWriteDebug = true;

	public static  SimpleDateFormat  formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	
	public static synchronized void i(String tag, String msg,String uuid) {
		// Logcat and file output both happen only while isDebug is set. Synchronized, because
		// the formatter is shared and not thread-safe.
		if (OTSLog.isDebug) {
			Log.i(tag, msg);
			String s = formater.format(System.currentTimeMillis()) + "=====>" + msg;
			String filepath = File.separator + TestSettings.OTS_LOG_PATH;
			// The log file is named after the report file: a report path ending in
			// "run_summary.csv" gives "run_http.log", and a name without "summary.csv" is used
			// unchanged.
			String fileName = new File(TestSettings.getReportDir()).getName().replace("summary.csv", "http.log");
			OTSLog.WriteFile(filepath, fileName, s + "," + "\r\n", true);
		}
		
	}
	
	public static void e(String tag, String msg) {
		if (OTSLog.isDebug) {
			Log.e(tag, msg);
		}
	}
	

	/**
	 * Creates the directory if needed, then writes or appends contentStr. It returns the directory
	 * File rather than the written file; any exception is printed, and the directory is still
	 * returned.
	 */
	public static File WriteFile(String filePath, String fileName,
			String contentStr, boolean isAppend) {

		File path = null;
		try {
			path = new File(filePath);
			if(!path.exists()){
				path.mkdirs();					
			}
			// A separator is inserted only when filePath lacks a trailing "/", so "/logs" and
			// "/logs/" name the same file.
			OutputStream os = new FileOutputStream(filePath + (filePath.endsWith("/") ? "" : "/") + fileName, isAppend);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			try {
				osw.write(contentStr);
			} finally {
				osw.close();
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

}
