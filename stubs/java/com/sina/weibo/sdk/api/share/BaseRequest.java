// Stand-in for the Weibo SDK's BaseRequest: a request sent to the Weibo app, tagged by its transaction.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

    public String transaction;
}
