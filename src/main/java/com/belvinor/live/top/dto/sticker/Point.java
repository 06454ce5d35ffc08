/*
 * Serializable pair of int x and y values. Both default to 0, so an unset Point reads as (0, 0).
 */
package com.belvinor.live.top.dto.sticker;

import java.io.Serializable;

public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
