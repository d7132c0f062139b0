/*
 * Stand-in for Flurry's FlurryAgent (an analytics SDK, not part of this project): it records the
 * key, the open sessions and the events it is given and logs each on System.out.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    private static boolean logEnabled;
    private static String apiKey;
    private static int sessions;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        System.out.println("flurry: setLogEnabled(" + enabled + ")");
    }

    public static void init(Context context, String key) {
        apiKey = key;
        System.out.println("flurry: init(" + key + ")");
    }

    public static void onStartSession(Context context) {
        sessions++;
        System.out.println("flurry: onStartSession(" + context.getClass().getSimpleName() + "), open " + sessions);
    }

    public static void onEndSession(Context context) {
        sessions--;
        System.out.println("flurry: onEndSession(" + context.getClass().getSimpleName() + "), open " + sessions);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        System.out.println("flurry: logEvent(" + eventId + ", " + parameters + ") key " + apiKey);
    }
}
