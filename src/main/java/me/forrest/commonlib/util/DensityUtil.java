/*
 * Converts dp values to pixels with the display density of the context's resources, and reads the
 * screen's width and height in pixels from the same display metrics.
 */
package me.forrest.commonlib.util;

import android.content.Context;

/**
 * dp to px conversion and screen size in pixels.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
