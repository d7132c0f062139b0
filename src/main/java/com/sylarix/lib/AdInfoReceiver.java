/*
 * Defers callbacks that need the advertising id until Sylarix reports a non-empty one.
 * runOrWaitAdvId runs a callback at once when the id is known; otherwise it queues the callback in
 * the shared receiveCallbacks list and rechecks afterwards. onReceiveAdvId drains that list under
 * its lock and then runs each callback with the current id.
 */
package com.sylarix.lib;

import android.text.TextUtils;

import java.util.ArrayList;

public class AdInfoReceiver
{
    public interface AdInfoRunnable {
        void run(String advertiserId);
    }

    public static void runOrWaitAdvId(AdInfoRunnable runnable) {
        String advertiserId = Sylarix.getAdvertisingId();
        if (!TextUtils.isEmpty(advertiserId)) {
            runnable.run(advertiserId);
        } else {
            synchronized (receiveCallbacks){
                receiveCallbacks.add(runnable);
            }
            // The id may have come, and the list been drained, between the check and the add.
            if (!TextUtils.isEmpty(Sylarix.getAdvertisingId()))
                onReceiveAdvId();
        }
    }

    public static void onReceiveAdvId() {
        // Callbacks are copied and cleared under the lock but run outside it, so each queued
        // callback runs once even if two threads drain at the same time.
        ArrayList<AdInfoRunnable> runnables = new ArrayList<>();
        synchronized (receiveCallbacks){
            if (!receiveCallbacks.isEmpty()){
                runnables.addAll(receiveCallbacks);
                receiveCallbacks.clear();
                receiveCallbacks.trimToSize();
            }
        }
        // The id is read again after draining; if this runs before an id exists, the callbacks
        // receive that empty value.
        String advertiserId = Sylarix.getAdvertisingId();
        for (AdInfoRunnable runnable : runnables) {
            runnable.run(advertiserId);
        }
    }

    private static final String TAG = "AdInfoReceiver";

    /**
     * Every access in both methods is synchronized on this list.
     */
    private static final ArrayList<AdInfoRunnable> receiveCallbacks = new ArrayList<>();
}
