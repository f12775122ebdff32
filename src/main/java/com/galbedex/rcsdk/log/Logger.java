/*
 * Keeps one shared instance that writes to the Android log under a single tag. log and info both
 * write at info level.
 */
package com.galbedex.rcsdk.log;

import android.util.Log;

/**
 * SDK log, reached through Logger.getInstance().
 */
public class Logger {
    /**
     * Every level uses this tag, so filtering by it shows all SDK output.
     */
    private static final String TAG = "RCSDK";

    private static final Logger instance = new Logger();

    public static Logger getInstance() {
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
