package com.sylarix.lib;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.vdurmont.emoji.EmojiParser;

/**
 * Draws and measures the spanned text in the emoji typeface.
 */
public class EmojiTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public EmojiTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }

    /**
     * Returns the text with each emoji (with its skin tone modifier, if any) spanned in the
     * given typeface. The text itself stays as it is.
     */
    public static SpannableStringBuilder ensure(final String text, final Typeface typeface) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        EmojiParser.parseFromUnicode(text, new EmojiParser.EmojiTransformer() {
            @Override
            public String transform(EmojiParser.UnicodeCandidate emoji) {
                final int start = emoji.getEmojiStartIndex();
                final int end = emoji.getFitzpatrickEndIndex();
                ssb.setSpan(new EmojiTypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return text.substring(start, end);
            }
        });
        return ssb;
    }
}
