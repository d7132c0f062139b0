/*
 * Robolectric tests that drive SylarixNotifications and NotificationReceiver through scheduling,
 * firing, paced display, channel choice, removal and taps, then check the shadow AlarmManager, the
 * shadow NotificationManager and the lines printed for the engine. setUp points System.out at one
 * buffer per test and tearDown puts the old stream back. engine() posts a latch to the GL thread
 * so that output from work queued before it is in the buffer when it is read. A static run counter
 * pushes the clock one hour further for each test, so slots reserved by earlier tests are already
 * behind it.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylarix.township.chukong.ChuKongActivity;
import com.sylarix.township.chukong.ChuKongLuancher;
import com.sylarix.township.chukong.LauncherTest;
import com.sylarix.township.lib.NotificationPreprocessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private Context ctx;
    private NotificationManager nm;
    private AlarmManager am;
    /**
     * Static so that it survives JUnit's new instance per test; the first test advances 1 h, the
     * second 2 h and so on, so every test starts later than all earlier ones.
     */
    private static int runs = 0;

    @Before
    public void setUp() {
        ctx = Sylarix.getContext();
        nm = ctx.getSystemService(NotificationManager.class);
        am = ctx.getSystemService(AlarmManager.class);
        Sylarix.setActivity(null);
        NotificationReceiver.setNotificationPreprocessor(new NotificationPreprocessor());
        // Spacing in seconds between displayed notifications;
        // queuedNotificationsAreSpacedByTheDelay expects displays at t=0, 5 and 10 s with this
        // value.
        NotificationReceiver.setNotificationDelay(5);
        // Each test starts at the same clock: pass the display slots earlier tests reserved.
        ShadowSystemClock.advanceBy(Duration.ofHours(++runs));
        oldOut = System.out;
        // Autoflush is on so each printed engine line reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(oldOut);
    }

    /**
     * Runs main-looper tasks that fall due within the span and moves the clock by it, which
     * releases delayed displays and posted receiver work.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The latch is posted after everything queued so far, so once it counts down the earlier
     * engine calls have printed; a 5 s timeout fails the test. The whole buffer since setUp is
     * returned, not only the new part.
     */
    private String engine() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Sylarix.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return out.toString();
    }

    /**
     * Quoting makes characters such as "(" literal, and limit -1 keeps trailing empty pieces so a
     * match at the very end counts: "a(b(" split on "(" gives 3 pieces, so 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Group summaries are skipped so the size equals the number of individual notifications.
     */
    private List<Notification> shown() { // group summaries left out
        List<Notification> list = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                list.add(n);
        return list;
    }

    /**
     * Payload in the shape the receiver reads: message, sound flag, channel id and category, which
     * picks the actions.
     */
    private static JSONObject data(String channel, String category) throws Exception {
        return new JSONObject().put("message", "Crops are ready").put("sound", 0)
                .put("notifChannel", channel).put("notifCategory", category);
    }

    @Test
    public void addedNotificationFiresAndIsPostedOnItsChannel() throws Exception {
        // The test expects request codes 1 and 2 for the two adds that follow this clear.
        SylarixNotifications.removeAllNotifications();
        long now = System.currentTimeMillis();
        // Fires in 60 s on the "silent" channel; the JSON argument comes back to the engine as
        // userInfo.
        SylarixNotifications.addNotification("Crops are ready", 60, 0, "", "{\"farm\":1}", "silent", "", "harvest");
        SylarixNotifications.addNotification("Bakery done", 90, 0, "", "", "default", "", "bake");
        long after = System.currentTimeMillis();
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The earliest alarm is the 60 s one, which is why it carries request code 1.
        ScheduledAlarm first = shadowOf(am).getNextScheduledAlarm();
        // The clock is read before and after scheduling, so the trigger must lie 60000 ms past a
        // moment in between.
        assertTrue(first.triggerAtTime >= now + 60000 && first.triggerAtTime <= after + 60000);
        assertEquals(1, shadowOf(first.operation).getRequestCode());
        assertEquals(2, shadowOf(alarms.get(1).operation).getRequestCode());

        // Sending the PendingIntent directly delivers the same broadcast the alarm would.
        first.operation.send(); // the alarm fires
        idle(1);
        String engine = engine();
        // The second flag is true when the notification is shown; the visible-game test expects
        // false there, and the push case expects true as the first flag.
        assertTrue(engine, engine.contains("engine: SylarixNotifications.nativeOnNotificationReceived(false, true, "));
        assertTrue(engine, engine.contains("\"userInfo\":{\"farm\":1}"));
        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("silent", n.getChannelId());
        // The title is fixed while the body carries the message, and the view uses the library's
        // own layout.
        assertEquals("Sylarix", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.contentView);
        assertEquals(R.layout.notification, n.contentView.getLayoutId());
    }

    @Test
    public void channelsFallBackAndBadPayloadDrops() throws Exception {
        SylarixNotifications.removeAllNotifications();
        // Userinfo that is not valid JSON means nothing is scheduled.
        SylarixNotifications.addNotification("x", 60, 0, "", "{broken", "default", "", "e");
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        // The default channel vibrates and has a sound; the silent one has neither, its sound
        // being Uri.EMPTY.
        assertTrue(nm.getNotificationChannel("default").shouldVibrate());
        assertNotEquals(Uri.EMPTY, nm.getNotificationChannel("default").getSound());
        assertFalse(nm.getNotificationChannel("silent").shouldVibrate());
        assertEquals(Uri.EMPTY, nm.getNotificationChannel("silent").getSound());

        // With no delay the push is shown straight away, so no idling is needed.
        NotificationReceiver.setNotificationDelay(0);
        // The channel "nowhere" does not exist, so the notification falls back to the default
        // channel.
        NotificationReceiver.processNotification(data("nowhere", ""), NotificationReceiver.NotificationType.PUSH);
        assertEquals("default", shown().get(0).getChannelId());
        assertTrue(engine().contains("nativeOnNotificationReceived(true, true, "));
    }

    @Test
    public void queuedNotificationsAreSpacedByTheDelay() throws Exception {
        for (int i = 0; i < 3; i++) {
            NotificationReceiver.processNotification(data("default", ""), NotificationReceiver.NotificationType.LOCAL);
            idle(1);
        }
        // Three arrive at t=0, 1 and 2 s; only the first is shown by t=3, the second at t=5 and
        // the third not before t=10.
        assertEquals(1, shown().size()); // t=3 s
        idle(2);
        assertEquals(2, shown().size()); // t=5 s
        idle(4);
        assertEquals(2, shown().size()); // t=9 s
        idle(1);
        assertEquals(3, shown().size()); // t=10 s
    }

    @Test
    public void visibleGameShowsNothingButTellsTheEngine() throws Exception {
        SylarixActivity game = new SylarixActivity();
        // A visible game suppresses the notification even after 10 s of idling, yet the engine
        // still hears of it.
        game.isVisible = true;
        Sylarix.setActivity(game);
        NotificationReceiver.processNotification(data("default", ""), NotificationReceiver.NotificationType.LOCAL);
        idle(10);
        assertTrue(shown().isEmpty());
        assertTrue(engine().contains("nativeOnNotificationReceived(false, false, "));
        Sylarix.setActivity(null);
    }

    @Test
    public void removeAllCancelsScheduledAndShownWhenAsked() throws Exception {
        SylarixNotifications.addNotification("a", 60, 0, "", "", "default", "", "e");
        NotificationReceiver.processNotification(data("default", ""), NotificationReceiver.NotificationType.LOCAL);
        // With this flag off, removal cancels pending alarms but leaves shown notifications in
        // place.
        SylarixNotifications.setRemoveShownNotifications(false);
        SylarixNotifications.removeAllNotifications();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(1, shown().size());
        SylarixNotifications.setRemoveShownNotifications(true);
        SylarixNotifications.removeAllNotifications();
        assertTrue(shown().isEmpty());

        // Old-style state is a preferences marker plus an alarm with request code 0 on a plain
        // receiver intent; removeOldStyleNotifications is expected to cancel both.
        Sylarix.getPreferences().edit().putString("__NOTIFICATIONS__", "1").commit();
        Intent old = new Intent(ctx, NotificationReceiver.class);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                android.app.PendingIntent.getBroadcast(ctx, 0, old, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        SylarixNotifications.removeOldStyleNotifications();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertFalse(Sylarix.containsSharedPreferencesValue("__NOTIFICATIONS__"));

        // The answer follows the NotificationManager setting each time it is asked.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(SylarixNotifications.areNotificationsEnabled());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(SylarixNotifications.areNotificationsEnabled());
    }

    @Test
    public void tappingBodyOrButtonReachesTheEngineOnce() throws Exception {
        // Gives every category one button whose id is "collect_" plus the category, and lets every
        // notification through.
        NotificationReceiver.setNotificationPreprocessor(new NotificationReceiver.NotificationPreprocessor() {
            public ArrayList<NotificationReceiver.ActionParams> getActions(String category) {
                ArrayList<NotificationReceiver.ActionParams> list = new ArrayList<>();
                list.add(new NotificationReceiver.ActionParams("collect_" + category, "Collect"));
                return list;
            }
            public boolean processNotification(JSONObject data) {
                return true;
            }
        });
        NotificationReceiver.processNotification(data("default", "farm"), NotificationReceiver.NotificationType.LOCAL);
        Notification n = shown().get(0);
        assertEquals(1, n.actions.length);
        // Inflating the remote views is the only way to read the texts bound into them.
        View big = n.bigContentView.apply(ctx, new FrameLayout(ctx)); // the layouts hold what is bound
        assertEquals("Collect", ((TextView) big.findViewById(R.id.action_text)).getText().toString());
        assertEquals("Crops are ready", ((TextView) big.findViewById(R.id.notif_message)).getText().toString());
        // The saved intents are what a tap on the button and on the body would deliver.
        Intent button = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Intent body = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChuKongLuancher.class.getName(), body.getComponent().getClassName());

        // The tap starts the launcher, which starts the game activity with its extras; that hands
        // its intents on.
        ActivityController<ChuKongActivity> game = Robolectric.buildActivity(ChuKongActivity.class,
                LauncherTest.startGame(body)).create();
        // The same button intent arrives twice; the engine is expected to hear it once, and the
        // body intent given at start adds the second call, with a null action id.
        game.newIntent(button);
        game.newIntent(button);
        String engine = engine();
        assertEquals(engine, 2, count(engine, "nativeOnNotificationActivated("));
        assertTrue(engine, engine.contains("nativeOnNotificationActivated(false, true, collect_farm, {"));
        assertTrue(engine, engine.contains("nativeOnNotificationActivated(false, true, null, {"));
    }
}
