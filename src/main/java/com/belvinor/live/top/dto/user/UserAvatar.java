/*
 * Serializable bean with the same avatar, gifAvatar, frames, width and height fields as User, but
 * standing alone without a uid. Neither class converts to the other, so each field must be copied
 * one by one. Unset ints read 0 and unset strings read null.
 */
package com.belvinor.live.top.dto.user;

import java.io.Serializable;

public class UserAvatar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String avatar;
    private String gifAvatar;
    private int frames;
    private int width;
    private int height;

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
}
