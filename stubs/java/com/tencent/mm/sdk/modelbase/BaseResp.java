// Stand-in for the WeChat SDK's BaseResp: WeChat's answer to a request, with its error code.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
    public String transaction;
}
