package com.belvinor.flying.top.android;

/**
 * Result of a server call: exactly one of the two methods runs, on the main thread.
 */
public interface TopCallback<T> {

    void onSuccess(T result);

    /**
     * errorCode is the server's non-zero code, or TopProxyBase.NET_ERROR when the call did not
     * get a readable answer.
     */
    void onFailed(int errorCode, String msg);
}
