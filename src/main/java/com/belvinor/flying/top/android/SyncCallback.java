package com.belvinor.flying.top.android;

import com.belvinor.flying.log.Logger;

/**
 * A callback whose call runs on the caller's own thread: the request returns only after the
 * callback has run.
 */
public abstract class SyncCallback<T> implements TopCallback<T> {

    private static final Logger logger = Logger.getInstance("SyncCallback");

    @Override
    public void onFailed(int errorCode, String msg) {
        logger.e("[onFailed]errorCode=" + errorCode + ",msg=" + msg);
    }
}
