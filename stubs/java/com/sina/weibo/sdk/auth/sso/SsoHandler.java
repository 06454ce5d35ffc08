// Stand-in for the Weibo SDK's SsoHandler (no Weibo app here): a sign-in answers at once as this device's user.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;

/**
 * A sign-in answers at once as this device's Weibo user, with a token, a numeric uid that stays the same on
 * this device, and an expiry.
 */
public class SsoHandler {

    /** 30 days, in seconds. */
    private static final long TOKEN_LIFETIME = 30L * 24 * 3600;

    private final Activity activity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(WeiboAuthListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("weibo_sso", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE));
            prefs.edit().putString("uid", uid).apply();
        }
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", "weibo-token-" + uid);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
        listener.onComplete(values);
    }

    /**
     * authorize already answered, so there is no pending result to hand on.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
