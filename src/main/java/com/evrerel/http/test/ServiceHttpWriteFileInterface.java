package com.evrerel.http.test;

public interface ServiceHttpWriteFileInterface {
	/**
	 * Called once the writer has written its queue, or has failed to.
	 */
	public void writeFinish();
}
