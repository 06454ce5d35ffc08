/*
 * A serializable bean of five unread counters, each a long with a plain getter and setter. A new
 * instance reports zero for every counter until its setters are called.
 */
package com.belvinor.live.top.dto.message;

import java.io.Serializable;

public class MessageCaution implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The setters do no range check, so negative values are stored exactly as given.
	 */
	private long unreadComments;
	private long unreadCrowdsources;
	private long unreadFavours;
	private long unreadFriends;
	private long unreadPartys;
	
	public long getUnreadComments() {
		return unreadComments;
	}
	public void setUnreadComments(long unreadComments) {
		this.unreadComments = unreadComments;
	}
	public long getUnreadCrowdsources() {
		return unreadCrowdsources;
	}
	public void setUnreadCrowdsources(long unreadCrowdsources) {
		this.unreadCrowdsources = unreadCrowdsources;
	}
	public long getUnreadFavours() {
		return unreadFavours;
	}
	public void setUnreadFavours(long unreadFavours) {
		this.unreadFavours = unreadFavours;
	}
	public long getUnreadFriends() {
		return unreadFriends;
	}
	public void setUnreadFriends(long unreadFriends) {
		this.unreadFriends = unreadFriends;
	}
	public long getUnreadPartys() {
		return unreadPartys;
	}
	public void setUnreadPartys(long unreadPartys) {
		this.unreadPartys = unreadPartys;
	}
}
