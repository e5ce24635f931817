/*
 * Turns Adfit interstitial load callbacks into adapter calls through a weak reference, cancelling
 * the load timeout on either outcome. A successful load marks the adapter as holding an ad before
 * reporting it, a failure reports the mapped error code, and clicks are forwarded.
 */
package com.mitetix.adfit;

import com.kakao.adfit.ads.AdListener;
import com.mitetix.admixerssp.common.AdMixerLog;

import java.lang.ref.WeakReference;

/**
 * Interstitial AdListener for the Adfit adapter.
 *
 * Translates Adfit callbacks into AdMixer load callbacks and fires click events.
 */
public final class InterstitialAdListener implements AdListener {

    public final WeakReference<AdfitAdapter> adapterRef;

    public InterstitialAdListener(WeakReference<AdfitAdapter> adapterRef) {
        this.adapterRef = adapterRef;
    }

    @Override
    public void onAdLoaded() {
        AdMixerLog.d("AdfitAdapter", "[LOAD] interstitial onAdLoaded");
        AdfitAdapter adapter = adapterRef.get();
        if (adapter == null) return;

        adapter.cancelLoadTimeout();
        // hasAd is set before fireOnAdReceived, so code run from that callback already sees the ad
        // as ready.
        adapter.hasAd = true;
        adapter.fireOnAdReceived();
    }

    @Override
    public void onAdFailed(int errorCode) {
        AdMixerLog.w("AdfitAdapter", "[LOAD] interstitial onAdFailed code=" + errorCode);
        AdfitAdapter adapter = adapterRef.get();
        if (adapter == null) return;

        adapter.cancelLoadTimeout();
        // Unlike the banner listener, no view is destroyed here; only the mapped code and a
        // message with the raw code are reported.
        int mappedError = adapter.mapErrorCode(errorCode);
        adapter.fireOnAdReceiveAdFailed(mappedError,
            String.format("Adfit interstitial error: %d", errorCode));
    }

    @Override
    public void onAdClicked() {
        AdfitAdapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.fireOnAdClick();
        }
    }
}
