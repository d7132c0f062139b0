/*
 * Robolectric tests for the Misc, LogHelper and SylarixMarketing helpers. A test gives a native
 * engine method its answer by setting a system property named "engine." plus the method name, and
 * out captures System.out to see which engine calls were made. clearEngineAnswers removes those
 * properties before and after each test. setUp also resets LogHelper statics, creates a
 * SylarixActivity for the helpers to act on and takes the logs folder from Misc.getPath(3).
 * started drains the main looper and returns the next intent that activity started, so each helper
 * that opens something is checked through that intent.
 */
package com.sylarix.township.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    private SylarixActivity activity;
    private String logs;

    @After
    public void clearEngineAnswers() {
        // Removing through the key set view deletes the entries from the system properties
        // themselves.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("engine."));
    }

    @Before
    public void setUp() throws Exception {
        clearEngineAnswers();
        set(LogHelper.class, "pathInited", false); // statics survive tests; folders do not
        set(LogHelper.class, "mCacheUpdateTime", 0L);
        // Only create() runs; the helpers need an activity to exist, not a resumed one.
        activity = Robolectric.buildActivity(SylarixActivity.class).create().get();
        logs = Misc.getPath(3);
    }

    /**
     * Targets a static field, so the object passed to set is null.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** System.out (engine and stand-in lines) while call runs. */
    public static String out(Callable<?> call) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // The autoflush flag pushes each println into the buffer at once.
        System.setOut(new PrintStream(bytes, true));
        try {
            call.call();
        } finally {
            // Restored in finally so a call that throws does not leave System.out redirected for
            // later tests.
            System.setOut(saved);
        }
        return bytes.toString();
    }

    private static void write(String dir, String... names) throws Exception {
        new File(dir).mkdirs();
        for (String name : names)
            try (FileWriter out = new FileWriter(new File(dir, name))) {
                // Each file holds 100 bytes; the size limits in the log-folder test are counted in
                // these units.
                out.write("x".repeat(100));
            }
    }

    private static List<String> entries(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            // Sorted so the assertions do not depend on the order of entries in the zip.
            return file.stream().map(ZipEntry::getName).sorted().toList();
        }
    }

    private Intent started() {
        // Draining the main looper first runs anything the helper posted before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void answersFromEngineOrFallbacks() throws Exception {
        set(Misc.class, "chineseJurisdiction", (byte) -1);
        System.setProperty("engine.nativeIsChineseJurisdiction", "true");
        assertEquals("engine: Misc.nativeIsChineseJurisdiction()\n",
                out(() -> Misc.IsChineseJurisdiction() && Misc.IsChineseJurisdiction()));
        // With no engine answers, getLanguage returns its argument and getCityId returns "n/a".
        assertEquals("en n/a", Misc.getLanguage("en") + " " + Misc.getCityId());
        System.setProperty("engine.nativeGameLanguage", "zh");
        System.setProperty("engine.nativeCityId", "42");
        assertEquals("zh 42", Misc.getLanguage("en") + " " + Misc.getCityId());
        assertEquals(Misc.nativeBuildAbi(), Misc.getBuildAbi());
        assertEquals("8.1.1/811", Misc.getAppVersionInfo(activity.getPackageName()));
        // An unknown package gives an empty string rather than an error.
        assertEquals("", Misc.getAppVersionInfo("com.example.absent"));
        // The identifier is picked in order of precedence: the Android ID alone, then a stored
        // AdvertisingId over it, then the engine's device id over both.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android1");
        assertEquals("android1", Misc.uniqueDeviceIdentifier());
        Sylarix.getPreferences().edit().putString("AdvertisingId", "adv1").commit();
        assertEquals("adv1", Misc.uniqueDeviceIdentifier());
        System.setProperty("engine.nativeDeviceId", "engine1");
        assertEquals("engine1", Misc.uniqueDeviceIdentifier());
        Misc.openNotificationSettings();
        Intent intent = started();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS " + activity.getPackageName(),
                intent.getAction() + " " + intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void exitGameFinishesOrGoesHomeOrEndsTheProcessAfterTheSave() throws Exception {
        // With both bits the activity finishes and no home intent is started.
        Misc.exitGame(0x3); // 0x1 goes before 0x2
        assertNull(started());
        assertTrue(activity.isFinishing());
        // A new activity is needed because the previous one is finishing.
        activity = Robolectric.buildActivity(SylarixActivity.class).create().get();
        // 0x6 sends the user to the home screen and leaves the preserve-GL flag off.
        Misc.exitGame(0x6);
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(Misc.getPreserveGlContext());
        Misc.setPreserveGlContext(true);

        ShadowProcess.clearKilledProcesses();
        System.setProperty("engine.nativeIsSaving", "true");
        // While the engine reports a save in progress, the process survives 1.2 s; once the save
        // ends, the kill must follow within 5 s (50 checks 100 ms apart).
        Misc.exitGame(0x8);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1200);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        System.setProperty("engine.nativeIsSaving", "false");
        for (int i = 0; i < 50 && !ShadowProcess.wasKilled(Process.myPid()); i++)
            Thread.sleep(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Cleared so later tests do not see this kill.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void logsZipHoldsTheFilesEachFlagNames() throws Exception {
        String zipPath = logs + "logs.zip";
        write(Misc.getPath(0), "mGameInfo.xml", "mGameInfo.bak", "Landscape.xml");
        write(logs, "game.txt", "game.log", "prefs.txt"); // prefs.txt: a stale dump, listed and made anew
        write(Misc.getPath(2), "packages.xml");
        write(Misc.getPath(1), "town.city");
        // With no flags no zip is made.
        assertNull(LogHelper.createLogsZip(0, zipPath));
        // Flag 0x1 takes both game-info files from getPath(0) but not Landscape.xml.
        assertEquals(List.of("mGameInfo.bak", "mGameInfo.xml"), entries(LogHelper.createLogsZip(0x1, zipPath)));
        // 0x4 adds game.txt but not game.log, 0x80 adds packages.xml from getPath(2) and 0x2000
        // adds town.city from getPath(1).
        File zip = LogHelper.createLogsZip(0x4 | 0x80 | 0x2000, zipPath);
        assertEquals(List.of("game.txt", "packages.xml", "prefs.txt", "town.city"), entries(zip));
        // The folder no longer holds prefs.txt after zipping, though the zip has an entry of that
        // name.
        assertFalse(new File(logs, "prefs.txt").exists());
    }

    @Test
    public void logsFolderKeepsNewestUnprotectedFilesWithinLimits() throws Exception {
        write(logs, "log1.txt", "log2.txt", "log3.txt", "log4.txt", "old.xml", "logs.zip", "syslog.txt");
        // Seven 100-byte files go against a 250-byte limit, so only two can stay.
        LogHelper.cleanLogDir(new File(logs), 250, 10); // syslog.txt counts, then goes as a temp file
        // Sorted through a TreeSet because File.list gives no order.
        assertEquals("log3.txt log4.txt", String.join(" ", new java.util.TreeSet<>(List.of(new File(logs).list()))));
        // Misc.onCreate reads maxLogsNum, so with 1 only the newest log survives.
        Sylarix.getPreferences().edit().putInt("maxLogsNum", 1).commit();
        Misc.onCreate();
        assertEquals(List.of("log4.txt"), List.of(new File(logs).list()));
    }

    @Test
    public void logFlagsAreReadAtMostEveryThreeSeconds() {
        System.setProperty("engine.nativeGetLogFlags", "5");
        // Flags 5 set bits 0x1 and 0x4: asking for 0x5 passes, while 0x3 fails on the unset 0x2,
        // so every asked bit must be set.
        assertTrue(LogHelper.isEnabledFor(0x5) && !LogHelper.isEnabledFor(0x3));
        System.setProperty("engine.nativeGetLogFlags", "0");
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        // 2.9 s after the first read the cached flags 5 still answer, although the engine now
        // reports 0.
        assertTrue(LogHelper.isEnabledFor(0x1));
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // At 3.1 s the flags are read again and 0 disables 0x1, while asking for no bits still
        // passes.
        assertFalse(LogHelper.isEnabledFor(0x1));
        assertTrue(LogHelper.isEnabledFor(0));
    }

    @Test
    public void userDefaultsAndLogcat() throws Exception {
        Sylarix.getPreferences().edit().putString("name", "value").commit();
        String all = Sylarix.getPreferences().getAll().toString();
        // LoadUserDefaults returns the preferences map's text cut to the given length, so 5 gives
        // its first five characters.
        assertEquals(all, LogHelper.LoadUserDefaults(all.length()));
        assertEquals(all.substring(0, 5), LogHelper.LoadUserDefaults(5));
        write(logs, "syslog.txt"); // an old one is not reported
        File syslog = new File(logs, "syslog.txt");
        // collectLogcatLog runs before the exists check, so the expected value reflects the folder
        // after collecting.
        assertEquals(LogHelper.collectLogcatLog(), syslog.exists() ? syslog.getAbsolutePath() : "");
    }

    /**
     * Registers an activity with this filter so the package manager resolves matching intents to
     * it.
     */
    private void handles(String action, String category, String scheme, ComponentName name) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    @Test
    public void urlsAndPackagesOpenElseTheWebPage() {
        handles(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https", new ComponentName("com.example.web", "Web"));
        SylarixMarketing.openUrl("https://example.com/a");
        assertEquals("https://example.com/a", started().getDataString());
        // No activity handles the exampleapp scheme, so the web address is opened instead.
        SylarixMarketing.openAppOrUrl("exampleapp://page", "https://example.com/b");
        assertEquals("https://example.com/b", started().getDataString());
        // An absent package also falls back to the web address.
        SylarixMarketing.tryOpenPackage("com.example.absent", "https://example.com/c");
        assertEquals("https://example.com/c", started().getDataString());
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        handles(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null, main);
        SylarixMarketing.tryOpenPackage("com.example.other", "https://example.com/c");
        assertEquals(main, started().getComponent());
        // Nothing else was started, so each call above started exactly one intent.
        assertNull(started());
    }

    private String report(int flags) {
        System.setProperty("engine.nativeGetLogFlags", Integer.toString(flags));
        // Moving the clock 4 s passes the 3 s flag cache, so the new flags are read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        SylarixMarketing.reportIssue("crumb1<br>", "Subject", "Collecting logs", "No mail app");
        Intent mail = started();
        assertEquals("message/rfc822 support@help.example", mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The <br> in the breadcrumb becomes a line break, followed by a separator and memory and
        // storage lines.
        assertTrue(body, body.matches("(?s)crumb1\n-----\nMemTotal:.*\nMinfo: \\d+/\\d+/\\d+\nMLimit: .*\nExtDir: [0-9.]+.*"));
        return body;
    }

    @Test
    public void reportIssueMailsSupportWithTheLogsPathOnlyWhenFlagsAsk() throws Exception {
        write(logs, "game.txt");
        File zip = new File(logs, "logs.zip");
        // Each part must be false for the assertion to hold, so neither flag 0 nor 0x4 with 0x4000
        // adds the path or creates the zip.
        assertFalse(report(0).contains("logs.zip") || report(0x4 | 0x4000).contains("logs.zip") || zip.exists());
        assertEquals(0, ShadowToast.shownToastCount());
        // 0x4 alone zips game.txt, puts the zip's path in the body and shows the collecting
        // message as a toast.
        assertTrue(report(0x4).contains("Path to logs.zip: " + zip.getAbsolutePath()));
        assertEquals(List.of("game.txt"), entries(zip));
        assertEquals("Collecting logs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationHasNoRecipient() {
        SylarixMarketing.showInvitationLetter("Join", "Come <b>play</b>", "No mail app");
        Intent mail = started();
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The HTML body arrives as plain text with its tags removed.
        assertEquals("Come play", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    @Test
    public void advertisingIdsAreNeverReportedTwice() {
        // Empty while no advertising id is stored.
        assertEquals("", SylarixMarketing.getFaId());
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "id1");
        Sylarix.getPreferences().edit().putString("AdvertisingId", "id1").commit();
        // getGaId returns empty because id1 was already returned by getFaId.
        assertEquals("id1 ", SylarixMarketing.getFaId() + " " + SylarixMarketing.getGaId());
        Sylarix.getPreferences().edit().putString("AdvertisingId", "id2").commit();
        // A new id is returned again.
        assertEquals("id2", SylarixMarketing.getGaId());
    }
}
