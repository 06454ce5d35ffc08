package com.belvinor.flying.basic;

/**
 * The framework's AsyncTask: android.os.AsyncTask, whose executors it shares.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
