/*
 * Robolectric tests for SylarixShortcuts, which publishes the app's dynamic launcher shortcuts
 * from JSON strings holding shortcutId, shortcutTitle and shortcutAction. Results are read through
 * the ShortcutManager and through getShortcuts, whose JSON array ids turns into sorted "id=action"
 * strings. The first test follows a shortcut's intent through the launcher to ChuKongActivity and
 * counts the engine calls in captured System.out.
 */
package com.sylarix.township.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.sylarix.lib.Sylarix;
import com.sylarix.township.chukong.ChuKongActivity;
import com.sylarix.township.chukong.LauncherTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private static ShortcutManager manager() {
        return Sylarix.getContext().getSystemService(ShortcutManager.class);
    }

    private static void add(String id, String title) {
        // The action is "open_" plus the id, so add("a", "A") shows up as "a=open_a" in ids.
        SylarixShortcuts.addShortcut("{\"shortcutId\":\"" + id + "\",\"shortcutTitle\":\"" + title
                + "\",\"shortcutAction\":\"open_" + id + "\"}");
    }

    private static List<String> ids() throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray list = new JSONArray(SylarixShortcuts.getShortcuts());
        for (int i = 0; i < list.length(); i++)
            ids.add(list.getJSONObject(i).getString("shortcutId") + "=" + list.getJSONObject(i).getString("shortcutAction"));
        // Sorted so assertions do not depend on the order getShortcuts returns.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void launchingAShortcutReachesTheEngineOnce() throws Exception {
        add("market", "Market");
        ShortcutInfo info = manager().getDynamicShortcuts().get(0);
        // Android publishes a shortcut only when its activity is the app's MAIN/LAUNCHER one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Sylarix.getContext().getPackageName());
        List<ResolveInfo> mains = Sylarix.getContext().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, mains.size());
        assertEquals(mains.get(0).activityInfo.name, info.getActivity().getClassName());
        Intent launch = info.getIntent();
        // The shortcut's intent names the launcher activity itself, so launching it goes through
        // ChuKongLuancher.
        assertEquals(info.getActivity(), launch.getComponent());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // The launch starts the launcher, which starts the game activity with its extras; that
            // hands its intents on.
            Intent game = LauncherTest.startGame(launch);
            // The game activity gets the same intent twice, at create and as a new intent, and the
            // output must still show one engine call.
            Robolectric.buildActivity(ChuKongActivity.class, game).create().newIntent(game);
            CountDownLatch done = new CountDownLatch(1);
            // The latch waits up to 5 s for a runnable posted to the GL thread, so the output is
            // read only after that thread has reached it.
            Sylarix.runOnGLThread(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            System.setOut(oldOut);
        }
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of matches, even one at the very end.
        assertEquals(out.toString(), 1, out.toString().split("nativeOnShortcut\\(open_market\\)", -1).length - 1);
    }

    @Test
    public void addKeepsThreeReplacingTheOldestAndRejectsBadData() throws Exception {
        add("a", "A");
        add("b", "B");
        add("c", "C");
        long time = 1000;
        for (ShortcutInfo info : manager().getDynamicShortcuts())
            info.setTimestamp(info.getId().equals("b") ? 10 : time++);
        add("d", "D");
        assertEquals(List.of("a=open_a", "c=open_c", "d=open_d"), ids());
        add("a", "A again"); // an existing id replaces itself
        assertEquals(3, manager().getDynamicShortcuts().size());

        // Unfinished JSON, a missing title and a missing id are each ignored, leaving the list
        // unchanged.
        SylarixShortcuts.addShortcut("{\"shortcutId\":\"e\"");
        SylarixShortcuts.addShortcut("{\"shortcutId\":\"e\"}");
        SylarixShortcuts.addShortcut("{\"shortcutTitle\":\"E\"}");
        assertEquals(List.of("a=open_a", "c=open_c", "d=open_d"), ids());
    }

    @Test
    public void removeAndReport() throws Exception {
        add("a", "A");
        add("b", "B");
        SylarixShortcuts.removeShortcutsWithId("a", "gone");
        assertEquals(List.of("b=open_b"), ids());
        SylarixShortcuts.reportShortcutUsed("b");
        assertEquals(List.of("b"), shadowOf(manager()).getReportedShortcutsUsed());
        SylarixShortcuts.removeAllShortcuts("gone");
        assertEquals("[]", SylarixShortcuts.getShortcuts());
    }
}
