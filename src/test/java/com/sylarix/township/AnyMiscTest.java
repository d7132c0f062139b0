/*
 * Checks the game's miscellaneous helpers: start-movie choice, help page, notice dialogs, debug
 * user label, purchase tracking and account input rules. Each test runs against a freshly built
 * SylarixActivity so that helpers which post UI have a host. System properties supply the values
 * the helpers read, and tearDown clears them along with the IAP currency code so they cannot leak
 * into later tests. The main looper is idled explicitly, because dialogs, fragments and delayed
 * text changes are posted rather than run inline.
 */
package com.sylarix.township;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;
import com.sylarix.township.lib.MiscTest;
import com.sylarix.township.lib.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnyMiscTest {
    private SylarixActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so fragments and dialogs
        // have a resumed host.
        activity = Robolectric.buildActivity(SylarixActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide and would otherwise persist into later tests in the same
        // process.
        System.clearProperty("engine.nativeGetChannelId");
        System.clearProperty("quicksdk.extras.debug_userId");
        Settings.iap.setCurrencyCode(null);
    }

    private void idle() {
        // Under Robolectric's paused looper, posted tasks run only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startMoviesAreSkippedOnlyOnChannel111536() {
        // The two neighbouring ids show that the check is an exact match on 111536 and not a
        // range.
        System.setProperty("engine.nativeGetChannelId", "111536");
        assertFalse(AnyMisc.isShowStartMovies());
        System.setProperty("engine.nativeGetChannelId", "111537");
        assertTrue(AnyMisc.isShowStartMovies());
    }

    @Test
    public void helpPageOpensOverTheGameAndCloses() throws Exception {
        AnyMisc.showHelp();
        idle();
        // The help page is the fragment tagged WebFragment; its view holds the WebView as the
        // first child and a close control as the second.
        ViewGroup page = (ViewGroup) activity.getFragmentManager().findFragmentByTag("WebFragment").getView();
        // It is added directly to the content frame, so it covers the game view.
        assertEquals(activity.findViewById(android.R.id.content), page.getParent());
        assertEquals("file:///android_asset/help/help-zh.html", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        // The WebView shadow only records the URL, so the asset is opened separately to confirm
        // that it exists and holds a page body.
        assertTrue(new String(activity.getAssets().open("help/help-zh.html").readAllBytes(), "UTF-8").contains("<body>"));
        page.getChildAt(1).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("WebFragment"));
    }

    @Test
    public void noticeIsShownOnceForEachHigherNumber() {
        // Trace: the first 2 shows and stores 2, the second 2 is not higher, 1 is lower, and 3
        // shows and stores 3, which gives two dialogs and 3 saved.
        for (int num : new int[]{2, 2, 1, 3})
            AnyMisc.showNoticeDialog("Notice", "Text", num);
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(3, Sylarix.getPreferences().getLong("notice_num", 0));
    }

    @Test
    public void debugUserIdAppearsAfterFiveSeconds() throws Exception {
        System.setProperty("quicksdk.extras.debug_userId", "u42");
        TextView view = AnyMisc.getDebugUserId(activity);
        activity.setContentView(view);
        assertEquals("调试读取数据", view.getText().toString());
        // Jumps past the five-second delay on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits up to 250 × 20 ms = 5 s of real time, idling after each sleep, so that the new
        // label is picked up once work finishing off the main looper posts back to it.
        for (int i = 0; i < 250 && view.getText().toString().startsWith("调试读"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("调试UserId:u42", view.getText().toString());
    }

    private static String swrve(String sku) throws Exception {
        // MiscTest.out returns what the call printed; the regex then removes every line not
        // starting with "swrve: ", so a purchase that tracks nothing yields "".
        return MiscTest.out(() -> {
            AnyMisc.trackIAP("order1", sku, "cash", 10, 5);
            return null;
        }).replaceAll("(?m)^(?!swrve: ).*\n", "");
    }

    @Test
    public void purchaseIsTrackedWithTheStoreOrDefaultPrice() throws Exception {
        // With no store currency set, the SKU is lowercased and its default USD price of 1.99 is
        // used.
        assertEquals("swrve: iap(1, tcash1, 1.99, USD, cash 10)\n", swrve("TCash1"));
        Settings.iap.setCurrencyCode("CNY");
        Settings.iap.setPrice("tcash1", 12.0);
        // A stored price of 0.0 counts as absent, so tcash2 falls back to its default 4.99 in USD
        // even though CNY is set.
        Settings.iap.setPrice("tcash2", 0.0);
        assertEquals("swrve: iap(1, tcash1, 12.0, CNY, cash 10)\n", swrve("tcash1"));
        assertEquals("swrve: iap(1, tcash2, 4.99, USD, cash 10)\n", swrve("tcash2"));
        assertEquals("", swrve("nosuchsku"));
    }

    @Test
    public void accountInputRulesAndHints() {
        // Eleven digits starting with 1 pass; a leading 2, a letter, ten digits or null fail.
        assertTrue(AnyUtils.isValidPhoneNum("13800138000"));
        assertFalse(AnyUtils.isValidPhoneNum("23800138000") || AnyUtils.isValidPhoneNum("1380013800a")
                || AnyUtils.isValidPhoneNum("1380013800") || AnyUtils.isValidPhoneNum(null));
        // The codes as returned: 1200 for letters, digits and underscore mixed; 1402 for letters
        // only, digits only, or a hyphen.
        assertEquals(1200, AnyUtils.checkUserNameChar("ab_12"));
        assertEquals("1402 1402 1402", AnyUtils.checkUserNameChar("abcde") + " " + AnyUtils.checkUserNameChar("12345")
                + " " + AnyUtils.checkUserNameChar("ab-12"));
        // Quote, backtick, backslash and other ASCII punctuation are accepted with 1200, while a
        // space or a non-ASCII letter gives 1401.
        assertEquals("1200 1401 1401", AnyUtils.checkPassWordChar("p@ss'w`d~\\\"") + " "
                + AnyUtils.checkPassWordChar("pass word") + " " + AnyUtils.checkPassWordChar("\u00e91"));
        // The digest comes back as 32 lowercase hex characters.
        assertEquals("aed1dfbc31703955e64806b799b67645", AnyUtils.getMd5("\u4e2d"));
        assertEquals("验证码不匹配", CkHum.getHintByCode("-112"));
        assertTrue(CkHum.getHintByCode(CkHum.IKEY_WRONG_PHONE_NUM).startsWith("\u624b\u673a"));
        // An unknown string code gives an empty hint, whereas the int argument 7 gives null.
        assertEquals("", CkHum.getHintByCode("code"));
        assertNull(CkHum.getHintByCode(7));
    }
}
