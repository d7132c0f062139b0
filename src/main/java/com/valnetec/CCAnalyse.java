/*
 * Keeps all SDK state in static fields: an initialized flag set once by either init path, the
 * sandbox name, the current account, and two analysers made lazily on first use. Lifecycle calls
 * reach the local analyser only after init, but event calls reach the other analyser with no init
 * check at all. Init from an activity reads the manifest meta-data, records the app info, then
 * reports that activity as resumed.
 */
package com.valnetec;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valnetec.analyse.AnalyseLog;
import com.valnetec.analyse.Analyser;
import com.valnetec.analyse.AnalyticsAgent;
import com.valnetec.analyse.AppInfo;
import com.valnetec.analyse.LocalAnalyser;
import com.valnetec.analyse.game.CCAccount;

import java.util.Map;

/**
 * Public face of the analytics SDK; the events go to its analysers.
 */
public class CCAnalyse {
    //sandbox
    private static String sandboxName = "";
    /**
     * Set by initWithIds or initWithContext; once it is set, a second init of either kind is
     * refused and logged.
     */
    private static boolean initialized = false;

    //分析类
    private static Analyser cocoAnalyser = null;
    private static Analyser localAnalyser = null;

    //当前账号
    private static CCAccount account = null;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * initFromManifest
     * 
     * read the app id and channel id from manifest, and then call initWithIds
     * 
     * @param activity meta-data "coco_aid" and "coco_cid" in manifest will be read
     */
    public static void initFromManifest(Activity activity) {
        String cocoId = CCAnalyse.readMetaData(activity, "coco_aid");
        String channelId = CCAnalyse.readMetaData(activity, "coco_cid");
        // readMetaData returns an empty string for a missing key, so a missing app id stops init
        // here, while a missing channel id is still passed on.
        if (cocoId.length() == 0) {
            AnalyseLog.logError("init CCAnalyse failed, coco_id must be defined in AndroidManifest.xml");
            return;
        }

        CCAnalyse.initWithIds(activity, cocoId, channelId);
    }

    /**
     * initWithIds
     * 
     * init CCAnalyse SDK with activity, app id and channel id.
     */
    public static void initWithIds(Activity activity, String cocoId, String channelId) {
        if (initialized) {
            AnalyseLog.logError("Coco Analyse alread init");
            return;
        }

        // Only this activity path reads the sandbox name; initWithContext leaves it at its
        // starting value.
        sandboxName = readMetaData(activity,"coco_sandbox");

        AppInfo.init(activity, cocoId, channelId);

        initialized = true;

        // The flag is set just before this call, so onResume does not return early and the already
        // showing activity is reported as resumed.
        onResume(activity);
    }

    public static String getSandboxName() {
        return sandboxName;
    }

    public static void setDebugMode(boolean debug) {
        AnalyseLog.setDebugMode(debug);
    }

    public static void initContext(Context context, String appId, String channelId) {
        initWithContext(context, appId, channelId);
    }

    public static void initWithContext(Context context, String cocoId, String channelId) {
        if (initialized) {
            AnalyseLog.logError("Coco Analyse alread init");
            return;
        }

        AppInfo.init(context, cocoId, channelId);

        // Unlike initWithIds, no onResume follows, since there is no activity here to report.
        initialized = true;
    }

    public static void onResume(Activity activity) {
        // Calls made before init are dropped, not queued for later.
        if (!initialized) {
            return;
        }

        getLocalAnalyser().onActivityResumed(activity);
    }

    public static void onPause(Activity activity) {
        if (!initialized) {
            return;
        }

        getLocalAnalyser().onActivityPaused(activity);
    }

    public static void onEvent(String eventId, boolean important) {
        // Nothing checks initialized here, so events sent before init still go to the analyser,
        // which is created on this first use.
        getCocoAnalyser().trackEvent(eventId, important);
    }

    public static void onEvent(String eventId, Map<String, Object> params, boolean important) {
        getCocoAnalyser().trackEventWithParams(eventId, "", params, important);
    }

    /**
     * getLocalAnalyser
     * 
     * @return Analyser
     */
    public static Analyser getLocalAnalyser() {
        // Created on the first call and reused by every later call.
        if (localAnalyser == null) {
            localAnalyser = new LocalAnalyser();
        }
        return localAnalyser;
    }

    /**
     * getCocoAnalyser
     * 
     * @return Analyser
     */
    public static Analyser getCocoAnalyser() {
        if (cocoAnalyser == null) {
            cocoAnalyser = new AnalyticsAgent();
        }
        return cocoAnalyser;
    }

    public static String readMetaData(Context c, String key) {
        PackageManager pm = c.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {

                // Any meta-data type is turned into text with toString, so an integer value of 123
                // comes back as "123".
                Object result = appInfo.metaData.get(key);
                if (result == null) {
                    return "";
                }
                return result.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Also reached when the application info or its meta-data bundle is null, or when the
        // package lookup throws.
        return "";
    }

    public static void setAccount(CCAccount ccAccount){
        account = ccAccount;
    }

    public static CCAccount getAccount(){
        return account;
    }
}
