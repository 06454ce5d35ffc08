/*
 * Reports a usable connection from ConnectivityManager's active network: false when the service is
 * missing, when no network is active, or when the active one is not connected.
 */
package com.belvinor.flying.net.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetTool {

    /**
     * Whether the active network is connected.
     */
    public static boolean isCurNetwordAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
