/*
 * Serializable bean carrying three floats: saturation, contrast and brightness. The setters apply
 * no range checks, so any float, including NaN or a negative value, is stored as given, and an
 * unset value reads 0.0f.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class ColorControls implements Serializable {

    private static final long serialVersionUID = 1L;

    private float saturation;
    private float contrast;
    private float brightness;

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
