/*
 * Holds six string settings and one list of ResourceUrl entries, with no logic beyond storing and
 * returning them. Values come in through the all-argument constructor or the setters and are read
 * back through the getters, with no validation. Because the class is Serializable, serializing an
 * instance also serializes the list and its elements.
 */
package com.evrerel.http.enity;

import java.io.Serializable;
import java.util.List;

/**
 * @类说明	   分布式service实体
 */
public class ResourceBean implements Serializable {
	private String servicetype; //动态资源获取方式
	private String res_entry; //动态资源获取入口
	private String res_url; //动态资源获取url
	private String target_url; //目标URL
	private String url_number; //测试URL数目
	private List<ResourceUrl> service_url; //服务URL列表
	private String service_ip; //服务器IP
	
	
	/**
	 * No-argument form leaves every field null until a setter is called.
	 */
	public ResourceBean() {
		super();
	}
	
	/**
	 * Arguments map one-to-one onto the fields in declaration order. The caller's list reference
	 * is kept, so later changes to that list show through getService_url.
	 */
	public ResourceBean(String servicetype, String res_entry, String res_url,
			String target_url, String url_number,
			List<ResourceUrl> service_url, String service_ip) {
		super();
		this.servicetype = servicetype;
		this.res_entry = res_entry;
		this.res_url = res_url;
		this.target_url = target_url;
		this.url_number = url_number;
		this.service_url = service_url;
		this.service_ip = service_ip;
	}
	public String getServicetype() {
		return servicetype;
	}
	public void setServicetype(String servicetype) {
		this.servicetype = servicetype;
	}
	public String getRes_entry() {
		return res_entry;
	}
	public void setRes_entry(String res_entry) {
		this.res_entry = res_entry;
	}
	public String getRes_url() {
		return res_url;
	}
	public void setRes_url(String res_url) {
		this.res_url = res_url;
	}
	public String getTarget_url() {
		return target_url;
	}
	public void setTarget_url(String target_url) {
		this.target_url = target_url;
	}
	public String getUrl_number() {
		return url_number;
	}
	public void setUrl_number(String url_number) {
		this.url_number = url_number;
	}
	public List<ResourceUrl> getService_url() {
		return service_url;
	}
	/**
	 * Stores the given reference without copying, the same way the constructor does.
	 */
	public void setService_url(List<ResourceUrl> service_url) {
		this.service_url = service_url;
	}
	public String getService_ip() {
		return service_ip;
	}
	public void setService_ip(String service_ip) {
		this.service_ip = service_ip;
	}
	
	
}
