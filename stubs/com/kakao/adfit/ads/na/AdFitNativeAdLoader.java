/*
 * Stand-in of the ad network SDK's native ad loader, not the SDK: loadAd answers later on the main
 * looper with one plain placeholder ad naming the client id.
 */
package com.kakao.adfit.ads.na;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdFitNativeAdLoader {

    public interface AdLoadListener {
        void onAdLoaded(AdFitNativeAdBinder binder);

        void onAdLoadError(int errorCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String clientId;

    private AdFitNativeAdLoader(String clientId) {
        this.clientId = clientId;
    }

    public static AdFitNativeAdLoader create(Context context, String clientId) {
        return new AdFitNativeAdLoader(clientId);
    }

    public void loadAd(AdFitNativeAdRequest request, AdLoadListener listener) {
        mainHandler.post(() -> listener.onAdLoaded(new AdFitNativeAdBinder(
                new AdFitNativeAdBinder.NativeAd("Adfit ad", "Placeholder ad for " + clientId,
                        "Open", null, null))));
    }
}
