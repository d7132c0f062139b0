/*
 * Stand-in for QuickSDK's Sdk (the channel sign-in and billing SDK, not part of this project):
 * init answers through the InitNotifier, exit shows the channel's exit dialog and answers through
 * the ExitNotifier. The stand-in has no channel views, so the lifecycle calls have nothing to follow.
 */
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

public class Sdk {
    private static final Sdk instance = new Sdk();

    public static Sdk getInstance() {
        return instance;
    }

    /** Starts a session with no account signed in. */
    public void init(Activity activity, String productCode, String productKey) {
        System.out.println("quicksdk: init(" + productCode + ")");
        User.getInstance().signedIn = null;
        QuickSDK.answer(() -> {
            if (QuickSDK.getInstance().initNotifier != null)
                QuickSDK.getInstance().initNotifier.onSuccess();
        });
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    /** The channel's exit dialog: confirming answers ExitNotifier.onSuccess, cancelling just closes it. */
    public void exit(Activity activity) {
        System.out.println("quicksdk: exit dialog");
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> {
                    if (QuickSDK.getInstance().exitNotifier != null)
                        QuickSDK.getInstance().exitNotifier.onSuccess();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
