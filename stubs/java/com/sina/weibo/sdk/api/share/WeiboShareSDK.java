// Stand-in for the Weibo SDK's WeiboShareSDK (no Weibo app here): every share answers success.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A share answers success (errCode 0) into the sending activity's intent, where handleWeiboResponse reads it
 * once.
 */
public class WeiboShareSDK {

    private static final String EXTRA_ERR_CODE = "weibo_share_err_code";
    private static final String EXTRA_TRANSACTION = "weibo_share_transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                // Nothing reaches a Weibo app: a success answer is written into the sending
                // activity's own intent, where the Weibo SDK would open the Weibo app and receive
                // its answer in a later intent.
                activity.getIntent().putExtra(EXTRA_ERR_CODE, 0);
                activity.getIntent().putExtra(EXTRA_TRANSACTION, request.transaction);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                intent.removeExtra(EXTRA_ERR_CODE);
                intent.removeExtra(EXTRA_TRANSACTION);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
