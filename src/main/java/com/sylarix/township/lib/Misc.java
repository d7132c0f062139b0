/*
 * Static helpers for the game's Java side that mostly forward to native code. onCreate records
 * when the activity was created and trims the log directory using limits read from preferences.
 * Other methods cache a few native answers, build a multi-line memory and storage report, handle
 * bit-flagged exit requests on the UI thread, and open the system notification settings for the
 * app. The timestamp, crash flag, jurisdiction, GL-context and ABI fields are process-wide state
 * shared by these methods.
 */
package com.sylarix.township.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.sylarix.lib.ActivityTools;
import com.sylarix.lib.LoadingView;
import com.sylarix.lib.Logger;
import com.sylarix.lib.NativeThread;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Misc {
    /**
     * Zero until onCreate runs. Volatile, so a thread calling getActivityCreateTime sees the
     * latest value.
     */
    private static volatile long          mActivityCreatedTimestamp  = 0;
    /**
     * Set by appCrashed and never reset here. Not volatile, unlike the neighbouring fields.
     */
    private static boolean appCrashed = false;

    /**
     * Three-state cache: -1 not yet asked, 0 false, 1 true. Two threads may both call the native
     * query before either stores its result.
     */
    private static volatile byte chineseJurisdiction                    = -1;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Used when the preferences have no maxLogsSize entry.
     */
    private static final int DEFAULT_MAX_LOGS_SIZE         = 5 * 1024 * 1024;  // 5Mb
    private static final int DEFAULT_MAX_LOGS_NUM          = 20;

    public static void onCreate() {
        {   //Save Activity creation time
            // Stored before the preferences check, so the time is recorded even when init returns
            // early.
            mActivityCreatedTimestamp = System.currentTimeMillis();
        }

        SharedPreferences preferences = Sylarix.getPreferences();

        if (preferences == null) {
            Logger.logError("Can't init: null prefs or context");
            return;
        }

        // The logs path comes from native code. Cleanup is skipped when the path is empty or the
        // directory does not exist yet.
        String dirPath = getPath(PATH_ID_LOGS);
        if (!TextUtils.isEmpty(dirPath)) {
            File dir = new File(dirPath);
            if (dir.exists()) {
                LogHelper.cleanLogDir(dir, preferences.getInt("maxLogsSize", DEFAULT_MAX_LOGS_SIZE),
                        preferences.getInt("maxLogsNum", DEFAULT_MAX_LOGS_NUM));
            }
        }

        Logger.logInfo("BuildMode: RNN");
    }

    public static void appCrashed(){
        appCrashed = true;
    }

    public static boolean didAppCrash() {
        return appCrashed;
    }

    public static boolean IsChineseJurisdiction() {
        // Asks native code once and keeps the answer for later calls.
        if (chineseJurisdiction < 0)
            chineseJurisdiction = (byte) (nativeIsChineseJurisdiction() ? 1 : 0);
        return chineseJurisdiction == 1;
    }

    public static String getLanguage(String predefined){
        String lang = nativeGameLanguage();
        // TextUtils.isEmpty also accepts null, so a null native result falls back to the caller's
        // value.
        if (TextUtils.isEmpty(lang))
            lang = predefined;

        return lang;
    }

    public static String getCityId() {
        String cityId = nativeCityId();
        if (TextUtils.isEmpty(cityId))
            cityId = "n/a";

        return cityId;
    }

    /**
     * Returns at most the first three lines of /proc/meminfo. If reading fails, it returns
     * whatever lines were gathered, possibly an empty string.
     */
    private static String getProcMemInfo(){
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"));
            final int      maxLine = 3;
            int            lineCount = 0;
            String         line;

            // readLine runs before the count is checked, so a fourth line is read and then
            // dropped.
            while ((line = br.readLine()) != null && lineCount < maxLine) {
                sb.append(line).append('\n');
                lineCount++;
            }

            br.close();
        } catch (Exception e) {
            Logger.logError("Can't get meminfo: " + e.toString());
        }

        return sb.toString();

    }

    /**
     * Uses binary units with one decimal and no trailing "B". For example, 1536 gives exp = 1 and
     * 1536 / 1024 = 1.5, so the result is "1.5K". Values below 1024 come back as, for example,
     * "512 B".
     */
    private static String humanReadableSize(long bytes)
    {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // String.format uses the default locale, so the decimal separator can be a comma. The
        // letter index is exp-1 because exp is at least 1 here.
        return String.format("%.1f%s", (double)bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp-1));
    }

    private static String formatMemoryStr(File dir) {
        // Order is usable / free / total space of the volume holding dir.
        return humanReadableSize(dir.getUsableSpace()) + " / "
                + humanReadableSize(dir.getFreeSpace()) + " / "
                + humanReadableSize(dir.getTotalSpace());
    }

    /**
     * Builds one report: meminfo lines, then "Minfo" with available/total/threshold bytes, then
     * "MLimit" with heap MiB/memory class, then data-dir and external-dir space with removable and
     * emulated flags. Without a context, the Minfo and MLimit lines are left out.
     */
    public static String getSysMemInfo(){
        StringBuilder sb = new StringBuilder();

        sb.append(getProcMemInfo());

        Context ctx = Sylarix.getContext();
        if (ctx != null) {
            try {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    sb.append("Minfo: ").append(mi.availMem).append('/')
                            .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mi.totalMem : 0).append('/')
                            .append(mi.threshold).append('\n');
                }

                // Converts bytes to MiB, e.g. 268435456 / 1024 / 1024 = 256.
                sb.append("MLimit: ").append(Runtime.getRuntime().maxMemory() / 1024 / 1024);

                if (am != null) {
                    sb.append('/').append(am.getMemoryClass());
                }

                sb.append('\n');
            } catch (Exception e) {
                Logger.logError("Can't get meminfo2: " + e.toString());
            }
        }

        // Does not need a context, so this line is always present.
        File dir = Environment.getDataDirectory();
        sb.append("DataDir: ");
        if ((dir != null) && dir.exists()) {
            sb.append(formatMemoryStr(dir));
        } else {
            sb.append("unknown");
        }
        sb.append("\n");

        sb.append("ExtDir: ");
        String extPath = Sylarix.getExternalStoragePath();
        if (!(TextUtils.isEmpty(extPath))) {
            dir = new File(extPath);
            if (dir.exists()) {
                sb.append(formatMemoryStr(dir));
            } else {
                sb.append("unknown");
            }
        } else {
            sb.append("unknown");
        }
        sb.append("\tremovable: ");
        sb.append(Environment.isExternalStorageRemovable());
        sb.append("\temulated: ");
        sb.append(Environment.isExternalStorageEmulated());
        sb.append("\n");

        return sb.toString();
    }

    // +++ Access to native libs
    public static final int PATH_ID_SAVES = 0;
    /**
     * Ids passed to getPath; onCreate uses PATH_ID_LOGS.
     */
    public static final int PATH_ID_CACHES = 1;
    public static final int PATH_ID_DOWNLOADS = 2;
    public static final int PATH_ID_LOGS = 3;
    public static final int PATH_ID_REPORTS = 4;

    private static native String nativeGameLanguage();
    private static native String nativeGetPath(int id);
    private static native boolean nativeIsChineseJurisdiction();
    private static native String nativeCityId();
    private native static boolean nativeIsSaving();
    public native static boolean nativeIsRunningUnderTeamcity();
    public static native String nativeBuildTime();
    public static native String nativeBuildDate();
    public static native String nativeBuildAbi();
    private static native String nativeDeviceId();
    private static native String nativeCountryTagByIp();
    private static native String nativePublicIp();
    private static native String nativeGetRenderer();
    private static native String nativeCleanEmoji(String name);
    // --- Access to native libs

    public static long getActivityCreateTime() {
        return mActivityCreatedTimestamp;
    }

    // Native id first, then advertising id, then secure Android id
    public static String uniqueDeviceIdentifier(){
        // Tries the native id first, then the advertising id, then the secure Android id. Returns
        // "" rather than null when all three are empty.
        final String predefinedId = nativeDeviceId();
        if (!TextUtils.isEmpty(predefinedId)) {
            return predefinedId;
        }

        String advertId = Sylarix.getAdvertisingId();
        if (!TextUtils.isEmpty(advertId)) {
            return advertId;
        }

        String androidId = Sylarix.getSecureAndroidId();
        if(!TextUtils.isEmpty(androidId)) {
             return androidId;
        }

        return "";
    }

    /**
     * behave is a bit mask, and only the first matching branch runs: 0x1 finishes the activity,
     * 0x2 goes home, 0x8 kills the process. For example, 3 only finishes, 6 clears GL-context
     * preservation and goes home, and 4 alone logs "Unknown exitGame behave".
     */
    public static void exitGame(final int behave){
        final SylarixActivity activity = Sylarix.getActivity();
        if (!ActivityTools.isUsableActivity(activity))
        {
            Logger.logError("Bad context for exitGame. Ignoring.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo( "exitGame: " + behave);
                if ((behave & 0x1) == 0x1) {
                    activity.finish();
                } else if ((behave & 0x2) == 0x2) {
                    // 0x4 matters only together with 0x2.
                    if ((behave & 0x4) == 0x4) {
                        setPreserveGlContext(false);
                    }

                    // Called before goHome so the loading overlay is not shown on the next return.
                    LoadingView.skipNextOverlayShowing();
                    ActivityTools.goHome(activity);
                } else if ((behave & 0x8) == 0x8) {
                    final AsyncTask<Void, Void, Void> killGameTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Polls every 500 ms on a background thread until native saving ends,
                            // then kills this process. An interrupted sleep returns without
                            // killing.
                            while (nativeIsSaving()) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    return null;
                                }
                            }

                            android.os.Process.killProcess(android.os.Process.myPid());
                            return null;
                        }
                    };

                    Logger.sysInfo("start waiting killGameTask");
                    killGameTask.execute();
                } else {
                    Logger.logError("Unknown exitGame behave");
                }
            }
        });
    }

    /**
     * Starts as true. Cleared only by setPreserveGlContext, which exitGame calls for the 0x2|0x4
     * case.
     */
    private static boolean mPreserveGlContext = true;
    public static boolean getPreserveGlContext() {
        return mPreserveGlContext;
    }

    public static void setPreserveGlContext(boolean val) {
        mPreserveGlContext = val;
    }

    public static String getCountryTagByIp() { return nativeCountryTagByIp(); }

    public static String getPublicIp() { return nativePublicIp(); }

    public static String getRenderer() { return nativeGetRenderer(); }

    public static String getPath(int id) { return nativeGetPath(id); }

    public static String getPackageName() {
        // A null context raises an exception, which is caught, so this returns null instead of
        // throwing.
        try {
            return Sylarix.getContext().getPackageName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "versionName/versionCode" for package name, e.g. "1.2/34". Gives "" when the context
     * or manager is missing, or when any Throwable occurs, such as an unknown package.
     */
    public static String getAppVersionInfo(String name) {
        String retString = "";

        try
        {
            Context context = Sylarix.getContext();
            PackageManager manager = (context != null) ? context.getPackageManager() : null;
            if (manager != null) {
                retString = manager.getPackageInfo(name, 0).versionName + "/"
                            + manager.getPackageInfo(name, 0).versionCode;
            }
        } catch (Throwable ignored){
        }

        return retString;
    }

    public static String cleanEmoji(String str) {
        return nativeCleanEmoji(str);
    }

    public static void openNotificationSettings() {
        // Posted to the UI thread. Does nothing if the activity is gone or already destroyed at
        // run time.
        Sylarix.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = Sylarix.getActivity();
                if (activity == null || activity.isDestroyed()) {
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // Sets the same package name under the plain "app_package" key and under
                // Settings.EXTRA_APP_PACKAGE, and adds the app uid.
                intent.putExtra("app_package", Misc.getPackageName());
                intent.putExtra("app_uid", Sylarix.getActivity().getApplicationInfo().uid);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, Misc.getPackageName());
                activity.startActivity(intent);
            }
        });
    }

    private static String cachedBuildAbi = null;
    /**
     * Caches only a real native answer. An early call, before libraries load, returns "" without
     * caching, so a later call asks native code again.
     */
    public static String getBuildAbi() {
        if (cachedBuildAbi == null) {
            if (!NativeThread.getInstance().isLibrariesLoaded()) {
                Logger.logError("getBuildAbi was called too early.");
                return "";
            }
            cachedBuildAbi = nativeBuildAbi();
        }
        return cachedBuildAbi;
    }
}
