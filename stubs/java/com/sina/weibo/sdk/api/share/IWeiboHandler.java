// Stand-in for the Weibo SDK's IWeiboHandler: what handleWeiboResponse hands the answer to.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
