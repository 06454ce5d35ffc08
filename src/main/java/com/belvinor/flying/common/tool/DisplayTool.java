package com.belvinor.flying.common.tool;

import android.content.Context;

public class DisplayTool {

    /**
     * Width of the display in pixels.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
