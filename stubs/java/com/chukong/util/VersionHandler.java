/*
 * Stand-in for the publisher's update check VersionHandler (not part of this project): it gets the
 * VersionTask's result on the main looper; with no newer version there is no update dialog to show.
 */
package com.chukong.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class VersionHandler extends Handler {
    public VersionHandler(Activity activity) {
        super(activity.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == VersionTask.MSG_UP_TO_DATE)
            System.out.println("update check: " + msg.obj + " is the newest version");
    }
}
