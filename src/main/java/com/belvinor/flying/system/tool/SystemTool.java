/*
 * Returns the brand, model and OS release strings exactly as android.os.Build reports them.
 */
package com.belvinor.flying.system.tool;

import android.os.Build;

public class SystemTool {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersin() {
        return Build.VERSION.RELEASE;
    }
}
