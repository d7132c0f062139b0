/*
 * Stand-in for the publisher's update check VersionTask (not part of this project): it reads the
 * installed version and asks the publisher's update service for a newer one. That service is not
 * part of this project either, so the stand-in finds no newer version and tells the VersionHandler so.
 */
package com.chukong.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class VersionTask {
    static final int MSG_UP_TO_DATE = 0;

    private final String installedVersion;
    private final VersionHandler handler;

    /** The installed version name, or null when the package cannot be read. */
    public static String getVersionInstall(Context context, String gameId, String channelId, boolean debug) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            System.out.println("update check: game " + gameId + ", channel " + channelId + ", installed " + version);
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public VersionTask(String installedVersion, Activity activity, VersionHandler handler) {
        this.installedVersion = installedVersion;
        this.handler = handler;
    }

    public void execute() {
        handler.obtainMessage(MSG_UP_TO_DATE, installedVersion).sendToTarget();
    }
}
