package com.belvinor.flying.system.tool;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageTool {

    /**
     * The versionName of this app's package, or null when it cannot be read.
     */
    public static String getCurrentAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
