/*
 * Extends SpannableStringBuilder so callers can append a piece of text and style just that piece
 * in one chained call. append(text, type) records the length before appending, then covers the
 * range from that length to the new length with spans picked by a SpanType code, using colours and
 * sizes from app resources through the stored Context. An unknown code leaves the text unstyled.
 */
package com.draronia.android.apps.ablightning.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

import com.draronia.android.apps.ablightning.R;

public class SpannableBuilder extends SpannableStringBuilder {
    /**
     * Used to resolve colours and dimensions, so it must be non-null for any styled append.
     */
    private Context mContext = null;

    /**
     * Codes for append(text, type): each maps to a colour, some also to the x-large size or bold;
     * the time and countdown codes differ in that the countdown ones also enlarge the text.
     */
    public interface SpanType {
        static final int TEXT_EMPHASIZED_FOREGROUND = 0;
        static final int TEXT_IMPORTANT_FOREGROUND = 1;
        static final int TEXT_LIST_INDEX_FOREGROUND = 2;
        static final int TEXT_TIME_COMING = 3;
        static final int TEXT_TIME_NOW = 4;
        static final int TEXT_TIME_EXPIRE = 5;
        static final int TEXT_COUNTDOWN_COMING = 6;
        static final int TEXT_COUNTDOWN_NOW = 7;
        static final int TEXT_COUNTDOWN_EXPIRE = 8;
    }

    public SpannableBuilder(Context context) {
        mContext = context;
    }

    /**
     * Returns SpannableBuilder rather than the base type so a chain can go on to the two-argument
     * append; append(text, type) also uses it to add its text.
     */
    @Override
    public SpannableBuilder append(CharSequence text) {
        super.append(text);
        return this;
    }

    class ShadowSpan extends TextAppearanceSpan {
        public ShadowSpan(Context context) {
            super(context, 0);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setShadowLayer(0.5f, 1.0f, 1.0f, Color.WHITE);
        }
    }

    /**
     * Example: on a builder holding "Ends in " (8 chars), append("3h", TEXT_COUNTDOWN_NOW) adds
     * text at 8, and spans from 8 to 10 get the emphasized colour and the x-large size.
     */
    public SpannableBuilder append(CharSequence text, int type) {
        int old_length = length();
        append(text);
        switch (type) {
            case SpanType.TEXT_EMPHASIZED_FOREGROUND:
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends outside the span, so the next plain
                // append does not take on this style.
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_emphasized_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SpanType.TEXT_IMPORTANT_FOREGROUND:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_important_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // AbsoluteSizeSpan takes pixels; getDimension returns pixels as a float, truncated
                // here to int.
                setSpan(new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.text_size_x_large)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SpanType.TEXT_LIST_INDEX_FOREGROUND:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_normal_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setSpan(new StyleSpan(Typeface.BOLD), old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            // Coming and now times take the emphasized colour with no size change, the same as
            // TEXT_EMPHASIZED_FOREGROUND.
            case SpanType.TEXT_TIME_COMING:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_emphasized_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SpanType.TEXT_TIME_NOW:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_emphasized_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            // Expired times use the discount_expire colour; the expired countdown also gets the
            // x-large size.
            case SpanType.TEXT_TIME_EXPIRE:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.discount_expire)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SpanType.TEXT_COUNTDOWN_COMING:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_emphasized_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setSpan(new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.text_size_x_large)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SpanType.TEXT_COUNTDOWN_NOW:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_emphasized_forground)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setSpan(new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.text_size_x_large)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case SpanType.TEXT_COUNTDOWN_EXPIRE:
                setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.discount_expire)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setSpan(new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.text_size_x_large)),
                        old_length, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            // Unknown codes leave the appended text without spans.
            default:
                break;
        }

        return this;
    }
}
