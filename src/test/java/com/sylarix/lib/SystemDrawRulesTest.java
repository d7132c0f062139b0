/*
 * Robolectric tests of the rules SystemDraw's text images follow: clip modes, stroke, gradient,
 * cursor placement, alignment, empty text, the size floor and downscaling to a height limit. Each
 * case draws through SystemDraw with helpers and colours from SystemDrawTest and compares widths,
 * heights, pixel data or ink, so the shared font settings are reset before every test.
 */
package com.sylarix.lib;

import static com.sylarix.lib.SystemDraw.*;
import static com.sylarix.lib.SystemDrawTest.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The clip modes, stroke, gradient, cursor, alignment and size rules SystemDraw's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SystemDrawRulesTest {
    @Before
    public void setUp() {
        // These settings are static in SystemDraw, so each test resets them to draw with the same
        // font and no debug output.
        setOverrideEmoji(false, false);
        setOverrideThemeFont(false);
        setDebug(false);
    }

    @Test
    public void clipModes() {
        // The unclipped measure gives the full width that every clipped result must stay under.
        TextImage full = measureTextImage(LONG, FAMILY_DEFAULT, Typeface.NORMAL, 20, 0, 0, CLIP_NONE, 0, false);
        TextImage none = line(LONG, 100, CLIP_NONE);
        assertEquals(100, none.width);
        TextImage end = line(LONG, 100, CLIP_END), start = line(LONG, 100, CLIP_START);
        assertTrue(ink(none) > ink(end)); // cut by the image edge, not before the next char
        // Appending text does not change the CLIP_END image, so the cut keeps the start; the next
        // line shows CLIP_START keeps the end by prepending.
        assertArrayEquals(end.data, line(LONG + " again", 100, CLIP_END).data); // keeps the start
        assertArrayEquals(start.data, line("Again " + LONG, 100, CLIP_START).data); // keeps the end
        assertFalse(Arrays.equals(end.data, start.data));
        TextImage endEll = line(LONG, 100, CLIP_END_ELL), startEll = line(LONG, 100, CLIP_START_ELL);
        assertArrayEquals(endEll.data, line(LONG + " again", 100, CLIP_END_ELL).data);
        assertArrayEquals(startEll.data, line("Again " + LONG, 100, CLIP_START_ELL).data);
        for (TextImage t : new TextImage[]{end, start, endEll, startEll})
            assertTrue(t.width <= 100 && t.width < full.width);
        assertFalse(Arrays.equals(end.data, endEll.data));
        // 9 is not one of the named modes and yields the same image as CLIP_END_ELL.
        assertArrayEquals(endEll.data, line(LONG, 100, 9).data); // unknown mode: end ellipsis
        // Both multiline modes wrap within the 100 px width, giving more than three single-line
        // heights and more ink.
        for (int mode : new int[]{CLIP_MULTILINE, CLIP_MULTILINE_EDIT}) {
            TextImage m = line(LONG, 100, mode);
            assertTrue(m.width <= 100 && m.height > 3 * none.height);
            assertTrue(ink(m) > ink(none));
        }
    }

    @Test
    public void strokeAndGradient() {
        TextImage plain = line("Hello", 0, CLIP_NONE);
        TextImage s = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 20, 0, 0, false, RED, 3, GREEN, false, 0, false, false, CLIP_NONE, false, 0);
        assertEquals(plain.width + 4, s.width); // 2 px of stroke each side
        assertEquals(plain.height + 4, s.height);
        // Both the green stroke and the red fill must show fully opaque pixels.
        assertTrue(opaque(s, GREEN, true) > 10 && opaque(s, RED, true) > 0);

        TextImage g = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 20, 0, 0, false, RED, 0, 0, true, BLUE, false, false, CLIP_NONE, false, 0);
        int[] p = px(g);
        // Pixels are in row order, so the first and last fully opaque ones lie in the topmost and
        // bottommost rows of the text.
        int top = -1, bottom = -1;
        for (int i = 0; i < p.length; i++)
            if (Color.alpha(p[i]) == 255) {
                top = top < 0 ? i : top;
                bottom = i;
            }
        assertTrue(Color.red(p[top]) > Color.blue(p[top])); // red at the top, blue at the bottom
        assertTrue(Color.blue(p[bottom]) > Color.red(p[bottom]));
    }

    @Test
    public void cursorAndAlignment() {
        TextImage plain = line("Hello", 0, CLIP_NONE);
        TextImage right = draw("Hello", 200, 0, true, CLIP_NONE, false, 1);
        assertEquals(200, right.width);
        // Right alignment in a 200 px image pushes ink to the right edge without adding or losing
        // any.
        assertTrue(inkCols(right)[0] >= 200 - plain.width - 1 && inkCols(right)[1] >= 195);
        assertEquals(ink(plain), ink(right));
        TextImage center = draw("Hello", 200, 0, true, CLIP_NONE, false, 2);
        // Centring puts the first ink column near (200 - width) / 2, for example 75 for 50 px of
        // text, give or take 2.
        assertEquals((200 - plain.width) / 2, inkCols(center)[0], 2);
        TextImage rc = draw("Hello", 200, 0, true, CLIP_NONE, true, 1);
        // The cursor sits right of the last ink column and inside the image.
        assertTrue(rc.cursorX > inkCols(rc)[1] && rc.cursorX <= 200);
        // Centre without a fixed width means left for LTR text.
        TextImage lc = draw("Hello", 0, 0, false, CLIP_NONE, true, 0), cc = draw("Hello", 0, 0, false, CLIP_NONE, true, 2);
        assertArrayEquals(lc.data, cc.data);
        assertEquals(lc.cursorX, cc.cursorX);

        String rtl = "\u05e9\u05dc\u05d5\u05dd";
        // Hebrew text puts the cursor at x 0, so the ink starts a few pixels further right.
        TextImage r = draw(rtl, 0, 0, false, CLIP_NONE, true, 0);
        assertEquals(0, r.cursorX); // the cursor goes to the left of RTL text
        assertTrue(inkCols(r)[0] > 2);
        // A multiline draw in 200 px gives the same ink as the unbounded line.
        TextImage rm = drawTextToImage(rtl, FAMILY_DEFAULT, Typeface.NORMAL, 20, 200, 0, false, RED, 0, 0, false, 0, false, false, CLIP_MULTILINE, false, 0);
        assertEquals(ink(r), ink(rm)); // right-aligned line moved into the image
    }

    @Test
    public void sizesAndDownscale() {
        // Empty text gives no pixel data and a width of 0.
        assertEquals(0, line("", 100, CLIP_NONE).width);
        assertNull(line("", 100, CLIP_NONE).data);
        TextImage e = draw("", 100, 0, true, CLIP_NONE, false, 0);
        assertEquals(100, e.width);
        assertEquals(1, e.height);
        // With a fixed width the empty image is still 100 by 1, so 400 zero bytes: 100 × 1 × 4
        // bytes per pixel.
        assertArrayEquals(new byte[400], e.data);
        // This flag makes the 50 px height the image height.
        TextImage h = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 20, 0, 50, false, RED, 0, 0, false, 0, false, true, CLIP_NONE, false, 0);
        assertEquals(50, h.height);
        TextImage small = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 0.7f, 0, 0, false, RED, 0, 0, false, 0, false, false, CLIP_NONE, false, 0);
        // A size below 1 is drawn as if it were 20.
        assertArrayEquals(line("Hello", 0, CLIP_NONE).data, small.data); // below 1: size 20

        TextImage big = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 40, 0, 20, false, RED, 0, 0, false, 0, false, false, CLIP_NONE, false, 0);
        TextImage down = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 40, 0, 20, true, RED, 0, 0, false, 0, false, false, CLIP_NONE, false, 0);
        // At size 40 the image is taller than 20 unless downscaling is on, which shrinks both
        // height and width.
        assertTrue(big.height > 20 && down.height <= 20 && down.width < big.width);
        // Drawn at the size that fits, not at a larger one probed after it.
        TextImage fit = drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 76, 0, 72, true, RED, 0, 0, false, 0, false, false, CLIP_NONE, false, 0);
        // The expected image is a plain draw at 61.5, so downscaling from 76 must settle on
        // exactly that size for a 72 px height limit.
        assertArrayEquals(drawTextToImage("Hello", FAMILY_DEFAULT, Typeface.NORMAL, 61.5f, 0, 0, false, RED, 0, 0, false, 0, false, false, CLIP_NONE, false, 0).data, fit.data);
        // Two height limits check that wrapped text drawn at the reduced size stays inside both
        // the height and the 120 px width.
        for (int maxH : new int[]{30, 36}) {
            TextImage m = drawTextToImage("Hello world, this is long", FAMILY_DEFAULT, Typeface.NORMAL, 40, 120, maxH, true, RED, 0, 0, false, 0, false, false, CLIP_MULTILINE, false, 0);
            // Lines laid out at the size that fits stay inside maxWidth.
            assertTrue(m.height <= maxH && m.width < 120);
        }
    }
}
