/*
 * Puts a colour span or a click span on the range start to end of a SpannableString, changing it
 * in place.
 */
package me.forrest.commonlib.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Colour and click spans on a part of a SpannableString.
 */
public class SpannableStringUtil {

    public static void setTextColor(SpannableString sp, int color, int start, int end) {
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range outside the span.
        sp.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setTextClick(SpannableString sp, ClickableSpan span, int start, int end) {
        sp.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
