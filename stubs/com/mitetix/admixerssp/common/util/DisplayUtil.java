/*
 * Stand-in of the ad-mediation host SDK's display helper: dp to pixels at the screen's density.
 */
package com.mitetix.admixerssp.common.util;

import android.content.Context;

public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static int PixelFromDP(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
