/*
 * Finishes a native load when the Adfit loader answers. On success it checks the extracted assets,
 * inflates the publisher layout inside an AdFitNativeAdView and swaps the main image for an
 * AdFitMediaView. It then builds the Adfit layout from the view ids stored on the adapter and
 * binds the ad. Results flow back by writing the view, layout and binder onto the adapter and
 * firing its received, failed or click events. The adapter is held weakly, so each callback
 * returns early once the adapter has been collected.
 */
package com.mitetix.adfit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.kakao.adfit.ads.na.AdFitMediaView;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLayout;
import com.kakao.adfit.ads.na.AdFitNativeAdLoader;
import com.kakao.adfit.ads.na.AdFitNativeAdView;
import com.mitetix.admixerssp.common.AdMixerLog;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class NativeAdLoadListener implements AdFitNativeAdLoader.AdLoadListener {

    private final WeakReference<AdfitAdapter> adapterRef;
    private final Context context;

    public NativeAdLoadListener(WeakReference<AdfitAdapter> adapterRef, Context context) {
        this.adapterRef = adapterRef;
        this.context = context;
    }

    @Override
    public void onAdLoaded(AdFitNativeAdBinder nativeAdBinder) {
        AdfitAdapter adapter = adapterRef.get();
        if (adapter == null)
            return;

        // Cancel timeout on load success
        adapter.cancelLoadTimeout();

        // Validate that we actually have native assets
        Map<String, String> assets = AdfitAssetExtractor.extract(nativeAdBinder);
        String title = assets.get("title");
        String body = assets.get("body");
        // hasAssets becomes true as soon as any extracted value is non-empty.
        boolean hasAssets = false;
        for (String value : assets.values()) {
            if (value != null && !value.isEmpty()) {
                hasAssets = true;
                break;
            }
        }

        // Rejects the ad only when reflection found something but both title and body are empty;
        // for example, an ad with only an iconUrl fails. When nothing was extracted, hasAssets is
        // false and the ad goes on to be bound.
        if (hasAssets && (title == null || title.isEmpty()) && (body == null || body.isEmpty())) {
            adapter.fireOnAdReceiveAdFailed(-2147483640, "Adfit: Native assets are empty");
            nativeAdBinder.unbind();
            return;
        }

        AdFitNativeAdView adFitNativeAdView = new AdFitNativeAdView(this.context);
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        // Inflated against the wrapper for its layout params but not attached, then added
        // explicitly below.
        View adContentView = layoutInflater.inflate(adapter.nativeLayoutId, adFitNativeAdView, false);
        adFitNativeAdView.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        adFitNativeAdView.setId(View.generateViewId());
        adFitNativeAdView.addView(adContentView);
        // Stored before the layout is built, so getView returns this wrapper from here on.
        adapter.adFitNativeAdView = adFitNativeAdView;

        // Main image MediaView replacement
        AdFitMediaView mediaView = null;
        View mainImageView = adFitNativeAdView.findViewById(adapter.mainImageViewId);
        // The replacement keeps the original id, layout params and child index, so sibling layout
        // rules and later lookups still resolve. A missing main image, or one without a ViewGroup
        // parent, leaves mediaView null and no media view is set.
        if (mainImageView != null && mainImageView.getParent() instanceof ViewGroup) {
            mediaView = new AdFitMediaView(this.context);
            mediaView.setId(mainImageView.getId());
            mediaView.setLayoutParams(mainImageView.getLayoutParams());
            ViewGroup parent = (ViewGroup) mainImageView.getParent();
            int index = parent.indexOfChild(mainImageView);
            parent.removeView(mainImageView);
            parent.addView(mediaView, index);
        }

        AdFitNativeAdLayout.Builder nativeAdLayoutBuilder = new AdFitNativeAdLayout.Builder(adFitNativeAdView);
        // Each slot is registered only when its id resolves to a view in the inflated layout.
        if (adFitNativeAdView.findViewById(adapter.titleViewId) != null) {
            nativeAdLayoutBuilder.setTitleView(adFitNativeAdView.findViewById(adapter.titleViewId));
        }
        if (adFitNativeAdView.findViewById(adapter.descViewId) != null) {
            nativeAdLayoutBuilder.setBodyView(adFitNativeAdView.findViewById(adapter.descViewId));
        }
        if (adFitNativeAdView.findViewById(adapter.iconViewId) != null) {
            nativeAdLayoutBuilder.setProfileIconView(adFitNativeAdView.findViewById(adapter.iconViewId));
        }
        if (adFitNativeAdView.findViewById(adapter.advertiserViewId) != null) {
            nativeAdLayoutBuilder
                    .setProfileNameView(adFitNativeAdView.findViewById(adapter.advertiserViewId));
        }
        if (mediaView != null) {
            nativeAdLayoutBuilder.setMediaView(mediaView);
        }

        View ctaView = adFitNativeAdView.findViewById(adapter.ctaViewId);
        if (ctaView != null) {
            // Hide CTA only when assets were extracted and the CTA text is empty
            if (!hasAssets || !TextUtils.isEmpty(assets.get("callToAction"))) {
                ctaView.setVisibility(View.VISIBLE);
                if (ctaView instanceof Button) {
                    nativeAdLayoutBuilder.setCallToActionButton((Button) ctaView);
                } else {
                    AdMixerLog.w("AdfitAdapter", "CTA view is not a Button. Adfit SDK requires Button for CTA.");
                }
            } else {
                ctaView.setVisibility(View.GONE);
            }
        }

        // The binder is published on the adapter before bind, so show() and closeAdapter can see
        // it.
        adapter.nativeAdLayout = nativeAdLayoutBuilder.build();
        adapter.nativeAdBinder = nativeAdBinder;
        nativeAdBinder.bind(adapter.nativeAdLayout);

        // Use WeakReference for click listener
        adapter.nativeAdBinder.setOnAdClickListener(view -> {
            // The adapter is resolved at click time, so no click is reported once the adapter has
            // been collected.
            AdfitAdapter clickAdapter = adapterRef.get();
            if (clickAdapter != null) {
                clickAdapter.fireOnAdClick();
            }
        });

        // Fired last, after binding, so the ad is fully wired when received handlers run.
        adapter.fireOnAdReceived();
    }

    @Override
    public void onAdLoadError(int errorCode) {
        AdfitAdapter adapter = adapterRef.get();
        if (adapter != null) {
            adapter.cancelLoadTimeout();
            // The code is mapped into its group; for example, 102 maps to the shared 101–104 code,
            // while the message keeps the raw number.
            int code = adapter.mapErrorCode(errorCode);
            adapter.fireOnAdReceiveAdFailed(code, String.format("Adfit native error: %d", errorCode));
            // Drops any binder left on the adapter, so show() does not treat a stale native ad as
            // present.
            if (adapter.nativeAdBinder != null) {
                adapter.nativeAdBinder.unbind();
                adapter.nativeAdBinder = null;
            }
        }
    }
}
