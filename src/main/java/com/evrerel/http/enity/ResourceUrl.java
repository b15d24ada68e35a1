/*
 * Pairs a hop's index with its URL, both as strings; the field names match the service_url keys in
 * the final KPI.
 */
package com.evrerel.http.enity;

import java.io.Serializable;

/**
 * @类说明	   一次跳转的序号和URL
 */
public class ResourceUrl implements Serializable {
	private String url_index; //跳转序号
	private String url; //跳转URL

	public ResourceUrl(String url_index, String url) {
		super();
		this.url_index = url_index;
		this.url = url;
	}
}
