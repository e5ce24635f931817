/*
 * Stand-in of the ad-mediation host SDK's ad request settings: the size, the close-button bound
 * (percent of the button that takes a tap) and the publisher's native view binder.
 */
package com.mitetix.admixerssp.ads;

import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;

public class AdInfo {

    private final int width;
    private final int height;
    private final int closeButtonBound;
    private final NativeAdViewBinder adViewBinder;

    public AdInfo(int width, int height, int closeButtonBound, NativeAdViewBinder adViewBinder) {
        this.width = width;
        this.height = height;
        this.closeButtonBound = closeButtonBound;
        this.adViewBinder = adViewBinder;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCloseButtonBound() {
        return closeButtonBound;
    }

    public NativeAdViewBinder getAdViewBinder() {
        return adViewBinder;
    }
}
