package com.valnetec.analyse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.valnetec.CCAnalyse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder for app identity, filled by init. All getters return null until init has
 * run. The lazy singleton is created without a lock.
 */
public class AppInfo {
    private Context context;
    private String appId;
    private String channel;
    private String version;
    private String appName;
    /**
     * Built on the first request and kept, so a later init call does not change what is sent.
     */
    private JSONObject commonParams = null;
    private static AppInfo instance = null;
    private Activity activity = null;

    private static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public static boolean hasPermission(String permission) {
        Context context = getContext();
        if (context != null) {
            return (context.getApplicationContext().checkPermission(permission, Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static Activity getActivity() {
        return getInstance().activity;
    }

    public static String getAppId() {
        return getInstance().appId;
    }

    public static String getChannel() {
        return getInstance().channel;
    }

    public static String getVersion() {
        return getInstance().version;
    }

    /**
     * Needs init to have run first, because the package name is read from the stored context.
     */
    public static JSONObject getCommonParams() throws JSONException {
        AppInfo info = getInstance();
        if (info.commonParams == null) {
            info.commonParams = new JSONObject();

            info.commonParams.put("7", info.appId);
            info.commonParams.put("9", info.channel);
            info.commonParams.put("5", "0.1.7");
            info.commonParams.put("48", info.context.getPackageName());
            info.commonParams.put("8", info.version);
            try {
                info.commonParams.put("55", URLEncoder.encode(info.appName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return info.commonParams;
    }

    /**
     * Fields are set before AnalyseConfig.init and DeviceInfo.getCkid read them. The dispatcher
     * init message (0) is posted before the "init" event is tracked. version and appName stay null
     * if the package lookup fails.
     */
    public static void init(Context context, String appId, String channel) {
        AppInfo info = getInstance();

        info.context = context.getApplicationContext(); // an activity would be kept for the process
        info.appId = appId;
        info.channel  = channel;

        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.version = pi.versionName;
            info.appName = pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AnalyseConfig.init(getAppId());

        AnalyseLog.info("init CCAnalyse success, version: 0.1.7, appId:" + info.appId + ", channel: " + info.channel);

        // Builds and caches the device info now, using the context just stored.
        DeviceInfo.getCkid();

        EventDispatcher.post(new TaskMessage(0));
        CCAnalyse.getLocalAnalyser().trackEvent(
                "init",
                true);
    }

    /**
     * The activity is stored before the shared init runs, so the device info built there can
     * include screen metrics.
     */
    public static void init(Activity activity, String appId, String channel) {
        AppInfo info = getInstance();
        info.activity = activity;
        AppInfo.init((Context)activity, appId, channel);
        info.activity = null; // only the device info built in init reads it
    }

}
