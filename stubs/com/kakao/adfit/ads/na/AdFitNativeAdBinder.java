/*
 * Stand-in of the ad network SDK's native ad binder, not the SDK: bind writes the ad's texts into
 * the layout's views, paints the icon and media slots as solid placeholders and routes a click on
 * the ad to the click listener; unbind undoes the routing.
 */
package com.kakao.adfit.ads.na;

import android.graphics.Color;
import android.view.View;

public class AdFitNativeAdBinder {

    /** Receives a click on the bound ad. */
    public interface OnAdClickListener {
        void onAdClicked(View view);
    }

    /** The ad's assets; a missing one is null. */
    public static final class NativeAd {
        private final String title;
        private final String body;
        private final String callToAction;
        private final String iconUrl;
        private final String imageUrl;

        public NativeAd(String title, String body, String callToAction, String iconUrl,
                String imageUrl) {
            this.title = title;
            this.body = body;
            this.callToAction = callToAction;
            this.iconUrl = iconUrl;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getCallToAction() {
            return callToAction;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private final NativeAd nativeAd;
    private AdFitNativeAdLayout layout;
    private OnAdClickListener onAdClickListener;

    public AdFitNativeAdBinder(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setOnAdClickListener(OnAdClickListener listener) {
        this.onAdClickListener = listener;
    }

    public void bind(AdFitNativeAdLayout layout) {
        this.layout = layout;
        if (layout.titleView != null) {
            layout.titleView.setText(nativeAd.getTitle());
        }
        if (layout.bodyView != null) {
            layout.bodyView.setText(nativeAd.getBody());
        }
        if (layout.profileNameView != null) {
            layout.profileNameView.setText(nativeAd.getTitle());
        }
        if (layout.profileIconView != null) {
            layout.profileIconView.setBackgroundColor(Color.rgb(255, 193, 7));
        }
        if (layout.mediaView != null) {
            layout.mediaView.setBackgroundColor(Color.rgb(21, 101, 192));
        }
        View.OnClickListener click = v -> {
            if (onAdClickListener != null) {
                onAdClickListener.onAdClicked(v);
            }
        };
        layout.containerView.setOnClickListener(click);
        if (layout.callToActionButton != null) {
            layout.callToActionButton.setText(nativeAd.getCallToAction());
            layout.callToActionButton.setOnClickListener(click);
        }
    }

    public void unbind() {
        if (layout != null) {
            layout.containerView.setOnClickListener(null);
            if (layout.callToActionButton != null) {
                layout.callToActionButton.setOnClickListener(null);
            }
            layout = null;
        }
    }
}
