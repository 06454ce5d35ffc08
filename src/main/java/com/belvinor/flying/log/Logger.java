package com.belvinor.flying.log;

import android.util.Log;

/**
 * Tagged logger over android.util.Log. Debug lines are written only while DEBUG is set; warnings
 * and errors always are.
 */
public class Logger {

    public static boolean DEBUG = true;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(String tag) {
        return new Logger(tag);
    }

    public void d(String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public void d(String msg, Throwable tr) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public void w(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public void e(String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
