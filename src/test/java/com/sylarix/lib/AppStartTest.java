/*
 * Robolectric tests of app start-up: the application class, context registration, native library
 * loading, notification channels, and which start-up options the app's SDKs get in each process.
 * startAs makes the app appear to run under a chosen process name. It starts a real helper process
 * renamed with bash exec -a and points the shadow pid at it. It then reruns onCreate and returns
 * what was printed.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import com.sylarix.township.chukong.ChuKongApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Runs the Application's onCreate again in a process named as given; what it printed. */
    private static String startAs(String processName) throws Exception {
        // exec -a sets the argv[0] of cat, so /proc/<pid>/cmdline shows the chosen name; cat waits
        // on stdin and keeps the process alive.
        Process named = new ProcessBuilder("bash", "-c", "exec -a " + processName + " cat").start();
        try {
            Path cmdline = Path.of("/proc/" + named.pid() + "/cmdline");
            // Polls up to 500 times at 10 ms, about 5 s, until cmdline holds the name and its NUL
            // terminator, because the rename can land after start returns.
            for (int i = 0; i < 500 && !new String(Files.readAllBytes(cmdline)).equals(processName + "\0"); i++)
                Thread.sleep(10);
            // A process lookup by the current pid now reads the helper's cmdline.
            ShadowProcess.setPid((int) named.pid());
            try (EngineOut out = new EngineOut()) {
                RuntimeEnvironment.getApplication().onCreate();
                return out.text();
            }
        } finally {
            // Ends the helper whatever the outcome.
            named.destroy();
        }
    }

    @Test
    public void applicationStartsTheRuntimeNotificationsAndSdks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ChuKongApplication);
        assertSame(app, Sylarix.getContext());
        assertTrue(NativeThread.getInstance().isLibrariesLoaded());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.notif_channel_title_default), nm.getNotificationChannel("default").getName());
        assertEquals(app.getString(R.string.notif_channel_descr_silent), nm.getNotificationChannel("silent").getDescription());

        String text = startAs(app.getPackageName());
        // In the main-named process, crash reports are set to upload and analytics is initialised
        // with the configured key strings.
        assertTrue(text, text.contains("bugly: initCrashReport(YOUR_BUGLY_APP_ID, debug false, upload process true)"));
        assertTrue(text, text.contains("flurry: init(YOUR_FLURRY_API_KEY)"));
    }

    @Test
    public void crashReportsUploadFromTheMainProcessOnly() throws Exception {
        // A name with the :push suffix must turn crash upload off.
        String text = startAs(RuntimeEnvironment.getApplication().getPackageName() + ":push");
        assertTrue(text, text.contains("upload process false"));
    }
}
