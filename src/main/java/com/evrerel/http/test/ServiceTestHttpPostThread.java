/*
 * Runs one upload-test worker. The constructor takes a local file path, derives the file name from
 * it, and creates the file if it is missing, with a size parsed from its name; it then starts a
 * PostThread against the configured real server. The thread first opens a bare POST connection to
 * time connection setup and reports that delay and a start-timing message through the Handler. It
 * then posts the file as a multipart body with DefaultHttpClient and records the bytes sent in the
 * ServiceTestFactory singleton. Setup and connection failures set the shared HttpActivity progress
 * codes, mark this worker's count as failed and stop its thread; stopThread aborts a request still
 * in flight.
 */
package com.evrerel.http.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.FileUtil;
import com.evrerel.http.util.OTSLog;
import com.evrerel.http.util.TestSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件上传：使用post方法上传文件
 */
public class ServiceTestHttpPostThread {

	private boolean isFirst = false;
	/**
	 * Separator for the hand-built multipart body in post(); the same string appears in the
	 * Content-Type header, before each part and, with a trailing "--", at the end.
	 */
	private String BOUNDARY = "---------------------------196841975432266";
	
	/**
	 * A local file path, not the server address: ini() opens it as a File, while the upload goes
	 * to TestSettings.getRealserver().
	 */
	public String url;
	public int fileLength;
	private File localFile;
	private String filename; // 上传文件名
	/**
	 * Identifies this worker in the factory's failure and stop calls, and becomes
	 * PostThread.number.
	 */
	public int count;
	public Handler h;
	private ServiceTestBaseObject testObj;       //上传测试，下载测试对象
	
	public ServiceTestHttpPostThread(String url, int count, Handler h,ServiceTestBaseObject testObj) {
		try {
			this.url = url;
			// For "/sdcard/test/10M.dat" this gives "10M.dat"; with no slash lastIndexOf returns
			// -1, so the whole string is kept.
			this.filename = url.substring(url.lastIndexOf("/") + 1);
			this.count = count;
			this.h = h;
			this.testObj = testObj;
		} catch (Exception e) {
			HttpActivity.businessProcess = "1120";
			HttpActivity.testProcess = "200";
			OTSLog.i("111--", "上传服务获取文件名异常"+e.getMessage(),HttpActivity.uuid1);
			ServiceTestFactory.getInstance().setSchedule99(false);
			ServiceTestFactory.getInstance().setFailedThread(count);
			testObj.setStopThreads(count);
			// Returning here skips ini(), so no upload thread is started for this worker.
			return;
		}
		ini();
	}

	public void ini() {
		try {
			OTSLog.i("111--", "文件上传服务初始化",HttpActivity.uuid1);
			localFile = new File(url);
			if (!localFile.exists()) {
				localFile.getParentFile().mkdirs();
				String name = localFile.getName();
				long length = 0;
				// "K" is tested before "M" and "G", and the text before the first matching letter
				// must be an integer: "10M.dat" splits to "10" and gives 10 * 1024 * 1024 =
				// 10485760 bytes. A name with none of the letters gives length 0, and a
				// non-numeric prefix throws into the catch below with code 1130.
				if (name.contains("K")) {
					String lengthname = name.split("K")[0];
					// The 1024L literal makes the product a long, so "2G" yields 2147483648 rather
					// than wrapping as an int.
					length = Integer.parseInt(lengthname) * 1024L;
				} else if (name.contains("M")) {
					String lengthname = name.split("M")[0];
					length = Integer.parseInt(lengthname) * 1024L * 1024;
				} else if (name.contains("G")) {
					String lengthname = name.split("G")[0];
					length = Integer.parseInt(lengthname) * 1024L * 1024 * 1024;
				}
				FileUtil.createdat(url, length);
			}
			fileLength = (int) localFile.length();
			// Called only after the file exists, so the thread always has a file to send.
			doUpload();
		} catch (Exception e) {
			e.printStackTrace();
			HttpActivity.businessProcess = "1130";
			HttpActivity.testProcess = "200";
			OTSLog.i("111--", "上传服务初始化异常"+e.getMessage(),HttpActivity.uuid1);
			ServiceTestFactory.getInstance().setSchedule99(false);
			ServiceTestFactory.getInstance().setFailedThread(count);
			testObj.setStopThreads(count);
			sendMessage(getLanguage("san_cxyc"), false, 2);
		}
	}

