package com.evrerel.http.test;

/**
 * One thread's byte range of a download; endPos is inclusive.
 */
public class DownloadInfo {
	public int index;
	public int startPos;
	public int endPos;
	public int amount;
}
