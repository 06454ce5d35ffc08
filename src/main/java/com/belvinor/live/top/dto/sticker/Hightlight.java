/*
 * Serializable bean with one float intensity, stored as given and reading 0.0f until it is set.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class Hightlight implements Serializable {

    private static final long serialVersionUID = 1L;

    private float intensity;

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
