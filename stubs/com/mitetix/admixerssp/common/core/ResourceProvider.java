/*
 * Stand-in of the ad-mediation host SDK's resource provider: the host's own close-button image.
 */
package com.mitetix.admixerssp.common.core;

import android.graphics.Bitmap;

public interface ResourceProvider {
    Bitmap getCloseImage();
}
