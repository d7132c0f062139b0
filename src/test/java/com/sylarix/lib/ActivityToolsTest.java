/*
 * Robolectric tests of ActivityTools and getMetaString against a created game activity. They cover
 * opening URIs and other apps, going to the home screen, the usable-activity check and manifest
 * metadata reads. Each test captures engine output with EngineOut and checks whether the input
 * line was printed. That line is how a failed start is seen to hand input back.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityToolsTest {
    /**
     * Tests check only whether the captured text contains this line, never its position.
     */
    private static final String INPUT_BACK = "engine: Sylarix.nativeDisableInput(false)";
    private SylarixActivity activity;
    private PackageManager pm;

    @Before
    public void setUp() {
        // The first test expects started intents to appear on this activity.
        activity = Robolectric.buildActivity(SylarixActivity.class).create().get();
        pm = RuntimeEnvironment.getApplication().getPackageManager();
    }

    /**
     * Registers a default view activity for exactly this URI with the shadow package manager, so
     * it resolves; an unregistered URI has no handler.
     */
    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        info.isDefault = true;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void startUriOpensItFromTheGameActivity() throws Exception {
        handle("mailto:support@example.com");
        try (EngineOut out = new EngineOut()) {
            assertTrue(ActivityTools.startUri("mailto:support@example.com", true));
            // Idles the main looper so any start posted there runs before the started intent is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("mailto:support@example.com", started.getDataString());
            // A successful start must not print the input line.
            assertFalse(out.text().contains(INPUT_BACK));
        }
    }

    @Test
    public void failedStartsGiveInputBackOnlyWhenAsked() throws Exception {
        try (EngineOut out = new EngineOut()) {
            // geo:0,0 has no registered handler and the package is absent, so both calls fail;
            // with false as the last argument no input line is printed.
            assertFalse(ActivityTools.startUri("geo:0,0", false));
            assertFalse(ActivityTools.openAppChecked("com.example.absent", "mailto:a@b.c", false));
            assertFalse(out.text().contains(INPUT_BACK));
            // An empty URI fails too, and because true is passed, the input line appears.
            assertFalse(ActivityTools.startUri("", true));
            assertTrue(out.text().contains(INPUT_BACK));
        }
        try (EngineOut out = new EngineOut()) {
            assertFalse(ActivityTools.startUri("geo:0,0", true));
            assertTrue(out.text().contains(INPUT_BACK));
        }
        // startActivity gives input back on any failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try (EngineOut out = new EngineOut()) {
            // With activity checks on, starting an intent that nothing resolves throws;
            // startActivity must turn that into false plus the input line.
            assertFalse(ActivityTools.startActivity(new Intent("com.example.NOTHING"), activity));
            assertTrue(out.text().contains(INPUT_BACK));
        }
    }

    @Test
    public void openAppCheckedNeedsTheAppInstalled() {
        handle("geo:1,1");
        // An uninstalled package fails even though the URI resolves.
        assertFalse(ActivityTools.openAppChecked("com.example.absent", "geo:1,1", false));
        assertTrue(ActivityTools.openAppChecked(activity.getPackageName(), "geo:1,1", false));
        // An empty package name is accepted as long as the URI resolves.
        assertTrue(ActivityTools.openAppChecked("", "geo:1,1", false));
    }

    @Test
    public void goHomeNeedsAUsableActivity() {
        ActivityTools.goHome(activity);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // A wrapper around a live activity counts as usable; the bare application context does
        // not.
        assertTrue(ActivityTools.isUsableActivity(new ContextWrapper(activity)));
        assertFalse(ActivityTools.isUsableActivity(RuntimeEnvironment.getApplication()));

        activity.finish();
        // Once the activity is finished, the same wrapper is no longer usable, and goHome starts
        // nothing.
        assertFalse(ActivityTools.isUsableActivity(new ContextWrapper(activity)));
        ActivityTools.goHome(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void metaStringReadsTheManifestMetaData() {
        PackageInfo app = shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName());
        // With no metadata bundle, the value is an empty string; with a bundle lacking the key, it
        // is null.
        app.applicationInfo.metaData = null;
        assertEquals("", SylarixUtils.getMetaString("channel"));
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("channel", "000000");
        assertEquals("000000", SylarixUtils.getMetaString("channel"));
        assertNull(SylarixUtils.getMetaString("absent"));
    }
}
