/*
 * Stand-in of the ad network SDK's media view: the binder paints it as a solid placeholder.
 */
package com.kakao.adfit.ads.na;

import android.content.Context;
import android.widget.FrameLayout;

public class AdFitMediaView extends FrameLayout {
    public AdFitMediaView(Context context) {
        super(context);
    }
}
