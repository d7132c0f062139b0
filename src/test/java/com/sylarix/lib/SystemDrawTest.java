/*
 * Exercises the text rasteriser's static entry points under the Robolectric runner. Each test
 * renders strings through drawTextToImage or measureTextImage using the small wrappers below, then
 * reads the returned bytes back as ARGB ints through px to count or locate painted pixels. The
 * emoji, theme-font and debug switches are global static state shared by all tests, so setUp
 * resets all three before every test, and the tests that write cached fields directly depend on
 * that reset.
 */
package com.sylarix.lib;

import static com.sylarix.lib.SystemDraw.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/** SystemDraw's jobs as the engine calls them, drawn by Robolectric's native graphics. */
@RunWith(RobolectricTestRunner.class)
public class SystemDrawTest {
    /**
     * Fully opaque ARGB colours, so the exact int comparison in opaque matches only pixels painted
     * at full strength in that colour.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
    /**
     * EMOJI is one code point written as a UTF-16 surrogate pair, and it needs the emoji font path
     * rather than plain glyphs.
     */
    static final String EMOJI = "\ud83d\ude00", LONG = "The quick brown fox jumps over the lazy dog";

    /**
     * Pins the default family, normal style, size 20 and red fill, leaving only the layout choices
     * open; the arguments are passed in drawTextToImage's positional order.
     */
    static TextImage draw(String s, int maxW, int maxH, boolean fixW, int clip, boolean cursor, int align) {
        return drawTextToImage(s, FAMILY_DEFAULT, Typeface.NORMAL, 20, maxW, maxH, false, RED, 0, 0, false, 0, fixW, false, clip, cursor, align);
    }

    static TextImage line(String s, int maxW, int clip) {
        // A single line with no height limit, no fixed width, no cursor and alignment 0.
        return draw(s, maxW, 0, false, clip, false, 0);
    }

    static TextImage multi(String s, int fill) {
        // Multi-line layout at width 200 with a caller-chosen fill, so the emoji tests can compare
        // whole images byte for byte.
        return drawTextToImage(s, FAMILY_DEFAULT, Typeface.NORMAL, 20, 200, 0, false, fill, 0, 0, false, 0, false, false, CLIP_MULTILINE, false, 0);
    }

