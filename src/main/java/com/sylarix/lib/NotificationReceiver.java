/*
 * Takes notification payloads as JSON, either from a broadcast intent or passed straight to
 * processNotification as local or push. It stamps each payload with its type, the app status and
 * the fire time, and lets an optional preprocessor drop it. It then hands the payload to native
 * code on the GL thread and, when no visible activity exists, builds and posts a system
 * notification. Posting is spaced out through a shared next-allowed time, with later notifications
 * queued on a main-looper handler. Channel data is read from resources into a static map by
 * createChannels, which showNotification, registerChannels and setNotificationSound then read.
 * Tapping a notification or one of its buttons relaunches the launch activity with the JSON in the
 * intent, and handleActivation reads it back for native code.
 */
package com.sylarix.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "[NotificationReceiver] ";
    /**
     * Extra under which createIntent stores the notification JSON string; handleActivation reads
     * it and then removes it.
     */
    public static final String INTENT_KEY = "com.sylarix.lib.NotificationInfo";
    /**
     * Extra holding the identifier of the tapped action button; it is absent when the notification
     * body itself was tapped.
     */
    private static final String ACTION_KEY = "com.sylarix.lib.NotificationAction";
    /**
     * Cap on action buttons: actions past this count are neither added to the builder nor drawn in
     * the big view.
     */
    private static final int MAX_ACTION_BUTTONS = 3;
    /**
     * Incremented for every PendingIntent so each one gets its own request code. All launch
     * intents share component, action, category and data, so with FLAG_UPDATE_CURRENT a reused
     * code would overwrite the extras of an earlier pending intent.
     */
    private static int uniqueIntentId = 0;
    /**
     * Chooses, below API 26, between the per-notification sound type and the channel's sound and
     * vibration in setNotificationSound.
     */
    private static boolean mOldSoundBehavior = false;
    /**
     * While null, no notification is filtered out and getActions builds no action buttons.
     */
    private static NotificationPreprocessor mNotificationPreprocessor = null;
    /**
     * Resource ids describing one channel, built by loadChannels from the resource arrays and read
     * when channels are registered or a sound is chosen.
     */
    private static class ChannelParams {
        private int mTitleId;
        private int mDescriptionId;
        private int mSoundId;
        private boolean mUseVibro;

        ChannelParams(final int titleId, final int descriptionId, final int soundId, final boolean useVibro) {
            mTitleId = titleId;
            mDescriptionId = descriptionId;
            mSoundId = soundId;
            mUseVibro = useVibro;
        }

        /**
         * A zero title id yields an empty string instead of a resource lookup.
         */
        String getTitle(final Resources res) {
            return (mTitleId != 0) ? res.getString(mTitleId) : "";
        }
        /**
         * A zero description id, which loadChannels stores when no description string exists,
         * yields an empty string.
         */
        String getDescription(final Resources res) {
            return (mDescriptionId != 0) ? res.getString(mDescriptionId) : "";
        }
        Uri getSound(final Context context) {
            // sound = null is treated as a need for default sound
            return (mSoundId == R.id.notif_sound_none) ? Uri.EMPTY :
                   (mSoundId == R.id.notif_sound_default) ? null : new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(context.getPackageName())
                        .path(Integer.toString(mSoundId))
                        .build();
        }

        boolean getUseVibro() {
            return mUseVibro;
        }
    }

    /**
     * Fallback channel id for payloads whose channel is missing or unknown; loadChannels replaces
     * it with the resource string.
     */
    private static String mDefaultChannel = "default";
    /**
     * Created on first need on the main looper; it holds delayed notification posts, which
     * resetNotificationQueue can cancel.
     */
    private static Handler  mNotifQueueHandler = null;
    /**
     * Channel id to parameters, cleared and refilled by loadChannels; an id absent here is treated
     * as unknown by checkChannelId.
     */
    private static HashMap<String, ChannelParams> gameChannels = new HashMap<>();

    /**
     * Group summaries are posted with this id and the group name as tag, while regular
     * notifications in a group get ids from one upward on API 24 and later.
     */
    private static final int SUMMARY_NOTIF_ID = 0;

    /**
     * Earliest time at which the next notification may post at once; elapsedRealtime is monotonic,
     * so wall-clock changes do not affect the spacing.
     */
    private static long mNextNotifTime = 0;     // ms, SystemClock.elapsedRealtime() basis
    /**
     * Spacing between displayed notifications; with 0, notifications post at once once earlier
     * queued ones are due.
     */
    private static int mNotificationDelay = 5;   // sec

    /**
     * Decides the "local" or "push" type string in the payload and the push flag passed to native
     * code.
     */
    public enum NotificationType {
        LOCAL,
        PUSH
    }

    /**
     * One action button supplied by the preprocessor; its identifier comes back through ACTION_KEY
     * when the button is tapped.
     */
    public static class ActionParams {
        public final String actionIdentifier;
        public final String title;

        public ActionParams(String actionIdentifier, String title) {
            this.actionIdentifier = actionIdentifier;
            this.title = title;
        }
    }
    /**
     * getActions is called for each shown notification with a non-empty category, and only on API
     * 16 and later. Changes processNotification makes to the JSON object are what native code and
     * the shown notification receive.
     */
    public interface NotificationPreprocessor {
        ArrayList<ActionParams> getActions(String category);
        // Returns false if notification should be skipped
        boolean processNotification(JSONObject data);
    };

    /**
     * Handles broadcasts for local notifications; the payload must be a JSON string in the "data"
     * extra, otherwise it is logged and dropped.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.logDebug(LOG_TAG+"onReceive()");
        final JSONObject notificationData = getDataFromIntent(intent);
        if (notificationData != null)
            processNotification(notificationData, NotificationType.LOCAL);
    }

    /**
     * Returns null when the extra is missing or is not valid JSON, which makes onReceive skip the
     * notification.
     */
    private static JSONObject getDataFromIntent(final Intent intent) {
        final String rawData = intent.getStringExtra("data");
        if (rawData != null) {
            try {
                return new JSONObject(rawData);
            }
            catch (JSONException e) {
                Logger.logError(LOG_TAG+"error parsing intent: invalid JSON string");
            }
        }
        else {
            Logger.logError(LOG_TAG+"error parsing intent: no data field in the intent!");
        }
        return null;
    }

    /**
     * Null data is ignored. The three stamped keys overwrite any values already in the payload,
     * and the native callback is queued before the system notification is considered. That
     * callback runs even when the activity is visible; only the system notification is skipped
     * then. JSON or preprocessor exceptions are logged and stop further handling.
     */
    public static void processNotification(final JSONObject data, final NotificationType type) {
        final Context context = Sylarix.getContext();
        final SylarixActivity activity = Sylarix.getActivity();

        // A null activity is taken as the app having been started by this delivery rather than
        // already running.
        final boolean launchedNow = (activity == null);
        if (data != null) {
            try {
                data.put(SylarixNotifications.TYPE_KEY, type == NotificationType.LOCAL ? "local" : "push");
                data.put(SylarixNotifications.APP_STATUS_KEY, launchedNow ? "launchedNow" : "alreadyRunning");
                // Seconds since the epoch by integer division, e.g. 12345678 ms gives 12345.
                data.put(SylarixNotifications.NOTIF_FIRE_TIME_KEY, System.currentTimeMillis()/1000);
                // Process notification if required
                if (mNotificationPreprocessor != null) {
                    if (!mNotificationPreprocessor.processNotification(data)) {
                        Logger.logInfo(LOG_TAG+"skipping notification: preprocessor returned false");
                        return;
                    }
                }
                // Serialized here so the GL-thread callback sees the payload as it is now,
                // whenever that callback runs.
                final String jsonStr = data.toString();
                Sylarix.runOnGLThread(new Runnable() {
                    @Override
                    public void run() { // runs on the GL thread
                        SylarixNotifications.nativeOnNotificationReceived(
                            type == NotificationType.PUSH,
                            launchedNow,
                            jsonStr
                        );
                    }
                });
                // Skip showing notification if app is active
                if (activity == null || !activity.isVisible)
                    showNotification(context, data);
            } catch (Exception e) {
                Logger.logError(LOG_TAG + "processNotification Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the extras written by createIntent; a missing or empty JSON string means the intent
     * was not a notification tap and nothing is reported. The action identifier is null when the
     * body was tapped. The extras are removed after posting, so a second call with the same intent
     * finds no JSON and reports nothing. Parse errors are logged.
     */
    public static void handleActivation(final Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                final String jsonStr = extras.getString(NotificationReceiver.INTENT_KEY);
                if (TextUtils.isEmpty(jsonStr))
                    return;
                final JSONObject data = new JSONObject(jsonStr);
                final String actionIdentifier = extras.getString(NotificationReceiver.ACTION_KEY);
                // Both flags come from fields stamped by processNotification, so they reflect the
                // state at delivery, not at the time of the tap.
                final boolean isPushNotif = data.optString(SylarixNotifications.TYPE_KEY).equals("push");
                final boolean isLaunch = data.optString(SylarixNotifications.APP_STATUS_KEY).equals("launchedNow");
                Sylarix.runOnGLThread(new Runnable() {
                    @Override
                    public void run() { // runs on the GL thread
                        SylarixNotifications.nativeOnNotificationActivated(isPushNotif, isLaunch, actionIdentifier, data.toString());
                    }
                });
                intent.removeExtra(NotificationReceiver.INTENT_KEY);
                intent.removeExtra(NotificationReceiver.ACTION_KEY);
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG + "handleActivation Exception: " + e.toString());
        }
    }

    /**
     * Uses the theme-less getColor below API 23 and the themed overload otherwise, which is kept
     * in its own TargetApi method.
     */
    @SuppressWarnings("deprecation")
    private static int getResourcesColor(final Resources res, final int colorId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return res.getColor(colorId);

        return getResourcesColorNew(res, colorId);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getResourcesColorNew(final Resources res, final int colorId) {
        return res.getColor(colorId, null);
    }

    /**
     * The message key is required, and getString throws when it is missing, so nothing is shown.
     * Two builders get the same content, sound, alert-once flag and tap intent: the notification
     * itself and a group summary, which setGroupAndShowSummary may post on API 24 and later. The
     * notification is then posted at once or queued behind earlier ones. Any exception is logged
     * and the notification is dropped.
     */
    public static void showNotification(final Context context, final JSONObject data) {
        try {
            final String appName = GlobalConstants.getString("app_name", "");
            final String message = data.getString(SylarixNotifications.MESSAGE_KEY);
            Logger.logDebug(LOG_TAG+"showNotification(): " + message);

            final String channelName = data.optString(SylarixNotifications.NOTIF_CHANNEL_KEY);
            String notifChannelId = channelName;
            // A missing channel field gives an empty string from optString, which fails the check
            // just like an unloaded channel and falls back to the default.
            if (!checkChannelId(channelName)) {
                Logger.logWarning(LOG_TAG+"Unknown notification channel " + channelName);
                notifChannelId = mDefaultChannel;
            }

            // Both builders use the resolved channel id, so on API 26 and later they follow that
            // channel's sound and vibration.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notifChannelId)
                    .setAutoCancel(true);
            final NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, notifChannelId)
                    .setAutoCancel(true);

            final String category = data.optString(SylarixNotifications.NOTIF_CATEGORY_KEY, "");
            final ArrayList<NotificationCompat.Action> actions = getActions(context, category, data);
            // Layout bit flags: the main builder gets the custom layout unless all DISABLE_CUSTOM
            // bits are set, and the summary gets InboxStyle and the custom layout only when all
            // SUMMARY_INBOX bits are set.
            int layout = data.optInt(SylarixNotifications.NOTIF_LAYOUT_KEY, SylarixNotifications.NOTIF_LAYOUT_DEFAULT);

            setNotificationAppearance(context, appName, message, actions, (layout&SylarixNotifications.NOTIF_LAYOUT_DISABLE_CUSTOM)!=SylarixNotifications.NOTIF_LAYOUT_DISABLE_CUSTOM, layout, builder);
            boolean isSummaryCustom = (layout&SylarixNotifications.NOTIF_LAYOUT_SUMMARY_INBOX)==SylarixNotifications.NOTIF_LAYOUT_SUMMARY_INBOX;
            if (isSummaryCustom)
                summaryBuilder.setStyle(new NotificationCompat.InboxStyle());
            setNotificationAppearance(context, appName, message, actions, isSummaryCustom, layout, summaryBuilder);

            // getInt throws when the sound key is missing, which the catch below turns into a
            // dropped notification.
            final int notifSound = data.getInt(SylarixNotifications.SOUND_KEY);
            // Turned into resource-name form, e.g. "Sounds/Bell" becomes "sounds_bell", which the
            // old sound path looks up as a raw resource.
            final String soundFile = data.optString(SylarixNotifications.SOUND_PATH_KEY).replace('/', '_').toLowerCase(Locale.US);

            // Set sound that will be used for notification delivery

            setNotificationSound(context, notifSound, soundFile, notifChannelId, builder);
            setNotificationSound(context, notifSound, soundFile, notifChannelId, summaryBuilder);

            // The builders' own setting is left untouched unless the payload asks for alert-once.
            final boolean alertOnce = data.optBoolean(SylarixNotifications.ALERT_ONCE_KEY, false);
            if (alertOnce) {
                builder.setOnlyAlertOnce(alertOnce);
                summaryBuilder.setOnlyAlertOnce(alertOnce);
            }

            // Set callback intent
            final PendingIntent launchIntent = createIntent(context, data, null);
            // One PendingIntent without an action identifier serves both builders, so tapping
            // either one relaunches with the same JSON.
            builder.setContentIntent(launchIntent);
            summaryBuilder.setContentIntent(launchIntent);

            // Delay notification
            final long delay = mNotificationDelay * 1000;
            // With a 5 s delay: at 100000 ms the next time is 0, so the notification posts now and
            // the next time becomes 105000. At 101000 ms the wait is 4000, so it posts at 105000
            // and the next time becomes 110000. At 102000 ms the wait is 8000.
            long waitTime = mNextNotifTime - SystemClock.elapsedRealtime();
            if (waitTime <= 0) {
                mNextNotifTime = SystemClock.elapsedRealtime() + delay;
                notify(context, data, builder, summaryBuilder);
            } else {
                Logger.logDebug(LOG_TAG + "Delaying display of notification for " + waitTime);
                if (mNotifQueueHandler == null) {
                    final Looper mainLooper = context.getMainLooper();
                    // Without a looper the notification is dropped, and mNextNotifTime is not
                    // advanced.
                    if (mainLooper == null) {
                        Logger.logError(LOG_TAG + "Can't schedule remote notification: null looper");
                        return;
                    }
                    mNotifQueueHandler = new Handler(mainLooper);
                }
                // The queued runnable keeps the data and both builders until it runs, or until
                // resetNotificationQueue removes it.
                mNotifQueueHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationReceiver.notify(context, data, builder, summaryBuilder);
                    }
                }, waitTime);
                // Advanced after scheduling, so the next arrival queues one delay behind this one.
                mNextNotifTime +=  delay;
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG+"showNotification(): " + e.toString());
        }
    }

    /**
     * The activity class name comes from the "app_launch_activity" constant. If it cannot be
     * loaded, ClassNotFoundException reaches showNotification's catch and nothing is shown.
     * NEW_TASK with SINGLE_TOP lets an existing top instance receive the intent instead of
     * starting a new one. Every intent gets the same fixed data URI, so only the request code
     * tells the pending intents apart.
     */
    private static PendingIntent createIntent(final Context context,
                                              final JSONObject data, final @Nullable String actionIdentifier) throws ClassNotFoundException {
        final String cls = GlobalConstants.getString("app_launch_activity", "");
        final Intent intent = new Intent(context, Class.forName(cls));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NotificationReceiver.INTENT_KEY, data.toString());
        // Save action identifier in the intent
        if (actionIdentifier != null) {
            intent.putExtra(NotificationReceiver.ACTION_KEY, actionIdentifier);
        }
        intent.setData(new Uri.Builder().scheme("township").build());

        // Pre-increment makes the first request code 1, and each call after that gets the next
        // value.
        return PendingIntent.getActivity(context, ++uniqueIntentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns an empty list unless the API level is at least 16, the category is non-empty, a
     * preprocessor is set and it returns actions. Each action gets its own PendingIntent carrying
     * its identifier, and order is kept, so the first three are the ones later shown. Icons are 0,
     * so generateActionButton hides the image.
     */
    private static ArrayList<NotificationCompat.Action> getActions(final Context context,
                                                     final String category, final JSONObject data) throws ClassNotFoundException {
        final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !TextUtils.isEmpty(category) && mNotificationPreprocessor != null) {
            // Get actions for specified category
            final ArrayList<ActionParams> actionParams = mNotificationPreprocessor.getActions(category);
            if (actionParams != null && actionParams.size() > 0) {
                // Create action buttons
                for (ActionParams params : actionParams) {
                    final NotificationCompat.Action action = new NotificationCompat.Action(
                            0/*resId*/, params.title, createIntent(context, data, params.actionIdentifier));
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    /**
     * Builds one button row from the action layout; an action without an intent yields null, and
     * the caller skips it.
     */
    private static RemoteViews generateActionButton(
            final Resources res, final String packageName, final NotificationCompat.Action action) {
        if (action.actionIntent == null)
            return null;

        RemoteViews button = new RemoteViews(packageName, R.layout.notification_part_action);

        // Set text
        button.setTextViewText(R.id.action_text, action.title);
        // Set icon
        if (action.icon != 0) {
            button.setImageViewResource(R.id.action_image, action.icon);
            button.setViewVisibility(R.id.action_image, View.VISIBLE);
        } else {
            button.setViewVisibility(R.id.action_image, View.GONE);
        }
        // Set pending intent
        button.setOnClickPendingIntent(R.id.action_container, action.actionIntent);
        // The title doubles as the content description, so accessibility services announce the
        // button by its label.
        button.setContentDescription(R.id.action_container, action.title);

        return button;
    }

    /**
     * Icons are looked up by resource name: ic_notif falls back to ic_launcher, and ic_notif_large
     * is optional. The accent color is set only on API 21 and later when color_notif_bkg exists.
     * With the custom layout, the collapsed view is always set, and the big view only when buttons
     * are shown or the message is long. Action buttons are added only in this custom branch, so
     * with the custom layout off no actions reach the builder.
     */
    private static void setNotificationAppearance(final Context context, final String appName, final String message,
                                                  final ArrayList<NotificationCompat.Action> actions,
                                                  final boolean supportCustomLayout, final int layout,
                                                  final NotificationCompat.Builder builder) {
        final Resources res = context.getResources();
        final String packageName = context.getPackageName();

        int notifIcon = res.getIdentifier("ic_notif","drawable", packageName);
        int notifLargeIcon = res.getIdentifier("ic_notif_large","drawable", packageName);
        if (notifIcon == 0) {
            Logger.logError(LOG_TAG+"showNotification(): can't find resource ic_notif");
            notifIcon = res.getIdentifier("ic_launcher", "drawable", packageName);
        }

        builder.setContentTitle(appName)
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(notifIcon);

        if (notifLargeIcon != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notifLargeIcon));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int colorId = res.getIdentifier("color_notif_bkg","color", packageName);
            if (colorId != 0) {
                builder.setColor(getResourcesColor(res, colorId));
            }
        }

        // Create a custom layout
        if (supportCustomLayout) {
            final RemoteViews notificationView = new RemoteViews(packageName, R.layout.notification);
            final RemoteViews notificationBigView = new RemoteViews(packageName, R.layout.notification_big);

            if (notifLargeIcon != 0) {
                notificationView.setImageViewResource(R.id.notif_image, notifLargeIcon);
                notificationBigView.setImageViewResource(R.id.notif_image, notifLargeIcon);
            }

            notificationView.setTextViewText(R.id.notif_title, appName);
            notificationBigView.setTextViewText(R.id.notif_title, appName);

            notificationView.setTextViewText(R.id.notif_message, message);
            notificationBigView.setTextViewText(R.id.notif_message, message);

            // True when all DISABLE_BUTTONS bits are set in layout; then no buttons are drawn or
            // added, and the big view is used only for a long message.
            boolean disableMessage = (layout &SylarixNotifications.NOTIF_LAYOUT_DISABLE_BUTTONS) == SylarixNotifications.NOTIF_LAYOUT_DISABLE_BUTTONS;

            // For big layout: render action buttons only if layout allows
            // layout can be explicitly set to display only a big text message
            if (!disableMessage && actions.size() > 0) {
                // At most MAX_ACTION_BUTTONS, e.g. five actions give three buttons.
                int actionCount = actions.size() < MAX_ACTION_BUTTONS ?
                        actions.size() : MAX_ACTION_BUTTONS;
                // Remove stale actions
                notificationBigView.removeAllViews(R.id.actions);
                notificationBigView.setViewVisibility(R.id.action_divider, View.VISIBLE);
                notificationBigView.setViewVisibility(R.id.actions, View.VISIBLE);
                // Add actions
                for (int i = 0; i < actionCount; i++) {
                    final NotificationCompat.Action action = actions.get(i);
                    builder.addAction(action);
                    final RemoteViews button = generateActionButton(res, packageName, action);
                    if (button != null)
                        notificationBigView.addView(R.id.actions, button);
                }
            } else {
                // Disable actions view
                notificationBigView.setViewVisibility(R.id.action_divider, View.GONE);
                notificationBigView.setViewVisibility(R.id.actions, View.GONE);
                notificationBigView.removeAllViews(R.id.actions);
            }

            // Clears any style set earlier on this builder before the branches below choose one.
            builder
                    .setStyle(null)
                    .setCustomContentView(notificationView);

            // With 5 buttons allowed, the custom big view shows them; with no buttons and a
            // 60-character message, BigTextStyle plus the big view; with a 30-character message,
            // only the collapsed custom view.
            if (!disableMessage && actions.size() > 0) {
                // Has some actions, must use custom big view to render them
                builder.setCustomBigContentView(notificationBigView);
            }
            else if (message.length() > 40) {
                // No actions but the message is long, must use big text style
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setCustomBigContentView(notificationBigView);
            }
        }
    }

    /**
     * Runs only on API 26 and later. It makes one channel per loaded entry with default importance
     * and no launcher badge. A sound is set only when getSound is non-null, so a default-sound
     * channel keeps the system default. Old channel ids are collected only for the debug log. Any
     * Throwable is logged so that channel setup never fails its caller.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void registerChannels(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        try {
            final NotificationManager manager = getManager(context);
            if (manager == null) {
                Logger.logError(LOG_TAG + "Null manager in createChannel");
                return;
            }

            // Get existing channels for printing debug log
            final List<NotificationChannel> oldChannels = manager.getNotificationChannels();
            HashSet<String> oldChannelIds = new HashSet<String>();
            if (oldChannels != null) {
                for (NotificationChannel channel : oldChannels)
                    oldChannelIds.add(channel.getId());
                Logger.logDebug(LOG_TAG + "Old channels: " + oldChannelIds);
            }

            final Resources resources = context.getResources();
            List<NotificationChannel> channels = new ArrayList<>();

            // Create or update channels that were specified in the config file
            for (Map.Entry<String, ChannelParams> entry : gameChannels.entrySet()) {
                final String channelId = entry.getKey();
                final ChannelParams params = entry.getValue();

                final NotificationChannel channel = new NotificationChannel(
                        channelId, params.getTitle(resources), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(params.getDescription(resources));
                final Uri soundUri = params.getSound(context);
                if (soundUri != null)
                    channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.enableVibration(params.getUseVibro());
                channel.setShowBadge(false); // no badge on the app launch icon

                channels.add(channel);

                Logger.logDebug(LOG_TAG + "Loaded notification channel data for: " + channelId);
                oldChannelIds.remove(channelId);
            }

            // Skips the system call when no channels were loaded, e.g. when loadChannels failed
            // early.
            if (!channels.isEmpty())
                manager.createNotificationChannels(channels);
        } catch (Throwable e) {
            Logger.logError(LOG_TAG + "Exception while registering channels: " + e.getMessage());
        }
    }

    /**
     * Loading must precede registration because registerChannels iterates the map loadChannels
     * fills. Until this has run the map is empty, so showNotification sends every notification to
     * mDefaultChannel, and the channel-based sound path finds no parameters.
     */
    public static void createChannels(final Context context) {
        if (context == null) {
            Logger.logError(LOG_TAG + "Null context in createChannel");
            return;
        }
        loadChannels(context);
        registerChannels(context);
    }

    /**
     * The channel list and the sound and vibration arrays are parallel by index. With channels
     * news and promo and a one-entry sound array, promo gets the none sound id. A channel needs a
     * notif_channel_title_ string or it is skipped, while its description is optional. The map is
     * cleared first, so a reload replaces it. An exception partway leaves the entries already
     * added, and the typed arrays are recycled in every case.
     */
    private static void loadChannels(final Context context) {
        TypedArray arrSound = null;
        TypedArray arrVibro = null;
        try {
            final Resources resources = context.getResources();
            final String packageName = context.getPackageName();
            mDefaultChannel = resources.getString(R.string.notif_channel_default);
            Logger.logDebug(LOG_TAG + "Default channel set to " + mDefaultChannel);

            // Load notification channels
            gameChannels.clear();
            final String[] arrChannels = resources.getStringArray(R.array.notifChannels);
            arrSound = resources.obtainTypedArray(R.array.notifChannelsSound);
            arrVibro = resources.obtainTypedArray(R.array.notifChannelsVibro);

            // Channel sound and vibro arrays may be shorter than the channel list;
            // channels without a sound or vibro entry get them disabled
            if (arrSound.length() != arrChannels.length)
                Logger.logError(LOG_TAG+"Incorrect notification sound length");
            if (arrVibro.length() != arrChannels.length)
                Logger.logError(LOG_TAG+"Incorrect notification vibro length");

            for (int i = 0; i < arrChannels.length; i++) {
                final String channelName = arrChannels[i];
                final int titleId = resources.getIdentifier("notif_channel_title_"+channelName, "string", packageName);
                if (titleId != 0) {
                    final int descrId = resources.getIdentifier("notif_channel_descr_"+channelName, "string", packageName);
                    int soundId = 0;
                    boolean vibro = false;

                    if (arrSound.length() > i) {
                        // getResourceId keeps the default 0 when the entry is not a resource
                        // reference, which the next check turns into silence.
                        soundId = arrSound.getResourceId(i, soundId);
                    }
                    if (soundId == 0) {
                        Logger.logWarning(LOG_TAG+"Sound will be disabled for channel "+channelName+" (sound id not set)");
                        soundId = R.id.notif_sound_none;
                    }
                    if (arrVibro.length() > i) {
                        vibro = arrVibro.getBoolean(i, vibro);
                    } else {
                        Logger.logWarning(LOG_TAG+"Vibro will be disabled for channel "+channelName+" (flag not set)");
                    }

                    gameChannels.put(channelName, new ChannelParams(titleId, descrId, soundId, vibro));
                } else {
                    Logger.logError(LOG_TAG+"Can't find channel title for "+channelName);
                }
            }
            // A default channel missing from the map is only logged; showNotification still falls
            // back to it.
            if (!checkChannelId(mDefaultChannel)) {
                Logger.logError(LOG_TAG+"Default notification channel "+mDefaultChannel+" wasn't registered");
            }
        } catch (Throwable e) {
            Logger.logError(LOG_TAG + "Exception while loading channels: " + e.getMessage());
        } finally {
            if (arrSound != null)
                arrSound.recycle();
            if (arrVibro != null)
                arrVibro.recycle();
        }
    }

    /**
     * Null ids and ids not loaded by loadChannels both count as unknown.
     */
    private static boolean checkChannelId(final String channel) {
        return channel != null && gameChannels != null && gameChannels.containsKey(channel);
    }

    /**
     * Returns null for a null context or when getSystemService throws NullPointerException;
     * callers log this and skip their work.
     */
    private static NotificationManager getManager(final Context context) {
        if (context != null) { // just in case
            try {
                return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (NullPointerException e) {
                Logger.logError(LOG_TAG + "NPE in getSystemService for notification manager " + e.getMessage());
            }
        } else {
            Logger.logError(LOG_TAG + "Null context in getManager");
        }
        return null;
    }

    /**
     * Runs either directly from showNotification or later from the main-looper handler. The tag
     * doubles as the group name. Below API 24 the id is always 0, so a new notification replaces
     * the earlier one with the same tag, or the earlier untagged one. On API 24 and later each one
     * gets a fresh id within its group. Posting failures are logged.
     */
    private static void notify(final Context context, final JSONObject data,
                               final NotificationCompat.Builder builder, final NotificationCompat.Builder summaryBuilder) {
        final NotificationManager manager = getManager(context);
        if (manager != null) {
            try {
                // Use tag from the notification data
                String notifTag = data.optString(SylarixNotifications.TAG_KEY);
                int notifId = setGroupAndShowSummary(notifTag, builder, summaryBuilder, manager);
                if (!TextUtils.isEmpty(notifTag)) {
                    manager.notify(notifTag, notifId, builder.build());
                } else {
                    manager.notify(notifId, builder.build());
                }
            } catch (Exception e) {
                Logger.logError(LOG_TAG+"can't post notification: " + e.toString());
            }
        } else {
            Logger.logError(LOG_TAG+"showNotification(): null manager");
        }
    }

    /**
     * Only on API 24 and later. It counts this app's active notifications whose group equals the
     * tag, including an earlier summary, and returns one above their highest id. With none active
     * it posts no summary and returns 1. With id 1 active it posts the summary as id 0 and returns
     * 2. Next time, with ids 0, 1 and 2, it returns 3.
     */
    private static int setGroupAndShowSummary(
            String groupName,
            NotificationCompat.Builder notifBuilder,
            NotificationCompat.Builder summaryBuilder,
            NotificationManager manager) {

            int groupNotifCount = 0;
            int groupMaxId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notifBuilder.setGroup(groupName);
                summaryBuilder.setGroup(groupName);

                StatusBarNotification[] activeNotificationsArray = manager.getActiveNotifications();
                if (activeNotificationsArray != null) {
                    for (StatusBarNotification notif : activeNotificationsArray) {
                        if (notif == null)
                            continue;
                        Notification notification = notif.getNotification();
                        if (notification == null)
                            continue;
                        // A notification without a group has a null group, which never equals the
                        // name and is skipped.
                        if (!groupName.equals(notification.getGroup()))
                            continue;
                        groupNotifCount++;
                        int notifId = notif.getId();
                        if (notifId >= groupMaxId)
                            groupMaxId = notifId;
                    }
                }

                if (groupNotifCount > 0) {
                    summaryBuilder.setGroupSummary(true);
                    // Posted under the group name as tag with id 0, so each call replaces the
                    // previous summary of that group.
                    manager.notify(groupName, SUMMARY_NOTIF_ID, summaryBuilder.build());
                }

                groupMaxId += 1;
            }

            return groupMaxId;
    }

    /**
     * Has no effect on API 26 and later. The old behavior uses the per-notification type: a custom
     * raw sound, none, or the default sound. Defaults of 0 also turn off default vibration and
     * lights. Otherwise the channel's settings are used, but a per-notification none still
     * silences it. E.g. a default-sound channel with vibration on gives DEFAULT_SOUND plus
     * DEFAULT_VIBRATE.
     */
    private static void setNotificationSound(final Context context,
                                             final int notifSound, final String soundFile,
                                             final String channelName,
                                             final NotificationCompat.Builder builder) {
        // On Android O sound and vibro settings depend on the channel settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;

        final Resources res = context.getResources();
        if (mOldSoundBehavior) {
            switch (notifSound) {
                case SylarixNotifications.SOUND_TYPE_CUSTOM:
                    int soundId = res.getIdentifier(soundFile, "raw", context.getPackageName());
                    // A missing custom sound resource leaves the notification silent, since the
                    // defaults are cleared just after.
                    if (soundId == 0) {
                        Logger.logError(LOG_TAG+"showNotification(): can't find sound resource "+soundFile);
                    } else {
                        builder.setSound(Uri.parse(
                                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId));
                    }
                    builder.setDefaults(0);
                    break;

                case SylarixNotifications.SOUND_TYPE_NONE:
                    builder.setDefaults(0);
                    break;

                default:
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                    break;
            }
        } else { // use the sound and vibro settings of the channel
            // channelName is the id after fallback, so an unknown payload channel uses the default
            // channel's parameters. With no parameters at all the sound is null, which means the
            // default sound without vibration.
            final ChannelParams channelParams = gameChannels.get(channelName);
            Uri sound = channelParams != null ? channelParams.getSound(context) : null;

            int additionalFlags = 0;
            // Identity comparison with Uri.EMPTY works because getSound returns that constant for
            // silent channels.
            if (notifSound != SylarixNotifications.SOUND_TYPE_NONE && sound != Uri.EMPTY) {
                if (sound == null) { // default sound
                    additionalFlags |= Notification.DEFAULT_SOUND;
                } else {
                    builder.setSound(sound);
                }
            }
            // Vibro follows the channel's flag
            if (channelParams != null && channelParams.getUseVibro())
                additionalFlags |= Notification.DEFAULT_VIBRATE;

            builder.setDefaults(additionalFlags);
        }
    }

    /**
     * Affects only builders made after the call, and only below API 26.
     */
    public static void enableOldSoundBehavior(final boolean enable) {
        mOldSoundBehavior = enable;
    }

    /**
     * Passing null turns off both filtering and action buttons for later notifications.
     */
    public static void setNotificationPreprocessor(final NotificationPreprocessor preprocessor) {
        mNotificationPreprocessor = preprocessor;
    }

    /**
     * Drops queued notifications not yet posted; mNextNotifTime keeps its value, so the next
     * arrival may still wait.
     */
    public static void resetNotificationQueue() {
        if (mNotifQueueHandler != null)
            mNotifQueueHandler.removeCallbacksAndMessages(null);
    }

    /**
     * In seconds; read when a notification arrives, so already queued posts keep their times.
     */
    public static void setNotificationDelay(int delayInSeconds) {
        mNotificationDelay = delayInSeconds;
    }
}
