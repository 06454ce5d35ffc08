/*
 * Serializable bean that describes an image layer by a blend mode string, frames, width, height
 * and an image URL.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class Composite implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * blendMode is free text; this class does not restrict it to any set of values.
     */
    private String blendMode;
    /**
     * frames, width and height are stored without checks. Zero is both the default and a value
     * that can be stored, so the two cannot be told apart.
     */
    private int frames;
    private int width;
    private int height;
    private String imageURL;

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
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

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
}
