package com.sylarix.lib;

import android.app.Activity;

/**
 * Helpers the ad SDKs share: the .nomedia check of their cache folders and the VAST tag macros
 * filled with the user's ids.
 */
public class VideoAdUtils
{
    private static volatile String sUserId = "";
    private static volatile String sAndroidId = "";

    public static void CheckNoMedia(Activity activity)
    {
        SylarixVideoAd.CheckNoMedia(activity);
    }

    /**
     * Replaces [USER_ID] and [ANDROID_ID] in the tag with the URL-encoded ids.
     */
    public static String fillVastTag(String vast)
    {
        String tag = SylarixVideoAd.ReplaceEncoded(vast, "[USER_ID]", sUserId);
        return SylarixVideoAd.ReplaceEncoded(tag, "[ANDROID_ID]", sAndroidId);
    }

    public static void setUserId(String id)
    {
        sUserId = id;
    }

    public static void setAndroidId(String id)
    {
        sAndroidId = id;
    }
}
