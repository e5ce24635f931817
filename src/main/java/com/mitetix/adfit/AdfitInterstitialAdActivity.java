/*
 * Shows an Adfit banner, handed over by AdfitAdapter through a static weak slot, full screen over
 * a dimmed window with a close button in the top-right corner. onCreate reads and clears
 * pendingAdapterRef, takes the banner view and AdInfo from the adapter, removes the banner from
 * any earlier parent and calls attachActivity. It then builds a FrameLayout with the banner
 * centred at the AdInfo size and the close button on top, and finally calls
 * notifyActivityDisplayed. The close button, the back key and onDestroy all check the closed flag,
 * so notifyActivityClosed reaches the adapter at most once. Immersive mode is applied again
 * whenever the window regains focus.
 */
package com.mitetix.adfit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.ba.BannerAdView;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.core.ResourceProvider;
import com.mitetix.admixerssp.common.util.DisplayUtil;
import com.mitetix.admixerssp.di.ComponentRegistry;

import java.lang.ref.WeakReference;

/**
 * Adfit 전면 배너를 전체화면(반투명 검정 배경 + 닫기 버튼)으로 표시하는 Activity.
 */
public class AdfitInterstitialAdActivity extends Activity {

    // adapter → activity 전달용 static 슬롯 (onCreate 에서 한 번 읽고 비움)
    public static WeakReference<AdfitAdapter> pendingAdapterRef;

    /**
     * Content view of the window; the banner is added first and the close button second, so the
     * button is drawn above the banner.
     */
    public FrameLayout rootLayout;
    /**
     * Set only in onCreate from the pending slot and set to null in onDestroy; close paths
     * null-check it because onCreate can finish before it is assigned.
     */
    public AdfitAdapter adapter;
    public BannerAdView bannerView;
    public AdInfo adInfo;
    public View closeButton;

    /**
     * 이중 close 방지.
     */
    public boolean closed = false;

