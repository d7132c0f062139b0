package com.valnetec;

import android.app.Activity;
import android.content.Context;

import com.valnetec.analyse.AnalyseLog;
import com.valnetec.analyse.CCAnalyse2;

import java.util.Map;

/**
 * Public face of the analytics SDK; the work is done by CCAnalyse2 and its analysers.
 */
public class CCAnalyse {

    public static void setDebugMode(boolean debug) {
        AnalyseLog.setDebugMode(debug);
    }

    public static void initContext(Context context, String appId, String channelId) {
        CCAnalyse2.initWithContext(context, appId, channelId);
    }

    public static void onResume(Activity activity) {
        CCAnalyse2.onResume(activity);
    }

    public static void onPause(Activity activity) {
        CCAnalyse2.onPause(activity);
    }

    public static void onEvent(String eventId, boolean important) {
        CCAnalyse2.getCocoAnalyser().trackEvent(eventId, important);
    }

    public static void onEvent(String eventId, Map<String, Object> params, boolean important) {
        CCAnalyse2.getCocoAnalyser().trackEventWithParams(eventId, "", params, important);
    }
}
