/*
 * Stand-in of the ad network SDK's video autoplay policy.
 */
package com.kakao.adfit.ads.na;

public enum AdFitVideoAutoPlayPolicy {
    ALWAYS
}
