/*
 * Keeps a registry of ad SDK adapters keyed by name, drives them through the Android activity
 * lifecycle, and relays their video events to native code, mostly on the GL thread. Static entry
 * points such as request, display, isReady and getSdks reach the registry through the singleton
 * `instance`, which the most recent constructor sets. Each SDK initializes at onCreate or at
 * onStart, as the native side chooses, or later on demand through initServiceByName. While an
 * SDK's init code runs, its name sits in a preference marker; if the app crashes there, the next
 * constructor copies that name under a second key. display arms a start timer and sets `opened`,
 * and onVideoAdFinishPlay clears both.
 */
package com.sylarix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.sylarix.township.CkLog;
import com.sylarix.township.lib.Misc;
import com.sylarix.township.lib.Settings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same object listens to every SDK and receives the lifecycle callbacks, so events and
 * lifecycle share one registry.
 */
public class SylarixVideoAd implements ISylarixAdListener, Advertising.Interface
{
    private static final String TAG              = "VideoAd";
    /**
     * Preference key for the name of the SDK whose init is in progress; it is written before the
     * SDK's lifecycle calls and removed after them.
     */
    private static final String AWAITING_VIDEOAD_INIT = "AwaitingVideoAdInit";
    /**
     * Preference key that receives the in-progress name when the constructor finds the previous
     * run crashed; nothing in this class reads it back.
     */
    private static final String VIDEOAD_CRASHED_ONINIT = "VideoAdCrashedOnInit";

    /**
     * Overwritten by each constructor call, so static entry points always act on the last object
     * built.
     */
    private static SylarixVideoAd instance;
    /**
     * Set when display hands a video to an SDK and cleared by onVideoAdFinishPlay;
     * onActivityResumed checks it to hide the overlay on return.
     */
    private static boolean opened;
    /**
     * Static, so one timer serves all displays: display restarts it, while onVideoAdWatch and
     * onVideoAdFinishPlay cancel it.
     */
    private static Timeout startTimer = new Timeout();

    private String mWebViewUserAgent;
    /**
     * Keyed by each SDK's name(), so a second SDK with the same name replaces the first; iteration
     * order is undefined, so the order of lifecycle calls across SDKs is too.
     */
    private ConcurrentHashMap<String,ISylarixAd> mAdSdks = new ConcurrentHashMap<>();
    /**
     * An empty string means unset, and getUserId then falls back to the stored advertising id.
     */
    private String mUserId = "";
    private String mAndroidId = "";


    public native static void nativeOnInitService(String name);

    public native static void nativeOnVideoAdReward(String name);
    /**
     * Unlike the other event natives, onVideoAdReward calls this one directly on the caller's
     * thread.
     */
    public native static void nativeOnVideoAdRewardUi(String name);
    public native static void nativeOnVideoAdFinishPlay(String name);

    public native static void nativeOnVideoAdCancelled(String name);
    public native static void nativeOnVideoAdFailed(String name);
    public native static void nativeCheckDelayedOnVideoAdWatch();

    public native static void nativeOnVideoAdClicked(String name);

    public native static void nativeHideOverlay();

    /**
     * Consulted per SDK in both onActivityCreated and onActivityStarted to decide which of the two
     * initializes it.
     */
    public native static boolean nativeShouldInitializeServiceOnStart(String name);

    public native static void nativeOnVideoAdCrashByCode();



    /**
     * ONCREATE and ONSTART run only sdk.onCreate; AFTERLOAD runs onCreate, onStart and onResume,
     * because the activity has already passed those stages.
     */
    private enum InitType {
        ONCREATE,
        ONSTART,
        AFTERLOAD,
    };


    /**
     * Publishes the singleton first, then inspects the init marker the previous run may have left.
     */
    public SylarixVideoAd()
    {
        instance = this;

        CheckForCrash();
    }

    @Override
    public boolean isTestMode() { return false; }

