/*
 * Renders a string into ARGB_8888 pixel bytes, or only measures it, as one line or as wrapped
 * lines, with clipping, optional downscaling to a height limit, stroke outline, vertical gradient
 * and a text cursor position. Both public entry points call drawTextToImageInt, which builds a
 * TextPaint and then either clips and measures one line (clipText, getLineDims) or lays out
 * several lines through a StaticLayout (getLayoutForText, getLayoutHeight). Each path returns a
 * TextImage holding the image size, the offsets used to place text on the canvas, the cursor
 * position and, when drawing, the pixel bytes. Static flags and cached typefaces set by
 * setOverrideThemeFont, setOverrideEmoji and setDebug are shared by every call, and the emoji font
 * is loaded only by setOverrideEmoji.
 */
package com.sylarix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Stateless apart from the static flags and font caches declared below; every call creates its own
 * paint, layout and bitmap.
 */
public class SystemDraw {
    /**
     * Draws the text and returns its metrics together with the pixel bytes; fillColor and
     * strokeColor are ARGB ints, and clipMode takes one of the CLIP_ constants.
     */
    public static TextImage drawTextToImage(String str,
                                            int typefaceFamily, int typefaceStyle, float fontSize, // text props
                                            int maxWidth, int maxHeight, boolean downscale, // cost limits
                                            int fillColor, float strokeWidth, int strokeColor, // fill & stroke
                                            boolean useGradient, int gradientEndColor, // gradient
                                            boolean fixWidth, boolean fixHeight, // fixed image size
                                            int clipMode, boolean drawCursor, int cursorAlign // clipping and cursor
    ) {
        // Passes draw = true, so the bitmap is rendered and copied into TextImage.data.
        return drawTextToImageInt(str,
                typefaceFamily, typefaceStyle, fontSize,
                maxWidth, maxHeight, downscale, true,
                fillColor, strokeWidth, strokeColor,
                useGradient, gradientEndColor,
                fixWidth, fixHeight,
                clipMode, drawCursor, cursorAlign);
    }

    /**
     * Measures without rendering, so the returned TextImage has data == null; strokeWidth still
     * counts because the stroke widens the measured box.
     */
    public static TextImage measureTextImage(String str,
                                             int typefaceFamily, int typefaceStyle, float fontSize, // text props
                                             int maxWidth, int maxHeight, // cost limits
                                             int clipMode, float strokeWidth, boolean drawCursor // strokes & clipping
    ) {
        // Colours and gradient do not affect metrics, so they are passed as zero; the cursor is
        // always placed as for left alignment.
        return drawTextToImageInt(str,
                typefaceFamily, typefaceStyle, fontSize,
                maxWidth, maxHeight, false, false,
                0, strokeWidth, 0,
                false, 0,
                false, false,
                clipMode, drawCursor, NATIVE_ALIGN_LEFT);
    }


