package com.sylarix.lib;

import android.app.Activity;
import android.content.Intent;

/**
 * One video ad SDK as SylarixVideoAd drives it: registered under name(), handed the activity's
 * lifecycle once initialized, asked to load, check and show a video. It reports back through the
 * listener that SylarixVideoAd sets.
 */
public interface ISylarixAd
{
    String name();

    boolean initialized();

    void requestVideo(String placement);

    boolean hasVideo(String placement);

    void display(String placement);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void log(String message);

    void setListener(ISylarixAdListener listener);

    boolean onBackPressed();
}
