package com.sylarix.township.lib;

import android.content.Intent;
import android.os.Bundle;

import com.sylarix.lib.NotificationReceiver;
import com.sylarix.lib.SylarixActivity;
import com.sylarix.lib.SylarixVideoAd;

/**
 * The game activity of every store build.
 */
public abstract class GameActivity extends SylarixActivity {
    /**
     * Made by the store build's activity before onCreate (with its ad SDKs and its registration as
     * lifecycle callbacks); this class never replaces it. Null when the build makes none.
     */
    protected SylarixVideoAd mSylarixVideoAd;

    protected abstract SylarixVideoAd initSylarixVideoAd();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SylarixActivity makes this Sylarix's activity.
        super.onCreate(savedInstanceState);
        Misc.onCreate();
        handleActivation(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleActivation(intent);
    }

    /**
     * The ad SDKs get the activity's results, and one may take the back key.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSylarixVideoAd != null)
            mSylarixVideoAd.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (mSylarixVideoAd != null && mSylarixVideoAd.onBackPressed(this))
            return;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    /**
     * A tapped notification or shortcut started or reached the game: the engine learns which.
     */
    private static void handleActivation(Intent intent) {
        if (intent == null)
            return;
        NotificationReceiver.handleActivation(intent);
        SylarixShortcuts.handleActivation(intent);
    }
}
