/*
 * Robolectric tests for the ChuKongLuancher start-up activity. Each test shapes the device
 * (network type, phone-state permission, package update time, external storage), launches the
 * activity and checks which dialog it shows. It then checks whether ChuKongActivity is started
 * exactly once and the launcher finishes. setUp grants READ_PHONE_STATE and puts the device on
 * WLAN, so a test only overrides what it exercises. network fakes both radios and the active
 * network together. answerDialog presses a dialog's button and drains the main looper, so the
 * launcher's reaction has run before the next assertion.
 */
package com.sylarix.township.chukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sylarix.lib.Sylarix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Passed to network to mean no active network; -1 matches neither radio type, so both radios
     * come out disconnected.
     */
    private static final int NONE = -1;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * With TYPE_MOBILE, for example, the WLAN entry is disconnected while the mobile entry is
     * connected and active; with NONE both are disconnected and the active network is null.
     */
    private void network(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(type == NONE ? null : type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
    }

    /**
     * Builds the info for radio type, connected only when up equals type; the 0 is the subtype and
     * true marks it available.
     */
    private static NetworkInfo info(int type, int up) {
        return ShadowNetworkInfo.newInstance(up == type ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static ChuKongLuancher launch(Intent intent) {
        // setup() runs create, start and resume, so any dialog or start the launcher makes during
        // start-up already exists when this returns.
        return Robolectric.buildActivity(ChuKongLuancher.class, intent).setup().get();
    }

    /** As a phone on WLAN: the intent that the launcher, started with this one, starts the game with. */
    public static Intent startGame(Intent intent) {
        // A fresh instance's setUp supplies the default WLAN environment and permission, because
        // callers from other test classes run outside this class's @Before.
        new LauncherTest().setUp();
        return shadowOf(launch(intent)).getNextStartedActivity();
    }

    /** The open dialog's message; pressing its button closes it. */
    private static String answerDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing; a dialog that was already answered fails here.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs whatever the click posted, such as a repeated check or the
        // game start, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static void assertStartedOnce(ChuKongLuancher launcher) {
        // Consumes the first started intent; a second one or a launcher that stays open fails, so
        // a double start is caught.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ChuKongActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void wlanStartsGameOnceWithExtras() {
        ChuKongLuancher launcher = launch(new Intent().putExtra("shortcutAction", "visit"));
        // peek leaves the intent queued so assertStartedOnce can still consume and count it.
        Intent next = shadowOf(launcher).peekNextStartedActivity();
        assertEquals("visit", next.getStringExtra("shortcutAction"));
        assertStartedOnce(launcher);
    }

    @Test
    public void noNetworkChecksAgainWhenDismissed() {
        network(NONE);
        ChuKongLuancher launcher = launch(new Intent());
        assertEquals("无可用网络，请设置可用网络", answerDialog());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // The first press repeated the check while still offline, so the same dialog is open
        // again; switching to WLAN lets the second press pass the check and start the game.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("无可用网络，请设置可用网络", answerDialog());
        assertStartedOnce(launcher);
    }

    @Test
    public void mobileDataAsksBeforeLoading() {
        network(ConnectivityManager.TYPE_MOBILE);
        ChuKongLuancher launcher = launch(new Intent());
        // On mobile data nothing is started until the dialog is answered.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(answerDialog().startsWith("推荐使用WLAN下载"));
        assertStartedOnce(launcher);
    }

    @Test
    public void otherNetworkWithoutWlanOrMobileRadioStarts() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Without WLAN or mobile entries only the active Ethernet network remains, and the
        // launcher must start the game without any dialog.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(info(ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_ETHERNET));
        assertStartedOnce(launch(new Intent()));
    }

    @Test
    public void failedCheckIsToldBeforeTheStart() {
        // An update time one day (86400000 ms) ahead of the device clock makes the launcher show a
        // dialog, and it starts the game only after that dialog is answered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis() + 86400000L;
        ChuKongLuancher launcher = launch(new Intent());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("系统日期不正确，请设置正确的日期和时间", answerDialog());
        assertStartedOnce(launcher);
    }

    @Test
    public void phoneStateWithoutPermissionIsTold() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ChuKongLuancher launcher = launch(new Intent());
        assertTrue(answerDialog().startsWith("未获得读取手机状态权限"));
        assertStartedOnce(launcher);
    }

    @Test
    public void noStorageStopsStartUp() {
        // getExternalFilesDir returning null leaves the launcher without storage; this dialog ends
        // start-up, so nothing is started and the launcher finishes.
        Sylarix.setApplicationContext(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        });
        try {
            ChuKongLuancher launcher = launch(new Intent());
            assertEquals("存储设备不可用，请检查存储设备后重新启动游戏", answerDialog());
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertTrue(launcher.isFinishing());
        } finally {
            // Restored in finally because the context is set through a static method and would
            // otherwise reach later tests.
            Sylarix.setApplicationContext(app);
        }
    }
}
