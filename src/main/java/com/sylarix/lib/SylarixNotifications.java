/*
 * Schedules local notifications as AlarmManager alarms that broadcast a JSON description to
 * NotificationReceiver, and cancels them later. Each scheduled alarm gets its own PendingIntent
 * request code, counting up from 1, and the highest code used is cached in a static field and
 * persisted in shared preferences. That counter must outlive the process because
 * removeAllNotifications cancels codes 1 to N by rebuilding the same intent. Removal then resets
 * the counter and the receiver's queue, and also clears notifications already on screen when the
 * removeShown flag was set.
 */
package com.sylarix.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class SylarixNotifications {

    /**
     * When true, removeAllNotifications also cancels notifications already posted, not just
     * pending alarms.
     */
    private static boolean removeShown = false;

    public static void setRemoveShownNotifications(boolean newRemoveShown) {
        removeShown = newRemoveShown;
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(Sylarix.getContext()).areNotificationsEnabled();
    }

    public static void addNotification(
            final String msg, final long delay, final int soundType, final String soundPath, final String userInfo,
            final String channel, final String category, final String event) {
        Logger.logDebug(LOG_TAG + "addNotification(): " + delay + ", " + msg);

        final Context ctx = Sylarix.getContext();
        // Any JSONException, including a userInfo string that is not a JSON object, leaves json
        // null, so nothing is scheduled and no error is logged.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(MESSAGE_KEY, msg);
            json.put(SOUND_KEY, soundType);
            json.put(SOUND_PATH_KEY, soundPath);

            json.put(NOTIF_CHANNEL_KEY, channel);
            json.put(NOTIF_CATEGORY_KEY, category);
            json.put(NOTIF_EVENT_KEY, event);
            json.put(SOURCE_KEY, "local");

            // A null or empty userInfo simply omits the payload key instead of failing the parse.
            if (userInfo != null && !userInfo.isEmpty()) {
                JSONObject userInfoJson = new JSONObject(userInfo);
                json.put(PAYLOAD_KEY, userInfoJson);
            }
        } catch (JSONException e) {
            json = null;
        }

        // The delay is in seconds and is converted to an absolute wall-clock time, e.g. delay 60
        // fires at now plus 60000 ms.
        if (json != null)
            schedule(ctx, System.currentTimeMillis()+delay*1000, json);
    }

    public static void schedule(Context ctx, long time, final JSONObject json) {
        try {
            // Each alarm needs a distinct request code, because PendingIntents with the same code
            // and an equal intent are treated as one, and FLAG_UPDATE_CURRENT would overwrite the
            // earlier alarm's extras.
            int notificationNumber = getNotificationsNumber() + 1;

            final AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            final Intent intent = new Intent(ctx, NotificationReceiver.class);
            intent.putExtra("data", json.toString());
            // RTC uses wall-clock time and does not wake the device, so the broadcast may arrive
            // late if the device is asleep.
            am.set(AlarmManager.RTC, time, PendingIntent.getBroadcast(ctx, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // The counter is saved only after the alarm is set, so if anything throws, the same
            // code is reused on the next call.
            setNotificationsNumber(notificationNumber);
        } catch (Exception e) {
            Logger.logError(LOG_TAG + "exception while scheduling notification: " + e.toString());
        }
    }

    public static void removeAllNotifications() {
        Logger.logDebug(LOG_TAG + "removeAllNotifications()");
        final Context ctx = Sylarix.getContext();

        try {
            int notificationNumber = getNotificationsNumber();
            final AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            final Intent intent = new Intent(ctx, NotificationReceiver.class);
            // Extras do not take part in PendingIntent matching, so this bare intent with codes 1
            // to N matches every alarm scheduled since the last reset.
            for (int i = 1; i <= notificationNumber; ++i)
                am.cancel(PendingIntent.getBroadcast(ctx, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            Logger.logError(LOG_TAG + "exception while removing notifications: " + e.toString());
        }
        // Runs even if cancelling failed, so the counter always restarts at 0 and the next alarm
        // uses code 1.
        setNotificationsNumber(0);
        NotificationReceiver.resetNotificationQueue();

        if (removeShown) {
            removeShownNotifications(ctx);
        }
    }

    public static void removeShownNotifications(Context ctx) {
        try {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancelAll();
        } catch (Throwable e) {
            Logger.logWarning(LOG_TAG + "error while cancelling notifications: " + e.toString());
        }
    }

    public static void removeOldStyleNotifications() {
        final Context ctx = Sylarix.getContext();
        // The key acts as a one-time flag: if it is present, it is removed and the single alarm
        // with request code 0 is cancelled, so later calls do nothing.
        if (Sylarix.containsSharedPreferencesValue(NOTIFICATION_OLD_STYLE_KEY)) {
            Logger.logInfo(LOG_TAG + "removing old style notifications");
            Sylarix.removeSharedPreferencesValue(NOTIFICATION_OLD_STYLE_KEY);
            try {
                final AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                final Intent intent = new Intent(ctx, NotificationReceiver.class);
                am.cancel(PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception e) {
                Logger.logError(LOG_TAG + "exception while removing notifications: " + e.toString());
            }
        }
    }

    private static final String LOG_TAG = "[Notifications] ";

    private static final String NOTIFICATION_KEY = "__NOTIF_NUM__";
    private static final String NOTIFICATION_OLD_STYLE_KEY = "__NOTIFICATIONS__";

    /**
     * -1 means not yet loaded. The first read fills it from preferences, defaulting to 0 when
     * nothing was stored.
     */
    private static int mNotificationsNumber = -1;
    private static int getNotificationsNumber() {
        if (mNotificationsNumber == -1) {
            mNotificationsNumber = Sylarix.getSharedPreferencesInt(NOTIFICATION_KEY, 0);
        }
        return mNotificationsNumber;
    }
    /**
     * Keeps the in-memory cache and the stored value in step, so later reads skip preferences.
     */
    private static void setNotificationsNumber(int value) {
        mNotificationsNumber = value;
        Sylarix.putSharedPreferencesInt(NOTIFICATION_KEY, mNotificationsNumber);
    }

    public static native void nativeOnNotificationActivated(boolean isPush, boolean isLaunch, String actionIdentifier, String userInfo);
    public static native void nativeOnNotificationReceived(boolean isPush, boolean launchedNow, String userInfo);

    /**
     * Values for the soundType argument of addNotification, which is stored under SOUND_KEY.
     */
    public static final int SOUND_TYPE_DEFAULT = 0;
    public static final int SOUND_TYPE_CUSTOM = 1;
    public static final int SOUND_TYPE_NONE = 2;

    public static final int NOTIF_LAYOUT_DEFAULT = 0;
    public static final int NOTIF_LAYOUT_DISABLE_CUSTOM = 1;
    public static final int NOTIF_LAYOUT_SUMMARY_INBOX = 2;
    public static final int NOTIF_LAYOUT_DISABLE_BUTTONS = 3;

    /**
     * Keys of the JSON object that schedule places in the intent's "data" extra. addNotification
     * fills the message, sound, channel, category, event, source and payload keys.
     */
    public static final String TYPE_KEY = "type";
    public static final String TAG_KEY = "tag";
    public static final String MESSAGE_KEY = "message";
    public static final String PAYLOAD_KEY = "userInfo";
    public static final String ALERT_ONCE_KEY = "alertOnce";
    public static final String SOUND_KEY = "sound";
    public static final String SOUND_PATH_KEY = "soundPath";
    public static final String APP_STATUS_KEY = "appStatus";

    public static final String NOTIF_LAYOUT_KEY = "notifLayout";
    public static final String NOTIF_CHANNEL_KEY = "notifChannel";
    public static final String NOTIF_CATEGORY_KEY = "notifCategory";
    public static final String NOTIF_EVENT_KEY = "notifEvent";
    public static final String NOTIF_FIRE_TIME_KEY = "fireTime";

    public static final String SOURCE_KEY = "source";
}
