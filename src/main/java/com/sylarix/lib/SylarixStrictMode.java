/*
 * Builds StrictMode thread and VM policies and installs them on request. The Switch methods return
 * the policy that was active before, so a caller can pass it back later to restore the previous
 * state. Once Disable has been called, they still return the current policy but no longer change
 * it. Strict policies log violations, and on API 28 and later they also send each one to Logger
 * through a listener that runs synchronously on the reporting thread.
 */
package com.sylarix.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;
import android.os.strictmode.Violation;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public class SylarixStrictMode {

    /**
     * Nothing here clears the flag, so switching stays disabled for the rest of the process.
     */
    public static void Disable() {
        disable = true;
    }

    @SuppressLint("ObsoleteSdkInt")
    static public StrictMode.ThreadPolicy SwitchThreadPolicy(StrictMode.ThreadPolicy new_policy) {
        // The old policy is read before anything is set, so it can be returned even when switching
        // is disabled.
        StrictMode.ThreadPolicy old_policy = StrictMode.getThreadPolicy();

        if (!disable) {
            StrictMode.setThreadPolicy(new_policy);
        }
        return old_policy;
    }

    @SuppressLint("ObsoleteSdkInt")
    static public StrictMode.ThreadPolicy NewStrictThreadPolicy() {
        int apiVersion = Build.VERSION.SDK_INT;

        StrictMode.ThreadPolicy.Builder policyBuilder = new StrictMode.ThreadPolicy.Builder();
        policyBuilder.detectAll().penaltyLog().penaltyFlashScreen();

        // These permits come after detectAll, so disk reads, disk writes and custom slow calls are
        // exempt while every other detected violation is still reported.
        policyBuilder.permitDiskReads();
        policyBuilder.permitDiskWrites();
        policyBuilder.permitCustomSlowCalls();
        // penaltyListener only exists from API 28. Older devices get a dialog penalty instead of
        // the Logger callback.
        if (apiVersion >= Build.VERSION_CODES.P) {
            policyBuilder.penaltyListener(new DirectExecutor(), new StrictMode.OnThreadViolationListener() {
                @Override
                public void onThreadViolation(@NonNull Violation v) {
                    Logger.logError(TAG + v.toString());
                }
            });
        }
        else {
            policyBuilder.penaltyDialog();
        }
        return policyBuilder.build();
    }

    static public StrictMode.ThreadPolicy NewPermissiveThreadPolicy() {
        StrictMode.ThreadPolicy.Builder policyBuilder = new StrictMode.ThreadPolicy.Builder();
        policyBuilder.permitAll();
        return policyBuilder.build();
    }

    static public StrictMode.VmPolicy SwitchVmPolicy(StrictMode.VmPolicy new_policy) {
        // Works like SwitchThreadPolicy: the previous VM policy is returned for restoring, and
        // nothing is changed while disabled.
        StrictMode.VmPolicy old_policy = StrictMode.getVmPolicy();

        if (!disable) {
            StrictMode.setVmPolicy(new_policy);
        }
        return old_policy;
    }

    @SuppressLint("ObsoleteSdkInt")
    static public StrictMode.VmPolicy NewStrictVmPolicy() {
        int apiVersion = Build.VERSION.SDK_INT;

        StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder();
        policyBuilder.detectAll();
        policyBuilder.penaltyLog();
        if (apiVersion >= Build.VERSION_CODES.P) {
            // Non-SDK API detection is only available from API 28, so it is added inside the same
            // version check.
            policyBuilder.detectNonSdkApiUsage();
            policyBuilder.penaltyListener(new DirectExecutor(), new StrictMode.OnVmViolationListener() {
                @Override
                public void onVmViolation(@NonNull Violation v) {
                    Logger.logError(TAG + v.toString());
                }
            });
        }
        return policyBuilder.build();
    }

    @TargetApi(Build.VERSION_CODES.P)
    @SuppressLint("ObsoleteSdkInt")
    static public StrictMode.VmPolicy NewStrictAndroidPVmPolicy() {
        int apiVersion = Build.VERSION.SDK_INT;

        // Starts from the currently active VM policy and only adds non-SDK API detection. Below
        // API 28, the result is a copy of the current policy with nothing added.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy());
        if (apiVersion >= Build.VERSION_CODES.P) {
            builder.detectNonSdkApiUsage();
        }
        return builder.build();
    }

    // Runs violation callbacks synchronously on the reporting thread.
    private static class DirectExecutor implements Executor {
        public void execute(@NonNull Runnable command) {
            command.run();
        }
    }

    private static final String TAG = "SylarixStrictMode ";
    /**
     * Shared by both Switch methods and set only through Disable.
     */
    private static boolean disable = false;
}
