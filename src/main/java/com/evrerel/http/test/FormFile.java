/*
 * Bundles an uploaded file's name, content stream and MIME type, which are fixed at construction
 * and read through getters; the stream is held here, not read or closed.
 */
package com.evrerel.http.test;

import java.io.InputStream;

/**
 * 表单上传的文件
 */
public class FormFile {
	private String filname;
	private InputStream inStream;
	private String contentType;

	public FormFile(String filname, InputStream inStream, String contentType) {
		this.filname = filname;
		this.inStream = inStream;
		this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
	}

	public InputStream getInStream() {
		return inStream;
	}

	public String getContentType() {
		return contentType;
	}
}
