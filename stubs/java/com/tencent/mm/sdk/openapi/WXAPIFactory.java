// Stand-in for the WeChat SDK's WXAPIFactory and its IWXAPI (no WeChat app here): a shared message is handed to
// WeChat's package, and every request answers success.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

/**
 * WeChat is taken as installed and answers every request with success, by starting
 * <package>.wxapi.WXEntryActivity; an auth answer carries a code that stays the same on this device.
 */
public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_ERR_CODE = "wxapi_err_code";
    private static final String EXTRA_TRANSACTION = "wxapi_transaction";
    private static final String EXTRA_CODE = "wxapi_auth_code";
    private static final String EXTRA_STATE = "wxapi_auth_state";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                // High enough for sharing to Moments.
                return 0x21020001;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String packageName = context.getPackageName();
                Intent reply = new Intent();
                reply.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
                reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                reply.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                reply.putExtra(EXTRA_TRANSACTION, req.transaction);
                if (req instanceof SendAuth.Req) {
                    reply.putExtra(EXTRA_CODE, "wx-code-" + deviceKey(context));
                    reply.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                }
                if (req instanceof SendMessageToWX.Req) {
                    share((SendMessageToWX.Req) req);
                }
                context.startActivity(reply);
                return true;
            }

            /** Hands the message to WeChat, as a share to its package; with no WeChat on the device it goes nowhere. */
            private void share(SendMessageToWX.Req req) {
                Intent share = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE).setType("text/plain")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("scene", req.scene)
                        .putExtra("title", req.message.title).putExtra("description", req.message.description);
                req.message.mediaObject.addTo(share);
                try {
                    context.startActivity(share);
                } catch (ActivityNotFoundException e) {
                    // taken as sent
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp;
                if (intent.hasExtra(EXTRA_CODE)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                } else {
                    resp = new BaseResp();
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /**
     * A key made once on this device and kept, so that its WeChat user stays the same.
     */
    private static String deviceKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wxapi", Context.MODE_PRIVATE);
        String key = prefs.getString("device_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("device_key", key).apply();
        }
        return key;
    }
}
