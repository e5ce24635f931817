/*
 * Connects the Adfit SDK to the AdMixer mediation base class for banner, interstitial and native
 * ads. initAdapter must run first, because it reads the data-ad-unit key and the native view ids
 * that the load methods depend on. Each load schedules one shared seven-second timeout on the
 * main-thread handler, and the native listener stops it through cancelLoadTimeout. The
 * interstitial loads into a BannerAdView that stays out of any layout until show() launches
 * AdfitInterstitialAdActivity. NativeAdLoadListener finishes native loads by writing the binder,
 * layout and view back into package-private fields, and closeAdapter releases all of this state.
 */
package com.mitetix.adfit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kakao.adfit.ads.ba.BannerAdView;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdLayout;
import com.kakao.adfit.ads.na.AdFitNativeAdLoader;
import com.kakao.adfit.ads.na.AdFitNativeAdRequest;
import com.kakao.adfit.ads.na.AdFitVideoAutoPlayPolicy;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;
import com.mitetix.admixerssp.mediation.BaseAdAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Keep
public class AdfitAdapter extends BaseAdAdapter {

    private static final String TAG = "AdfitAdapter";
    /**
     * Shared by every format; if nothing cancels the runnable within this many milliseconds, it
     * reports a failed receive.
     */
    private static final long LOAD_TIMEOUT_MS = 7000L;
    /**
     * Bound to the main looper, so the timeout and the interstitial launch run on the UI thread
     * whichever thread calls load or show.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the adapter does not keep the host Activity alive; it is set only when
     * initAdapter receives an Activity context.
     */
    private WeakReference<Activity> activityRef;
    /**
     * The one pending timeout: scheduleLoadTimeout cancels the previous runnable before storing a
     * new one.
     */
    private Runnable loadTimeoutRunnable;
    /**
     * Parsed in initAdapter; when it is null or empty, banner, interstitial and native loads fail
     * before scheduling anything.
     */
    private String dataAdUnit;

    // Banner
    BannerAdView adView;

    // Interstitial
    private BannerAdView interstitialView;
    /**
     * Filled by attachActivity and cleared by detachActivity; closeAdapter uses it to finish an
     * interstitial Activity that is still open.
     */
    private WeakReference<AdfitInterstitialAdActivity> interstitialActivityRef;

    // Native – view ids taken from the AdInfo view binder
    int nativeLayoutId;
    /**
     * Each id stays 0 unless the binder supplies a nonzero value; NativeAdLoadListener looks them
     * up in the inflated layout and skips any slot it cannot find.
     */
    int iconViewId;
    int titleViewId;
    int advertiserViewId;
    int descViewId;
    int mainImageViewId;
    int ctaViewId;

    // Native – SDK binder/layout
    AdFitNativeAdBinder nativeAdBinder;
    /**
     * Built by NativeAdLoadListener; while it is non-null, getView returns it instead of the
     * banner, and show() counts the native ad as displayed.
     */
    View adFitNativeAdView;
    AdFitNativeAdLayout nativeAdLayout;
    
    @Nullable
    private AdFitNativeAdLoader nativeAdLoader;

    @NonNull
    @Override
    public String getAdapterName() {
        return "KaKao Adfit";
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return "2.0.0";
    }

