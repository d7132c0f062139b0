package com.sylarix.township.chukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void shareAndToastUseTheGameActivity() throws Exception {
        ChuKongActivity activity = Robolectric.buildActivity(ChuKongActivity.class).setup().get();
        File shot = File.createTempFile("shot", ".png");
        CkBaseActivity.ScreenShotAndShare(shot.getPath(), "come and see");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("come and see", share.getStringExtra(Intent.EXTRA_TEXT));

        Files.delete(shot.toPath());
        CkBaseActivity.ScreenShotAndShare(shot.getPath(), "text only");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));

        CkBaseActivity.toastMessage("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeReachesEngineOncePerPlayer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            CkBridge.setPlayerId("12345");
            CkBridge.gotoGame("000001");
            assertFalse(CkBridge.isLogined());
            CkBridge.setPlayerId("123456");
            CkBridge.gotoGame("000001");
            CkBridge.gotoGame("000001");
            assertTrue(CkBridge.isLogined());
            CkBridge.setPlayerId("123456", "000009", true);
            CkBridge.setPaymentResult("tcash1", "ok");
        } finally {
            System.setOut(saved);
        }
        assertEquals("engine: CkBridge.nativeSetUserId(123456, 000001)\n"
                + "engine: CkBridge.nativeSetUserId(123456, 000009)\n"
                + "engine: CkBridge.nativePayResult(tcash1, ok)\n", out.toString());
    }
}
