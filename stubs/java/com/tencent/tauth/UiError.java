// Stand-in for the QQ SDK's UiError: the code and message of a failed QQ request.
package com.tencent.tauth;

public class UiError {

    public int errorCode;
    public String errorMessage;
}
