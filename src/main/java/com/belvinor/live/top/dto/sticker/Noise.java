/*
 * Serializable bean with a float alpha, a blendMode string and an int size. No setter checks its
 * argument, so any alpha value, or a size of zero or less, is kept as it is.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class Noise implements Serializable {

    private static final long serialVersionUID = 1L;

    private float alpha;
    private String blendMode;
    private int size;

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public String getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(String blendMode) {
        this.blendMode = blendMode;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
