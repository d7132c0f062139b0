/*
 * Drives QuickSDKManager's static entry points through the game activity and reads back what the
 * SDK and engine calls print to System.out. The SDK's behaviour is chosen per test by "quicksdk."
 * system properties; catchOut clears them and redirects output before each test, and restore
 * undoes both afterwards. start resets the manager's static login flags by reflection, puts the
 * device on WLAN, creates the activity and runs 5 s of looper time. taken returns and clears the
 * captured text, so each assertion sees only output printed since the previous call, and timed
 * retries are advanced with idle.
 */
package com.sylarix.township;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quicksdk.Payment;
import com.sylarix.township.chukong.ChuKongActivity;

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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** QuickSDKManager's statics (the engine's calls) and the analytics SDK calls, through the QuickSDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Captured when the instance is constructed, before catchOut replaces System.out.
     */
    private final PrintStream saved = System.out;

    @Before
    public void catchOut() {
        clearProperties();
        // Autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(saved);
        // A static flag that would otherwise stay set for later tests.
        Payment.paidInTests = false;
        clearProperties();
    }

    private static void clearProperties() {
        // stringPropertyNames returns a set not backed by the properties, so clearing keys while
        // streaming over it is allowed.
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("quicksdk.")).forEach(System::clearProperty);
    }

    /** Creates the game activity (QuickSDKManager.init) and runs SDK init and the login after it. */
    private ActivityController<ChuKongActivity> start() throws Exception {
        // These static flags outlive the activity, so resetting them makes every start begin
        // signed out and not mid-login.
        for (String flag : new String[] {"bLogining", "bLogined", "bRealNameRegister"}) {
            Field f = QuickSDKManager.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        // Robolectric's default mobile network has no type name; the game runs on WLAN here.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only create() is run here; tests that need the start or stop callbacks drive the
        // controller themselves.
        ActivityController<ChuKongActivity> game = Robolectric.buildActivity(ChuKongActivity.class).create();
        idle(5000);
        return game;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lists the game as the top activity of the running task; the tests of repeating checks call
     * this right after start.
     */
    private static void onTop(ChuKongActivity game) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName();
        shadowOf(game.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    private String taken() {
        // Resetting the buffer makes the next call return only newer output.
        String text = out.toString();
        out.reset();
        return text;
    }

    @Test
    public void loginReportsTheAccountAndItsChannel() throws Exception {
        System.setProperty("quicksdk.uid", "4711");
        start();
        String text = taken();
        // With no channel property set, the account is reported under 000001, and action result 2
        // follows the successful login.
        assertTrue(text.contains("engine: QuickSDKManager.nativeSetUserInfo(4711, 000001)"));
        assertTrue(text.contains("engine: QuickSDKManager.nativeOnQuickSDKActionResult(2)"));
    }

    @Test
    public void channel255ReportsUserWdjAs116() throws Exception {
        // Channel type 9 normally reports 000255, but the user name WDJ reports 000116; 10001 is
        // the uid reported when quicksdk.uid is unset.
        System.setProperty("quicksdk.channelType", "9");
        System.setProperty("quicksdk.userName", "WDJ");
        start();
        assertTrue(taken().contains("nativeSetUserInfo(10001, 000116)"));
        System.setProperty("quicksdk.userName", "Li");
        // Logging out starts a new login, which reads the changed user name.
        QuickSDKManager.logout();
        idle(1000);
        assertTrue(taken().contains("nativeSetUserInfo(10001, 000255)"));
    }

    @Test
    public void failedOrCancelledLoginReportsAndLogsInAgain() throws Exception {
        // Result 3 follows a failed login and 4 a cancelled one; after each, login is tried again
        // within a second and reads the property afresh, until success gives 2.
        System.setProperty("quicksdk.login", "fail");
        start();
        assertTrue(taken().contains("nativeOnQuickSDKActionResult(3)"));
        System.setProperty("quicksdk.login", "cancel");
        idle(1000);
        assertTrue(taken().contains("nativeOnQuickSDKActionResult(4)"));
        System.setProperty("quicksdk.login", "success");
        idle(1000);
        assertTrue(taken().contains("nativeOnQuickSDKActionResult(2)"));
    }

    @Test
    public void checkLoginLogsInAgainOnlyForItsChannelTypes() throws Exception {
        // The same pending-then-success sequence runs for both types: only type 16 logs in again
        // within 10 s, and type 0 never reports result 2.
        for (String type : new String[] {"0", "16"}) {
            System.setProperty("quicksdk.channelType", type);
            System.setProperty("quicksdk.login", "pending");
            onTop(start().get());
            System.setProperty("quicksdk.login", "success");
            idle(10000);
            assertEquals(type.equals("16"), taken().contains("nativeOnQuickSDKActionResult(2)"));
        }
    }

    @Test
    public void loginRetriesKeepOneCheckLoginChain() throws Exception {
        System.setProperty("quicksdk.channelType", "16");
        System.setProperty("quicksdk.login", "pending");
        onTop(start().get());
        taken();
        QuickSDKManager.logout(); // each logout asks for login again and restarts the check
        QuickSDKManager.logout();
        idle(11000);
        // A split with limit -1 keeps trailing pieces, so a length of 2 means exactly one "login
        // -> pending" line appeared across both logouts and 11 s.
        assertEquals(2, taken().split("login -> pending", -1).length);
    }

    @Test
    public void logoutReportsAndLogsInAgain() throws Exception {
        start();
        taken();
        System.setProperty("quicksdk.uid", "2");
        QuickSDKManager.logout();
        idle(1000);
        String text = taken();
        int logout = text.indexOf("nativeOnQuickSDKActionResult(5)");
        // Order is checked by index: result 5 for the logout must come before the new account's
        // user info.
        assertTrue(logout >= 0 && text.indexOf("nativeSetUserInfo(2, 000001)") > logout);
    }

    @Test
    public void loginWhileSignedInSwitchesAccountAndACancelLogsInAnew() throws Exception {
        start();
        taken();
        System.setProperty("quicksdk.uid", "8");
        // Logging in while signed in switches the account, which reports the new uid and result 7.
        QuickSDKManager.login();
        idle(1000);
        String text = taken();
        assertTrue(text.contains("nativeSetUserInfo(8, 000001)"));
        assertTrue(text.contains("nativeOnQuickSDKActionResult(7)"));

        System.setProperty("quicksdk.login", "cancel");
        QuickSDKManager.login();
        // The property is set back to success before idling, so only the switch itself is
        // cancelled; the new login that follows reports 2 and no 7.
        System.setProperty("quicksdk.login", "success");
        idle(1000);
        text = taken();
        assertFalse(text.contains("nativeOnQuickSDKActionResult(7)"));
        assertTrue(text.contains("nativeOnQuickSDKActionResult(2)"));
    }

    @Test
    public void exitGoesThroughTheSdkDialogOnlyWhenItHasOne() throws Exception {
        start();
        // Without the exitDialog property this returns false, leaving the exit to the caller; with
        // it, the SDK's dialog opens and confirming it reports result 13.
        assertFalse(QuickSDKManager.tryExitBySDK());
        System.setProperty("quicksdk.exitDialog", "true");
        assertTrue(QuickSDKManager.tryExitBySDK());
        idle(0);
        taken();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(taken().contains("nativeOnQuickSDKActionResult(13)"));
    }

    @Test
    public void setUserInfoHandsTheRoleToTheSdk() throws Exception {
        start();
        taken();
        // Arguments are role name, role id, level, creation time and the create flag; the role id
        // is also kept in mUserID.
        QuickSDKManager.setUserInfo("Mayor", "777", "12", "1700000000", true);
        String text = taken();
        assertTrue(text.contains("gameRoleName=Mayor, gameRoleID=777, gameUserLevel=12"));
        assertTrue(text.contains("roleCreateTime=1700000000"));
        assertTrue(text.contains("create=true"));
        assertEquals("777", QuickSDKManager.mUserID);
    }

    @Test
    public void realNameAnswerReachesTheEngine() throws Exception {
        start();
        // Function 105 enables the real-name query; an age of 20 is reported as registered within
        // the 6 s idled.
        System.setProperty("quicksdk.functions", "105");
        System.setProperty("quicksdk.realName.age", "20");
        QuickSDKManager.verifyRealNameRegister();
        idle(6000);
        assertTrue(taken().contains("nativeSetRealNameInfo(20, true)"));
    }

    @Test
    public void realNameCheckRepeatsOnChannel000000UntilRegistered() throws Exception {
        System.setProperty("quicksdk.extras.channel", "000000");
        onTop(start().get());
        System.setProperty("quicksdk.functions", "105");
        QuickSDKManager.verifyRealNameRegister();
        idle(11000);
        // A split length above 2 means at least two unregistered reports arrived within 11 s.
        assertTrue(taken().split("nativeSetRealNameInfo\\(0, false\\)").length > 2);
        System.setProperty("quicksdk.realName.age", "16");
        idle(12000);
        assertTrue(taken().contains("nativeSetRealNameInfo(16, true)"));
        // Once registered, no further report appears in the next 15 s, so the repeating check has
        // stopped.
        idle(15000);
        assertFalse(taken().contains("nativeSetRealNameInfo"));
    }

    @Test
    public void bbsCallsTheChannelsForumFunctionWhenSupported() throws Exception {
        start();
        taken();
        // Four calls: no functions supported, then 101 on the default channel, then channel type
        // 23 with only 101, then 300; only the second and fourth reach callFunction, so type 23
        // uses 300 and the default uses 101.
        QuickSDKManager.openChannelBBS();
        System.setProperty("quicksdk.functions", "101");
        QuickSDKManager.openChannelBBS();
        System.setProperty("quicksdk.channelType", "23");
        QuickSDKManager.openChannelBBS();
        System.setProperty("quicksdk.functions", "300");
        QuickSDKManager.openChannelBBS();
        List<String> calls = Arrays.stream(taken().split("\n"))
                .filter(l -> l.startsWith("quicksdk: callFunction")).collect(Collectors.toList());
        assertEquals(List.of("quicksdk: callFunction(101)", "quicksdk: callFunction(300)"), calls);
    }

    @Test
    public void payIsUnpaidUnlessATestPays() throws Exception {
        start();
        taken();
        QuickSDKManager.pay("o1", "gems", "Gems", "2", "6.00");
        idle(1000);
        String text = taken();
        // The amount string "6.00" shows up as 6.0, so it is parsed as a number before reaching
        // the SDK.
        assertTrue(text.contains("cpOrderID=o1, goodsID=gems, goodsName=Gems, count=2, amount=6.0,"));
        // An unpaid order reports 11 and no order check; when paidInTests is set, it reports 10
        // and asks the engine to check the order by its CP id.
        assertTrue(text.contains("nativeOnQuickSDKActionResult(11)"));
        assertFalse(text.contains("nativeCheckCurrentSuccessOrder"));

        Payment.paidInTests = true;
        QuickSDKManager.pay("o2", "gems", "Gems", "1", "6.00");
        idle(1000);
        text = taken();
        assertTrue(text.contains("nativeOnQuickSDKActionResult(10)"));
        assertTrue(text.contains("nativeCheckCurrentSuccessOrder(o2)"));
    }

    @Test
    public void trackingFlurryAndBuglyCallsReachTheirSdks() throws Exception {
        ActivityController<ChuKongActivity> game = start();
        // The start and stop callbacks are what open and end the analytics session.
        game.start();
        RYTracking.onRegister("u1");
        RYTracking.onPaymentSucc("t1", 6f);
        AnyAnalytics.setAccount("u1", "Mayor", 3);
        game.stop();
        String text = taken();
        // The channel is 000001 because no channel property was set.
        assertTrue(text.contains("reyun: init(YOUR_RYTRACKING_APP_KEY, 000001)"));
        assertTrue(text.contains("reyun: register(u1)"));
        assertTrue(text.contains("reyun: payment(t1, CNY, RMB, 6.0)"));
        assertTrue(text.contains("flurry: logEvent(Channel info, {Game Channel ID=000001})"));
        assertTrue(text.contains("flurry: onEndSession"));
        assertTrue(text.contains("bugly: setUserId(u1)"));
    }
}
