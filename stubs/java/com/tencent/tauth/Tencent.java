// Stand-in for the QQ SDK's Tencent entry point (no QQ app here): every share to QQ or Qzone answers success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Collections;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener);
    }

    private void answer(IUiListener listener) {
        if (listener != null) {
            listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
        }
    }
}
