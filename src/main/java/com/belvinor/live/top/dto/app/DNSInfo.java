/*
 * A serializable pair of host strings, biz and upcdn, with plain accessors; ConfigInfo holds one
 * of these in its dns field.
 */
package com.belvinor.live.top.dto.app;

import java.io.Serializable;

public class DNSInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String biz;
	private String upcdn;
	
	public String getBiz() {
		return biz;
	}
	public void setBiz(String biz) {
		this.biz = biz;
	}
	public String getUpcdn() {
		return upcdn;
	}
	public void setUpcdn(String upcdn) {
		this.upcdn = upcdn;
	}
}
