package com.valnetec.analyse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetworkUtils {

    /**
     * Returns the literal "none" or "wifi" (callers compare them with ==), or the lower-case name
     * of another connected network type, such as "mobile".
     */
    public static String getNetworkState() {
        Context context = AppInfo.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String name = info.getTypeName();
        return name == null ? "mobile" : name.toLowerCase(Locale.US);
    }
}
