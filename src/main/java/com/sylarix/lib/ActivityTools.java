/*
 * Holds static helpers for launching intents and activities from the game. They use Sylarix for
 * the current activity and context, and SylarixUtils.disableInput(false) to hand input back when a
 * launch fails. isUsableActivity rejects null, finishing or destroyed activities, and its Context
 * overload first unwraps ContextWrapper chains to find one. startUri and openAppChecked build a
 * VIEW intent, check that it resolves and post the launch to the UI thread. startActivity performs
 * every launch, turning failures into a false result and a warning.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class ActivityTools
{
    private static final String TAG = "[ActivityTools] ";

    /**
     * Проверяет, что пришла какая-то активити, не финишится и не уничтожена.
     */
    public static boolean isUsableActivity(Activity activity)
    {
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Проверяет, что текущая активити из Плейрикса не финишится и не уничтожена.
     */
    public static boolean isUsableSylarixActivity()
    {
        return isUsableActivity(Sylarix.getActivity());
    }

    /**
     * Проверяет, есть ли в контексте активити, и что она не финишится и не уничтожена.
     * Контекст может быть nill'ом!
     */
    public static boolean isUsableActivity(Context context)
    {
        Activity foundActivity = null;
        Context walkContext = context;
        // Follows getBaseContext until an Activity turns up or the chain ends at a plain Context;
        // a null context ends at once and yields false.
        while (foundActivity == null && walkContext != null){
            if (walkContext instanceof Activity){
                foundActivity = (Activity)walkContext;
            }
            else {
                if (walkContext instanceof ContextWrapper){
                    walkContext = ((ContextWrapper)walkContext).getBaseContext();
                }
                else {
                    walkContext = null;
                }
            }
        }
        return isUsableActivity(foundActivity);
    }

    public static void goHome(Activity activity)
    {
        // Если нет активити, то ничего и не делаем.
        if (!isUsableActivity(activity)){
            Logger.logError(TAG + "Bad context for goHome. Ignoring.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        boolean startOk = startActivity(intent, activity);

        // startActivity has already logged and re-enabled input on failure; moving the task back
        // is the fallback way of leaving the game.
        if (!startOk){
            activity.moveTaskToBack(true);
        }
    }

    // Функция меняет интент активити. Благодаря этому, по вызову getIntent()
    // я получу актуальный интент.
    public static void setActivityUri(Activity activity, Uri uri)
    {
        if (activity != null && uri != null) {

            Intent currentIntent = activity.getIntent();
            if (currentIntent != null) {
                Logger.logDebug(TAG + "Old intent data: " + currentIntent.getDataString());
            }

            Logger.logDebug(TAG + "Updating intent data");
            // The old intent is replaced, not edited, so its extras and flags are not carried over
            // to getIntent().
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.setIntent(intent);
        }
    }

    public static boolean isApplicationEnabled(String packageName)
    {
        Context context = Sylarix.getContext();
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                // A missing package throws NameNotFoundException and falls through to false; an
                // installed but disabled app also gives false.
                ApplicationInfo ai = pm != null ? pm.getApplicationInfo(packageName, 0) : null;
                return ai != null && ai.enabled;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    public static boolean startUri(final String uri, final boolean disableInputOnFail)
    {
        /// Можно открывать внешние приложения используя их URI scheme, например mailto:, tel: и geo:
        boolean isOk = !TextUtils.isEmpty(uri);
        if (!isOk) {
            Logger.logError(TAG + "empty uri in startUri");
        }

        if (isOk) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (SylarixUtils.isIntentAvailable(intent)) {
                // isOk becomes runOnUiThread's return value, so the launch result itself is never
                // returned; a later failure is handled inside startActivity.
                isOk = Sylarix.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityTools.startActivity(intent, Sylarix.getActivity());
                    }
                });
            } else {
                isOk = false;
            }
        }

        if (!isOk && disableInputOnFail) {
            // если не получилось открыть внешнюю ссылку - нужно вернуть управление игре
            SylarixUtils.disableInput(false);
        }

        return isOk;
    }

    public static boolean openAppChecked(String appPackage, String uri, boolean disableInputOnFail)
    {
        // An empty package name skips the installed check and goes straight to opening the uri.
        boolean installed = true;
        if (!TextUtils.isEmpty(appPackage)) {
            installed = isApplicationEnabled(appPackage);
        }

        if (!installed) {
            // приложение не установлено или по каким-то причинам выключено
            if (disableInputOnFail) {
                SylarixUtils.disableInput(false);
            }
            return false;
        }

        return startUri(uri, disableInputOnFail);
    }

    public static boolean startActivity(Intent intent, Activity activity)
    {
        String exString = "";

        boolean success = true;
        if (activity != null && intent != null) {
            try {
                activity.startActivity(intent);
            } catch (NullPointerException e) {
                success = false;
                exString = "NPE";
            } catch (ActivityNotFoundException e) {
                success = false;
                exString = "ANF";
            } catch (SecurityException e) {
                // This branch logs at once and leaves exString empty, so the later warning shows
                // only the component and data suffix.
                Logger.logError(TAG + "Error while starting activity for goHome: " + e.getMessage());
                success = false;
            } catch (Exception e) {
                success = false;
                exString = "ex: " + e.getMessage();
            }
            if (!success) {
                // Appends the target for diagnosis; for example, a missing handler for tel:123
                // gives "ANF; null/tel:123".
                exString += "; " + intent.getComponent() + "/" + intent.getDataString();
            }
        } else {
            success = false;
            exString = "null activity/intent";
        }

        if (!success) {
            // Any failure re-enables input, whatever disableInputOnFail a caller such as startUri
            // was given.
            SylarixUtils.disableInput(false);
            Logger.logWarning(TAG + "Can't start activity: " + exString);
        }

        return success;
    }
}
