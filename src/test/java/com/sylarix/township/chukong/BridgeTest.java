/*
 * Checks CkBaseActivity's static share and toast helpers, and the order of CkBridge's calls into
 * the engine. The share test writes a small file under the external storage's saves/cache, shares
 * it, and checks that the chooser wraps a share intent whose stream is a granted content URI that
 * the content resolver can query and read. It then deletes the file and checks that the share
 * becomes text only. The bridge test captures System.out and compares the exact sequence of engine
 * lines.
 */
package com.sylarix.township.chukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.sylarix.lib.Sylarix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void shareAndToastUseTheGameActivity() throws Exception {
        // The static helpers act through the current game activity, so one must be built first.
        ChuKongActivity activity = Robolectric.buildActivity(ChuKongActivity.class).setup().get();
        // The provider maps this folder to files/saves/cache in the URI checked below.
        File shot = new File(Sylarix.getExternalStoragePath() + "/saves/cache/shot.png");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        CkBaseActivity.ScreenShotAndShare(shot.getPath(), "come and see");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // A file:// URI would end the app on Android 7 and later: the granted provider URI names the file.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.sylarix.township.fileprovider/files/saves/cache/shot.png", stream.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider answers queries with the OpenableColumns display name and size of the file.
        try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(shot.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        assertEquals("come and see", share.getStringExtra(Intent.EXTRA_TEXT));

        // With the file gone, the share carries only the text.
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
            // Trace: after 12345, gotoGame prints nothing and leaves isLogined false; after
            // 123456, two gotoGame calls print one line; the three-argument form prints again with
            // channel 000009, then the pay result prints.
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
            // Restored in finally so a failing step cannot leave System.out redirected for later
            // tests.
            System.setOut(saved);
        }
        assertEquals("engine: CkBridge.nativeSetUserId(123456, 000001)\n"
                + "engine: CkBridge.nativeSetUserId(123456, 000009)\n"
                + "engine: CkBridge.nativePayResult(tcash1, ok)\n", out.toString());
    }
}
