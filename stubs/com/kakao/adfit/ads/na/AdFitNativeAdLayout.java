/*
 * Stand-in of the ad network SDK's native ad layout: the container and the views that take each
 * asset.
 */
package com.kakao.adfit.ads.na;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AdFitNativeAdLayout {

    final AdFitNativeAdView containerView;
    TextView titleView;
    TextView bodyView;
    ImageView profileIconView;
    TextView profileNameView;
    AdFitMediaView mediaView;
    Button callToActionButton;

    AdFitNativeAdLayout(AdFitNativeAdView containerView) {
        this.containerView = containerView;
    }

    public static class Builder {
        private final AdFitNativeAdLayout layout;

        public Builder(AdFitNativeAdView containerView) {
            layout = new AdFitNativeAdLayout(containerView);
        }

        public Builder setTitleView(TextView view) {
            layout.titleView = view;
            return this;
        }

        public Builder setBodyView(TextView view) {
            layout.bodyView = view;
            return this;
        }

        public Builder setProfileIconView(ImageView view) {
            layout.profileIconView = view;
            return this;
        }

        public Builder setProfileNameView(TextView view) {
            layout.profileNameView = view;
            return this;
        }

        public Builder setMediaView(AdFitMediaView view) {
            layout.mediaView = view;
            return this;
        }

        public Builder setCallToActionButton(Button button) {
            layout.callToActionButton = button;
            return this;
        }

        public AdFitNativeAdLayout build() {
            return layout;
        }
    }
}
