/*
 * Extends Party with a User, a members array, four long values, a master flag, applyStatus,
 * shareUrl and a Music value. Java serialization writes Party's fields first and then these, so
 * the two classes together make up one serialized object.
 */
package com.belvinor.live.top.dto.party;

import com.belvinor.live.top.dto.user.User;

public class PartyDetail extends Party {

    /**
     * This serialVersionUID is separate from Party's, because each serializable class in an
     * inheritance chain is versioned on its own.
     */
    private static final long serialVersionUID = 1L;

    private User user;
    /**
     * members is stored and returned as the same array reference, so element changes made through
     * either side show up in the other.
     */
    private User[] members;
    /**
     * Here participants is a long, while in Participant a field of the same name is a User array;
     * keep the two apart when mapping data.
     */
    private long participants;
    private long applys;
    private long picnum;
    private long browses;
    private boolean master;
    private int applyStatus;
    private String shareUrl;
    private Music music;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User[] getMembers() {
        return members;
    }

    public void setMembers(User[] members) {
        this.members = members;
    }

    public long getParticipants() {
        return participants;
    }

    public void setParticipants(long participants) {
        this.participants = participants;
    }

    public long getApplys() {
        return applys;
    }

    public void setApplys(long applys) {
        this.applys = applys;
    }

    public long getPicnum() {
        return picnum;
    }

    public void setPicnum(long picnum) {
        this.picnum = picnum;
    }

    public long getBrowses() {
        return browses;
    }

    public void setBrowses(long browses) {
        this.browses = browses;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public int getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(int applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music music) {
        this.music = music;
    }
}