	public void doUpload() {
			PostThread uploadThread = new PostThread(TestSettings.getRealserver(),testObj,count);
			uploadThread.start();
			// Registering the thread in testObj.threads lets the test object reach it later, for
			// example to stop it.
			testObj.threads.add(uploadThread);
	}

	class PostThread extends ServiceTestBaseThread {
		private String TAG = "ServiceTestHttpPostThread";
		private String url;
		HttpResponse httpResp = null;
		private HttpURLConnection connection;
		private volatile DefaultHttpClient httpclient;
		private volatile HttpPost httppost;
		HttpURLConnection uploadUrlConnection;
		/**
		 * Set from the outer count; when it is 1, a connection failure calls finishSingleThread
		 * instead of setStopThreads.
		 */
		private int number;                                   //是单线程还是多线程
		public PostThread(String url, ServiceTestBaseObject testObj ,int number) {
			super(testObj);
			this.url = TestSettings.isContainHttp(url);
			this.number = number;
		}

		@Override
		public void run() {
			// The delay spans URL building, openConnection and getOutputStream; requesting the
			// output stream makes the connection, so the result covers connection setup.
			long pingTime = System.currentTimeMillis();
			if(url.contains("speedtest/upload.php")){
				// The timestamp query makes each request URL differ, and because the field itself
				// is changed, the later multipart POST uses the same URL.
				url += "?x=" + System.currentTimeMillis() + "&y=1";
			}
			try {
				OTSLog.i("111--", "开始获取上传服务器的建立连接时延    url = "+url,HttpActivity.uuid1);
				URL remoteUrl = new URL(url);
				connection = (HttpURLConnection) remoteUrl.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
				// 设置时延
				ServiceTestFactory.getInstance().setPingTime(System.currentTimeMillis() - pingTime);
				OTSLog.i("111--", "上传服务器连接成功，时延为："+ServiceTestFactory.getInstance().getPingTime(),HttpActivity.uuid1);
				// Handler codes used here: 1 carries the delay, 2 carries fileLength, the start
				// time and the file name for timing, and 3 reports a failed connection with its
				// time.
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = ServiceTestFactory.getInstance().getPingTime();
				h.sendMessage(msg);                 //显示时延
				//开始计时
				Message msg2 = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putInt("fileLength", fileLength);
				bundle.putLong("startDown", System.currentTimeMillis());
				bundle.putString("filename", filename);
				msg2.setData(bundle);
				msg2.what = 2;
				h.sendMessage(msg2);                  //开始计时
				// An interruption during this pause throws into the catch below and is handled as
				// a connection failure.
				sleep(1000);
				sendMessage(getLanguage("san_ljcgys")+ServiceTestFactory.getInstance().getPingTime() + "ms", true,2);
				ServiceTestFactory.getInstance().setConnectedSuccess(true);
				// Nothing is written on this probe connection; it only measures the delay and is
				// released in the finally block.
				out.close();
			} catch (Exception e) {
				HttpActivity.businessProcess = "1121";
				HttpActivity.testProcess = "200";
				OTSLog.i("111--", "上传服务器连接出现异常"+e.getMessage(),HttpActivity.uuid1);
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putLong("startDown", System.currentTimeMillis());
				msg.setData(bundle);
				msg.what = 3;                      //连接失败，停止接收数据
				h.sendMessage(msg);
				e.printStackTrace();
				ServiceTestFactory.getInstance().setSchedule99(false);
				ServiceTestFactory.getInstance().setConnectedSuccess(false);
				ServiceTestFactory.getInstance().setFailedThread(count);
				// Either branch returns before the upload, while the finally block still
				// disconnects the probe connection.
				if(number == 1){
					ServiceTestFactory.getInstance().finishSingleThread();
					return;
				}
				testObj.setStopThreads(count);
				return;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			try {
				sendMessage(getLanguage("si_ksscwj") + filename, true, 2);
				OTSLog.i("111--", "开始上传文件 "+filename,HttpActivity.uuid1);
				httpclient = new DefaultHttpClient();

				// 设置连接超时和读取超时
				httpclient.getParams().setParameter("http.connection.timeout", 10000);
				httpclient.getParams().setParameter("http.socket.timeout", 20000);

				httppost = new HttpPost(url);
				// The whole file goes as a single part named "file".
				MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
				ContentBody cbFile = new FileBody(localFile);
				mpEntity.addPart("file", cbFile);
				httppost.setEntity(mpEntity);
				// Held false for the duration of execute and set back to true in the finally
				// block, whatever the outcome.
				ServiceTestFactory.getInstance().setCanStop(false);
				httpResp = httpclient.execute(httppost);
				// Only a 200 counts the full fileLength as sent; on any other status, the
				// schedule99 flag decides whether failures are reset and the full length counted,
				// or this worker is failed with 0 bytes.
				if (httpResp.getStatusLine().getStatusCode() == 200) {
					ServiceTestFactory.getInstance().setSendOrGetBytes(fileLength); // 发送数据
				}else{
					if(ServiceTestFactory.getInstance().isSchedule99()){
						ServiceTestFactory.getInstance().resetFailedThreads();
						ServiceTestFactory.getInstance().setSendOrGetBytes(fileLength); // 发送数据
					}else{
						ServiceTestFactory.getInstance().setFailedThread(count);
						ServiceTestFactory.getInstance().setSendOrGetBytes(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				OTSLog.i("111--", "文件上传中出现异常"+e.getMessage(),HttpActivity.uuid1);
				// Exceptions follow the same schedule99 rule as a non-200 status.
				if(ServiceTestFactory.getInstance().isSchedule99()){
					ServiceTestFactory.getInstance().resetFailedThreads();
					ServiceTestFactory.getInstance().setSendOrGetBytes(fileLength); // 发送数据
				}else{
				ServiceTestFactory.getInstance().setFailedThread(count);
				ServiceTestFactory.getInstance().setSendOrGetBytes(0);
				}
			} finally {
				// 如果连接异常，此时httpclient为空
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
				// Runs after every upload attempt, successful or not, so the factory learns of
				// each thread's end exactly once here.
				ServiceTestFactory.getInstance().finishSingleThread();
				ServiceTestFactory.getInstance().setCanStop(true);
			}
		}

		/**
		 * 直接通过HTTP协议提交数据到服务器，实现multipart/form-data表单提交功能
		 * 
		 * @param actionUrl
		 *            上传路径
		 * @param params
		 *            请求参数 key为参数名 value为参数值
		 * @param files
		 *            上传文件
		 */
		public void post(String actionUrl, Map<String, String> params, FormFile[] files) throws IOException {
			// Hand-writes a multipart/form-data body on an HttpURLConnection: each param becomes a
			// text part, then each file is streamed in 1 MB chunks, then the closing boundary is
			// written. The response body is read into one string and logged, and a 200 status
			// records fileLength as sent.
			String uploadResult = "";
			String PREFIX = "--";
			String LINEND = "\r\n";
			String MULTIPART_FROM_DATA = "multipart/form-data";
			String CHARSET = "UTF-8";
			uploadUrlConnection = (HttpURLConnection) new URL(actionUrl).openConnection();
			uploadUrlConnection.setReadTimeout(20 * 1000); // 读取超时
			uploadUrlConnection.setDoInput(true); // 允许输入
			uploadUrlConnection.setDoOutput(true); // 允许输出
			uploadUrlConnection.setUseCaches(false); // 不允许使用缓存
			uploadUrlConnection.setRequestMethod("POST"); // 请求方式
			uploadUrlConnection.setRequestProperty("connection", "keep-alive");
			uploadUrlConnection.setRequestProperty("Charsert", "UTF-8");
			uploadUrlConnection.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
			// 首先组拼文本类型的参数
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
				sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
				sb.append(LINEND);
				sb.append(entry.getValue());
				sb.append(LINEND);
			}
			// The text parts are written with the platform default charset, since getBytes is
			// called without one.
			DataOutputStream outStream = new DataOutputStream(uploadUrlConnection.getOutputStream());
			outStream.write(sb.toString().getBytes());
			// 发送文件数据
			if (files != null){
				for (FormFile file : files) {
					StringBuilder sb1 = new StringBuilder();
					sb1.append(PREFIX);
					sb1.append(BOUNDARY);
					sb1.append(LINEND);
					sb1.append("Content-Disposition: form-data; name=\"file\";" + "filename=\"" + file.getFilname() + "\"" + LINEND);
					sb1.append("Content-Type:" + file.getContentType() + "; charset=" + CHARSET + LINEND);
					sb1.append(LINEND);
					outStream.write(sb1.toString().getBytes());
					InputStream is = file.getInStream();
					byte[] buffer = new byte[1024 * 1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						// Checked before each chunk, so a finish cuts the file short, but the
						// part's line end and the closing boundary are still written.
						if(ServiceTestFactory.getInstance().isFinish()){
							break;
						}
						outStream.write(buffer, 0, len);
						outStream.flush();
					}
					is.close();
					outStream.write(LINEND.getBytes());
				}
			}
			// 请求结束标志
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
			outStream.write(end_data);
			outStream.flush();
			// 得到响应码
			int res = uploadUrlConnection.getResponseCode();
			// 定义BufferedReader输入流来读取URL的响应
			InputStream in = uploadUrlConnection.getInputStream();
			InputStreamReader isReader = new InputStreamReader(in);
			BufferedReader bufReader = new BufferedReader(isReader);

			String line = null;
			while ((line = bufReader.readLine()) != null)
				uploadResult += line;
			OTSLog.i("upload", "upload:" + uploadResult,HttpActivity.uuid1);
			if (outStream != null) {
				outStream.close();
			}
			if (uploadUrlConnection != null) {
				uploadUrlConnection.disconnect();
			}
			// Counts the outer fileLength, not the sizes of the files actually posted.
			if (res == 200) {
				ServiceTestFactory.getInstance().setSendOrGetBytes(fileLength); // 发送数据
				sendMessage(getLanguage("yi_wjsccg"), true,2);
			}
		}

		@Override
		public String getPack() {
			return null;
		}

		@Override
		public void stopThread() {
			// Sets the stop flag inherited from ServiceTestBaseThread before tearing down
			// connections.
			isStop = true;
			if (uploadUrlConnection != null){
				uploadUrlConnection.disconnect();
			}
			// Both start at the same time so the loop below measures its wait from here.
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis();
			// 等待httpclient创建，最多10秒
			// A thread that has already ended, as one whose connection failed, creates none.
			while (httpclient == null && isAlive() && end - start < 10000) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				end = System.currentTimeMillis();
			}
			// An aborted request is not sent again, as the client otherwise does when its
			// connection is closed.
			if (httppost != null) {
				httppost.abort();
			}
			// Shutting down the connection manager after the abort releases the client's sockets.
			if (httpclient != null){
				httpclient.getConnectionManager().shutdown();
			}
		}

	}

	public class UploadInfo {
		public int index;
		public int startPos;
		public int endPos;
		public int amount;
	}
	/**
	 * Forwards to ServiceTestFactory.sendLog; every call in this class passes 2 as the display
	 * mode.
	 */
	private void sendMessage(String s,boolean clear,int isShowHoleTime) {
		ServiceTestFactory.sendLog(s, clear,isShowHoleTime);
	}
	/**
	 * Resolves a localized text by key through HttpActivity, filling in any parameters given.
	 */
	public static String getLanguage(String key, Object ... param){
		return HttpActivity.getLanguage(key,param);
	}
	public static String getLanguage(String key){
		return HttpActivity.getLanguage(key);
	}
}