    /**
     * Returns true when span-styled text laid out by StaticLayout gives inconsistent line data;
     * setOverrideEmoji then drops the emoji font, since that font is applied through spans.
     */
    private static boolean checkForLayoutBug() {
        // A single platform release string is treated as affected without running the probe.
        if (Build.VERSION.RELEASE.equals("4.1.1"))
            return true;
        try {
            // Sample text with surrogate pairs, repeated twice; the second copy starts at char 19.
            SpannableStringBuilder ssb = new SpannableStringBuilder("טטטtest\ud83d\ude35\ud83d\ude0f\ud83d\ude2a\ud83d\ude0f\ud83d\ude17\ud83d\ude0bטטטtest\ud83d\ude35\ud83d\ude0f\ud83d\ude2a\ud83d\ude0f\ud83d\ude17\ud83d\ude0b");
            // A bold span over chars 19 to 38 gives the second copy different metrics from the
            // first.
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 19, 38, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            final TextPaint tp = new TextPaint();
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(Typeface.SANS_SERIF);
            tp.setTextSize(20);
            // The wrap width is the width of the first 19 chars minus 10 px, which forces the text
            // onto several lines.
            StaticLayout sl = new StaticLayout(ssb, 0, ssb.length(), tp, (int) tp.measureText("טטטtest\ud83d\ude35\ud83d\ude0f\ud83d\ude2a\ud83d\ude0f\ud83d\ude17\ud83d\ude0b", 0, 19) - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            float width = 0;
            // A line ending before it starts, or a negative total width, is taken as a sign of the
            // fault.
            for (int i = sl.getLineCount() - 1; i >= 0; --i) {
                int start = sl.getLineStart(i);
                if (sl.getLineEnd(i) < start) {
                    Log.d(TAG, "Invalid line range");
                    return true;
                }
                width += sl.getLineWidth(i);
            }
            return (width < 0);
        } catch (Exception e) {
        }
        // Reached only when the probe threw, so any failure counts as the fault being present.
        return true;
    }


    /**
     * Shared worker behind both public methods; draw selects whether pixels are produced.
     */
    private static TextImage drawTextToImageInt(String str,
                                                int typefaceFamily, int typefaceStyle, float fontSize, // text props
                                                int maxWidth, int maxHeight, boolean downscale, boolean draw, // cost limits
                                                int fillColor, float strokeWidth, int strokeColor, // fill & stroke
                                                boolean useGradient, int gradientEndColor, // gradient
                                                boolean fixWidth, boolean fixHeight, // fixed image size
                                                int clipMode, boolean drawCursor, int cursorAlign // clipping and cursor
    ) {
        // An empty string without a cursor skips layout; the image is empty unless a fixed size is
        // requested.
        if (str.isEmpty() && !drawCursor) {
            // Empty line simple optimization
            int w = (fixWidth && maxWidth > 0) ? maxWidth : 0;
            int h = (fixHeight && maxHeight > 0) ? maxHeight : 0;
            // With neither size fixed there is nothing to draw, so a 0x0 image with no data comes
            // back.
            if (w <= 0 && h <= 0)
                return new TextImage(0, 0, 0, 0);
            else {
                // A fixed side keeps maxWidth or maxHeight and the other side becomes 1; fixWidth
                // with maxWidth 100 gives a 100x1 image.
                TextImage ti = new TextImage((w > 0) ? maxWidth : 1, (h > 0) ? maxHeight : 1, 0, 0);
                // Four bytes per ARGB pixel; a freshly allocated buffer is all zero, so the image
                // is fully transparent.
                ti.data = ByteBuffer.allocate(ti.width * ti.height * 4).array();
                return ti;
            }
        }

        // Runs after the empty check, so only real layout treats a non-positive width as
        // unlimited, up to MAX_DIM.
        if (maxWidth <= 0)
            maxWidth = MAX_DIM;

        // cursorAlign picks the paint alignment here; both drawing paths read it back as a hint
        // and then reset the paint to LEFT.
        final TextPaint tp = new TextPaint();
        Paint.Align textAlign = Paint.Align.LEFT;
        switch (cursorAlign) {
        case NATIVE_ALIGN_LEFT:
            textAlign = Paint.Align.LEFT;
            break;
        case NATIVE_ALIGN_RIGHT:
            textAlign = Paint.Align.RIGHT;
            break;
        case NATIVE_ALIGN_CENTER:
            textAlign = Paint.Align.CENTER;
            break;
        default:
            Log.e(TAG, "Unknown align type " + cursorAlign);
            break;
        }
        tp.setTextAlign(textAlign);

        // The check works on the truncated value, so 0.5 also falls back to 20, and setTextSize
        // below drops any fraction (12.7 becomes 12).
        if ((int) fontSize <= 0) // Fall back to the default size
            fontSize = 20;

        tp.setTypeface(loadTypeface(typefaceFamily, typefaceStyle));
        tp.setAntiAlias(true);
        tp.setColor(fillColor);
        tp.setTextSize((int) fontSize);
        // Widths up to 0.1 count as no stroke; otherwise the paint starts in stroke style with
        // strokeColor, and the drawing paths switch it to fillColor for a second pass.
        if (strokeWidth > 0.1) {
            tp.setStrokeWidth(strokeWidth);
            tp.setStrokeJoin(Paint.Join.ROUND);
            tp.setStyle(Paint.Style.STROKE);
            tp.setColor(strokeColor);
        }

        // Both multi-line modes go to the StaticLayout path; the edit mode asks for high-quality
        // breaking there.
        if (clipMode == CLIP_MULTILINE || clipMode == CLIP_MULTILINE_EDIT)
            return drawTextLinesToImage(str, tp, maxWidth, maxHeight, downscale, draw, fillColor, useGradient, gradientEndColor, fixWidth, fixHeight, drawCursor, clipMode == CLIP_MULTILINE_EDIT);
        else
            return drawTextLineToImage(str, tp, maxWidth, maxHeight, downscale, draw, fillColor, useGradient, gradientEndColor, fixWidth, fixHeight, clipMode, drawCursor);
    }

    /**
     * Cuts a single line to maxWidth according to clipMode and returns the kept text; the
     * multi-line modes are handled before this method is reached.
     */
    private static String clipText(String str, TextPaint tp, int maxWidth, int clipMode, boolean cursor) {
        int fitCount;
        // With a cursor, one space width is kept free at the right; maxWidth 100 with a 6 px space
        // leaves 94.
        if (cursor) { // Avoid string without space on cursor line (simple)
            maxWidth = (int) (maxWidth - getSpaceWidth(tp));
            if (maxWidth < 0) {
                Log.e(TAG, "max_width < getSpaceWidth, set to 0");
                maxWidth = 0;
            }
        }

        // CLIP_NONE returns the string unchanged and may be wider than maxWidth.
        switch (clipMode) {
        case CLIP_NONE:
            break;
        // The two ellipsis modes use TextUtils.ellipsize, which inserts the ellipsis at the chosen
        // end.
        case CLIP_END_ELL:
            str = TextUtils.ellipsize(str, tp, maxWidth, TextUtils.TruncateAt.END).toString();
            break;
        case CLIP_START_ELL:
            str = TextUtils.ellipsize(str, tp, maxWidth, TextUtils.TruncateAt.START).toString();
            break;
        case CLIP_END:
            // breakTextCp returns a code point count, and offsetByCodePoints turns it into a char
            // index so a surrogate pair is never split.
            fitCount = breakTextCp(tp, str, true, maxWidth);
            str = str.substring(0, str.offsetByCodePoints(0, fitCount));
            break;
        case CLIP_START:
            // Counts code points because breakTextCp also returns code points.
            int len = str.codePointCount(0, str.length());
            // Measures backwards, so fitCount code points are taken from the end of the string.
            fitCount = breakTextCp(tp, str, false, maxWidth);
            String clipped = str.substring(str.offsetByCodePoints(0, len - fitCount));
            // breakText measures advances while getLineDims measures the ink box, so the two can
            // disagree and the result is corrected one code point at a time.
            TextImage rs = getLineDims(clipped, tp, false);
            if (rs.width <= maxWidth) {
                // Try to expand substr
                while (len > fitCount && maxWidth > rs.width) {
                    // Grows the kept tail by one leading code point and stops at the first tail
                    // that measures wider than maxWidth.
                    ++fitCount;
                    String tmp = str.substring(str.offsetByCodePoints(0, len - fitCount));
                    rs = getLineDims(tmp, tp, false);
                    if (rs.width > maxWidth)
                        break;

                    clipped = tmp;

                    if (mDebug)
                        Log.d(TAG, "invalid result from paint.breakText, expanding string to <" + clipped + ">");
                }
            } else { // too wide: drop leading code points until it fits
                // Removes one leading code point per pass, one or two chars, until the tail fits
                // or nothing is left.
                while (clipped.length() > 0 && rs.width > maxWidth) {
                    clipped = clipped.substring(Character.charCount(clipped.codePointAt(0)));
                    rs = getLineDims(clipped, tp, false);

                    if (mDebug)
                        Log.d(TAG, "invalid result from paint.breakText, trimming string to <" + clipped + ">");
                }
            }
            str = clipped;
            break;
        // Unknown modes are handled as CLIP_END_ELL.
        default:
            Log.e(TAG, "Unknown mode for clipText(): " + clipMode);
            str = TextUtils.ellipsize(str, tp, maxWidth, TextUtils.TruncateAt.END).toString();
            break;
        }
        return str;
    }


    /**
     * Result of measuring or drawing. Drawing places the text origin at (-xOffset, -yOffset) in
     * the image, so negative offsets move the text right and down.
     */
    public static class TextImage {
        public TextImage(int width, int height, int xOffset, int yOffset) {
            this.width = width;
            this.height = height;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            data = null;
            cursorX = 0;
            cursorY = 0;
        }

        /**
         * Clamps the cursor into the image box; width 50 with cursorX 57 gives 50.
         */
        public void normalizeCursor() {
            if (cursorX < 0)
                cursorX = 0;
            if (cursorX > width)
                cursorX = width;
            if (cursorY < 0)
                cursorY = 0;
            if (cursorY > height)
                cursorY = height;
        }

        /**
         * Sets cursorX from the alignment and text direction and puts cursorY at lastLineBottom;
         * textWidth is expected to include one space width.
         */
        public void updateCursorPos(Paint.Align textAlign, float spaceWidth, float textWidth, int boxWidth, int lastLineBottom, boolean rtl) {
            switch (textAlign) {
            case LEFT:
                // In single-line mode textWidth already includes the one-space right margin, so
                // textWidth - spaceWidth is the end of the text. For example, 100 px of ink plus a
                // 6 px space gives 106 - 6 = 100, and the +2 below makes 102. For RTL text the
                // cursor sits at the left end of the text, counted from the box width.
                cursorX = rtl ? (int) Math.ceil(boxWidth - textWidth) : (int) Math.ceil(textWidth - spaceWidth);
                break;
            case RIGHT:
                // Right-aligned LTR text ends at the box edge, so the cursor sits one space width
                // inside it.
                cursorX = rtl ? (int) Math.ceil(boxWidth - textWidth) : (int) Math.ceil(boxWidth - spaceWidth);
                break;
            case CENTER:
                // For LTR, box 200, text 100 and space 6 give (200 + 100) / 2 - 6 = 144, then 146
                // after the +2 below; textWidth is a float, so the division is not an integer one.
                cursorX = rtl ? (int) Math.ceil((boxWidth - textWidth) / 2) : (int) Math.ceil((boxWidth + textWidth) / 2 - spaceWidth);
                break;
            }
            cursorY = lastLineBottom;
            // The 2 px shift applies to left-to-right text only.
            if (!rtl)
                cursorX += 2;
        }

        /**
         * Image size in pixels; each side is 0 when there is nothing to draw.
         */
        public int width, height;
        /**
         * For single lines, xOffset is the ink box's left edge and yOffset its top, both measured
         * from the baseline origin.
         */
        public int xOffset, yOffset;
        /**
         * ARGB_8888 pixels copied row by row (row bytes times height), or null when nothing was
         * drawn.
         */
        public byte[] data;
        /**
         * Cursor position in image pixels; cursorY is the bottom of the last line.
         */
        public int cursorX, cursorY;
    }

    // Metrics in units: pixel
    public static final int CLIP_START = 0; // keep the last symbols that fit to max width
    public static final int CLIP_START_ELL = 1; // paste ellipsis, then last symbols, that fit to max width
    public static final int CLIP_END = 2; // keep the first symbols that fit to max width
    public static final int CLIP_END_ELL = 3; // paste first symbols, then ellipsis, that fit to max width
    public static final int CLIP_MULTILINE = 4; // all the text
    public static final int CLIP_NONE = 5; // no clipping
    public static final int CLIP_MULTILINE_EDIT = 6; // all the text, editable version (high quality breaks, full hyphenation)

    // If native_cursor_align == center, set alignment to left or right depend of RTL text context
    static final int NATIVE_ALIGN_LEFT = 0;
    static final int NATIVE_ALIGN_RIGHT = 1;
    static final int NATIVE_ALIGN_CENTER = 2;

    // Input typeface modes
    public static final int FAMILY_DEFAULT = 0;
    public static final int FAMILY_MONOSPACE = 1;
    public static final int FAMILY_SANS_SERIF = 2;
    public static final int FAMILY_SERIF = 3;

    /**
     * Default width when none is given, and the size above which an error is logged.
     */
    static final int MAX_DIM = 4096;

    // Preferred font files, in order
    static final String[] NORMAL_SS_FONT_LIST = {"Roboto-Regular.ttf", "DroidSans.ttf"};
    /**
     * loadSystemTtf tries these names in order and keeps the first file that loads.
     */
    static final String[] BOLD_SS_FONT_LIST = {"Amazon-Light-Bold.ttf", "Roboto-Bold.ttf", "DroidSans-Bold.ttf"};
    static final String[] EMOJI_FONT_LIST = {"NotoEmoji-Regular.ttf"}; // Looked up in assets
    static final String TAG = "SystemDraw";

    /**
     * Treated as a space by countSpaces at both ends of a line.
     */
    static final char NBSP = '\u00A0';

    /**
     * Mutable static settings read by every call; they change only through the setters at the end
     * of the class.
     */
    static boolean mDebug = false;
    static boolean mOverrideThemeFont = false;
    static boolean mOverrideEmoji = false;
    static boolean mEmojiAlias = false;

    /**
     * Typefaces loaded lazily by loadTypeface and cleared by the setters; the emoji font is set
     * only by setOverrideEmoji.
     */
    static Typeface mCachedNormalFont = null;
    static Typeface mCachedBoldFont = null;
    static Typeface mCachedEmojiFont = null;


    /**
     * Single-line path: clip, measure, optionally shrink the font, place the cursor, then size and
     * render the image.
     */
    private static TextImage drawTextLineToImage(
            String str, TextPaint tp, int maxWidth, int maxHeight, boolean downscale, boolean draw, // cost & metrics limits
            int fillColor, boolean useGradient, int gradientEndColor, // gradient
            boolean fixWidth, boolean fixHeight, // fixed image size
            int clipMode, boolean cursor) {
        // Kept so each downscale probe clips the full text again, since a smaller size fits more
        // characters.
        final String original = str;
        // Direction comes from the first strong character; text without one counts as
        // left-to-right.
        final boolean rtl = isRtl(str);
        Paint.Align textAlign = tp.getTextAlign(); // hint: align
        // Without a fixed width the image is exactly as wide as the text, so centring means
        // nothing and the leading edge is used.
        if (!fixWidth && tp.getTextAlign() == Paint.Align.CENTER) {
            textAlign = rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            if (cursor)
                Log.w(TAG, "Cursor alignment changed to " + textAlign);
        }
        // Horizontal placement is done through xOffset, so the paint always draws from the left.
        tp.setTextAlign(Paint.Align.LEFT);

        str = clipText(str, tp, maxWidth, clipMode, cursor);

        TextImage sti = getLineDims(str, tp, cursor);
        // Downscaling runs only when allowed, the line is too tall and the size is above 4.
        if (downscale && sti.height > maxHeight && tp.getTextSize() > 4) {
            // Binary search for the largest size that fits maxHeight
            final float origSize = tp.getTextSize();
            // Starts the search near the proportional size; size 40, height 60 and maxHeight 30
            // give a range of 19 to 39.
            float minSize = origSize * maxHeight / sti.height - 1;
            float maxSize = origSize - 1;
            if (minSize < 4)
                minSize = 4;
            boolean adjusted = false;
            TextPaint lpaint = new TextPaint(tp);
            TextImage lsti = sti;
            String lstr = str;
            // Each probe halves the range; a fitting probe raises the lower bound and becomes the
            // current result, and a failing one lowers the upper bound.
            while (maxSize - minSize > 1) {
                final float size = (minSize + maxSize) / 2;
                lpaint = new TextPaint(lpaint); // a new paint per probe, so tp and sl keep the size that fits
                lpaint.setTextSize(size);
                lstr = clipText(original, lpaint, maxWidth, clipMode, cursor);
                lsti = getLineDims(lstr, lpaint, cursor);
                if (lsti.height > maxHeight)
                    maxSize = size - 0.5f;
                else {
                    adjusted = true;
                    minSize = size + 0.5f;
                    tp = lpaint;
                    str = lstr;
                    sti = lsti;
                }
            }
            // When no probe fit, the last probe is kept; as every probe failed it is the smallest
            // size tried.
            if (!adjusted) {
                tp = lpaint;
                sti = lsti;
                str = lstr;
                Log.w(TAG, "Can't adjust text size for " + original + ": " + sti.height + "/" + maxHeight);
            }
        }

        if (cursor) {
            final float spaceW = getSpaceWidth(tp);
            // For RTL text the cursor sits at the left, so the text moves right by one space plus
            // one space per trailing space after the last RTL character.
            if (rtl) {
                sti.xOffset -= spaceW;
                int n = countRtlTrailingSpaces(str);
                if (n > 0)
                    sti.xOffset -= n * spaceW;
            }

            // textWidth is sti.width, which already includes the space margin because getLineDims
            // was called with the cursor flag; the box is maxWidth only when the width is fixed.
            sti.updateCursorPos(
                    textAlign,
                    spaceW, sti.width, fixWidth ? maxWidth : sti.width,
                    (int) Math.ceil(tp.descent() - tp.ascent()),
                    rtl);
        }

        if (sti.width > MAX_DIM || sti.height > MAX_DIM)
            Log.e(TAG, "Size too large (will be discarded or truncated on drawing) <" + str + "> size=" + sti.width + "x" + sti.height + "; paramMaxSize=" + maxWidth + "x" + maxHeight + "; draw=" + draw);

        // Caps the image at maxWidth; with CLIP_NONE the text can be wider, and the overflow is
        // cut off on the right.
        if (sti.width > maxWidth)
            sti.width = maxWidth; // normalize

        // Widens the image to maxWidth and moves the text; maxWidth 200, width 120 and RIGHT give
        // xOffset -= 80, so the text is drawn 80 px further right.
        if (fixWidth) {
            switch (textAlign) {
            case RIGHT:
                sti.xOffset -= maxWidth - sti.width;
                break;
            case CENTER:
                sti.xOffset -= (maxWidth - sti.width) / 2;
                break;
            case LEFT:
            default:
                break;
            }
            // The cursor was placed earlier against the same maxWidth box, so it stays consistent.
            sti.width = maxWidth;
        }
        // A fixed height keeps the text at its top offset and pads or crops below it.
        if (fixHeight)
            sti.height = maxHeight;

        // Clamps only after both sizes are final, since fixWidth and fixHeight may have changed
        // them.
        if (cursor)
            sti.normalizeCursor();

        if (mDebug)
            Log.d(TAG, "<" + original + "> -> <" + str + "> draw=" + draw +
                    " align=" + tp.getTextAlign() +
                    " oalign=" + textAlign +
                    " fw=" + fixWidth +
                    " fh=" + fixHeight +
                    " multi=false" +
                    " clip=" + clipMode +
                    " rtl=" + rtl +
                    " w=" + sti.width +
                    " h=" + sti.height +
                    " sw=" + tp.getStrokeWidth() +
                    " cur=" + cursor +
                    " cx=" + sti.cursorX +
                    " cy=" + sti.cursorY);

        // Bitmap pixels exist only when drawing and both sides are positive; measuring leaves data
        // null.
        if (draw && sti.width > 0 && sti.height > 0) {
            // Render to the bitmap
            final float shX = -sti.xOffset;
            final float shY = -sti.yOffset;
            final Bitmap bitmap = Bitmap.createBitmap(sti.width, sti.height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            if (mDebug)
                debugDraw(canvas, sti, tp, cursor);

            // Draw the stroke first, then the fill
            if (tp.getStrokeWidth() > 0.1) {
                // The stroke pass comes first, so the fill drawn on top hides the inner half of
                // the outline.
                canvas.drawText(str, shX, shY, tp);
                tp.setColor(fillColor);
                tp.setStyle(Paint.Style.FILL);
            }
            if (useGradient) { // gradient applies to the fill only
                // The gradient starts from the paint's current colour, which by now is fillColor.
                applyGradient(tp, gradientEndColor, sti.height);
            }
            canvas.drawText(str, shX, shY, tp);
            // Row bytes times height covers the whole bitmap, including any row padding.
            final ByteBuffer bb = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(bb);
            sti.data = bb.array();
        }
        return sti;
    }

    // Multi-line rendering via StaticLayout
    private static TextImage drawTextLinesToImage(
            String str, TextPaint tp, int maxWidth, int maxHeight, boolean downscale, boolean draw, // cost & metrics limits
            int fillColor, boolean useGradient, int gradientEndColor, // gradient
            boolean fixWidth, boolean fixHeight, // fixed image size
            boolean cursor, boolean for_edit) {

        // Multi-line path. Paint alignment becomes a layout alignment; ALIGN_NORMAL and
        // ALIGN_OPPOSITE follow the paragraph direction, so RIGHT on RTL text lands on the left.
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        final boolean rtl = isRtl(str);
        switch (tp.getTextAlign()) {
        case LEFT:
            align = Layout.Alignment.ALIGN_NORMAL;
            break;
        case RIGHT:
            align = Layout.Alignment.ALIGN_OPPOSITE;
            break;
        case CENTER:
            align = Layout.Alignment.ALIGN_CENTER;
            break;
        }
        // The original alignment is kept for the cursor before the paint is reset.
        Paint.Align textAlign = tp.getTextAlign(); // hint: align
        tp.setTextAlign(Paint.Align.LEFT); // horizontal offset is applied manually later

        // Lines wrap at maxWidth, and every later x shift assumes the layout is maxWidth wide.
        StaticLayout sl = getLayoutForText(str, tp, align, maxWidth, for_edit);

        // Includes extra height when the last line's ink reaches below its layout line.
        float lh = getLayoutHeight(sl, str);
        if (downscale && lh > maxHeight && tp.getTextSize() > 4) {
            // Binary search for the largest size that fits maxHeight
            StaticLayout lsl = sl;
            TextPaint lpaint = new TextPaint(tp);
            // null marks that no probe has fit yet; the check after the loop relies on it.
            sl = null;
            final float origSize = tp.getTextSize();
            // Same search as the single-line path, but probes compare the plain layout height
            // instead of getLayoutHeight.
            float minSize = origSize * maxHeight / lh - 1;
            float maxSize = origSize - 1;
            if (minSize < 4)
                minSize = 4;
            while (maxSize - minSize > 1) {
                final float size = (minSize + maxSize) / 2;
                lpaint = new TextPaint(lpaint); // a new paint per probe, so tp and sl keep the size that fits
                lpaint.setTextSize(size);
                // Each probe lays out the whole text again, because line breaks change with the
                // size.
                lsl = getLayoutForText(str, lpaint, align, maxWidth, for_edit);
                if (lsl.getHeight() > maxHeight)
                    maxSize = size - 0.5f;
                else {
                    minSize = size + 0.5f;
                    sl = lsl;
                    tp = lpaint;
                }
            }
            // No probe fit, so the last and smallest one is used.
            if (sl == null) {
                sl = lsl;
                tp = lpaint;
            }
        }
        // Measured again because sl and tp may now have a smaller size.
        lh = getLayoutHeight(sl, str);
        if (downscale && lh > maxHeight)
            Log.w(TAG, "Can't adjust text size for " + str + ": " + lh + "/" + maxHeight);

        // The image width is the widest line, which can be narrower than maxWidth.
        float realw = 0;
        for (int i = sl.getLineCount() - 1; i >= 0; --i)
            realw = Math.max(realw, sl.getLineWidth(i));

        final TextImage sti = new TextImage((int) Math.ceil(realw), (int) Math.ceil(lh), 0, 0);
        // A stroke adds half its width on each side; width 3 gives +4 width, +3 height and offsets
        // of -2.
        if (tp.getStrokeWidth() > 0.1) {
            sti.width += (int) Math.ceil(tp.getStrokeWidth()) + 1;
            sti.height += (int) Math.ceil(tp.getStrokeWidth());
            sti.xOffset -= (int) Math.ceil(tp.getStrokeWidth() / 2);
            sti.yOffset -= (int) Math.ceil(tp.getStrokeWidth() / 2);
        }

        if (cursor) {
            // The cursor follows the last line; one space width is added as room for it.
            final float textWidth = sl.getLineWidth(sl.getLineCount() - 1) + getSpaceWidth(tp);
            sti.updateCursorPos(
                    textAlign,
                    getSpaceWidth(tp), textWidth, fixWidth ? maxWidth : (int) Math.ceil(textWidth),
                    sl.getLineBottom(sl.getLineCount() - 1),
                    rtl);
        }

        if (sti.width > MAX_DIM || sti.height > MAX_DIM)
            Log.e(TAG, "Size too large (maybe be discarded or truncated on drawing) <" + str + "> size=" + sti.width + "x" + sti.height + "; paramMaxSize=" + maxWidth + "x" + maxHeight + "; draw=" + draw);

        // Unlike the single-line path, fixWidth here only sets the width; the horizontal position
        // comes from the alignment shift done before drawing.
        if (fixWidth || sti.width > maxWidth)
            sti.width = maxWidth; // normalize
        if (fixHeight)
            sti.height = maxHeight;

        if (cursor)
            sti.normalizeCursor();

        if (mDebug)
            Log.d(TAG, "<" + str + "> draw=" + draw +
                    " salign=" + align +
                    " palign=" + tp.getTextAlign() +
                    " fw=" + fixWidth +
                    " fh=" + fixHeight +
                    " multi=true" +
                    " rtl=" + rtl +
                    " w=" + sti.width +
                    " h=" + sti.height +
                    " cur=" + cursor + " cx=" + sti.cursorX + " cy=" + sti.cursorY);

        // Rendering happens only when drawing and both sides are positive.
        if (draw && sti.width > 0 && sti.height > 0) {
            // Render to the bitmap
            final Bitmap bitmap = Bitmap.createBitmap(sti.width, sti.height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // Direction is read from the first paragraph only.
            final boolean rtlParagraph = (sl.getLineCount() > 0) && (sl.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT);
            if (mDebug) {
                Log.d(TAG, " sl.Paragraph.rtl=" + rtlParagraph);
                debugDraw(canvas, sti, tp, cursor);
            }
            // Lines are placed inside a maxWidth-wide layout while the image is only as wide as
            // the text, so the visible part is shifted into the image.
            if (!fixWidth) {
                switch (align) {
                case ALIGN_CENTER:
                    // maxWidth 300 and width 100 give xOffset += 100, moving the centred lines
                    // into the 100 px image.
                    sti.xOffset += (int) Math.ceil((maxWidth - sti.width) / 2);
                    break;
                case ALIGN_NORMAL:
                    if (rtlParagraph)
                        sti.xOffset += maxWidth - sti.width;
                    break;
                case ALIGN_OPPOSITE:
                    if (!rtlParagraph)
                        sti.xOffset += maxWidth - sti.width;
                    break;
                }
            }
            // Moves the canvas so layout coordinates land at the computed offsets.
            if (sti.xOffset != 0 || sti.yOffset != 0)
                canvas.translate(-sti.xOffset, -sti.yOffset);

            // Draw the stroke first, then the fill
            if (tp.getStrokeWidth() > 0.1) {
                // The stroke pass uses the layout built with the stroke paint.
                sl.draw(canvas);
                tp.setColor(fillColor);
                tp.setStyle(Paint.Style.FILL);
                // The paint is switched to fill and a new layout is built from it for the second
                // pass.
                sl = getLayoutForText(str, tp, align, maxWidth, for_edit);
            }
            if (useGradient) { // gradient applies to the fill only
                applyGradient(tp, gradientEndColor, sti.height);
            }
            sl.draw(canvas);

            // Copies the whole ARGB bitmap into a byte array, as in the single-line path.
            final ByteBuffer bb = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(bb);
            sti.data = bb.array();
        }

        return sti;
    }

    /**
     * Builds the StaticLayout for the multi-line path, first applying the emoji settings.
     */
    private static StaticLayout getLayoutForText(String str, TextPaint tp, Layout.Alignment align, int maxWidth, boolean for_edit) {
        if (mOverrideEmoji) {
            // In alias mode EmojiParser replaces each emoji with its text alias.
            String substituted = null;
            if (mEmojiAlias)
                substituted = EmojiParser.parseToAliases(str);
            else {
                // With an emoji font loaded, the text becomes a span-styled copy laid out with the
                // standard constructor, so the edit-mode builder is not used.
                if (mCachedEmojiFont != null) {
                    SpannableStringBuilder ssb = EmojiTypefaceSpan.ensure(str, mCachedEmojiFont);
                    return new StaticLayout(ssb, 0, ssb.length(), tp, maxWidth, align, 1.0f, 0.0f, true);
                }
                // Without the font, emoji are removed instead of drawn.
                substituted = EmojiParser.removeAllEmojis(str);
            }
            // The text is replaced only when substitution changed it.
            if (substituted != null && !substituted.equals(str)) {
                if (mDebug)
                    Log.d(TAG, "Emoji subst: <" + str + "> -> <" + substituted + ">");
                str = substituted;
            }
        }
        final StaticLayout sl;
        // The builder with high-quality breaking and full hyphenation needs API 23 (M); older
        // devices and the plain multi-line mode use the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && for_edit) {
            StaticLayout.Builder b = StaticLayout.Builder.obtain(str, 0, str.length(), tp, maxWidth);
            b.setAlignment(align).setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL).setLineSpacing(0, 1).setIncludePad(true);
            sl = b.build();
        } else {
            // Spacing multiplier 1 and extra 0 keep the font's own line height; includePad adds
            // the font padding above and below.
            sl = new StaticLayout(str, 0, str.length(), tp, maxWidth, align, 1.0f, 0.0f, true);
        }
        return sl;
    }

    /**
     * First-strong heuristic with LTR default; null or empty text counts as left-to-right.
     */
    private static boolean isRtl(String str) {
        if (str == null || str.isEmpty())
            return false;
        return TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR.isRtl(str, 0, str.length());
    }

    /**
     * Same check for a char array; countRtlTrailingSpaces uses it on a single code point.
     */
    private static boolean isRtl(char[] str) {
        if (str == null || str.length == 0)
            return false;
        return TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR.isRtl(str, 0, str.length);
    }


    /**
     * Tries each asset name in order and returns the first typeface that loads, or null.
     */
    private static Typeface loadAssetTtf(String[] add_fonts) {
        if (add_fonts == null || add_fonts.length == 0) {
            Log.e(TAG, "Invalid file list");
            return null;
        }

        for (String file_name : add_fonts) {
            // Without an application context no asset can be opened, so every name is skipped.
            final Context context = Sylarix.getApplicationContext();
            if (context == null)
                continue;
            try {
                Log.d(TAG, "Trying to load asset font file " + file_name);
                // createFromAsset throws a RuntimeException when the asset is missing or
                // unreadable; the next name is tried then.
                return Typeface.createFromAsset(context.getAssets(), file_name);
            } catch (RuntimeException e) {
                Log.d(TAG, "Can't load asset font file " + file_name + ": " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Same search as loadAssetTtf, but over files in the system fonts directory.
     */
    private static Typeface loadSystemTtf(String[] add_fonts) {
        if (add_fonts == null || add_fonts.length == 0) {
            Log.e(TAG, "Invalid file list");
            return null;
        }

        // With no such directory there is nothing to try, so the method gives up at once.
        File font_path = new File("/system/fonts");
        if (!font_path.exists() || !font_path.isDirectory()) {
            Log.e(TAG, "System fonts directory unavailable");
            return null;
        }

        for (String file_name : add_fonts) {
            File file = new File(font_path, file_name);
            // Missing or unreadable files are skipped before any load is attempted.
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                Log.d(TAG, "Font file " + file_name + " unavailable");
                continue;
            }
            try {
                Log.d(TAG, "Trying to load font file " + file_name);
                return Typeface.createFromFile(file);
            } catch (RuntimeException e) {
                Log.d(TAG, "Can't load font file " + file_name + ": " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Maps the FAMILY_ constant and a Typeface style to a typeface, using the override fonts when
     * enabled.
     */
    private static Typeface loadTypeface(int familyIndex, int styleIndex) {
        Typeface family;
        int style;

        switch (familyIndex) {
        case FAMILY_SERIF:
            family = Typeface.SERIF;
            break;
        case FAMILY_SANS_SERIF:
            family = Typeface.SANS_SERIF;
            break;
        case FAMILY_MONOSPACE:
            family = Typeface.MONOSPACE;
            break;
        // FAMILY_DEFAULT maps to sans-serif like FAMILY_SANS_SERIF, so the override below also
        // applies to it.
        case FAMILY_DEFAULT:
            family = Typeface.SANS_SERIF;
            break;
        // Unknown families use Typeface.DEFAULT, which the override check does not match.
        default:
            Log.e(TAG, "Unknown typeface family (will use default): " + familyIndex);
            family = Typeface.DEFAULT;
            break;
        }

        // Only the four Typeface style constants are accepted; any other value becomes NORMAL.
        switch (styleIndex) {
        case Typeface.NORMAL:
        case Typeface.BOLD:
        case Typeface.ITALIC:
        case Typeface.BOLD_ITALIC:
            style = styleIndex;
            break;
        default:
            Log.e(TAG, "Unknown typeface style (will use normal): " + styleIndex);
            style = Typeface.NORMAL;
            break;
        }

        Typeface tf;
        // The override replaces only sans-serif; other families use the platform typeface.
        if (family == Typeface.SANS_SERIF && mOverrideThemeFont) {
            switch (style) {
            case Typeface.NORMAL:
                // Normal and bold are loaded once from system files and cached, with a named
                // family as fallback.
                if (mCachedNormalFont == null) {
                    mCachedNormalFont = loadSystemTtf(NORMAL_SS_FONT_LIST);
                    if (mCachedNormalFont == null)
                        mCachedNormalFont = Typeface.create("Droid Sans", Typeface.NORMAL);
                }
                tf = mCachedNormalFont;
                break;
            case Typeface.BOLD:
                if (mCachedBoldFont == null) {
                    mCachedBoldFont = loadSystemTtf(BOLD_SS_FONT_LIST);
                    if (mCachedBoldFont == null)
                        mCachedBoldFont = Typeface.create("Droid Sans", Typeface.BOLD);
                }
                tf = mCachedBoldFont;
                break;
            // Italic styles are not cached and are created again on each call.
            default:
                tf = Typeface.create("Droid Sans", style);
                break;
            }
            // If all override lookups failed, the platform sans-serif of that style is used.
            if (tf == null) {
                Log.e(TAG, "Can't load font");
                tf = Typeface.create(family, style);
            }
        } else
            tf = Typeface.create(family, style);

        return tf;
    }

    /**
     * Measures one line's ink box with the origin at the left end of the baseline; the optional
     * margin adds one space width to the right for the cursor.
     */
    private static TextImage getLineDims(String str, TextPaint tp, boolean withSpaceMarginRight) {
        // Empty text measures 0x0 with zero offsets.
        if (str.isEmpty())
            return new TextImage(0, 0, 0, 0);
        // Origin for x,y: left,baseLine
        final Rect bounds = new Rect();
        // Text bounds cover only the ink, so leading and trailing spaces are added back below.
        tp.getTextBounds(str, 0, str.length(), bounds);
        final float bsw = getSpaceWidth(tp);
        // The width of all leading and trailing spaces is added on the right; "  hi" with a 6 px
        // space adds 12.
        final int nbs = countSpaces(str);
        if (nbs > 0)
            bounds.right += nbs * bsw;

        float descent = tp.descent();
        float ascent = tp.ascent();
        // A stroke reaches half its width past the ink on every side, so the box and the line
        // metrics grow by that much.
        if (tp.getStrokeWidth() > 0.1) {
            int shift = (int) Math.ceil(tp.getStrokeWidth() / 2);
            bounds.left -= shift;
            bounds.right += shift;
            bounds.top -= shift;
            bounds.bottom += shift;
            descent += shift;
            ascent -= shift;
        }

        // The height is at least the font line height, so short glyphs still get a full line.
        int height = Math.max(bounds.height(), (int) Math.ceil(descent - ascent));
        int y_offset;
        // If ink reaches above the ascent or below the descent, the top edge follows the ink;
        // otherwise it follows the ascent.
        if (descent < bounds.bottom || ascent > bounds.top) // part of the glyphs out of ascent-descent
            y_offset = bounds.top;
        else
            y_offset = -(int) Math.ceil(height - descent);

        // Ascent -30 and descent 8 give height 38 and yOffset -30, so drawing at y = 30 puts the
        // baseline 30 px down.
        return new TextImage(bounds.width() + (withSpaceMarginRight ? (int) bsw : 0), height, bounds.left, y_offset);
    }

    /**
     * Counts the chars that follow the last non-space character, but only when that character is
     * right-to-left.
     */
    private static int countRtlTrailingSpaces(String str) {
        int nbs = 0;
        if (str == null || str.isEmpty())
            return nbs;
        // Walks backward by code point; a surrogate pair is read whole through codePointBefore.
        for (int i = str.length() - 1; i >= 0;) {
            int cc = str.codePointBefore(i + 1);
            if (!Character.isSpaceChar(cc)) {
                // Five chars ending in two spaces after an RTL letter at index 2 give 5 - 1 - 2 =
                // 2.
                if (isRtl(Character.toChars(cc)))
                    nbs = str.length() - 1 - i;
                break;
            }
            i -= Character.charCount(cc);
        }
        return nbs;
    }

    /**
     * Counts leading plus trailing space chars; " a  " gives 1 + 2 = 3.
     */
    private static int countSpaces(String str) {
        int nbs = 0;
        if (str == null || str.isEmpty())
            return nbs;
        int i = 0;
        int len = str.length();
        for (; i < len; i += Character.charCount(str.codePointAt(i))) {
            if (!Character.isSpaceChar(str.charAt(i)) && str.charAt(i) != NBSP)
                break;
            ++nbs;
        }
        // A string of only spaces is counted once, not from both ends.
        if (i == len)
            return nbs;
        // The trailing scan runs only when a non-space exists, so it stops before reaching the
        // leading run.
        for (int j = len; j > 0;) {
            if (!Character.isSpaceChar(str.charAt(j - 1)) && str.charAt(j - 1) != NBSP)
                break;
            --j;
            ++nbs;
        }
        return nbs;
    }

    /**
     * Half the width of two spaces is used as the width of one space.
     */
    private static float getSpaceWidth(Paint tp) {
        return tp.measureText("  ") / 2;
    }

    /**
     * Wraps Paint.breakText so the result is always a code point count, whatever unit the platform
     * counts in.
     */
    private static int breakTextCp(Paint tp, String str, boolean measureForwardsNotBackwards, float max_width) {
        if (str == null || str.isEmpty() || max_width < 0)
            return 0;
        // Whether breakText counts code points rather than chars
        boolean breakCompatible = tp.breakText("\ud83d\ude0d", true, 1024, null) == 1;
        // The probe above measures one two-char surrogate pair; a result of 1 means breakText
        // counts code points, otherwise chars.
        int out = tp.breakText(str, measureForwardsNotBackwards, max_width, null);
        // In code point mode the result is capped at the string's code point count.
        if (breakCompatible) {
            int nlen = str.codePointCount(0, str.length());
            if (out > nlen) {
                out = nlen;
            }
        } else {
            if (out > str.length())
                out = str.length();
            // In char mode the counted chars are turned into code points, from the start or from
            // the end depending on the direction.
            if (measureForwardsNotBackwards)
                out = str.codePointCount(0, out);
            else
                out = str.codePointCount(str.length() - out, str.length());
        }
        return out;
    }

    /**
     * Layout height, extended when the last line's ink is taller than its layout line; line height
     * 40 and ink 46 add 6.
     */
    private static int getLayoutHeight(StaticLayout sl, String str) {
        int lh = sl.getHeight();
        if (sl.getLineCount() > 0) { // to avoid cropped glyphs from the bottom
            int nline = sl.getLineCount() - 1;
            Rect bbox = new Rect();
            // Measures the ink of the last line's own character range.
            sl.getPaint().getTextBounds(sl.getText().toString(), sl.getLineStart(nline), sl.getLineEnd(nline), bbox);
            int layoutLineHeight = sl.getLineBottom(nline) - sl.getLineTop(nline);
            if (bbox.height() > layoutLineHeight)
                lh += bbox.height() - layoutLineHeight;
        }
        return lh;
    }


    /**
     * Vertical gradient from the paint's current colour at the top to gradientEndColor at
     * sti_height; beyond it the end colours are held.
     */
    private static void applyGradient(TextPaint tp, int gradientEndColor, int sti_height) {
        tp.setShader(new LinearGradient(0, 0, 0, sti_height, tp.getColor(), gradientEndColor, Shader.TileMode.CLAMP));
    }

    /**
     * Debug overlay: a red fill over the image box and, with a cursor, a blue box one space wide
     * and one font line tall ending at cursorY.
     */
    private static void debugDraw(Canvas canvas, TextImage sti, Paint tp, boolean cursor) {
        final Paint debugP = new Paint();
        debugP.setTextAlign(Paint.Align.LEFT);
        debugP.setAlpha(128);
        // Blit red bg
        debugP.setColor(Color.RED);
        canvas.drawRect(0, 0, sti.width, sti.height, debugP);
        // Blit blue cursor
        if (cursor) {
            debugP.setColor(Color.BLUE);
            canvas.drawRect(sti.cursorX, sti.cursorY + tp.ascent() - tp.descent(), sti.cursorX + getSpaceWidth(tp), sti.cursorY, debugP);
        }
    }

    /**
     * Sets the emoji mode and loads the emoji font again; getLayoutForText falls back to removing
     * emoji whenever the font stays null.
     */
    public static void setOverrideEmoji(boolean enable, boolean alias_password) {
        mOverrideEmoji = enable;
        mEmojiAlias = alias_password;
        // Cleared first, so alias mode or a disabled override leaves no font behind.
        mCachedEmojiFont = null;
        if (mOverrideEmoji && !mEmojiAlias) {
            // The font override needs API 16 (JELLY_BEAN) or higher.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(TAG, "Bad API, Emoji font override disabled");
            } else {
                mCachedEmojiFont = loadAssetTtf(EMOJI_FONT_LIST);
                // The font is dropped again when span layout gives inconsistent results on this
                // device.
                if (checkForLayoutBug()) {
                    mCachedEmojiFont = null;
                    Log.d(TAG, "MetricAffectingSpans bug detected, Emoji font override disabled");
                } else
                    Log.d(TAG, "Emoji font override enabled");
            }
        } else
            Log.d(TAG, "Emoji font override disabled");
    }


    /**
     * Turning the override off drops the cached normal and bold fonts, so turning it on again
     * reloads them.
     */
    public static void setOverrideThemeFont(boolean enable) {
        mOverrideThemeFont = enable;
        if (!mOverrideThemeFont) {
            mCachedNormalFont = null;
            mCachedBoldFont = null;
            Log.d(TAG, "Font override disabled");
        } else
            Log.d(TAG, "Font override enabled");
    }

    /**
     * Debug output is enabled only when Sylarix.isDebugBuild() returns true, whatever value is
     * passed.
     */
    public static void setDebug(boolean value) {
        mDebug = Sylarix.isDebugBuild() && value;
    }
}
