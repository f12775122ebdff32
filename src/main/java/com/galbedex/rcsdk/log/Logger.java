package com.galbedex.rcsdk.log;

import android.util.Log;

/**
 * SDK log. The one instance is reached as Logger.instance, Logger.instance(), Logger.get() or
 * Logger.getInstance().
 */
public class Logger {
    private static final String TAG = "RCSDK";

    public static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public static Logger get() {
        return instance;
    }

    public static Logger instance() {
        return instance;
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }
}
