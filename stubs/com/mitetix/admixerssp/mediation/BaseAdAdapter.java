/*
 * Stand-in of the ad-mediation host SDK's adapter base class, not the host SDK itself: it keeps
 * what initAdapter receives, reads keys from the network info and hands every fire... event to
 * the one listener that the host sets.
 */
package com.mitetix.admixerssp.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdAdapter {

    /** Receives each event the adapter fires; code and message are set for failures only. */
    public interface Listener {
        void onAdapterEvent(String event, int code, String message);
    }

    public String adformat;
    public int isInterstitial;
    public boolean hasAd;
    public AdInfo adInfo;

    private ArrayList<AdNetworkInfo> networkInfos;
    private Listener listener;

    public abstract String getAdapterName();

    public abstract String getAdapterVersion();

    public abstract List<String> getRequiredKeys();

    public abstract boolean loadAd(Context context, RelativeLayout relativeLayout);

    public abstract boolean loadInterstitialAd(Context context, RelativeLayout relativeLayout);

    public abstract boolean loadVideoAd(Context context, RelativeLayout relativeLayout);

    public abstract boolean canPopupAd();

    public abstract boolean isSupportInterstitialClose();

    public abstract View getView();

    public abstract JSONObject getAdData();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void initAdapter(Context context, ArrayList<AdNetworkInfo> networkInfos, AdInfo adInfo) {
        this.networkInfos = networkInfos;
        this.adInfo = adInfo;
    }

    /** The first value given for the key by any network info, or null. */
    public String getParsedKey(String key) {
        if (networkInfos != null) {
            for (AdNetworkInfo info : networkInfos) {
                String value = info.getKey(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    public int getHeight() {
        return adInfo != null ? adInfo.getHeight() : 0;
    }

    public int dpToPx(Context context, int dp) {
        return DisplayUtil.PixelFromDP(context, dp);
    }

    public boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** Formats without their own native support answer false. */
    public boolean loadNativeAd(Context context, RelativeLayout relativeLayout) {
        return false;
    }

    public boolean show(Activity activity) {
        return false;
    }

    public void closeAdapter() {
        hasAd = false;
    }

    private void fire(String event, int code, String message) {
        if (listener != null) {
            listener.onAdapterEvent(event, code, message);
        }
    }

    public void fireOnAdReceived() {
        fire("received", 0, null);
    }

    public void fireOnAdReceiveAdFailed(int code, String message) {
        fire("failed", code, message);
    }

    public void fireOnAdClick() {
        fire("click", 0, null);
    }

    public void fireOnShowFailed(int code, String message) {
        fire("show_failed", code, message);
    }

    public void fireOnInterstitialAdShown() {
        fire("interstitial_shown", 0, null);
    }

    public void fireOnInterstitialAdClosed() {
        fire("interstitial_closed", 0, null);
    }

    public void fireOnNativeAdShown() {
        fire("native_shown", 0, null);
    }
}
