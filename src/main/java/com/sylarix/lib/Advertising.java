package com.sylarix.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class Advertising
{
    /**
     * The video ad side of the game activity: registered as the activity's lifecycle callbacks,
     * plus what the ad SDKs ask of the game and the activity events beyond the lifecycle.
     */
    public interface Interface extends Application.ActivityLifecycleCallbacks
    {
        boolean isTestMode();

        boolean isLogEnabled();

        void setImmersiveMode(boolean mode);

        String fillVastTag(String vast);

        String getUserId();

        boolean isPolicyAccepted();

        boolean onBackPressed(Activity activity);

        void onLowMemory();

        void onNewIntent(Intent intent);

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onInstallReferrerReceive(Context context, Intent intent);
    }
}