    /** The image's pixels as ARGB ints, read back through a bitmap so byte order does not matter. */
    static int[] px(TextImage t) {
        Bitmap b = Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888);
        // The byte array must hold exactly width * height * 4 bytes; copying it into an ARGB_8888
        // bitmap and reading it back with getPixels yields packed ARGB ints whatever the buffer's
        // byte order.
        b.copyPixelsFromBuffer(ByteBuffer.wrap(t.data));
        int[] p = new int[t.width * t.height];
        b.getPixels(p, 0, t.width, 0, 0, t.width, t.height);
        return p;
    }

    /** Counts opaque pixels: of the given colour, or not of it. */
    static int opaque(TextImage t, int color, boolean same) {
        int n = 0;
        // The same flag selects the match: true counts opaque pixels equal to color, and false
        // counts opaque pixels of any other colour, so partly transparent edge pixels count in
        // neither case.
        for (int c : px(t))
            if (Color.alpha(c) == 255 && (c == color) == same)
                n++;
        return n;
    }

    static int ink(TextImage t) {
        int n = 0;
        // Counts every pixel with nonzero alpha, including partly transparent edges.
        for (int c : px(t))
            if (Color.alpha(c) != 0)
                n++;
        return n;
    }

    /** First and last column holding ink. */
    static int[] inkCols(TextImage t) {
        // Both entries start at -1, meaning no ink found; a blank image returns {-1, -1}.
        int[] p = px(t), r = {-1, -1};
        for (int i = 0; i < p.length; i++)
            if (Color.alpha(p[i]) != 0) {
                // Pixels are stored row-major, so the column is the index modulo the width; for
                // example, width 50 and index 123 give column 23.
                int x = i % t.width;
                // The -1 sentinel has to be replaced by the first column found, because
                // Math.min(-1, x) would keep it at -1.
                r[0] = r[0] < 0 ? x : Math.min(r[0], x);
                r[1] = Math.max(r[1], x);
            }
        return r;
    }

    @Before
    public void setUp() {
        // Font and asset lookups in the drawing code go through the application context, so it is
        // set before any draw.
        Sylarix.setApplicationContext(RuntimeEnvironment.getApplication());
        setOverrideEmoji(false, false);
        setOverrideThemeFont(false);
        setDebug(false);
    }

    @Test
    public void drawTextToImageDrawsTheTextInItsColour() {
        TextImage t = line("Hello", 0, CLIP_NONE);
        // Four bytes per pixel, with no row padding.
        assertEquals(t.width * t.height * 4, t.data.length);
        assertTrue(opaque(t, RED, true) > 20);
        // No opaque pixel of any other colour: the background stays transparent and the glyph
        // bodies are pure red.
        assertEquals(0, opaque(t, RED, false));
        assertTrue(line("Hello world", 0, CLIP_NONE).width > t.width);
    }

    @Test
    public void measureTextImageGivesTheDrawnSizesAndCursor() {
        TextImage d = line("Hello", 0, CLIP_NONE);
        TextImage m = measureTextImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 20, 0, 0, CLIP_NONE, 0, false);
        assertNull(m.data);
        // Measuring returns no pixel buffer but must give the same size and offsets as the real
        // draw.
        assertArrayEquals(new int[]{d.width, d.height, d.xOffset, d.yOffset}, new int[]{m.width, m.height, m.xOffset, m.yOffset});
        TextImage c = measureTextImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 20, 0, 0, CLIP_NONE, 0, true);
        assertTrue(c.width > m.width); // room for the cursor
        // The cursor is placed two pixels right of the text's measured width, at its bottom, and
        // the width grows to make room for it.
        assertEquals(m.width + 2, c.cursorX);
        assertEquals(m.height, c.cursorY);
    }

    @Test
    public void setOverrideEmojiAliasesFontOrStrip() {
        setOverrideEmoji(true, true);
        // With both flags on, the shortcode form renders the same bytes as the emoji character
        // itself.
        assertArrayEquals(multi("a:grinning:b", RED).data, multi("a" + EMOJI + "b", RED).data);

        setOverrideEmoji(true, false); // the asset font draws emoji as plain glyphs in the fill colour
        TextImage f = multi(EMOJI, BLUE);
        assertTrue(opaque(f, BLUE, true) > 10);
        assertEquals(0, opaque(f, BLUE, false));

        setOverrideEmoji(false, false); // the system's colour emoji
        assertTrue(opaque(multi(EMOJI, BLUE), BLUE, false) > 10);

        setOverrideEmoji(true, false);
        SystemDraw.mCachedEmojiFont = null; // no emoji font: emoji are removed
        assertArrayEquals(multi("ab", RED).data, multi("a" + EMOJI + "b", RED).data);
    }

    @Test
    public void setOverrideThemeFontCachesSansSerifOnly() {
        TextImage plain = line("Hello", 0, CLIP_NONE);
        setOverrideThemeFont(true);
        // A serif bold draw under the theme-font override must leave the bold cache empty.
        drawTextToImage("Hello", FAMILY_SERIF, Typeface.BOLD, 20, 0, 0, false, RED, 0, 0, false, 0, false, false, CLIP_NONE, false, 0);
        assertNull(SystemDraw.mCachedBoldFont);
        // No /system/fonts here: the named "Droid Sans" falls back to the default sans-serif.
        assertArrayEquals(plain.data, line("Hello", 0, CLIP_NONE).data);
        // The default-family draw just above, made with the override on, is what filled this
        // cache; turning the override off clears it again.
        assertNotNull(SystemDraw.mCachedNormalFont);
        setOverrideThemeFont(false);
        assertNull(SystemDraw.mCachedNormalFont);
    }

    @Test
    public void setDebugDrawsTheDebugBackgroundOnlyInDebugBuilds() {
        setDebug(true);
        TextImage t = line("Hi", 0, CLIP_NONE);
        // With only the flag set, the background is filled only in a debug build; otherwise some
        // pixels stay transparent and the comparison is false.
        assertEquals(Sylarix.isDebugBuild(), ink(t) == t.width * t.height);
        // Writing the field directly skips the build check that setDebug applies.
        SystemDraw.mDebug = true; // as in a debug build
        t = line("Hi", 0, CLIP_NONE);
        assertEquals(t.width * t.height, ink(t)); // opaque red background
        setDebug(false);
    }
}
