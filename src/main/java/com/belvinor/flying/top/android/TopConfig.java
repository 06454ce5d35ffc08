package com.belvinor.flying.top.android;

/**
 * Identity sent with every server call: the signed-in user and session (null when signed out),
 * and this device and app.
 */
public class TopConfig {

    public static String uid;

    public static String session;

    public static String deviceId;

    public static int deviceType;

    public static String domain;

    public static String appVersion;
}
