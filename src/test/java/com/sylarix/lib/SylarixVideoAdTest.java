/*
 * Robolectric tests of SylarixVideoAd: loading, display and reward callbacks for the Yomob SDK,
 * the start timeout, forgetData, the crash marker around SDK init and the rules for when init
 * happens. capture runs work with System.out caught through EngineOut and returns what the engine
 * printed once the GL thread has caught up. setUp creates a SylarixActivity that the lifecycle
 * callbacks are given and reads the shared preferences file.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sylarix.township.chukong.ChuKongActivity;
import com.sylarix.township.lib.Misc;
import com.valnetec.lib.CkYomob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SylarixVideoAdTest
{
    private SharedPreferences prefs;
    private Activity activity;

    /** An SDK that has a video but never starts showing it. */
    private static class SilentSdk extends DefaultSdkService
    {
        /**
         * Reports itself as initialized with a video for every placement, so display goes ahead
         * and only the start timer can end it.
         */
        @Override public String name() { return "Silent"; }
        @Override public boolean initialized() { return true; }
        @Override public boolean hasVideo(String placement) { return true; }
    }

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(SylarixActivity.class).create().get();
        prefs = Sylarix.getPreferences();
    }

    /** Runs the work with System.out caught; what was printed once the GL thread is done. */
    private static String capture(Runnable work) throws InterruptedException
    {
        // Try-with-resources puts System.out back even when the work throws or text() times out.
        try (EngineOut out = new EngineOut())
        {
            work.run();
            return out.text();
        }
    }

    @Test
    public void yomobLoadsShowsAndRewardsThroughChuKongActivity() throws Exception
    {
        // The full create, start and resume cycle of ChuKongActivity is what registers and
        // initializes Yomob.
        String out = capture(() -> Robolectric.buildActivity(ChuKongActivity.class).setup());
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnInitService(Yomob)"));
        assertArrayEquals(new String[] {"Yomob"}, SylarixVideoAd.getSdks());
        assertTrue(SylarixVideoAd.serviceWasInitialized("Yomob"));
        assertFalse(SylarixVideoAd.isReady("Yomob", ""));

        // After the request the placement reports ready; display uses the load up again.
        SylarixVideoAd.request("Yomob", "");
        assertTrue(SylarixVideoAd.isReady("Yomob", ""));

        out = capture(() -> SylarixVideoAd.display("Yomob", ""));
        assertTrue(out.contains("engine: SylarixVideoAd.nativeCheckDelayedOnVideoAdWatch()"));
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdFinishPlay(Yomob)"));
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdRewardUi(Yomob)"));
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdReward(Yomob)"));
        assertFalse(out.contains("nativeOnVideoAdFailed"));
        // The watched SDK's name is kept in preferences under DelayedOnVideoAdWatch.
        assertEquals("Yomob", prefs.getString("DelayedOnVideoAdWatch", ""));
        assertFalse(SylarixVideoAd.onScreen());
        assertFalse(SylarixVideoAd.isReady("Yomob", ""));

        // Nothing loaded now: the placement named in the data hears the finish and the failure.
        out = capture(() -> SylarixVideoAd.display("Yomob", "{\"name\":\"bonus\"}"));
        // The placement name from the data replaces the SDK name in the callbacks, and no reward
        // follows the failure.
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdFinishPlay(bonus)"));
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdFailed(bonus)"));
        assertFalse(out.contains("nativeOnVideoAdReward"));
    }

    @Test
    public void chuKongActivityLifecycleReachesSdkAndPauseAddsNoMedia() throws Exception
    {
        ActivityController<ChuKongActivity> game = Robolectric.buildActivity(ChuKongActivity.class);
        String out = capture(() -> game.create().start().resume());
        assertTrue(out.contains("[CkYomob] onStart"));
        assertTrue(out.contains("[CkYomob] onResume"));

        // The cache folder must exist beforehand; pause only writes .nomedia into folders that are
        // already there.
        File cache = new File(game.get().getExternalCacheDir() + "/UnityAdsCache");
        assertTrue(cache.mkdirs());
        out = capture(() -> game.pause());
        assertTrue(out.contains("[CkYomob] onPause"));
        assertTrue(new File(cache, ".nomedia").exists());
        assertFalse(new File(game.get().getExternalCacheDir() + "/supersonicads/graphicAssets").exists());

        out = capture(() -> game.stop());
        assertTrue(out.contains("[CkYomob] onStop"));
    }

    @Test
    public void startTimerEndsDisplayThatNeverStarts() throws Exception
    {
        // addAdSdk puts the SDK into the shared list that display looks names up in.
        new SylarixVideoAd().addAdSdk(new SilentSdk());
        // The timeout is in milliseconds: display starts the clock at 0 and it ends at 2000.
        Sylarix.putSharedPreferencesInt("VideoAdStartTimeout", 2000);

        String out = capture(() -> {
            SylarixVideoAd.display("Silent", "");
            // At 1999 ms the display is still on screen and no failure has been reported.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        });
        assertTrue(SylarixVideoAd.onScreen());
        assertFalse(out.contains("nativeOnVideoAdFailed"));

        // The last millisecond reaches 2000, so the display ends with a finish and a failure for
        // the SDK.
        out = capture(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)));
        assertFalse(SylarixVideoAd.onScreen());
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdFinishPlay(Silent)"));
        assertTrue(out.contains("engine: SylarixVideoAd.nativeOnVideoAdFailed(Silent)"));
    }

    @Test
    public void forgetDataDropsSdksAndClearsOtherPreferenceFiles()
    {
        Context ctx = Sylarix.getContext();
        SharedPreferences other = ctx.getSharedPreferences("other", Context.MODE_PRIVATE);
        other.edit().putInt("x", 1).commit();
        // With ForgetDataDisabled set, forgetData still drops the SDKs but leaves other preference
        // files alone.
        prefs.edit().putInt("kept", 1).putBoolean("ForgetDataDisabled", true).commit();
        new SylarixVideoAd().addAdSdk(new SilentSdk());

        File otherFile = new File(ctx.getFilesDir().getParent(), "shared_prefs/other.xml");
        assertTrue(otherFile.exists());
        SylarixVideoAd.forgetData();
        // The clearing is posted to the main looper, so it runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SylarixVideoAd.getSdks().length);
        assertTrue(other.contains("x"));

        // Without the flag the other file is deleted while the app's own preferences keep their
        // values.
        prefs.edit().remove("ForgetDataDisabled").commit();
        SylarixVideoAd.forgetData();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.contains("x"));
        assertFalse(otherFile.exists());
        assertEquals(1, prefs.getInt("kept", 0));
    }

    @Test
    public void crashDuringSdkInitIsRememberedForNextStart()
    {
        final String[] marker = new String[1];
        SylarixVideoAd ad = new SylarixVideoAd();
        ad.addAdSdk(new DefaultSdkService() {
            @Override public String name() { return "Probe"; }
            // Reads the marker during init: it holds the SDK's name while onCreate runs and is
            // removed once init returns.
            @Override public void onCreate(Activity a) { marker[0] = prefs.getString("AwaitingVideoAdInit", ""); }
        });
        ad.onActivityCreated(activity, null);
        assertEquals("Probe", marker[0]);
        assertFalse(prefs.contains("AwaitingVideoAdInit"));

        // The process died inside the SDK's init: the marker is still stored at the next start.
        prefs.edit().putString("AwaitingVideoAdInit", "Probe").commit();
        // After a crash is flagged, constructing SylarixVideoAd moves the leftover marker to
        // VideoAdCrashedOnInit and removes the original.
        Misc.appCrashed();
        new SylarixVideoAd();
        assertEquals("Probe", prefs.getString("VideoAdCrashedOnInit", ""));
        assertFalse(prefs.contains("AwaitingVideoAdInit"));
    }

    @Test
    public void noInitOnceCityIsDeletedUnlessPolicyCheckDisabled()
    {
        SylarixVideoAd ad = new SylarixVideoAd();
        ad.addAdSdk(new CkYomob("app", "scene"));
        // CityDeleted blocks init at create; setting _VideoAdCheckPolicyDisabled_ lets the same
        // call initialize the SDK.
        prefs.edit().putBoolean("CityDeleted", true).commit();
        ad.onActivityCreated(activity, null);
        assertFalse(SylarixVideoAd.serviceWasInitialized("Yomob"));

        prefs.edit().putBoolean("_VideoAdCheckPolicyDisabled_", true).commit();
        ad.onActivityCreated(activity, null);
        assertTrue(SylarixVideoAd.serviceWasInitialized("Yomob"));
    }

    @Test
    public void startInitsSdkOnlyWhenEngineAsks() throws Exception
    {
        SylarixVideoAd ad = new SylarixVideoAd();
        ad.addAdSdk(new CkYomob("app", "scene"));
        // Start alone does not initialize the SDK when the engine has not asked for it.
        ad.onActivityStarted(activity);
        assertFalse(SylarixVideoAd.serviceWasInitialized("Yomob"));

        // With this property true, the engine is expected to ask for init at start.
        System.setProperty("engine.nativeShouldInitializeServiceOnStart", "true");
        try
        {
            ad.onActivityCreated(activity, null); // the engine wants it at start, not at create
            assertFalse(SylarixVideoAd.serviceWasInitialized("Yomob"));
            String out = capture(() -> ad.onActivityStarted(activity));
            assertTrue(SylarixVideoAd.serviceWasInitialized("Yomob"));
            assertTrue(out.contains("[CkYomob] onStart"));
            assertTrue(out.contains("engine: SylarixVideoAd.nativeOnInitService(Yomob)"));
        }
        finally
        {
            // Cleared so later tests see the engine's default answer.
            System.clearProperty("engine.nativeShouldInitializeServiceOnStart");
        }
    }
}
