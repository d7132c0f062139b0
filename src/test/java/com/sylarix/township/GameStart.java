package com.sylarix.township;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sylarix.township.chukong.ChuKongActivity;
import com.sylarix.township.chukong.ChuKongLuancher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

/**
 * The host's part, not a test (the test run leaves it out; README: "Start the game"). Robolectric
 * stands in for Android: it has created the manifest's Application; this starts the launcher on a
 * WLAN connection with the phone-state permission granted, starts the activity the launcher asks for, and lets the main looper run some
 * seconds of game time while the SDK init and login finish. ChuKongActivity is not destroyed: its
 * onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("host: application " + app.getClass().getName() + " created");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        Activity launcher = Robolectric.buildActivity(ChuKongLuancher.class).setup().get();
        System.out.println("host: launcher " + launcher.getClass().getSimpleName() + " started");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("host: launcher asks for " + (next == null ? "nothing" : next.getComponent().getClassName()));
        if (next == null)
            return;
        Activity game = Robolectric.buildActivity(ChuKongActivity.class, next).setup().get();
        System.out.println("host: game activity " + game.getClass().getSimpleName() + " resumed");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName(); // as Android lists the app's own task, the game on top
        shadowOf(game.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        for (int second = 1; second <= Integer.getInteger("start.seconds", 5); second++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("host: " + second + " s of game time");
        }
        System.out.println("host: done; the game activity is left running");
    }
}
