/*
 * Writes network-layer messages to the Android log under its own tag.
 */
package com.valnetec.http;

import android.util.Log;

public class NetLogger
{
    private static final String TAG = "CCNet";

    public static void info(String msg)
    {
        Log.i(TAG, msg);
    }

    public static void error(String msg)
    {
        Log.e(TAG, msg);
    }
}
