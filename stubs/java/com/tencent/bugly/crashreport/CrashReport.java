/*
 * Stand-in for Bugly's CrashReport (a crash-report SDK, not part of this project): it records the
 * app id, the upload setting and the user id it is given and logs each on System.out.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static String appId;
    private static boolean uploadProcess;
    private static String userId;

    public static class UserStrategy {
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
        }

        /** Whether this process uploads crash reports. */
        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }
    }

    public static void initCrashReport(Context context, String id, boolean isDebug, UserStrategy strategy) {
        appId = id;
        uploadProcess = strategy.uploadProcess;
        System.out.println("bugly: initCrashReport(" + id + ", debug " + isDebug + ", upload process " + uploadProcess + ")");
    }

    /** Called by reflection (AnyAnalytics.setAccount). */
    public static void setUserId(String id) {
        userId = id;
        System.out.println("bugly: setUserId(" + id + ") app " + appId);
    }
}
