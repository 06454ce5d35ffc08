/*
 * A serializable bean for one entry with an id, a media URL, a redirect key, an integer redirect
 * type and a long stime, each with plain accessors. OperInfo holds arrays of these as ads and
 * newbies.
 */
package com.belvinor.live.top.dto.app;

import java.io.Serializable;

public class OperAd implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String mediaurl;
	private String redirectKey;
	/**
	 * Reads 0 when never set, so an unset value cannot be told apart from an explicit 0.
	 */
	private int redirectType;
	private long stime;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMediaurl() {
		return mediaurl;
	}
	public void setMediaurl(String mediaurl) {
		this.mediaurl = mediaurl;
	}
	public String getRedirectKey() {
		return redirectKey;
	}
	public void setRedirectKey(String redirectKey) {
		this.redirectKey = redirectKey;
	}
	public int getRedirectType() {
		return redirectType;
	}
	public void setRedirectType(int redirectType) {
		this.redirectType = redirectType;
	}
	public long getStime() {
		return stime;
	}
	public void setStime(long stime) {
		this.stime = stime;
	}
}
