package com.mitetix.adfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kakao.adfit.ads.na.AdFitMediaView;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder;
import com.kakao.adfit.ads.na.AdFitNativeAdBinder.NativeAd;
import com.kakao.adfit.ads.na.AdFitNativeAdView;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.core.ResourceProvider;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.di.ComponentRegistry;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdfitAdapterTest {

    private Activity activity;
    private RelativeLayout container;
    /**
     * Shared by every adapter a test builds with adapter(), so a second adapter's events follow
     * the first's in the same list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so it is a live host for
        // views and for startActivity calls.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    /**
     * One network entry whose settings map holds only the data-ad-unit key; Map.of rejects null
     * values, so the empty case passes "" rather than null.
     */
    private static ArrayList<AdNetworkInfo> infos(String unit) {
        ArrayList<AdNetworkInfo> infos = new ArrayList<>();
        infos.add(new AdNetworkInfo(Map.of("data-ad-unit", unit)));
        return infos;
    }

    private AdfitAdapter adapter(String unit, AdInfo adInfo) {
        AdfitAdapter adapter = new AdfitAdapter();
        // Code 0 records the bare event name, anything else records "event code message", e.g.
        // "failed -2147483642 Adfit banner: data-ad-unit is empty".
        adapter.setListener((event, code, message) ->
                events.add(code == 0 ? event : event + " " + code + " " + message));
        // The listener is attached before initAdapter, so the record covers everything from
        // initialisation on.
        adapter.initAdapter(activity, infos(unit), adInfo);
        return adapter;
    }

    /**
     * Size 0x0 with close bound 100 and a non-zero id for every native slot; the native tests look
     * the bound views up by these ids.
     */
    private static AdInfo nativeInfo() {
        return new AdInfo(0, 0, 100, new NativeAdViewBinder(R.layout.example_native_ad,
                R.id.native_icon, R.id.native_title, R.id.native_advertiser, R.id.native_body,
                R.id.native_main_image, R.id.native_cta));
    }

    /**
     * Runs only tasks already due, without moving the clock, so posted SDK answers arrive but
     * delayed tasks such as the load timeout stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by the given seconds, running each delayed task whose time falls
     * inside that span.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Loads an interstitial, shows it and starts the Activity that show() asked for. */
    private ActivityController<AdfitInterstitialAdActivity> showInterstitial(AdfitAdapter adapter) {
        assertTrue(adapter.loadInterstitialAd(activity, container));
        idle();
        assertTrue(adapter.show(activity));
        idle();
        // show() only asks for the Activity; Robolectric records the Intent instead of launching
        // it, so the test builds the Activity from that Intent to let its extras reach onCreate.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdfitInterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdfitInterstitialAdActivity.class, intent).setup();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up go through dispatchTouchEvent at the same point, so a touch listener on the
        // view sees them before the view's own click handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // A View posts its click on ACTION_UP rather than running it at once, so the click
        // listener fires only after this idle.
        idle();
    }

    @Test
    public void identityAndCapabilities() {
        AdfitAdapter adapter = new AdfitAdapter();
        assertEquals("KaKao Adfit", adapter.getAdapterName());
        assertEquals("2.0.0", adapter.getAdapterVersion());
        assertEquals(List.of("data-ad-unit"), adapter.getRequiredKeys());
        // false here means the adapter offers no video format; getAdData is expected null before
        // any load.
        assertFalse(adapter.loadVideoAd(activity, container));
        assertTrue(adapter.canPopupAd());
        assertTrue(adapter.isSupportInterstitialClose());
        assertNull(adapter.getAdData());
    }

    @Test
    public void initAdapterKeepsEarlierNativeIdsWhereTheBinderGivesZero() {
        AdfitAdapter adapter = adapter("DAN-unit", nativeInfo());
        // The second call passes the same layout id but zero for every view id; the assertions
        // below expect each zero to leave the id from the first call in place.
        adapter.initAdapter(activity, infos("DAN-unit"),
                new AdInfo(0, 0, 100, new NativeAdViewBinder(R.layout.example_native_ad, 0, 0, 0, 0, 0, 0)));

        assertEquals(R.layout.example_native_ad, adapter.nativeLayoutId);
        assertEquals(R.id.native_icon, adapter.iconViewId);
        assertEquals(R.id.native_title, adapter.titleViewId);
        assertEquals(R.id.native_advertiser, adapter.advertiserViewId);
        assertEquals(R.id.native_body, adapter.descViewId);
        assertEquals(R.id.native_main_image, adapter.mainImageViewId);
        assertEquals(R.id.native_cta, adapter.ctaViewId);
    }

    @Test
    public void bannerLoadsCentredAtHostSize() {
        // Banner settings ask for 300x250 dp with no native binder.
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(300, 250, 100, null));
        assertTrue(adapter.loadAd(activity, container));
        idle();

        assertEquals(List.of("received"), events);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adapter.adView.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // The banner is sized in pixels from dp: at density 2.0 the expected layout is 600x500 px,
        // centred in the container as its single child.
        assertEquals(Math.round(300 * density), lp.width);
        assertEquals(Math.round(250 * density), lp.height);
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        assertEquals(1, container.getChildCount());

        AdfitAdapter empty = adapter("", new AdInfo(300, 250, 100, null));
        // An empty unit is refused synchronously; its failure sits at index 1 because the first
        // adapter's "received" already occupies index 0.
        assertFalse(empty.loadAd(activity, container));
        assertEquals("failed -2147483642 Adfit banner: data-ad-unit is empty", events.get(1));
    }

    @Test
    public void loadWithoutAnswerTimesOutOnceAfterSevenSeconds() {
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(320, 50, 100, null));
        adapter.loadAd(activity, container);
        // destroy() on the stub views drops their queued answers, so both the banner load and the
        // interstitial load stay unanswered.
        adapter.adView.destroy();
        adapter.loadInterstitialAd(activity, container);
        adapter.getInterstitialBannerView().destroy();

        // Six seconds pass with no event at all; by eight exactly one failure appears and it names
        // the interstitial, although two loads went unanswered.
        idleFor(6);
        assertEquals(List.of(), events);
        idleFor(2);
        assertEquals(List.of("failed -2147483637 Adfit interstitial load timeout"), events);
    }

    @Test
    public void interstitialLoadSetsHasAdAndTheAnswerCancelsTheTimeout() {
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(300, 250, 100, null));
        assertTrue(adapter.loadInterstitialAd(activity, container));
        // The answer is still queued at this point, so hasAd stays false until the looper runs.
        assertFalse(adapter.hasAd);
        // Eight seconds would cover the timeout, yet only "received" is recorded, so the answer
        // must have cancelled the pending timeout.
        idleFor(8);

        assertTrue(adapter.hasAd);
        assertEquals(List.of("received"), events);
        // An interstitial load does not place its banner in the host container; the banner is
        // shown later by the interstitial Activity.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialShowOpensTheActivityAndReportsClosedOnce() {
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(300, 250, 100, null));
        ActivityController<AdfitInterstitialAdActivity> controller = showInterstitial(adapter);
        AdfitInterstitialAdActivity shown = controller.get();
        // A second show on the already shown interstitial returns false and adds no event.
        assertFalse(adapter.show(activity));

        assertEquals(List.of("received", "interstitial_shown"), events);
        // The Activity hosts the very banner instance the adapter kept, sized like the host
        // request (300x250 dp) inside its FrameLayout root.
        assertTrue(shown.bannerView == adapter.getInterstitialBannerView());
        assertTrue(shown.bannerView.getParent() == shown.rootLayout);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) shown.bannerView.getLayoutParams();
        float density = shown.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * density), lp.width);
        assertEquals(Math.round(250 * density), lp.height);
        // With no ResourceProvider registered the close button is a text view showing "X"; the
        // image variant is covered in interstitialActivityRules.
        assertEquals("X", ((TextView) shown.closeButton).getText().toString());

        shown.closeButton.performClick();
        assertTrue(shown.isFinishing());
        // Close click, back key and destroy all follow one another, and the final list still holds
        // a single interstitial_closed.
        shown.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.destroy();
        assertEquals(List.of("received", "interstitial_shown", "interstitial_closed"), events);
    }

    @Test
    public void nativeLoadBindsTheCallerLayout() {
        AdfitAdapter adapter = adapter("DAN-unit", nativeInfo());
        assertTrue(adapter.loadNativeAd(activity, container));
        idle();
        assertEquals(List.of("received"), events);

        View view = adapter.getView();
        assertTrue(view instanceof AdFitNativeAdView);
        assertTrue(view.findViewById(R.id.native_main_image) instanceof AdFitMediaView);
        // "Adfit ad" and "Open" are the texts the stub loader puts in every answer, so they show
        // the binder wrote into the caller's layout views.
        assertEquals("Adfit ad", ((TextView) view.findViewById(R.id.native_title)).getText().toString());
        assertEquals("Open", ((TextView) view.findViewById(R.id.native_cta)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.native_cta).getVisibility());

        // The stub binder routes a call-to-action click to its click listener, which the adapter
        // reports as "click"; show() then reports native_shown and returns true.
        view.findViewById(R.id.native_cta).performClick();
        assertTrue(adapter.show(activity));
        assertEquals(List.of("received", "click", "native_shown"), events);
    }

    @Test
    public void closeAdapterReleasesTheActivityTheNativeViewAndTheTimeout() {
        AdfitAdapter adapter = adapter("DAN-unit", nativeInfo());
        AdfitInterstitialAdActivity shown = showInterstitial(adapter).get();
        adapter.loadNativeAd(activity, container);
        idle();
        FrameLayout host = new FrameLayout(activity);
        host.addView(adapter.getView());
        // A banner load is left pending on purpose so the eight idle seconds after closeAdapter
        // can show that neither its answer nor a timeout reaches the listener.
        adapter.loadAd(activity, container);
        int before = events.size();

        adapter.closeAdapter();
        idleFor(8);

        assertTrue(shown.isFinishing());
        // The native view was added to host above, so an empty host means closeAdapter detached it
        // from whatever parent it had.
        assertEquals(0, host.getChildCount());
        assertNull(adapter.getView());
        // Comparing sizes rather than contents checks that nothing at all was reported after
        // closeAdapter.
        assertEquals(before, events.size());
    }

    @Test
    public void countdownFinishesOnceWithItsModeAndConsumesTouches() {
        List<Integer> finished = new ArrayList<>();
        CountdownProgressView countdown = new CountdownProgressView(activity, CountdownProgressView.MODE_TEXT, 2);
        countdown.setOnCountdownFinishListener(finished::add);
        container.addView(countdown);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // While counting, a touch down is consumed, so taps do not reach views beneath the
        // countdown.
        assertTrue(countdown.onTouchEvent(down));

        // Two seconds are not enough for this two-second countdown to finish, while seven are, and
        // it finishes exactly once with MODE_TEXT.
        idleFor(2);
        assertEquals(List.of(), finished);
        idleFor(5);
        assertEquals(List.of(CountdownProgressView.MODE_TEXT), finished);

        countdown.resetCountdown(0);
        // After a reset to zero seconds the same touch is no longer consumed.
        assertFalse(countdown.onTouchEvent(down));
    }

    @Test
    public void sdkErrorsMapIntoFourGroupsAndKeepTheRawCode() {
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(320, 50, 100, null));
        // Each SDK code lands in one of four host codes: 301 and 104 in different groups, 601 in a
        // third and 500 in the fourth.
        assertEquals(-2147483640, adapter.mapErrorCode(301));
        assertEquals(-2147483638, adapter.mapErrorCode(104));
        assertEquals(-2147483637, adapter.mapErrorCode(601));
        assertEquals(-2147483642, adapter.mapErrorCode(500));

        adapter.loadAd(activity, container);
        // 202 maps to the same group as 301, and the message keeps the raw 202; the banner failure
        // also drops the adapter's banner view.
        new BannerAdListener(adapter.adView, new WeakReference<>(adapter)).onAdFailed(202);
        assertNull(adapter.adView);
        // 102 maps to the same group as 104, again with the raw code in the message.
        new InterstitialAdListener(new WeakReference<>(adapter)).onAdFailed(102);
        assertEquals(List.of("failed -2147483640 Adfit banner error: 202",
                "failed -2147483638 Adfit interstitial error: 102"), events);
    }

    @Test
    public void bannerEmptyContentFailsClickReportsAndReloadDestroysTheOldBanner() {
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(320, 50, 100, null));
        adapter.loadAd(activity, container);
        idle();
        // The stub's placeholder child is the clickable ad; its click is reported as "click".
        adapter.adView.getChildAt(0).performClick();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adapter.adView.getLayoutParams();
        // A 320-wide request yields MATCH_PARENT width, unlike the 300x250 banner test, which gets
        // a fixed pixel width.
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, lp.width);

        View old = adapter.adView;
        adapter.loadAd(activity, container);
        // Loading again empties the old banner, as the stub's destroy does, and puts the new
        // banner in the container's first slot.
        assertEquals(0, ((FrameLayout) old).getChildCount());
        assertTrue(container.getChildAt(0) == adapter.adView);
        // Running one task at a time stops right after the stub answer fills the new banner, so
        // its children can be removed before anything queued later runs.
        while (adapter.adView.getChildCount() == 0)
            shadowOf(Looper.getMainLooper()).runOneTask();
        adapter.adView.removeAllViews();
        idleFor(8);

        assertNull(adapter.adView);
        // The second answer produces no second "received"; the emptied banner is reported as a
        // content-empty failure and adView is cleared.
        assertEquals(List.of("received", "click", "failed -2147483640 Adfit: Ad content is empty"), events);
    }

    @Test
    public void interstitialActivityRules() {
        // With no pending adapter the Activity finishes itself during onCreate, and it reports
        // nothing, as the empty events list at the end shows.
        AdfitInterstitialAdActivity.pendingAdapterRef = null;
        AdfitInterstitialAdActivity orphan =
                Robolectric.buildActivity(AdfitInterstitialAdActivity.class).create().get();
        assertTrue(orphan.isFinishing());

        ResourceProvider provider = () -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The registry is a process-wide singleton, so the provider is unregistered right after
        // use to keep later tests on the "X" text button.
        ComponentRegistry.getInstance().register(ResourceProvider.class, provider);
        View imageClose = orphan.createCloseButton(orphan);
        ComponentRegistry.getInstance().register(ResourceProvider.class, null);
        assertTrue(imageClose instanceof ImageView);

        List<String> clicks = new ArrayList<>();
        View half = new View(activity);
        View whole = new View(activity);
        half.setOnClickListener(v -> clicks.add("half"));
        whole.setOnClickListener(v -> clicks.add("whole"));
        container.addView(half, 100, 100);
        container.addView(whole, 100, 100);
        half.layout(0, 0, 100, 100);
        whole.layout(0, 0, 100, 100);
        // Bound 50 on a 100x100 view: a tap at (10,10) is refused while one at (50,50), the
        // centre, is taken; bound 100 takes (10,10) as well.
        AdfitInterstitialAdActivity.restrictTouchArea(half, 50);
        AdfitInterstitialAdActivity.restrictTouchArea(whole, 100);
        tap(half, 10, 10);
        tap(half, 50, 50);
        tap(whole, 10, 10);
        assertEquals(List.of("half", "whole"), clicks);
        assertEquals(List.of(), events);
    }

    @Test
    public void nativeRequestAndAssetRules() {
        // A null AdInfo leaves no native layout, and an application Context is refused as well;
        // both fail with "native request invalid" and return false.
        AdfitAdapter noLayout = adapter("DAN-unit", null);
        assertFalse(noLayout.loadNativeAd(activity, container));
        AdfitAdapter adapter = adapter("DAN-unit", nativeInfo());
        assertFalse(adapter.loadNativeAd(activity.getApplicationContext(), container));

        NativeAdLoadListener listener = new NativeAdLoadListener(new WeakReference<>(adapter), activity);
        // Title and body both missing count as empty assets even though a call-to-action text and
        // icon URL are present, so no view is kept.
        listener.onAdLoaded(new AdFitNativeAdBinder(new NativeAd(null, null, "Go", "icon", null)));
        assertNull(adapter.getView());
        // Title and body suffice for "received"; with no call-to-action text that view is hidden
        // with GONE.
        listener.onAdLoaded(new AdFitNativeAdBinder(new NativeAd("Title", "Body", null, null, null)));
        assertEquals(View.GONE, adapter.getView().findViewById(R.id.native_cta).getVisibility());

        // 603 falls into the same group as 601, and after the error show() returns false without
        // adding an event.
        listener.onAdLoadError(603);
        assertFalse(adapter.show(activity));
        assertEquals(List.of("failed -2147483642 Adfit native request invalid.",
                "failed -2147483642 Adfit native request invalid.",
                "failed -2147483640 Adfit: Native assets are empty",
                "received",
                "failed -2147483637 Adfit native error: 603"), events);
    }

    @Test
    public void countdownPausesResumesFromTheStoredRemainderAndResets() {
        List<Integer> finished = new ArrayList<>();
        CountdownProgressView countdown = new CountdownProgressView(activity, CountdownProgressView.MODE_CIRCLE, 5);
        countdown.setOnCountdownFinishListener(finished::add);
        container.addView(countdown);

        // One second runs before the pause; the next ten seconds and the focus loss while paused
        // neither finish the countdown nor lower it.
        idleFor(1);
        countdown.pauseManually();
        idleFor(10);
        countdown.onWindowFocusChanged(false);
        assertEquals(List.of(), finished);
        countdown.resumeManually();
        // After resuming the countdown reads 5 seconds; four more seconds do not finish it and the
        // fifth does.
        assertEquals(5, countdown.getCurrentSecond());
        idleFor(4);
        assertEquals(List.of(), finished);
        idleFor(1);
        assertEquals(List.of(CountdownProgressView.MODE_CIRCLE), finished);

        // A reset to 2 restarts counting from 2 seconds, and two seconds later a second
        // MODE_CIRCLE finish is recorded.
        countdown.resetCountdown(2);
        assertEquals(2, countdown.getCurrentSecond());
        idleFor(2);
        assertEquals(List.of(CountdownProgressView.MODE_CIRCLE, CountdownProgressView.MODE_CIRCLE), finished);
    }
}
