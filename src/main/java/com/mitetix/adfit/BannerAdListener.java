/*
 * Listens to an Adfit banner load and reaches the adapter only through a weak reference, doing
 * nothing once it is collected. onAdLoaded cancels the adapter's load timeout at once, then posts
 * a check to the banner: a banner with no child views is destroyed, unlinked from adapter.adView
 * and reported as a failure, otherwise the load is reported as received. A failed load is torn
 * down the same way and reports the mapped error code. Clicks are forwarded to the adapter.
 */
package com.mitetix.adfit;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.mitetix.admixerssp.common.AdMixerLog;

import java.lang.ref.WeakReference;

/**
 * Banner AdListener for the Adfit adapter.
 *
 * Responsibilities:
 *  - Judge Adfit load success/failure (an empty banner counts as a failure)
 *    and fire the AdMixer load callback.
 *  - Forward ad clicks to the adapter.
 */
public final class BannerAdListener implements AdListener {

    public final BannerAdView bannerView;
    public final WeakReference<AdfitAdapter> adapterRef;

    public BannerAdListener(BannerAdView bannerView,
                             WeakReference<AdfitAdapter> adapterRef) {
        this.bannerView = bannerView;
        this.adapterRef = adapterRef;
    }

    @Override
    public void onAdLoaded() {
        AdMixerLog.d("AdfitAdapter", "[LOAD] banner onAdLoaded childCount=" + bannerView.getChildCount());
        AdfitAdapter loadingAdapter = adapterRef.get();
        // Cancelled before the post, so the timeout cannot fire while the child check waits in the
        // queue.
        if (loadingAdapter != null) loadingAdapter.cancelLoadTimeout();

        // The adapter is read again inside the posted task because it may have been collected in
        // the meantime.
        bannerView.post(() -> {
            AdfitAdapter adapter = adapterRef.get();
            if (adapter == null) return;

            if (bannerView.getChildCount() == 0) {
                AdMixerLog.w("AdfitAdapter", "Banner loaded but child count is 0 (White Screen).");
                // The listener is cleared before destroy, so no further callbacks from this banner
                // reach the adapter.
                bannerView.setAdListener(null);
                bannerView.destroy();
                // adView is cleared only if it still points to this banner, so a newer banner held
                // by the adapter is kept.
                if (adapter.adView == bannerView) {
                    adapter.adView = null;
                }
                adapter.fireOnAdReceiveAdFailed(-2147483640, "Adfit: Ad content is empty");
            } else {
                adapter.fireOnAdReceived();
            }
        });
    }

    @Override
    public void onAdFailed(int errorCode) {
        AdMixerLog.w("AdfitAdapter", "[LOAD] banner onAdFailed code=" + errorCode);

        AdfitAdapter adapter = adapterRef.get();
        if (adapter == null) return;
        adapter.cancelLoadTimeout();
        bannerView.setAdListener(null);
        bannerView.destroy();
        if (adapter.adView == bannerView) {
            adapter.adView = null;
        }
        // Only the mapped code goes to the callback; the message keeps the raw Adfit code, for
        // example "Adfit banner error: 3".
        int mappedError = adapter.mapErrorCode(errorCode);
        adapter.fireOnAdReceiveAdFailed(mappedError,
            String.format("Adfit banner error: %d", errorCode));
    }

    @Override
    public void onAdClicked() {
        AdfitAdapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.fireOnAdClick();
        }
    }
}
