/*
 * Static helpers built on the Sylarix context and GL thread: one queues an input-disable flag for
 * native code, one checks whether an activity can handle an intent, and one reads a manifest
 * metadata string. The last two log failures and fall back to a default result.
 */
package com.sylarix.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

@SuppressLint("MissingPermission")
public class SylarixUtils {

    private static final String TAG = "SylarixLib";
    public static final boolean QA_BUILD = false;
    public static final boolean DEBUG_BUILD = false;
    public static final boolean SUPPORT_BUILD = false;



    public static void disableInput(final boolean disable) {
        // The native call runs later on the GL thread, not on the caller's thread.
        Sylarix.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Sylarix.nativeDisableInput(disable);
            }
        });
    }

    public static boolean isIntentAvailable(Intent intent) {
        boolean result = false;
        try {
            Context context = Sylarix.getContext();
            PackageManager packageManager = context != null ? context.getPackageManager() : null;
            // MATCH_DEFAULT_ONLY counts only activities declaring CATEGORY_DEFAULT, the ones an
            // implicit startActivity can reach.
            if (packageManager != null && packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                result = true;
        } catch (NullPointerException e) {
            Log.e(TAG, "isIntentAvailable, NPE " + e.getMessage());
        }

        return result;
    }



    public static String getMetaString(String key) {
        String value = "";
        try {
            ApplicationInfo ai = Sylarix.getContext().getPackageManager().getApplicationInfo(Sylarix.getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString returns null for an absent key, while any thrown failure, such as
            // null metaData, leaves the empty default.
            value = ai.metaData.getString(key);
        } catch (Throwable e) {
            Logger.logError(TAG + " Exception in getMetaString: " + e.getMessage());
        }
        return value;
    }
}
