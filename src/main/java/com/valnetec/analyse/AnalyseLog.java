/*
 * Writes analytics messages to the Android log under one tag; debug and log print only after
 * setDebugMode(true), while info, error and logError always print.
 */
package com.valnetec.analyse;

import android.util.Log;

public class AnalyseLog {
    private static final String TAG = "CCAnalyse";
    /**
     * Starts false, so debug and verbose output stays silent until turned on.
     */
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void debug(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void log(String msg) {
        if (debugMode) {
            Log.v(TAG, msg);
        }
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
