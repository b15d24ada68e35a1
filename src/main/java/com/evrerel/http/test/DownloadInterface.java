/*
 * Callback with the single method downloadFinish, for signalling that a download has ended.
 */
package com.evrerel.http.test;

public interface DownloadInterface {
	public void downloadFinish();
}
