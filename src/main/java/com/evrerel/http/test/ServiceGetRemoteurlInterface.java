/*
 * Callback contract whose two methods each receive a message string from the running test.
 */
package com.evrerel.http.test;

/**
*@description：上下行测试中，此回调接口是用来获取远程url服务器返回结果,和进度百分比提示。
*/
public interface ServiceGetRemoteurlInterface {
	public void remoteUrlDownResult(String msg);
	public void obtainDownloadSize(String msg);
}
