/*
 * Runs process-wide startup for the game once the base multidex setup is done. Subclasses decide,
 * through preventAppInit, whether this process should skip game setup. Otherwise the store type is
 * set, the context is registered and native libraries are loaded. If the internet-permission check
 * passes, notification channels, the preprocessor, an optional stored delay and push registration
 * follow.
 */
package com.sylarix.township.lib;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.sylarix.lib.NativeThread;
import com.sylarix.lib.NotificationReceiver;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixBilling;
import com.sylarix.lib.SylarixPushNotifDelegate;
import com.sylarix.lib.PushNotifications;

abstract public class GameApplication extends MultiDexApplication {

    static final String TAG = "GameApplication";

    @Override
    public void onCreate() {
        try {
            // Loads and initializes AsyncTask early, on the thread running onCreate, and ignores
            // any failure so startup continues.
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable ignore) {}
        super.onCreate();

        if (preventAppInit()) {
            Log.i(TAG, "Isn't game process.");
            return;
        }
        SylarixBilling.setStoreType(getStoreType());
        // Store application context globally
        Sylarix.setApplicationContext(this);
        NativeThread.getInstance().loadNativeLibraries();
        // A failed check skips all notification and push setup, but the native libraries are
        // already loaded by this point.
        if (!Util.checkInetPermission(this)) {
            return;
        }
        NotificationReceiver.createChannels(this.getApplicationContext());
        NotificationReceiver.setNotificationPreprocessor(new NotificationPreprocessor());

        // Read notification delay option from application's preferences
        SharedPreferences settings = Sylarix.getPreferences();
        if (settings != null) {
            final String key = "NotificationDelay";
            int delay = settings.getInt(key, -1);
            // A missing key yields -1, so only a stored value above zero replaces the receiver's
            // own delay.
            if (delay > 0) {
                NotificationReceiver.setNotificationDelay(delay);
            }
        }

        // Push registration is on when the flag is absent, and is skipped entirely when
        // preferences are unavailable.
        if (settings != null && settings.getBoolean("_SylarixPush_",true )) {
            PushNotifications.registerPushNotificationsDelegate(new SylarixPushNotifDelegate());
        }
    }

    abstract protected boolean preventAppInit();
    abstract protected int getStoreType();
}
