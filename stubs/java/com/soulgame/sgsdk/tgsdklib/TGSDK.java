/*
 * Stand-in for the Yomob ad SDK (TGSDK): a plain local ad service. initialize accepts any non-empty
 * app id, preloading reports a rewarded video loaded, showing a loaded video reports it shown and
 * then closed with the reward. Nothing is downloaded or drawn.
 */
package com.soulgame.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;

import java.util.HashMap;

public class TGSDK
{
    private static final String TAG = "TGSDK";
    private static final String AD_ID = "tgsdk-award-video";

    private static String sAppId;
    private static ITGADListener sAdListener;
    private static boolean sVideoLoaded;

    public static void initialize(Activity activity, String appId, TGSDKServiceResultCallBack callback)
    {
        Log.d(TAG, "initialize " + appId);
        sVideoLoaded = false;
        if (TextUtils.isEmpty(appId))
        {
            sAppId = null;
            callback.onFailure(activity, "empty app id");
            return;
        }
        sAppId = appId;
        HashMap<String, String> userData = new HashMap<>();
        userData.put("appId", appId);
        callback.onSuccess(activity, userData);
    }

    public static void setADListener(ITGADListener listener)
    {
        sAdListener = listener;
    }

    public static void preloadAd(Activity activity, ITGPreloadListener listener)
    {
        if (sAppId == null)
        {
            listener.onPreloadFailed("", "not initialized");
            return;
        }
        sVideoLoaded = true;
        listener.onPreloadSuccess(AD_ID);
        listener.onAwardVideoLoaded(AD_ID);
    }

    /**
     * The scene is ignored in this stub, whereas the real SDK checks whether an ad is ready for
     * each scene.
     */
    public static boolean couldShowAd(String scene)
    {
        return sAppId != null && sVideoLoaded;
    }

    public static void showAd(Activity activity, String scene)
    {
        Log.d(TAG, "showAd " + scene);
        if (!couldShowAd(scene))
        {
            if (sAdListener != null)
                sAdListener.onShowFailed(scene, AD_ID, "no video loaded");
            return;
        }
        sVideoLoaded = false;
        if (sAdListener != null)
        {
            // Both callbacks fire at once on the caller's thread, with the reward, while the real
            // SDK reports the close only after the video has played.
            sAdListener.onShowSuccess(scene, AD_ID);
            sAdListener.onADClose(scene, AD_ID, true);
        }
    }

    public static void onStart(Activity activity) { Log.d(TAG, "onStart"); }

    public static void onResume(Activity activity) { Log.d(TAG, "onResume"); }

    public static void onPause(Activity activity) { Log.d(TAG, "onPause"); }

    public static void onStop(Activity activity) { Log.d(TAG, "onStop"); }

    public static void onDestroy(Activity activity) { Log.d(TAG, "onDestroy"); }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
