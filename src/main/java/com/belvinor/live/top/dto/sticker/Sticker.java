/*
 * Serializable bean for one sticker: an id, a picurl string, frames, width and height, three int
 * codes, a ctime value, and a stickerTopicId with topic text. StickerPackageDetail holds an array
 * of these. All fields are independent, and no setter checks or derives anything.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class Sticker implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stickerId;
    private String picurl;
    private int width;
    private int height;
    private int frames;
    /**
     * overlayType, showLoc and showRatio are bare ints. This class gives them no meaning, and an
     * unset one reads 0.
     */
    private int overlayType;
    private int showLoc;
    private int showRatio;
    private long ctime;
    /**
     * stickerTopicId and topic are set separately, so nothing here keeps them consistent with each
     * other.
     */
    private String stickerTopicId;
    private String topic;

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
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

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getOverlayType() {
        return overlayType;
    }

    public void setOverlayType(int overlayType) {
        this.overlayType = overlayType;
    }

    public int getShowLoc() {
        return showLoc;
    }

    public void setShowLoc(int showLoc) {
        this.showLoc = showLoc;
    }

    public int getShowRatio() {
        return showRatio;
    }

    public void setShowRatio(int showRatio) {
        this.showRatio = showRatio;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getStickerTopicId() {
        return stickerTopicId;
    }

    public void setStickerTopicId(String stickerTopicId) {
        this.stickerTopicId = stickerTopicId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
