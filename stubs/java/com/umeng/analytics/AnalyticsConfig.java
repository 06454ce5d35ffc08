// Stand-in for Umeng analytics' AnalyticsConfig: an analytics service, not rebuilt; settings are taken and dropped.
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void setChannel(String channel) {
    }

    public static void enableEncrypt(boolean enable) {
    }
}