    @NonNull
    @Override
    public List<String> getRequiredKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("data-ad-unit");
        return keys;
    }


    @Override
    public void initAdapter(@NonNull Context context, @Nullable ArrayList<AdNetworkInfo> networkInfos,
            @Nullable AdInfo adInfo) {
        super.initAdapter(context, networkInfos, adInfo);

        // Save Activity reference
        if (context instanceof Activity) {
            this.activityRef = new WeakReference<>((Activity) context);
        }

        // Read after super.initAdapter, using the same key string that getRequiredKeys declares.
        this.dataAdUnit = getParsedKey("data-ad-unit");
        AdMixerLog.d(TAG, "[PARSE] Adfit data-ad-unit=%s", dataAdUnit);

        // Native layout config
        if (adInfo != null) {
            // Ids are copied only when nonzero, so a field the binder leaves at 0 keeps its
            // earlier value. An exception from the binder is logged and leaves the remaining ids
            // unset.
            try {
                NativeAdViewBinder binder = adInfo.getAdViewBinder();
                if (binder != null) {
                    if (binder.getLayoutId() != 0)
                        this.nativeLayoutId = binder.getLayoutId();
                    if (binder.getIconImageId() != 0)
                        this.iconViewId = binder.getIconImageId();
                    if (binder.getTitleId() != 0)
                        this.titleViewId = binder.getTitleId();
                    if (binder.getAdvertiserId() != 0)
                        this.advertiserViewId = binder.getAdvertiserId();
                    if (binder.getDescriptionId() != 0)
                        this.descViewId = binder.getDescriptionId();
                    if (binder.getMainViewId() != 0)
                        this.mainImageViewId = binder.getMainViewId();
                    if (binder.getCtaId() != 0)
                        this.ctaViewId = binder.getCtaId();
                }
            } catch (Exception e) {
                AdMixerLog.w(e);
            }
        }
    }

    @Override
    public boolean loadAd(@NonNull Context context, @NonNull RelativeLayout relativeLayout) {
        if (TextUtils.isEmpty(this.dataAdUnit)) {
            fireOnAdReceiveAdFailed(-2147483642, "Adfit banner: data-ad-unit is empty");
            return false;
        }

        this.adformat = "banner";
        this.isInterstitial = 0;

        // Schedule load timeout
        scheduleLoadTimeout("banner");

        // Clean up previous banner
        if (adView != null) {
            // The listener is detached before destroy so the old view cannot report events during
            // the new load.
            adView.setAdListener(null);
            try {
                adView.destroy();
            } catch (Exception ignored) {
                // destroy() failures are ignored
            }
            adView = null;
        }

        adView = new BannerAdView(context);
        // The listener gets this exact view plus only a weak reference to the adapter, so the
        // listener does not keep the adapter alive.
        final BannerAdView localBanner = adView;
        localBanner.setClientId(this.dataAdUnit);

        // The default is full width by 50 dp. getHeight() picks the box: 250 gives 300x250 dp, 480
        // gives 320x480 dp, and 100 gives full width by 100 dp. Any other value keeps the 50 dp
        // default.
        int localBannerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int localBannerHeight = dpToPx(context, 50);

        int requestedHeight = getHeight();
        if (requestedHeight == 250) {
            localBannerHeight = dpToPx(context, 250);
            localBannerWidth = dpToPx(context, 300);
        } else if (requestedHeight == 480) {
            localBannerHeight = dpToPx(context, 480);
            localBannerWidth = dpToPx(context, 320);
        } else if (requestedHeight == 100) {
            localBannerHeight = dpToPx(context, 100);
        } else if (requestedHeight == 50) {
            localBannerHeight = dpToPx(context, 50);
        }

        WeakReference<AdfitAdapter> adapterRef = new WeakReference<>(this);
        localBanner.setAdListener(new BannerAdListener(localBanner, adapterRef));

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                localBannerWidth, localBannerHeight);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The container is cleared first so it holds only this banner, and CENTER_IN_PARENT
        // centres fixed boxes such as 300x250.
        relativeLayout.removeAllViews();
        relativeLayout.addView(localBanner, layoutParam);
        // Returning true only means the request was issued; the outcome arrives later through the
        // listener or the timeout.
        localBanner.loadAd();
        return true;
    }

    @Override
    public boolean loadInterstitialAd(@NonNull Context context, @NonNull RelativeLayout relativeLayout) {
        if (TextUtils.isEmpty(this.dataAdUnit)) {
            fireOnAdReceiveAdFailed(-2147483642, "Adfit interstitial: data-ad-unit is empty");
            return false;
        }

        this.adformat = "interstitial";
        this.isInterstitial = 1;

        // Schedule load timeout
        scheduleLoadTimeout("interstitial");

        // Clean up previous interstitial view
        if (interstitialView != null) {
            interstitialView.setAdListener(null);
            try {
                interstitialView.destroy();
            } catch (Exception ignored) {
                // destroy() failures are ignored
            }
            interstitialView = null;
        }

        // This view is not added to any layout here; it waits in interstitialView, exposed by
        // getInterstitialBannerView, until show() launches the Activity.
        interstitialView = new BannerAdView(context);
        interstitialView.setClientId(dataAdUnit);

        WeakReference<AdfitAdapter> adapterRef = new WeakReference<>(this);
        interstitialView.setAdListener(new InterstitialAdListener(adapterRef));
        interstitialView.loadAd();
        return true;
    }

    @Override
    public boolean show(@NonNull Activity activity) {
        super.show(activity);
        if (isActivityInvalid(activity))
            return false;

        // A bound native ad only fires the shown event here and launches no Activity; its view is
        // reached through getView.
        if (nativeAdBinder != null && adFitNativeAdView != null) {
            fireOnNativeAdShown();
            return true;
        }

        if (this.hasAd) {
            if (interstitialView != null) {
                // hasAd is cleared before the launch, so a second show() on the same load returns
                // false instead of opening a second Activity.
                this.hasAd = false;
                showInterstitialActivity(activity);
                return true;
            }
            return false;
        }
        return false;
    }

    public BannerAdView getInterstitialBannerView() {
        return interstitialView;
    }

    public AdInfo getAdInfoSnapshot() {
        return adInfo;
    }

    // Interstitial Activity attach/detach/notify
    public void attachActivity(AdfitInterstitialAdActivity interstitialAdActivity) {
        // A null argument clears the reference instead of wrapping null.
        this.interstitialActivityRef = interstitialAdActivity != null
                ? new WeakReference<>(interstitialAdActivity) : null;
    }

    public void detachActivity() {
        if (this.interstitialActivityRef != null) {
            this.interstitialActivityRef.clear();
            this.interstitialActivityRef = null;
        }
    }

    public void notifyActivityDisplayed() {
        fireOnInterstitialAdShown();
    }

    public void notifyActivityClosed() {
        fireOnInterstitialAdClosed();
    }

    public boolean loadNativeAd(@NonNull Context context, @NonNull RelativeLayout relativeLayout) {
        // Besides the ad unit, a native load needs an Activity context and a nonzero layout id. A
        // missing piece fails synchronously with the same code as an empty key.
        if (TextUtils.isEmpty(dataAdUnit) || !(context instanceof Activity) || this.nativeLayoutId == 0) {
            fireOnAdReceiveAdFailed(-2147483642, "Adfit native request invalid.");
            return false;
        }

        this.adformat = "native";
        this.isInterstitial = 0;

        // Schedule load timeout
        scheduleLoadTimeout("native");

        // Clean up previous native binder before reload
        if (nativeAdBinder != null) {
            // The previous ad is unbound from its layout before a new loader takes over.
            nativeAdBinder.unbind();
            nativeAdBinder = null;
        }

        nativeAdLoader = AdFitNativeAdLoader.create(context, dataAdUnit);

        AdFitNativeAdRequest request = new AdFitNativeAdRequest.Builder()
                .setVideoAutoPlayPolicy(AdFitVideoAutoPlayPolicy.ALWAYS)
                .build();

        WeakReference<AdfitAdapter> adapterRef = new WeakReference<>(this);
        // The listener keeps the context for inflation but only a weak reference to the adapter,
        // so its callbacks do nothing once the adapter has been collected.
        nativeAdLoader.loadAd(request, new NativeAdLoadListener(adapterRef, context));

        return true;
    }

    /**
     * Launch the Adfit interstitial Activity on the main thread.
     */
    private void showInterstitialActivity(@NonNull Context context) {
        // Posted to the main handler, so startActivity runs on the UI thread even when show() is
        // called from another thread.
        mainHandler.post(() -> {
            try {
                // Set static reference before launching Activity
                AdfitInterstitialAdActivity.pendingAdapterRef = new WeakReference<>(AdfitAdapter.this);

                Intent intent = new Intent(context, AdfitInterstitialAdActivity.class);
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK. show() always passes an
                // Activity, so this branch does not apply on that path.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                // On failure, the static field set above is reset. fireOnShowFailed receives the
                // exception message, or a fixed text when the exception has no message.
                AdfitInterstitialAdActivity.pendingAdapterRef = null;
                fireOnShowFailed(-2147483642,
                        e.getMessage() != null ? e.getMessage() : "Adfit interstitial show error");
            }
        });
    }

    @Override
    public boolean loadVideoAd(@NonNull Context context, @NonNull RelativeLayout relativeLayout) {
        // Video is not offered: this always returns false without making a request.
        return false;
    }

    @Override
    public boolean canPopupAd() {
        return true;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return true;
    }


    @Nullable
    @Override
    public View getView() {
        // The native view takes precedence, so after a native load the banner is not returned even
        // if one exists.
        if (adFitNativeAdView != null) {
            return adFitNativeAdView;
        }
        return adView;
    }

    @Nullable
    @Override
    public JSONObject getAdData() {
        return null;
    }

    @Override
    public void closeAdapter() {
        super.closeAdapter();

        // Cancel any pending load timeout
        mainHandler.removeCallbacksAndMessages(null);
        // Passing null to removeCallbacksAndMessages drops more than the timeout: it also drops an
        // interstitial launch still queued by showInterstitialActivity.
        loadTimeoutRunnable = null;

        if (adView != null) {
            // Listeners are removed before destroy so no callback reaches the adapter while it
            // closes.
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        if (interstitialView != null) {
            interstitialView.setAdListener(null);
            interstitialView.destroy();
            interstitialView = null;
        }

        AdfitInterstitialAdActivity interstitialActivity = interstitialActivityRef != null
                ? interstitialActivityRef.get() : null;
        // Finishes an interstitial Activity that is still open so it does not outlive the adapter.
        if (interstitialActivity != null && !interstitialActivity.isFinishing()) {
            interstitialActivity.finish();
        }
        if (interstitialActivityRef != null) {
            interstitialActivityRef.clear();
            interstitialActivityRef = null;
        }
        AdfitInterstitialAdActivity.pendingAdapterRef = null;

        if (nativeAdBinder != null) {
            nativeAdBinder.unbind();
            nativeAdBinder = null;
        }
        nativeAdLayout = null;
        nativeAdLoader = null;
        if (adFitNativeAdView != null) {
            // The native view is removed from whatever parent holds it, so the host container
            // stops showing it.
            if (adFitNativeAdView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adFitNativeAdView.getParent()).removeView(adFitNativeAdView);
            }
            adFitNativeAdView = null;
        }
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }


    // ══════════════════════════════════════════════════════════════════════════════
    // Load timeout management
    // ══════════════════════════════════════════════════════════════════════════════

    private void scheduleLoadTimeout(final String format) {
        // Cancelling first keeps at most one timeout pending. For example, a banner load followed
        // by a native load leaves only the native timeout.
        cancelLoadTimeout();
        // The captured format names the timed-out load in the message, as in "Adfit native load
        // timeout".
        loadTimeoutRunnable = () -> {
            AdMixerLog.w(TAG, format + " load timed out after " + LOAD_TIMEOUT_MS + "ms");
            fireOnAdReceiveAdFailed(-2147483637,
                    "Adfit " + format + " load timeout");
        };
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS);
    }

    /**
     * Package-private so the native listener can stop the timer. A second call finds the field
     * null and does nothing.
     */
    final void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // Adfit SDK error code → AdMixer error code mapping
    // ══════════════════════════════════════════════════════════════════════════════

    final int mapErrorCode(int errorCode) {
        // Collapses Adfit SDK codes into four AdMixer codes: 202 and 301 share one, and 101 to 104
        // share another. 601 to 603 get the code the timeout uses, and any other value, such as
        // 500, gets the code used for an empty key.
        switch (errorCode) {
            case 202:
            case 301:
                return -2147483640;
            case 101:
            case 102:
            case 103:
            case 104:
                return -2147483638;
            case 601:
            case 602:
            case 603:
                return -2147483637;
            default:
                return -2147483642;
        }
    }
}
