package com.sylarix.lib;

import android.content.Context;

/**
 * Build constants kept as the app's string resources, read by name.
 */
public class GlobalConstants {

    /**
     * The string resource named key, or defValue when there is no context or no such string.
     */
    public static String getString(String key, String defValue) {
        Context context = Sylarix.getContext();
        if (context == null)
            return defValue;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : defValue;
    }
}