    /**
     * Splits the comma-separated preference _NoMediaCheckDirs_ (a default list of two ad cache
     * folders), and for each subfolder that exists under the external cache dir creates an empty
     * .nomedia file if one is missing. With "/a,/b" it checks cache+"/a" and cache+"/b"; an error
     * on one folder is logged and the loop goes on.
     */
    static void CheckNoMedia(Activity activity)
    {
        if (activity == null)
            return;

        SharedPreferences prefs = Sylarix.getPreferences();
        if (prefs == null)
            return;

        String defDirs = "/supersonicads/graphicAssets" + "," + "/UnityAdsCache";
        String nomedia_dirs= prefs.getString("_NoMediaCheckDirs_", defDirs);

        for (String dir : TextUtils.split(nomedia_dirs, ","))
        {
            try
            {
                File check_dir = new File(activity.getExternalCacheDir() + dir);
                if (check_dir.exists())
                {
                    File nomedia = new File(activity.getExternalCacheDir() + dir, ".nomedia");
                    if (!nomedia.exists())
                    {
                        Log.i(TAG, "Create nomedia: " + nomedia.getPath());
                        nomedia.createNewFile();
                    }
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error, can't create .nomedia, e:" + e.getMessage());
            }
        }
    }


    /**
     * Waiting For Init VideoAd SDK For Crash.
     */

    private String WaitingForInitService(SharedPreferences prefs)
    {
        // Returns "" when there are no preferences or no marker, which callers read as no init in
        // progress.
        if (prefs == null)
            return "";

        return prefs.getString(AWAITING_VIDEOAD_INIT, "");
    }

    @SuppressLint("ApplySharedPref")
    private void SetWaitingForInit(SharedPreferences prefs, String id)
    {
        if (prefs == null)
            return;
        // commit writes synchronously, so the marker is on disk before SDK init code runs; if that
        // code kills the process, the next launch still finds it.
        prefs.edit().putString(AWAITING_VIDEOAD_INIT, id).commit();

    }

    private void ResetWaitingForInit(SharedPreferences prefs)
    {
        if (prefs == null)
            return;

        // Asynchronous removal; initService calls this whether or not the SDK's init threw.
        prefs.edit().remove(AWAITING_VIDEOAD_INIT).apply();
    }

    private void CheckForCrash()
    {
        final SharedPreferences prefs = Sylarix.getPreferences();
        if (prefs == null)
            return;

        // The marker is promoted only after a crash: with marker "X" and a crash,
        // VideoAdCrashedOnInit becomes "X". Either way the marker is then cleared.
        if( Misc.didAppCrash() )
        {
            String waiting_for_init_id = WaitingForInitService(prefs);
            if (!waiting_for_init_id.isEmpty())
            {
                prefs.edit().putString(VIDEOAD_CRASHED_ONINIT, waiting_for_init_id).apply();
            }
        }

        // reset waiting anyway
        ResetWaitingForInit(prefs);
    }

    /**
     * Ad SDKs
     */
    public void addAdSdk(ISylarixAd sdk)
    {
        // A null SDK is ignored. The listener is set before registration so that any event the SDK
        // raises reaches this object.
        if (sdk == null)
            return;

        sdk.setListener(this);
        // A same-named SDK already in the map is replaced without getting any lifecycle call.
        mAdSdks.put(sdk.name(), sdk);
    }

    /**
     * Builds an SDK reflectively through its first public constructor, passing params as-is. Any
     * failure, such as an unknown class, an argument mismatch or a class that isn't an ISylarixAd,
     * is logged and returns false. A name already registered is replaced.
     */
    public boolean addAdSdk(String sdk_class, Object...params)
    {
        try
        {
            Class<?> sdkClass = Class.forName(sdk_class);
            Constructor<?>[] ctors = sdkClass.getConstructors();
            // A class with no public constructor makes ctors[0] throw, and that exception is
            // caught below, so the method returns false.
            ISylarixAd sdk = (ISylarixAd) ctors[0].newInstance(params);

            addAdSdk(sdk);
            return true;
        }
        catch (Exception ex)
        {
            Log.d(TAG, sdk_class+", exception:" + ex.getMessage());
        }

        return false;
    }

    /**
     * An empty callback name makes the native notification use sdk.name().
     */
    private void initService(Activity activity, ISylarixAd sdk, InitType type)
    {
        initService(activity, sdk, type, "");
    }
    @SuppressLint("ApplySharedPref")
    private void initService(Activity activity, ISylarixAd sdk, InitType type, String callbackName)
    {
        // An unknown name gives null here, since initServiceByName passes map lookups straight
        // through.
        if (sdk == null)
            return;

        final SharedPreferences prefs = Sylarix.getPreferences();
        if (prefs == null)
            return;

        // Unless the preference _VideoAdCheckPolicyDisabled_ is set, a deleted city blocks init
        // entirely and no native notification is sent.
        if (!prefs.getBoolean("_VideoAdCheckPolicyDisabled_", false))
        {
            if (Settings.isCityDeleted())
            {
                log("init service skipped by policy", sdk.name());

                return;
            }
        }

        // An SDK that is already initialized is only logged; it gets no lifecycle call and no
        // native callback.
        if (!sdk.initialized())
        {
            log("init service " + type.toString(), sdk.name());

            // The marker brackets only the SDK's own code, so a crash elsewhere leaves no name
            // behind.
            SetWaitingForInit(prefs, sdk.name());

            try
            {
                if (type == InitType.AFTERLOAD)
                {
                    sdk.onCreate(activity);
                    sdk.onStart(activity);
                    sdk.onResume(activity);
                }
                else if (type == InitType.ONCREATE || type == InitType.ONSTART)
                {
                    sdk.onCreate(activity);
                }
            }
            catch (Throwable e)
            {
                // Throwable is caught so that one failing SDK can't abort the lifecycle fan-out;
                // the native side is still notified below even after an exception.
                Log.e(TAG, sdk.name() + " init service exception: " + e.toString());
            }

            ResetWaitingForInit(prefs);

            if (TextUtils.isEmpty(callbackName))
                callbackName = sdk.name();

            onInitService(callbackName);
        }
        else
        {
            log("already inited", sdk.name());
        }
    }

    /**
     * When no activity exists, the runnable is dropped with only a log line and the caller gets no
     * signal.
     */
    private static void runOnUiThread(Runnable r)
    {
        SylarixActivity activity = Sylarix.getActivity();
        if (activity != null)
            activity.runOnUiThread(r);
        else
        {
            Log.e(TAG, "Skip runUiThread activity is null.");
        }
    }

    /**
     * Posts to the UI thread and initializes with AFTERLOAD only if the activity is visible at
     * that moment; otherwise the request is logged and lost, not queued.
     */
    public static void initServiceByName(final String name, final String callbackName)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                SylarixActivity activity = Sylarix.getActivity();
                if( activity != null && activity.isVisible )
                {
                    if (instance != null)
                    {
                        ISylarixAd sdk = instance.mAdSdks.get(name);
                        instance.initService(activity, sdk, InitType.AFTERLOAD, callbackName);
                    }
                }
                else
                {
                    Log.i(TAG, "skip init " + callbackName + ", activity isn't visible");
                }
            }
        });
    }


    /**
     * Activity
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
        // This check only gates the loop; initService reads the preferences again itself.
        final SharedPreferences prefs = Sylarix.getPreferences();
        if (prefs == null)
            return;

        for (ISylarixAd sdk : mAdSdks.values())
        {
            // An SDK that the native side asks to start at onStart waits for it.
            if (sdk != null && !nativeShouldInitializeServiceOnStart(sdk.name()))
                initService(activity, sdk, InitType.ONCREATE);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Two passes. The first initializes the SDKs deferred to onStart, which runs only their
        // onCreate. The second calls onStart on every SDK now reporting initialized, so an SDK
        // initialized in the first pass also gets onStart in this same callback.
        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk != null && !sdk.initialized() && nativeShouldInitializeServiceOnStart(sdk.name()))
                initService(activity, sdk, InitType.ONSTART);
        }

        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk != null && sdk.initialized())
            {
                try
                {
                    sdk.onStart(activity);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk.name() + " onStart exception: " + e.toString());
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Returning to the activity while a video counts as open hides the native overlay on the
        // GL thread.
        if( opened )
        {
            Sylarix.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeHideOverlay();
                }
            });
        }

        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk != null && sdk.initialized())
            {
                try
                {
                    sdk.onResume(activity);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk.name() + " onResume exception: " + e.toString());
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk != null && sdk.initialized())
            {
                try
                {
                    sdk.onPause(activity);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk.name() + " onPause exception: " + e.toString());
                }
            }
        }
        // After the SDKs pause, makes sure their cache folders carry .nomedia files.
        VideoAdUtils.CheckNoMedia(activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk != null && sdk.initialized())
            {
                try
                {
                    sdk.onStop(activity);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk.name() + " onStop exception: " + e.toString());
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk != null && sdk.initialized())
            {
                try
                {
                    sdk.onDestroy(activity);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk.name() + " onDestroy exception: " + e.toString());
                }
            }
        }
    }

    /**
     * Stops at the first initialized SDK that consumes the back press. Any exception before that
     * yields false, since result becomes true only right before the break.
     */
    @Override
    public boolean onBackPressed(Activity activity)
    {
        if (instance == null)
            return false;

        boolean result = false;
        try
        {
            for (ISylarixAd sdk : instance.mAdSdks.values())
            {
                if (sdk.initialized() && sdk.onBackPressed())
                {
                    result = true;
                    break;
                }
            }
        }
        catch (Throwable e){}

        return result;
    }

    @Override
    public void onLowMemory()
    {

    }

    @Override
    public void onNewIntent(Intent intent)
    {

    }

    /**
     * Always false; routing to SDKs goes through handleActivityResult instead.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    @Override
    public void onInstallReferrerReceive(Context context, Intent intent)
    {
    }

    /**
     * Runs on the UI thread; an unknown or uninitialized SDK makes the request a silent no-op.
     */
    public static void request(final String sdk_name, final String data)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance == null)
                    return;

                try
                {
                    ISylarixAd sdk = instance.mAdSdks.get(sdk_name);
                    if (sdk == null || !sdk.initialized())
                        return;

                    sdk.requestVideo(data);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk_name + " request data(" + data + ") exception: " + e.toString());
                }
            }
        });
    }

    public static void display(final String sdk_name, final String data)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance == null)
                    return;

                // The placement starts as the SDK name and may be replaced by the JSON field
                // "name": data {"name":"p1"} gives "p1", while empty data or invalid JSON keeps
                // sdk_name.
                String placement = sdk_name;

                try
                {
                    if( !TextUtils.isEmpty(data) )
                    {
                        JSONObject jsonObject = new JSONObject(data);

                        placement = jsonObject.has("name")
                                ? jsonObject.getString("name") : "";
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, sdk_name + " display data(" + data + ") JSONException: " + e.toString());
                }

                // A JSON object without "name" sets placement to "", and this line turns that back
                // into sdk_name.
                final String name = TextUtils.isEmpty(placement) ? sdk_name : placement;

                try
                {
                    ISylarixAd adSdk = instance.mAdSdks.get(sdk_name);
                    // The map is looked up by sdk_name, while hasVideo is asked about the resolved
                    // placement.
                    if (adSdk != null && adSdk.initialized() && adSdk.hasVideo(name))
                    {
                        opened = true;
                        // Set timer for 10 sec. to wait from video start
                        int startTimeoutMs = Sylarix.getSharedPreferencesInt("VideoAdStartTimeout", 10000);
                        // Cancelling first stops a timer left from an earlier display from running
                        // alongside the new one.
                        startTimer.cancel();
                        startTimer.start(name, instance, startTimeoutMs);
                        LoadingView.skipNextOverlayShowing();
                        adSdk.display(data);
                        return;
                    }
                }
                catch (Throwable e)
                {
                    Log.e(TAG, sdk_name + " display data(" + data + ") exception: " + e.toString());
                }

                // Reached when nothing was displayed, so the native side always gets an outcome:
                // first finish play, which clears `opened` and the timer, then failure.
                instance.onVideoAdFinishPlay(name);
                instance.onVideoAdFailed(name);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike request and display, and passes data to hasVideo
     * unchanged with no JSON parsing. Exceptions give false.
     */
    public static boolean isReady(final String sdk_name, final String data)
    {
        if (instance == null)
            return false;

        boolean is_ready = false;

        try
        {
            ISylarixAd sdk = instance.mAdSdks.get(sdk_name);
            if (sdk != null && sdk.initialized() && sdk.hasVideo(data))
            {
                is_ready = true;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, sdk_name + " isReady data(" + data + ") exception: " + e.toString());
        }

        return is_ready;
    }

    public static String[] getSdks()
    {
        if (instance == null)
            return new String[0];

        // A snapshot of the current names, in no defined order.
        ArrayList<String> names = Collections.list(instance.mAdSdks.keys());
        return names.toArray(new String[names.size()]);
    }


    /**
     * Forwards init completion to native code on the GL thread.
     */
    private void onInitService(final String name)
    {
        log("onInitService", name);

        Sylarix.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnInitService(name);
            }
        });
    }

    @Override
    public void log(String msg, final String name)
    {
        // Logs when CkLog allows it or when the preference VideoAdLogEnabled is true; isTestMode
        // is always false here.
        if (isLogEnabled() ||isTestMode() )
            Log.d(TAG, name + ": " + msg);
    }

    @Override
    public boolean isLogEnabled()
    {
        if( CkLog.isLoggable() )
            return true;
        else
            return Sylarix.getSharedPreferencesBool("VideoAdLogEnabled", false );
    }

    public static boolean onScreen()
    {
        return opened;
    }

    /**
     * The first initialized SDK that handles the result ends the search.
     */
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
    {
        for (ISylarixAd sdk : mAdSdks.values())
        {
            if (sdk.initialized() && sdk.handleActivityResult(requestCode, resultCode, data))
                return true;
        }

        return false;
    }

    /**
     * With no SDK registered the message reports that all are disabled; otherwise it is "" because
     * isTestMode returns false.
     */
    public static String getLaunchToastMessage()
    {
        if (instance == null)
            return "";

        if( instance.mAdSdks.size() > 0 )
            return instance.isTestMode() ? "VideAd Test enabled" : "";
        else
            return "All SDK's are disabled";
    }

    /**
     * True only for a registered SDK that reports initialized; exceptions give false.
     */
    public static boolean serviceWasInitialized(final String name)
    {
        if (instance == null)
            return false;

        boolean initialized = false;

        try
        {
            ISylarixAd sdk = instance.mAdSdks.get(name);
            if (sdk != null && sdk.initialized())
            {
                initialized = true;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, name + " serviceWasInitialized exception: " + e.toString());
        }

        return initialized;
    }

    @Override
    public void setImmersiveMode(boolean mode) {
    }

    /**
     * The registry is emptied even when ForgetDataDisabled is set; only the file wipe is skipped
     * then.
     */
    @SuppressLint("ApplySharedPref")
    public static void forgetData()
    {
        if (instance != null)
            instance.mAdSdks.clear();

        if (Sylarix.getSharedPreferencesBool("ForgetDataDisabled", false))
            return;

        Sylarix.runOnUiThread(new Runnable(){
            @Override public void run() {
                Context ctx = Sylarix.getContext();
                if (ctx == null)
                    return;

                Log.i(TAG,"Clear shared_prefs");

                // The app's default preference file, for example com.x_preferences.xml for package
                // com.x, is skipped by both loops and so survives.
                String xml_name = ctx.getPackageName() + "_preferences.xml";
                File dir_files = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
                String[] children = dir_files.list();

                // Clear storage.
                for (int i = 0; i < children.length; i++)
                {
                    String fileName = children[i];
                    if (!TextUtils.isEmpty(fileName) && TextUtils.equals(fileName, xml_name))
                        continue;

                    // getSharedPreferences takes the name without the .xml suffix.
                    fileName = fileName.replace(".xml", "");
                    try
                    {
                        ctx.getSharedPreferences(fileName,
                                Context.MODE_PRIVATE).edit().clear().commit();
                    }
                    catch (NullPointerException e){}
                }

                // Sleep sec.
                try
                {
                    // This pause blocks the UI thread for one second between clearing the files
                    // and deleting them.
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex){}

                // Are there any files left? Delete
                for (int i = 0; i < children.length; i++)
                {
                    String fileName = children[i];
                    if (!TextUtils.isEmpty(fileName) && TextUtils.equals(fileName, xml_name))
                        continue;

                    new File(dir_files, fileName).delete();
                }
            }
        });
    }


    /**
     * URL-encodes value as UTF-8 and replaces every occurrence of placeholder, so "a b" becomes
     * "a+b". If encoding fails, the raw value is inserted instead.
     */
    static String ReplaceEncoded(String vast, String placeholder, String value)
    {
        String result = vast;
        try
        {
            result = result.replace(placeholder, URLEncoder.encode(value, "utf-8"));
        }
        catch (Exception e)
        {
            Log.e(TAG, "ReplaceEncoded excepction: " + e.getMessage());
            result = result.replace(placeholder, value);
        }
        return result;
    }

    @Override
    public String fillVastTag(String vast)
    {
        return VideoAdUtils.fillVastTag(vast);
    }

    @Override
    public String getUserId()
    {
        // The fallback id is returned but not stored in mUserId, so it is read from preferences
        // again on every call.
        if( "".equals(mUserId) )
        {
            SharedPreferences prefs = Sylarix.getPreferences();
            if ( prefs != null )
                return prefs.getString("AdvertisingId", "");
        }

        return mUserId;
    }

    /**
     * Also passes the id to VideoAdUtils, which fillVastTag delegates to.
     */
    public void setUserId(String id)
    {
        mUserId = id;
        VideoAdUtils.setUserId(id);
    }

    public void setAndroidId(String id)
    {
        mAndroidId = id;
        VideoAdUtils.setAndroidId(id);
    }

    @Override
    public boolean isPolicyAccepted()
    {
        // Requires both an accepted policy and a city that isn't deleted.
        return Settings.isPolicyAccepted() && !Settings.isCityDeleted();
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onVideoAdWatch(final String name)
    {
        // A watch event stops the start timer, then synchronously commits the name under
        // DelayedOnVideoAdWatch before the native check is posted, so the value is on disk first.
        log("onVideoAdWatch", name);

        // Cancel timer because reward was called
        startTimer.cancel();

        final SharedPreferences prefs = Sylarix.getPreferences();
        if ( prefs != null )
            prefs.edit().putString("DelayedOnVideoAdWatch", name).commit();

        Sylarix.runOnGLThread(new Runnable()
        {
            @Override public void run()
            {
                nativeCheckDelayedOnVideoAdWatch();
            }
        });
    }

    @Override
    public void onVideoAdFinishPlay(final String name)
    {
        log("onVideoAdFinishPlay", name);

        // Clearing `opened` stops later resumes from hiding the overlay again.
        opened = false;
        startTimer.cancel();

        Sylarix.runOnGLThread(new Runnable()
        {
            @Override public void run()
            {
                nativeOnVideoAdFinishPlay(name);
            }
        });
    }

    @Override
    public void onVideoAdCancelled(final String name)
    {
        log("onVideoAdCancelled", name);

        Sylarix.runOnGLThread(new Runnable()
        {
            @Override public void run()
            {
                nativeOnVideoAdCancelled(name);
            }
        });
    }

    @Override
    public void onVideoAdReward(final String name)
    {
        log("onVideoAdReward", name);

        // The UI reward runs on the current thread, and the game-side reward is posted to the GL
        // thread.
        nativeOnVideoAdRewardUi(name);

        Sylarix.runOnGLThread(new Runnable() {
                @Override public void run() { nativeOnVideoAdReward(name); }});
    }

    @Override
    public void onVideoAdFailed(final String name)
    {
        log("onVideoAdFailed", name);

        Sylarix.runOnGLThread(new Runnable()
        {
            @Override public void run()
            {
                nativeOnVideoAdFailed(name);
            }
        });
    }

    @Override
    public void onVideoAdClicked(final String name)
    {
        log("onVideoAdClicked", name);

        Sylarix.runOnGLThread(new Runnable()
        {
            @Override public void run()
            {
                nativeOnVideoAdClicked(name);
            }
        });
    }
}
