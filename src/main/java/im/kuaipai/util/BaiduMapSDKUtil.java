/*
 * Initializes the Baidu map SDK with the application context at most once, recording this in a
 * static flag that callers can query.
 */
package im.kuaipai.util;

import com.baidu.mapapi.SDKInitializer;

import im.kuaipai.app.KuaipaiApp;

public class BaiduMapSDKUtil {
    private static boolean mInitialized = false;

    public static void init() {
        if (!mInitialized) {
            SDKInitializer.initialize(KuaipaiApp.instance().getApplicationContext());
            mInitialized = true;
        }
    }

    public static boolean isInitialized() {
        return mInitialized;
    }
}
