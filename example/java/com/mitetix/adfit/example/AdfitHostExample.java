/*
 * Plays the mediation host under Robolectric: creates AdfitAdapter with the unit given as
 * -Dunit=..., drives banner, interstitial and native loads, closes the adapter and runs a
 * CountdownProgressView, printing what it sees. It asserts nothing.
 */
package com.mitetix.adfit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetix.adfit.AdfitAdapter;
import com.mitetix.adfit.AdfitInterstitialAdActivity;
import com.mitetix.adfit.CountdownProgressView;
import com.mitetix.adfit.R;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdfitHostExample {

    @Test
    public void run() {
        // Without -Dunit the unit is "", and each load then fails with a "data-ad-unit is empty"
        // message.
        String unit = System.getProperty("unit", "");
        ArrayList<AdNetworkInfo> networks = new ArrayList<>();
        networks.add(new AdNetworkInfo(Map.of("data-ad-unit", unit)));
        // 300x250 dp with a close-button bound of 80, plus one view id per native slot of the
        // example layout.
        AdInfo adInfo = new AdInfo(300, 250, 80, new NativeAdViewBinder(R.layout.example_native_ad,
                R.id.native_icon, R.id.native_title, R.id.native_advertiser, R.id.native_body,
                R.id.native_main_image, R.id.native_cta));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
        // The banner box comes first and the native box second in the vertical screen.
        RelativeLayout bannerBox = new RelativeLayout(activity);
        RelativeLayout nativeBox = new RelativeLayout(activity);
        screen.addView(bannerBox);
        screen.addView(nativeBox);

        AdfitAdapter adapter = new AdfitAdapter();
        adapter.initAdapter(activity, networks, adInfo);
        // The listener is set only after initAdapter here; code and message are printed only when
        // the code is non-zero.
        adapter.setListener((event, code, message) ->
                System.out.println("event: " + event + (code != 0 ? " " + code + " " + message : "")));
        System.out.println("adapter: " + adapter.getAdapterName() + " " + adapter.getAdapterVersion()
                + ", unit '" + unit + "'");

        System.out.println("-- banner");
        adapter.loadAd(activity, bannerBox);
        // Loads answer through the main looper, so nothing arrives until it is idled; idle does
        // not move the clock, so the load timeout stays pending.
        idle();
        View banner = adapter.getView();
        // getView stays null when the banner load failed, for example with an empty unit.
        if (banner != null) {
            System.out.println("banner: " + banner.getLayoutParams().width + "x"
                    + banner.getLayoutParams().height + " px");
        }

        System.out.println("-- interstitial");
        // The interstitial reuses bannerBox as its container, though its banner is shown by the
        // interstitial Activity rather than placed there.
        adapter.loadInterstitialAd(activity, bannerBox);
        idle();
        System.out.println("show: " + adapter.show(activity));
        idle();
        // Robolectric only records the Intent that show() started; building the Activity from it
        // runs the real onCreate with the adapter's extras.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        if (launch != null) {
            AdfitInterstitialAdActivity interstitial = Robolectric
                    .buildActivity(AdfitInterstitialAdActivity.class, launch).setup().get();
            // Clicking close finishes the interstitial, which the adapter reports as
            // interstitial_closed.
            interstitial.closeButton.performClick();
        }

        System.out.println("-- native");
        // false when the native request is refused, such as with no binder layout or a
        // non-Activity Context.
        if (adapter.loadNativeAd(activity, nativeBox)) {
            idle();
            View nativeView = adapter.getView();
            // The adapter returns the native view without a parent, so the host attaches it
            // itself.
            nativeBox.addView(nativeView);
            System.out.println("native: title '" + text(nativeView, R.id.native_title) + "', body '"
                    + text(nativeView, R.id.native_body) + "', cta '"
                    + text(nativeView, R.id.native_cta) + "'");
            // The root is the bound ad container, so this click is reported as a click; show then
            // reports native_shown.
            nativeView.performClick();
            adapter.show(activity);
        }
        // closeAdapter drops pending loads and detaches the native view; idling afterwards lets
        // any follow-up tasks run.
        adapter.closeAdapter();
        idle();

        System.out.println("-- countdown");
        CountdownProgressView countdown = new CountdownProgressView(activity,
                CountdownProgressView.MODE_TEXT, 3);
        countdown.setOnCountdownFinishListener(mode -> System.out.println("countdown finished, mode " + mode));
        screen.addView(countdown);
        // Each pass prints the current second and then advances the clock by one second, four
        // seconds in all for a three-second countdown.
        for (int i = 0; i < 4; i++) {
            System.out.println("countdown: " + countdown.getCurrentSecond() + " s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String text(View root, int id) {
        // Assumes the id names a TextView inside root; a missing view fails with a
        // NullPointerException.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
