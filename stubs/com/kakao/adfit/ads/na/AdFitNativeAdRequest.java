/*
 * Stand-in of the ad network SDK's native ad request.
 */
package com.kakao.adfit.ads.na;

public class AdFitNativeAdRequest {

    final AdFitVideoAutoPlayPolicy videoAutoPlayPolicy;

    AdFitNativeAdRequest(AdFitVideoAutoPlayPolicy videoAutoPlayPolicy) {
        this.videoAutoPlayPolicy = videoAutoPlayPolicy;
    }

    public static class Builder {
        private AdFitVideoAutoPlayPolicy videoAutoPlayPolicy;

        public Builder setVideoAutoPlayPolicy(AdFitVideoAutoPlayPolicy policy) {
            this.videoAutoPlayPolicy = policy;
            return this;
        }

        public AdFitNativeAdRequest build() {
            return new AdFitNativeAdRequest(videoAutoPlayPolicy);
        }
    }
}
