/*
 * Serializable base bean for a user: uid, nick, avatar and gifAvatar strings with frames, width
 * and height, an int gender, signature and authInfo text, and int flagBits and relation.
 * UserDetail and RecommendUser extend it. Participant, PartyApply, PartyDetail, Timeline,
 * TimelineComment, TimelineFavour, FlwResponse and SyncFollowing all hold it, so a field added
 * here travels with every one of them.
 */
package com.belvinor.live.top.dto.user;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uid;
    private String nick;
    private String avatar;
    private String gifAvatar;
    /**
     * frames, width and height repeat the same trio found in UserAvatar. The two classes are not
     * linked, so copying values between them is done by hand.
     */
    private int frames;
    private int width;
    private int height;
    private int gender;
    private String signature;
    private String authInfo;
    /**
     * flagBits is a single int, and this bean defines no masks or meanings for its bits.
     */
    private int flagBits;
    private int relation;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGifAvatar() {
        return gifAvatar;
    }

    public void setGifAvatar(String gifAvatar) {
        this.gifAvatar = gifAvatar;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }

    public int getFlagBits() {
        return flagBits;
    }

    public void setFlagBits(int flagBits) {
        this.flagBits = flagBits;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }
}
