package com.sylarix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

/**
 * Process-wide access to the application context, the current game activity, the app's default
 * preferences and the UI and GL (native) threads.
 */
public class Sylarix {

    private static volatile Context mContext = null;
    private static volatile SylarixActivity mActivity = null;

    public static void setApplicationContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static Context getApplicationContext() {
        return mContext;
    }

    // Set by SylarixActivity.onCreate: the activity created last is the current one.
    static void setActivity(SylarixActivity activity) {
        mActivity = activity;
    }

    public static SylarixActivity getActivity() {
        return mActivity;
    }

    /**
     * The app's default preferences file (<package>_preferences), the one SylarixVideoAd.forgetData
     * keeps. Null while no context is set.
     */
    public static SharedPreferences getPreferences() {
        Context context = mContext;
        if (context == null)
            return null;
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static int getSharedPreferencesInt(String key, int defValue) {
        SharedPreferences prefs = getPreferences();
        return prefs != null ? prefs.getInt(key, defValue) : defValue;
    }

    public static void putSharedPreferencesInt(String key, int value) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
            prefs.edit().putInt(key, value).apply();
    }

    public static boolean getSharedPreferencesBool(String key, boolean defValue) {
        SharedPreferences prefs = getPreferences();
        return prefs != null ? prefs.getBoolean(key, defValue) : defValue;
    }

    public static boolean containsSharedPreferencesValue(String key) {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.contains(key);
    }

    public static void removeSharedPreferencesValue(String key) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
            prefs.edit().remove(key).apply();
    }

    /**
     * Posts to the main (UI) thread; returns whether the runnable was posted.
     */
    public static boolean runOnUiThread(Runnable runnable) {
        return new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnGLThread(Runnable runnable) {
        NativeThread.getInstance().post(runnable);
    }

    /**
     * The advertising id stored in the preferences under "AdvertisingId" (as SylarixVideoAd reads
     * it); "" while unknown. AdInfoReceiver.onReceiveAdvId hands it on once it is stored.
     */
    public static String getAdvertisingId() {
        SharedPreferences prefs = getPreferences();
        return prefs != null ? prefs.getString("AdvertisingId", "") : "";
    }

    public static String getSecureAndroidId() {
        Context context = mContext;
        if (context == null)
            return "";
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app's external files folder, under which the game keeps its saves and logs. Null while
     * no context or no external storage is available.
     */
    public static String getExternalStoragePath() {
        Context context = mContext;
        File dir = context != null ? context.getExternalFilesDir(null) : null;
        return dir != null ? dir.getAbsolutePath() : null;
    }

    public static boolean isDebugBuild() {
        return SylarixUtils.DEBUG_BUILD;
    }

    public static native void nativeDisableInput(boolean disable);
}
