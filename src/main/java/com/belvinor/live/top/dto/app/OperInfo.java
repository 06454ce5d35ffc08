/*
 * A serializable bean that groups two OperAd arrays, Classify entries, three RecommendTab arrays
 * and an int limit. Its accessors store and return the arrays as given, so there are no defensive
 * copies and a field that was never set stays null.
 */
package com.belvinor.live.top.dto.app;

import com.belvinor.live.top.dto.common.Classify;
import com.belvinor.live.top.dto.rec.RecommendTab;

import java.io.Serializable;

public class OperInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private OperAd [] ads;
	/**
	 * A primitive int, so it reads 0 rather than null when never set, and the setter accepts any
	 * value.
	 */
	private int maxCreatePartyGkeys;
	private Classify[] musicClassifies;
	private OperAd [] newbies;
	private RecommendTab[] partyTabs;
	/**
	 * tabs and topicTabs have the same types as the fields of the same names in ConfigInfo, but
	 * the two classes hold separate references and nothing here links them.
	 */
	private RecommendTab[] tabs;
	private RecommendTab[] topicTabs;
	
	public OperAd[] getAds() {
		return ads;
	}
	public void setAds(OperAd[] ads) {
		this.ads = ads;
	}
	public int getMaxCreatePartyGkeys() {
		return maxCreatePartyGkeys;
	}
	public void setMaxCreatePartyGkeys(int maxCreatePartyGkeys) {
		this.maxCreatePartyGkeys = maxCreatePartyGkeys;
	}
	public Classify[] getMusicClassifies() {
		return musicClassifies;
	}
	public void setMusicClassifies(Classify[] musicClassifies) {
		this.musicClassifies = musicClassifies;
	}
	public OperAd[] getNewbies() {
		return newbies;
	}
	public void setNewbies(OperAd[] newbies) {
		this.newbies = newbies;
	}
	public RecommendTab[] getPartyTabs() {
		return partyTabs;
	}
	public void setPartyTabs(RecommendTab[] partyTabs) {
		this.partyTabs = partyTabs;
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
}
