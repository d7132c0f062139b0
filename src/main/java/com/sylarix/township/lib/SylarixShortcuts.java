/*
 * Manages launcher shortcuts through ShortcutManager, and only on API 25 and later. addShortcut
 * parses a JSON payload and evicts the oldest dynamic shortcut when adding one would pass the cap.
 * It then registers a shortcut whose intent opens the configured launch activity and carries an
 * action string. When the app is started from such a shortcut, handleActivation reads that action
 * back and forwards it to native code on the GL thread. getShortcuts turns the dynamic and pinned
 * shortcuts back into JSON, and the remove methods delete dynamic ones and disable pinned ones.
 */
package com.sylarix.township.lib;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sylarix.lib.GlobalConstants;
import com.sylarix.lib.Logger;
import com.sylarix.lib.Sylarix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SylarixShortcuts {
    private static final boolean ALARMS_DISABLED    = true; // hardcore disable alarms

    private static final String LOG_TAG                 = "[SylarixShortcuts] ";
    /**
     * Combined with the system's per-activity limit, whichever is smaller caps the number of
     * dynamic shortcuts.
     */
    private static final int MAX_SHORTCUTS              = 3;
    private static final String SHORTCUT_ID_KEY         = "shortcutId";
    private static final String SHORTCUT_ICON_KEY       = "shortcutIcon";
    private static final String SHORTCUT_TITLE_KEY      = "shortcutTitle";
    private static final String SHORTCUT_ACTION_KEY     = "shortcutAction";
    private static final String SHORTCUT_TIME_KEY       = "shortcutTime";
    /**
     * Extra key that carries the action string; fillShortcutInfo writes it, and handleActivation
     * and InfoToJson read it.
     */
    private static final String SHORTCUT_INTENT_KEY     = "com.sylarix.lib.ShortcutInfo";
    private static final int ALARMS_FIRST_REQCODE       = 200;
    private static String ALARMS_COUNT_KEY              = "ShortcutAlarmsCount";
    /**
     * -1 means the count has not been loaded from shared preferences yet.
     */
    private static int mAlarmsNumber                    = -1;

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutManager getShortcutManager (Context context) {
        ShortcutManager shortcutManager = null;
        if (context != null) {
            try {
                shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            }
            catch (NullPointerException error ) {
                Logger.logError(LOG_TAG + "NPE in getSystemService for shortcut manager " + error.getMessage());
            }
        }
        else {
            Logger.logError(LOG_TAG + "Null context in getShortcutManager");
        }
        return shortcutManager;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    static void reportShortcutUsed(String id) {
        // Does nothing below API 25 or for an empty id, and failures are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 & !TextUtils.isEmpty(id)) {
            ShortcutManager mgr = getShortcutManager(Sylarix.getContext());
            if (mgr != null) {
                try {
                    mgr.reportShortcutUsed(id);
                } catch (Exception e) {
                    Logger.logError(LOG_TAG + "reportShortcutUsed Exception: " + e.toString());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo fillShortcutInfo (Context context, String id, String title, String iconId, String action) throws ClassNotFoundException {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id);
        String appLaunchActivity = GlobalConstants.getString("app_launch_activity", "");

        Intent shortcutIntent = new Intent(context, Class.forName(appLaunchActivity));
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.putExtra(SHORTCUT_INTENT_KEY, action);

        if (!TextUtils.isEmpty(iconId)) {
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            // The icon is looked up by name among mipmap resources. 0 means not found, and the
            // shortcut is then built without an icon.
            int iconResId = res.getIdentifier(iconId, "mipmap", packageName);
            if (iconResId != 0) {
                builder.setIcon(Icon.createWithResource(context, iconResId));
            } else {
                Logger.logError(LOG_TAG + "Can't find icon with id " + iconId);
            }
        }

        // The title is used for both the short and the long label.
        builder.setActivity(new ComponentName(context, appLaunchActivity))
                .setIntent(shortcutIntent)
                .setShortLabel(title)
                .setLongLabel(title);
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    static void addShortcut(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 & !TextUtils.isEmpty(data)) {
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(data);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG + "error while parsing payload: invalid JSON string: " + data);
                return;
            }

            String id = jsonData.optString(SHORTCUT_ID_KEY);
            String iconId = jsonData.optString(SHORTCUT_ICON_KEY);
            String title = jsonData.optString(SHORTCUT_TITLE_KEY);
            String action = jsonData.optString(SHORTCUT_ACTION_KEY);

            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(title)) {
                Context context = Sylarix.getContext();
                ShortcutManager mgr = getShortcutManager(context);
                if (mgr != null) {
                    try {
                        // Eviction runs before the add so that the new shortcut does not push the
                        // count past the cap.
                        removeOldestDynamicShortcut(mgr, id);
                        List<ShortcutInfo> shortcutInfos = Collections.singletonList(fillShortcutInfo(context, id, title, iconId, action));
                        // addDynamicShortcuts returns false when the system rate-limits the app,
                        // which is only logged.
                        boolean added = mgr.addDynamicShortcuts(shortcutInfos);
                        Logger.logDebug(LOG_TAG + "Shortcut " + id + (added ? " added" : " not added (rate limit)"));
                    } catch (Throwable t) {
                        Logger.logError(LOG_TAG + "Error while updating shortcuts " + t.toString());
                    }
                }
            }
            else {
                Logger.logError(LOG_TAG + "invalid shortcut data, shortcut will not be added");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static void removeOldestDynamicShortcut(ShortcutManager mgr, String id) {
        long oldestLastChanged = -1;
        String idToRemove = null;
        int currentDynamicCount = 0;

        for (ShortcutInfo info : mgr.getDynamicShortcuts()) {
            if (info.isDynamic()) {
                final String shortcutId = info.getId();
                currentDynamicCount++;
                if (!TextUtils.isEmpty(shortcutId)) {
                    if (id.equals(shortcutId)) {
                        idToRemove = null;
                        break;
                    }
                    // The negative start value makes the first shortcut with an id the initial
                    // candidate.
                    if (info.getLastChangedTimestamp() < oldestLastChanged || oldestLastChanged < 0) {
                        oldestLastChanged = info.getLastChangedTimestamp();
                        idToRemove = shortcutId;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(idToRemove) && (currentDynamicCount + 1) > Math.min(mgr.getMaxShortcutCountPerActivity(), MAX_SHORTCUTS)) {
            mgr.removeDynamicShortcuts(Collections.singletonList(idToRemove));
        }
    }

    static native void nativeOnShortcut(String action);

    /**
     * The action is run on the GL thread because the native handler is called there. The extra is
     * then removed so that a later look at the same intent does not fire it again. Exceptions are
     * logged and swallowed.
     */
    static void handleActivation(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final String action = bundle.getString(SHORTCUT_INTENT_KEY);
                if (!TextUtils.isEmpty(action)) {
                    Sylarix.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnShortcut(action);
                        }
                    });

                    intent.removeExtra(SHORTCUT_INTENT_KEY);
                }
            }
        } catch (Exception e) {
            Logger.logError(LOG_TAG + "handleActivation Exception: " + e.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    static void removeAllShortcuts(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager mgr = getShortcutManager(Sylarix.getContext());
            if (mgr != null) {
                try {
                    mgr.removeAllDynamicShortcuts();
                    List<ShortcutInfo> list = mgr.getPinnedShortcuts();
                    if (list != null && !list.isEmpty()) {
                        List<String> stringList = new ArrayList<>();
                        for (ShortcutInfo info: list) stringList.add(info.getId());
                        mgr.disableShortcuts(stringList, message);
                    }
                } catch (Exception e) {
                    Logger.logError(LOG_TAG + "removeAllShortcuts Exception: " + e.toString());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    static void removeShortcutsWithId(String id, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager mgr = getShortcutManager(Sylarix.getContext());
            if (mgr != null) {
                try {
                    List<ShortcutInfo> list = mgr.getPinnedShortcuts();
                    if (list != null && !list.isEmpty()) {
                        List<String> stringList = new ArrayList<>();
                        for (ShortcutInfo info : list) {
                            if (TextUtils.equals(info.getId(), id)) {
                                stringList.add(info.getId());
                            }
                        }
                        mgr.disableShortcuts(stringList, message);
                    }
                    list = mgr.getDynamicShortcuts();
                    if (list != null && !list.isEmpty()) {
                        List<String> stringList = new ArrayList<>();
                        for (ShortcutInfo info : list) {
                            if (TextUtils.equals(info.getId(), id)) {
                                stringList.add(info.getId());
                            }
                        }
                        mgr.removeDynamicShortcuts(stringList);
                    }
                } catch (Exception e) {
                    Logger.logError(LOG_TAG + "removeAllShortcuts Exception: " + e.toString());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    static JSONObject InfoToJson(ShortcutInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(SHORTCUT_ID_KEY, info.getId());
                jsonObject.put(SHORTCUT_ACTION_KEY, info.getIntent().getExtras().getString(SHORTCUT_INTENT_KEY));
                return jsonObject;
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    static String getShortcuts(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Context context = Sylarix.getContext();
            if (context != null) {
                ShortcutManager manager = getShortcutManager(context);
                JSONArray shortcuts = new JSONArray();
                JSONObject shortcutJson;
                List<ShortcutInfo> shortcutInfos = manager.getDynamicShortcuts();
                for(ShortcutInfo info : shortcutInfos) {
                    if ((shortcutJson = InfoToJson(info)) != null) {
                        shortcuts.put(shortcutJson);
                    }
                }
                // pinned shortcuts that are not among the dynamic ones
                List<ShortcutInfo> pinnedInfos = manager.getPinnedShortcuts();
                for(ShortcutInfo info : pinnedInfos) {
                    boolean exist = false;
                    for(ShortcutInfo j : shortcutInfos) {
                        if (TextUtils.equals(j.getId(), info.getId())) {
                            exist = true;
                        }
                    }
                    if (!exist && (shortcutJson = InfoToJson(info)) != null) {
                        shortcuts.put(shortcutJson);
                    }
                }
                return shortcuts.toString();
            }
        }
        return "";
    }

    /**
     * Receives a broadcast whose "data" extra holds the same JSON payload as addShortcut. A
     * missing extra is ignored.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        private static final String LOG_TAG = "[SylarixShortcuts] ";

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug(LOG_TAG + "onReceive()");
            String data = intent.getStringExtra("data");
            if (data != null) {
                addShortcut(data);
            }
        }
    }

    /**
     * Loads the count from preferences only on the first call and serves the cached value after
     * that.
     */
    private static int getAlarmsCount() {
        if (mAlarmsNumber == -1) {
            mAlarmsNumber = Sylarix.getSharedPreferencesInt(ALARMS_COUNT_KEY, 0);
        }
        return mAlarmsNumber;
    }

    /**
     * Updates the cache and the stored preference together, so the two stay equal.
     */
    private static void setAlarmsCount(int number) {
        mAlarmsNumber = number;
        Sylarix.putSharedPreferencesInt(ALARMS_COUNT_KEY, mAlarmsNumber);
    }

    public static void schedule(Context context, long timeMs, JSONObject object) { }

    public static void scheduleChangingShortcuts(String shortcuts) { }

    public static void removeSheduledAlarms() { }

}
