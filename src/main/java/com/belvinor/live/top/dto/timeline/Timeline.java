/*
 * Serializable bean for one timeline entry: an id, a User, a mediaurl and text, frames, width and
 * height, a ctime value, two long counts, a favoured flag, and arrays of TimelineComment and
 * TimelineFavour. TimelineDetail extends it, and TimelineResponse, TopicBox and RecommendUser hold
 * arrays of it. Every field is set on its own, and no setter derives one value from another.
 */
package com.belvinor.live.top.dto.timeline;

import com.belvinor.live.top.dto.user.User;

import java.io.Serializable;

public class Timeline implements Serializable {

    private static final long serialVersionUID = 1L;

    private String timelineId;
    private User user;
    private String mediaurl;
    private String text;
    private int frames;
    private int width;
    private int height;
    private long ctime;
    /**
     * cmtCount and favCount are set apart from the arrays below, so comments.length and
     * favours.length need not equal them.
     */
    private long cmtCount;
    private long favCount;
    /**
     * favoured is a plain boolean, so false covers both a value of false and a value that was
     * never filled in.
     */
    private boolean favoured;
    private TimelineComment[] comments;
    private TimelineFavour[] favours;

    public String getTimelineId() {
        return timelineId;
    }

    public void setTimelineId(String timelineId) {
        this.timelineId = timelineId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getMediaurl() {
        return mediaurl;
    }

    public void setMediaurl(String mediaurl) {
        this.mediaurl = mediaurl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public long getCmtCount() {
        return cmtCount;
    }

    public void setCmtCount(long cmtCount) {
        this.cmtCount = cmtCount;
    }

    public long getFavCount() {
        return favCount;
    }

    public void setFavCount(long favCount) {
        this.favCount = favCount;
    }

    public boolean isFavoured() {
        return favoured;
    }

    public void setFavoured(boolean favoured) {
        this.favoured = favoured;
    }

    public TimelineComment[] getComments() {
        return comments;
    }

    public void setComments(TimelineComment[] comments) {
        this.comments = comments;
    }

    public TimelineFavour[] getFavours() {
        return favours;
    }

    public void setFavours(TimelineFavour[] favours) {
        this.favours = favours;
    }
}
