package com.sylarix.lib;

/**
 * Game log messages (each carries its own "[Class] " prefix), handed on to android.util.Log.
 */
public class Logger {

    private static final String TAG = "Sylarix";

    public static void logDebug(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void logError(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void sysInfo(String msg) {
        android.util.Log.i(TAG, msg);
    }
}
