/*
 * Measures a download from one URL and reports its progress through the Handler h. The constructor
 * derives a display name and calls ini on the caller's thread. ini opens a GET connection with
 * redirects off, follows 302 responses by hand through Apache HttpClient, records each URL it
 * visits and measures the connection delay. It then reads the content length and starts either one
 * SingleDownloadThread on the response it already holds, or count DownloadThreads that each
 * request a byte range from getDonwloadInfos. Reader threads discard bytes, write them directly or
 * pass batches to writer threads. All of them report bytes, first-packet delay and failures to the
 * ServiceTestFactory singleton and to the static fields of HttpActivity.
 */
package com.evrerel.http.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.enity.ResourceUrl;
import com.evrerel.http.util.OTSLog;
import com.evrerel.http.util.TestSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * 下载类 用于所有下载
 */
public class Downloader  implements DownloadInterface {
	/**
	 * One entry per ranged thread, in index order, filled by getDonwloadInfos. It is only used
	 * when count is greater than 1.
	 */
	public List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
	/**
	 * Content length in bytes, cast to int. ini gives up with "1140" when this is zero or
	 * negative, which is what both HTTP APIs report for an unknown length.
	 */
	public int fileLength;
	/**
	 * Directory that getFilePath joins with the derived file name to form localFilePath.
	 */
	public String tempPath;
	/**
	 * Rewritten by ini: first a timestamp query for random-data tests, then each 302 Location.
	 * DownloadThreads read this field, so ranged requests go to the last redirect target.
	 */
	public String url;
	/**
	 * Set by getFilePath before any reader thread starts. Every save mode writes to this path.
	 */
	private String localFilePath;
	/**
	 * Receives what=6 with the list of visited URLs, 1 with the connection delay, 2 with a Bundle
	 * of fileLength, startDown and filename, 4 with the first-packet delay, and 5 with startDown
	 * after a connect timeout.
	 */
	public Handler h;
	private long startDown;
	/**
	 * Number of ranged threads, where 1 selects the single-connection path. The same value is
	 * passed as the thread id to setFailedThread and setStopThreads.
	 */
	public int count;
	/**
	 * Counter advanced by downloadFinish. Single-thread completion presets it to count - 1.
	 */
	private int finishCount;
	private ServiceTestBaseObject testObj;
	private String filename;
	/**
	 * Start time of ini. The connection delay is measured from it, and so is the single-thread
	 * first-packet delay, which therefore includes redirects and connection setup.
	 */
	private long pingTime;
	/**
	 * The first connection. It keeps its stream open for the single-thread path when no redirect
	 * happened.
	 */
	private HttpURLConnection conn;
	/**
	 * Any exception while preparing the fields marks this thread failed and returns before ini, so
	 * no request is made.
	 */
	public Downloader(String url, String tempPath, int count, Handler h,
			ServiceTestBaseObject testObj) {

		try {
			this.url = TestSettings.isContainHttp(url);		
			this.tempPath = tempPath;
			filename = url.substring(url.lastIndexOf("/") + 1);
			if(filename.length() > 60){
				filename = filename.substring(filename.length() -10); 
			}
			OTSLog.i("111--", "待下载的文件名称：" + filename, HttpActivity.uuid1);
			this.count = count;
			this.h = h;
			this.testObj = testObj;
		} catch (Exception e) {
			OTSLog.i("111--", "获取文件名异常：" + e.getMessage(), HttpActivity.uuid1);
			ServiceTestFactory.getInstance().setFailedThread(count);
			ServiceTestFactory.getInstance().setSchedule99(false);
			testObj.setStopThreads(count);
			return;
		}

		// ini blocks the constructor until the redirects and the length check are done. Only the
		// reader threads run in the background.
		ini();
	}

	/**
	 * Visited URLs in order, sent to the Handler as what=6. When a redirect happens the starting
	 * URL is never added.
	 */
	private List<ResourceUrl> resourceUrls = new ArrayList<ResourceUrl>();
	private ResourceUrl resourceUrl = null;
	private int resourceUrlCount;
	/**
	 * Numbers each entry from "1" upward. For one 302 followed by 200, the Location is added as
	 * "1" and added again as "2" when it answers 200.
	 */
	private void addResourceUrls(String url) {
		resourceUrlCount++;
		resourceUrl = new ResourceUrl(String.valueOf(resourceUrlCount), url);
		resourceUrls.add(resourceUrl);
	}
	
