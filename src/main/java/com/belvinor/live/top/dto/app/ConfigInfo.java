/*
 * Carries application configuration as a serializable bean. Each private field has a plain getter
 * and setter with no validation, so values stay exactly as set, and fields that were never set
 * stay null, zero or false. It nests DNSInfo host names, Official, VersionInfo, ShutInterval
 * entries and RecommendTab arrays, so serializing it also requires those nested types to be
 * serializable.
 */
package com.belvinor.live.top.dto.app;

import com.belvinor.live.top.dto.rec.RecommendTab;

import java.io.Serializable;

public class ConfigInfo implements Serializable{
	/**
	 * Fixed at 1 so the stream class check passes while fields change; changing it makes objects
	 * serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private ShutInterval [] catchIntervals;
	/**
	 * Stays null until set, so callers must check it before reading biz or upcdn.
	 */
	private DNSInfo dns;
	private String galleryUrl;
	private long gifInterval;
	private boolean hideAuthcode;
	private boolean hideMusic;
	private boolean newCameraMode;
	private Official official;
	private String patchurl;
	private String privacyUrl;
	private boolean sharelinkToMoments;
	/**
	 * Plain long values, kept apart from the ShutInterval objects in catchIntervals.
	 */
	private long[] shutInterval;
	private RecommendTab[] tabs;
	private RecommendTab[] topicTabs;
	private VersionInfo version;
	private String [] wsuris;
	
	/**
	 * Returns the stored array itself, so changing its elements changes this object.
	 */
	public ShutInterval[] getCatchIntervals() {
		return catchIntervals;
	}
	public void setCatchIntervals(ShutInterval[] catchIntervals) {
		this.catchIntervals = catchIntervals;
	}
	public DNSInfo getDns() {
		return dns;
	}
	public void setDns(DNSInfo dns) {
		this.dns = dns;
	}
	public String getGalleryUrl() {
		return galleryUrl;
	}
	public void setGalleryUrl(String galleryUrl) {
		this.galleryUrl = galleryUrl;
	}
	public long getGifInterval() {
		return gifInterval;
	}
	public void setGifInterval(long gifInterval) {
		this.gifInterval = gifInterval;
	}
	/**
	 * The "is" prefix follows the JavaBeans rule for boolean getters, so the property is named
	 * hideAuthcode.
	 */
	public boolean isHideAuthcode() {
		return hideAuthcode;
	}
	public void setHideAuthcode(boolean hideAuthcode) {
		this.hideAuthcode = hideAuthcode;
	}
	public boolean isHideMusic() {
		return hideMusic;
	}
	public void setHideMusic(boolean hideMusic) {
		this.hideMusic = hideMusic;
	}
	public boolean isNewCameraMode() {
		return newCameraMode;
	}
	public void setNewCameraMode(boolean newCameraMode) {
		this.newCameraMode = newCameraMode;
	}
	public Official getOfficial() {
		return official;
	}
	public void setOfficial(Official official) {
		this.official = official;
	}
	public String getPatchurl() {
		return patchurl;
	}
	public void setPatchurl(String patchurl) {
		this.patchurl = patchurl;
	}
	public String getPrivacyUrl() {
		return privacyUrl;
	}
	public void setPrivacyUrl(String privacyUrl) {
		this.privacyUrl = privacyUrl;
	}
	public boolean isSharelinkToMoments() {
		return sharelinkToMoments;
	}
	public void setSharelinkToMoments(boolean sharelinkToMoments) {
		this.sharelinkToMoments = sharelinkToMoments;
	}
	public long[] getShutInterval() {
		return shutInterval;
	}
	public void setShutInterval(long[] shutInterval) {
		this.shutInterval = shutInterval;
	}
	public RecommendTab[] getTabs() {
		return tabs;
	}
	public void setTabs(RecommendTab[] tabs) {
		this.tabs = tabs;
	}
	public RecommendTab[] getTopicTabs() {
		return topicTabs;
	}
	public void setTopicTabs(RecommendTab[] topicTabs) {
		this.topicTabs = topicTabs;
	}
	public VersionInfo getVersion() {
		return version;
	}
	public void setVersion(VersionInfo version) {
		this.version = version;
	}
	public String[] getWsuris() {
		return wsuris;
	}
	public void setWsuris(String[] wsuris) {
		this.wsuris = wsuris;
	}
}
