/*
 * Builds ChuKongActivity under Robolectric and checks what its lifecycle, channel setup,
 * forbidden-account dialog and incoming intents hand to the engine and SDKs, read from captured
 * System.out. setUp redirects output, removes any stored showForbidden value and puts the device
 * on WLAN; tearDown restores output and clears the properties the tests set. Engine calls can be
 * printed from the GL thread, so printed first posts a latch there and waits for it. The buffer is
 * never reset, so each printed call returns everything since setUp.
 */
package com.sylarix.township.chukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.sylarix.lib.NotificationReceiver;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixVideoAd;
import com.sylarix.township.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream saved = System.out;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(out, true));
        // commit writes synchronously, so the activity never sees a value left by an earlier test.
        Sylarix.getPreferences().edit().remove("showForbidden").commit();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        System.setOut(saved);
        System.clearProperty("quicksdk.channelType");
        System.clearProperty("quicksdk.extras.channel");
        System.clearProperty("engine.nativeIsLogin");
    }

    /** What was printed, once the GL thread has run what was posted to it. */
    private String printed() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind work posted earlier; the 5 s bound fails the test
        // instead of hanging if the thread never runs it.
        Sylarix.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return out.toString();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void gameActivityStartsChannelAndLogin() throws Exception {
        // Channel type 6 selects channel 000009 and one video ad SDK, once SDK init has run during
        // the first idle.
        System.setProperty("quicksdk.channelType", "6");
        ActivityController<ChuKongActivity> game = Robolectric.buildActivity(ChuKongActivity.class).setup();
        ChuKongActivity activity = game.get();
        assertSame(activity, Sylarix.getActivity());
        // The flag is true after resume and false after stop.
        assertTrue(activity.isVisible);
        assertArrayEquals(new String[] {"Yomob"}, SylarixVideoAd.getSdks());
        idle(2);
        assertEquals("000009", activity.getChannelId());
        assertTrue(printed().contains("reyun: init(YOUR_RYTRACKING_APP_KEY, 000009)"));
        assertTrue(printed().contains("update check: game YOUR_GAME_ID, channel 000009"));
        idle(3);
        // The login, reported under the new channel, needs the further 3 s.
        assertTrue(printed().contains("engine: QuickSDKManager.nativeSetUserInfo(10001, 000009)"));

        game.pause().stop();
        assertFalse(activity.isVisible);
        // The buffer still holds output from the start, so the session start line is found here
        // together with the pause and stop lines.
        assertTrue(printed().contains("engine: AnyChannel.nativeStartSession()\n"));
        assertTrue(printed().contains("engine: AnyChannel.nativePause()\n"));
        assertTrue(printed().contains("engine: AnyChannel.nativeStopSession()\n"));
    }

    @Test
    public void unmappedChannelTypeTakesExtraThenDefault() {
        ChuKongActivity activity = Robolectric.buildActivity(ChuKongActivity.class).setup().get();
        // Type 5 has no mapping, so the channel falls back to 000001 unless the extras property
        // names one, which then wins.
        System.setProperty("quicksdk.channelType", "5");
        activity.initChannel();
        assertEquals("000001", activity.getChannelId());
        System.setProperty("quicksdk.extras.channel", "000777");
        activity.initChannel();
        assertEquals("000777", activity.getChannelId());
    }

    @Test
    public void forbiddenDialogBackKeyGoesHomeAndExits() {
        System.setProperty("engine.nativeIsLogin", "true");
        // A stored -1 brings up the game-update dialog as soon as the activity is set up.
        Sylarix.getPreferences().edit().putInt("showForbidden", -1).commit();
        ChuKongActivity activity = Robolectric.buildActivity(ChuKongActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ck_text_game_update), shadowOf(dialog).getMessage().toString());
        // A back key press on the dialog sends a home intent and finishes the activity.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forbiddenValueChoosesDialog() {
        System.setProperty("engine.nativeIsLogin", "true");
        Sylarix.getPreferences().edit().putInt("showForbidden", 3).commit();
        ActivityController<ChuKongActivity> game = Robolectric.buildActivity(ChuKongActivity.class).setup();
        // A value of 3 shows no dialog; 4, read again on resume, shows the account-forbidden
        // message.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Sylarix.getPreferences().edit().putInt("showForbidden", 4).commit();
        game.pause().resume();
        assertEquals(game.get().getString(R.string.ck_text_account_forbidden),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startAndNewIntentsReachEngine() throws Exception {
        // A push payload stored under the receiver's key; appStatus launchedNow is reported to the
        // engine as activation with two true flags.
        Intent start = new Intent().putExtra(NotificationReceiver.INTENT_KEY, "{\"type\":\"push\",\"appStatus\":\"launchedNow\"}");
        ActivityController<ChuKongActivity> game = Robolectric.buildActivity(ChuKongActivity.class, start).setup();
        assertTrue(printed().contains("engine: SylarixNotifications.nativeOnNotificationActivated(true, true, null, "));
        // A new intent carrying the shortcut extra passes its value to the engine.
        game.newIntent(new Intent().putExtra("com.sylarix.lib.ShortcutInfo", "visit"));
        assertTrue(printed().contains("engine: SylarixShortcuts.nativeOnShortcut(visit)"));
    }
}
