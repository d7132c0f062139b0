/*
 * Robolectric tests for the analytics pipeline behind AnyAnalytics. Events are packed into
 * compressed JSON cache files under root, in folder "h" for high-level and "l" for low-level
 * events, and uploaded to a StandInServer started anew for each test. start resets the static
 * state that outlives a test (CCAnalyse's initialized flag, the EventDispatcher instance,
 * UploadManager's queues, the account) and then runs init with the chosen upload URL and network.
 * Work runs on WorkHandler's looper: idle drains it, idleFor also moves its clock, and waitFor
 * alternates real sleeps with worker time until a condition holds. tearDown clears the URL
 * property and reloads AnalyseConfig.
 */
package com.valnetec.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sylarix.township.AnyAnalytics;
import com.valnetec.CCAnalyse;
import com.valnetec.http.GetRequest;
import com.valnetec.server.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String APP_ID = "YOUR_ANALYTICS_APP_ID";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cache files sit under this folder and are named by their creation time in milliseconds, as
     * the init test's file names show.
     */
    private final String root = app.getFilesDir().getAbsolutePath() + "/joyCache/analyse/" + APP_ID;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, "secret", Collections.<String, String>emptyMap());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AnalyseConfig.UPLOAD_URL_PROPERTY);
        // Reloading after clearing the property keeps one test's upload URL from reaching the
        // next.
        AnalyseConfig.load();
    }

    /** A fresh analytics run (init as the game calls it) with this upload URL and network. */
    private void start(String url, int netType) throws Exception {
        network(netType);
        // With url null the property stays unset, so the run has no upload URL.
        if (url != null) System.setProperty(AnalyseConfig.UPLOAD_URL_PROPERTY, url);
        // Finishes work left from an earlier run before its state is reset.
        idle();
        ReflectionHelpers.setStaticField(CCAnalyse.class, "initialized", false);
        ReflectionHelpers.setStaticField(EventDispatcher.class, "instance", null);
        UploadManager.highLevelFiles.clear();
        UploadManager.lowLevelFiles.clear();
        CCAnalyse.setAccount(null);
        AnyAnalytics.init(app, APP_ID, "000001");
        idle();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The type name is set so events report the network as wifi or mobile.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // A negative type leaves no active network.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : info);
    }

    private static void idle() {
        shadowOf(WorkHandler.getInstance().getLooper()).idle();
    }

    /** Runs the worker with its clock moved on by ms. */
    private static void idleFor(long ms) {
        shadowOf(WorkHandler.getInstance().getLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the worker run (200 ms of its clock a step) until done holds. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds, about 10 s of real time and 40 s of worker clock.
        for (int i = 0; i < 200 && !holds(done); i++) {
            Thread.sleep(50);
            idleFor(200);
        }
        assertTrue(done.call());
    }

    private static boolean holds(Callable<Boolean> done) {
        try {
            return done.call();
        } catch (Exception e) { // a cache file being written
            return false;
        }
    }

    private static File write(File file, String json) throws Exception {
        // Packed the same way the code packs its cache files, so the loader reads them as its own.
        FileUtils.writeToPath(file.getPath(), Compressor.compress(json));
        return file;
    }

    private File[] files(String level) {
        File[] list = new File(root, level).listFiles();
        // A folder that does not exist yet counts as empty.
        return list == null ? new File[0] : list;
    }

    private static JSONArray events(File file) throws Exception {
        return new JSONArray(Compressor.decompress(FileLoader.loadBytes(file)));
    }

    private int uploadIndex(String text) {
        for (int i = 0; i < server.uploads().size(); i++) {
            if (server.uploads().get(i).contains(text)) return i;
        }
        return -1;
    }

    @Test
    public void initQueuesEarlierFilesAndSendsInitEventOnWifi() throws Exception {
        long now = System.currentTimeMillis();
        File high = write(new File(root, "h/" + (now - 1000)), "[{\"e\":\"old_high\"}]");
        File low = write(new File(root, "l/" + (now - 1000)), "[{\"e\":\"old_low\"}]");
        // Eight days old, so init deletes it instead of queueing it, as it does the file whose
        // name is not a time.
        File expired = write(new File(root, "l/" + (now - 8L * 24 * 3600 * 1000)), "[{\"e\":\"expired\"}]");
        File unnamed = write(new File(root, "l/notatime"), "[{\"e\":\"unnamed\"}]");

        start(server.uploadUrl(), ConnectivityManager.TYPE_WIFI);

        assertFalse(expired.exists() || unnamed.exists());
        // Three uploads: the two queued files and the init event.
        waitFor(() -> server.uploads().size() == 3 && !high.exists() && !low.exists());
        // The high-level file is uploaded before the low-level one.
        assertTrue(uploadIndex("old_high") < uploadIndex("old_low"));
        JSONObject init = new JSONObject(server.uploads().get(uploadIndex("\"init\"")));
        assertEquals(APP_ID, init.getJSONObject("app").getString("7"));
        assertEquals("Android", init.getJSONObject("device").getString("11"));
        assertEquals("wifi", init.getJSONArray("events").getJSONObject(0).getString("n"));
    }

    @Test
    public void gsmCellAndLargeFreeSpaceAreRead() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 34);
        shadowOf(tm).setCellLocation(cell);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "deviceInfo", null);
        start(null, ConnectivityManager.TYPE_WIFI);
        JSONObject device = DeviceInfo.getDeviceInfo();
        assertEquals("GSM 34 12", device.getString("53") + " " + device.getString("60") + " " + device.getString("61"));

        // 1,000,000 available blocks of 4096 bytes; getAvailableSpace reports four blocks fewer,
        // 4096 × 999,996 = 4,095,983,616 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000); // 4 GB
        assertEquals(4096L * (1000000 - 4), FileUtils.getAvailableSpace());
    }

    @Test
    public void getRequestEncodesItsParams() {
        GetRequest get = new GetRequest("http://127.0.0.1/s");
        get.addParam("q", "a b&c=\u00e9");
        // Space, & and = are percent-encoded, é becomes its UTF-8 bytes, and each parameter ends
        // with &.
        assertEquals("http://127.0.0.1/s?q=a%20b%26c%3D%C3%A9&", get.getUrl());
    }

    @Test
    public void gameEventsAreCachedByLevelThenUploadedHighFirst() throws Exception {
        start(server.uploadUrl(), ConnectivityManager.TYPE_MOBILE);
        AnyAnalytics.setAccount("10001", "Mayor", 5);
        AnyAnalytics.onPurchase("hammer", 2, 30);
        AnyAnalytics.onUse("hammer", 1);
        AnyAnalytics.logEvent("open_shop");
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "q1");
        AnyAnalytics.logEvent("quest", params);
        AnyAnalytics.onEvent("coins", "spend");
        AnyAnalytics.setLevel(6);
        AnyAnalytics.logEvent("level_up");
        idle();

        // On mobile data nothing is uploaded directly; the events are only cached.
        assertEquals(0, server.uploads().size());
        JSONArray high = events(files("h")[0]);
        // setAccount adds the login event to the high-level file next to init, purchase and use.
        assertEquals("init login purchase use", ids(high));
        // Key 28 carries the account id and 31 the level.
        assertEquals("10001", high.getJSONObject(1).getJSONObject("u").getString("28"));
        assertEquals("5", high.getJSONObject(1).getJSONObject("u").getString("31"));
        JSONObject purchase = high.getJSONObject(2).getJSONObject("p");
        assertEquals("hammer 2 30", purchase.get("item") + " " + purchase.get("count") + " " + purchase.get("price"));
        JSONArray low = events(files("l")[0]);
        assertEquals("open_shop quest user_coins level_up", ids(low));
        assertEquals("q1", low.getJSONObject(1).getJSONObject("p").getString("id"));
        assertEquals("spend", low.getJSONObject(2).getJSONObject("p").getString("action"));
        // setLevel(6) shows in the user data of the event logged after it.
        assertEquals("6", low.getJSONObject(3).getJSONObject("u").getString("31"));
        assertEquals("mobile", low.getJSONObject(3).getString("n"));

        EventDispatcher.post(new TaskMessage(0)); // the cache files of this run, as the next start finds them
        waitFor(() -> server.uploads().size() == 2 && files("h").length == 0 && files("l").length == 0);
        // The high-level file still goes first.
        assertTrue(uploadIndex("\"login\"") == 0 && uploadIndex("open_shop") == 1);
    }

    private static String ids(JSONArray events) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(events.getJSONObject(i).getString("e"));
        }
        return sb.toString();
    }

    @Test
    public void withoutUrlNothingIsUploadedAndEventsStayCached() throws Exception {
        // Written before the start, so it is the only file queued ahead of this run's cache files.
        File broken = new File(root, "h/1");
        // Raw bytes, not compressed, so unpacking fails.
        FileUtils.writeToPath(broken.getPath(), "not packed".getBytes());
        start(null, ConnectivityManager.TYPE_WIFI);
        assertFalse(broken.exists()); // a file that does not unpack is dropped
        AnyAnalytics.logEvent("kept");
        idle();
        EventDispatcher.post(new TaskMessage(0));
        idle();

        assertEquals("kept", events(files("l")[0]).getJSONObject(0).getString("e"));
        // The cache file stays queued while there is no URL.
        assertEquals(1, UploadManager.lowLevelFiles.size());
        assertEquals(0, server.uploads().size());
    }

    @Test
    public void offlineOrFailedUploadKeepsFilesAndRetries() throws Exception {
        String dead = server.uploadUrl();
        server.stop();
        // A stopped server's URL and no active network make every upload attempt fail.
        start(dead, -1);
        AnyAnalytics.logEvent("offline");
        idle();
        EventDispatcher.post(new TaskMessage(0));
        idle();
        // The high-level file with init and the low-level file with the offline event are both
        // kept.
        assertEquals(2, UploadManager.highLevelFiles.size() + UploadManager.lowLevelFiles.size());

        network(ConnectivityManager.TYPE_WIFI);
        idleFor(61000); // the retry: the dead server fails it, the file goes back and waits again
        // The high-level file is queued again and the worker has message 3 waiting for the next
        // retry.
        waitFor(() -> UploadManager.highLevelFiles.size() == 1 && WorkHandler.getInstance().hasMessages(3));
        AnyAnalytics.logEvent("direct"); // a failed direct send goes to the cache
        // The direct event joins the offline one in the same low-level file.
        waitFor(() -> events(files("l")[0]).length() == 2);

        server = StandInServer.start(0, "secret", Collections.<String, String>emptyMap());
        System.setProperty(AnalyseConfig.UPLOAD_URL_PROPERTY, server.uploadUrl());
        // A new server and a reloaded config let the next retry succeed.
        AnalyseConfig.load();
        idleFor(61000);
        waitFor(() -> uploadIndex("\"direct\"") >= 0 && files("h").length + files("l").length == 0);
        // The init event, from the high-level file, is uploaded before the offline one.
        assertTrue(uploadIndex("\"init\"") < uploadIndex("\"offline\""));
    }
}
