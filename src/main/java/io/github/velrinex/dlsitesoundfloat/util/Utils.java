/*
 * Helper for unit conversion: dp times screen density, rounded, so 4 dp at density 2.75 gives 11.
 */
package io.github.velrinex.dlsitesoundfloat.util;

import android.content.Context;

public final class Utils {

    private Utils() {}

    /** dp to whole pixels, rounded. */
    public static int dip2px(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