    /**
     * 닫기 버튼 터치 영역 제한 (bound %, 최소 20%).
     * bound >= 100 → 전체.
     */
    public static void restrictTouchArea(View closeButton, int bound) {
        // Bound is a percentage clamped to the range 0.2 to 1, so bound 10 or a negative bound
        // gives 0.2, and bound 50 gives 0.5.
        final float ratio = Math.max(0.2f, Math.min(1f, bound / 100f));
        // At 100 or more, no listener is installed and the whole button stays clickable.
        if (ratio >= 1f)
            return;
        closeButton.setOnTouchListener((v, event) -> {
            // Only the up event is filtered; down and move pass through, and consuming the up
            // event stops the click from firing.
            if (event.getAction() != MotionEvent.ACTION_UP)
                return false;
            int w = v.getWidth(), h = v.getHeight();
            // The clickable rectangle is centred. For a 100 by 100 px button and ratio 0.5, tw is
            // 50, l is 25 and r is 75, so a touch at x = 10 is consumed and ignored.
            float tw = w * ratio, th = h * ratio;
            float l = (w - tw) / 2f, r = l + tw;
            float t = (h - th) / 2f, btm = t + th;
            float x = event.getX(), y = event.getY();
            // 범위 밖 터치는 클릭 차단(true 반환), 영역 안은 기본 처리(false)
            return !(x >= l && x <= r && y >= t && y <= btm);
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyFullScreen();

        // 잠금화면 위 표시
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // setShowWhenLocked exists from API 27; older versions use the equivalent window flag.
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // 1. 본체(adapter) 가 전달한 banner 회수
        adapter = (pendingAdapterRef != null) ? pendingAdapterRef.get() : null;
        // The slot is cleared before the null check, so a later launch cannot pick up a stale
        // adapter.
        pendingAdapterRef = null; // 슬롯 비움
        if (adapter == null) {
            AdMixerLog.w("AdfitInterstitialAdActivity: no pending adapter, finishing");
            finish();
            return;
        }
        // The banner and the AdInfo snapshot are both required, because layout size and
        // close-button bound come from AdInfo.
        bannerView = adapter.getInterstitialBannerView();
        adInfo = adapter.getAdInfoSnapshot();
        if (bannerView == null || adInfo == null) {
            AdMixerLog.w("AdfitInterstitialAdActivity: bannerView or adInfo null, finishing");
            finish();
            return;
        }

        // 2. banner가 이미 붙은 parent 정리 후 부착
        if (bannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        // Called after the banner is detached from its old parent, so the adapter sees the
        // activity only once the banner is free to be added here.
        adapter.attachActivity(this);

        // 3. contentView = 전체 크기 rootLayout, 그 위에 bannerView를 사이즈/중앙정렬로 추가
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 4. 반투명 검정 배경 + 전체화면 window 설정.
        Window window = getWindow();
        if (window != null) {

            ColorDrawable dim = new ColorDrawable(Color.BLACK);
            // Alpha 179 of 255 is about 70 percent opaque black, which dims whatever is behind the
            // banner.
            dim.setAlpha(179);
            window.setBackgroundDrawable(dim);
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setPadding(0, 0, 0, 0);

            // FLAG_FULLSCREEN 적용.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Transparent status and navigation bar colours only take effect with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }


        // AdInfo sizes are in dp and are converted to pixels; a width or height of zero or less
        // falls back to WRAP_CONTENT.
        int width = adInfo.getWidth();
        int widthPx = (width > 0) ?
                DisplayUtil.PixelFromDP(this, width) :
                ViewGroup.LayoutParams.WRAP_CONTENT;

        int height = adInfo.getHeight();
        int heightPx = (height > 0) ?
                DisplayUtil.PixelFromDP(this, height) :
                ViewGroup.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthPx, heightPx);
        lp.gravity = Gravity.CENTER;
        rootLayout.addView(bannerView, lp);

        // 5. 닫기 버튼 (우상단; AdMixer 닫기이미지 — 없으면 'X' 텍스트).
        // rootLayout에 추가(bannerView 위).
        closeButton = createCloseButton(this);
        closeButton.setVisibility(View.VISIBLE);

        // 닫기버튼 클릭 가능 영역 제한: AdInfo CloseButtonBound
        restrictTouchArea(closeButton, adInfo.getCloseButtonBound());
        // The button keeps the top-right FrameLayout params set in createCloseButton.
        rootLayout.addView(closeButton);

        // Sent only after the banner and the close button are both in the view tree.
        adapter.notifyActivityDisplayed(); // activity 표시 완료 알림
    }

    /**
     * Returns an image button when a ResourceProvider is registered and has a close image,
     * otherwise an 'X' text. Both are a 36 dp dark circle placed at the top end, 22 dp from the
     * top (12 + 10) and 12 dp from the end. The activity argument is used as the view context,
     * while the click handlers are bound to this.
     */
    public final View createCloseButton(AdfitInterstitialAdActivity activity) {
        ResourceProvider resourceProvider = (ResourceProvider) ComponentRegistry.getInstance().get(ResourceProvider.class);
        if (resourceProvider != null && resourceProvider.getCloseImage() != null) {
            ImageView imageView = new ImageView(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#66000000"));
            imageView.setBackground(circle);
            imageView.setImageBitmap(resourceProvider.getCloseImage());

            int sizePx = DisplayUtil.PixelFromDP(activity, 36.0f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
            params.gravity = Gravity.END | Gravity.TOP;
            int marginBase = DisplayUtil.PixelFromDP(activity, 12.0f);
            int extraTop = DisplayUtil.PixelFromDP(activity, 10.0f);
            params.setMargins(0, marginBase + extraTop, marginBase, 0);
            imageView.setLayoutParams(params);

            // A 6 dp padding leaves a 24 dp area for the image inside the 36 dp circle.
            int padding = DisplayUtil.PixelFromDP(activity, 6.0f);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setOnClickListener(this::onImageCloseClick);
            return imageView;
        }

        // resourceProvider fallback ('X'): 텍스트 + 둥근 배경
        TextView textView = new TextView(activity);
        textView.setText("X");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x99000000);
        textView.setBackground(circle);

        int sizePx = DisplayUtil.PixelFromDP(activity, 36.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.END | Gravity.TOP;
        int marginBase = DisplayUtil.PixelFromDP(activity, 12.0f);
        int extraTop = DisplayUtil.PixelFromDP(activity, 10.0f);
        params.setMargins(0, marginBase + extraTop, marginBase, 0);
        textView.setLayoutParams(params);
        textView.setOnClickListener(this::onTextCloseClick);
        return textView;
    }

    /**
     * On API 30 and above, it hides the status and navigation bars through WindowInsetsController,
     * and a swipe shows them only briefly. Older versions use the immersive-sticky system UI
     * flags. Any exception is logged and swallowed, so fullscreen failure never stops the ad from
     * showing.
     */
    public final void applyFullScreen() {
        try {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Forces the decor view to exist before its insets controller is requested.
                window.getDecorView();
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            AdMixerLog.e("AdfitInterstitialAdActivity: applyFullScreen failed: " + e.getMessage());
        }
    }

    /**
     * Main-thread handler whose pending callbacks and messages are all removed in onDestroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sets closed before notifying, so a second click, the back key or onDestroy cannot report the
     * close again.
     */
    public final void onTextCloseClick(View v) {
        if (!closed) {
            closed = true;
            if (adapter != null) {
                adapter.notifyActivityClosed();
            }
            finish();
        }
    }

    // 이미지 닫기 버튼 클릭 → 닫기 (이중 close guard)
    public final void onImageCloseClick(View v) {
        if (!closed) {
            closed = true;
            if (adapter != null) {
                adapter.notifyActivityClosed();
            }
            finish();
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key closes the ad like the close button; returning true even when already
        // closed keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!closed) {
                closed = true;
                if (adapter != null) {
                    adapter.notifyActivityClosed();
                }
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the bars again while focus is away, so fullscreen is reapplied each
        // time focus returns.
        if (hasFocus) {
            applyFullScreen();
        }
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // When the activity is destroyed without an explicit close, such as a system finish, the
        // close is still reported once.
        if (!closed && adapter != null) {
            closed = true;
            adapter.notifyActivityClosed();
        }
        if (adapter != null) {
            // Detach follows the close notification, and clearing the field ends this activity's
            // link to the adapter.
            adapter.detachActivity();
            adapter = null;
        }
        super.onDestroy();
    }
}
