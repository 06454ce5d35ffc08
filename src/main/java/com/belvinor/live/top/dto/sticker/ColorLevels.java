/*
 * Serializable bean holding a float gamma and four int bounds: minInput, maxInput, minOutput and
 * maxOutput. Nothing enforces a minimum below its maximum or any range on gamma, and each setter
 * stores its argument unchanged. Unset fields read 0, so a never-filled instance has every bound
 * equal at zero.
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class ColorLevels implements Serializable {

    private static final long serialVersionUID = 1L;

    private float gamma;
    private int minInput;
    private int maxInput;
    private int minOutput;
    private int maxOutput;

    public float getGamma() {
        return gamma;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    public int getMinInput() {
        return minInput;
    }

    public void setMinInput(int minInput) {
        this.minInput = minInput;
    }

    public int getMaxInput() {
        return maxInput;
    }

    public void setMaxInput(int maxInput) {
        this.maxInput = maxInput;
    }

    public int getMinOutput() {
        return minOutput;
    }

    public void setMinOutput(int minOutput) {
        this.minOutput = minOutput;
    }

    public int getMaxOutput() {
        return maxOutput;
    }

    public void setMaxOutput(int maxOutput) {
        this.maxOutput = maxOutput;
    }
}