	public void ini() {	
		OTSLog.i("111--", "开始获取下载服务器的建立连接时延", HttpActivity.uuid1);
		pingTime = System.currentTimeMillis();
		try {
			sendMessage(getLanguage("san_ksxzwj")+filename, true, 2);
			
			// 随机数测试地址追加时间戳参数
			if (url.contains("speedtest/random")) {
				url = url + "?x=" + System.currentTimeMillis() + "&y=1";
			}
			// This is a process-wide property, so it also applies to every later
			// HttpURLConnection, including the ranged ones.
			System.setProperty("http.keepAlive", "false");
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Redirects are handled manually so that each Location can be recorded and the final
			// server stored in TestSettings.
			conn.setInstanceFollowRedirects(false);
			conn.connect();		
			int status = conn.getResponseCode();
			
			// A 4xx or 5xx status becomes the business code itself, e.g. "404", and ini stops
			// there.
			if(status >= 400 && status < 500){
				reFailResults(String.valueOf(status), "200");
				return;
			}else if(status >= 500){
				reFailResults(String.valueOf(status), "200");
				return;
			}						
			// Only 302 is followed. Other 3xx and 2xx statuses fall through without adding a URL,
			// and the length is then read from conn.
			if(status == 302){
				url = conn.getHeaderField("Location"); 
				addResourceUrls(url);
				OTSLog.i("111--","第一次302跳转之后获取的url="+url, HttpActivity.uuid1);
				// Each hop uses a new DefaultHttpClient with 10 s connect and socket timeouts. The
				// loop ends on 200, on an error status, or on any other status, which leaves
				// httpResponse set.
				while(status == 302 && !is200){
					try {
						HttpClient httpCient = new DefaultHttpClient();
				        HttpParams params = httpCient.getParams();   
				        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);   
				        httpCient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10*1000);
				        httpCient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10*1000);
				        HttpGet httpGet = new HttpGet(url);
				        httpResponse = httpCient.execute(httpGet);
				        status = httpResponse.getStatusLine().getStatusCode();
				        if(status == 302){
							// A 302 with no Location header makes getFirstHeader return null. The
							// resulting exception is caught below and reported as "1121".
							url = httpResponse.getFirstHeader("Location").getValue(); 
							httpCient.getConnectionManager().shutdown();
							addResourceUrls(url);
							OTSLog.i("111--","while中的302跳转之后获取的url="+url, HttpActivity.uuid1);
				        }else if(status >= 400 && status < 500 || status >= 500){
				        	httpCient.getConnectionManager().shutdown();
				        	reFailResults(String.valueOf(status), "200");
				        	return;
				        }else if(status == 200){
				        	// The 200 client is not shut down, because SingleDownloadThread later
				        	// reads the body from this httpResponse.
				        	is200 = true;
				        	TestSettings.setRealserver(url);
				        	addResourceUrls(url);
				        	OTSLog.i("111--", "状态码200后跳出的业务测试url="+url, HttpActivity.uuid1);
				        }
					} catch (Exception e) {
						OTSLog.i("111--", "302跳转出现错误"+e.getMessage(), HttpActivity.uuid1);
						is200 = true;
						reFailResults("1121", "200");
						return;
					}
					
				}
			}else if(status == 200){
				addResourceUrls(url);
			}
			// Sent only when no failure returned earlier. The message carries the resourceUrls
			// list itself.
			Message msg = new Message();
			msg.what = 6;
			msg.obj = resourceUrls;
			h.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			is200 = true;
			OTSLog.i("111--", "get请求连接出现异常"+e.getMessage(), HttpActivity.uuid1); 
			e.printStackTrace();
			reFailResults("1105", "200");
			startDown = System.currentTimeMillis();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putLong("startDown", startDown);
			msg.setData(bundle);
			msg.what = 5;
			h.sendMessage(msg);
			return;
		}catch (Exception e) {
			is200 = true;
			OTSLog.i("111--", "get请求连接出现异常"+e.getMessage(), HttpActivity.uuid1); 
			e.printStackTrace();
			reFailResults("1121", "200");
			return;
		}
		try {
			// 获取文件字节大小
			if(httpResponse != null){
				// A non-null httpResponse means at least one redirect was followed, so the length
				// comes from the last hop. The long is cast to int, so values above
				// Integer.MAX_VALUE wrap.
				fileLength = (int)httpResponse.getEntity().getContentLength();
			}else{
				fileLength = conn.getContentLength();	
			}	
			
			OTSLog.i("HTTPCAPACITY", "服务器回传的文件长度为:"+fileLength,HttpActivity.uuid1);
			if(fileLength <=0 ){
				OTSLog.i("111--", "获取到的文件长度异常，文件长度为：" + fileLength, HttpActivity.uuid1);
				sendMessage(getLanguage("san_cwj") + fileLength, true, 2);
				reFailResults("1140", "200");
				return;
			}
			
			//求ping值
			ServiceTestFactory.getInstance().setPingTime(System.currentTimeMillis()- pingTime);
			OTSLog.i("111--", "下载服务器连接成功，时延为：" + ServiceTestFactory.getInstance().getPingTime() + "ms", HttpActivity.uuid1);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = ServiceTestFactory.getInstance().getPingTime();				
			h.sendMessage(msg);	
			// Marks the connection phase as successful in the shared factory, after the delay has
			// been posted as what=1.
			ServiceTestFactory.getInstance().setConnectedSuccess(true);
			sendMessage(getLanguage("san_ljcgys")+ ServiceTestFactory.getInstance().getPingTime() + "ms",true, 2);

		} catch (Exception e) {
			OTSLog.i("111--", "从服务器获取文件长度异常："+e.getMessage(), HttpActivity.uuid1);
			e.printStackTrace();
			reFailResults("1140", "200");
			return;
		}
		// conn is disconnected here only when the redirect response supplies the body. Without
		// redirects its stream is still needed by the single-thread download; the multi-thread
		// download closes it below.
		if (conn != null) {
			// conn never followed redirects, so conn.getURL() is the first URL, and the local file
			// name is derived from it rather than from the redirect target.
			getFilePath(conn);
			if(httpResponse != null){
				conn.disconnect();
			}
		}
		
		// Taken just before the reader threads start. It is sent with the length and name as
		// what=2.
		startDown = System.currentTimeMillis();
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("fileLength", fileLength);
		bundle.putLong("startDown", startDown);
		bundle.putString("filename", filename);
		msg.setData(bundle);
		msg.what = 2;
		h.sendMessage(msg);

		if (fileLength <= 0) {
			sendMessage(getLanguage("san_cwj")+fileLength, true, 2);
			ServiceTestFactory.getInstance().setFailedThread(count);
			ServiceTestFactory.getInstance().setSchedule99(false);
			testObj.setStopThreads(count);

		} else {
			// The single path reuses the open response instead of sending a second request. The
			// redirect response takes precedence over conn.
			if (count == 1) {
				if(httpResponse != null){
					doSingleDown(httpResponse);
				}else{
					doSingleDown(conn);
				}
				
			} else {
				// Each ranged thread opens its own connection, so the first one is closed.
				conn.disconnect();
				// Any earlier file is removed so that the ranged writes, which open it with
				// RandomAccessFile, start from an empty file.
				File locaFile = new File(this.localFilePath);
				if (locaFile.exists()) {
					locaFile.delete();
				}
				// The ranges must exist before doDownload, which starts one thread per entry.
				getDonwloadInfos();
				doDownload();
			}
		}

	}

	/**
	 * Response of the last redirect hop, or null when the first request was not a 302.
	 */
	HttpResponse httpResponse = null;
	/**
	 * Shared by all reader threads of this Downloader, so only the first thread to receive data
	 * posts what=4.
	 */
	private boolean isFirst = false;
	/**
	 * Loop guard for the redirect chain. It is also set on failures.
	 */
	private boolean is200 = false;
	/**
	 * Records the business and test codes in the shared HttpActivity fields, marks this thread
	 * failed and stops it. bp is the failure code or HTTP status; tp is always "200" in this
	 * class. The first connection is closed.
	 */
	private void reFailResults(String bp, String tp) {
		if (conn != null) {
			conn.disconnect();
		}
		HttpActivity.businessProcess = bp;
		HttpActivity.testProcess = tp;
		ServiceTestFactory.getInstance().setFailedThread(count);
		ServiceTestFactory.getInstance().setSchedule99(false);
		testObj.setStopThreads(count);
		// Writes the failure to the test log with the flag false, after the shared state has been
		// updated.
		sendMessage(getLanguage("san_cxyc"),false,2);
	}

	/**
	 * 获取将要下载的文件的各线程情况
	 */

	public void getDonwloadInfos() {
		OTSLog.i("111--", "多线程测试，下载前计算下载各个线程的下载量", HttpActivity.uuid1);
		// Ranges are inclusive, and the last one takes the remainder. For example, fileLength 10
		// and count 3 give block 3 and the ranges 0-2, 3-5 and 6-9.
		int block = fileLength / count;
		for (int i = 0; i < count; i++) {
			DownloadInfo info = new DownloadInfo();
			int startPos = i * block;
			int endPos;
			if (i == count - 1) {
				endPos = fileLength - 1;
			} else {
				endPos = (i + 1) * block - 1;
			}
			info.startPos = startPos;
			info.endPos = endPos;
			// amount is added to startPos both in the Range header and in the file seek, so it
			// acts as a resume offset. It starts at 0 here.
			info.amount = 0;
			info.index = i;
			this.downloadInfos.add(info);
		}
	}

	/**
	 * 具体分配为各线程下载
	 */
	public void doDownload() {
		OTSLog.i("111--", "下载线程数为"+downloadInfos.size()+",准备开启下载线程", HttpActivity.uuid1);
		// Each thread is also added to testObj.threads, the same list the single path uses.
		for (DownloadInfo info : downloadInfos) {
			DownloadThread downloadThread = new DownloadThread(info,testObj, this);
			downloadThread.start();
			testObj.threads.add(downloadThread);
		}
	}

	/**
	 * 单线程下载
	 */

	private void doSingleDown(Object objConn) {
		OTSLog.i("111--", "下载线程数为1，准备开启下载线程", HttpActivity.uuid1);
		SingleDownloadThread downloadThread = new SingleDownloadThread(testObj,objConn,this);
		downloadThread.start();
		testObj.threads.add(downloadThread);
	}

	/**
	 * Downloads one DownloadInfo range over its own connection. Its save mode is chosen from
	 * TestSettings.getSavefile().
	 */
	class DownloadThread extends ServiceTestBaseThread implements
			ServiceHttpWriteFileInterface {
		private HttpURLConnection conn;
		private long startTime = 0;
		public DownloadInfo info;
		private Downloader downloader;
		public DownloadThread(DownloadInfo info,
				ServiceTestBaseObject testObj, Downloader downfile) {
			super(testObj);
			this.info = info;
			this.downloader = downfile;
		}

		@Override
		public void run() {
			try {
				startTime = System.currentTimeMillis();
				// Reads the outer url field, which holds the last redirect target once ini has
				// finished.
				URL u = new URL(url);
				System.setProperty("http.keepAlive", "false");
				conn = (HttpURLConnection) u.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				// For the range 3-5 with amount 0, this sends "bytes=3-5".
				conn.setRequestProperty("Range", "bytes="+ (info.startPos + info.amount) + "-"+ info.endPos);
				conn.connect();			
			
				OTSLog.i("111--", "多线程测试，线程"+getName()+",下载字节范围：("
						+ info.startPos + "-" + info.amount + ")",HttpActivity.uuid1);
				
				InputStream is = conn.getInputStream();
				long lenInZeroStartTime = 0;
				boolean isFirstZero = true;
				// 1 writes directly, 2 passes batches to writer threads, and any other value
				// discards the data. The single path maps 0, 1 and 2 differently.
				if (TestSettings.getSavefile() == 1) {
					OTSLog.i("111--", "多线程异步下载开始，不起线程保存文件",HttpActivity.uuid1);
					saveDown(is, lenInZeroStartTime, isFirstZero);
				} else if (TestSettings.getSavefile() == 2) {
					OTSLog.i("111--", "多线程异步下载开始，起线程保存文件", HttpActivity.uuid1);
					asyDown(is);
				} else {
					OTSLog.i("111--", "多线程下载开始，不保存文件", HttpActivity.uuid1);
					noSaveDown(is, lenInZeroStartTime, isFirstZero);
				}
				// finishSingleThread is called on both success and failure. downloadFinish is
				// called only on success.
				ServiceTestFactory.getInstance().finishSingleThread();
				downloader.downloadFinish();
				OTSLog.i("111--", "多线程下载正常结束", HttpActivity.uuid1);
			} catch (Exception e) {
				HttpActivity.businessProcess = "1130";
				HttpActivity.testProcess = "200";
				OTSLog.i("111--", "多线程下载时，出现异常：" + e.getMessage(), HttpActivity.uuid1);
				e.printStackTrace();
				// Passes count, the total number of threads, not info.index, as the failed thread
				// id.
				ServiceTestFactory.getInstance().setFailedThread(count);
				ServiceTestFactory.getInstance().setSchedule99(false);
				ServiceTestFactory.getInstance().finishSingleThread();
			}finally{
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			}

		}
		
		/**
		 * Reads and discards the data while counting bytes. Its two timing arguments are working
		 * variables for the stall check.
		 */
		public void noSaveDown( InputStream is,
				long lenInZeroStartTime,
				boolean isFirstZero) throws IOException {
			int len ;
			byte[] buffer = new byte[TestSettings.getBuffersize()];
			// 如果是不保存，直接丢弃数据
			while (true) {
				len = is.read(buffer);
				// A read ends the loop at end of stream, on stopThread, or when the factory
				// reports that the test is finished. The flags are checked only between reads.
				if (len == -1 || isStop
						|| ServiceTestFactory.getInstance().isFinish() ) {
					break;
				} else {
					// The first empty read records the time. Later empty reads call isReadTimeout,
					// which throws once the stall exceeds 30 s. Any non-empty read resets the
					// timer.
					if (len == 0) {
						if (isFirstZero) {
							lenInZeroStartTime = System.currentTimeMillis();
							isFirstZero = false;
						}
						isReadTimeout(lenInZeroStartTime);

					} else { // 第一个包的时延测试
						// The delay is measured from this thread's startTime, so it includes this
						// thread's own connection setup.
						if (!isFirst) {
							isFirst = true;
							long firstTime = System.currentTimeMillis()- startTime;
							Message msg = new Message();
							msg.what = 4;
							msg.obj = firstTime;
							h.sendMessage(msg);
						}
						lenInZeroStartTime = 0;
						isFirstZero = true;
					}
				}
				
				// Empty reads are reported too, as 0. The terminating read is not reported.
				ServiceTestFactory.getInstance().setSendOrGetBytes(len);
			}
			is.close();
	
		}
		public void saveDown( InputStream is,
				long lenInZeroStartTime, boolean isFirstZero)
				throws FileNotFoundException, IOException {
			int len ;
			// "rwd" makes every write reach the device synchronously. The file is created if
			// missing.
			RandomAccessFile raf = new RandomAccessFile(localFilePath, "rwd");
			try {
				// Each thread writes at its own offset, so ranges land in place regardless of
				// which thread finishes first.
				raf.seek(info.startPos + info.amount);
				// 将下载的内容保存到文件中
				byte[] buffer = new byte[TestSettings.getBuffersize()];
				while (true) {
					len = is.read(buffer);
					if (len == -1 || isStop
							|| ServiceTestFactory.getInstance().isFinish() ) {
						break;
					} else {
						if (len == 0) {
							if (isFirstZero) {
								lenInZeroStartTime = System.currentTimeMillis();
								isFirstZero = false;
							}
							isReadTimeout(lenInZeroStartTime);

						} else { // 第一个包的时延测试
							if (!isFirst) {
								isFirst = true;
								long firstTime = System.currentTimeMillis()- startTime;
								Message msg = new Message();
								msg.what = 4;
								msg.obj = firstTime;
								h.sendMessage(msg);
							}
							lenInZeroStartTime = 0;
							isFirstZero = true;
						}
						raf.write(buffer, 0, len);
					}
					ServiceTestFactory.getInstance().setSendOrGetBytes(len);
				}
				// The input stream is closed only on a normal exit, while raf is closed on every
				// path.
				is.close();
			} finally {
				raf.close();
			}
			
		}

		/**
		 * Each read is wrapped in a one-entry map from buffer to length. A fresh buffer is
		 * allocated after every read because queued maps still point at their arrays.
		 */
		public void asyDown(InputStream is) throws FileNotFoundException,
				IOException, InterruptedException {
				RandomAccessFile raf = new RandomAccessFile(localFilePath, "rwd");
				raf.seek(info.startPos + info.amount);

				// 将下载的内容保存到文件中
				// 重新定义buffer数组，并发情况会出现数据覆盖的情况
				byte[] buffer = new byte[TestSettings.getBuffersize()];
				int len ;
				long haveRead = 0;
				// The threshold below is 1024*1024*4*0.75 = 3,145,728 bytes, the same 3 MiB used
				// by singleAsyDown.
				Map<byte[], Integer> bufferlist = new HashMap<byte[], Integer>();
				while (true) {
					len = is.read(buffer);
					if (len == -1 || isStop
							|| ServiceTestFactory.getInstance().isFinish() ) {
						break;
					} else {
						if (len != 0) {
							if (!isFirst) {
								isFirst = true;
								long firstTime = System.currentTimeMillis()- startTime;
								Message msg = new Message();
								msg.what = 4;
								msg.obj = firstTime;
								h.sendMessage(msg);
							}
						}
					}
					// Empty reads are counted and queued as zero-length entries. This path has no
					// stall timeout.
					ServiceTestFactory.getInstance().setSendOrGetBytes(len);
					bufferlist = new HashMap<byte[], Integer>();
					bufferlist.put(buffer, len);
					haveRead = haveRead + len;

					// 缓存数据，累计到一定量后交给写文件线程
					if (haveRead >= 1024 * 1024 * 4 * 0.75) {
						if (iswritefile) {
							bufferArrayList.add(bufferlist);
						} else {
							bufferArrayList.add(bufferlist);

							haveRead = 0;
							iswritefile = true;
							bufferArrayList2.addAll(bufferArrayList);
							bufferArrayList.clear();
							ServiceHttpWriteFileMultableThread writeFile = new ServiceHttpWriteFileMultableThread(
									bufferArrayList2, raf, this);
							writeFile.start();
						}
					} else {
						bufferArrayList.add(bufferlist);
					}
					 buffer = new byte[TestSettings.getBuffersize()];
				}
				 // Waits for the running writer to reset the flag. The leftover batch then goes to
				 // one more writer, and this method returns without waiting for it.
				 while (iswritefile) {
					 sleep(20);
				 }
				 
				if (!bufferArrayList.isEmpty()) {
					ServiceHttpWriteFileMultableThread writeFile = new ServiceHttpWriteFileMultableThread(
							bufferArrayList, raf, this);
					writeFile.start();
				}
		}

		// Set by this thread and reset by the writer thread.
		volatile boolean iswritefile = false;
		/**
		 * Reads collected since the last hand-off. bufferArrayList2 is the list the current writer
		 * drains before it calls writeFinish.
		 */
		ArrayList<Map<byte[], Integer>> bufferArrayList = new ArrayList<Map<byte[], Integer>>();
		ArrayList<Map<byte[], Integer>> bufferArrayList2 = new ArrayList<Map<byte[], Integer>>();

		@Override
		public String getPack() {
			return null;
		}

		@Override
		public void stopThread() {
			// Only sets the flag. A blocked read continues until it gets data or hits the 20 s
			// read timeout.
			isStop = true;
		}

		@Override
		public void writeFinish() {
			// What was queued while the writer ran stays for the next one.
			bufferArrayList2.clear();
			iswritefile = false;
		}

	}

	/**
	 * Downloads the whole body over the connection that ini already opened. Which source is used
	 * depends on the runtime type of objConn.
	 */
	class SingleDownloadThread extends ServiceTestBaseThread implements ServiceHttpWriteFileInterface {
		private Downloader downloader;
		private HttpURLConnection urlConn;
		private HttpResponse response;
		public SingleDownloadThread(ServiceTestBaseObject testObj,Object objConn,Downloader downloader) {
			super(testObj);
			// If objConn is neither type, both sources stay null. The first read then throws, and
			// the error is reported as "1130".
			if(objConn instanceof HttpURLConnection){
				this.urlConn = (HttpURLConnection) objConn;
			}else if(objConn instanceof HttpResponse){
				this.response = (HttpResponse) objConn;
			}			
			this.downloader = downloader;
		}

		@Override
		public void run() {
			OTSLog.i("111--", "进入单线程下载线程", HttpActivity.uuid1);
			
			long lenInZeroStartTime = 0;
			boolean isFirstZero = true;
			// 0 discards, 2 passes batches to writer threads, and 1 writes synchronously. Any
			// other value starts no transfer and reports nothing.
			if (TestSettings.getSavefile() == 0) {
				OTSLog.i("111--", "单线程（文件不保存），下载开始", HttpActivity.uuid1);
				singleNoSavaDown(lenInZeroStartTime, isFirstZero);
			} else if (TestSettings.getSavefile() == 2) {
				OTSLog.i("111--", "单线程（文件异步保存），下载开始", HttpActivity.uuid1);
				singleAsyDown();
			}
			else if (TestSettings.getSavefile() == 1) {
				OTSLog.i("111--", "单线程（文件同步保存），下载开始", HttpActivity.uuid1);
				singleSaveDown(lenInZeroStartTime, isFirstZero);
			}
		}

		

		public void singleSaveDown(long lenInZeroStartTime, boolean isFirstZero) {
			File resultFile = null;
			FileOutputStream outStream = null;
			 InputStream inStream = null;
			try {
				resultFile = new File(localFilePath);
				// An existing file is replaced with an empty one. Otherwise FileOutputStream
				// creates it.
				if (resultFile.exists()) {
					resultFile.delete();
					resultFile.createNewFile();
				}
				// urlConn is checked last, so it would win if both were set. The constructor sets
				// only one of them.
				if(response != null){
					inStream = response.getEntity().getContent();
				}
				if(urlConn != null){
					inStream = urlConn.getInputStream();
				}
				outStream = new FileOutputStream(resultFile);
				byte[] buffer = new byte[TestSettings.getBuffersize()];
				int len = 0;
				while (true) {
					len = inStream.read(buffer);
					if (len == -1 || isStop
							|| ServiceTestFactory.getInstance().isFinish() ) {
						break;
					} else {
						if (len == 0) {
							if (isFirstZero) {
								lenInZeroStartTime = System.currentTimeMillis();
								isFirstZero = false;
							}
							isReadTimeout(lenInZeroStartTime);

						} else { // 第一个包的时延测试
							if (!isFirst) {
								isFirst = true;
								long firstTime = System.currentTimeMillis()- pingTime;
								OTSLog.i("111--", "====首包时延=======" + firstTime,HttpActivity.uuid1);
								Message msg = new Message();
								msg.what = 4;
								msg.obj = firstTime;
								h.sendMessage(msg);
							}
							lenInZeroStartTime = 0;
							isFirstZero = true;
						}
						outStream.write(buffer, 0, len);
					}
					ServiceTestFactory.getInstance().setSendOrGetBytes(len);
				}
				// Presetting finishCount to count - 1 makes downloadFinish reach count. With count
				// 1, it goes 0 → 1 → reset to 0.
				testObj.setStopThreads(count);
				downloader.finishCount = count -1;
				downloader.downloadFinish();
				OTSLog.i("111--",
						"单线程（文件同步保存），下载正常完成，线程名称：" + this.getName(), HttpActivity.uuid1);
			} catch (Exception e) {
				HttpActivity.businessProcess = "1130";
				HttpActivity.testProcess = "200";
				OTSLog.i("111--", "单线程（文件同步保存），下载过程出现异常" + e.getMessage(), HttpActivity.uuid1);
				e.printStackTrace();
				ServiceTestFactory.getInstance().setFailedThread(count);
				ServiceTestFactory.getInstance().setSchedule99(false);
				testObj.setStopThreads(count);
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The HttpURLConnection is closed here on every path. A redirect response has no
				// such step.
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
		}

		/**
		 * Uses the same batching as asyDown, with ServiceHttpWriteFileThread appending to one
		 * FileOutputStream. The threshold is 1024*1024*3 = 3,145,728 bytes.
		 */
		public void singleAsyDown() {
			 InputStream inStream = null;
			FileOutputStream outStream = null;
			File resultFile = null;
			try {
				resultFile = new File(localFilePath);
				if (resultFile.exists()) {
					resultFile.delete();
					resultFile.createNewFile();
				}
				if(response != null){
					inStream = response.getEntity().getContent();
				}
				if(urlConn != null){
					inStream = urlConn.getInputStream();
				}
				outStream = new FileOutputStream(resultFile);
				// 将下载的内容保存到文件中
				// 重新定义buffer数组，并发情况会出现数据覆盖的情况
				byte[] buffer = new byte[TestSettings.getBuffersize()];
				int len = 0;
				long haveRead = 0;
				Map<byte[], Integer> bufferlist = new HashMap<byte[], Integer>();
				while (true) {
					len = inStream.read(buffer);
					if (len == -1 || isStop
							|| ServiceTestFactory.getInstance().isFinish() ) {
						break;
					} else {
						if (len != 0) {
							if (!isFirst) {
								isFirst = true;								
								long firstTime = System.currentTimeMillis() - pingTime;
								OTSLog.i("111--", "====首包时延======="+ (firstTime), HttpActivity.uuid1);
								Message msg = new Message();
								msg.what = 4;
								msg.obj = firstTime;
								h.sendMessage(msg);
							}
						}
					}
					bufferlist = new HashMap<byte[], Integer>();
					bufferlist.put(buffer, len);
					ServiceTestFactory.getInstance().setSendOrGetBytes(len);
					haveRead = haveRead + len;

					// 缓存数据，累计到一定量后交给写文件线程
					if (haveRead >= 1024 * 1024 * 3) {
						if (iswritefile) {
							bufferArrayList.add(bufferlist);
						} else {
							bufferArrayList.add(bufferlist);
							haveRead = 0;

							iswritefile = true;
							bufferArrayList2.addAll(bufferArrayList);
							bufferArrayList.clear();
							ServiceHttpWriteFileThread writeFile = new ServiceHttpWriteFileThread(
									bufferArrayList2, outStream, this);
							writeFile.start();
						}
					} else {
						bufferArrayList.add(bufferlist);
					}
					 buffer = new byte[TestSettings.getBuffersize()];
				}

				while (iswritefile) {
					sleep(20);
				}

				// The last batch is written by a thread this method does not wait for. outStream
				// is closed in this method only on failure.
				if (!bufferArrayList.isEmpty()) {
					ServiceHttpWriteFileThread writeFile = new ServiceHttpWriteFileThread(
							bufferArrayList, outStream, this);
					writeFile.start();
				}
				testObj.setStopThreads(count);
				downloader.finishCount = count -1;
				downloader.downloadFinish();
				OTSLog.i("111--",
						"单线程（文件异步保存），下载正常完成，线程名称：" + this.getName(), HttpActivity.uuid1);

			} catch (Exception e) {
				HttpActivity.businessProcess = "1130";
				HttpActivity.testProcess = "200";
				OTSLog.i("111--", "单线程（文件异步保存），下载出现异常" + e.getMessage(), HttpActivity.uuid1);
				e.printStackTrace();
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				ServiceTestFactory.getInstance().setSchedule99(false);
				ServiceTestFactory.getInstance().setFailedThread(count);
				testObj.setStopThreads(count);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Any earlier file is deleted and no new one is created. Bytes are only counted.
		 */
		public void singleNoSavaDown(long lenInZeroStartTime,
				boolean isFirstZero) {
			File resultFile = null;
			InputStream inStream = null;
			try {
				resultFile = new File(localFilePath);
				if (resultFile.exists()) {
					resultFile.delete();
				}
				if(response != null){
					inStream = response.getEntity().getContent();
				}
				if(urlConn != null){
					inStream = urlConn.getInputStream();
				}
				byte[] buffer = new byte[TestSettings.getBuffersize()];
				int len = 0;
				while (true) {
					len = inStream.read(buffer);
					if (len == -1 || isStop
							|| ServiceTestFactory.getInstance().isFinish() ) {
						break;
					} else {
						if (len == 0) {
							if (isFirstZero) {
								lenInZeroStartTime = System.currentTimeMillis();
								isFirstZero = false;
							}
							isReadTimeout(lenInZeroStartTime);
						} else {
							if (!isFirst) {
								isFirst = true;
								long firstTime = System.currentTimeMillis()- pingTime;
								OTSLog.i("111--", "====首包时延=======" + firstTime,HttpActivity.uuid1);
								Message msg = new Message();
								msg.what = 4;
								msg.obj = firstTime;
								h.sendMessage(msg);
							}
							lenInZeroStartTime = 0;
							isFirstZero = true;
						}

						// Counted inside the else branch, so empty reads add 0 and the
						// end-of-stream read is not counted.
						ServiceTestFactory.getInstance().setSendOrGetBytes(len);
					}
				}
				testObj.setStopThreads(count);
				downloader.finishCount =count -1;
				downloader.downloadFinish();
				OTSLog.i("111--",
						"单线程（文件不保存）下载正常结束，线程名称：" + this.getName(), HttpActivity.uuid1);
			} catch (Exception e) {
				HttpActivity.businessProcess = "1130";
				HttpActivity.testProcess = "200";
				OTSLog.i("111--", "单线程（文件不保存），下载过程出现异常" + e.getMessage(), HttpActivity.uuid1);
				e.printStackTrace();
				ServiceTestFactory.getInstance().setSchedule99(false);
				ServiceTestFactory.getInstance().setFailedThread(count);
				testObj.setStopThreads(count);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public String getPack() {
			return null;
		}

		@Override
		public void stopThread() {
			isStop = true;
		}
		// Set by this thread and reset by the writer thread.
		volatile boolean iswritefile = false;

		ArrayList<Map<byte[], Integer>> bufferArrayList = new ArrayList<Map<byte[], Integer>>();
		ArrayList<Map<byte[], Integer>> bufferArrayList2 = new ArrayList<Map<byte[], Integer>>();

		@Override
		public void writeFinish() {
			// What was queued while the writer ran stays for the next one.
			bufferArrayList2.clear();
			iswritefile = false;
		}
	}

	private void sendMessage(String s, boolean b, int serverOrClient) {
		ServiceTestFactory.sendLog(s, b, serverOrClient);
	}

	@Override
	public synchronized void downloadFinish() {
		finishCount++;
		if(finishCount == count){
			finishCount = 0;
		}
	}

	/**
	 * 分析URLConnection，提取文件名称
	 *
	 * @param conn
	 */  
	private void getFilePath(HttpURLConnection conn) {
		
		// "f.zip?x=1" becomes "f.zip" because its extension ".zip?x=1" is longer than 5 and
		// contains "?". "f.zip" is kept as is. A query after "html" or "shtml" clears the name,
		// and a name without a dot keeps its query.
		String fileurl = conn.getURL().toString();
		String fileName = fileurl.substring(fileurl.lastIndexOf("/") + 1);
		if (fileName.lastIndexOf(".") > 0) {
			String extName = fileName.substring(fileName.lastIndexOf("."));
			if (extName != null && extName.length() > 5) {
				if (extName.length() > 5 && extName.indexOf("?") != -1) {
					if (extName.substring(1).startsWith("shtml")|| extName.substring(1).startsWith("html")) {
						fileName = null;
					} else {
						int start = fileName.indexOf(extName);
						String preString = fileName.substring(0, start);
						String endString = extName.substring(0,extName.indexOf("?"));
						fileName = preString + endString;
					}
				}
			}

		}
		if (fileName == null) {
			// 如果没有找到文件名称,尝试获取实体头上的文件名称
			fileName = conn.getHeaderField("Content-Disposition");
			if(fileName!=null&&fileName.indexOf("filename") >=0){
				try {
					fileName = URLDecoder.decode(fileName.substring(fileName.indexOf("filename")+10,fileName.length()-1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					OTSLog.i("111--", "getfilePath方法出异常"+e.toString(), HttpActivity.uuid1);
					e.printStackTrace();
					fileName = null;
				}
			}
		}
		
		if (fileName != null) {
			// Keeps only the text after the last '/' or '\', so decoded names cannot add
			// directories under tempPath. "." and ".." become null.
			fileName = lastPathSegment(fileName);
		}
		
		if(fileName != null && fileName.length() > 60){
			fileName = fileName.substring(fileName.length() -10); 
		}

		// A null name is concatenated as the text "null", so the path then ends in "null".
		localFilePath = tempPath + File.separator + fileName;
	}

	/**
	 * For example, "a/b\\c.zip" gives "c.zip", and a name with no separator is returned unchanged.
	 */
	private static String lastPathSegment(String name) {
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1);
		if (base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	void isReadTimeout(long lenInZeroStartTime) throws IOException {
		// Throws once more than 30,000 ms have passed since the first empty read. Each caller's
		// catch block then assigns "1130" to businessProcess in place of "1106".
		if (System.currentTimeMillis() - lenInZeroStartTime > 1000 * 30) {
			HttpActivity.businessProcess = "1106";
			HttpActivity.testProcess = "200";
			throw new IOException("文件读取长度一直为0的时间是否超过10秒");
		}
	}

	/**
	 * Passes the key and format arguments to HttpActivity's language lookup. The san_ keys used in
	 * this class are resolved there.
	 */
	public static String getLanguage(String key, final Object... param) {
		return HttpActivity.getLanguage(key, param);
	}
	/**
	 * 根据定义的名称直接获得语言包的名称
	 */
	public static String getLanguage(String key) {
		return HttpActivity.getLanguage(key);
	}
}
