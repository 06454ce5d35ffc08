/*
 * Detects the device by matching "meizu" anywhere in Build.MANUFACTURER or Build.BRAND, ignoring
 * case; a null value counts as no match.
 */
package com.belvinor.flying.other.tool;

import android.os.Build;

public class MeizuTool {

    public static boolean isMeizu() {
        return contains(Build.MANUFACTURER, "meizu") || contains(Build.BRAND, "meizu");
    }

    private static boolean contains(String value, String part) {
        return value != null && value.toLowerCase().contains(part);
    }
}
