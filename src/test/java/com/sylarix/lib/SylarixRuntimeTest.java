/*
 * Tests two static relays: AdInfoReceiver holds callbacks until an advertising id is stored, and
 * SylarixPushTokenListener delivers a push token to one listener per SDK name and replays the last
 * token to listeners added later. Both keep state between tests, so the push test uses a fresh SDK
 * name.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SylarixRuntimeTest {

    @Test
    public void adInfoRunsAtOnceOrWhenTheIdArrives() {
        List<String> got = new ArrayList<>();
        // An empty stored id counts as not known yet, so the callback waits.
        Sylarix.getPreferences().edit().putString("AdvertisingId", "").commit();
        AdInfoReceiver.runOrWaitAdvId(got::add);
        assertEquals(0, got.size());

        Sylarix.getPreferences().edit().putString("AdvertisingId", "adv-1").commit();
        AdInfoReceiver.onReceiveAdvId();
        // The second notice must not run the callback again; each waiting callback runs once.
        AdInfoReceiver.onReceiveAdvId();
        assertEquals(List.of("adv-1"), got);

        // With the id already stored, the callback runs at once.
        AdInfoReceiver.runOrWaitAdvId(got::add);
        assertEquals(List.of("adv-1", "adv-1"), got);
    }

    private static IPushTokenReceived listener(final String sdk, final List<String> got) {
        return new IPushTokenReceived() {
            @Override public String getSdkName() { return sdk; }
            @Override public void onPushTokenRecieved(String token) { got.add(sdk + ":" + token); }
        };
    }

    @Test
    public void pushTokenGoesToOneListenerPerSdkAndIsReplayed() {
        // The listener registry is static, so a name unique to this run keeps earlier
        // registrations out of the count.
        String sdk = "sdk" + System.nanoTime();
        List<String> got = new ArrayList<>();
        // An empty token is neither delivered nor replayed to listeners added afterwards.
        SylarixPushTokenListener.onPushTokenRecieved("");
        SylarixPushTokenListener.addListener(listener(sdk, got));
        // A second listener under the same SDK name gets nothing, so t1 arrives once for this
        // name.
        SylarixPushTokenListener.addListener(listener(sdk, got));
        assertEquals(0, got.size());

        SylarixPushTokenListener.onPushTokenRecieved("t1");
        assertEquals(List.of(sdk + ":t1"), got);

        // A new name receives the last token as soon as it is added.
        SylarixPushTokenListener.addListener(listener(sdk + "late", got));
        assertEquals(List.of(sdk + ":t1", sdk + "late:t1"), got);
    }
}
