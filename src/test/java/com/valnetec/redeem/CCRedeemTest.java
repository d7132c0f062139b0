/*
 * Tests CCRedeem's code redemption against a StandInServer that the test starts on port 0 with
 * three codes and the shared secret. setUp points the redeem.serverUrl system property at that
 * server and then initialises CCRedeem, and tearDown stops the server and clears the property. The
 * redeem helper turns the asynchronous callback into a string such as "ok gold:100" or "failed
 * <code>", so each test compares plain strings.
 */
package com.valnetec.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valnetec.server.StandInServer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CCRedeemTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Map<String, String> codes = new HashMap<String, String>();
        codes.put("GIFT1", "gold:100");
        codes.put("GIFT2", "gems:5");
        // The '&' in this code would split a URL query in two, so this code shows whether a code
        // reaches the server intact.
        codes.put("GIFT&3", "coins:1");
        server = StandInServer.start(0, "s3cret", codes);
        System.setProperty("redeem.serverUrl", server.redeemUrl());
        CCRedeem.init(app, "app1", "000001", "s3cret", "player1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("redeem.serverUrl");
    }

    /** The answer the callback got: "ok info" or "failed code". */
    private static String redeem(String code) throws Exception {
        // A one-element array lets the anonymous callback store its answer, because Java lets the
        // inner class capture only a final local.
        final String[] result = new String[1];
        CCRedeem.redeemWithCode(code, new CCRedeem.Callback() {
            public void redeemSuccess(String info) {
                result[0] = "ok " + info;
            }

            public void redeemFailed(int errCode, String msg) {
                result[0] = "failed " + errCode;
            }
        });
        // The helper waits up to 200 × 50 ms = 10 s. Each pass runs whatever is queued on
        // Robolectric's main looper, where the callback is delivered. If no answer comes in time,
        // the helper returns null and the caller's assertEquals fails.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void validCodeRedeemsOnceAndIsRememberedAsUsed() throws Exception {
        assertEquals("ok gold:100", redeem("GIFT1"));
        assertEquals("ok coins:1", redeem("GIFT&3")); // sent encoded
        // This polls up to 100 × 50 ms = 5 s for the server to report GIFT1 as used, rather than
        // assuming it has already recorded it.
        for (int i = 0; i < 100 && !server.isUsed("GIFT1"); i++) Thread.sleep(50);
        assertTrue(server.isUsed("GIFT1"));
        server.stop(); // the second answer comes from what this device remembers
        assertEquals("failed " + CCRedeem.Callback.ERROR_CODE_USED, redeem("GIFT1"));
    }

    @Test
    public void serverAndInputErrorsGiveTheirCodes() throws Exception {
        // Only the request's effect on the server matters here, so the response is closed unread.
        new URL(server.redeemUrl() + "code=GIFT1&status=used").openStream().close(); // used on another device
        assertEquals("failed " + CCRedeem.Callback.ERROR_CODE_USED, redeem("GIFT1"));
        assertEquals("failed " + CCRedeem.Callback.ERROR_CODE_UNKNOWN, redeem("NOPE"));
        assertEquals("failed " + CCRedeem.Callback.ERROR_CODE_INVALID, redeem(""));

        // A secret that differs from the server's should fail the signature check. The test also
        // expects the server to leave GIFT2 unredeemed.
        CCRedeem.init(app, "app1", "000001", "wrong", "player1");
        assertEquals("failed " + CCRedeem.Callback.ERROR_CODE_SIGN_CHECK_FAILED, redeem("GIFT2"));
        assertTrue(!server.isUsed("GIFT2"));

        // Initialising with all nulls is expected to leave CCRedeem unusable, so the next call
        // reports ERROR_CODE_NOT_INIT.
        CCRedeem.init(null, null, null, null, null);
        assertEquals("failed " + CCRedeem.Callback.ERROR_CODE_NOT_INIT, redeem("GIFT2"));
    }
}
