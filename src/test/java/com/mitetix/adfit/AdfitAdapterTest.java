package com.mitetix.adfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.domain.model.AdNetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdfitAdapterTest {

    private Activity activity;
    private RelativeLayout container;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    private AdfitAdapter adapter(String unit, AdInfo adInfo) {
        AdfitAdapter adapter = new AdfitAdapter();
        adapter.setListener((event, code, message) ->
                events.add(code == 0 ? event : event + " " + code + " " + message));
        ArrayList<AdNetworkInfo> infos = new ArrayList<>();
        infos.add(new AdNetworkInfo(Map.of("data-ad-unit", unit)));
        adapter.initAdapter(activity, infos, adInfo);
        return adapter;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerLoadsCentredAtHostSize() {
        AdfitAdapter adapter = adapter("DAN-unit", new AdInfo(300, 250, 100, null));
        assertTrue(adapter.loadAd(activity, container));
        idle();

        assertEquals(List.of("received"), events);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adapter.adView.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * density), lp.width);
        assertEquals(Math.round(250 * density), lp.height);
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        assertEquals(1, container.getChildCount());

        AdfitAdapter empty = adapter("", new AdInfo(300, 250, 100, null));
        assertFalse(empty.loadAd(activity, container));
        assertEquals("failed -2147483642 Adfit banner: data-ad-unit is empty", events.get(1));
    }
}
