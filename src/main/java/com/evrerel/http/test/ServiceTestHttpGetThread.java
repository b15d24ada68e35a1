/*
 * Worker thread that makes one HTTP GET with an Apache DefaultHttpClient and reads the body in
 * 1024-byte chunks until end of stream or until stopped, adding each chunk's size to the
 * singleton's shared totals. The first read records the ping time. Any exception counts the thread
 * as failed. The finally block then shuts the client down, logs, waits 1.5 s and reports
 * completion through finishSingleThread.
 */
package com.evrerel.http.test;

import com.evrerel.http.HttpActivity;
import com.evrerel.http.util.OTSLog;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServiceTestHttpGetThread extends ServiceTestBaseThread{
	
	private String url = "";
	private DefaultHttpClient httpclient;
	/**
	 * Used only to label this thread in the finish log line.
	 */
	private int number = 0;
	private String TAG = "ServiceTestHttpGetThread";
	

	public ServiceTestHttpGetThread(String path,ServiceTestBaseObject test,int number){
		super(test);
		this.url = path;
		this.number = number;
	}
	

	@Override
	public void run() {
		try {
			httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			// Taken before execute, so the ping time covers the connection, request, response
			// headers and first read.
			long starttime = System.currentTimeMillis();
			boolean setPingTime = false;
			HttpResponse response = httpclient.execute(httpGet);
			// A status other than 200 skips reading without counting a failure; the finally block
			// still runs.
			if(response.getStatusLine().getStatusCode()== 200){
				HttpEntity entity = response.getEntity();
				if (entity != null) {
		             InputStream inputStream = entity.getContent();
		             int size = 1024;
		             byte[] buffer = new byte[size];
		             // isStop is only checked between chunks; stopThread also shuts down the
		             // connection manager so that a read blocked on the socket ends.
		             while(!isStop){
		            	 int length = inputStream.read(buffer);
		            	 // Recorded on the first read even when that read returns -1 for an empty
		            	 // body.
		            	 if(setPingTime == false){
		 					ServiceTestFactory.getInstance().setPingTime(System.currentTimeMillis() - starttime);
		 					setPingTime = true;
		 				}
		            	 // Checked before counting, so the end-of-stream value -1 is never added
		            	 // to the totals.
		            	 if(length == -1){
		            		 break;
		            	 }
		            	 ServiceTestFactory.getInstance().setSendOrGetBytes(length);
		             }
				}
				if (entity != null) {
				    entity.consumeContent();
				} 
			}
			
		} catch (Exception e) {
			// Every exception, including one caused by stopThread closing the socket, counts as a
			// failed thread and logs the same fixed text.
			OTSLog.i(TAG,"java.net.SocketException: Socket closed",HttpActivity.uuid1);
			ServiceTestFactory.getInstance().setFailedThread();
		}finally{
			httpclient.getConnectionManager().shutdown();
			OTSLog.i(TAG,"NO."+this.number+" thread finish",HttpActivity.uuid1);
			try {
				// Delays the completion report by 1500 ms; an interrupt only prints its stack
				// trace before the report goes ahead.
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ServiceTestFactory.getInstance().finishSingleThread();
		}
	}

	@Override
	public String getPack() {
		return null;
	}

	@Override
	public void stopThread() {
		// Shuts the client down before setting the flag, so a blocked read does not wait for
		// another chunk.
		if(httpclient != null){
			httpclient.getConnectionManager().shutdown();
		}
		this.isStop = true;
	}

}
